/*
 * Extends ArrayAdapter to draw each label with the icon at the same position of a parallel list.
 */
package ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Rows of the SIM choice dialog: each phone account's label with its icon on the left. A null
 * icon shows the label alone.
 */
public class SimAdapter extends ArrayAdapter<String> {
    private final List<Drawable> icons;

    public SimAdapter(Context context, List<String> labels, List<Drawable> icons) {
        super(context, android.R.layout.select_dialog_item, android.R.id.text1, labels);
        this.icons = icons;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        TextView textView = (TextView) view.findViewById(android.R.id.text1);
        // icons must hold at least as many entries as labels, because it is indexed by row
        // position.
        Drawable icon = icons.get(position);
        if (icon != null) {
            // For example, a 32px text size gives a 48px square icon.
            int size = (int) (textView.getTextSize() * 1.5f);
            icon.setBounds(0, 0, size, size);
        }
        // Set even when null, which clears an icon left on a recycled row view.
        textView.setCompoundDrawables(icon, null, null, null);
        textView.setCompoundDrawablePadding(icon != null ? textView.getPaddingLeft() : 0);
        return view;
    }
}
