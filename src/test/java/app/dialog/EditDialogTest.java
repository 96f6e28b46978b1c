/*
 * Drives EditDialog as a shown fragment under Robolectric. setUp gives it mode 16 and the starting
 * name "notes.txt", and registers a listener that records each confirmation. It then shows the
 * dialog on a fresh activity and idles the main looper, so the dialog's view exists before its
 * EditText is looked up. The tests type into that field and check either what the confirm button
 * reports or how the field rewrites the text as it is set.
 */
package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.tcl.tct.filemanager.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The rename dialog: it flags a changed extension, so the screen asks once more, and it cuts an
 * over-long name while keeping the extension.
 */
@RunWith(RobolectricTestRunner.class)
public class EditDialogTest {

    private EditDialog dialog;
    private EditText edit;
    /**
     * One entry per confirmation, holding the mode, the name and the changed-extension flag; the
     * tests read them back by index in that order.
     */
    private final List<Object[]> confirmed = new ArrayList<>();

    @Before
    public void setUp() {
        dev.Host.setUp();
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        dialog = new EditDialog();
        dialog.configureMode(16);
        dialog.setInitialText("notes.txt");
        dialog.setListener(3, (which, type, name, changed, hidden) -> confirmed.add(new Object[]{type, name, changed}));
        dialog.show(activity.getSupportFragmentManager(), "tag_edit");
        shadowOf(Looper.getMainLooper()).idle();
        edit = dialog.getDialog().findViewById(R.id.dialog_edit);
    }

    @Test
    public void changedExtensionIsReportedWithTheName() {
        edit.setText("plans.txt");
        // The extension matches notes.txt and only the base name differs, so no change is flagged
        // yet.
        assertFalse(dialog.hasNameChanged());
        edit.setText("plans.pdf");
        dialog.getDialog().findViewById(R.id.dialog_action_end).performClick();
        assertEquals(1, confirmed.size());
        // The mode given to configureMode comes back unchanged as the listener's type argument.
        assertEquals(16, confirmed.get(0)[0]);
        assertEquals("plans.pdf", confirmed.get(0)[1]);
        assertTrue((Boolean) confirmed.get(0)[2]);
    }

    @Test
    public void overLongNameKeepsItsExtension() {
        StringBuilder name = new StringBuilder();
        for (int i = 0; i < 300; i++) {
            name.append('a');
        }
        edit.setText(name + ".txt");
        String cut = edit.getText().toString();
        assertTrue(cut, cut.endsWith("a.txt"));
        // The input is 300 'a' plus ".txt", which is 304 bytes, so the field must shorten the base
        // name until the UTF-8 length is at most 250 while keeping ".txt".
        assertTrue(cut.getBytes(StandardCharsets.UTF_8).length <= 250);
    }
}
