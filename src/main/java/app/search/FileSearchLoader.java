/*
 * Searches for a keyword, ignoring case, both in file names under the primary storage root and in
 * the labels of installed non-system apps, returning one combined FileItem list. The loader starts
 * a fresh search each time it starts and cancels it when stopped, so results are never cached.
 * File matches come first; each matching app adds a FileItem for its APK path, renamed to the app
 * label with an ".apk" suffix.
 */
package app.search;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.loader.content.AsyncTaskLoader;

import app.model.FileItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileSearchLoader extends AsyncTaskLoader {

  public String keyword;
  /**
   * Controls only whether hidden files are listed; hidden directories are still searched either
   * way.
   */
  public boolean includeHidden = false;

  public FileSearchLoader(Context context, String query) {
    super(context);
    keyword = query;
  }

  @Nullable
  @Override
  public Object loadInBackground() {
    return searchInstalledApps();
  }

  @Nullable
  public List<FileItem> searchInstalledApps() {
    // An empty or null keyword returns null, not an empty list.
    if (TextUtils.isEmpty(keyword)) {
      return null;
    }
    // The field is lowercased in place so searchDirectory, which lowercases only names, compares
    // against the same case; repeating this on a later load changes nothing.
    keyword = keyword.toLowerCase();
    List<FileItem> allResults = new ArrayList<>(searchDirectory("/storage/emulated/0"));
    PackageManager pm = getContext().getPackageManager();
    int allFlags = PackageManager.GET_ACTIVITIES;
    // The flag is replaced rather than combined, so on API 9 and up packages that were uninstalled
    // but kept their data are listed too, and the FLAG_INSTALLED check below drops them.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
      allFlags = PackageManager.GET_UNINSTALLED_PACKAGES;
    }
    List<PackageInfo> packages = pm.getInstalledPackages(allFlags);
    List<PackageInfo> appResult = new ArrayList<>();
    for (PackageInfo pkgInfo : packages) {
      // Skip system apps
      if ((pkgInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) > 0) {
        continue;
      }
      // Skip packages removed with their data kept
      if ((pkgInfo.applicationInfo.flags & ApplicationInfo.FLAG_INSTALLED) == 0) {
        continue;
      }
      String label = pkgInfo.applicationInfo.loadLabel(pm).toString().trim();
      if (label.toLowerCase().contains(keyword)) {
          appResult.add(pkgInfo);
          FileItem fileItem = FileItem.fromFile(new File(pkgInfo.applicationInfo.sourceDir));
          // The suffix check is case-sensitive: a label "Notes" becomes "Notes.apk", while "Myapk"
          // is left as it is.
          if (!label.endsWith("apk")) {
            label = label.concat(".apk");
          }
          fileItem.setName(label);
          allResults.add(fileItem);
      }
    }
    return allResults;
  }

  /**
   * A missing path gives an empty list, a plain file is matched on its own name, and a directory
   * is walked depth-first, matching non-directory entries and recursing into every subdirectory.
   * Directories themselves are never returned.
   */
  public final List<FileItem> searchDirectory(String pathname) {
    List<FileItem> results = new ArrayList<>();
    File directory = new File(pathname);
    if (!directory.exists()) {
      return results;
    }
    if (!directory.isDirectory()) {
      if (!directory.getName().toLowerCase().contains(keyword)) {
        return results;
      }
      FileItem fileItem = FileItem.fromFile(directory);
      if (includeHidden) {
        results.add(fileItem);
      } else {
        if (!directory.isHidden()) {
          results.add(fileItem);
        }
      }
      return results;
    }
    File[] files = directory.listFiles();
    // listFiles returns null when the directory cannot be read, and that branch then yields no
    // results.
    if (files == null) {
      return results;
    }
    for (File file : files) {
      if (file.getName().toLowerCase().contains(keyword) && !file.isDirectory()) {
        FileItem fileItem = FileItem.fromFile(file);
        if (includeHidden) {
          results.add(fileItem);
        } else {
          if (!file.isHidden()) {
            results.add(fileItem);
          }
        }
      }
      if (file.isDirectory()) {
        results.addAll(searchDirectory(file.getAbsolutePath()));
      }
    }
    return results;
  }

  @Override
  public void onStartLoading() {
    super.onStartLoading();
    // Forcing a load on every start reruns the full search, since no earlier result is kept to
    // deliver.
    forceLoad();
  }

  @Override
  public void onStopLoading() {
    cancelLoad();
  }
}
