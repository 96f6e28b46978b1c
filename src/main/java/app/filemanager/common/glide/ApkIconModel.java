package app.filemanager.common.glide;

import androidx.annotation.Nullable;

import java.util.Objects;

/**
 * Glide model for the launcher icon of an APK file, loaded by ApkIconLoaderFactory. Glide's memory
 * cache compares models, so two models of the same file are equal.
 */
public class ApkIconModel {
    // Every caller passes null here; the icon is always read from the archive at path.
    public final String packageName;
    public final String path;

    public ApkIconModel(@Nullable String packageName, String path) {
        this.packageName = packageName;
        this.path = path;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ApkIconModel)) return false;
        ApkIconModel other = (ApkIconModel) o;
        return Objects.equals(packageName, other.packageName) && Objects.equals(path, other.path);
    }

    @Override
    public int hashCode() {
        return Objects.hash(packageName, path);
    }
}
