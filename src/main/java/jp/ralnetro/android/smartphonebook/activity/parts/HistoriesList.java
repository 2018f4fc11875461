/*
 * Shows call-log rows from a cursor supplied by the caller and passes the tapped row's number,
 * with its dial prefix stripped, to a registered listener. setCursorAndTab builds a fresh adapter
 * when the tab changes or none exists, and otherwise swaps the new cursor into the existing
 * adapter. The adapter fills each row at once with date, call-type icon, duration and SIM account
 * name. For numbers whose presentation is allowed, it then looks up the contact's name, company,
 * department and photo on a background thread. It caches these per number and posts them to the
 * main thread only if the row still shows the same call-log entry.
 */
package jp.ralnetro.android.smartphonebook.activity.parts;

import account.model.DataRow;
import account.model.ExtendedProfileRow;
import account.model.OrganizationRow;

import app.account.UserSession;

import app.contacts.DialPrefixUtil;

import app.data.ContactsManager;

import app.log.LogBuilder;
import app.log.StringUtils;

import app.settings.SettingsStore;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import jp.ralnetro.android.smartphonebook.R;
import jp.ralnetro.android.smartphonebook.common.SPBApplication;

/**
 * Acts as its own item click listener, registered in init, so taps never need outside wiring.
 */
public class HistoriesList extends ListView implements AdapterView.OnItemClickListener
{
    public  interface NumberTapListener
    {
        void    onNumberTap(String number);
    }

    /**
     * Read by the HistoriesAdapter constructor through the outer instance, so it must be assigned
     * before any adapter is created.
     */
    private Cursor                  cursor;
    private Context                 context;
    private NumberTapListener       listener;
    /**
     * Last tab passed to setCursorAndTab; a reference comparison against it decides whether the
     * adapter is rebuilt.
     */
    private HistorySelector.Tab     tab;

    public HistoriesList(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.context = context;

        init();
    }

    private void    init()
    {
        setOnItemClickListener(this);
    }

    public  void    setCursorAndTab(Cursor cursor, HistorySelector.Tab tab)
    {
        // Assigned first because both branches below create or feed the adapter from this field.
        this.cursor = cursor;
        if (this.tab != tab)
        {
            this.tab = tab;
            // A new adapter also rereads the user prefixes and account names, which a plain cursor
            // swap would not.
            setAdapter(new HistoriesAdapter(context));
        }
        else
        {
            this.tab = tab;
            if (getAdapter() == null)
            {
                setAdapter(new HistoriesAdapter(context));
            }
            else
            {
                ((HistoriesAdapter)getAdapter()).swapCursor(this.cursor);
            }
        }
    }

    //----------------------------------------------------------
    //  AdapterView.OnItemClickListener

    @Override
    public void onItemClick(AdapterView adapterView, View view, int position, long id)
    {
        // CursorAdapter.getItem returns the cursor moved to this position, so the column read
        // below comes from the tapped row.
        Cursor  cursor  = (Cursor)getAdapter().getItem(position);
        String  number  = cursor.getString(cursor.getColumnIndexOrThrow(CallLog.Calls.NUMBER));
                // Strips the prefix with the account state fetched now, rather than the state the
                // adapter captured when it was built.
                number  = DialPrefixUtil.stripPrefix(context, number, ContactsManager.getInstance().getAccountState());

        LogBuilder.debug()
                .withPriority(android.util.Log.VERBOSE)
                .withTag("UI")
                .withMessage("List Tap")
                .withKeyValue("number", number)
                .log();

        // Without a listener, a tap is only logged.
        if (listener != null)
        {
            listener.onNumberTap(number);
        }
    }

    public  void    setOnActionListener(NumberTapListener listener)
    {
        this.listener = listener;
    }

    /**
     * Binds one call-log row per view and keeps per-number contact results in contactCache for the
     * adapter's lifetime.
     */
    public class HistoriesAdapter extends CursorAdapter
    {
        /**
         * Synchronized because each row's loader runs on its own thread and reads and writes this
         * map concurrently.
         */
        private Map                 contactCache    = Collections.synchronizedMap(new HashMap());
        /**
         * User prefixes, read once per adapter. Each loader strips at most one of them, and they
         * are also passed to the contact query.
         */
        private String[]            prefixes;
        UserSession                 settings;
        /**
         * Maps a phone-account handle id to its subscription display name; bindView looks up the
         * row's PHONE_ACCOUNT_ID here.
         */
        Map                         accountNames = new HashMap();

        public HistoriesAdapter(Context context)
        {
            // The cursor here is the outer list's field, and false turns off automatic requery.
            super(context, cursor, false);

            prefixes = SettingsStore.create(context).getUserPrefix();
            settings = ContactsManager.getInstance().getAccountState();

            accountNames = new HashMap();
            TelecomManager telecomManager = (TelecomManager) context.getSystemService(context.TELECOM_SERVICE);

            // Without READ_PHONE_STATE the map stays empty, and every row shows a blank account
            // name.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                List<PhoneAccountHandle> accounts = telecomManager.getCallCapablePhoneAccounts();

                SubscriptionManager subscriptionManager = (SubscriptionManager) context.getSystemService(context.TELEPHONY_SUBSCRIPTION_SERVICE);
                List<SubscriptionInfo> subscriptionList =     subscriptionManager.getActiveSubscriptionInfoList();

                // each account is paired with the subscription it belongs to
                for (int i = 0; i < accounts.size(); i++) {
                    // An exception for one account only skips that account, so the others can
                    // still be named.
                    try {
                        PhoneAccountHandle accountHandle = accounts.get(i);

                        PhoneAccount account = telecomManager.getPhoneAccount(accountHandle);
                        String key = account.getAccountHandle().getId();

                        SubscriptionInfo sub = findSubscription(context, account, subscriptionList);
                        // Accounts with no matching active subscription get no entry and display a
                        // blank name.
                        if (sub == null) {
                            continue;
                        }
                        String name = sub.getDisplayName().toString();

                        accountNames.put(key, name);
                    } catch (Exception e) {
                    }
                }
            }
        }

        /**
         * Returns null unless the account has SIM subscription capability. On API 30 and above,
         * the id comes from TelephonyManager. Below that, subId stays invalid, so a match relies
         * on the handle id equalling the subscription id as text (handle "2" matches subscription
         * 2) or its ICC id. The first match wins.
         */
        private SubscriptionInfo findSubscription(Context context, PhoneAccount account, List<SubscriptionInfo> subscriptionList)
        {
            if (!account.hasCapabilities(PhoneAccount.CAPABILITY_SIM_SUBSCRIPTION)) {
                return null;
            }
            PhoneAccountHandle handle = account.getAccountHandle();
            int subId = SubscriptionManager.INVALID_SUBSCRIPTION_ID;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                subId = tm.getSubscriptionId(handle);
            }
            for (SubscriptionInfo sub : subscriptionList) {
                if (sub.getSubscriptionId() == subId
                        || handle.getId().equals(String.valueOf(sub.getSubscriptionId()))
                        || handle.getId().equals(sub.getIccId())) {
                    return sub;
                }
            }
            return null;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor)
        {
            // The holder was attached in newView, so every recycled view carries one.
            ViewHolder  holder = (ViewHolder) view.getTag();

            try {
                // Resets to normal first because a recycled view may still be bold from an unread
                // missed call.
                applyNormalStyle(holder);

                int presentation = cursor.getInt(cursor.getColumnIndexOrThrow(CallLog.Calls.NUMBER_PRESENTATION));
                String number = cursor
                        .getString(cursor.getColumnIndexOrThrow(CallLog.Calls.NUMBER));
                number = DialPrefixUtil.stripPrefix(HistoriesList.this.context, number,
                        settings);
                // Cleared so a recycled row does not show the previous contact's name while the
                // loader runs.
                holder.title.setText("");

                // date
                long date = cursor.getLong(cursor.getColumnIndexOrThrow(CallLog.Calls.DATE));
                // Formats as two-digit month and day, the locale's short weekday in parentheses,
                // then 24-hour time.
                DateFormat dateFormatter = new SimpleDateFormat("MM/dd(E) HH:mm", Locale.getDefault());
                holder.date.setText(dateFormatter.format(new Date(date)));

                // type
                int     iconResId = 2131165535;

                // Only outgoing and missed change the icon; every other type keeps the initial
                // resource.
                int type = cursor.getInt(cursor.getColumnIndexOrThrow(CallLog.Calls.TYPE));

                switch (type) {
                    case CallLog.Calls.INCOMING_TYPE:
                        break;
                    case CallLog.Calls.OUTGOING_TYPE:
                        iconResId = 2131165537;
                        break;
                    case CallLog.Calls.MISSED_TYPE:
                        iconResId = 2131165536;

                        // 未読
                        String isRead = cursor.getString(cursor.getColumnIndexOrThrow(CallLog.Calls.IS_READ));
                        // Only an IS_READ value of exactly "0" makes the row bold; null or any
                        // other value leaves it normal.
                        if (isRead != null) {
                            if (isRead.equals("0")) {
                                LogBuilder.debug()
                                        .withPriority(android.util.Log.VERBOSE)
                                        .withTag("HistoriesList")
                                        .withMessage(" setStyleBold")
                                        .log();
                                applyBoldStyle(holder);
                            }
                        }
                        break;
                }
                holder.typeIcon.setImageResource(iconResId);

                // duration
                int duration = cursor.getInt(cursor.getColumnIndexOrThrow(CallLog.Calls.DURATION));
                // Seconds from the DURATION column, rendered by formatDuration.
                holder.duration.setText(formatDuration(duration));

                // account name
                String accountId = cursor.getString(cursor.getColumnIndexOrThrow(CallLog.Calls.PHONE_ACCOUNT_ID));
                LogBuilder.debug()
                        .withPriority(android.util.Log.VERBOSE)
                        .withTag("HistoriesList")
                        .withKeyValue(" account id = ", accountId)
                        .log();

                // A null id or one missing from the map yields null and a blank label.
                String accountName  = (String)accountNames.get(accountId);
                if (accountName != null) {
                    holder.accountName.setText(accountName);
                } else {
                    holder.accountName.setText("");
                }

                // Only allowed presentations trigger a contact lookup; payphone, restricted and
                // unknown show fixed text instead.
                if (CallLog.Calls.PRESENTATION_ALLOWED == presentation) {
                    // The tag must be set before ContactInfoLoader is built, because its
                    // constructor captures this id to detect later recycling.
                    Integer tagId = cursor.getInt(cursor.getColumnIndexOrThrow(CallLog.Calls._ID));
                    holder.title.setTag(tagId);

                    // Each bound row gets its own single-thread executor. shutdown still lets the
                    // submitted task finish and then ends the thread.
                    ExecutorService executorService = Executors.newSingleThreadExecutor();
                    executorService.submit(new ContactInfoLoader(holder, number));
                    executorService.shutdown();
                } else {
                    // A null tag makes any loader still pending for this view fail its id check,
                    // so it cannot overwrite this row.
                    holder.title.setTag(null);
                    holder.icon.setImageResource(2131165839);
                    // Any other presentation value leaves the title empty.
                    if (CallLog.Calls.PRESENTATION_PAYPHONE == presentation) {
                        holder.title.setText(context.getString(2131755256));
                    } else if (CallLog.Calls.PRESENTATION_RESTRICTED == presentation) {
                        holder.title.setText(context.getString(2131755263));
                    } else if (CallLog.Calls.PRESENTATION_UNKNOWN == presentation) {
                        holder.title.setText(context.getString(2131755448));
                    }
                    holder.line2.setText("");
                    holder.line3.setText("");
                }
            } catch (Exception e) {
                // Any failure while binding is only logged, so the row may stay partly filled.
                LogBuilder.error()
                        .withPriority(android.util.Log.VERBOSE)
                        .withException("Exception", e)
                        .log();
            }
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup viewGroup)
        {
            // Inflates without a parent and always uses the outer list's context.
            LayoutInflater  inflater = (LayoutInflater)HistoriesList.this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View            view     = inflater.inflate(2131427380, null);
            ViewHolder      holder = new ViewHolder();

            LinearLayout l_accountName=(LinearLayout)view.findViewById(2131231026);
            // The account-name area is shown only when the application's contact flag is set; this
            // is decided once per inflated view.
            l_accountName.setVisibility(SPBApplication.getInstance().isContactFlag() ? View.VISIBLE : View.GONE);

            holder.icon = (ImageView) view.findViewById(R.id.icon);
            holder.title = (TextView) view.findViewById(R.id.title);
            holder.line2 = (TextView) view.findViewById(R.id.line2);
            holder.line3 = (TextView) view.findViewById(R.id.line3);
            // 3つ目の数字設定がオフの場合リストに含めない。
            if (SPBApplication.getInstance().isNotLine2()) {
                // Visibility is fixed at inflation, so a setting change only affects newly
                // inflated rows.
                holder.line3.setVisibility(View.VISIBLE);
                holder.line3.setText("");
            } else {
                holder.line3.setVisibility(View.GONE);
            }

            holder.date = (TextView)view.findViewById(R.id.date);
            holder.typeIcon = (ImageView)view.findViewById(R.id.call_type_icon);
            holder.duration = (TextView)view.findViewById(R.id.duration);
            holder.accountName = (TextView)view.findViewById(R.id.accountName);

            // Stored on the view so bindView can reuse the looked-up children without searching
            // again.
            view.setTag(holder);
            return view;
        }

        //----------------------------------------------------------
        //  ViewHolder

        private class ViewHolder
        {
            private ImageView   icon;
            private TextView    title;
            private TextView    line2;
            private TextView    line3;
            private TextView    date;
            private ImageView   typeIcon;
            private TextView    duration;
            private TextView    accountName;

            public ViewHolder()
            {
            }
        }

        //----------------------------------------------------------
        //  CachedContact

        private class CachedContact
        {
            /**
             * Results for one number. A blank number produces an entry with none of these fields
             * set.
             */
            private String      displayName;
            private String      organization;
            private String      title;
            private Bitmap      photo;
        }

        /**
         * Builds hours, minutes and seconds, and shows minutes whenever hours are present. 3725
         * becomes 1時間2分5秒, 3605 becomes 1時間0分5秒, and 45 becomes 45秒.
         */
        private String  formatDuration(int duration)
        {
            StringBuilder   builder = new StringBuilder();
            int     hours           = duration / 3600;
            int     minutes  = (duration % 3600) / 60;
            int     seconds  = (duration % 3600) % 60;
            if (hours > 0)
            {
                builder.append(Integer.toString(hours));
                builder.append("時間");
            }
            if (minutes > 0 || hours > 0)
            {
                builder.append(Integer.toString(minutes));
                builder.append("分");
            }

            builder.append(Integer.toString(seconds));
            builder.append("秒");

            return builder.toString();
        }

        /**
         * Marks an unread missed call. applyNormalStyle must reset the same six views, or recycled
         * rows would stay bold.
         */
        private void    applyBoldStyle(ViewHolder holder)
        {

            holder.title.setTypeface(Typeface.DEFAULT_BOLD);
            holder.line2.setTypeface(Typeface.DEFAULT_BOLD);
            holder.line3.setTypeface(Typeface.DEFAULT_BOLD);
            holder.date.setTypeface(Typeface.DEFAULT_BOLD);
            holder.duration.setTypeface(Typeface.DEFAULT_BOLD);
            holder.accountName.setTypeface(Typeface.DEFAULT_BOLD);
        }

        private void    applyNormalStyle(ViewHolder holder)
        {
            holder.title.setTypeface(Typeface.DEFAULT);
            holder.line2.setTypeface(Typeface.DEFAULT);
            holder.line3.setTypeface(Typeface.DEFAULT);
            holder.date.setTypeface(Typeface.DEFAULT);
            holder.duration.setTypeface(Typeface.DEFAULT);
            holder.accountName.setTypeface(Typeface.DEFAULT);
        }

        /**
         * Only its run method is used, executed on the executor's thread, not as its own started
         * thread.
         */
        private class   ContactInfoLoader extends Thread
        {
            private String      number;
            private Integer     tagId;
            private ViewHolder  holder;

            public  ContactInfoLoader(ViewHolder holder, String number)
            {
                this.holder = holder;
                // Captures the call-log id in the title tag at creation so the result can be
                // matched against the view later.
                tagId       = (Integer)holder.title.getTag();
                this.number = number;
            }

            @Override
            public void run()
            {
                // The lookup uses the number as bound. A cached entry skips the contact query
                // entirely.
                CachedContact   cachedContact = (CachedContact)contactCache.get(number);
                if (cachedContact == null)
                {
                    cachedContact       = new CachedContact();
                    if (StringUtils.isNotEmpty(number))
                    {
                        String  phoneNumber = number;
                        // Removes at most one prefix: a leading "186" or "184" first, otherwise
                        // the first user prefix that matches.
                        if (phoneNumber.startsWith("186"))
                        {
                            phoneNumber = phoneNumber.replaceFirst("186", "");
                        }
                        else if (phoneNumber.startsWith("184"))
                        {
                            phoneNumber = phoneNumber.replaceFirst("184", "");
                        }
                        else
                        {
                            for (String prefix : prefixes)
                            {
                                if (phoneNumber.startsWith(prefix))
                                {
                                    // Pattern.quote makes characters such as "+" or "*" in a user
                                    // prefix match literally.
                                    phoneNumber = phoneNumber.replaceFirst(Pattern.quote(prefix), "");
                                    break;
                                }
                            }
                        }

                        // The rewrite also changes number, so the fallback display name and the
                        // cache key use the "0" form.
                        if (phoneNumber.startsWith("+81")) {
                            phoneNumber = phoneNumber.replaceFirst("\\+81", "0");
                            number = number.replaceFirst("\\+81", "0");
                        }

                        String                              name          = "";
                        String                              organization  = "";
                        String                              title         = "";

                        // The query may return null, in which case name, company, department and
                        // photo stay empty.
                        Cursor  cursor = ContactsManager.getInstance().queryRawData(phoneNumber, prefixes);
                        Bitmap  photo = null;
                        if (cursor != null)
                        {
                            while (cursor.moveToNext())
                            {
                                // Photo and name come only from the first row. The full photo is
                                // tried first, then the thumbnail.
                                if (cursor.isFirst())
                                {
                                    //  photo
                                    photo   = DataRow.readPhoto(getContext(), cursor);
                                    if (photo == null) {
                                        photo = DataRow.readThumbnail(getContext(), cursor);
                                    }
                                    //  name
                                    name    = DataRow.getDisplayName(cursor);
                                }

                                String  mimeType = DataRow.getMimeType(cursor);
                                // Keeps the first non-empty company and department among
                                // organization rows; later ones are ignored.
                                if (mimeType.equals(ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE))
                                {
                                    // read organization
                                    if (StringUtils.isNotEmpty(organization) == false)
                                    {
                                        organization  = OrganizationRow.readCompany(cursor);
                                    }
                                    // read title
                                    if (StringUtils.isNotEmpty(title) == false)
                                    {
                                        title = OrganizationRow.readDepartment(cursor);
                                    }
                                }
                                else if (mimeType.equals("vnd.android.cursor.item/vnd.smartphonebook.org") && ExtendedProfileRow.readFlag(cursor))
                                {
                                    // discard what has been read so far and keep reading
                                    photo         = null;
                                    // A flagged row of the app's own mime type clears everything
                                    // read so far, including name and photo from the first row.
                                    name          = "";
                                    organization  = "";
                                    title         = "";
                                }
                            }
                            // Closed here because the cursor is used only inside this loader.
                            cursor.close();
                        }

                        if (StringUtils.isNotEmpty(name) == false)
                        {
                            // With no contact name, the row's title shows the number itself.
                            name = number;
                        }

                        cachedContact.displayName = name;
                        cachedContact.organization = organization;
                        cachedContact.title = title;
                        cachedContact.photo = photo;
                    }

                    // Empty results are cached too, so a number with no contact is not queried
                    // again.
                    contactCache.put(number, cachedContact);
                }

                final CachedContact cached = cachedContact;

                // Views may only be changed on the main thread, so the results are posted to the
                // main looper.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The update applies only if the title tag still holds the id captured at
                        // construction. A view recycled for another entry, or retagged null, is
                        // left alone.
                        if (tagId.equals(holder.title.getTag()))
                        {
                            if (cached.photo != null)
                            {
                                holder.icon.setImageBitmap(cached.photo);
                            }
                            else
                            {
                                holder.icon.setImageResource(2131165839);
                            }
                            // An empty name leaves the title as is rather than clearing it.
                            if (StringUtils.isNotEmpty(cached.displayName))
                            {
                                holder.title.setText(cached.displayName);
                            }
                            holder.line2.setText(StringUtils.isNotEmpty(cached.organization) ? cached.organization : "");
                            holder.line3.setText(StringUtils.isNotEmpty(cached.title) ? cached.title : "");
                        }
                    }
                });
            }
        }
    }
}
