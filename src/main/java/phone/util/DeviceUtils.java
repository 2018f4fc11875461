/*
 * Small device helpers used across the phone screens: SIM country lookup, digit filtering,
 * navigation bar queries, sending SMS, reading the system locale, toggling a view's activated
 * state and vibrating. Each method is independent, and the one shared value is the static locale
 * set by loadLocale. Where the platform API changed at Android S, both SMS and vibration pick the
 * service by SDK level.
 */
package phone.util;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.Locale;

public abstract class DeviceUtils {

    /**
     * Stays null until loadLocale runs.
     */
    public static Locale locale;

    public static String getSimCountry(Context context){
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Gives an upper-case ISO country code such as "JP", the form the phone number library
        // expects as a region.
        return manager.getSimCountryIso().toUpperCase(Locale.ROOT);
    }

    public static String digitsOnly(String number) {
        // Keeps digits, '#' and '*', so "+81 (3) 1234-5678" becomes "81312345678".
        return number.replaceAll("[^0-9#*]", "");
    }

    public static boolean hasNavigationBar(Context context) {
        Resources resources = context.getResources();
        // Looks up the framework's own boolean resource by name; an id of 0 means the device does
        // not define it, which is read as no navigation bar.
        int id = resources.getIdentifier("config_showNavigationBar", "bool", "android");
        return id > 0 && resources.getBoolean(id);
    }

    public static int getNavigationBarHeight(Context context) {
        Resources resources = context.getResources();
        int id = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        // Returns 0 when the framework dimension is not defined.
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }

    public static void sendSms(FragmentActivity activity, String destination, String message){
        // Without SEND_SMS permission the message is dropped silently, with no result reported to
        // the caller.
        if(androidx.core.content.ContextCompat.checkSelfPermission(activity, "android.permission.SEND_SMS") != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        try {
            SmsManager smsManager;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                smsManager = activity.getSystemService(SmsManager.class);
            } else {
                //noinspection deprecation
                smsManager = SmsManager.getDefault();
            }
            // divideMessage splits text that exceeds one SMS; a single part falls through to the
            // plain send below.
            ArrayList<String> parts = smsManager.divideMessage(message);
            if (parts.size() > 1) { // マルチパートメッセージ
                // 分割したリストの要素すべてに対して指定

                ArrayList<PendingIntent> pendingIntents = new ArrayList<>(parts.size());
                // 最後以外の分割分の Intent
                for(int i = 0; i < (parts.size() - 1); i ++) {
                    // Every part but the last gets a "sending" broadcast and the last gets "sent".
                    // Because all use request code 0 and the same action, the system hands back
                    // equal PendingIntents for each of them.
                    pendingIntents.add(PendingIntent.getBroadcast(activity,
                            0, new Intent("RINGING_SMS_SENDING"), PendingIntent.FLAG_IMMUTABLE));
                }

                // 送信完了の Intent を生成
                pendingIntents.add(PendingIntent.getBroadcast(activity,
                        0, new Intent("RINGING_SMS_SENT"), PendingIntent.FLAG_IMMUTABLE));
                // No delivery intents are passed, so only send results are broadcast.
                smsManager.sendMultipartTextMessage(destination, null, parts, pendingIntents, null);
                return;
            }

            Intent intent = new Intent("RINGING_SMS_SENT");
            PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, 0, intent, PendingIntent.FLAG_IMMUTABLE);
            // マルチパートでは無い場合
            smsManager.sendTextMessage(destination, null, message, pendingIntent, null);
            return;
        } catch (Exception ignored){}

        return;
    }

    public static void loadLocale(Context context){
        Resources systemResources = context.getResources();

        // Reads the system-wide configuration, not the app context's, so the locale reflects the
        // device setting even if the app overrides its own; only the first preferred locale is
        // kept.
        Configuration config = Resources.getSystem().getConfiguration();
        locale = config.getLocales().get(0);
    }
    public static void toggleActivated(View view) {
        view.setActivated(!view.isActivated());
    }

    public static void vibrate(Context context, long time) {
        Vibrator vibrator;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // On S and later the default vibrator comes from VibratorManager; earlier versions use
            // the deprecated Vibrator service directly.
            VibratorManager manager = (VibratorManager) context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
            vibrator = manager.getDefaultVibrator();

        } else {
            vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE); // NOSONAR
        }

        if (vibrator == null) {
            return;
        }

        // A single pulse of time milliseconds at the device's default strength.
        VibrationEffect vibrationEffect = VibrationEffect.createOneShot(time, VibrationEffect.DEFAULT_AMPLITUDE);
        vibrator.vibrate(vibrationEffect);
    }
}
