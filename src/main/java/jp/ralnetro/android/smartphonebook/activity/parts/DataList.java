/*
 * Binds a data cursor to list rows through the inner DataAdapter, reading each row with the mail
 * readers or the phone readers as setListType chose. It passes the tapped row's id to one
 * OnActionListener. setAdapter makes the adapter once and swaps cursors into it afterwards.
 */
package jp.ralnetro.android.smartphonebook.activity.parts;

import account.model.DataReader;
import account.model.DataRow;
import account.model.EmailData;

import app.log.StringUtils;

import android.content.Context;
import android.database.Cursor;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import jp.ralnetro.android.smartphonebook.R;

/**
 * List of phone numbers or mail addresses over a data cursor: the contact's name, then the type
 * label and the number or address. A tap hands the data row's id to the listener.
 */
public class DataList extends ListView implements AdapterView.OnItemClickListener {

    public interface OnActionListener {
        void onItemSelected(Integer id);
    }

    public enum ListType {
        PHONE,
        MAIL
    }

    private OnActionListener actionListener = null;
    /**
     * PHONE until setListType says otherwise; a null type also reads rows as phone numbers.
     */
    private ListType listType = ListType.PHONE;

    public DataList(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnItemClickListener(this);
    }

    public void setOnActionListener(OnActionListener listener) {
        this.actionListener = listener;
    }

    public void setListType(ListType listType) {
        this.listType = listType;
    }

    /** Shows the rows of the cursor; the cursor stays the caller's (it is not closed here). */
    public void setAdapter(Cursor cursor) {
        if (getAdapter() == null) {
            setAdapter(new DataAdapter(getContext(), cursor));
        } else {
            ((DataAdapter) getAdapter()).swapCursor(cursor);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (actionListener != null) {
            // The id is the cursor's _id value, narrowed from long to int; with no listener the
            // tap is ignored.
            actionListener.onItemSelected((int) id);
        }
    }

    private class DataAdapter extends CursorAdapter {

        DataAdapter(Context context, Cursor cursor) {
            // autoRequery is false: the adapter does not requery on data changes, and new rows
            // come through setAdapter.
            super(context, cursor, false);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return LayoutInflater.from(context).inflate(R.layout.list_data_item, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // The type is read on each bind, so a change takes effect on rows bound afterwards.
            boolean mail = listType == ListType.MAIL;
            String label = mail ? EmailData.getLabel(cursor) : DataReader.getLabel(cursor);
            // Label and value are joined by two spaces, so label Home and value V show as "Home
            // V"; an empty label leaves the value alone.
            String value = mail ? EmailData.getAddress(cursor) : DataReader.getNumber(cursor);
            ((TextView) view.findViewById(R.id.list_data_name)).setText(DataRow.getDisplayName(cursor));
            ((TextView) view.findViewById(R.id.list_data_value)).setText(
                    StringUtils.isNotEmpty(label) ? label + "  " + value : value);
        }
    }
}
