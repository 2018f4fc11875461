package app.editor;

import android.text.InputFilter;
import android.widget.EditText;

import java.util.List;

import app.log.ContactBatch;
import base.BaseActivity;

/**
 * One editor panel of the contact edit screen. ContactSaver collects, saves and deletes the data
 * of each panel either through a ContactBatch or, for the own profile and server contacts, in the
 * internal database; the panel reports its removal from the screen to its listener.
 */
public abstract class ContactEditorBase {

    /** Told when a panel is removed from the screen, so its data is deleted on the next save. */
    public interface PanelListener {
        void onPanelRemoved(ContactEditorBase editor);
    }

    protected BaseActivity activity;
    private PanelListener listener;

    public ContactEditorBase(BaseActivity activity) {
        this.activity = activity;
    }

    public void setListener(PanelListener listener) {
        this.listener = listener;
    }

    /** Adds the operations that delete this panel's stored data to the batch. */
    public abstract void applyData(ContactBatch batch);

    /** Adds the operations that store this panel's data for the raw contact to the batch. */
    public abstract SaveResult saveData(ContactBatch batch, Integer rawContactId);

    /** Appends this panel's values to the list; panels with nothing to check succeed. */
    public SaveResult validate(List values, boolean localOnly) {
        return SaveResult.SUCCESS;
    }

    /** A panel that tells only whether it is empty counts as changed while it holds a value. */
    public boolean hasChanges() {
        return !isEmpty();
    }

    public boolean isEmpty() {
        return false;
    }

    /** Deletes this panel's row of the internal database. */
    public abstract void deleteRecord(boolean isUserProfile);

    /** Writes this panel's row of the internal database. */
    public abstract void writeRecord(boolean isUserProfile, Integer rawContactId);

    /** Copies the fields on screen into the panel's data. */
    protected void saveFields() {
    }

    /** Called by a panel once it has taken its views off the screen. */
    protected void detach() {
        if (listener != null) {
            listener.onPanelRemoved(this);
        }
    }

    public void limitLength(EditText editText, int maxLength) {
        editText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(maxLength)});
    }
}
