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
    File root;

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        StoragePaths.getInstance().refresh();
        root = Environment.getExternalStorageDirectory();
        new File(root, "Documents").mkdirs();
        Files.write(new File(root, "Documents/notes.txt").toPath(), "shopping list".getBytes());
        Files.write(new File(root, "Documents/plan.txt").toPath(), "plan".getBytes());
    }

    private CategoryFilesFragment2 documents(FilesActivity[] out, int tag) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FilesActivity.class)
                .putExtra("paramsFragmentType", 1).putExtra("categoryFilesLoadTag", tag);
        out[0] = Robolectric.buildActivity(FilesActivity.class, intent).setup().get();
        return (CategoryFilesFragment2) out[0].getSupportFragmentManager().findFragmentByTag("tag_category");
    }

    private static List<String> names(CategoryFilesFragment2 f) {
        return f.getAdapter() == null ? new ArrayList<>() : CategoryFilesFragment2Test.names(f.getAdapter().getFiles());
    }

    private static void select(CategoryFilesFragment2 f, String... files) {
        f.getAdapter().startSelectionMode();
        List<FileInfo> chosen = new ArrayList<>();
        for (String name : files) chosen.add(f.getAdapter().getFiles().get(names(f).indexOf(name)));
        f.getAdapter().addFilesToSelection(new ArrayList<>(chosen));
    }

    private static View row(RecyclerView list, int position) {
        Host.await(() -> {
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 2000);
            return list.findViewHolderForAdapterPosition(position) != null;
        });
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void toolbarSearchFiltersHighlightsAndSaysNoResult() throws Exception {
        FilesActivity[] a = new FilesActivity[1];
        CategoryFilesFragment2 f = documents(a, 7);
        Host.await(() -> names(f).contains("notes.txt") && names(f).contains("plan.txt"));
        Thread.sleep(850);
        a[0].findViewById(R.id.iv_bar_search).performClick();
        EditText search = a[0].findViewById(R.id.inner_search_text);
        assertEquals(View.VISIBLE, a[0].findViewById(R.id.inner_search_view).getVisibility());
        search.setText("NOT");
        Host.await(() -> names(f).equals(List.of("notes.txt")));
        RecyclerView list = f.recyclerView;
        TextView name = row(list, 0).findViewById(R.id.item_files_name);
        Host.await(() -> name.getText() instanceof Spanned
                && ((Spanned) name.getText()).getSpans(0, 3, Object.class).length > 0);
        search.setText("zzz");
        Host.await(() -> names(f).isEmpty());
        TextView tips = row(list, 0).findViewById(R.id.item_empty_tips);
        tips.getViewTreeObserver().dispatchOnPreDraw();
        assertTrue(tips.getText().toString(), tips.getText().toString().contains("\"zzz\""));
    }
}
