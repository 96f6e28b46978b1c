/*
 * Robolectric tests that open FilesActivity on category screens over real files created in
 * external storage, then drive its toolbar, popup menu, dialogs and rows as a user would. Loading
 * and actions finish on later looper turns, so each step polls with await, which advances the main
 * looper, until the list or the fragment manager shows the expected state. Helpers pick files by
 * name from the adapter's current list. Each test checks the outcome both in the list and in the
 * files on disk.
 */
package app.category.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.text.Spanned;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.activity.StoragePaths;
import app.browse.CategoryPresenter2;
import app.dialog.BaseDialog;
import app.dialog.EditDialog;

import com.obdarel.filemanager.model.FileInfo;
import com.obdarel.filemanager.ui.FilesActivity;
import com.tcl.tct.filemanager.R;

import dev.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The category list's search, more menu, open and share, on the Documents tile's screen. */
@RunWith(RobolectricTestRunner.class)
public class CategoryActionsTest {
    /**
     * External storage root. setUp creates Documents/notes.txt and Documents/plan.txt there before
     * each test.
     */
    File root;

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        // Refreshed after Host.setUp and before any screen opens, so the paths are read from the
        // storage just set up.
        StoragePaths.getInstance().refresh();
        root = Environment.getExternalStorageDirectory();
        new File(root, "Documents").mkdirs();
        Files.write(new File(root, "Documents/notes.txt").toPath(), "shopping list".getBytes());
        Files.write(new File(root, "Documents/plan.txt").toPath(), "plan".getBytes());
    }

    /**
     * Opens the category screen for the given load tag and returns its fragment, found under
     * tag_category. The activity comes back through out[0] because the method has only one return
     * value. Tag 7 lists the two Documents files, tag 3 a list that holds Download/report.txt, and
     * tag 8 the favourites.
     */
    private CategoryFilesFragment2 documents(FilesActivity[] out, int tag) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FilesActivity.class)
                .putExtra("paramsFragmentType", 1).putExtra("categoryFilesLoadTag", tag);
        out[0] = Robolectric.buildActivity(FilesActivity.class, intent).setup().get();
        return (CategoryFilesFragment2) out[0].getSupportFragmentManager().findFragmentByTag("tag_category");
    }

    private static List<String> names(CategoryFilesFragment2 f) {
        // Empty until the fragment has an adapter, so awaits can poll this from the moment the
        // activity is built.
        return f.getAdapter() == null ? new ArrayList<>() : CategoryFilesFragment2Test.names(f.getAdapter().getFiles());
    }

    private static void select(CategoryFilesFragment2 f, String... files) {
        f.getAdapter().startSelectionMode();
        List<FileInfo> chosen = new ArrayList<>();
        // Each name is looked up in the list as it is now. A name that is not shown makes indexOf
        // give -1, and get then throws.
        for (String name : files) chosen.add(f.getAdapter().getFiles().get(names(f).indexOf(name)));
        f.getAdapter().addFilesToSelection(new ArrayList<>(chosen));
    }

    private static View row(RecyclerView list, int position) {
        await(() -> {
            // No window lays the list out, so it is measured and laid out by hand at 480 by 2000
            // pixels until the adapter position has a bound view holder.
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 2000);
            return list.findViewHolderForAdapterPosition(position) != null;
        });
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Runs the main looper, its clock following real time, until the condition holds (20 s at most). */
    static void await(java.util.function.BooleanSupplier condition) {
        Host.await(() -> {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            return condition.getAsBoolean();
        });
    }

    @Test
    public void toolbarSearchFiltersHighlightsAndSaysNoResult() throws Exception {
        FilesActivity[] a = new FilesActivity[1];
        CategoryFilesFragment2 f = documents(a, 7);
        await(() -> names(f).contains("notes.txt") && names(f).contains("plan.txt"));
        Thread.sleep(850);
        assertEquals(View.VISIBLE, a[0].findViewById(R.id.iv_bar_search).getVisibility());
        a[0].findViewById(R.id.iv_bar_search).performClick();
        EditText search = a[0].findViewById(R.id.inner_search_text);
        assertEquals(View.VISIBLE, a[0].findViewById(R.id.inner_search_view).getVisibility());
        // Upper-case "NOT" matching notes.txt shows that the filter ignores case.
        search.setText("NOT");
        await(() -> names(f).equals(List.of("notes.txt")));
        RecyclerView list = f.recyclerView;
        TextView name = row(list, 0).findViewById(R.id.item_files_name);
        // The name becomes a Spanned with a span inside its first three characters, the matched
        // "not".
        await(() -> name.getText() instanceof Spanned
                && ((Spanned) name.getText()).getSpans(0, 3, Object.class).length > 0);
        search.setText("zzz");
        await(() -> names(f).isEmpty());
        // With no match, row 0 is the empty-tips row. Its pre-draw pass is dispatched by hand
        // before the tips text is checked for the quoted query.
        TextView tips = row(list, 0).findViewById(R.id.item_empty_tips);
        tips.getViewTreeObserver().dispatchOnPreDraw();
        assertTrue(tips.getText().toString(), tips.getText().toString().contains("\"zzz\""));
    }
    /** Taps the toolbar's more button and the popup row with this label. */
    private static void more(FilesActivity activity, CategoryFilesFragment2 f, String label) throws Exception {
        Thread.sleep(850);
        activity.findViewById(R.id.iv_bar_more).performClick();
        // The popup is created after the tap, so it is polled for. Rows are compared by their
        // PopupItem name, not by position.
        await(() -> ((CategoryPresenter2) f.getPresenter()).getPopupWindow() != null);
        androidx.appcompat.widget.ListPopupWindow popup = ((CategoryPresenter2) f.getPresenter()).getPopupWindow();
        android.widget.ListAdapter rows = popup.getListView().getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            if (label.equals(((com.obdarel.filemanager.model.PopupItem) rows.getItem(i)).name)) {
                rows.getView(i, null, popup.getListView()).performClick();
                // One 20 ms looper step, so work posted by the row's click runs before the caller
                // continues.
                await(() -> true);
                return;
            }
        }
        // Reached only when no row has the label, so a renamed or missing menu entry fails the
        // test here.
        throw new AssertionError("no " + label + " in the menu");
    }

    @Test
    public void moreMenuRenamesDetailsFavouritesAndPinsAShortcut() throws Exception {
        // A folder and a 3,000-byte file in Download, for the browser, rename and details steps.
        new File(root, "Download/Holiday").mkdirs();
        Files.write(new File(root, "Download/report.txt").toPath(), new byte[3000]);
        FilesActivity[] a = new FilesActivity[1];
        CategoryFilesFragment2 f = documents(a, 3);
        await(() -> names(f).contains("report.txt"));
        // rename to another extension: the edit dialog, one more question, then the file on disk
        select(f, "report.txt");
        more(a[0], f, a[0].getString(R.string.rename));
        EditDialog edit = (EditDialog) a[0].getSupportFragmentManager().findFragmentByTag("tag_edit");
        ((EditText) edit.getDialog().findViewById(R.id.dialog_edit)).setText("report.md");
        edit.endButton.performClick();
        // Changing the extension opens a second confirmation under tag_delete. Until it is
        // confirmed, the old file is still on disk.
        await(() -> a[0].getSupportFragmentManager().findFragmentByTag("tag_delete") != null);
        assertTrue(new File(root, "Download/report.txt").exists());
        ((BaseDialog) a[0].getSupportFragmentManager().findFragmentByTag("tag_delete")).endButton.performClick();
        // the media index's notice may reload the list first; the rename has ended when its selection is left
        await(() -> names(f).contains("report.md") && !f.getAdapter().isSelectionMode());
        assertTrue(new File(root, "Download/report.md").exists());
        assertFalse(new File(root, "Download/report.txt").exists());
        // details: the real size
        select(f, "report.md");
        more(a[0], f, "Details");
        await(() -> a[0].getSupportFragmentManager().findFragmentByTag("detail_dialog_tag") != null);
        app.dialog.DetailDialog details = (app.dialog.DetailDialog) a[0].getSupportFragmentManager().findFragmentByTag("detail_dialog_tag");
        List<String> shown = new ArrayList<>();
        for (com.obdarel.filemanager.model.FileDetailInfo d : details.details) shown.add(d.title + "=" + d.value);
        // 3,000 bytes show as 3.0 KB, so sizes count 1,000 bytes to the kilobyte; with 1,024 they
        // would read 2.9 KB.
        assertTrue(shown.toString(), shown.contains("Size=3.0 KB"));
        details.dismiss();
        // the file: favourite; a folder favourited in the browser; the Favourites tile lists both
        select(f, "report.md");
        more(a[0], f, a[0].getString(R.string.favourite));
        // The success toast is the sign that the favourite was saved.
        await(() -> a[0].getString(R.string.main_save_favourites_success).equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        // A second FilesActivity in browse mode, type 2, opened on the Download folder through the
        // SURFINGPATH extra.
        FilesListFragment browser = (FilesListFragment) Robolectric.buildActivity(FilesActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), FilesActivity.class).putExtra("paramsFragmentType", 2)
                        .putExtra("SURFINGPATH", new File(root, "Download").getAbsolutePath()))
                .setup().get().getSupportFragmentManager().findFragmentByTag("tag_file_list");
        await(() -> FilesListFragmentTest.names(browser).contains("Holiday"));
        browser.fileAdapter.startSelection(browser.fileAdapter.getFile(FilesListFragmentTest.names(browser).indexOf("Holiday")));
        ((app.browse.FileListPresenter2) browser.getPresenter()).handleMenuAction(14);
        // Polls LitePal until a Favorite_FILE row has the folder's absolute path in _data. The
        // pattern has no wildcards.
        await(() -> !org.litepal.LitePal.where("_data like ?", new File(root, "Download/Holiday").getAbsolutePath()).find(com.obdarel.filemanager.model.Favorite_FILE.class).isEmpty());
        FilesActivity[] fav = new FilesActivity[1];
        CategoryFilesFragment2 favourites = documents(fav, 8);
        await(() -> names(favourites).containsAll(List.of("Holiday", "report.md")));
        // the favourite folder's home-screen shortcut opens it
        select(favourites, "Holiday");
        more(fav[0], favourites, "Add to home screen");
        List<android.content.pm.ShortcutInfo> pinned = fav[0].getSystemService(android.content.pm.ShortcutManager.class).getPinnedShortcuts();
        // The first pinned shortcut carries the folder path in its foldername extra.
        assertEquals(new File(root, "Download/Holiday").getAbsolutePath(), pinned.get(0).getIntent().getStringExtra("foldername"));
    }
    @Test
    public void selectionToolbarSelectsAllAndDeletesFromDiskAndList() throws Exception {
        FilesActivity[] a = new FilesActivity[1];
        CategoryFilesFragment2 f = documents(a, 7);
        await(() -> names(f).contains("notes.txt") && names(f).contains("plan.txt"));
        select(f, "notes.txt");
        // The select button toggles: with one file chosen it selects both, and a second tap clears
        // all.
        a[0].findViewById(R.id.iv_bar_select).performClick();
        assertEquals(2, f.getAdapter().getSelectedFiles().size());
        a[0].findViewById(R.id.iv_bar_select).performClick();
        assertEquals(0, f.getAdapter().getSelectedFiles().size());
        select(f, "notes.txt");
        Thread.sleep(850);
        a[0].findViewById(R.id.iv_bar_delete).performClick();
        await(() -> a[0].getSupportFragmentManager().findFragmentByTag("tag_delete") != null);
        ((BaseDialog) a[0].getSupportFragmentManager().findFragmentByTag("tag_delete")).endButton.performClick();
        // The deleted row leaves the list while plan.txt stays, and then the file is checked gone
        // from disk.
        await(() -> !names(f).contains("notes.txt") && names(f).contains("plan.txt"));
        assertFalse(new File(root, "Documents/notes.txt").exists());
    }

    @Test
    public void tapOpensInAnotherAppAndShareSendsOneOrMany() throws Exception {
        FilesActivity[] a = new FilesActivity[1];
        CategoryFilesFragment2 f = documents(a, 7);
        await(() -> names(f).contains("notes.txt") && names(f).contains("plan.txt"));
        Thread.sleep(850);
        row(f.recyclerView, names(f).indexOf("notes.txt")).performClick();
        // A row tap sends ACTION_VIEW with a content URI, and reading that URI through the
        // resolver gives the file's own bytes.
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content", view.getData().getScheme());
        try (java.io.InputStream in = a[0].getContentResolver().openInputStream(view.getData())) {
            assertEquals("shopping list", new String(in.readAllBytes()));
        }
        select(f, "notes.txt");
        Thread.sleep(850);
        a[0].findViewById(R.id.iv_bar_share).performClick();
        // The started intent wraps the real one in EXTRA_INTENT, which is ACTION_SEND for one
        // file.
        Intent one = shadowOf(a[0]).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, one.getAction());
        select(f, "notes.txt", "plan.txt");
        Thread.sleep(850);
        a[0].findViewById(R.id.iv_bar_share).performClick();
        Intent many = shadowOf(a[0]).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // Two selected files switch it to ACTION_SEND_MULTIPLE, with one stream per file.
        assertEquals(Intent.ACTION_SEND_MULTIPLE, many.getAction());
        assertEquals(2, many.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
    }
}
