/*
 * Holds the app's shared call state and wraps each telecom operation on it: the static call lists
 * and the current active call are read by every method, so all actions (end, hold, merge, answer,
 * DTMF, callbacks) act on whichever call is stored when they run. Most methods quietly do nothing
 * when there is no active call rather than failing. State reads go through
 * Call.getDetails().getState() on Android S and later and through Call.getState() before that.
 * Caller lookup turns a call's handle into a local number by stripping dial prefixes and the +81
 * country code, then looks it up in contacts.
 */
package phone.util;

import android.Manifest;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.telecom.Call;
import android.telecom.PhoneAccountHandle;
import android.util.Log;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import app.contacts.PermissionUtils;
import app.data.ContactsManager;
import app.log.LogBuilder;
import app.settings.SettingsStore;
import contacts.Contact;
import jp.ralnetro.android.smartphonebook.callmanager.OngoingCallActivity;

public abstract class CallManager {

    /**
     * Every call scanned for conferences and counts; no method here adds to or removes from this
     * list.
     */
    public static List<Call> calls       = new ArrayList<>();
    public static List<Call> pendingCalls = new ArrayList<>();
    /**
     * Target of every single-call action below; null means no call, which most methods treat as a
     * no-op.
     */
    public static Call       activeCall;


    public static Contact getActiveCallerInfo(Context context) {
        // With no active call, the caller is reported as unavailable instead of failing.
        return activeCall == null ? Contact.UNAVAILABLE : getCallerInfo(context, activeCall);
    }

    public static void endCall(Call call) {
        if (call == null) {
            return;
        }
        // From S onward the state is read through getDetails(), because Call.getState() is
        // deprecated there; both branches make the same choice.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (call.getDetails().getState() == Call.STATE_RINGING) {
                // A ringing call is rejected without sending a text reply; any other state is
                // disconnected.
                call.reject(false, null);
            } else {
                call.disconnect();
            }
        } else {
            if (call.getState() == Call.STATE_RINGING) {
                call.reject(false, null);
            } else {
                call.disconnect();
            }
        }



        try {
            // Blocks the calling thread about 30 ms after the request; an interrupt is only
            // printed, and catching it clears the thread's interrupt flag.
            Thread.sleep(30);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public static void setHold(boolean shouldHold) {
        if (activeCall == null) {
            return;
        }
        if (shouldHold) {
            activeCall.hold();
        } else {
            activeCall.unhold();
        }

        try {
            Thread.sleep(30);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the first call carrying the conference property is checked, so a call under a second
     * conference is reported as not a child.
     */
    public static boolean isChildOfConference(Call call) {
        List<Call> conference = null;

        for (int i = 0; i < calls.size(); i++) {
            if (calls.get(i).getDetails().hasProperty(
                    Call.Details.PROPERTY_CONFERENCE)) {
                conference = calls.get(i).getChildren();
                break;
            }
        }

        if (conference == null) {
            return false;
        }

        for (int i = 0; i < conference.size(); i++) {
            if (conference.get(i).equals(call)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The first conferenceable call is preferred; a merge is tried only when that list is empty
     * and the merge capability bit is set, otherwise nothing happens.
     */
    public static void mergeCalls() {
        if (activeCall != null) {
            int capabilities = activeCall.getDetails().getCallCapabilities();

            List<Call> conferenceable = activeCall.getConferenceableCalls();

            if (!conferenceable.isEmpty()) {
                activeCall.conference(conferenceable.get(0));
            } else if ((capabilities & Call.Details.CAPABILITY_MERGE_CONFERENCE) != 0) {
                activeCall.mergeConference();
            }
        }
    }

    /**
     * Unholds the call at index in calls, not the active call, so index must be within that list
     * or get throws; the active-call check only gates the action.
     */
    public static void unholdCall(int index){
        if(activeCall == null){
            return;
        }
        // Example: with calls [A(active), B(held)], unholdCall(1) unholds B.
        Call selCall = calls.get(index);
        selCall.unhold();
        try {
            Thread.sleep(40);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public static void selectPhoneAccount(Call call, PhoneAccountHandle handle, boolean firstTime) {
        if (handle == null || call == null) {
            return;
        }
        call.phoneAccountSelected(handle, firstTime);
    }

    /**
     * Example: a conference parent with two children plus a ringing call gives a list of four; the
     * two children are skipped, the ringing call is excluded, so the result is 1 and the parent
     * itself counts.
     */
    public static int countOngoingCalls() {
        int count = 0;
        List<Call> conferenceChildren = null;

        for (int i = 0; i < calls.size(); i++) {
            // Property flag 1 marks the call whose children are left out of the count; only the
            // first such call is used.
            if (calls.get(i).getDetails().hasProperty(1)) {
                conferenceChildren = calls.get(i).getChildren();
                break;
            }
        }

        boolean sdiBuild = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
        for (int i = 0; i < calls.size(); i++) {
            Call call = calls.get(i);
            if (conferenceChildren != null && conferenceChildren.contains(call)) {
                continue;
            }

            // Disconnected, disconnecting and ringing calls do not count as ongoing
            if (sdiBuild) {
                if (call.getDetails().getState() != (Call.STATE_DISCONNECTED) &&
                        call.getDetails().getState() != (Call.STATE_DISCONNECTING) &&
                        call.getDetails().getState() != (Call.STATE_RINGING)) {
                    count++;
                }
            } else { // Pre-S check
                if (call.getState() != (Call.STATE_DISCONNECTED) &&
                        call.getState() != (Call.STATE_DISCONNECTING) &&
                        call.getState() != (Call.STATE_RINGING)) {
                    count++;
                }
            }
        }

        LogBuilder.debug().withPriority(Log.DEBUG)
                .withTag("Ongoing")
                .withValue(" Call Count ", count)
                .log();

        return count;
    }

    public static int getActiveState() {
        if (activeCall == null) {
            // A missing active call reads as disconnected, so callers can treat no call and an
            // ended call alike.
            return Call.STATE_DISCONNECTED;
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return activeCall.getDetails().getState();
        }
        else {
            return activeCall.getState();
        }
    }
    /**
     * The listener is attached only to the call that is active at this moment; a later active call
     * does not get it.
     */
    public static void registerCallback(OngoingCallActivity.InCallCallback listener) {
        if (activeCall == null) {
            return;
        }
        activeCall.registerCallback(listener);
    }

    public static void unregisterCallback(Call.Callback listener) {
        if (activeCall == null) {
            return;
        }
        activeCall.unregisterCallback(listener);
    }

    public static void answerCall() {
        if (activeCall == null) {
            return;
        }
        // Video state 0 is VideoProfile's audio-only state, so the call is answered as voice.
        activeCall.answer(0);
    }

    public static void playDtmfTone(char input) {
        if(activeCall == null){
            return;
        }

        // 音を鳴らしてすぐ停止
        activeCall.playDtmfTone(input);
        activeCall.stopDtmfTone();
    }

    public static Contact getCallerInfo(Context context, Call call) {

        // Property flag 1 makes the call report as a conference before any number lookup.
        if(call.getDetails().hasProperty(1)) {
            return Contact.CONFERENCE;
        }

        // Presentation values 2, 3 and 4 map straight to fixed contacts; any other value goes on
        // to number parsing.
        int pres = call.getDetails().getHandlePresentation();
        switch (pres) {
            case 2: // 通知拒否
                return Contact.PRIVATE_NUMBER;
            case 3: // 圏外
                return Contact.UNAVAILABLE;
            case 4: // 公衆電話
                return Contact.PAY_PHONE;
            default: break;
        }
        String originalNumber;
        try {
            String number = call.getDetails().getHandle().toString();
            // The handle is a URI string such as "tel:%2B819012345678"; decoding and removing
            // "tel:" gives "+819012345678". Any failure, including a null handle, yields an
            // unavailable contact.
            originalNumber = URLDecoder.decode(number, "utf-8").replace("tel:", "");
        } catch (Exception e){
            return Contact.UNAVAILABLE;
        }


        String cleanNumber = originalNumber;
        String[] prefixes = SettingsStore.create(context).getUserPrefix();
        // Only one prefix is removed: 186 or 184 first, else the first user prefix that matches;
        // Pattern.quote keeps a user prefix's regex characters literal.
        if (originalNumber.startsWith("186")) {
            cleanNumber = originalNumber.replaceFirst("186", "");
        }
        else if (originalNumber.startsWith("184")) {
            cleanNumber = originalNumber.replaceFirst("184", "");
        }
        else {
            for (String prefix : prefixes) {
                if (originalNumber.startsWith(prefix)) {
                    cleanNumber = originalNumber.replaceFirst(Pattern.quote(prefix), "");
                    break;
                }
            }
        }
        // Example: "+819012345678" becomes "09012345678", so contact lookup uses the domestic
        // form.
        if (cleanNumber.startsWith("+81")) {
            cleanNumber = cleanNumber.replaceFirst("\\+81", "0");
            originalNumber = originalNumber.replaceFirst("\\+81", "0");
        }

        // Without contact permission the caller is shown by number only, keeping any dial prefix
        // that was stripped for lookup.
        if(!PermissionUtils.hasPermissions(context, Manifest.permission.READ_CONTACTS)){
            return new Contact(null, originalNumber);
        }

        // The query gets the cleaned number plus the prefix list; the first matching row becomes
        // the contact.
        Cursor cursor = ContactsManager.getInstance().queryRawData(cleanNumber, prefixes);
        try {
            if (cursor != null && cursor.getCount() != 0) {
                cursor.moveToFirst();
                return new Contact(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return new Contact(null, originalNumber);
    }

    /**
     * A null active call or null handle throws inside the try and returns ""; if only decoding
     * fails, the raw handle string is returned. No dial prefixes are stripped here, unlike in
     * getCallerInfo.
     */
    public static String getActiveNumber(Context context){
        String number = "";
        try {
            number = activeCall.getDetails().getHandle().toString();
            number = URLDecoder.decode(number, "utf-8").replace("tel:", "");
        }catch (Exception e){
            return number;
        }

        if(number.startsWith("+81")){
            number = number.replaceFirst("\\+81", "0");
        }

        return number;
    }
}
