/*
 * Shows three image-button tabs for all, outgoing and incoming history, inflated from a layout.
 * Each Tab constant links a button view id to a label whose resource gives that button's
 * background. The first constant starts selected. Clicking a different tab moves the selected
 * state, updates currentTab and notifies the listener, while clicking the current tab does
 * nothing. refreshBackgrounds reapplies every background from the labels.
 */
package jp.ralnetro.android.smartphonebook.activity.parts;

import app.contacts.ButtonLabels;

import app.log.LogBuilder;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import jp.ralnetro.android.smartphonebook.R;

public class HistorySelector extends LinearLayout implements View.OnClickListener
{
    public  interface TabSelectListener
    {
        public  void    onTabSelected(Tab tab);
    }

    public  enum Tab
    {
        ALL(R.id.history_all_btn, ButtonLabels.ButtonLabel.HISTORY_ALL_BTN),
        OUT_GOING(R.id.history_out_going_btn, ButtonLabels.ButtonLabel.HISTORY_OUT_GOING_BTN),
        IN_COMING(R.id.history_in_coming_btn, ButtonLabels.ButtonLabel.HISTORY_IN_COMING_BTN);

        private int     buttonId;
        private ButtonLabels.ButtonLabel label;

        private Tab(int buttonId, ButtonLabels.ButtonLabel label)
        {
            this.buttonId = buttonId;
            this.label    = label;
        }

        /**
         * A linear search over the constants that returns null for an id that belongs to no tab.
         */
        public static Tab   fromButtonId(int buttonId)
        {
            for (Tab tab : Tab.values())
            {
                if (tab.getButtonId() == buttonId)
                {
                    return tab;
                }
            }
            return null;
        }

        /**
         * Read from the label on each call, so refreshBackgrounds picks up whatever resource the
         * label reports now.
         */
        public  int getBackgroundResource()
        {
            return label.getResourceId();
        }

        public  int getButtonId()
        {
            return buttonId;
        }
    }

    private Context             context;
    private TabSelectListener   listener;
    /**
     * Set in init to the first constant, so onClick can deselect it without a null check.
     */
    private Tab                 currentTab;

    public HistorySelector(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.context    = context;

        init();
    }

    private void init()
    {
        LayoutInflater  inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.history_selector, this);

        // the first tab starts selected
        boolean         selected = true;
        // Iterates in declaration order, so ALL is selected. The listener is not called for this
        // initial selection.
        for(Tab tab : Tab.values())
        {
            ImageButton     button   = (ImageButton)findViewById(tab.getButtonId());

            button.setBackgroundResource(tab.getBackgroundResource());
            button.setOnClickListener(this);

            if (selected)
            {
                button.setSelected(selected);
                currentTab  = tab;
                selected    = false;
            }
        }
    }

    public  void    refreshBackgrounds()
    {
        for(Tab tab : Tab.values())
        {
            ImageButton     button   = (ImageButton)findViewById(tab.getButtonId());
            button.setBackgroundResource(tab.getBackgroundResource());
        }
    }

    public Tab  getCurrentTab()
    {
        return currentTab;
    }


    @Override
    public void onClick(View v)
    {
        Tab             selected    = Tab.fromButtonId(v.getId());
        // Null when the clicked view is not one of the tab buttons.
        if (selected != null)
        {
            if (!selected.equals(currentTab))
            {
                LogBuilder.debug()
                        .withPriority(android.util.Log.VERBOSE)
                        .withTag("UI")
                        .withMessage("select history tab")
                        .withKeyValue("tab", selected.toString())
                        .log();

                // The old button is deselected before the new one is selected, so only one tab
                // shows as selected.
                findViewById(currentTab.getButtonId()).setSelected(false);
                findViewById(selected.getButtonId()).setSelected(true);

                currentTab  = selected;

                if (listener != null)
                {
                    listener.onTabSelected(selected);
                }
            }
        }
    }

    public  void    setOnTabSelectListener(TabSelectListener listener)
    {
        this.listener = listener;
    }
}
