/*
 * Shows a biometric prompt that also accepts the device credential and reports the outcome through
 * AuthCallback. authenticate builds the prompt from string resources. It gives BiometricPrompt an
 * executor that posts each callback to handler, so callbacks run on the thread whose Looper the
 * helper was created on. isFingerprintAvailable gates the feature on a secure lock screen and a
 * TCL or Alcatel manufacturer.
 */
package app.core.util;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.fragment.app.FragmentActivity;

import com.ralsalia.pcshare.R;

import app.filemanager.util.Logger;

import java.util.concurrent.Executor;

public class FingerprintAuthHelper {

    public Executor executor = new MainThreadExecutor();
    public BiometricPrompt biometricPrompt;
    public BiometricPrompt.PromptInfo promptInfo;
    public KeyguardManager keyguardManager;
    /**
     * The no-argument Handler binds to the creating thread's Looper, so the helper must be built
     * on a thread that has one.
     */
    public Handler handler = new Handler();

    // Runs the biometric callbacks on the handler's thread.
    private class MainThreadExecutor implements Executor {
        @Override
        public void execute(Runnable command) {
            handler.post(command);
        }
    }

    public void authenticate(FragmentActivity activity, AuthCallback authCallback) {
        promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle(activity.getString(R.string.fingerprint_title))
                .setSubtitle(activity.getString(R.string.fingerprint_msg))
                .setDeviceCredentialAllowed(true)
                .setConfirmationRequired(false)
                .build();
        // Each call builds a new prompt bound to the activity and replaces the previous one in the
        // field.
        biometricPrompt = new BiometricPrompt(activity, executor, new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
                Logger.log("" + errString);
                authCallback.onError();
            }

            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
                // Called when a presented biometric is not recognised while the prompt stays open;
                // errors end the prompt and go to onError instead.
                authCallback.onFailure();
            }

            @Override
            public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                authCallback.onSuccess();
            }
        });
        biometricPrompt.authenticate(promptInfo);
    }

    public boolean isFingerprintAvailable(FragmentActivity activity) {
        BiometricManager.from(activity);
        keyguardManager = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
        // Returns true only when both conditions hold; other manufacturers get false even with a
        // secure lock.
        if (keyguardManager.isDeviceSecure() && DisplayUtils.isTclDevice()) {
            return true;
        }
        return false;
    }

    public interface AuthCallback {
        void onSuccess();
        void onFailure();
        void onError();
    }
}
