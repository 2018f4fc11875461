/*
 * Shows an expandable list of contact fields that can be added and reports the user's pick through
 * OnFieldSelectedListener. setup must run before the dialog is created, because it stores the work
 * and extended flags, the account type and the listener. buildFieldList reads those values when
 * onCreateDialog builds the FieldAdapter. A group appears only when ContactField gives a nonzero
 * limit for the current flags. A tap on a child, or on a group with no children, is mapped back to
 * a FieldType by comparing display strings, then passed to the listener, and the dialog is
 * dismissed.
 */
package app.contacts2;

import account.model.BirthdayData;
import account.model.ContactReader;
import account.model.DataReader;
import account.model.EmailData;
import account.model.RelationData;
import account.model.StructuredPostalRow;
import account.model.UrlEntry;
import account.AccountType;
import app.contact.ContactSaver.ContactField;
import app.log.LogBuilder;
import app.log.StringUtils;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.List;
import jp.ralnetro.android.smartphonebook.R;

public class ContactFieldsDialog extends DialogFragment implements ExpandableListView.OnChildClickListener, ExpandableListView.OnGroupClickListener {

    /**
     * label is the tapped type label for primary fields and null for all others.
     */
    public interface OnFieldSelectedListener {
        void onFieldSelected(FieldType fieldType, String label);
    }

    /**
     * Each constant pairs a display string with isPrimary. isPrimary marks fields whose group
     * lists type labels as children, and onChildClick passes that label to the listener only for
     * primary fields.
     */
    public enum FieldType {

        Phone(true, R.string.contactField_phone),
        Mail(true, R.string.contactField_mail),
        Event(true, R.string.contactField_event),
        Address(true, R.string.contactField_address),
        Prefix(false, R.string.contactField_prefix),
        MiddleName(false, R.string.contactField_middleName),
        Suffix(false, R.string.contactField_suffix),
        Nickname(false, R.string.contactField_nickname),
        Company(false, R.string.contactField_company),
        Department(false, R.string.contactField_department),
        Title(false, R.string.contactField_workTitle),
        WorkAssign(false, R.string.contactField_workAssign),
        WorkSkill(false, R.string.contactField_workSkill),
        WorkHistory(false, R.string.contactField_workHistory),
        Group(false, R.string.contactField_group),
        IM(true, R.string.contactField_im),
        Website(true, R.string.contactField_website),
        Relation(true, R.string.contactField_relation),
        Note(false, R.string.contactField_note),
        BloodType(false, R.string.contactField_bloodType),
        Zodiac(false, R.string.contactField_zodiac),;

        private boolean isPrimary;
        private int labelRes;

        FieldType(boolean isPrimary, int labelRes) {
            this.isPrimary = isPrimary;
            this.labelRes = labelRes;

        }

        /**
         * Compares label with the localized string of each constant in declaration order, so the
         * match depends on the current resources. Returns null for a null context, an empty label,
         * or text that matches no constant.
         */
        public static FieldType fromLabel(Context context, String label) {
            if (context != null && StringUtils.isNotEmpty(label)) {
                for (FieldType ft : FieldType.values()) {
                    if (label.equals(context.getString(ft.labelRes))) return ft;
                }
            }
            return null;
        }

    }

    /**
     * title is the displayed header and fields holds the child strings. fields stays null for
     * groups that are picked by the header alone, such as group and note.
     */
    private static class FieldGroup {
        private String title;
        private List fields;
    }

    /**
     * Serves the groups from buildFieldList, which runs once in the constructor. The flags and
     * account type from setup must therefore already be set when onCreateDialog creates it.
     */
    private class FieldAdapter extends BaseExpandableListAdapter {

        private List groups;

        public FieldAdapter() {
            groups = buildFieldList();
        }

        @Override
        public String getChild(int groupPosition, int childPosition) {
            // The child list is a raw List whose elements are read as String, as every label
            // provider and getString call in buildFieldList supplies.
            return (String) ((FieldGroup) groups.get(groupPosition)).fields.get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return (long) childPosition;
        }

        /**
         * Child rows hide the icon and show the separator, the reverse of group rows, which share
         * the same row layout.
         */
        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                // Rows are inflated without a parent and reused through convertView, so every
                // visible property is set again on each call.
                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService("layout_inflater");
                view = inflater.inflate(R.layout.ui2_contact_field_list_item, null);
            }
            ImageView img = (ImageView) view.findViewById(R.id.contact_fields_dialog_list_item_img);
            View separator = view.findViewById(R.id.contact_fields_dialog_list_item_separator);
            TextView label = (TextView) view.findViewById(R.id.contact_fields_dialog_list_item_label);
            img.setVisibility(View.INVISIBLE);
            separator.setVisibility(View.VISIBLE);
            label.setText(getChild(groupPosition, childPosition));
            return view;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Groups built without a child list report zero children instead of failing.
            if (((FieldGroup) groups.get(groupPosition)).fields == null) return 0;
            return ((FieldGroup) groups.get(groupPosition)).fields.size();
        }

        @Override
        public String getGroup(int groupPosition) {
            return ((FieldGroup) groups.get(groupPosition)).title;
        }

        @Override
        public int getGroupCount() {
            return groups.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return (long) groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService("layout_inflater");
                view = inflater.inflate(R.layout.ui2_contact_field_list_item, null);
            }
            ImageView img = (ImageView) view.findViewById(R.id.contact_fields_dialog_list_item_img);
            View separator = view.findViewById(R.id.contact_fields_dialog_list_item_separator);
            TextView label = (TextView) view.findViewById(R.id.contact_fields_dialog_list_item_label);
            // The icon appears only on groups that have children, marking them as expandable.
            img.setVisibility(getChildrenCount(groupPosition) > 0 ? View.VISIBLE : View.INVISIBLE);
            separator.setVisibility(View.GONE);
            label.setText(getGroup(groupPosition));
            return view;
        }

        /**
         * Positions double as ids, which stay stable because the groups and their lists are not
         * changed after the adapter is built.
         */
        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }

    private OnFieldSelectedListener listener;
    private FieldAdapter adapter;
    /**
     * Set by setup. When it is false, onCreateDialog closes at once, for example for an instance
     * the system recreated without setup being called.
     */
    private boolean ready = false;
    private boolean isWork;
    private boolean isExtended;
    private AccountType accountType;

    public ContactFieldsDialog() {
    }

    /**
     * Builds groups in a fixed display order: phone, mail, event, address, name, work, group, IM,
     * website, relation, note, personal. A group is added only when its ContactField limit for
     * isWork and isExtended is nonzero. Single-type groups take their children from the matching
     * model's label list.
     */
    private List buildFieldList() {
        List fields = new ArrayList();
        String title;
        FieldGroup group;
        if (ContactField.Phone.limitFor(isWork, isExtended) != 0) {
            title = getString(R.string.contactField_phone);
            group = new FieldGroup();
            group.title = title;
            group.fields = DataReader.getTypeLabels();
            fields.add(group);
        }

        if (ContactField.Mail.limitFor(isWork, isExtended) != 0) {
            title = getString(R.string.contactField_mail);
            group = new FieldGroup();
            group.title = title;
            group.fields = EmailData.getTypeLabels();
            fields.add(group);
        }

        if (ContactField.Event.limitFor(isWork, isExtended) != 0) {
            title = getString(R.string.contactField_event);
            group = new FieldGroup();
            group.title = title;
            group.fields = BirthdayData.getSelectableLabels();
            fields.add(group);
        }

        if (ContactField.Address.limitFor(isWork, isExtended) != 0) {
            title = getString(R.string.contactField_address);
            group = new FieldGroup();
            group.title = title;
            group.fields = StructuredPostalRow.getSelectableLabels();
            fields.add(group);
        }

        // The name group is shown if either name parts or nickname is allowed, and only the
        // allowed entries are added, so it always has at least one child.
        if (ContactField.Name.limitFor(isWork, isExtended) != 0 || ContactField.Nickname.limitFor(isWork, isExtended) != 0) {
            title = getString(R.string.contactFieldGroup_name);
            group = new FieldGroup();
            group.title = title;
            group.fields = new ArrayList();
            if (ContactField.Name.limitFor(isWork, isExtended) != 0) {
                group.fields.add(getString(R.string.contactField_prefix));
                group.fields.add(getString(R.string.contactField_middleName));
                group.fields.add(getString(R.string.contactField_suffix));
            }
            if (ContactField.Nickname.limitFor(isWork, isExtended) != 0) {
                group.fields.add(getString(R.string.contactField_nickname));
            }
            fields.add(group);
        }

        // Organization entries and the three original-work entries are added independently. If
        // only OriginalWork has a nonzero limit and the account type is Customer, this group is
        // added with an empty list. A tap on it then matches no FieldType and only dismisses.
        if (ContactField.Organization.limitFor(isWork, isExtended) != 0 || ContactField.OriginalWork.limitFor(isWork, isExtended) != 0) {
            title = getString(R.string.contactFieldGroup_work);
            group = new FieldGroup();
            group.title = title;
            group.fields = new ArrayList();
            if (ContactField.Organization.limitFor(isWork, isExtended) != 0) {
                group.fields.add(getString(R.string.contactField_company));
                group.fields.add(getString(R.string.contactField_department));
                group.fields.add(getString(R.string.contactField_workTitle));
            }
            if (ContactField.OriginalWork.limitFor(isWork, isExtended) != 0 && !accountType.equals(AccountType.Customer)) {
                group.fields.add(getString(R.string.contactField_workAssign));
                group.fields.add(getString(R.string.contactField_workSkill));
                group.fields.add(getString(R.string.contactField_workHistory));
            }
            fields.add(group);
        }

        // Added without a child list, so it is chosen by tapping the header itself.
        if (ContactField.Group.limitFor(isWork, isExtended) != 0) {
            title = getString(R.string.contactField_group);
            group = new FieldGroup();
            group.title = title;
            fields.add(group);
        }

        if (ContactField.IM.limitFor(isWork, isExtended) != 0) {
            title = getString(R.string.contactField_im);
            group = new FieldGroup();
            group.title = title;
            group.fields = ContactReader.getTypeLabels();
            fields.add(group);
        }

        if (ContactField.Website.limitFor(isWork, isExtended) != 0) {
            title = getString(R.string.contactField_website);
            group = new FieldGroup();
            group.title = title;
            group.fields = UrlEntry.getTypeLabels();
            fields.add(group);
        }

        if (ContactField.Relation.limitFor(isWork, isExtended) != 0) {
            title = getString(R.string.contactField_relation);
            group = new FieldGroup();
            group.title = title;
            group.fields = RelationData.getTypeLabels();
            fields.add(group);
        }

        if (ContactField.Note.limitFor(isWork, isExtended) != 0) {
            title = getString(R.string.contactField_note);
            group = new FieldGroup();
            group.title = title;
            fields.add(group);
        }

        // Blood type and zodiac are offered only when the limit is nonzero and the account type is
        // not Customer. accountType from setup must be non-null by the time this runs.
        if (ContactField.OriginalPersonal.limitFor(isWork, isExtended) != 0 && !accountType.equals(AccountType.Customer)) {
            title = getString(R.string.contactFieldGroup_personal);
            group = new FieldGroup();
            group.title = title;
            group.fields = new ArrayList();
            group.fields.add(getString(R.string.contactField_bloodType));
            group.fields.add(getString(R.string.contactField_zodiac));
            fields.add(group);
        }

        return fields;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LogBuilder.debug().withPriority(2).withTag(getClass().getSimpleName()).withMessage("onCreateDialog").log();
        if (!ready) {
            LogBuilder.debug().withPriority(2).withTag(getClass().getSimpleName()).withMessage("illegal case.").log();
            dismiss();
            return new Dialog(getActivity());
        }
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
        View view = ((LayoutInflater) getActivity().getSystemService("layout_inflater")).inflate(R.layout.ui2_contact_field_list, null);
        ExpandableListView fieldList = (ExpandableListView) view.findViewById(R.id.contact_field_list);
        adapter = new FieldAdapter();
        fieldList.setAdapter(adapter);
        // The default expand arrow is removed, and the row icon set in getGroupView marks
        // expandable groups instead. A divider height of zero leaves the child row separator as
        // the only divider.
        fieldList.setGroupIndicator(null);
        fieldList.setOnGroupClickListener(this);
        fieldList.setOnChildClickListener(this);
        fieldList.setDividerHeight(0);
        builder.setView(view);
        return builder.create();
    }

    /**
     * Stores everything buildFieldList and onChildClick read and marks the dialog ready, so call
     * it before the dialog is shown. isExtended is unboxed here.
     */
    public void setup(boolean isWork, Boolean isExtended, AccountType accountType, OnFieldSelectedListener listener) {
        this.isWork = isWork;
        this.isExtended = isExtended.booleanValue();
        this.accountType = accountType;
        this.listener = listener;
        ready = true;
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        // When the group title matches no FieldType, the child text itself is matched. That covers
        // groups whose children are field names, such as prefix, company or blood type.
        FieldType fieldType = FieldType.fromLabel(getActivity(), adapter.getGroup(groupPosition));
        if (fieldType == null) fieldType = FieldType.fromLabel(getActivity(), adapter.getChild(groupPosition, childPosition));
        String label = null;
        // Primary fields keep the tapped type label, for example a phone type. Other fields pass
        // null because the child was the field itself.
        if (fieldType.isPrimary) label = adapter.getChild(groupPosition, childPosition);
        LogBuilder logBuilder = LogBuilder.debug().withPriority(2).withTag("UI").withKeyValue("select child", fieldType.toString());
        if (fieldType.isPrimary) logBuilder.withKeyValue("label", label);
        logBuilder.log();
        if (listener != null) listener.onFieldSelected(fieldType, fieldType.isPrimary ? label : null);
        dismiss();
        return false;
    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        // Groups with children return false without dismissing, so the list expands or collapses
        // normally.
        if (adapter.getChildrenCount(groupPosition) > 0) return false;

        // Childless groups are fields on their own, so the header text is matched. If it matches
        // nothing, the dialog is still dismissed but the listener is not called.
        FieldType fieldType = FieldType.fromLabel(getActivity(), adapter.getGroup(groupPosition));
        if (listener != null && fieldType != null) {
            LogBuilder.debug().withPriority(2).withTag("UI").withKeyValue("select group", fieldType.toString()).log();
            listener.onFieldSelected(fieldType, null);
        }
        dismiss();
        return false;
    }
}
