/*
 * Posts a system notification for each contact whose stored birthday falls on today, then keeps
 * itself running daily through WorkManager. Each doWork run sets the context field, sends
 * notifications through sendBirthdayNotifications and showNotification, then calls scheduleAlert.
 * scheduleAlert enqueues the next one-time run at midnight under the unique name
 * "smartphonebook_alert" and records today in SettingsStore. The static scheduleAlertAtStart and
 * rescheduleOnBoot start that chain from outside a run. Because every enqueue uses REPLACE, a new
 * request cancels any still pending, so at most one run waits, and the stored day tells
 * rescheduleOnBoot whether today was already handled.
 */
package jp.ralnetro.android.smartphonebook.alert;

import account.model.BirthdayData;
import account.model.DataRow;

import app.contacts.DateUtil;
import app.data.ContactsManager;
import app.log.LogBuilder;
import app.log.StringUtils;
import app.settings.SettingsStore;

import androidx.annotation.NonNull;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.util.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import jp.ralnetro.android.smartphonebook.R;
import jp.ralnetro.android.smartphonebook.activity.DetailActivity;

public class AlertWorker extends Worker {

    // ログ用タグ
    private static final String TAG = "AlertWorker";

    /**
     * Application context for the instance methods. It stays null until doWork assigns it, so
     * showNotification and scheduleAlert must only be reached from doWork.
     */
    private Context context;


    public AlertWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /*
     *  "1970-01-01"形式から"0101"を抽出する、たぶん、"1970-01-01"は1970年1月1日を表す
     *  @param dateStr 生年月日の文字列
     *  @return 月と日の組み合わせ
     */
    private String toMonthDay(@NonNull String dateStr) {
        String month = "";
        String day = "";
        // Takes the last two dash-separated parts, so "1970-01-01" and "--01-01" both become
        // "0101". Input with no dash throws ArrayIndexOutOfBoundsException.
        String[] daySplit = dateStr.split("-");

        month = daySplit[daySplit.length - 2];    // 11月　など
        day = daySplit[daySplit.length - 1];      // 2日　など

        return month + day;  // 1970-01-01 -> 0101
    }

    /**
     * 時刻表示文字列整形
     * @param timeMillis 時刻（Mill秒）
     * @return 表示文字列
     */
    private static String formatTime(final long timeMillis, String dateFormat) {
        // Non-positive times yield "0" instead of a formatted string. Callers here pass the
        // current time with "yyyyMMdd", whose eight digits parse to an int that grows with each
        // later day, so stored days can be compared as plain integers.
        if (timeMillis > 0) {
            final SimpleDateFormat dataFormat = new SimpleDateFormat(dateFormat, Locale.getDefault());
            final Date date = new Date();
            date.setTime(timeMillis);
            return dataFormat.format(date);
        }
        return "0";
    }

    /*
     * 記念日登録されている場合、条件を満たしている場合、通知を行う
     */
    private void sendBirthdayNotifications() {
        // Runs only when the birthday setting is on. Only month and day are compared, so the birth
        // year never matters. Each contact id is notified at most once per run, even when the
        // cursor holds several birthday rows for it.
        LogBuilder.debug().withPriority(Log.VERBOSE)
                .withTag(TAG)
                .withMessage("### getData() Start")
                .log();

        // 通知をするかどうか
        boolean birthSendFlag = SettingsStore.create(context).isBirthdayNotification();
        LogBuilder.debug().withPriority(Log.VERBOSE)
                .withTag(TAG)
                .withKeyValue("### birthSendFlag", Boolean.valueOf(birthSendFlag).toString())
                .log();
        if (birthSendFlag) {
            String nameTmp = "";
            String msg = "";
            String birthday;
            Integer upId;
            List<Integer> idList = new ArrayList<Integer>();

            // 誕生日情報を取得
            Cursor notificationCursor = ContactsManager.getInstance().getBirthdayCursor();

            // 本日のデータ
            String today = BirthdayData.formatForStorage(new Date());
            // Today goes through the same storage format and toMonthDay as each row, so both sides
            // of the equals check are four-character month-day strings.
            today = toMonthDay(today);

            // A null cursor skips the loop and sends nothing.
            if (notificationCursor != null) {
                // If toMonthDay or another call throws on a row, the remaining rows are skipped.
                // The finally block still closes the cursor, and doWork catches the
                // RuntimeException.
                try {
                    while (notificationCursor.moveToNext()) {
                        birthday = BirthdayData.getBirthdayString(notificationCursor);

                        // "1970-01-01"形式から"0101"を抽出する
                        birthday = toMonthDay(birthday);

                        upId = DataRow.getContactId(notificationCursor);
                        // 今日が誕生日であれば、通知対象に加える
                        if (today.equals(birthday) && !idList.contains(upId)) {
                            nameTmp = DataRow.getDisplayName(notificationCursor);
                            // A row with an empty display name sends nothing and is not added to
                            // idList, so a later row for the same contact id can still notify.
                            if (StringUtils.isNotEmpty(nameTmp)) {
                                msg = getApplicationContext().getString(R.string.birthday_msg, nameTmp);
                                LogBuilder.debug().withPriority(Log.VERBOSE)
                                        .withTag("Birthday Notification")
                                        .withKeyValue("msg", msg)
                                        .log();

                                showNotification(upId, msg);

                                idList.add(upId);
                            }
                        }
                    }
                } finally {
                    // Reached whether or not the loop throws.
                    notificationCursor.close();
                }
            }
        }
        LogBuilder.debug().withPriority(Log.VERBOSE)
                .withTag(TAG)
                .withMessage("### getData() End")
                .log();
    }

    // システム通知を行う
    private void showNotification(final Integer contactId, final String birthdayMsg) {
        // The contact id is both the PendingIntent request code and the notification id. Each
        // contact therefore gets its own tap target and its own notification, and a second
        // notification for the same contact replaces the first. A null id throws on unboxing.
        LogBuilder.debug().withPriority(Log.VERBOSE)
                .withTag(TAG)
                .withMessage("### sendNotification() Start")
                .log();

        Intent intenttAlert = new Intent(getApplicationContext(), DetailActivity.class);
        intenttAlert.putExtra("CONTACT_ID", contactId);
        PendingIntent pending = null;
        // From API 31 a PendingIntent must declare its mutability, so FLAG_IMMUTABLE is added
        // there. FLAG_UPDATE_CURRENT refreshes the CONTACT_ID extra of an existing PendingIntent
        // with the same request code.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pending = PendingIntent.getActivity(context
                    , contactId
                    , intenttAlert
                    , PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            pending = PendingIntent.getActivity(context
                    , contactId
                    , intenttAlert
                    , PendingIntent.FLAG_UPDATE_CURRENT);
        }
        Notification.Builder channel = new Notification.Builder(context, "SmartPhoneBook")
                .setContentTitle(context.getString(R.string.notification_name))
                .setContentText(birthdayMsg)
                .setSmallIcon(R.drawable.call_icon)
                .setTicker(context.getString(R.string.notification_name))
                .setAutoCancel(true)
                .setContentIntent(pending);
        // VISIBILITY_PRIVATE shows the notification on a secure lock screen but hides its
        // contents.
        channel.setVisibility(Notification.VISIBILITY_PRIVATE);

        Notification notification = channel.build();

        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(contactId, notification);

        LogBuilder.debug().withPriority(Log.VERBOSE)
                .withTag(TAG)
                .withMessage("### sendNotification() End")
                .log();
    }

    // アラームを設定する
    private void scheduleAlert() {
        // Runs at the end of every doWork, so each run enqueues the next one.
        // DateUtil.millisUntilMidnight sets the delay, and REPLACE drops any request already
        // waiting under the same unique name.
        LogBuilder.debug().withPriority(Log.VERBOSE)
                .withTag(TAG)
                .withMessage("### setAlert() Start")
                .log();

        // 生年月日制御用（通知済みかをチェック）
        int nowTime;

        OneTimeWorkRequest.Builder builder =
                new OneTimeWorkRequest.Builder(AlertWorker.class);

        builder.setInitialDelay(DateUtil.millisUntilMidnight(), TimeUnit.MILLISECONDS);
        WorkManager.getInstance(context).enqueueUniqueWork("smartphonebook_alert",
                ExistingWorkPolicy.REPLACE, builder.build());

        // rescheduleOnBoot later reads this stored day back.
        nowTime = Integer.parseInt(formatTime(System.currentTimeMillis(), "yyyyMMdd"));
        // 処理した日付を保存
        SettingsStore.create(context).setBirthdayProcday(nowTime);

        LogBuilder.debug().withPriority(Log.VERBOSE)
                .withTag(TAG)
                .withMessage("### setAlert() End")
                .log();
    }

    // アラームを開始する
    public static void scheduleAlertAtStart(Context context) {
        // Static entry point that starts the daily chain with the caller's context. It schedules
        // the same midnight run as scheduleAlert and then marks today as processed. Through
        // REPLACE, it restarts the wait if a run was already queued.
        LogBuilder.debug().withPriority(Log.VERBOSE)
                .withTag(TAG)
                .withMessage("### setAlertBegin() Start")
                .log();

        // 生年月日制御用（通知済みかをチェック）
        int nowTime;

        OneTimeWorkRequest.Builder builder =
                new OneTimeWorkRequest.Builder(AlertWorker.class);

        builder.setInitialDelay(DateUtil.millisUntilMidnight(), TimeUnit.MILLISECONDS);
        WorkManager.getInstance(context).beginUniqueWork("smartphonebook_alert",
                ExistingWorkPolicy.REPLACE, builder.build()).enqueue();

        nowTime = Integer.parseInt(formatTime(System.currentTimeMillis(), "yyyyMMdd"));
        // 処理した日付を保存
        SettingsStore.create(context).setBirthdayProcday(nowTime);

        LogBuilder.debug().withPriority(Log.VERBOSE)
                .withTag(TAG)
                .withMessage("### setAlertBegin() End")
                .log();
    }

    // アラームを開始する（Android起動時に実行想定）
    public static void rescheduleOnBoot(Context context) {
        // Picks the first delay after boot from the stored processing day, then enqueues and
        // records today like the other schedulers.
        LogBuilder.debug().withPriority(Log.VERBOSE)
                .withTag(TAG)
                .withMessage("### setAlertBeginBoot() Start")
                .log();

        // 生年月日制御用（通知済みかをチェック）
        int nowTime;

        OneTimeWorkRequest.Builder builder =
                new OneTimeWorkRequest.Builder(AlertWorker.class);

        // 現在時刻
        nowTime = Integer.parseInt(formatTime(System.currentTimeMillis(), "yyyyMMdd"));
        // 最後に処理した時刻
        long oldBD = SettingsStore.create(context).getBirthdayProcday();

        LogBuilder.debug().withPriority(Log.VERBOSE)
                .withTag(TAG)
                .withKeyValue("### oldBD(long)  = "
                        , String.valueOf(oldBD))
                .log();

        LogBuilder.debug().withPriority(Log.VERBOSE)
                .withTag(TAG)
                .withValue("### nowTime(int) = "
                        , nowTime)
                .log();

        long interval;
        // A stored 0 means no day was ever recorded, which leads to an immediate run. If the
        // stored day equals today, or is later (as after a clock change), the run waits until
        // midnight. If the stored day is earlier, as when the device was off over midnight, the
        // run starts after one second so today's birthdays are still checked.
        if (oldBD != 0 && (nowTime <= oldBD)) {
            // 最後の処理と同日の場合
            LogBuilder.debug().withPriority(Log.VERBOSE)
                    .withTag(TAG)
                    .withMessage("### route1")
                    .log();
            interval = DateUtil.millisUntilMidnight();
        } else {
            // それ以外はすぐに実行する
            LogBuilder.debug().withPriority(Log.VERBOSE)
                    .withTag(TAG)
                    .withMessage("### route2")
                    .log();
            interval = 1000;
        }

        LogBuilder.debug().withPriority(Log.VERBOSE)
                .withTag(TAG)
                .withKeyValue("### interval(long)  = "
                        , String.valueOf(interval))
                .log();

        builder.setInitialDelay(interval, TimeUnit.MILLISECONDS);
        WorkManager.getInstance(context).beginUniqueWork("smartphonebook_alert",
                ExistingWorkPolicy.REPLACE, builder.build()).enqueue();

        // 処理した日付を保存
        SettingsStore.create(context).setBirthdayProcday(nowTime);

        LogBuilder.debug().withPriority(Log.VERBOSE)
                .withTag(TAG)
                .withMessage("### setAlertBeginBoot() End")
                .log();
    }

    // WorkManagerから呼び出される処理。これを記述しないとエラーになる
    @Override
    public @NonNull
    Result doWork() {
        // The context must be set first because both following calls read it. Only
        // RuntimeException is caught, so a failing notification pass still reaches scheduleAlert
        // and the daily chain continues. Returning success keeps WorkManager from retrying.
        context = getApplicationContext();
        try {
            sendBirthdayNotifications();
        } catch (RuntimeException e) {
            LogBuilder.error().withPriority(Log.VERBOSE).withException("RuntimeException", e).log();
        }
        scheduleAlert();
        // 常にSuccessを返す
        return Result.success();
    }
}
