/*
 * Drives the MarkdownEditor plugin's openTextView action through Host and checks the editor dialog
 * it shows. open() locates the fragment tagged "dialog" and takes the header toolbar, the edit
 * toolbar and the EditText inside a ScrollView by child position. tap() fires a menu item and
 * drains the looper, so results and text changes can be asserted right after it. The tests cover
 * the JSON argument positions the plugin reads (title first, hint fourth, body fifth, help link
 * sixth), the results sent by done and save, and the edits made by the formatting buttons and by
 * Enter.
 */
package com.fenvivel.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Toolbar;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MarkdownEditorTest {

    private final Host host = new Host();
    private Toolbar headerToolbar;
    private Toolbar editToolbar;
    private EditText notes;

    /**
     * The casts depend on the layout keeping exactly this child order; a change there breaks every
     * test.
     */
    private void open(String args) {
        host.exec("MarkdownEditor", "openTextView", args);
        ViewGroup dialogLayout = (ViewGroup) host.activity.getFragmentManager().findFragmentByTag("dialog").getView();
        headerToolbar = (Toolbar) dialogLayout.getChildAt(0);
        editToolbar = (Toolbar) dialogLayout.getChildAt(1);
        notes = (EditText) ((ScrollView) dialogLayout.getChildAt(2)).getChildAt(0);
    }

    private void tap(Toolbar toolbar, int id) {
        toolbar.getMenu().performIdentifierAction(id, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Only a key-down event is sent, with no matching key-up.
     */
    private void pressEnter() {
        notes.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    @Test
    public void openShowsEditorWithToolbarsAndBody() {
        open("[\"Notes\", \"\", \"\", \"Write here\", \"Some text\"]");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Notes", headerToolbar.getTitle());
        for (int id : new int[] {R.id.done, R.id.save}) {
            assertNotNull(headerToolbar.getMenu().findItem(id));
        }
        for (int id : new int[] {R.id.header, R.id.bold, R.id.italic, R.id.list, R.id.quote, R.id.help}) {
            assertNotNull(editToolbar.getMenu().findItem(id));
        }
        assertEquals("Write here", notes.getHint().toString());
        assertEquals("Some text", notes.getText().toString());
        // The cursor starts at 9, the length of "Some text", meaning the end of the body.
        assertEquals(9, notes.getSelectionStart());
        assertTrue(host.results.isEmpty());
    }

    @Test
    public void fewerThanFiveArgsSendsTheExceptionText() {
        // Only four arguments, so reading the fifth fails, and the exception text comes back as
        // the error message.
        host.exec("MarkdownEditor", "openTextView", "[\"Notes\", \"\", \"\", \"Write here\"]");
        assertEquals(1, host.results.size());
        assertEquals(PluginResult.Status.ERROR.ordinal(), host.results.get(0).getStatus());
        assertTrue(host.results.get(0).getStrMessage().startsWith("org.json.JSONException"));
    }

    @Test
    public void doneSendsEscapedBodyAndCloses() {
        open("[\"Notes\", \"\", \"\", \"\", \"\"]");
        notes.setText("say \"hi\"\nback\\slash");
        tap(headerToolbar, R.id.done);
        PluginResult result = host.results.get(0);
        // Quotes and backslashes come back escaped and the newline as %0A, inside hand-built JSON
        // with spaces around the colons.
        assertEquals("{\"status\" : \"success\",\"body\" : \"say \\\"hi\\\"%0Aback\\\\slash\"}", result.getStrMessage());
        // Done ends the callback and closes the dialog.
        assertFalse(result.getKeepCallback());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void saveKeepsCallbackAndDialog() {
        open("[\"Notes\", \"\", \"\", \"\", \"draft\"]");
        // Save can be tapped repeatedly: each tap sends the current body with keepCallback set,
        // and the dialog stays open.
        tap(headerToolbar, R.id.save);
        tap(headerToolbar, R.id.save);
        assertEquals(2, host.results.size());
        for (PluginResult result : host.results) {
            assertEquals("{\"status\" : \"success\",\"body\" : \"draft\"}", result.getStrMessage());
            assertTrue(result.getKeepCallback());
        }
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void prefixesLandOnTheCursorLine() {
        open("[\"Notes\", \"\", \"\", \"\", \"one\\ntwo\\nthree\"]");
        // Offset 5 falls inside "two" ("one\n" covers 0 to 3), so each prefix goes at the start of
        // that line, ahead of any earlier prefix.
        notes.setSelection(5);
        tap(editToolbar, R.id.header);
        assertEquals("one\n# two\nthree", notes.getText().toString());
        tap(editToolbar, R.id.list);
        assertEquals("one\n- # two\nthree", notes.getText().toString());
        tap(editToolbar, R.id.quote);
        assertEquals("one\n> - # two\nthree", notes.getText().toString());
        // With the cursor after the trailing newline, the current line is empty and the prefix
        // simply gets appended.
        notes.setText("one\n");
        notes.setSelection(4);
        tap(editToolbar, R.id.header);
        assertEquals("one\n# ", notes.getText().toString());
    }

    @Test
    public void boldWrapsSelectionAndItalicInsertsMarker() {
        open("[\"Notes\", \"\", \"\", \"\", \"make this\"]");
        // Offsets 5 to 9 select "this", which bold wraps in double asterisks.
        notes.setSelection(5, 9);
        tap(editToolbar, R.id.bold);
        assertEquals("make **this**", notes.getText().toString());
        // With nothing selected, italic inserts one asterisk at the cursor.
        notes.setSelection(0);
        tap(editToolbar, R.id.italic);
        assertEquals("*make **this**", notes.getText().toString());
    }

    @Test
    public void helpOpensSixthArgumentOrDefaultUrl() {
        open("[\"Notes\", \"\", \"\", \"\", \"\", \"https://example.org/markdown\"]");
        tap(editToolbar, R.id.help);
        Intent intent = host.startedIntent();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://example.org/markdown", intent.getDataString());
        // Closes the first dialog before opening a second one without a sixth argument.
        tap(headerToolbar, R.id.done);
        open("[\"Notes\", \"\", \"\", \"\", \"\"]");
        tap(editToolbar, R.id.help);
        assertEquals("http://commonmark.org/help/", host.startedIntent().getDataString());
    }

    @Test
    public void enterContinuesListAndEmptyItemEndsIt() {
        open("[\"Notes\", \"\", \"\", \"\", \"- milk\"]");
        // Enter after a list item starts a new item; the cursor ends at 9, the new text's length.
        pressEnter();
        assertEquals("- milk\n- ", notes.getText().toString());
        assertEquals(9, notes.getSelectionStart());
        // Enter on an empty item ends the list: the "- " marker becomes two spaces and two
        // newlines follow.
        pressEnter();
        assertEquals("- milk\n  \n\n", notes.getText().toString());
    }
}
