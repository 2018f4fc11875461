/*
 * Holds constants only; the private constructor keeps it from being instantiated.
 */
package options;

import app.contact.AccountType;

/**
 * Values of the settings before the user changes them.
 */
public final class Defaults {

    public static final DisplayColor DISPLAY_COLOR = DisplayColor.NORMAL;
    public static final CarrierLine CELL_LINE = CarrierLine.LINE2;
    public static final AddOnOption ADD_PREFIX = AddOnOption.NONE;
    public static final CharsetType CONTACT_EXPORT = CharsetType.SHIFT_JIS;
    /**
     * The same DEVICE book that BackgroundTasks starts with.
     */
    public static final AccountType DB_TAB = AccountType.DEVICE;

    private Defaults() {
    }
}
