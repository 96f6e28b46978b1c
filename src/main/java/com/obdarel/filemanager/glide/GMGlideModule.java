package com.obdarel.filemanager.glide;

import android.content.Context;

import androidx.annotation.NonNull;

import b.c.a.Glide;
import b.c.a.m.a_2;
import app.filemanager.common.glide.ApkIconModel;
import app.filemanager.common.glide.ApkIconLoaderFactory;
import app.filemanager.common.glide.AudioIconModel;
import app.filemanager.common.glide.AudioIconLoaderFactory;

import com.bumptech.glide.Registry;

import java.io.InputStream;

/**
 * Adds loaders that let Glide turn ApkIconModel and AudioIconModel into InputStreams. The APK
 * loader gets the context; the audio loader needs none.
 */
public class GMGlideModule extends a_2 {
    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
        super.registerComponents(context, glide, registry);
        registry.o(ApkIconModel.class, InputStream.class, new ApkIconLoaderFactory(context));
        registry.d(AudioIconModel.class, InputStream.class, new AudioIconLoaderFactory());
    }
}
