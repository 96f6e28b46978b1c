/*
 * Builds and posts the app's transfer notifications. Five private ids name the kinds of
 * notification and are also the ids passed to NotificationManager. buildNotification returns a
 * cached builder for a known id, or creates one with its tap intent, channel and look and caches
 * it. buildRemoteViews fills the custom layout for an id. showProgress combines both, swaps in a
 * status tip and posts the notification, while cancel removes posted notifications by id.
 */
package app.core.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.ralsalia.pcshare.R;
import com.ralsalia.pcshare.service.NotificationService;

public class TransportNotifier {

    /**
     * Every flag or id parameter below is meant to be one of these; any other value gets an
     * uncached builder and the resume action.
     */
    private static final int NOTIFICATION_ID_FILE_SEND = 1001;
    private static final int NOTIFICATION_ID_FILE_RECEIVE = 1002;
    private static final int NOTIFICATION_ID_FILE_TRANSPORT_PC = 1003;
    private static final int NOTIFICATION_ID_FILE_TRANSPORT_LOHS = 1004;
    private static final int NOTIFICATION_ID_PC_SHARE = 1005;

    public Context context;
    public NotificationManager notificationManager;

    /**
     * Filled lazily by buildNotification, one per id, and reused afterwards, so settings made when
     * a builder is first created persist.
     */
    public NotificationCompat.Builder sendBuilder;
    public NotificationCompat.Builder receiveBuilder;
    public NotificationCompat.Builder pcBuilder;
    public NotificationCompat.Builder lohsBuilder;

    public NotificationCompat.Builder pcShareBuilder;

    public TransportNotifier(Context context) {
        this.context = context;
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public NotificationCompat.Builder getBuilder(int notificationId) {
        return buildNotification(notificationId);
    }

    /**
     * progress is a status code, not a percentage: 1 shows the connected-phone tip, 2 the web tip,
     * any other value the PC tip. The tip overwrites whatever buildRemoteViews put in the tips
     * view, and the notification is posted with flag as its id.
     */
    public void showProgress(int flag, int progress) {
        if (notificationManager == null) {
            return;
        }
        RemoteViews contentView = buildRemoteViews(flag);
        int type = (flag == NOTIFICATION_ID_PC_SHARE) ? R.string.transport_status_notification_pc_tip_new : R.string.transport_status_notification_pc_tip_new;
        if (progress == 1) {
            type = R.string.transport_status_notification_connected_phone;
        } else if (progress == 2) {
            type = R.string.web_notify_msg;
        }
        contentView.setTextViewText(R.id.notification_file_transport_tips, context.getString(type));
        NotificationCompat.Builder builder = buildNotification(flag);
        // Replaces any content view the cached builder held, so each post shows the freshly built
        // views.
        builder.setContent(contentView);
        notificationManager.notify(flag, builder.build());
    }

    public void cancel(int... ids) {
        if (notificationManager != null) {
            for (int id : ids) {
                notificationManager.cancel(id);
            }
        }
    }

    public final NotificationCompat.Builder buildNotification(int flag) {
        // Each boolean is true only when flag matches an id whose builder is already cached;
        // createBuilder covers the send id.
        boolean createBuilder = flag == NOTIFICATION_ID_FILE_SEND && sendBuilder != null;
        boolean receiveBuilder = flag == NOTIFICATION_ID_FILE_RECEIVE && this.receiveBuilder != null;
        boolean pcBuilder = flag == NOTIFICATION_ID_FILE_TRANSPORT_PC && this.pcBuilder != null;
        boolean lohsBuilder = flag == NOTIFICATION_ID_FILE_TRANSPORT_LOHS && this.lohsBuilder != null;
        boolean pcShareBuilder = flag == NOTIFICATION_ID_PC_SHARE && this.pcShareBuilder != null;
        if (createBuilder) {
            return sendBuilder;
        } else if (receiveBuilder) {
            return this.receiveBuilder;
        } else if (pcBuilder) {
            // Cached PC and PC-share builders get new remote views and ticker on every call;
            // cached send, receive and LOHS builders are returned unchanged.
            this.pcBuilder.setContent(buildRemoteViews(flag))
                    .setTicker(context.getString(R.string.transport_status_notification_pc_tip_new));
            return this.pcBuilder;
        } else if (lohsBuilder) {
            return this.lohsBuilder;
        } else if (pcShareBuilder) {
            this.pcShareBuilder.setContent(buildRemoteViews(flag))
                    .setTicker(context.getString(R.string.transport_status_notification_pc_tip_new));
            return this.pcShareBuilder;
        } else {
            String title;
            // Tapping the notification starts NotificationService with an action for its kind:
            // send and receive use their history actions, and every other id shares the resume
            // action.
            Intent intent = new Intent(context, NotificationService.class);
            intent.setPackage(context.getPackageName());
            if (flag == NOTIFICATION_ID_FILE_SEND) {
                intent.setAction("com.ralsalia.filemanager.HISTORY_SEND_ACTION");
            } else if (flag == NOTIFICATION_ID_FILE_RECEIVE) {
                intent.setAction("com.ralsalia.filemanager.HISTORY_RECEIVE_ACTION");
            } else {
                intent.setAction("com.ralsalia.filemanager.RESUME_ACTION");
            }

            // All kinds share request code 0. Because the actions differ, the send, receive and
            // resume intents stay distinct. The three kinds that use the resume action share one
            // PendingIntent, which FLAG_UPDATE_CURRENT updates in place.
            PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.Builder builder;

            // From Android O a channel is required; the "Primary" channel is made silent, without
            // lights or vibration, and shown fully on the lock screen. Later builders call this
            // again and reuse the same channel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel("Primary",
                        "Primary Channel",
                        NotificationManager.IMPORTANCE_DEFAULT);
                channel.enableLights(false);
                channel.enableVibration(false);
                channel.setVibrationPattern(new long[]{0});
                channel.setSound(null, null);
                channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

                notificationManager.createNotificationChannel(channel);
                builder = new NotificationCompat.Builder(context, "Primary");
            } else {
                builder = new NotificationCompat.Builder(context);
                builder.setDefaults(8)
                        .setVibrate(new long[]{0})
                        .setSound(null);
            }
            // Send and receive use their transferring titles; every other id, including LOHS, uses
            // the PC tip string as ticker.
            int titleId = flag == NOTIFICATION_ID_FILE_SEND ? R.string.title_source_transferring : (flag == NOTIFICATION_ID_FILE_RECEIVE ? R.string.title_target_transferring : R.string.transport_status_notification_pc_tip_new);
            title = context.getString(titleId);
            // Send and receive get no custom content view here; showProgress sets one for them
            // when it posts.
            if (flag != NOTIFICATION_ID_FILE_SEND && flag != NOTIFICATION_ID_FILE_RECEIVE) {
                builder.setContent(buildRemoteViews(flag));
            }

            builder.setWhen(System.currentTimeMillis())
                    .setPriority(Notification.PRIORITY_MAX)
                    .setTicker(title)
                    .setSmallIcon(R.drawable.ic_icon)
                    .setContentIntent(pendingIntent);
            // Grouping needs Android N; all kinds join one group with no summary notification.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                builder.setGroupSummary(false).setGroup("filesharegroup");
            }

            // Send and receive are dismissed when tapped; the other kinds stay until cancelled. An
            // id outside the five is never cached, so each call builds a new builder.
            if (flag == NOTIFICATION_ID_FILE_SEND) {
                builder.setAutoCancel(true);
                sendBuilder = builder;
            } else if (flag == NOTIFICATION_ID_FILE_RECEIVE) {
                builder.setAutoCancel(true);
                this.receiveBuilder = builder;
            } else if (flag == NOTIFICATION_ID_FILE_TRANSPORT_PC) {
                this.pcBuilder = builder;
            } else if (flag == NOTIFICATION_ID_FILE_TRANSPORT_LOHS) {
                this.lohsBuilder = builder;
            } else if (flag == NOTIFICATION_ID_PC_SHARE) {
                this.pcShareBuilder = builder;
            }
            return builder;
        }
    }

    /**
     * Inflates one of two layouts, chosen by a flag in DeviceInfo. Send and receive only get a
     * title, which leaves the progress views as the layout defines them. Every other id hides the
     * progress bar and progress text, shows the tips view and fills it.
     */
    public final RemoteViews buildRemoteViews(int id) {
        String title;
        int layoutRes = DeviceInfo.isXiaomi ? R.layout.layout_file_transport_status_notification_xiaomi :
                R.layout.layout_file_transport_status_notification;
        RemoteViews contentView = new RemoteViews(context.getPackageName(), layoutRes);

        if (id == NOTIFICATION_ID_FILE_RECEIVE) {
            title = context.getString(R.string.transport_status_notification_receiving);
        } else if (id == NOTIFICATION_ID_FILE_SEND) {
            title = context.getString(R.string.transport_status_notification_sending);
        } else if (id == NOTIFICATION_ID_FILE_TRANSPORT_LOHS) {
            contentView.setViewVisibility(R.id.notification_file_transport_pb, View.GONE);
            contentView.setViewVisibility(R.id.notification_file_transport_progress, View.GONE);
            contentView.setViewVisibility(R.id.notification_file_transport_tips, View.VISIBLE);
            contentView.setTextViewText(R.id.notification_file_transport_tips,
                    context.getString(R.string.transport_status_notification_lohs_tip));
            title = context.getString(R.string.notification_app_name);
        } else if (id == NOTIFICATION_ID_PC_SHARE) {
            contentView.setViewVisibility(R.id.notification_file_transport_pb, View.GONE);
            contentView.setViewVisibility(R.id.notification_file_transport_progress, View.GONE);
            contentView.setViewVisibility(R.id.notification_file_transport_tips, View.VISIBLE);
            contentView.setTextViewText(R.id.notification_file_transport_tips,
                    context.getString(R.string.transport_status_notification_pc_tip_new));
            title = context.getString(R.string.pc_share);
        } else {
            contentView.setViewVisibility(R.id.notification_file_transport_pb, View.GONE);
            contentView.setViewVisibility(R.id.notification_file_transport_progress, View.GONE);
            contentView.setViewVisibility(R.id.notification_file_transport_tips, View.VISIBLE);
            contentView.setTextViewText(R.id.notification_file_transport_tips,
                    context.getString(R.string.transport_status_notification_pc_tip_new));
            title = context.getString(R.string.notification_app_name);
        }

        // The title goes into the type view for every id: receiving, sending, the app name, or the
        // PC-share name.
        contentView.setTextViewText(R.id.notification_file_transport_type, title);
        return contentView;
    }
}
