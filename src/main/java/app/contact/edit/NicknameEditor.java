/*
 * Edits one nickname in a single-field row inflated into a shared container. The constructor fills
 * the field from the model and always makes the container visible. The close button calls detach,
 * which removes the row and hides the container once no nickname row is left in it. Save paths
 * first copy the field text into the model through readFields, then let the model build batch
 * operations, content values or a database row.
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

import java.util.List;

import account.model.Nickname;
import jp.ralnetro.android.smartphonebook.R;
import app.data.ContactsManager;
import app.log.ContactBatch;
import app.db.schema.DataContract;
import base.BaseActivity;
import app.editor.ContactEditorBase;
import app.editor.SaveResult;

public class NicknameEditor extends ContactEditorBase implements View.OnClickListener
{
    private Nickname model;

    private LinearLayout container;
    /**
     * Kept so that detach can remove exactly this editor's row from container.
     */
    private LinearLayout row;

    private EditText nicknameField;
    private boolean limitLength;

    public NicknameEditor(BaseActivity context, boolean limitLength, Nickname model,
                          LinearLayout container)
    {
        super(context);

        activity = context;
        this.limitLength = limitLength;
        this.model = model;
        this.container = container;

        // Runs last because it uses model, container and limitLength.
        buildLayout();
    }

    private void buildLayout()
    {
        LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View fields = inflater.inflate(R.layout.r2_edit_contact_add_nickname, null);

        row = fields.findViewById(R.id.r2_edit_contact_nickName_row);
        nicknameField = fields.findViewById(R.id.r2_edit_contact_nickName_et);
        View close = fields.findViewById(R.id.r2_edit_contact_nickName_close);
        close.setOnClickListener(this);

        // The 30 limit applies only when the flag is set.
        if (limitLength)
            limitLength(nicknameField, 30);

        nicknameField.setText(model.getNickname());

        // Unlike the optional-row editors, the container is shown even when the nickname is empty.
        container.setVisibility(View.VISIBLE);
        container.addView(fields);
    }

    /**
     * Scroll to view and focus on the nickname field
     * @param sv The scrollview
     */
    public void scrollToField (final ScrollView sv)
    {
        // Posting to the main looper runs the scroll and focus after the current call returns, so
        // the view changes the caller just made come first.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                sv.smoothScrollTo(0, container.getTop());
                nicknameField.requestFocus();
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
    public SaveResult validate (List contentValues, boolean useProfile)
    {
        readFields();
        // Always reports SUCCESS; the model decides what is appended.
        model.appendTo(contentValues);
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
        // The container stays visible while another nickname row is still inside it; it is hidden
        // only when the lookup finds none.
        if (container.findViewById(R.id.r2_edit_contact_nickName_row) == null)
            container.setVisibility(View.GONE);

        // The superclass step runs after the view changes.
        super.detach ();
    }

    @Override
    public void deleteRecord (boolean useProfile)
    {
        // An id of zero or less means nothing was stored yet, so there is no row to delete.
        if (model.getId() <= 0)
            return;

        ContactsManager cMgr = ContactsManager.getInstance();
        SQLiteDatabase sqdb = cMgr.getDatabase();
        sqdb.delete(DataContract.getTableName(), "_id = " + model.getId(), null);
    }

    protected void readFields ()
    {
        model.setNickname(nicknameField.getText().toString());
    }

    @Override
    public void writeRecord (boolean useProfile, Integer groupRawContactID)
    {
        readFields();
        ContentValues values = model.getChangedValues();
        // Null values send the call to deleteRecord; a nickname that was never stored then leaves
        // the table untouched.
        if (values == null)
            {
            deleteRecord(useProfile);
            return;
            }

        if (useProfile)
            values.put("is_user_profile", 1);

        ContactsManager cMgr = ContactsManager.getInstance();
        SQLiteDatabase sqdb = cMgr.getDatabase();
        // A positive id updates the stored row; otherwise a new row is inserted with the raw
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
            case R.id.r2_edit_contact_nickName_close:
                // Closing goes through the overridden detach, so the row is removed and the
                // container hidden when it is empty.
                detach();
                break;

            default:
                break;
        }
    }
}
