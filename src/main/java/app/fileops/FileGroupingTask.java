/*
 * Turns a list of file paths into a flat list of display rows on a background thread and hands
 * that list to the listener. doInBackground first walks the paths in order, opening a new
 * FileGroup whenever the mime type, parent folder name or time bucket differs from the previous
 * path. It then turns each group into rows: a time-bucket header, a per-list header, slices of
 * files sized by spanCount, and a spacer. onPostExecute delivers sections to the listener, and
 * cancellation calls onAborted.
 */
package app.fileops;

import android.app.Activity;
import android.content.Context;

import app.filemanager.util.CommonUtils;
import app.filemanager.util.DimensionUtils;
import app.filemanager.util.FileInfoComparator;

import com.google.common.collect.Lists;
import com.obdarel.filemanager.model.FileInfo;
import com.obdarel.filemanager.model.FileListTitleInfo;
import com.obdarel.filemanager.model.RecentItemSpaceInfo;
import com.obdarel.filemanager.task.UITask;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

public class FileGroupingTask extends UITask<Object, Void, Object> {

	public Context context;
	public List<String> paths;
	public GroupListener listener;
	public List<FileGroup> groups = new ArrayList<FileGroup>();
	/**
	 * Output rows in display order; each entry is one row (a header, a slice of files or a
	 * spacer), all typed as List<FileInfo>.
	 */
	public List<List<FileInfo>> sections = new ArrayList<List<FileInfo>>();
	public FileGroupingTask(Context context, List<String> paths, GroupListener listener) {
		this.context = context;
		this.paths = paths;
		this.listener = listener;
	}

	@Override
	public Object doInBackground(Object... params) {
		if (paths != null) {
			// Both lists are cleared so a second run on the same task does not append to the first
			// run's rows; when paths is null neither list is touched, and onPostExecute delivers
			// whatever sections already holds.
			groups.clear();
			sections.clear();
			String lastKey = "";
			LinkedHashMap<String, ArrayList<FileInfo>> filesByKey = new LinkedHashMap<String, ArrayList<FileInfo>>();
			// Consecutive paths sharing mime type, parent folder and time bucket go into the same group
			for (String path : paths) {
				FileInfo fi = FileInfo.obtain(new File(path));
				// getParentFile() must be non-null, so each path needs a parent directory; only
				// the folder's own name enters the key, so same-named folders in different places
				// give equal keys.
				String folder = new File(path).getParentFile().getName();
				long groupKey = CommonUtils.getTimeBucket(fi);
				// Example: two consecutive files with the same mime type, folder name and bucket
				// give equal keys and join one list; a different key starts a new group, and a
				// later return to an earlier key starts yet another group rather than reusing the
				// old one.
				String newKey = fi.mimeType+folder+groupKey;
				if (!newKey.equals(lastKey)) {
					// A fresh map per group means each group's map holds only the single list for
					// its own key.
					filesByKey = new LinkedHashMap<String, ArrayList<FileInfo>>();
					FileGroup group = new FileGroup(); 
					group.filesByKey = filesByKey;
					group.groupKey = groupKey;
					groups.add(group);
				}

				ArrayList<FileInfo> infos = filesByKey.get(fi.mimeType+folder+groupKey);
				if (infos == null) {
					infos = new ArrayList<FileInfo>();
				}

				infos.add(fi);
				filesByKey.put(fi.mimeType+folder+groupKey, infos);
				lastKey = fi.mimeType+folder+groupKey; 
			}  
            for (int ig=0; ig<groups.size(); ig++) {
    			FileGroup g = groups.get(ig);

    			Collection<ArrayList<FileInfo>> allFilesGroup = g.filesByKey.values();
    			Iterator<ArrayList<FileInfo>> fileGroups =  allFilesGroup.iterator();
                List<FileInfo> fileList = new ArrayList<FileInfo>();
                FileListTitleInfo fiTitle = new FileListTitleInfo();
                fiTitle.setType(0);
                // Records the number of lists in the group's map, which, given how the first pass
                // fills it, is one.
                fiTitle.setListSize(allFilesGroup.size());
                fileList.add(fiTitle);
                // A section title is only added once per time bucket
                boolean isNewSection = true;
                // Scans every type-0 header already in sections; one whose item falls in this
                // group's time bucket suppresses a second header, so consecutive groups of one
                // bucket, such as different folders, share a header. The break leaves only the
                // inner loop, but isNewSection stays false.
                for (int innerIndex = 0; innerIndex < sections.size(); innerIndex++) {
                    List<FileInfo> fa = sections.get(innerIndex);
                    for (FileInfo fileInfo : fa) {
                        if (fileInfo instanceof FileListTitleInfo) {
                            if (((FileListTitleInfo)fileInfo).getType() == 0) {
                                long groupKey = CommonUtils.getTimeBucket((((FileListTitleInfo)fileInfo).getItemFileInfo()));
                                if (g.groupKey == groupKey) {
                                    isNewSection = false;
                                    break;
                                }
                            }
                        }
                    }
                }
                if (isNewSection) {
                	sections.add(fileList);
                }
                
                while (fileGroups.hasNext()) {
    				ArrayList<FileInfo> infos = fileGroups.next();
    				// Sorted before infos.get(0) is read, so both headers point to the first file
    				// in sort type 1 order; infos is never empty because each list is created with
    				// one file.
    				Collections.sort(infos, FileInfoComparator.withSortType(1));
    				List<FileInfo> fileInfoTitle = new ArrayList<FileInfo>();
    		    	FileListTitleInfo fiTitleTwo = new FileListTitleInfo();
    		    	fiTitle.setItemFileInfo(infos.get(0));
    				fiTitleTwo.setItemFileInfo(infos.get(0));
    				fiTitleTwo.setType(1);
    				fiTitleTwo.setListSize(infos.size());
    				fileInfoTitle.add(fiTitleTwo);
    		    	sections.add(fileInfoTitle);
    				// The cast requires context to be an Activity; the returned value is used as
    				// the number of files per row.
    				int spanCount = DimensionUtils.getPreferredOrientation((Activity) context);
    				if (infos.size() <= spanCount) {
    					sections.add(infos);
    				} else {
    					// Example: 7 files with spanCount 3 become rows of 3, 3 and 1.
    					sections.addAll(Lists.partition(infos, spanCount));
    				}

    				List<FileInfo> fileInfoTem = new ArrayList<FileInfo>();
    				if(fileGroups.hasNext()){
    				    // Spacer type 1 separates lists within a group; type 2 follows the group's
    				    // last list.
    				    fileInfoTem.add(new RecentItemSpaceInfo(1));
    				}else{
    				    fileInfoTem.add(new RecentItemSpaceInfo(2));
    				}
    				sections.add(fileInfoTem);
    			}
            }
        }
		return super.doInBackground(params);
	}
	
	
	@Override
	public void onCancelled() {
		super.onCancelled();
		listener.onAborted();
	}

	@Override
	public void onPostExecute(Object result) {
		super.onPostExecute(result);
		// listener is called without a null check, here and in onCancelled, so it must be
		// non-null.
		listener.onGroupsReady(sections);
	}

	public interface GroupListener {
		void onGroupsReady(List groups);
		void onAborted();
	}

	/**
	 * One run of consecutive paths sharing a key; groupKey holds its time bucket for the header
	 * check in the second pass.
	 */
	public class FileGroup {
		public long groupKey;
		public LinkedHashMap<String, ArrayList<FileInfo>> filesByKey; 
	};
}
