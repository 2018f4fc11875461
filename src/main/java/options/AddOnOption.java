package options;

import android.content.Context;

import app.settings.SettingsStore;

import jp.ralnetro.android.smartphonebook.common.SPBApplication;

/**
 * Prefix dialled in front of outgoing numbers (setting ADD_PREFIX): none, 184, 186, or one of
 * the five user prefixes kept in USER_PREFIX, option number i + 3 standing for prefix i.
 */
public enum AddOnOption {

    NONE(0, ""),
    ADD_184(1, "184"),
    ADD_186(2, "186"),
    ADD_USER_PREFIX1(3, null),
    ADD_USER_PREFIX2(4, null),
    ADD_USER_PREFIX3(5, null),
    ADD_USER_PREFIX4(6, null),
    ADD_USER_PREFIX5(7, null);

    private final int value;
    private final String prefix;

    AddOnOption(int value, String prefix) {
        this.value = value;
        this.prefix = prefix;
    }

    public Integer getValue() {
        return value;
    }

    public String getPrefix() {
        return getPrefix(SPBApplication.getInstance());
    }

    /** The digits to dial; a user prefix that is no longer stored gives "". */
    public String getPrefix(Context context) {
        if (prefix != null) {
            return prefix;
        }
        if (context == null) {
            return "";
        }
        String[] userPrefixes = SettingsStore.create(context).getUserPrefix();
        int index = value - ADD_USER_PREFIX1.value;
        return index < userPrefixes.length ? userPrefixes[index] : "";
    }

    /** Unknown values give NONE. */
    public static AddOnOption fromValue(int value) {
        for (AddOnOption option : values()) {
            if (option.value == value) {
                return option;
            }
        }
        return NONE;
    }
}
