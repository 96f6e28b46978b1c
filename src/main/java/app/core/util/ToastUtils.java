/*
 * Shows a toast from a string resource, tinting its background and message text with app colors
 * when the toast exposes its view.
 */
package app.core.util;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.StringRes;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.ViewCompat;

import com.ralsalia.pcshare.R;

public class ToastUtils {

    public static void showToast(Context context, @StringRes int resId, int duration) {
        Toast toast = Toast.makeText(context.getApplicationContext(), resId, duration);
        // getView can return null, for example for plain text toasts on newer Android versions;
        // the toast is then shown with default styling.
        View view = toast.getView();
        if (view != null) {
            ViewCompat.setBackgroundTintList(view, ColorStateList.valueOf(ResourcesCompat.getColor(
                    context.getResources(), R.color.toast_background, null)));
            TextView toastMessage = view.findViewById(android.R.id.message);
            toastMessage.setTextColor(ResourcesCompat.getColor(context.getResources(), R.color.file_share_text_color, null));
        }
        toast.show();
    }
}
