/*
 * Builds an explicit Intent that opens WebTransportActivity from the given context.
 */
package app.filemanager.util;

import android.content.Context;
import android.content.Intent;

import com.ralsalia.pcshare.WebTransportActivity;

public class WebTransportIntentFactory {
    public Intent createWebTransportIntent(Context context) {
        return new Intent(context, WebTransportActivity.class);
    }
}
