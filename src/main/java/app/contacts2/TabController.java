/*
 * Drives a Material TabLayout for four tabs (contacts, groups, history, dialer), mapping each
 * layout tab to a Tab constant through the string key stored as its tag. setMode(2) registers the
 * selection listener and fills the tabs. After that, selection changes are reported to TabListener
 * and tracked in currentTab. Rebuilding, selecting, group removal, icon refresh and showNormalTabs
 * act only in mode 2. The badge helpers, selectFirstTab and styleDividers work in any mode.
 */
package app.contacts2;

import app.contacts.ButtonLabels.ButtonLabel;
import app.log.LogBuilder;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.material.tabs.TabLayout;
import jp.ralnetro.android.smartphonebook.R;

public class TabController {

    // -- attributes --
    private Context context;
    private TabLayout tabLayout;
    private TabListener listener;
    /**
     * Only the value 2 enables tab building and selection handling.
     */
    private int mode = 0;
    /**
     * Last selected tab other than the dialer. It is null until the first selection callback.
     */
    private Tab currentTab;
    // -- interface --
    public interface TabListener {
        void onTabChanged(Tab tab);
    }

    // -- enum --
    public enum Tab {

        CONTACTS("contacts", ButtonLabel.TAB_CONTACTS_BTN),
        GROUPS("groups", ButtonLabel.TAB_GROUPS_BTN),
        HISTORIES("history", ButtonLabel.TAB_HISTORY_BTN),
        DIALER("dialer", ButtonLabel.TAB_DIALER_BTN);

        private String key;
        private ButtonLabel buttonId;

        Tab(String key, ButtonLabel buttonId) {
            this.key = key;
            this.buttonId = buttonId;
        }

        /**
         * Returns null for a key that matches no constant, including null.
         */
        public static Tab fromKey(String key) {
            for (Tab tab : Tab.values()) {
                if (tab.key.equals(key)) return tab;
            }
            return null;
        }

        public String getKey() {
            return key;
        }

        /**
         *
         * @return drawableId
         */
        public int getIconRes() {
            // A null buttonId, or a NullPointerException inside getResourceId, yields -1 instead
            // of a drawable id.
            try {
                return buttonId.getResourceId();
            } catch (NullPointerException npe) {
                // iconResが定義されていない場合、nullptrexを吐く.
            }
            return -1;
        }

        /**
         * Every branch returns true, so populateTabs and rebuildTabs add all four tabs.
         */
        public boolean isEnabled() {
            switch (this) {
                case DIALER:
                    return true;
                case HISTORIES:
                    return true;
                case CONTACTS:
                    return true;
                case GROUPS:
                    return true;
            }
            return true;
        }

    }

    /**
     * TabControllerコンストラクタ.
     * @param context コンテキスト
     * @param listener TabListener
     * @param tabLayout TabLayout
     */
    public TabController(Context context, TabListener listener, TabLayout tabLayout){
        this.context = context;
        this.listener = listener;
        this.tabLayout = tabLayout;
    }

    /**
     * Adds one tab per enabled constant in enum order, tagged with its key. It does nothing if the
     * layout already has tabs, and a tab that fails to build is skipped without notice.
     */
    private void populateTabs() {
        if(tabLayout.getTabCount() > 0) {
            LogBuilder.debug().withPriority(2).withTag("UI").withMessage("seTabs GUARD").log();
            return;
        }
        for (Tab tab : Tab.values()) {
            if (tab.isEnabled()) {
                try {
                    tabLayout.addTab(tabLayout.newTab().setTag(tab.getKey())
                            .setIcon(tab.getIconRes()));
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Unlike populateTabs, clears existing tabs first, so it restores the full set after
     * removeGroupsTab.
     */
    public void rebuildTabs(){
        if( mode == 2) {
            tabLayout.removeAllTabs();
            for (Tab tab : Tab.values()) {
                if (tab.isEnabled()) {
                    tabLayout.addTab(tabLayout.newTab().setTag(tab.getKey())
                            .setIcon(tab.getIconRes()));
                }
            }
        }
    }

    /**
     * Clears all badges, then badges the history tab if it sits at index 1 or 2. Those are its
     * positions without and with the groups tab: contacts 0, groups 1, history 2, or contacts 0,
     * history 1.
     */
    public void resetTabSelection() {
        int tabCount = tabLayout.getTabCount();

        for(int index=0; index<tabCount; index++) {
            TabLayout.Tab tab = tabLayout.getTabAt(index);
            if(tab != null) tab.removeBadge();
        }

        // インデックス1のタブが履歴タブの場合
        TabLayout.Tab centerTab = tabLayout.getTabAt(1);
        if (centerTab != null && Tab.fromKey((String) centerTab.getTag())
                .equals(Tab.HISTORIES)) {
            centerTab.getOrCreateBadge();
        }

        // インデックス2のタブが履歴タブの場合
        TabLayout.Tab rightTab = tabLayout.getTabAt(2);
        if (rightTab != null && Tab.fromKey((String) rightTab.getTag())
                .equals(Tab.HISTORIES)) {
            rightTab.getOrCreateBadge();
        }
    }

    public Tab getCurrentTab(){
        return this.currentTab;
    }

    /**
     * インデックス1がグループタブであれば削除する.
     */
    public void removeGroupsTab(){
        // Removes index 1 only when it holds the groups tab, so a second call removes nothing
        // more. Tabs must already exist, because getTabAt(1) is dereferenced directly.
        if (mode == 2 && Tab.fromKey((String) tabLayout.getTabAt(1).getTag())
                .equals(Tab.GROUPS)) {
            tabLayout.removeTabAt(1);
        }
    }

    public void deselectAllTabs(){
        int tabCount = tabLayout.getTabCount();

        for(int index=0; index<tabCount; index++) {
            TabLayout.Tab tab = tabLayout.getTabAt(index);
            if(tab != null) tab.removeBadge();
        }


    }

    /**
     * 指定されたタブを選択する.
     * @param tab タブ
     */
    public void selectTab(Tab tab) {
        // Selects the first tab whose tag maps to the given constant. It does nothing for null,
        // outside mode 2, or when that tab is absent.
        if (tab != null && mode == 2) {
            for (int i = 0; i < tabLayout.getTabCount(); i++) {
                if (tab.equals(Tab.fromKey((String) tabLayout.getTabAt(i)
                        .getTag()))) {
                    tabLayout.getTabAt(i).select();

                    return;
                }
            }

        }
    }

    /**
     * 先頭タブを選択する.
     */
    public void selectFirstTab(){
        tabLayout.getTabAt(0).select();
    }

    /**
     * タブリスナーを再設定する。
     * @param listener TabListener
     */
    public void setListener(TabListener listener){
        this.listener = listener;
    }

    /**
     * 現在のモードを設定する.
     * @param mode モード
     */
    public void setMode(int mode) {
        // The listener is attached before populateTabs, so any selection the TabLayout makes while
        // tabs are added reaches it. mode is assigned only afterwards.
        if (mode == 2) {

            tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabReselected(TabLayout.Tab tab) {

                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {

                }

                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    Tab current = Tab.fromKey((String) tab.getTag());

                    // A repeat selection of currentTab, or a tag with no matching constant, is
                    // ignored. Otherwise the listener hears about the change before currentTab is
                    // updated.
                    if (current != null && (currentTab == null || !currentTab.equals(current))) {
                        LogBuilder.debug().withPriority(2).withTag("UI").withKeyValue("select tab", (String)tab.getTag()).log();

                        if (listener != null) listener.onTabChanged(current);

                        // ダイアラーはcurrentタブとして処理しない.
                        if (!current.equals(Tab.DIALER)) {
                            currentTab = current;
                        } else {
                            // ダイアラーの場合currentTabを再度選択する.
                            for (int i = 0; i < tabLayout.getTabCount(); i++) {
                                if (currentTab.getKey().equals(tabLayout.getTabAt(i).getTag())) {
                                    int index = i;
                                    // Posting to the main looper defers the reselect until this
                                    // callback has returned. When the reselect runs, onTabSelected
                                    // sees currentTab again and does nothing.
                                    Handler handler = new Handler(Looper.getMainLooper());
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            tabLayout.getTabAt(index).select();
                                        }
                                    });

                                }
                            }
                        }
                    }
                }
            });

            populateTabs();
        }
        this.mode = mode;

    }

    // The names MainActivity calls these steps by.

    /** Brings the groups tab back after showWebViewTabs; the current tab stays selected. */
    public void showNormalTabs() {
        // A tab count below the number of constants means a tab was removed. For example, with
        // groups removed three tabs remain, so all four are rebuilt and the saved tab is selected
        // again. The current tab is captured before rebuilding so it is restored even if
        // rebuilding changes the selection.
        if (mode == 2 && tabLayout.getTabCount() < Tab.values().length) {
            Tab current = currentTab;
            rebuildTabs();
            selectTab(current);
        }
    }

    public void styleDividers(){
        // The first child is used as the tab strip only when it is a LinearLayout. Otherwise no
        // dividers are set.
        View viewGroup = tabLayout.getChildAt(0);
        LinearLayout slidingTabStrip = null;
        if (viewGroup instanceof LinearLayout) {
            slidingTabStrip = (LinearLayout) viewGroup;
        }


        if(slidingTabStrip != null) {
            slidingTabStrip.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
            GradientDrawable drawable = new GradientDrawable();
            drawable.setColor(context.getColor(R.color.gray));
            // Dividers are a 3 by 1 pixel gray shape between tabs, inset by 20 pixels of padding.
            drawable.setSize(3, 1);
            slidingTabStrip.setDividerPadding(20);
            slidingTabStrip.setDividerDrawable(drawable);
        }
    }

    public void updateTabIcons(){
        // Refreshes each tab's icon from the constant its tag maps to, only in mode 2.
        if(mode == 2) {
            for(int i=0;i<tabLayout.getTabCount(); i++) {
                TabLayout.Tab tab = tabLayout.getTabAt(i);
                tab.setIcon(Tab.fromKey((String)tab.getTag()).getIconRes());
            }
        }
    }
}
