package app.filemanager.common.glide;

import android.media.MediaMetadataRetriever;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Turns an AudioIconModel into a stream of the cover picture embedded in the audio file. A file
 * without one fails the load, so the request shows its error or placeholder drawable.
 */
public class AudioIconLoaderFactory extends IconLoader<AudioIconModel> {

    @Override
    String pathOf(AudioIconModel model) {
        return model.path;
    }

    @Override
    byte[] read(AudioIconModel model) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(model.path);
            byte[] picture = retriever.getEmbeddedPicture();
            if (picture == null) {
                throw new FileNotFoundException("no embedded picture: " + model.path);
            }
            return picture;
        } finally {
            retriever.release();
        }
    }
}
