/*
 * Edits one note in a single-field row inflated into a shared container. The constructor fills the
 * field from the model and always shows the container. The close button calls detach, which
 * removes the row and hides the container once no note row is left in it. Save paths first copy
 * the field text into the model through readFields, and the model then builds batch operations or
 * a database row.
 */
package app.contact.edit;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import account.model.Note;
import jp.ralnetro.android.smartphonebook.R;
import app.data.ContactsManager;
import app.log.ContactBatch;
import app.db.schema.DataContract;
import base.BaseActivity;
import app.editor.ContactEditorBase;
import app.editor.SaveResult;

public class NoteEditor extends ContactEditorBase implements View.OnClickListener
{
    private Note model;

    private LinearLayout container;
    /**
     * Kept so that detach can remove exactly this editor's row from container.
     */
    private LinearLayout row;

    private EditText noteField;
    private boolean limitLength;

    public NoteEditor(BaseActivity context, boolean limitLength, Note model,
                          LinearLayout container)
    {
        super(context);

        activity = context;
        this.limitLength = limitLength;
        this.model = model;
        this.container = container;

        // Runs last because it uses model and container.
        buildLayout();
    }

    private void buildLayout()
    {
        LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View fields = inflater.inflate(R.layout.r2_edit_contact_add_note, null);

        row = fields.findViewById(R.id.r2_edit_contact_note_row);
        noteField = fields.findViewById(R.id.r2_edit_contact_et_note);
        View close = fields.findViewById(R.id.r2_edit_contact_note_close);
        close.setOnClickListener(this);

        noteField.setText(model.getNote());

        // The container is shown even when the note text is empty.
        container.setVisibility(View.VISIBLE);
        container.addView(fields);
    }

    /**
     * Scroll to view and focus on the note field
     * @param sv The scrollview
     */
    public void scrollToField (final ScrollView sv)
    {
        // Posting to the main looper runs the scroll and focus after the current call returns, so
        // the caller's view changes come first.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                sv.smoothScrollTo(0, container.getTop());
                noteField.requestFocus();
            }
        });
    }

    ///////////////////////////////////////////////////
    // ContactEditorBase API
    ///////////////////////////////////////////////////
    @Override
    public void applyData (ContactBatch batch)
    {
        // Queues only the model's delete operation; the field is not read.
        model.addDeleteOperation(batch);
    }

    @Override
    public SaveResult saveData (ContactBatch batch, Integer groupRawContactID)
    {
        readFields();
        // The save operation is built from the current text, since readFields runs first.
        model.addSaveOperation(batch, groupRawContactID);
        return SaveResult.SUCCESS;
    }

    @Override
    public boolean hasChanges ()
    {
        readFields();
        return model.hasContent();
    }

    @Override
    protected void detach ()
    {
        container.removeView(row);
        // The container is hidden only when no note row remains in it; another editor's note row
        // keeps it visible.
        if (container.findViewById(R.id.r2_edit_contact_note_row) == null)
            container.setVisibility(View.GONE);

        super.detach ();
    }

    @Override
    public void deleteRecord (boolean useProfile)
    {
        // An id of zero or less means the note was never stored, so there is nothing to delete.
        if (model.getId() <= 0)
            return;

        ContactsManager cMgr = ContactsManager.getInstance();
        SQLiteDatabase sqdb = cMgr.getDatabase();
        sqdb.delete(DataContract.getTableName(), "_id = " + model.getId(), null);
    }

    protected void readFields ()
    {
        model.setNote(noteField.getText().toString());
    }

    @Override
    public void writeRecord (boolean useProfile, Integer groupRawContactID)
    {
        readFields();
        ContentValues values = model.getChangedValues();
        // Null values send the call to deleteRecord, which does nothing for a note that was never
        // stored.
        if (values == null)
            {
            deleteRecord(useProfile);
            return;
            }

        if (useProfile)
            values.put("is_user_profile", 1);

        ContactsManager cMgr = ContactsManager.getInstance();
        SQLiteDatabase sqdb = cMgr.getDatabase();
        // A positive id updates the stored row; otherwise a new row is inserted under the raw
        // contact id chosen below.
        if (model.getId() > 0)
            sqdb.update(DataContract.getTableName(), values,
                    "_id = " + model.getId(), null);
        else
            {
            // Profile rows are stored with raw contact id -1
            Integer group = useProfile ? Integer.valueOf(-1) :
                    groupRawContactID;
            values.put("raw_contact_id", group);
            sqdb.insert(DataContract.getTableName(), null, values);
            }
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId()) {
            case R.id.r2_edit_contact_note_close:
                // Closing goes through the overridden detach, which removes the row before the
                // superclass step.
                detach();
                break;

            default:
                break;
        }
    }
}
