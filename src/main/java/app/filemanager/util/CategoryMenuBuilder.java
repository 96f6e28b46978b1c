/*
 * Builds the text of a popup menu for a file category and keeps a matching table of MenuEntry
 * records, each a group number and an item id, so a tapped position can be mapped back to an id.
 * buildMenu picks the string array and sets menuType, the group that getCategoryId then searches.
 * The constructor fixes the table once from the category; buildMenu restores the working list from
 * the full copy on each call, and filterMenuItems prunes it in deny mode. Positions are matched to
 * entries by order, so each group's entries must stay in the order of its strings.
 */
package app.filemanager.util;

import android.content.Context;
import android.text.TextUtils;

import app.activity.StoragePaths;
import com.obdarel.filemanager.model.FileInfo;
import com.tcl.tct.filemanager.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class CategoryMenuBuilder {

    public int menuType;
    public int category = -1;
    /**
     * Stays -1 until an edit-mode build and keeps the last edit-mode count through later non-edit
     * builds.
     */
    public int selectedCount = -1;
    public boolean hasFavourite = false;
    public boolean isFavouriteMode = false;
    public boolean isExtractMode = false;

    /**
     * Working list that getCategoryId searches; allCategories is the untouched copy it is rebuilt
     * from.
     */
    public List<MenuEntry> categories;
    private List<MenuEntry> allCategories;

    /**
     * Pairs a menu group, matching a menuType value, with the id reported for that position.
     */
    public class MenuEntry {
        public int group;
        public int id;

        public MenuEntry(int group, int id) {
            this.group = group;
            this.id = id;
        }
    }

    public CategoryMenuBuilder(int category) {
        this.category = category;
        // Category 8 swaps id 14 for 19 in groups 4 to 6; category 4 swaps id 12 for 13 in group
        // 5.
        isFavouriteMode = category == 8;
        isExtractMode = this.category == 4;

        // Groups follow menuType: 1 list and 2 grid main menus, 3 nothing selected, 4 one folder,
        // 5 one file, 6 several items.
        MenuEntry entries[] = {
                //main menu
                new MenuEntry(1, 1),
                new MenuEntry(1, 2),
                new MenuEntry(2, 1),
                new MenuEntry(2, 3),

                //no item selected
                new MenuEntry(3, 9),
                new MenuEntry(3, 10),
                new MenuEntry(3, 15),
                new MenuEntry(3, 16),
                new MenuEntry(3, 12),
                new MenuEntry(3, 14),
                //one folder selected
                new MenuEntry(4, 9),
                new MenuEntry(4, 10),
                new MenuEntry(4, 15),
                new MenuEntry(4, 16),
                new MenuEntry(4, 12),
                new MenuEntry(4, 18),
                new MenuEntry(4, isFavouriteMode ? 19 : 14),
                //one file selected
                new MenuEntry(5, 9),
                new MenuEntry(5, 10),
                new MenuEntry(5, 15),
                new MenuEntry(5, 16),
                new MenuEntry(5, isExtractMode ? 13 : 12),
                new MenuEntry(5, isFavouriteMode ? 19 : 14),
                //multiple items selected
                new MenuEntry(6, 9),
                new MenuEntry(6, 10),
                new MenuEntry(6, 12),
                new MenuEntry(6, isFavouriteMode ? 19 : 14)};

        categories = new ArrayList<MenuEntry>(Arrays.asList(entries));
        allCategories = new ArrayList<MenuEntry>(categories);
    }

    /**
     * Collects the entries of the current menuType group in table order and returns the id at
     * position; a position outside that group throws IndexOutOfBoundsException. Example: menuType
     * 5 outside extract and favourite modes gives 9, 10, 15, 16, 12, 14, so position 4 returns 12.
     */
    public int getCategoryId(int position) {
        List<MenuEntry> catsSub = new ArrayList<MenuEntry>();
        for (int i = 0; i < categories.size(); ++i) {
            MenuEntry menuEntry = (MenuEntry) categories.get(i);
            if (menuEntry.group == menuType) {
                catsSub.add(menuEntry);
            }
        }

        MenuEntry entry = catsSub.get(position);
        return entry.id;
    }

    /**
     * Returns null for a null context; in edit mode checkedList must be non-null since its size
     * picks the branch, and with denyMode the result passes through filterMenuItems.
     */
    public String[] buildMenu(Context context, boolean editMode, List<FileInfo> checkedList, boolean denyMode) {

        if (context == null) {
            return null;
        }
        String[] menu = null;
        menuType = 1;
        hasFavourite = false;
        categories = new ArrayList<MenuEntry>(allCategories);
        //main menu.
        String[] mainMenu = context.getResources().getStringArray(R.array.popup_category_normal_list);
        //show list type or grid type.
        Boolean isShowListType = (Boolean) PrefsHelper.getInstance().getValue("file_item_show_type_grid", Boolean.FALSE);
        // A true preference value selects the grid array and group 2; otherwise group 1 and the
        // list array stay.
        if (isShowListType) {
            mainMenu = context.getResources().getStringArray(R.array.popup_category_normal_grid);
            menuType = 2;
        }

        menu = mainMenu;
        if (editMode) {
            selectedCount = checkedList.size();
            //no item selected.
            if (selectedCount == 0) {
                menu = context.getResources().getStringArray(R.array.popup_category_edit_none);
                menuType = 3;
            }
            //only one folder or file selected.
            else if (selectedCount == 1) {
                FileInfo item = checkedList.get(0);
                //one folder selected.
                if (item.isDirectory) {
                    String[] oneFolder = context.getResources().getStringArray(R.array.popup_category_edit_one_folder);
                    // The folder menu ends with an unfavourite item in favourite mode and a
                    // favourite item otherwise, matching id 19 or 14 as the group's last entry.
                    oneFolder = isFavouriteMode ? CommonUtils.concatArrays(oneFolder, context.getResources().getString(R.string.unfavourite)) : CommonUtils.concatArrays(oneFolder, context.getResources().getString(R.string.favourite));
                    menuType = 4;
                    String firstPartAndroidPath = StoragePaths.getInstance().getPhonePath() + app.constants.StoragePaths.androidDir;
                    // The SD and OTG paths are empty when not mounted, and the isEmpty checks
                    // below then skip them.
                    String secondPartAndroidPath = StoragePaths.getInstance().isSdMounted() ? StoragePaths.getInstance().getSdPath() + app.constants.StoragePaths.androidDir : "";
                    String thirdPartAndroidPath = StoragePaths.getInstance().isOtgMounted() ? StoragePaths.getInstance().getOtgPath() + app.constants.StoragePaths.androidDir : "";
                    // Set when the folder is the Android directory of primary, secondary or USB
                    // storage; it is cleared at the start of each buildMenu call.
                    if ((!TextUtils.isEmpty(secondPartAndroidPath) && item.filePath.equals(secondPartAndroidPath))
                            || (!TextUtils.isEmpty(thirdPartAndroidPath) && item.filePath.equals(thirdPartAndroidPath))
                            || item.filePath.equals(firstPartAndroidPath)) {
                        hasFavourite = true;
                    }
                    menu = oneFolder;
                }
                //only one file selected.
                else {
                    menuType = 5;
                    String[] oneFile = context.getResources().getStringArray(R.array.popup_category_edit_one_file);
                    // The file menu gets extract or compress, then unfavourite or favourite, in
                    // the order of ids 13 or 12 and then 19 or 14.
                    oneFile = isExtractMode ? CommonUtils.concatArrays(oneFile, context.getResources().getString(R.string.extract)) : CommonUtils.concatArrays(oneFile, context.getResources().getString(R.string.compress));
                    menu = isFavouriteMode ? CommonUtils.concatArrays(oneFile, context.getResources().getString(R.string.unfavourite)) : CommonUtils.concatArrays(oneFile, context.getResources().getString(R.string.favourite));
                }
            }
            //multiple items selected.
            else {
                menuType = 6;
                String[] multiFile = context.getResources().getStringArray(R.array.popup_category_edit_multiple);
                menu = isFavouriteMode ? CommonUtils.concatArrays(multiFile, context.getResources().getString(R.string.unfavourite)) : CommonUtils.concatArrays(multiFile, context.getResources().getString(R.string.favourite));
            }
        }

        return denyMode ? filterMenuItems(context, menu) : menu;
    }

    public int getSelectedCount() {
        return selectedCount;
    }

    public boolean isFavourite() {
        return hasFavourite;
    }

    /**
     * Drops menu strings equal to the copy or compress resource text, comparing whole strings; an
     * empty menu array yields null rather than an empty array.
     */
    public final String[] filterMenuItems(Context context, String[] menu) {
        String menuMenuNew[] = null;
        if (menu.length > 0) {
            List<String> stringMenu = new ArrayList(Arrays.asList(menu));
            for (Iterator<String> iter = stringMenu.iterator(); iter.hasNext(); ) {
                String menuItem = iter.next();
                if (context.getResources().getString(R.string.copy).equals(menuItem)
                        || context.getResources().getString(R.string.compress).equals(menuItem)) {
                    iter.remove();
                }
            }
            menuMenuNew = new String[stringMenu.size()];
            stringMenu.toArray(menuMenuNew);
        }

        // Removes ids 10, 17 and 12 from every group until the next buildMenu call restores them.
        for (Iterator<MenuEntry> iter = categories.iterator(); iter.hasNext(); ) {
            int id = ((MenuEntry) iter.next()).id;
            if (id == 10 || id == 17 || id == 12) {
                iter.remove();
            }
        }

        return menuMenuNew;
    }
}
