package app.filemanager.util;

import android.content.Context;
import android.text.TextUtils;

import com.obdarel.filemanager.model.FileInfo;
import com.tcl.tct.filemanager.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import app.activity.StoragePaths;

/**
 * Popup menu helper to display the correct menu for the appropriated 
 * selected menu.
 */
public class FilePopupMenu {
	
	/**
	 * Pairs a menu type with the value returned for one of its positions.
	 */
	public class MenuEntry {
		public int category;
		public int value;
		
		public MenuEntry(int category, int value) {
			this.category = category;
			this.value = value;
		}
	}
	
	public int menuType;
	public int selectedCount = -1;
	public boolean specialFolder = false;
	
	/**
	 * Rows are grouped by category and read by getEntryValue in list order. Within a category, the
	 * n-th row must match the n-th string of the array shown for that menu type, so inserting or
	 * reordering rows shifts every later position. filterItems deletes rows from this list until
	 * buildMenuItems next rebuilds it.
	 */
	private final List<MenuEntry> allEntries = new ArrayList<>(Arrays.asList(
			new MenuEntry[] { 
					new MenuEntry(1, 4),
					new MenuEntry(1, 1),
					new MenuEntry(1, 2),
					new MenuEntry(1, 5),
					new MenuEntry(2, 4),
					new MenuEntry(2, 1),
					new MenuEntry(2, 3),
					new MenuEntry(2, 5),
					new MenuEntry(3, 4),
					new MenuEntry(3, 1),
					new MenuEntry(3, 2),
					new MenuEntry(3, 6),
					new MenuEntry(4, 4),
					new MenuEntry(4, 1),
					new MenuEntry(4, 3),
					new MenuEntry(4, 6),
					new MenuEntry(5, 9),
					new MenuEntry(5, 10),
					new MenuEntry(5, 15),
					new MenuEntry(5, 16),
					new MenuEntry(5, 12),
					new MenuEntry(5, 14),
					new MenuEntry(6, 9),
					new MenuEntry(6, 10),
					new MenuEntry(6, 15),
					new MenuEntry(6, 16),
					new MenuEntry(6, 12),
					new MenuEntry(6, 18),
					new MenuEntry(6, 14),
					new MenuEntry(7, 9),
					new MenuEntry(7, 10),
					new MenuEntry(7, 15),
					new MenuEntry(7, 16),
					new MenuEntry(7, 12),
					new MenuEntry(7, 14),
					new MenuEntry(8, 9),
					new MenuEntry(8, 10),
					new MenuEntry(8, 15),
					new MenuEntry(8, 16),
					new MenuEntry(8, 13),
					new MenuEntry(8, 14),
					new MenuEntry(9, 9),
					new MenuEntry(9, 10),
					new MenuEntry(9, 12),
					new MenuEntry(9, 14),
					new MenuEntry(10, 2),
					new MenuEntry(10, 4),
					new MenuEntry(11, 3),
					new MenuEntry(11, 4)}));
	public List<MenuEntry> menuEntries = new ArrayList<>(allEntries);
	
	/**
	 * Maps a tapped position to its value for the current menuType. For menuType 2 the rows are 4,
	 * 1, 3, 5, so position 2 gives 3. Throws IndexOutOfBoundsException when position is past the
	 * category's rows, including while menuType is still 0 and no row matches.
	 */
	public int getEntryValue(int position) {
		List<MenuEntry> subList  = new ArrayList<>();
		for (int i=0; i < menuEntries.size(); i++) {
			MenuEntry menuEntry = menuEntries.get(i);
			if (menuEntry.category == menuType) {
				subList.add(menuEntry);
			}
		}
		return subList.get(position).value;
	}
	
	/**
	 * Build the menu entries to be displayed.
	 * 
	 * @param context The context.
	 * @param fileType File type.
	 * @param files Files list.
	 * @param paste Whether the copy and compress entries are removed.
	 * @return The corresponding popup menu entries.
	 */
	public String[] buildMenuItems(Context context, int fileType, List<FileInfo> files, boolean paste) {
		// Without a context no string array can be loaded, so callers get null rather than an
		// empty menu.
		if (context == null) {
			return null;
		}
		// This is the default when fileType matches no branch, and menuType then keeps whatever an
		// earlier call set.
		String[] menuItems = context.getResources().getStringArray(R.array.popup_file_normal_list);
		boolean isGrid = (boolean) PrefsHelper.getInstance().getValue("file_item_show_type_grid", false);
		boolean isHide = (boolean) PrefsHelper.getInstance().getValue("file_is_show_hide", false);
		if (fileType == 7) {
			menuType = 1;
			if (isHide) {
				if (isGrid) {
					menuItems = context.getResources().getStringArray(R.array.popup_file_normal_show_hide_grid);
					menuType = 4;
				} else {
					menuItems = context.getResources().getStringArray(R.array.popup_file_normal_show_hide_list);
					menuType = 3;
				}
			} else {
				if (isGrid) {
					menuItems = context.getResources().getStringArray(R.array.popup_file_normal_grid);
					menuType = 2;
				}
			}
		} else if (fileType == 1) {
			// Edit menus depend on the current selection
			int size = files.size();
			// Only this branch updates selectedCount; other file types leave the previous value,
			// initially -1. files must be non-null here.
			selectedCount = size;
			if (size == 0) {
				menuItems = context.getResources().getStringArray(R.array.popup_file_edit_none);
				menuType = 5;
			} else if (size == 1) {
				FileInfo file = files.get(0);
				if (file.isDirectory) {
					menuItems = context.getResources().getStringArray(R.array.popup_file_edit_one_folder);
					menuType = 6;
					String androidDir = StoragePaths.getInstance().getPhonePath() + app.constants.StoragePaths.androidDir;
					// Stays empty without an SD card, and the isEmpty guard below then keeps it
					// out of the match.
					String androidSdDir = "";
					specialFolder = false;
					if (StoragePaths.getInstance().isSdMounted()) {
						androidSdDir = StoragePaths.getInstance().getSdPath() + app.constants.StoragePaths.androidDir;
					}
					String androidOtgDir = "";
					if (StoragePaths.getInstance().isOtgMounted()) {
						androidOtgDir = StoragePaths.getInstance().getOtgPath() + app.constants.StoragePaths.androidDir;
					}
					if ((!TextUtils.isEmpty(androidSdDir) && file.filePath.equals(androidSdDir)) 
							|| (!TextUtils.isEmpty(androidOtgDir) && file.filePath.equals(androidOtgDir)) || (file.filePath.equals(androidDir))) {
						// Reset above for each single folder, so the flag reflects this
						// selection.
						specialFolder = true;
					}
				} else {
					// Archives are chosen by the file name's extension compared with exact
					// lower-case literals, not by mime type.
					if ("zip".equals(FileUtils.getExtension(file.fileName))
							|| "tar".equals(FileUtils.getExtension(file.fileName))
							|| "rar".equals(FileUtils.getExtension(file.fileName))) {
						menuType = 8;
						menuItems = context.getResources().getStringArray(R.array.popup_file_edit_one_zip);
					} else {
						menuType = 7;
						menuItems = context.getResources().getStringArray(R.array.popup_file_edit_one_file);
					}
				}
			} else {
				menuType = 9;
				menuItems = context.getResources().getStringArray(R.array.popup_file_edit_multiple);
			}
		} else if (fileType == 2
				|| fileType == 3
				|| fileType == 4
				|| fileType == 5) {
			if (isGrid) {
				menuItems = context.getResources().getStringArray(R.array.popup_copy_grid);
				menuType = 11;
			} else {
				menuItems = context.getResources().getStringArray(R.array.popup_copy_list);
				menuType = 10;
			}
		}
		// Filtering also removes the rows with values 10, 17 and 12 from menuEntries, which
		// changes later getEntryValue lookups as well.
		menuEntries = new ArrayList<>(allEntries);
		return paste ? filterItems(context, menuItems) : menuItems;
	}
	
	/**
	 * Return the current selected count for the respective popup menu.
	 * 
	 * @return The selected count.
	 */
	public int getSelectedCount() {
		return selectedCount;
	}
	
	/**
	 * Return if is special folder selected for the respective popup menu.
	 * 
	 * @return The result flag.
	 */
	public boolean isSpecialFolder() {
		return specialFolder;
	}
	
	/**
	 * Filter the specified items and drop the matching entries from the menu table.
	 * 
	 * @param context The context.
	 * @param arr Array to filter items.
	 * @return The array with items filtered, or null if it was empty.
	 */
	public final String[] filterItems(Context context, String[] arr) {
		String[] filtered = null;
		// An empty array makes the method return null instead of an empty array, and a null array
		// throws.
		if (arr.length > 0) {
			List<String> list = new ArrayList<>(Arrays.asList(arr));
			Iterator<String> iterator = list.iterator();
			while (iterator.hasNext()) {
				String value = (String) iterator.next();
				// Matches on the localized Copy and Compress labels, so array strings must equal
				// those resources exactly to be dropped.
				if (context.getResources().getString(R.string.copy).equals(value) || context.getResources().getString(R.string.compress).equals(value)) {
					iterator.remove();
				}
			}
			filtered = new String[list.size()];
			list.toArray(filtered);
		}
		Iterator<MenuEntry> iterator = menuEntries.iterator();
		while (iterator.hasNext()) {
			MenuEntry menuEntry = (MenuEntry) iterator.next();
			// Removal lasts until the next buildMenuItems call, which restores the full table.
			if (menuEntry.value == 10 || menuEntry.value == 17 || menuEntry.value == 12) {
				iterator.remove();
			}
		}
		return filtered;
	}
	
}
