package app.filemanager.common.glide;

import java.util.Objects;

/**
 * Glide model for the cover picture embedded in an audio file, loaded by AudioIconLoaderFactory.
 * Glide's memory cache compares models, so two models of the same file are equal.
 */
public class AudioIconModel {
    public final String path;

    public AudioIconModel(String path) {
        this.path = path;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AudioIconModel && Objects.equals(path, ((AudioIconModel) o).path);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(path);
    }
}
