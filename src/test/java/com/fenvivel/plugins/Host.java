/*
 * Runs a Cordova host under Robolectric so a plugin action can be called as a page would call it
 * through cordova.exec, and keeps what the plugin sends back. The constructor builds an activity,
 * reads the app's config for plugin entries and preferences, and starts a web view whose result
 * sending is redirected into a list. exec() hands the call to the plugin manager and then drains
 * the main looper, so results, started intents and dialogs are there to inspect once it returns.
 * run() is the entry point: it takes the call from system properties and prints the results, the
 * next started intent and the texts of a showing dialog.
 */
package com.fenvivel.plugins;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: does the host's part under Robolectric and makes the call a page makes with cordova.exec.
 * mvn test -Dtest=Host -Dservice=ProclaimPlugin -Daction=requestCalendarAccess -Dargs='[]'
 * Tests build the same host and call exec() on it.
 */
@RunWith(RobolectricTestRunner.class)
public class Host {

    /**
     * Results in the order the plugin sent them; never cleared, so calls made on one Host add up.
     */
    public final List<PluginResult> results = new ArrayList<PluginResult>();
    public final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    final CordovaWebViewImpl webView;

    public Host() {
        ConfigXmlParser parser = new ConfigXmlParser();
        parser.parse(activity);
        // The override keeps each result instead of sending it to a page, and ignores the callback
        // id.
        webView = new CordovaWebViewImpl(CordovaWebViewImpl.createEngine(activity, parser.getPreferences())) {
            @Override
            public void sendPluginResult(PluginResult result, String callbackId) {
                results.add(result);
            }
        };
        // Plugins come from the parsed config, so only services listed there can be called.
        webView.init(new CordovaInterfaceImpl(activity), parser.getPluginEntries(), parser.getPreferences());
    }

    public void exec(String service, String action, String args) {
        // Every call uses the same callback id, so results can't be told apart by call.
        webView.getPluginManager().exec(service, action, "callback", args);
        // Work the plugin posted to the main thread runs here, before callers read results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public Intent startedIntent() {
        // Robolectric takes the intent off its queue, so a second call returns the next one, or
        // null.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void run() {
        // A missing args property becomes an empty JSON array.
        exec(System.getProperty("service"), System.getProperty("action"), System.getProperty("args", "[]"));
        for (PluginResult result : results) {
            // The status number is used as an index into the enum values, which assumes it equals
            // the ordinal.
            System.out.println("result: " + PluginResult.Status.values()[result.getStatus()]
                    + " " + result.getMessage() + " keepCallback=" + result.getKeepCallback());
        }
        Intent intent = startedIntent();
        if (intent != null) {
            System.out.println("intent: " + intent.getAction() + " " + intent.getData());
            if (intent.getExtras() != null) {
                for (String key : intent.getExtras().keySet()) {
                    System.out.println("  " + key + " = " + intent.getExtras().get(key));
                }
            }
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            printTexts(dialog.getWindow().getDecorView());
        }
    }

    /**
     * Depth-first walk that prints each TextView's text and any hint; EditTexts are TextViews, so
     * their hints show too.
     */
    private void printTexts(View view) {
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            System.out.println("dialog text: " + text.getText() + (text.getHint() != null ? " (hint: " + text.getHint() + ")" : ""));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
