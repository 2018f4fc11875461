/*
 * Date helpers that use the device's default locale and time zone to work out how long remains
 * until the next local midnight.
 */
package app.contacts;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public abstract class DateUtil {

    /**
     * Zero or negative millis yield the literal "0" instead of a formatted date.
     */
    private static String formatDate(final long millis, final String pattern) {
        String dateText = "0";
        if (millis > 0L) {
            DateFormat dateFormat = new SimpleDateFormat(pattern, Locale.getDefault());
            Date date = new Date();
            date.setTime(millis);
            dateText = dateFormat.format(date);
        }
        return dateText;
    }

    public static long millisUntilMidnight() {
        long current_millis = System.currentTimeMillis();
        String todayString = formatDate(current_millis, "yyyyMMdd");
        int today = Integer.parseInt(todayString);
        long elapsed = 0;

        // Formatting now as yyyyMMdd and parsing it back gives the millis of today's local
        // midnight. For example, at 18:00 elapsed is 64,800,000, so 21,600,000 is returned. If
        // parsing fails, elapsed stays 0 and a full day is returned.
        DateFormat dayFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        try {
            Date start = dayFormat.parse(String.valueOf(today));
            elapsed = current_millis - start.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        //返回距离凌晨24时还剩多长时间（单位是ms）
        return 24 * 60 * 60 * 1000 - elapsed;
    }
}
