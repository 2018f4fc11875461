package app.server;

import jp.ralnetro.android.smartphonebook.R;
import jp.ralnetro.android.smartphonebook.common.SPBApplication;

/**
 * Server of the web address book. Every URL is built on the base URL of the setting
 * R.string.address_book_server_url.
 */
public enum CarrierType {

    KDDI,
    NEOS,
    NONE;

    /**
     * Stored sessions hold ordinals. An out-of-range value gives null.
     */
    public static CarrierType fromOrdinal(int ordinal) {
        for (CarrierType type : values()) {
            if (type.ordinal() == ordinal) {
                return type;
            }
        }
        return null;
    }

    public String getUrl(String path) {
        return SPBApplication.getInstance().getString(R.string.address_book_server_url) + path;
    }
}
