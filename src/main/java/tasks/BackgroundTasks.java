package tasks;

import app.account.UserSession;
import app.contact.AccountType;
import app.data.ContactsManager;

/**
 * The address book shown at present (the DB tab of the main screen), shared by every screen.
 * PROFILE is never kept here; without a login only DEVICE is shown.
 */
public class BackgroundTasks {

    private static BackgroundTasks instance;

    private AccountType dbType = AccountType.DEVICE;

    public static synchronized BackgroundTasks getInstance() {
        if (instance == null) {
            instance = new BackgroundTasks();
        }
        return instance;
    }

    /** At the start of the process only the device's address book is shown. */
    public void start() {
        dbType = AccountType.DEVICE;
    }

    /** Falls back to DEVICE when no one is logged in any more. */
    public void load() {
        ContactsManager manager = ContactsManager.getInstance();
        if (manager == null || !UserSession.SessionState.LOGIN.equals(manager.getLoginStatus())) {
            dbType = AccountType.DEVICE;
        }
    }

    public void setDbType(AccountType type) {
        if (type != null && type != AccountType.PROFILE) {
            dbType = type;
        }
    }

    public AccountType getAccountType() {
        return dbType;
    }
}
