/*
 * Maps each contact account kind to an icon for the normal color theme, an icon for any other
 * theme, and a label resource; getIconRes picks between the two icons from the application's theme
 * on each call.
 */
package app.contact;

import jp.ralnetro.android.smartphonebook.common.SPBApplication;

import options.DisplayColor;

public enum AccountType {

    CLOUD     (2131165348, 2131165348, 2131755504),
    CUSTOMER  (2131165349, 2131165343, 2131755520),
    SHARE     (2131165347, 2131165347, 2131755724),
    PRIVATE   (2131165346, 2131165342, 2131755654),
    DEVICE    (2131165345, 2131165341, 2131755535),
    PROFILE   (2131165344, 2131165340, 2131755657);

    AccountType(int iconRes, int altIconRes, int classificationRes) {
        this.normalIcon = iconRes;
        this.altIcon = altIconRes;
        this.label = classificationRes;
    }

    private int normalIcon;
    private int altIcon;
    private int label;

    public int getIconRes() {
        int iconRes;
        DisplayColor colorTheme;
        final SPBApplication application = SPBApplication.getInstance();
        // When getInstance returns null the theme is treated as NORMAL, so normalIcon is returned
        // instead of failing.
        colorTheme = application == null ? DisplayColor.NORMAL : application.getColorTheme();
        if (colorTheme.equals(DisplayColor.NORMAL)) {
            iconRes = normalIcon;
        } else {
            iconRes = altIcon;
        }
        return iconRes;
    }

    public int getLabelRes() {
        return label;
    }

}
