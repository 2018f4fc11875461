package jp.ralnetro.android.smartphonebook.activity;

import app.contacts2.ConfirmDialogFragment;
import app.data.ContactsManager;

/**
 * OK in DetailActivity's favourite dialog: turns the shown contact's favourite flag over and
 * updates the button when the provider took the change.
 */
class FavoriteConfirmListener implements ConfirmDialogFragment.OkCancelListener {

    private final DetailActivity activity;
    private final boolean starred;

    FavoriteConfirmListener(DetailActivity activity, boolean starred) {
        this.activity = activity;
        this.starred = starred;
    }

    @Override
    public void onPositiveClick() {
        if (ContactsManager.getInstance().setStarred(activity.contactId, !starred)) {
            activity.favoriteButton.setSelected(!starred);
        }
    }

    @Override
    public void onNegativeClick() {
    }
}
