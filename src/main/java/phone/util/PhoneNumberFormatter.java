/*
 * Formats a phone number string for display with libphonenumber, trying international format first
 * and falling back to national format for the SIM's country. When neither parse succeeds the input
 * is returned unchanged, and null input returns null.
 */
package phone.util;

import android.content.Context;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberFormat;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;

public abstract class PhoneNumberFormatter {
    public static String formatPhoneNumber(Context context, String str) {
        String result;
        if (str == null) {
            return null;
        }
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();

        try {
            String e;
            // A '+' anywhere keeps the string as is; otherwise one is prepended, so "81312345678"
            // is parsed as country code 81 with no default region.
            if (str.contains("+")) {
                e = str;
            } else {
                e = "+" + str;
            }

            PhoneNumber number = util.parse(e, null);
            result = util.format(number, PhoneNumberFormat.INTERNATIONAL);
        } catch (NumberParseException e) {
            e.printStackTrace();
            try {
                // The fallback parses the original string, not the '+' form, in the SIM's country
                // and shows it in national format.
                PhoneNumber number = util.parse(str, DeviceUtils.getSimCountry(context));
                result = util.format(number, PhoneNumberFormat.NATIONAL);
            } catch (NumberParseException e2) {
                e2.printStackTrace();
                return str;
            }
        }
        return result;
    }

}
