/*
 * Posts one missed-call notification per call on the shared "SmartPhoneBook" channel, each under
 * tag "missed_call" with a random id so earlier ones stay listed. show() goes through
 * MissedCallNotificationBuilder, whose constructor ensures the channel exists before
 * buildNotification assembles the notification. Tapping opens StartupActivity with action
 * ACTION_HISTORY_START, and callback and SMS actions are added only when a number is given and
 * CALL_PHONE is granted. cancelAll removes the app's active notifications carrying that tag.
 */
package callnotify;

import app.contacts.PermissionUtils;

import app.log.StringUtils;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.util.Random;

import jp.ralnetro.android.smartphonebook.R;
import jp.ralnetro.android.smartphonebook.activity.StartupActivity;

public class MissedCallNotifier {

    public static void show(Context context, String name, String number) {
        MissedCallNotifier notifier = new MissedCallNotifier();
        notifier.notifyMissedCall(context, name, number);
    }

    private void notifyMissedCall(Context context, String name, String number) {
        // nextInt(2000000000) gives an id from 0 to 1999999999; a repeated id under the same tag
        // replaces the earlier notification.
        Random random = new Random();
        int id = random.nextInt(2000000000);

        MissedCallNotificationBuilder missedCallNotificationBuilder =
                new MissedCallNotificationBuilder(context);
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification =
                missedCallNotificationBuilder.buildNotification(context, name, number);

        // The tag keeps these apart from the ongoing-call notification, which uses id 11 without a
        // tag.
        notificationManager.notify("missed_call", id, notification);
    }

    /**
     * getActiveNotifications lists only this app's notifications. cancel(tag, id) needs both tag
     * and id to match, so untagged ones, such as the ongoing call with id 11, stay.
     */
    public static void cancelAll(Context context) {
        NotificationManager notificationManager =
                (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        StatusBarNotification[] notifications =
                notificationManager.getActiveNotifications();

        if (notifications != null) {
            for (StatusBarNotification notification : notifications) {
                notificationManager.cancel("missed_call", notification.getId());
            }
        }
    }

    /**
     * Has no fields; its constructor only ensures the channel, so one instance can build several
     * notifications.
     */
    public static class MissedCallNotificationBuilder {

        public MissedCallNotificationBuilder(Context context) {
            createChannel(context);
        }

        /**
         * Same check-then-create as the ongoing-call code, so whichever notifier runs first
         * creates the "SmartPhoneBook" channel.
         */
        private void createChannel(Context context) {
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            NotificationChannel notificationChannel =
                    notificationManager.getNotificationChannel("SmartPhoneBook");

            if (notificationChannel == null) {
                CharSequence channelName =
                        context.getString(R.string.smartphone_notification_book_channel_name);
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                notificationChannel =
                        new NotificationChannel("SmartPhoneBook", channelName, importance);
                notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }

        public Notification buildNotification(Context context, String name, String number) {
            Intent intent = new Intent(context, StartupActivity.class);
            intent.setAction("ACTION_HISTORY_START");
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // FLAG_UPDATE_CURRENT keeps the shared PendingIntent usable from every notification.
            PendingIntent pendingIntent = PendingIntent.getActivity(context,
                    1200,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

            // Intent matching includes the data URI, so different numbers get separate callback
            // PendingIntents even though all use request code 1201; FLAG_ONE_SHOT lets each fire
            // once.
            intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
            PendingIntent callBackPendingIntent = PendingIntent.getActivity(context,
                    1201,
                    intent,
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
            NotificationCompat.Action callBackAction =
                    new NotificationCompat.Action.Builder(null, "コールバック", callBackPendingIntent)
                            .build();

            // When StringUtils.isNotEmpty rejects the number, the URI is just "smsto:" with no
            // recipient.
            Intent intent2 = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"
                    + (StringUtils.isNotEmpty(number) ? number : "")));
            intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent sendPendingIntent = PendingIntent.getActivity(context,
                    1202,
                    intent2,
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
            NotificationCompat.Action sendAction =
                    new NotificationCompat.Action.Builder(null, "メッセージ", sendPendingIntent)
                            .build();

            boolean permissionStatus =
                    PermissionUtils.hasPermissions(context, Manifest.permission.CALL_PHONE);
            Notification notification;
            // number must not be null because it is compared with equals. An empty number or a
            // missing CALL_PHONE permission gives a notification without actions, since
            // ACTION_CALL requires that permission.
            if (number.equals("") || !permissionStatus) {
                // Both branches differ only in the two actions. Auto-cancel removes the
                // notification when tapped, and the category string matches
                // Notification.CATEGORY_MISSED_CALL.
                notification =
                        new NotificationCompat.Builder(context, "SmartPhoneBook")
                                .setSmallIcon(R.drawable.ic_missed_call)
                                .setColor(ContextCompat.getColor(context, R.color.colorPrimary))
                                .setContentTitle("不在着信")
                                .setContentText(name)
                                .setAutoCancel(true)
                                .setShowWhen(true)
                                .setFullScreenIntent(pendingIntent, true)
                                .setVisibility(0)
                                .setPriority(0)
                                .setDefaults(-1)
                                .setCategory("missed_call")
                                .build();
            } else {
                notification =
                        new NotificationCompat.Builder(context, "SmartPhoneBook")
                                .setSmallIcon(R.drawable.ic_missed_call)
                                .setColor(ContextCompat.getColor(context, R.color.colorPrimary))
                                .setContentTitle("不在着信")
                                .setContentText(name)
                                .setAutoCancel(true)
                                .setShowWhen(true)
                                .setFullScreenIntent(pendingIntent, true)
                                .addAction(callBackAction)
                                .addAction(sendAction)
                                .setVisibility(0)
                                .setPriority(0)
                                .setDefaults(-1)
                                .setCategory("missed_call")
                                .build();
            }
            return notification;
        }

    }
}
