/*
 * Gives three drawable resource ids from the app's R class fixed constant names.
 */
package resources;

import jp.ralnetro.android.smartphonebook.R;

public abstract class IconIds {
    public static final int ICON_PRIMARY = R.drawable.ic_headset_open_black_24dp;
    public static final int ICON_SECONDARY = R.drawable.ic_phone_blue_24dp;
    public static final int ICON_TERTIARY = R.drawable.ic_photo_black_24dp;
}
