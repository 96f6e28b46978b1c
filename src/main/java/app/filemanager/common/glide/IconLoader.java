/*
 * One object is both the factory that Glide registers and the loader it builds, so a subclass only
 * supplies pathOf and read. For each request, buildLoadData keys the result by the model's path
 * and returns a fetcher. That fetcher reads the whole image into a byte array and hands it on as a
 * stream. IconLoader keeps no fields, so one instance serves every request.
 */
package app.filemanager.common.glide;

import androidx.annotation.NonNull;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.signature.ObjectKey;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * The Glide plumbing shared by the icon loaders: a model names a file (its cache key) and the
 * loader reads the bytes of an image out of that file. A read that throws fails the load.
 */
abstract class IconLoader<Model> implements ModelLoaderFactory<Model, InputStream>, ModelLoader<Model, InputStream> {

    /**
     * Its result becomes the ObjectKey of the load, so models that give the same image must return
     * equal strings, and models that give different images must not.
     */
    abstract String pathOf(Model model);

    /**
     * Runs inside the fetcher's loadData. Any exception it throws goes to onLoadFailed, and the
     * image it returns is held whole in memory.
     */
    abstract byte[] read(Model model) throws Exception;

    @NonNull
    @Override
    public ModelLoader<Model, InputStream> build(@NonNull MultiModelLoaderFactory multiFactory) {
        // The factory is its own loader, so multiFactory is never consulted.
        return this;
    }

    @Override
    public void teardown() {
    }

    @Override
    public boolean handles(@NonNull Model model) {
        // Every model of this type is accepted; a file without an image fails later, in read.
        return true;
    }

    @Override
    public LoadData<InputStream> buildLoadData(@NonNull final Model model, int width, int height, @NonNull Options options) {
        // Width, height and options are not used, so the key is the path alone.
        return new LoadData<>(new ObjectKey(pathOf(model)), new DataFetcher<InputStream>() {
            @Override
            public void loadData(@NonNull Priority priority, @NonNull DataCallback<? super InputStream> callback) {
                try {
                    // A ByteArrayInputStream holds no open resource, which is why cleanup has
                    // nothing to close.
                    callback.onDataReady(new ByteArrayInputStream(read(model)));
                } catch (Exception e) {
                    callback.onLoadFailed(e);
                }
            }

            @Override
            public void cleanup() {
            }

            @Override
            public void cancel() {
            }

            @NonNull
            @Override
            public Class<InputStream> getDataClass() {
                return InputStream.class;
            }

            @NonNull
            @Override
            public DataSource getDataSource() {
                // Marks the bytes as read from the device rather than fetched over a network.
                return DataSource.LOCAL;
            }
        });
    }
}
