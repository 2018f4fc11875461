/*
 * Shows a dialog listing PickerItem rows, where the subtitle is always shown and the label only in
 * the names modes. One of the three setters must be called before the dialog is created; otherwise
 * onCreateDialog dismisses it and returns an empty Dialog. Every setter resets both listeners to
 * null, so listeners must be attached after the setter. A row click sends that item to the select
 * listener and dismisses. A cancel or a released back key calls the cancel callback and then
 * dismisses.
 */
package jp.ralnetro.android.smartphonebook.activity.parts;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.List;

import jp.ralnetro.android.smartphonebook.R;
import app.log.LogBuilder;
import app.log.StringUtils;

public class ItemPickerDialog extends DialogFragment implements AdapterView.OnItemClickListener {
    /**
     * Set only by the setters; a fresh instance with none of them called is dismissed in
     * onCreateDialog.
     */
    private boolean initialized = false;
    private String title;
    /**
     * Raw list read by index in onItemClick and getView; each element must be a PickerItem.
     */
    private List items;
    private boolean showNames;

    /**
     * Turned on only by setItemsWithReplacement, which also supplies the two strings used in
     * getView.
     */
    private boolean replaceEnabled = false;
    private String replaceTarget = null;
    private String replacement = null;

    public interface OnItemSelectListener {
        void onItemSelected(PickerItem item);
    }
    public interface OnCancelCallback {
        void onCancel();
    }
    private OnItemSelectListener itemSelectListener;
    private OnCancelCallback cancelListener;

    /**
     * Setting items clears both listeners; call setOnItemSelectListener and setCancelListener
     * after this.
     */
    public void setItems(String title, List items){
        this.title = title;
        this.items = items;
        this.showNames = false;
        this.itemSelectListener = null;
        this.cancelListener = null;
        this.initialized = true;
    }

    public void setItemsWithNames(String title, List items){
        this.title = title;
        this.items = items;
        this.showNames = true;
        this.itemSelectListener = null;
        this.cancelListener = null;
        this.initialized = true;
    }

    /**
     * Both strings must be non-null, since getView passes them to String.replace.
     */
    public void setItemsWithReplacement(String title, List items, String replaceTarget, String replacement){
        this.title = title;
        this.items = items;
        this.showNames = true;
        this.itemSelectListener = null;
        this.cancelListener = null;
        this.initialized = true;
        this.replaceEnabled = true;
        this.replaceTarget = replaceTarget;
        this.replacement = replacement;
    }

    /**
     * Notifies the cancel callback, if one is set, before dismissing.
     */
    private void dismissAndCancel() {
        if (this.cancelListener != null) {
            this.cancelListener.onCancel();
        }
        this.dismiss();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        this.dismissAndCancel();

    }



    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String tag = this.getClass().getSimpleName();
        Integer priority = Log.VERBOSE;
        LogBuilder.debug().withPriority(priority).withTag(tag).withMessage("onCreateDialog").log();
        // An uninitialized dialog is dismissed at once; an empty Dialog is still returned because
        // the method must return one.
        if(!initialized){
            LogBuilder.debug().withPriority(priority).withTag(tag).withMessage("illegal case.").log();
            dismiss();
            return new Dialog(getActivity());
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        if(StringUtils.isNotEmpty(title)){
            builder.setTitle(title);
        }
        LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        View view = inflater.inflate(R.layout.dialog_options_list, null);
        ListView listView = (ListView) view.findViewById(R.id.options_list);
        ItemAdapter mAdapter = new ItemAdapter();
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(this);
        listView.setDividerHeight(0);

        builder.setView(view);

        builder.setOnKeyListener(new Dialog.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Only the key-up of the back key is consumed, so the cancel callback runs once
                // there instead of through the dialog's own cancel handling as well.
                if (KeyEvent.KEYCODE_BACK == event.getKeyCode()) {
                    if (KeyEvent.ACTION_UP == event.getAction()) {
                        dismissAndCancel();
                        return true;
                    }
                }
                return false;
            }
        });
        return builder.create();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position maps straight into items because the adapter is backed by the same list.
        PickerItem item = (PickerItem) this.items.get(position);
        if (this.itemSelectListener != null) {
            this.itemSelectListener.onItemSelected(item);
        }
        this.dismiss();
    }

    public void setCancelListener(OnCancelCallback listener){
        this.cancelListener = listener;
    }

    public void setOnItemSelectListener(OnItemSelectListener listener){
        this.itemSelectListener = listener;
    }

    /**
     * Backed by the dialog's own items list, so positions here and in onItemClick refer to the
     * same elements.
     */
    private class ItemAdapter extends ArrayAdapter {

        public ItemAdapter() {
            super(ItemPickerDialog.this.getActivity(), R.layout.list_item_picker, ItemPickerDialog.this.items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View v = convertView;

            // A recycled row reuses its stored ViewHolder, so the text views are found only when a
            // row is first inflated.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) ItemPickerDialog.this.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.list_item_picker, null);
                holder = new ViewHolder();
                holder.nameView = (TextView) v.findViewById(R.id.option_name);
                holder.detailView = (TextView) v.findViewById(R.id.option_detail);
                v.setTag(holder);
            } else {
                holder = (ViewHolder) v.getTag();
            }

            PickerItem item = (PickerItem) items.get(position);
            holder.nameView.setVisibility(showNames ? View.VISIBLE : View.GONE);
            if(showNames) {
                // A label for which isNotEmpty is false is shown as an empty string.
                String label = StringUtils.isNotEmpty(item.getLabel()) ? item.getLabel() : "";
                holder.nameView.setText(label);
            }
            if( replaceEnabled ) {
                // Replaces every occurrence of the target in the subtitle; for example "090-1234"
                // with target "-" and replacement "" becomes "0901234".
                String partValue = item.getSubtitle().replace(replaceTarget, replacement);
                holder.detailView.setText(partValue);
            }else{
                holder.detailView.setText(item.getSubtitle());
            }
            return v;
        }

        private class ViewHolder {
            public TextView nameView;
            public TextView detailView;
        }

    }
    public static class PickerItem {
        private String label;
        private String subtitle;
        public PickerItem(String label, String subtitle){
            this.label = label;
            this.subtitle = subtitle;
        }
        public String getLabel(){
            return this.label;
        }
        public String getSubtitle(){
            return this.subtitle;
        }
    }
}
