/*
 * Registers two model loaders with Glide, so requests for APK and audio icon models are served as
 * InputStreams from their factories. Appending places them after the loaders Glide already has
 * instead of replacing any. The GlideModule annotation lets Glide's annotation processor find this
 * as the app module.
 */
package com.obdarel.filemanager.glide;

import android.content.Context;

import androidx.annotation.NonNull;

import app.filemanager.common.glide.ApkIconModel;
import app.filemanager.common.glide.ApkIconLoaderFactory;
import app.filemanager.common.glide.AudioIconModel;
import app.filemanager.common.glide.AudioIconLoaderFactory;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

import java.io.InputStream;

@GlideModule
public class GMGlideModule extends AppGlideModule {
    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
        super.registerComponents(context, glide, registry);
        registry.append(ApkIconModel.class, InputStream.class, new ApkIconLoaderFactory(context));
        registry.append(AudioIconModel.class, InputStream.class, new AudioIconLoaderFactory());
    }
}
