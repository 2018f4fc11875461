package jp.ralnetro.android.smartphonebook.activity;

import app.contacts2.ConfirmDialogFragment;
import app.data.ContactsManager;

/**
 * OK in DetailActivity's secret dialog: turns the shown contact's secret flag (data1 of its
 * custom data row) over and updates the button when the provider took the change.
 */
class NotifyToggleListener implements ConfirmDialogFragment.OkCancelListener {

    private final DetailActivity activity;
    private final boolean secret;

    NotifyToggleListener(DetailActivity activity, boolean secret) {
        this.activity = activity;
        this.secret = secret;
    }

    @Override
    public void onPositiveClick() {
        if (ContactsManager.getInstance().updateContactPrimaryData(activity.contactId, !secret)) {
            activity.secretButton.setSelected(!secret);
        }
    }

    @Override
    public void onNegativeClick() {
    }
}
