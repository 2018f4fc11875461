/*
 * Keeps a single ongoing-call notification in step with the telecom state held in CallManager; it
 * uses id 11 on the "SmartPhoneBook" channel. show() makes a fresh manager whose showNotification
 * stores the context, creates an OngoingCallNotifier and caches the system NotificationManager in
 * static fields, so any instance can later cancel it. The notifier's main-looper handler runs a
 * loop: message 1 starts a Stopwatch and triggers message 2, which calls updateNotification and
 * re-queues itself every second; message 0 ends the loop. updateNotification reposts only when the
 * duration, caller name or call state changed. It tears everything down once every call in
 * CallManager.calls is disconnected or the list is empty.
 */
package callnotify;

import app.log.LogBuilder;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telecom.Call;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import contacts.Contact;

import jp.ralnetro.android.smartphonebook.R;
import jp.ralnetro.android.smartphonebook.callmanager.OngoingCallActivity;
import jp.ralnetro.android.smartphonebook.callmanager.notification.CallingNotificationActionReceiver;

import phone.util.CallManager;
import phone.util.PhoneNumberFormatter;
import phone.util.Stopwatch;

public class CallNotificationManager {
    /**
     * Set by showNotification before the notifier is created, because OngoingCallNotifier reads it
     * from its constructor onward.
     */
    private Context context;
    /**
     * Static so cancelNotification and updateNotification reach the same system service from any
     * instance; null until the first showNotification.
     */
    private static NotificationManager notificationManager;
    /**
     * Non-null while a call notification is being managed. show() checks it so the notification is
     * posted only once, and it goes back to null in cancelNotification or when updateNotification
     * finds no live call.
     */
    private static OngoingCallNotifier notifier;

    /**
     * When update is true, the full notification with answer and hang-up actions is posted at
     * once. When false, the notifier goes straight to updateNotification, which posts the in-call
     * variant if comparing with its fresh empty cache finds a change.
     */
    private void showNotification(Context _context, boolean update) {
        LogBuilder
                .debug()
                .withPriority(Log.DEBUG)
                .withTag("CallingNotification")
                .withMessage(" init() ")
                .log();

        // The context must be assigned before the notifier is constructed, since
        // OngoingCallNotifier's constructor calls createChannel, which reads it.
        this.context = _context;
        notifier = new OngoingCallNotifier();
        notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (update) {
            notificationManager.notify(11, notifier.buildNotification());
        } else {
            notifier.updateNotification();
        }
    }

    /**
     * Works only on the static fields, so it can be called on any instance; a repeated call skips
     * the null notifier and only cancels id 11 again.
     */
    public void cancelNotification() {
        LogBuilder
                .debug()
                .withPriority(Log.DEBUG)
                .withTag("CallingNotification")
                .withValue(" cancel() size ", CallManager.calls.size())
                .log();

        if (notifier != null) {
            // The stop message is queued on the notifier's handler, which still processes it after
            // the reference below is dropped.
            notifier.stopTimer();
        }
        notifier = null;
        if (notificationManager != null) {
            notificationManager.cancel(11);
        }
    }

    /**
     * Does nothing while a notifier exists, and the update flag is then ignored. Otherwise a new
     * manager instance owns the notification, and this instance's own context stays unset.
     */
    public void show(Context context, boolean update) {
        if (notifier == null) {

            CallNotificationManager cnm = new CallNotificationManager();
            cnm.showNotification(context, update);
        }
    }

    public void clear() {
        cancelNotification();
    }

    /**
     * Inner class bound to the CallNotificationManager that created it, whose context it uses for
     * every resource, channel and intent. The last* fields cache what was last shown, so
     * updateNotification can skip reposting when nothing visible changed.
     */
    public class OngoingCallNotifier {

        /**
         * Created on the first update that finds a change, then reused so later updates only set
         * the title, text and subtext.
         */
        NotificationCompat.Builder builder;
        /**
         * Non-null from the moment the loop is requested until message 0 is handled; the handler
         * ignores every message while it is null.
         */
        Stopwatch tracker;
        String lastName;
        String lastDuration;
        int lastState;
        public final Handler handler;

        public OngoingCallNotifier() {
            builder = null;
            lastName = "";
            lastDuration = "";
            lastState = 0;
            // Every message is ignored while tracker is null, so a stray message 2 after shutdown
            // cannot restart the loop. Message 1 only works because callers create the tracker
            // before sending it.
            handler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    if (tracker != null) {
                        if(msg.what == 0) {
                            /**
                             * 終了処理
                             */
                            OngoingCallNotifier.this.handler.removeMessages(2);
                            tracker.stop();
                            tracker = null;
                        } else if (msg.what == 1) {
                            tracker.start();
                            // Sends the first update immediately instead of waiting a second.
                            OngoingCallNotifier.this.handler.sendEmptyMessage(2);
                        } else if (msg.what == 2) {
                            updateNotification();
                            // Queued after the update finishes, so the period is one second plus
                            // the update's own run time.
                            OngoingCallNotifier.this.handler.sendEmptyMessageDelayed(2, 1000);
                        }
                    }
                }
            };
            createChannel();
        }

        /**
         * Creates the "SmartPhoneBook" channel, which MissedCallNotifier also uses, only when it
         * does not exist yet. It gets default importance and is private on the lock screen.
         */
        private void createChannel() {
            NotificationManager notificationManager =
                    (NotificationManager) CallNotificationManager.this.context.getSystemService(Context.NOTIFICATION_SERVICE);

            NotificationChannel notificationChannel =
                    notificationManager.getNotificationChannel("SmartPhoneBook");

            if (notificationChannel == null) {
                CharSequence channelName =
                        CallNotificationManager.this.context.getString(R.string.smartphone_notification_book_channel_name);
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                notificationChannel =
                        new NotificationChannel("SmartPhoneBook", channelName, importance);
                notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }

        /**
         * Falls back from the contact name to the formatted decoded number, then to "", so callers
         * never get null.
         */
        private String getContactName() {
            Contact contactInfo =
                    CallManager.getActiveCallerInfo(CallNotificationManager.this.context);

            String contactName = contactInfo.getName();
            if (contactName == null) {
                contactName = PhoneNumberFormatter.formatPhoneNumber(CallNotificationManager.this.context, contactInfo.getDecodedNumber());
            }

            if (contactName == null) {
                contactName = "";
            }
            return contactName;
        }


        /**
         * Compares the raw state int. 3 and 4 share the active/hold text, and any unlisted state
         * gives "".
         */
        private String getStateLabel(int state) {
            String label = "";

            switch (state) {
                case 3:
                    label = CallNotificationManager.this.context.getString(R.string.calling_notification_state_active_hold);
                    break;
                case 4:
                    label = CallNotificationManager.this.context.getString(R.string.calling_notification_state_active_hold);
                    break;
                case 9:
                    label = CallNotificationManager.this.context.getString(R.string.calling_notification_state_connecting);
                    break;
                case 7:
                    label = CallNotificationManager.this.context.getString(R.string.calling_notification_state_disconnect);
                    break;
                case 2:
                    label = CallNotificationManager.this.context.getString(R.string.calling_notification_state_incoming);
                    break;
                case 1:
                    label = CallNotificationManager.this.context.getString(R.string.calling_notification_state_dailing);
                    break;
            }
            return label;
        }

        /**
         * Returns "" unless the active call is active or on hold; otherwise it formats the time
         * elapsed since connect. Example: 3,725,000 ms gives 3725 s, so seconds are 3725 % 60 = 5,
         * minutes 62 % 60 = 2 and hours 1, shown as "01 : 02 : 05".
         */
        private String getDurationText() {
            String durationText = "";
            int callState;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Call.getState() is deprecated from API 31, so newer devices read the state from
                // the call details.
                callState = CallManager.activeCall.getDetails().getState();
            } else {
                callState = CallManager.activeCall.getState();
            }

            if (callState == Call.STATE_ACTIVE || callState == Call.STATE_HOLDING) {
                long connectTime = CallManager.activeCall.getDetails().getConnectTimeMillis();
                long currentTime = System.currentTimeMillis();
                long timeDiff = currentTime - connectTime;

                int second = ((int) (timeDiff / 1000)) % 60;
                String secondText = String.format("%02d", second);

                int minute = (int) ((timeDiff / 60000) % 60);
                String minuteText = String.format("%02d", minute);

                // Hours wrap modulo 24, so 25 hours elapsed shows as "01".
                int hour = (int) ((timeDiff / 3600000) % 24);
                String hourText = String.format("%02d", hour);

                durationText = hourText + " : " + minuteText + " : " + secondText;
            }
            return durationText;
        }

        /**
         * Same lookup as getContactName; records the result in lastName and reports whether it
         * differs from the previous value.
         */
        private boolean contactNameChanged() {
            Contact contactInfo =
                    CallManager.getActiveCallerInfo(CallNotificationManager.this.context);

            String contactName = contactInfo.getName();
            if (contactName == null) {
                contactName = PhoneNumberFormatter.formatPhoneNumber(CallNotificationManager.this.context, contactInfo.getDecodedNumber());
            }

            if (contactName == null) {
                contactName = "";
            }

            if (!this.lastName.equals(contactName)) {
                this.lastName = contactName;
                return true;
            } else {
                return false;
            }
        }

        /**
         * Records state in lastState and reports a change, except when leaving 9
         * (Call.STATE_CONNECTING), which is recorded silently. Example: 9 to 4 returns false, 4 to
         * 3 returns true, 3 to 3 returns false.
         */
        private boolean stateChanged(int state) {
            if (this.lastState != state) {
                if (this.lastState == 9) {
                    this.lastState = state;
                    return false;
                } else {
                    this.lastState = state;
                    return true;
                }
            } else {
                return false;
            }
        }

        /**
         * Formats the duration the same way as getDurationText and caches it in lastDuration. It
         * reports a change at most once per displayed second, and never while the call is not
         * active or on hold.
         */
        private boolean durationChanged() {
            int callState;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                callState = CallManager.activeCall.getDetails().getState();
            } else {
                callState = CallManager.activeCall.getState();
            }

            if (callState == Call.STATE_ACTIVE || callState == Call.STATE_HOLDING) {
                long connectTime = CallManager.activeCall.getDetails().getConnectTimeMillis();
                long currentTime = System.currentTimeMillis();
                long timeDiff = currentTime - connectTime;

                int second = ((int) (timeDiff / 1000)) % 60;
                String secondText = String.format("%02d", second);

                int minute = (int) ((timeDiff / 60000) % 60);
                String minuteText = String.format("%02d", minute);

                int hour = (int) ((timeDiff / 3600000) % 24);
                String hourText = String.format("%02d", hour);

                String durationText = hourText + " : " + minuteText + " : " + secondText;

                if (!this.lastDuration.equals(durationText)) {
                    this.lastDuration = durationText;
                    return true;
                } else {
                    return false;
                }
            }

            return false;
        }

        /**
         * Only queues message 0; the stopwatch is stopped later on the main thread, and nothing
         * happens if tracker is already null by then.
         */
        public void stopTimer() {
            handler.sendEmptyMessage(0);
        }

        /**
         * Builds the first-shown variant with hang-up and answer actions. It seeds lastState and
         * lastName so the next updateNotification compares against what this shows, while
         * lastDuration stays unseeded. It also starts the update loop if none is running.
         */
        public Notification buildNotification() {
            Call currentCall = CallManager.activeCall;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                this.lastState = currentCall.getDetails().getState();
            } else {
                this.lastState = currentCall.getState();
            }

            this.lastName = getContactName();

            Intent intent =
                    new Intent(CallNotificationManager.this.context, OngoingCallActivity.class);
            // Tells OngoingCallActivity which entry of CallManager.calls is the active call;
            // FLAG_UPDATE_CURRENT below replaces this extra in an existing PendingIntent with
            // request code 1200.
            intent.putExtra("CALL_OBJ_COUNT", CallManager.calls.indexOf(CallManager.activeCall));
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pendingIntent =
                    PendingIntent.getActivity(CallNotificationManager.this.context, 1200, intent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

            intent = new Intent(CallNotificationManager.this.context,
                    CallingNotificationActionReceiver.class);
            intent.putExtra("ACTION_TYPE", "CANCEL_CALL");
            // Extras are not part of Intent matching, so the distinct request codes 1201 and 1202
            // keep the cancel and answer broadcasts from sharing one PendingIntent.
            PendingIntent hangupPendingIntent =
                    PendingIntent.getBroadcast(CallNotificationManager.this.context, 1201, intent, PendingIntent.FLAG_MUTABLE);
            NotificationCompat.Action hangupAction =
                    new NotificationCompat.Action.Builder(null, "拒否", hangupPendingIntent)
                            .build();

            intent = new Intent(CallNotificationManager.this.context,
                    CallingNotificationActionReceiver.class);
            intent.putExtra("ACTION_TYPE", "ANSWER_CALL");
            PendingIntent answerPendingIntent =
                    PendingIntent.getBroadcast(CallNotificationManager.this.context, 1202, intent, PendingIntent.FLAG_MUTABLE);

            NotificationCompat.Action answerAction =
                    new NotificationCompat.Action.Builder(null, "電話に出る", answerPendingIntent)
                            .build();

            // Visibility 0 and priority -1 are NotificationCompat's private and low values, and
            // defaults -1 enables all defaults. setSilent suppresses the sound and vibration those
            // defaults would add.
            Notification notification =
                    new NotificationCompat.Builder(CallNotificationManager.this.context, "SmartPhoneBook")
                            .setSmallIcon(R.drawable.ic_default_app)
                            .setColor(CallNotificationManager.this.context.getColor(R.color.colorPrimary))
                            .setContentTitle(this.lastName)
                            .setContentText(getStateLabel(this.lastState))
                            .setOngoing(true)
                            .setAutoCancel(false)
                            .setShowWhen(true)
                            .setFullScreenIntent(pendingIntent, true)
                            .addAction(hangupAction)
                            .addAction(answerAction)
                            .setVisibility(0)
                            .setPriority(-1)
                            .setDefaults(-1)
                            .setCategory(Notification.CATEGORY_CALL)
                            .setSilent(true)
                            .build();

            // The tracker is created before message 1 is sent because the handler ignores messages
            // while tracker is null.
            if (tracker == null) {
                tracker = new Stopwatch();
                handler.sendEmptyMessage(1);
            }
            return notification;
        }

        /**
         * Counts calls not in Call.STATE_DISCONNECTED, so an empty list yields false; the count is
         * only compared with zero.
         */
        public boolean hasActiveCalls(){
            int count = 0;
            for(int i = 0; i < CallManager.calls.size(); i++) {
                Call call = CallManager.calls.get(i);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (call.getDetails().getState() != Call.STATE_DISCONNECTED) {
                        count++;
                        LogBuilder
                                .debug()
                                .withPriority(Log.DEBUG)
                                .withTag("CallingNotification")
                                .withValue(" count = ", count)
                                .log();
                    }
                } else {
                    if (call.getState() != Call.STATE_DISCONNECTED) {
                        count++;
                        LogBuilder
                                .debug()
                                .withPriority(Log.DEBUG)
                                .withTag("CallingNotification")
                                .withValue(" count = ", count)
                                .log();
                    }
                }
            }
            if (count == 0) {
                /**
                 * 通話中のコールはない
                 */
                LogBuilder
                        .debug()
                        .withPriority(Log.DEBUG)
                        .withTag("CallingNotification")
                        .withMessage(" count 0 ")
                        .log();
                return false;
            } else {
                return true;
            }
        }

        /**
         * Called by the handler every second, and once directly from showNotification. It either
         * tears the notification down, or posts the in-call variant, which offers only a hang-up
         * action, when anything shown changed.
         */
        public void updateNotification() {
            LogBuilder
                    .debug()
                    .withPriority(Log.DEBUG)
                    .withTag("CallingNotification")
                    .withValue(" update() size = ", CallManager.calls.size())
                    .log();

            if (!hasActiveCalls()) {
                /**
                 * 通話中のコールはない
                 */
                LogBuilder
                        .debug()
                        .withPriority(Log.DEBUG)
                        .withTag("CallingNotification")
                        .withMessage(" No active calls ")
                        .log();
                // The loop is stopped and the notification cancelled before notifier is cleared,
                // so a later show() starts over with a new notifier.
                stopTimer();
                if (notificationManager != null) {
                    notificationManager.cancel(11);
                }
                notifier = null;
                return;
            }

            Call currentCall = CallManager.activeCall;

            int currentState;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                currentState = currentCall.getDetails().getState();
            } else {
                currentState = currentCall.getState();
            }

            // All three checks run on every tick before they are combined, so each cache stays
            // current even when an earlier check already reports a change.
            boolean durationChanged = durationChanged();
            boolean contactNameChange = contactNameChanged();
            boolean stateChanged = stateChanged(currentState);

            if (durationChanged | contactNameChange | stateChanged) {
                // The first change builds and keeps the builder; later changes only refresh its
                // title, state label and duration before reposting.
                if (builder == null) {
                    Intent intent =
                            new Intent(CallNotificationManager.this.context, OngoingCallActivity.class);
                    intent.putExtra("CALL_OBJ_COUNT", CallManager.calls.indexOf(CallManager.activeCall));
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                            Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    PendingIntent pendingIntent =
                            PendingIntent.getActivity(CallNotificationManager.this.context, 1200, intent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

                    intent = new Intent(CallNotificationManager.this.context,
                            CallingNotificationActionReceiver.class);
                    intent.putExtra("ACTION_TYPE", "CANCEL_CALL");
                    PendingIntent hangupPendingIntent =
                            PendingIntent.getBroadcast(CallNotificationManager.this.context, 1201, intent, PendingIntent.FLAG_MUTABLE);

                    NotificationCompat.Action hangupAction =
                            new NotificationCompat.Action.Builder(null, "通話終了", hangupPendingIntent)
                                    .build();

                    this.builder =
                            new NotificationCompat.Builder(CallNotificationManager.this.context, "SmartPhoneBook")
                                    .setSmallIcon(R.drawable.ic_default_app)
                                    .setColor(CallNotificationManager.this.context.getColor(R.color.colorPrimary))
                                    .setContentTitle(getContactName())
                                    .setContentText(getStateLabel(currentState))
                                    .setSubText(getDurationText())
                                    .setOngoing(true)
                                    .setAutoCancel(false)
                                    .setShowWhen(true)
                                    .setFullScreenIntent(pendingIntent, true)
                                    .addAction(hangupAction)
                                    .setVisibility(0)
                                    .setPriority(-1)
                                    .setDefaults(-1)
                                    .setCategory(Notification.CATEGORY_CALL)
                                    .setSilent(true);

                    // Covers the path where updateNotification runs before buildNotification, as
                    // with showNotification given false, so the loop still starts.
                    if (tracker == null) {
                        tracker = new Stopwatch();
                        handler.sendEmptyMessage(1);
                    }
                } else {
                    builder.setContentTitle(getContactName());

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        builder.setContentText(getStateLabel(currentCall.getDetails().getState()));
                    } else {
                        builder.setContentText(getStateLabel(currentCall.getState()));
                    }

                    this.builder.setSubText(getDurationText());
                }
                // Reposting under the same id 11 replaces the shown notification in place.
                notificationManager.notify(11, builder.build());
            }
        }
    }

}
