/*
 * Registers the server's handlers, interceptors, response converter and exception resolver with
 * AndServer. It then adds the websites and the multipart settings that WebServerConfigurer puts
 * into a fresh Delegate.
 */
package com.yanzhenjie.andserver.register;

import android.content.Context;

import app.api.ApiHandlerRegistry;
import app.api.HandlerRegistry;
import app.core.transfer.AppExceptionResolver;
import app.core.transfer.LoggingInterceptor;
import app.core.transfer.LoginInterceptor;
import app.core.transfer.ObjectResponseCreator;
import app.core.transfer.WebServerConfigurer;

import com.yanzhenjie.andserver.framework.config.Delegate;
import com.yanzhenjie.andserver.framework.website.Website;

/**
 * The PC-share server's components, as AndServer's annotation processor registers them: AndServer
 * finds this class by listing the app's dex classes under this package.
 */
public class WebServerRegister implements OnRegister {

    @Override
    public void onRegister(Context context, String group, Register register) {
        register.addAdapter(new ApiHandlerRegistry());
        register.addAdapter(new HandlerRegistry());
        register.addInterceptor(new LoginInterceptor());
        register.addInterceptor(new LoggingInterceptor());
        register.setConverter(new ObjectResponseCreator());
        register.setResolver(new AppExceptionResolver());

        Delegate delegate = Delegate.newInstance();
        // onConfig must fill the delegate before its websites and multipart settings are read
        // below. Each website is registered as one more adapter, after the two handler registries.
        new WebServerConfigurer().onConfig(context, delegate);
        for (Website website : delegate.getWebsites()) {
            register.addAdapter(website);
        }
        register.setMultipart(delegate.getMultipart());
    }
}
