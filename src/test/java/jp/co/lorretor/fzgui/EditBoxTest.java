/*
 * Drives the engine's text-entry dialog end to end under Robolectric. Each test shows a box, edits
 * its field and presses a button or the keyboard action. It then checks what the engine was told
 * through its log lines. Results arrive as "onEndInputText [text] code" entries, which build up
 * across calls within one test. The dialog's views are found by their position in the layout.
 */
package jp.co.lorretor.fzgui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.text.InputType;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import jp.jalretra.altera.alteraActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class EditBoxTest {

    private TextView title;
    private EditText field;
    private Button cancel;
    private Button decide;

    @Before
    public void start() {
        Robolectric.buildActivity(alteraActivity.class).setup();
    }

    /** Asks for text from the engine's thread, as the engine does; idles past the 200 ms focus step. */
    private void show(int maxLength, int maxLine, int optionAttr) throws InterruptedException {
        // Fixes mode 6 and flag 1, so tests that only vary length, line count and option bits
        // share one set-up.
        show(6, 1, maxLength, maxLine, optionAttr);
    }

    private void show(int mode, int flag, int maxLength, int maxLine, int optionAttr) throws InterruptedException {
        Thread engine = new Thread(() -> EditBox.showEditBox("Name", "hero", "OK", "Cancel", mode, flag, 0,
                maxLength, maxLine, optionAttr));
        engine.start();
        // Joining makes sure the call has finished before the main looper is idled; without it the
        // idle could run before the dialog work is queued.
        engine.join();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // The layout is read by position: title first, field second, then a row holding cancel and
        // decide. Reordering the dialog's views breaks every test here.
        ViewGroup box = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        title = (TextView) box.getChildAt(0);
        field = (EditText) box.getChildAt(1);
        cancel = (Button) ((ViewGroup) box.getChildAt(2)).getChildAt(0);
        decide = (Button) ((ViewGroup) box.getChildAt(2)).getChildAt(1);
    }

    private static List<String> endedInput() {
        // Keeps only end-of-input lines from the engine tag, so other engine output does not
        // disturb the list comparisons.
        return ShadowLog.getLogsForTag("altera-engine").stream().map(l -> l.msg)
                .filter(m -> m.startsWith("onEndInputText")).collect(Collectors.toList());
    }

    private static boolean showing() {
        // Only the most recent dialog is checked, so after a second show the first box is no
        // longer looked at.
        return ShadowDialog.getLatestDialog().isShowing();
    }

    @Test
    public void decideOrDoneReturnsTextAndCloses() throws InterruptedException {
        show(20, 1, 0);
        assertEquals("Name", title.getText().toString());
        assertEquals("hero", field.getText().toString());
        assertEquals("Cancel", cancel.getText().toString());
        assertEquals("OK", decide.getText().toString());
        field.setText("hello");
        decide.performClick();
        assertEquals(List.of("onEndInputText [hello] 1"), endedInput());
        assertFalse(showing());

        // The second box is finished through the keyboard's Done action instead of the button; the
        // earlier entry stays in the log, so both appear in order.
        show(20, 1, 0x2);
        field.setText("again");
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(List.of("onEndInputText [hello] 1", "onEndInputText [again] 1"), endedInput());
        assertFalse(showing());
    }

    @Test
    public void blankSingleLineIsRefused() throws InterruptedException {
        show(20, 1, 0);
        // ASCII spaces and full-width U+3000 spaces both count as blank. Each time the field goes
        // back to its initial text and no result is sent.
        for (String blank : new String[] {"   ", "\u3000\u3000"}) {
            field.setText(blank);
            decide.performClick();
            assertEquals("hero", field.getText().toString());
        }
        assertTrue(showing());
        assertTrue(endedInput().isEmpty());
    }

    @Test
    public void inputTypeKeepsItsClass() throws InterruptedException {
        // Numeric mode with flag 0 (password).
        show(2, 0, 20, 1, 0);
        // The expected int joins the class, a flag and a variation, so a class that was replaced
        // rather than combined would fail the equality.
        assertEquals(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_VARIATION_PASSWORD,
                field.getInputType());

        // Any mode, capitalised words, person name.
        show(0, 2, 20, 1, 0x8);
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_VARIATION_PERSON_NAME
                | InputType.TYPE_TEXT_FLAG_CAP_WORDS, field.getInputType());
    }

    @Test
    public void cancelSendsEmptyText() throws InterruptedException {
        show(20, 1, 0);
        field.setText("typed");
        cancel.performClick();
        // Cancel discards the typed text and reports an empty string with code -1.
        assertEquals(List.of("onEndInputText [] -1"), endedInput());
        assertFalse(showing());
    }

    @Test
    public void multiLineTextIsRewrappedWithinItsLines() throws InterruptedException {
        show(10, 3, 0);
        field.setText("abcdefghijklmnopqrstuvwxy");
        decide.performClick();
        // With maxLength 10 and maxLine 3, the 25 letters are split into lines of 10, 10 and 5
        // joined by newlines.
        assertEquals(List.of("onEndInputText [abcdefghij\nklmnopqrst\nuvwxy] 1"), endedInput());

        show(10, 3, 0);
        // Four lines exceed maxLine 3, so decide is refused: the field resets, the box stays open
        // and only the earlier result is logged.
        field.setText("a\nb\nc\nd");
        decide.performClick();
        assertEquals("hero", field.getText().toString());
        assertTrue(showing());
        assertEquals(1, endedInput().size());
    }
}
