/*
 * Static helpers that start other activities for a contact's data: mail, SMS, maps, web pages,
 * social profiles, image picking and cropping, ringtone picking and the app's own dialer. Most
 * methods return true once startActivity or the activity's resultLauncher has been called. They
 * return false on null or empty input, or when an ActivityNotFoundException is caught and logged.
 * The session's services map, from a key to a URL prefix, drives launchByPrefix, launchMappedUrl
 * and openSocialProfile. The picker and crop methods go through BaseActivity's resultLauncher and
 * carry the request code in the EXTRA_KEY_REQUEST_CODE extra, because that launcher takes no
 * request-code argument.
 */
package app.contacts;

import app.account.UserSession;
import app.crop.ImageCropIntentBuilder;
import app.log.LogBuilder;
import app.log.StringUtils;
import app.prefs.AccountProvider;
import base.BaseActivity;
import account.model.ContactReader;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;

import java.util.Map;
import java.util.Map.Entry;
import java.util.regex.Pattern;

import jp.ralnetro.android.smartphonebook.activity.DialerActivity;

/**
 * Central place for executing a number of intents for external
 * programs like mail, maps, etc.
 */
public abstract class IntentLauncher {

    /**
     * Finds the first services entry, in the map's iteration order, whose non-empty value is a
     * case-insensitive prefix of the number. It then opens that entry's mapped URL with the rest
     * of the number appended. Returns true as soon as a prefix matches, even if the launch itself
     * fails, and false when none matches.
     */
    public static boolean launchByPrefix(final Activity activity, String number) {
        final Map<String, String> servicesMap = AccountProvider.getSession(activity).getServices();
        for (Entry<String, String> entry : servicesMap.entrySet()) {
            if (entry.getValue().length() > 0
                    && (number.regionMatches(true, 0, entry.getValue(), 0, entry.getValue().length()))) {
                // Pattern.quote makes the value match literally, and (?iu) makes the match
                // case-insensitive with Unicode case folding. replaceAll removes every occurrence
                // of the value. For example, value "ab" with number "AB123" leaves "123", which
                // launchMappedUrl turns into "ab123".
                String restOfNumber = number.replaceAll("(?iu)" + Pattern.quote(entry.getValue()), "");
                launchMappedUrl(activity, restOfNumber, entry.getKey());
                return true;
            }
        }
        return false;
    }

    /**
     * Opens the URL stored under key with value appended, only while the session is in LOGIN state
     * and holds that key. For example, a stored prefix "P" with value "42" opens "P42".
     */
    public static boolean launchMappedUrl(final Activity activity, final String value, final String key) {
        if (activity != null && StringUtils.isNotEmpty(value)) {
            try {
                final UserSession session = AccountProvider.getSession(activity);
                if (session.getState().equals(UserSession.SessionState.LOGIN) && session.getServices().containsKey(key)) {
                    String url = session.getServices().get(key);
                    if (StringUtils.isNotEmpty(url)) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url + value));
                        activity.startActivity(intent);
                        return true;
                    } else {
                        // An empty mapped URL is sent into the same catch as a missing handler, so
                        // it is logged and the method returns false.
                        throw new ActivityNotFoundException();
                    }
                }
            } catch (ActivityNotFoundException anfe) {
                LogBuilder.error().withPriority(Log.VERBOSE).withException("ActivityNotFoundException", anfe).log();
            }
        }
        return false;
    }

    /**
     * Builds a fixed web profile URL from the id and delegates to openWebUrl, which repeats the
     * null and empty checks and handles a missing browser.
     */
    public static boolean openFacebook(Activity activity, String id) {
        if (activity != null && StringUtils.isNotEmpty(id)) {
            return openWebUrl(activity, "https://m.facebook.com/" + id);
        }
        return false;
    }

    public static boolean openGoogleCalendar(Activity activity, String id) {
        if (activity != null && StringUtils.isNotEmpty(id)) {
            return openWebUrl(activity, "http://www.google.com/calendar/embed?src=" + id);
        }
        return false;
    }

    /**
     * A null network returns false before any mapped URL is considered. Otherwise a URL mapped in
     * the session for the service name takes priority over the built-in handlers. Without one,
     * only FACEBOOK, TWITTER and a CUSTOM service named Skype (in any case) are handled.
     */
    public static boolean openSocialProfile(Activity activity, String service, String id) {
        ContactReader.SocialNetwork network = ContactReader.SocialNetwork.fromName(service);
        String url = AccountProvider.getSession(activity).getServices().get(service);
        if (network == null) {
            return false;
        } else if (url != null) {
            return launchMappedUrl(activity, id, service);
        } else {
            switch (network) {
                case FACEBOOK:
                    return openFacebook(activity, id);
                case TWITTER:
                    return openTwitter(activity, id);
                // A CUSTOM service other than Skype, and any network without a case here, falls
                // out of the switch to the final return false.
                case CUSTOM:
                    if (service.equalsIgnoreCase("Skype")) {
                        return openSkypeChat(activity, id);
                    }
            }
        }
        return false;
    }

    public static boolean launchCropImage(final BaseActivity activity,
                                          final Uri sourceUri,
                                          final Uri destinationUri,
                                          final int aspectX,
                                          final int aspectY,
                                          final int outputX,
                                          final int outputY,
                                          final int requestCode) {
        // Requires both URIs and positive aspect values, while the output size is passed through
        // unchecked. True only means the crop intent was handed to resultLauncher, not that
        // cropping succeeded.
        if (activity != null && sourceUri != null && destinationUri != null && aspectX > 0 && aspectY > 0) {
            try {
                Intent intent = ImageCropIntentBuilder
                        .create(sourceUri, destinationUri)
                        .withMaxSize(outputX, outputY)
                        .withAspect(aspectX, aspectY)
                        .build(activity)
                        .putExtra("EXTRA_KEY_REQUEST_CODE", requestCode);
                // ActivityResultで結果を処理
                activity.resultLauncher.launch(intent);
                return true;
            } catch (ActivityNotFoundException anfe) {
                LogBuilder.error().withPriority(Log.VERBOSE).withException("ActivityNotFoundException", anfe).log();
            }
        }
        return false;
    }

    public static boolean pickImage(final BaseActivity activity, final int requestCode) {
        if (activity == null) {
            return false;
        }
        try {
            Intent intent;
            if (Build.VERSION.SDK_INT > 33) {
                intent = new Intent(MediaStore.ACTION_PICK_IMAGES);
            } else {
                intent = new Intent(Intent.ACTION_GET_CONTENT);
            }
            intent.setType("image/*");
            // リクエストコードを次のintentに渡す
            intent.putExtra("EXTRA_KEY_REQUEST_CODE", requestCode);
            // ActivityResultで処理
            activity.resultLauncher.launch(intent);
            return true;
        } catch (ActivityNotFoundException anfe) {
            LogBuilder.error().withPriority(Log.VERBOSE).withException("ActivityNotFoundException", anfe).log();
        }
        return false;
    }

    public static boolean composeEmail(final Activity activity, final String email) {
        if (activity != null && StringUtils.isNotEmpty(email)) {
            try {
                // ACTION_SENDTO with a mailto: URI offers only apps that handle that scheme.
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email));
                activity.startActivity(intent);
                return true;
            } catch (ActivityNotFoundException anfe) {
                LogBuilder.error().withPriority(Log.VERBOSE).withException("ActivityNotFoundException", anfe).log();
            }
        }
        return false;
    }

    public static boolean showMap(final Activity activity, final String address) {
        if (activity != null && StringUtils.isNotEmpty(address)) {
            try {
                // A geo URI with 0,0 coordinates and a q parameter asks a map app to search for
                // the address text.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + address));
                activity.startActivity(intent);
                return true;
            } catch (ActivityNotFoundException anfe) {
                LogBuilder.error().withPriority(Log.VERBOSE).withException("ActivityNotFoundException", anfe).log();
            }
        }
        return false;
    }

    /**
     * Starts the in-app DialerActivity by explicit class and catches no exception. An empty number
     * opens the dialer without the PHONE_NUMBER extra.
     */
    public static boolean openDialer(final Activity activity, final String number) {
        if (activity == null) {
            return false;
        }
        Intent intent = new Intent(activity, DialerActivity.class);
        if (StringUtils.isNotEmpty(number)) {
            intent.putExtra("PHONE_NUMBER", number);
        }
        activity.startActivity(intent);
        return true;
    }

    public static boolean openDialerForAddCall(final Activity activity, final String number) {
        if (activity == null) {
            return false;
        }
        Intent intent = new Intent(activity, DialerActivity.class);
        if (StringUtils.isNotEmpty(number)) {
            intent.putExtra("PHONE_NUMBER", number);
        }
        // The only difference from openDialer is this CM_ADD_CALL extra, set to true.
        intent.putExtra("CM_ADD_CALL", true);
        activity.startActivity(intent);
        return true;
    }

    public static boolean pickRingtone(final BaseActivity activity, final String selectedRingtone, final int requestCode) {
        if (activity == null) {
            return false;
        }
        try {
            Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
            // Limits the system picker to alarm sounds and preselects selectedRingtone when one is
            // given; the choice comes back through resultLauncher.
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM);
            if (StringUtils.isNotEmpty(selectedRingtone)) {
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(selectedRingtone));
            }
            // リクエストコードを次のintentに渡す
            intent.putExtra("EXTRA_KEY_REQUEST_CODE", requestCode);
            // ActivityResultで結果を処理
            activity.resultLauncher.launch(intent);
            return true;
        } catch (ActivityNotFoundException anfe) {
            LogBuilder.error().withPriority(Log.VERBOSE).withException("ActivityNotFoundException", anfe).log();
        }
        return false;
    }

    public static boolean openSkypeChat(final Activity context, final String login) {
        if (context != null && StringUtils.isNotEmpty(login)) {
            try {
                // For example, login "x" gives "skype:x?chat".
                final String uri = "skype:" + login + "?chat";
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                context.startActivity(intent);
                return true;
            } catch (ActivityNotFoundException anfe) {
                LogBuilder.error().withPriority(Log.VERBOSE).withException("ActivityNotFoundException", anfe).log();
            }
        }
        return false;
    }

    public static boolean composeSms(final Activity context, final String number) {
        if (context == null) {
            return false;
        }
        try {
            // A null or empty number gives "smsto:" with no recipient, so the composer opens blank
            // instead of the method returning false.
            context.startActivity(new Intent(Intent.ACTION_SENDTO,
                    Uri.parse("smsto:" + (!StringUtils.isNotEmpty(number) ? "" : number))));
            return true;
        } catch (ActivityNotFoundException anfe) {
            LogBuilder.error().withPriority(Log.VERBOSE).withException("ActivityNotFoundException", anfe).log();
        }
        return false;
    }

    public static boolean openSyncSettings(final Activity context) {
        try {
            context.startActivity(new Intent(Settings.ACTION_SYNC_SETTINGS));
            return true;
        } catch (ActivityNotFoundException anfe) {
            LogBuilder.error().withPriority(Log.VERBOSE).withException("ActivityNotFoundException", anfe).log();
        }
        return false;
    }

    public static boolean openTwitter(final Activity activity, final String id) {
        if (activity != null && StringUtils.isNotEmpty(id)) {
            try {
                // Tries the app URI scheme first. If no activity handles it, the failure is
                // logged, the mobile web profile is opened instead, and that attempt's result is
                // returned.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user?screen_name=@" + id + " "));
                activity.startActivity(intent);
                return true;
            } catch (ActivityNotFoundException anfe1) {
                LogBuilder.error().withPriority(Log.VERBOSE).withException("ActivityNotFoundException", anfe1).log();
                return openWebUrl(activity, "https://mobile.twitter.com/" + id);
            }
        }
        return false;
    }

    public static boolean openWebUrl(final Activity activity, final String urlToOpen) {
        if (activity != null && StringUtils.isNotEmpty(urlToOpen)) {
            String url = urlToOpen;
            if (!urlToOpen.contains("://")) {
                url = "http://" + url;
            }
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                activity.startActivity(intent);
                return true;
            } catch (ActivityNotFoundException anfe) {
                LogBuilder.error().withPriority(Log.VERBOSE).withException("ActivityNotFoundException", anfe).log();
            }
        }
        return false;
    }
}
