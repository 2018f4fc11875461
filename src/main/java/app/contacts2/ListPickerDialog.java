/*
 * Shows AccountType items in a PopupDialog list and reports a tapped item to OnItemPickedListener.
 * The constructor inflates the list once. setItems replaces the adapter, and show, toggle and the
 * visibility queries all act on the same popup. A tap does not close the popup.
 */
package app.contacts2;

import app.contact.AccountType;
import app.dialog.PopupDialog;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;
import jp.ralnetro.android.smartphonebook.R;

public class ListPickerDialog implements AdapterView.OnItemClickListener {

    public interface OnItemPickedListener {
        void onItemPicked(AccountType accountType);
    }

    private Activity activity;
    private OnItemPickedListener listener;
    private PopupDialog dialog = null;
    private ListView listView = null;

    public ListPickerDialog(Activity activity, OnItemPickedListener listener) {
        this.activity = activity;
        this.listener = listener;

        dialog = new PopupDialog(this.activity);
        dialog.setContentView(R.layout.ui2_list_picker_list);
        listView = (ListView) dialog.findViewById(R.id.list_picker_list);
        listView.setOnItemClickListener(this);
    }

    /**
     * Reads the popup's current state; isShowing is its inverse.
     */
    public boolean isHidden() {
        return !dialog.isShowing();
    }

    /**
     * Each element must be an AccountType, since both the adapter and onItemClick cast to it.
     */
    public void setItems(List items) {
        listView.setAdapter(new ItemAdapter(activity, items));
    }

    public void show() {
        dialog.show();
    }

    public boolean isShowing() {
        return !isHidden();
    }

    public void toggle() {
        if (isShowing()) {
            dialog.dismiss();
        } else {
            show();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // The listener is detached now and reattached 1500 ms later on the same looper. Taps
        // during that window reach no listener and are not reported.
        listView.setOnItemClickListener(null);
        // 1.5秒間クリックを無効にする
        new Handler(Looper.myLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                listView.setOnItemClickListener(ListPickerDialog.this);
            }
        }, 1500);
        // The item comes from the adapter attached to the clicked list, so it reflects the latest
        // setItems call.
        listener.onItemPicked((AccountType) ((ItemAdapter) parent.getAdapter()).getItem(position));
    }

    /**
     * Binds each AccountType to an icon and label row and reuses row views through a ViewHolder
     * stored in the row tag.
     */
    private static class ItemAdapter extends ArrayAdapter {
        private Context context;
        private List items;

        private static class ViewHolder {
            private ImageView icon;
            private TextView label;
        }

        public ItemAdapter(Context context, List items) {
            super(context, R.layout.ui2_list_picker_list_item, items);
            this.context = context;
            this.items = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            ViewHolder holder = null;
            // A new row is inflated and its child views cached only when no recycled row is given,
            // because a recycled row already carries its holder.
            if (convertView == null) {
                row = ((LayoutInflater) this.context.getSystemService("layout_inflater")).inflate(R.layout.ui2_list_picker_list_item, null);
                holder = new ViewHolder();
                holder.icon = (ImageView) row.findViewById(R.id.list_picker_list_item_icon);
                holder.label = (TextView) row.findViewById(R.id.list_picker_list_item_label);
                row.setTag(holder);
            } else {
                holder = (ViewHolder) row.getTag();
            }
            AccountType ac = (AccountType) items.get(position);
            holder.icon.setImageDrawable(androidx.core.content.ContextCompat.getDrawable(context, ac.getIconRes()));
            holder.label.setText(ac.getLabelRes());
            return row;
        }
    }
}
