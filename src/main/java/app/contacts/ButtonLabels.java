package app.contacts;

import app.contact.AccountType;
import tasks.BackgroundTasks;

import jp.ralnetro.android.smartphonebook.R;

/**
 * The resources of the buttons and texts that follow the address book shown (the DB tab), and of
 * those that look the same in every book.
 */
public class ButtonLabels {

    /** In the order of app.contact.AccountType: CLOUD, CUSTOMER, SHARE, PRIVATE, DEVICE, PROFILE. */
    private static final int[] BOOK_BUTTONS = {R.drawable.custom_btn_cloud, R.drawable.custom_btn_customer,
            R.drawable.custom_btn_share, R.drawable.custom_btn_private, R.drawable.custom_btn_device,
            R.drawable.custom_btn_device};
    private static final int[] BOOK_TEXTS = {R.color.book_text_cloud, R.color.book_text_customer,
            R.color.book_text_share, R.color.book_text_private, R.color.book_text_device, R.color.book_text_device};

    public enum ButtonLabel {
        DB_BACKGROUND(BOOK_BUTTONS),
        DB_BUTTON(BOOK_BUTTONS),
        DB_CHANGE_BTN(BOOK_BUTTONS),
        DB_TEXT(BOOK_TEXTS),
        DETAIL_FAVORITE_BTN(BOOK_BUTTONS),
        DETAIL_SECRET_BTN(BOOK_BUTTONS),
        DETAIL_AGGREGATION_BTN(BOOK_BUTTONS),
        INDEX_FAVORITE_BTN(BOOK_BUTTONS),
        INDEX_TOP_BTN(BOOK_BUTTONS),
        INDEX_MIDDLE_BTN(BOOK_BUTTONS),
        INDEX_BOTTOM_BTN(BOOK_BUTTONS),
        SEARCH_BTN(BOOK_BUTTONS),
        HISTORY_ALL_BTN(BOOK_BUTTONS),
        HISTORY_OUT_GOING_BTN(BOOK_BUTTONS),
        HISTORY_IN_COMING_BTN(BOOK_BUTTONS),
        TAB_CONTACTS_BTN(R.drawable.ic_contact_picture),
        TAB_GROUPS_BTN(R.drawable.ic_tab_groups),
        TAB_HISTORY_BTN(R.drawable.ic_missed_call),
        TAB_DIALER_BTN(R.drawable.ic_phone_blue_24dp),
        DIALER_NUMBER0_BTN(R.drawable.ic_dialpad_0_button),
        DIALER_NUMBER1_BTN(R.drawable.ic_dialpad_1_button),
        DIALER_NUMBER2_BTN(R.drawable.ic_dialpad_2_button),
        DIALER_NUMBER3_BTN(R.drawable.ic_dialpad_3_button),
        DIALER_NUMBER4_BTN(R.drawable.ic_dialpad_4_button),
        DIALER_NUMBER5_BTN(R.drawable.ic_dialpad_5_button),
        DIALER_NUMBER6_BTN(R.drawable.ic_dialpad_6_button),
        DIALER_NUMBER7_BTN(R.drawable.ic_dialpad_7_button),
        DIALER_NUMBER8_BTN(R.drawable.ic_dialpad_8_button),
        DIALER_NUMBER9_BTN(R.drawable.ic_dialpad_9_button),
        DIALER_ASTERISK_BTN(R.drawable.ic_dialpad_star_button),
        DIALER_SHARP_BTN(R.drawable.ic_dialpad_hash_button),
        DIALER_CALL_BTN(R.drawable.call_icon);

        /** One resource for every book, or one for each book. */
        private final int[] resIds;

        ButtonLabel(int... resIds) {
            this.resIds = resIds;
        }

        public Integer forAccountType(AccountType type) {
            return resIds.length == 1 ? resIds[0] : resIds[type.ordinal()];
        }

        /** The resource for the address book shown at present. */
        public int getResourceId() {
            return forAccountType(BackgroundTasks.getInstance().getAccountType());
        }
    }
}
