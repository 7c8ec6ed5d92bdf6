package com.fenvivel.plugins;

import android.content.Context;

/**
 * Looks up the app's resource ids by name, for a plugin that can't know the app's R class.
 */
public class FakeR {

    private Context context;
    private String packageName;

    /**
     * Android's getIdentifier returns 0 when no resource of that type and name exists; group is
     * the resource type, such as "id".
     */
    public FakeR(Context context) {
        this.context = context;
        packageName = context.getPackageName();
    }

    public int getId(String group, String key) {
        return context.getResources().getIdentifier(key, group, packageName);
    }
}
