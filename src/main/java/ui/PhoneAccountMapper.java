package ui;

import android.telecom.PhoneAccountHandle;
import android.telecom.PhoneAccountSuggestion;

/**
 * Maps the SIM suggestions of a call that waits for a phone account to their account handles.
 */
public abstract class PhoneAccountMapper {
    public static PhoneAccountHandle toHandle(PhoneAccountSuggestion suggestion) {
        return suggestion.getPhoneAccountHandle();
    }
}
