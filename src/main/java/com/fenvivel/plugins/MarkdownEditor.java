/*
 * Shows a full-screen Markdown editing dialog when a Cordova call with the action "openTextView"
 * arrives, and reports the edited text back through that call's callback. execute stores the
 * callback and help URL in fields and shows an EditDialogFragment. The fragment builds its content
 * through theDialogView, which creates the shared notes EditText plus either two Toolbars
 * (Lollipop and newer) or a hand-built button bar and format bar (older levels). Done and Save
 * send the text as a hand-built JSON string: Save keeps the callback open, while Done closes it
 * and dismisses the dialog. The format actions edit notes in place through prependCurrentParagraph
 * and wrapSelection, and help opens helpUrl in another app.
 */
package com.fenvivel.plugins;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Layout;
import android.text.Spannable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toolbar;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class MarkdownEditor extends CordovaPlugin {

    private static final String OPEN_TEXT_VIEW = "openTextView";
    private static final String DKGRAY_COLOR = "#FF555555";
    private static final String MEDGRAY_COLOR = "#FF999999";
    private static final String TRANSPARENT_COLOR = "#00000000";
    private static final String BLACK_COLOR = "#FF000000";
    private static final String GRAY_COLOR = "#FFEEEEEE";
    /**
     * Set on every openTextView call and read later by the Done and Save handlers, so results
     * always go to the most recent caller's callback.
     */
    private CallbackContext callbackContext;
    private FakeR fakeR;
    private String defaultHelpUrl = "http://commonmark.org/help/";
    /**
     * Chosen per call from the sixth argument or the default, then read by showHelp whenever help
     * is tapped.
     */
    private String helpUrl;
    /**
     * The editor of the most recently built dialog view, shared by the key, menu and button
     * listeners and passed to the format helpers.
     */
    private EditText notes;

    /**
     * Reads the title from argument 0, the placeholder from argument 3, the body from argument 4
     * and an optional help URL from argument 5. A missing or unreadable argument makes getString
     * throw, which the catch turns into an error callback and a false return. Any other action
     * skips the branch and returns true without touching the callback.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

        // Rebuilt on every call, whatever the action, from the current activity.
        fakeR = new FakeR(this.cordova.getActivity());
        String placeholder;
        String body;
        String title;
        if (action.equals(OPEN_TEXT_VIEW)) {
            try {

                title = args.getString(0);
                // arguments 1 and 2 must be present but are not used
                args.getString(1);
                args.getString(2);
                placeholder = args.getString(3);
                body = args.getString(4);
                // A help URL is used only when the array has at least six entries; shorter arrays
                // fall back to the default.
                if (args.length() >= 6) {
                    helpUrl = args.getString(5);
                } else {
                    helpUrl =  defaultHelpUrl;
                }

                // Must be stored before the dialog is shown, because the handlers read the field
                // rather than a captured parameter.
                this.callbackContext = callbackContext;
                DialogFragment fragment = new EditDialogFragment(placeholder, body, title);
                // The dialog view itself is built later, when the fragment calls onCreateView,
                // which calls theDialogView.
                fragment.show(this.cordova.getActivity().getFragmentManager(), "dialog");

            } catch (Exception ex) {
                // Catches JSONException from missing arguments as well as any failure while
                // creating or showing the fragment.
                callbackContext.error(ex.toString());
                return false;
            }
        }

        return true;
    }

    /**
     * Lets the text sit inside a JSON string literal that is built by hand. Newlines become %0A,
     * backslashes are doubled, and quotes are escaped. For example, say "hi" followed by a line
     * break and x\y becomes say \"hi\"%0Ax\\y. Newlines are replaced first, and %0A holds no
     * backslash or quote, so the later replacements leave it alone.
     */
    private String escapeText(String text) {
        return text.replace("\n", "%0A").replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * Builds a vertical layout with the bars on top and the scrolling editor below. The API level
     * decides between Toolbars with menu resources and plain Buttons. The dialog argument is kept
     * so that Done can dismiss it.
     */
    private LinearLayout theDialogView(String placeholder, String body, String title, final DialogFragment dialog) {

        Resources activityRes = this.cordova.getActivity().getResources();
        final Context context =  this.cordova.getActivity().getApplicationContext();
        LinearLayout.LayoutParams params;

        int osVer = Build.VERSION.SDK_INT;
        DisplayMetrics metrics;
        float logicalDensity;

        metrics = context.getResources().getDisplayMetrics();
        logicalDensity = metrics.density;

        // 15 dp text padding, 10 dp button padding
        int padding = (int) ((15 * logicalDensity) + 0.5f);
        int bPadding = (int) ((10 * logicalDensity) + 0.5f);
        
        LinearLayout dialogLayout = new LinearLayout(context);
        dialogLayout.setOrientation(LinearLayout.VERTICAL);
        params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        dialogLayout.setLayoutParams(params);
        dialogLayout.setBackgroundColor(Color.WHITE);

        notes = new EditText(context);
        notes.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        // This minimum is in raw pixels, not dp, so it shrinks visually on denser screens.
        notes.setMinHeight(300);
        notes.setPadding(padding, padding, padding, padding);
        notes.setHint(placeholder);
        notes.setText(body);
        // Places the cursor after the last character of the starting body.
        notes.setSelection(body.length());
        notes.setGravity(Gravity.TOP);
        notes.setBackgroundColor(Color.parseColor(TRANSPARENT_COLOR));
        notes.setTextColor(Color.parseColor(BLACK_COLOR));
        // Handles Enter to continue or end "- " lists. It always returns true, so the event is
        // consumed and only the newline inserted here appears.
        notes.setOnEditorActionListener(new OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Because && binds tighter than ||, this fires on the IME Done action, or on a
                // non-null Enter key-down event.
                if(actionId == EditorInfo.IME_ACTION_DONE ||
                        event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER &&
                                event.getAction() == KeyEvent.ACTION_DOWN){
                    String leadingToAdd = "\n";
                    int selPos = notes.getSelectionStart();
                    Layout layout = notes.getLayout();
                    // This is a line of the text Layout, so a wrapped paragraph is measured by its
                    // visual line, not its whole paragraph.
                    int line=layout.getLineForOffset(selPos);
                    int anchorOffset = 1;
                    if(line>=0){
                        int start=layout.getLineStart(line);
                        int end=layout.getLineEnd(line);
                        // The line needs at least two characters before its first two can be read
                        // as the list lead.
                        if(end > start+1){
                            CharSequence lead = notes.getText().subSequence(start, start+2);
                            // Trimming drops the trailing newline and spaces, so a bare "- " item
                            // compares equal to "-".
                            CharSequence currentLine = notes.getText().subSequence(start, end).toString().trim();
                            Log.d("app", "["+currentLine+"] "+currentLine.length());

                            // continue a list item on the new line
                            if(lead.toString().equals("- ") && !currentLine.equals("-")) {
                                leadingToAdd += lead;
                                anchorOffset = 3;
                            }

                            // an empty list item ends the list
                            if(currentLine.equals("-")) {
                                notes.getText().replace(start, end,"  ");
                                leadingToAdd += "\n";
                            }
                        }
                    }

                    // selPos was read before the replace above, so the newline goes at the offset
                    // the cursor had when Enter was pressed.
                    notes.getText().insert(selPos, leadingToAdd);

                    // With anchorOffset 1, the cursor sits just after the first inserted newline.
                    notes.setSelection(selPos + anchorOffset);
                }

                return true;
            }

        });

        // The editor scrolls inside this view, which is added last so the bars stay fixed above
        // it.
        ScrollView scroller = new ScrollView(context);
        scroller.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        scroller.addView(notes);



         // Lollipop and newer use Toolbar widgets; lower API levels get the hand-built bars in the
         // else branch.
         if (osVer >= Build.VERSION_CODES.LOLLIPOP) {
            final Toolbar headerToolbar = new Toolbar(context);
            // The menu resource is looked up by name in the host app's package at run time, so the
            // app must supply a menu named markdown_editor_menu.
            headerToolbar.inflateMenu(activityRes.getIdentifier("markdown_editor_menu", "menu", this.cordova.getActivity().getPackageName()));

            headerToolbar.setBackgroundColor(Color.parseColor(DKGRAY_COLOR));
            headerToolbar.setTitle(title);
            headerToolbar.setElevation(2.0f);
            headerToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {

                    // The payload is built on every click, before the item is known, from the
                    // editor's current text.
                    String jsonText = "{\"status\" : \"success\",\"body\" : \"" + escapeText(notes.getText().toString()) + "\"}";
                    PluginResult result = new PluginResult(PluginResult.Status.OK, jsonText);

                    // The ids are resolved by name on each click and compared with the clicked
                    // item's id.
                    int idDone = fakeR.getId("id", "done");
                    int idSave = fakeR.getId("id", "save");


                    if (item.getItemId() == idDone) {
                        // Without keepCallback, this result is the last one the callback delivers;
                        // the dialog closes right after.
                        result.setKeepCallback(false);
                        callbackContext.sendPluginResult(result);
                        dialog.dismiss();
                        return true;
                    }
                    if (item.getItemId() == idSave) {
                        // Keeping the callback lets later Save or Done taps report on the same
                        // callback.
                        result.setKeepCallback(true);
                        callbackContext.sendPluginResult(result);
                        return true;
                    }

                    // Items other than done and save are left unhandled.
                    return false;
                }
            });

            // On Lollipop up to just below M, the header toolbar is hidden while a text-selection
            // action mode is active and shown again when it ends. Returning true from
            // onCreateActionMode lets that mode start.
            if (osVer < Build.VERSION_CODES.M) {
                notes.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
                    @Override
                    public void onDestroyActionMode(ActionMode mode) {
                        headerToolbar.setVisibility(View.VISIBLE);
                    }
                    @Override
                    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                        headerToolbar.setVisibility(View.GONE);
                        return true;
                    }
                    @Override
                    public boolean onActionItemClicked(ActionMode mode, MenuItem item) { return true; }
                    @Override
                    public boolean onPrepareActionMode(ActionMode mode, Menu menu) { return true; }
                });
            }

             Toolbar editToolbar = new Toolbar(context);
             // This second menu, named markdown_editor, also has to come from the host app's
             // resources.
             editToolbar.inflateMenu(activityRes.getIdentifier("markdown_editor", "menu", this.cordova.getActivity().getPackageName()));

             editToolbar.setBackgroundColor(Color.parseColor(MEDGRAY_COLOR));
             editToolbar.setElevation(4.0f);
             editToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                 @Override
                 public boolean onMenuItemClick(MenuItem item) {
                     int idDone = fakeR.getId("id", "done");
                     int idHeader = fakeR.getId("id", "header");
                     int idBold = fakeR.getId("id", "bold");
                     int idItalic = fakeR.getId("id", "italic");
                     int idList = fakeR.getId("id", "list");
                     int idQuote = fakeR.getId("id", "quote");
                     int idHelp = fakeR.getId("id", "help");

                     // Header, list and quote add a prefix at the start of the cursor's paragraph,
                     // while bold and italic wrap the selection.
                     if (item.getItemId() == idHeader) {
                         prependCurrentParagraph(notes, "# ");
                     }
                     if (item.getItemId() == idBold) {
                         wrapSelection(notes, "**");
                     }
                     if (item.getItemId() == idItalic) {
                         wrapSelection(notes, "*");
                     }
                     if (item.getItemId() == idList) {
                         prependCurrentParagraph(notes, "- ");
                     }
                     if (item.getItemId() == idQuote) {
                         prependCurrentParagraph(notes, "> ");
                     }
                     if (item.getItemId() == idHelp) {
                         showHelp();
                     }


                     // Returns true for every item, so unmatched ids are still reported as
                     // handled.
                     return true;
                 }
             });
             // The header toolbar goes above the format toolbar; the editor is added under both
             // after the branch.
             dialogLayout.addView(headerToolbar);
             dialogLayout.addView(editToolbar);
         } else {


            // For API levels below Lollipop, a row holds the title, Done and Save, and the format
            // buttons sit in a horizontal scroller below it.
            final LinearLayout buttonBar = new LinearLayout(context);
            params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            buttonBar.setLayoutParams(params);
            buttonBar.setOrientation(LinearLayout.HORIZONTAL);
            buttonBar.setBackgroundColor(Color.parseColor(DKGRAY_COLOR));
            // On every level below Lollipop, the title and button row is hidden while text is
            // being selected, matching the toolbar behaviour above.
            notes.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
                @Override
                public void onDestroyActionMode(ActionMode mode) {
                    buttonBar.setVisibility(View.VISIBLE);
                }
                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    buttonBar.setVisibility(View.GONE);
                    return true;
                }
                @Override
                public boolean onActionItemClicked(ActionMode mode, MenuItem item) { return true; }
                @Override
                public boolean onPrepareActionMode(ActionMode mode, Menu menu) { return true; }
            });

            Button buttonDone = new Button(context);
            LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // The title has weight 2.0 and each button 0.25, so the title takes 2/2.5, or 80%, of
            // any spare width.
            buttonParams.weight = 0.25f;
            buttonDone.setLayoutParams(buttonParams);
            buttonDone.setText("Done");
            buttonDone.setTextColor(Color.WHITE);
            buttonDone.setTextSize(13);
            buttonDone.setBackgroundColor(Color.parseColor(DKGRAY_COLOR));
            buttonDone.setPadding(bPadding, 0, bPadding, 0);
            buttonDone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same result as the toolbar's done item: the callback is closed, then the
                    // dialog is dismissed.
                    String jsonText = "{\"status\" : \"success\",\"body\" : \"" + escapeText(notes.getText().toString()) + "\"}";
                    PluginResult result = new PluginResult(PluginResult.Status.OK, jsonText);
                    result.setKeepCallback(false);
                    callbackContext.sendPluginResult(result);
                    dialog.dismiss();
                }
            });

            Button buttonSave = new Button(context);
            buttonParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);

            buttonParams.weight = 0.25f;
            buttonSave.setLayoutParams(buttonParams);
            buttonSave.setText("Save");
            buttonSave.setTextColor(Color.WHITE);
            buttonSave.setTextSize(13);
            buttonSave.setBackgroundColor(Color.parseColor(DKGRAY_COLOR));
            buttonSave.setPadding(bPadding, 0, bPadding, 0);
            buttonSave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String jsonText = "{\"status\" : \"success\",\"body\" : \"" + escapeText(notes.getText().toString()) + "\"}";
                    PluginResult result = new PluginResult(PluginResult.Status.OK, jsonText);
                    // Keeps the callback open, so later Save or Done taps can still report on it.
                    result.setKeepCallback(true);
                    callbackContext.sendPluginResult(result);
                }
            });

            TextView textView = new TextView(context);
            buttonParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            buttonParams.weight = 2.0f;
            textView.setLayoutParams(buttonParams);
            textView.setText(title);
            textView.setTextColor(Color.WHITE);
            textView.setPadding(padding, padding, padding, padding);
            // The title stays on one line and is cut with an ellipsis when the row is too narrow.
            textView.setSingleLine(true);
            textView.setEllipsize(TextUtils.TruncateAt.END);

            buttonBar.addView(textView);
            buttonBar.addView(buttonDone);
            buttonBar.addView(buttonSave);

            // The size in dp is truncated without rounding: at density 1.5, 70x50 dp becomes
            // 105x75 px.
            LinearLayout.LayoutParams formatButtonParams = new LinearLayout.LayoutParams((int) (70 * logicalDensity), (int) (50 * logicalDensity));
            formatButtonParams.gravity = Gravity.CENTER;

            Button headerButton = new Button(context);
            headerButton.setLayoutParams(formatButtonParams);
            headerButton.setPadding(0, 0, 0, 0);
            headerButton.setText("#\nHEADER");
            headerButton.setTextColor(Color.BLACK);
            headerButton.setTextSize(13);
            headerButton.setBackgroundColor(Color.parseColor(GRAY_COLOR));
            headerButton.setGravity(Gravity.CENTER);
            headerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    prependCurrentParagraph(notes, "# ");
                }
            });

            Button boldButton = new Button(context);
            boldButton.setLayoutParams(formatButtonParams);
            boldButton.setPadding(0, 0, 0, 0);
            boldButton.setText("**\nBOLD");
            boldButton.setTextColor(Color.BLACK);
            boldButton.setTextSize(13);
            boldButton.setBackgroundColor(Color.parseColor(GRAY_COLOR));
            boldButton.setGravity(Gravity.CENTER);
            boldButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    wrapSelection(notes, "**");
                }
            });

            Button italicButton = new Button(context);
            italicButton.setLayoutParams(formatButtonParams);
            italicButton.setPadding(0, 0, 0, 0);
            italicButton.setText("*\nITALIC");
            italicButton.setTextColor(Color.BLACK);
            italicButton.setTextSize(13);
            italicButton.setBackgroundColor(Color.parseColor(GRAY_COLOR));
            italicButton.setGravity(Gravity.CENTER);
            italicButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    wrapSelection(notes, "*");
                }
            });

            Button listButton = new Button(context);
            listButton.setLayoutParams(formatButtonParams);
            listButton.setPadding(0, 0, 0, 0);
            listButton.setText("-\nLIST");
            listButton.setTextColor(Color.BLACK);
            listButton.setTextSize(13);
            listButton.setBackgroundColor(Color.parseColor(GRAY_COLOR));
            listButton.setGravity(Gravity.CENTER);
            listButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    prependCurrentParagraph(notes, "- ");
                }
            });

            Button quoteButton = new Button(context);
            quoteButton.setLayoutParams(formatButtonParams);
            quoteButton.setPadding(0, 0, 0, 0);
            quoteButton.setText(">\nQUOTE");
            quoteButton.setTextColor(Color.BLACK);
            quoteButton.setTextSize(13);
            quoteButton.setBackgroundColor(Color.parseColor(GRAY_COLOR));
            quoteButton.setGravity(Gravity.CENTER);
            quoteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    prependCurrentParagraph(notes, "> ");
                }
            });

            Button helpButton = new Button(context);
            helpButton.setLayoutParams(formatButtonParams);
            helpButton.setPadding(0, 0, 0, 0);
            helpButton.setText("?\nHELP");
            helpButton.setTextColor(Color.BLACK);
            helpButton.setTextSize(13);
            helpButton.setBackgroundColor(Color.parseColor(GRAY_COLOR));
            helpButton.setGravity(Gravity.CENTER);
            helpButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showHelp();
                }
            });

            final HorizontalScrollView formatScroller = new HorizontalScrollView(context);
            FrameLayout.LayoutParams formatScrollerParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            // fillViewport stretches the format bar to the scroller's width when the buttons fit,
            // so its centre gravity can centre them; otherwise the bar scrolls.
            formatScroller.setFillViewport(true);
            formatScroller.setLayoutParams(formatScrollerParams);
            formatScroller.setBackgroundColor(Color.parseColor(GRAY_COLOR));

            LinearLayout formatBar = new LinearLayout(context);
            LinearLayout.LayoutParams formatBarParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            formatBarParams.gravity = Gravity.CENTER;
            formatBar.setLayoutParams(formatBarParams);
            formatBar.setOrientation(LinearLayout.HORIZONTAL);
            formatBar.setGravity(Gravity.CENTER);
            formatBar.setBackgroundColor(Color.parseColor(GRAY_COLOR));

            formatBar.addView(headerButton);
            formatBar.addView(boldButton);
            formatBar.addView(italicButton);
            formatBar.addView(listButton);
            formatBar.addView(quoteButton);
            formatBar.addView(helpButton);

            formatScroller.addView(formatBar);

            dialogLayout.addView(buttonBar);
            dialogLayout.addView(formatScroller);
        }

        // Added after the bars in both branches, so the editor is always the bottom child.
        dialogLayout.addView(scroller);

        return dialogLayout;
    }

    private void prependCurrentParagraph(EditText view, String text) {

        // A selection offset of -1, meaning no selection, is clamped to 0.
        int s = Math.max(view.getSelectionStart(), 0);
        int e = Math.max(view.getSelectionEnd(), 0);

        EditorLayout layout = new EditorLayout(view.getText());
        int lineStart = layout.getLineStart(layout.getLineForOffset(s));

        view.getText().insert(lineStart, text);
        view.setSelection(s+text.length(), e+text.length());
    }

    /**
     * Puts the marker on both sides of a selection, so "hello" becomes "**hello**"; with no
     * selection, it inserts one marker at the cursor. The ends are ordered with min and max, so a
     * selection made backwards works the same way.
     */
    private void wrapSelection(EditText view, String text) {

        int s = Math.max(view.getSelectionStart(), 0);
        int e = Math.max(view.getSelectionEnd(), 0);

        String allText = view.getText().toString();
        String selectText = allText.substring(Math.min(s, e), Math.max(s, e));
        String replaceWith;

        if (selectText.length() > 0) {
            replaceWith = text+selectText+text;
        } else {
            replaceWith =text+selectText;
        }
        view.getText().replace(Math.min(s, e),Math.max(s, e), replaceWith);

    }

    /**
     * Opens helpUrl with an ACTION_VIEW intent, so whichever app handles that URI shows the help
     * page.
     */
    private void showHelp() {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(helpUrl));
        this.cordova.getActivity().startActivity(i);
    }

    /**
     * Splits text into paragraphs at \r\n, \r or \n. Each paragraph runs from its start to just
     * past its line break, and one last paragraph follows the final break, empty if the text ends
     * with one. For "a\nb\n" the paragraphs are [0,2), [2,4) and [4,4), and mNrOfLines is 3.
     */
    private class EditorLayout {

        /**
         * \r\n comes first in the alternation, so a CRLF pair counts as one break rather than two.
         */
        private Pattern LINEBREAK_PATTERN = Pattern.compile("\\r\\n|\\r|\\n");

        private int mNrOfLines = 0;
        private ArrayList<Paragraph> mParagraphs = new ArrayList<Paragraph>();

        public EditorLayout(Spannable pText) {

            String str = pText.toString();
            int start = 0;

            // Starts at 1 and rises once per break, so it always equals the paragraph count once
            // construction is done.
            mNrOfLines = 1;

            Matcher lineBreakMatcher = LINEBREAK_PATTERN.matcher(str);
            while(lineBreakMatcher.find()) {
                mParagraphs.add(new Paragraph(start, lineBreakMatcher.end()));
                start = lineBreakMatcher.end();

                mNrOfLines++;
            }

            // the last line, which is empty after a trailing line break
            mParagraphs.add(new Paragraph(start, str.length()));

        }

        public ArrayList<Paragraph> getParagraphs() {
            return mParagraphs;
        }


        /**
         * Returns the first paragraph whose end is past the offset, so an offset just after a
         * break belongs to the next paragraph. Offsets past the end clamp to the last paragraph.
         * For "a\nb\n" and offset 4, i stops at 3 and is clamped to 2.
         */
        public int getLineForOffset(int offset) {
            int i = 0;
            while(i < mNrOfLines && i < mParagraphs.size() && offset >= mParagraphs.get(i).getEnd()) {
                i++;
            }
            return Math.min(Math.max(0, i), mParagraphs.size()-1);
        }

        /**
         * A negative line gives 0. A line past the count gives the last paragraph's end minus one.
         */
        public int getLineStart(int line) {
            if(mNrOfLines == 0 || line < 0) return 0;
            if(line < mNrOfLines) return mParagraphs.get(line).getStart();
            else return mParagraphs.get(mNrOfLines-1).getEnd()-1;
        }

        /**
         * Uses the same out-of-range rules as getLineStart, so a line past the count yields the
         * last paragraph's end minus one.
         */
        public int getLineEnd(int line) {
            if(mNrOfLines == 0 || line < 0) return 0;
            if(line < mNrOfLines) return mParagraphs.get(line).getEnd();
            else return mParagraphs.get(mNrOfLines-1).getEnd()-1;
        }

    }

    /**
     * Holds one paragraph's offsets: start is inclusive and end is exclusive, with end counting
     * the trailing line break.
     */
    private class Paragraph {

        private int start;
        private int end;

        public Paragraph(int pStart, int pEnd) {
            start = pStart;
            end = pEnd;
        }

        public int getStart() {
            return start;
        }

        public int getEnd() {
            return end;
        }

    }

    /**
     * Keeps its constructor arguments in fields. onCreateDialog makes a full-screen, title-less
     * window, and onCreateView fills it with theDialogView's layout.
     */
    @SuppressLint("ValidFragment")
    private class EditDialogFragment extends DialogFragment {

        private String placeholder ="";
        private String body ="";
        private String title ="";

        public EditDialogFragment(String placeholder, String body, String title){
            this.placeholder = placeholder;
            this.body = body;
            this.title = title;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return theDialogView(placeholder, body, title, this);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The window fills the screen, and ADJUST_RESIZE shrinks it when the keyboard opens so
            // the editor stays above the keyboard.
            Dialog dialog=new Dialog(cordova.getActivity(),android.R.style.Theme_DeviceDefault);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            return dialog;
        }
    }
}
