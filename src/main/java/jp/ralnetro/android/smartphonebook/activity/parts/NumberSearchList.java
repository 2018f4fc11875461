/*
 * Shows contacts for reverse number lookup from a cursor the caller supplies, and reports a tapped
 * row's phone number through OnNumberSelectListener. NumberCursorAdapter fills each row's name and
 * number right away, then loads a reading from the contact's organization rows on a background
 * executor. Readings are cached per contact id in threadCache and posted to the main thread only
 * if the row still shows the same contact. setAdapter(Cursor) must be called first, because the
 * adapter reads the cursor field when it is constructed.
 */
package jp.ralnetro.android.smartphonebook.activity.parts;

import account.model.DataReader;
import account.model.DataRow;
import account.model.OrganizationRow;

import app.data.ContactsManager;
import app.log.LogBuilder;
import app.log.StringUtils;

import jp.ralnetro.android.smartphonebook.R;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 逆引き用の連絡先一覧
 */
public class NumberSearchList extends ListView implements AdapterView.OnItemClickListener {
	/** Context */
	private Context context;

	/** Cursor */
	private Cursor cursor;

	/** イベント発行する際使用するリスナー */
	private OnNumberSelectListener listener;

	/**
	 * コンストラクタ
	 * @param context コンテキスト
	 * @param attributeSet アトリビュートセット
	 */
	public NumberSearchList(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		this.context = context;
		// The list registers itself as its own item click listener.
		this.initListeners();
	}

	/**
	 * リスナー系の初期化を行う。
	 */
	private void initListeners() {
		this.setOnItemClickListener(this);
	}

	/**
	 * 連絡先の見出しのクリック時に起動される。
	 * @param parent 親の行
	 * @param v 見出し部分にタッチされたView
	 * @param position 見出し部分の位置
	 * @param id rowId
	 */
	@Override
	public void onItemClick(AdapterView parent, View v, int position, long id) {
		// A CursorAdapter's getItem returns the cursor moved to that position, so the number comes
		// from the tapped row.
		Object object = this.getAdapter().getItem(position);
		Cursor cursor = (Cursor) object;
		String number = DataReader.getNumber(cursor);
    LogBuilder.debug().withPriority(Log.VERBOSE).withTag("UI").withMessage("List Tap").withKeyValue("number", number).log();
		if(this.listener != null) {
			this.listener.onNumberSelected(number);
		}
	}

	/**
	 * リストの連絡先一覧のAdapterをセットする。
	 * @param cursor
	 */
	public void setAdapter(Cursor cursor) {
		// The cursor must be stored before the adapter is built, since NumberCursorAdapter's
		// constructor reads this field. The next line calls ListView's setAdapter(ListAdapter)
		// overload.
		this.cursor = cursor;
		this.setAdapter(new NumberCursorAdapter(context));
	}

	/**
	 * リストの連絡先選択時にイベントを発行する際使用するリスナーを設定する。
	 * @param listener リスナー
	 */
	public void setOnActionListener(OnNumberSelectListener listener) {
		this.listener = listener;
	}

	/**
	 * 連絡先をタップした時に起動するリスナー
	 */
	public interface OnNumberSelectListener {
		void onNumberSelected(String number);
	}

	/**
	 * 連絡先一覧のCursorAdapter
	 */
	public class NumberCursorAdapter extends CursorAdapter {
		private SparseArray threadCache = new SparseArray();

    /**
     * コンストラクタ
     *
     * @param context コンテキスト
     */
    public NumberCursorAdapter(Context context) {
			// Passing false turns off automatic requery; the adapter only shows the cursor it was
			// given.
			super(context, NumberSearchList.this.cursor, false);
		}

		/**
		 * 連絡先一覧の行を生成する。
		 * @param context コンテキスト
		 * @param cursor カーソル
		 * @param viewgroup views
		 */
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup viewgroup) {
			LayoutInflater inflater = (LayoutInflater)NumberSearchList.this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View inflated = inflater.inflate(R.layout.contacts_row, null);
			// The holder is stored in the row's tag so bindView can reach the three text views
			// without searching for them again.
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.nameView = (TextView)inflated.findViewById(R.id.contacts_name);
			viewHolder.readingView = (TextView)inflated.findViewById(R.id.contacts_reading);
			viewHolder.numberView = (TextView)inflated.findViewById(R.id.contacts_number);
			inflated.setTag(viewHolder);
			return inflated;
		}

		/**
		 * 連絡先一覧の行の表示を設定する。
		 * @param view view
		 * @param context コンテキスト
		 * @param cursor カーソル
		 */
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			ViewHolder viewHolder = (ViewHolder) view.getTag();
			try {
				// (1) 名前の設定を行う。
				String name = DataRow.getDisplayName(cursor);
				// (2) 電話番号の設定を行う。
				String numberText = DataReader.getNumber(cursor);
				// (3) 表示の更新を行う。
				viewHolder.nameView.setText(StringUtils.isNotEmpty(name)? name : "");
				// Empty or missing values are shown as blank text, and punctuation is stripped
				// from the number before display.
				viewHolder.numberView.setText(StringUtils.isNotEmpty(numberText)? StringUtils.stripPunctuation(numberText): "");
				// (4) ふりがなの設定は別スレッドを起動して行う。
				Integer contactId = DataRow.getContactId(cursor);
				// The contact id goes into the name view's tag before the loader starts. The
				// loader reads it in its constructor and compares it again before writing, so a
				// row recycled for another contact does not get a stale reading.
				viewHolder.nameView.setTag(contactId);
				// Each bind creates its own single-thread executor. shutdown lets the submitted
				// task finish and then lets the thread end. ReadingLoaderThread is only used here
				// as a Runnable.
				ExecutorService es = Executors.newSingleThreadExecutor();
				es.submit(new ReadingLoaderThread(viewHolder, name, numberText));
				es.shutdown();
			} catch (IllegalArgumentException e) {
        // If a column cannot be read, the exception is logged and the row keeps whatever was
        // already set.
        LogBuilder.error().withPriority(Log.VERBOSE).withException("IllegalArgumentException", e).log();
			}
		}

		/**
		 * 連絡先一覧の画面表示にかかわる部分を保持するクラス
		 */
		private class ViewHolder
		{
			private TextView nameView;
			private TextView readingView;
			private TextView numberView;
		}

		/**
		 * 連絡先一覧のふりがなを読み込むスレッド
		 */
		private class ReadingLoaderThread extends Thread {
			private String name;
			private String number;
			private ViewHolder holder;
			private Integer contactId;
			public ReadingLoaderThread(ViewHolder holder, String name, String number) {
				this.holder = holder;
				this.name = name;
				this.number = number;
				// This runs in the constructor, on the binding thread, so it captures the id the
				// row had at bind time.
				this.contactId = (Integer) this.holder.nameView.getTag();
			}
			@Override
			public void run() {
				CachedEntry cachedEntry;
				// The whole lookup and fill happen under the lock, so two loaders for the same
				// contact query it only once. Loaders for different contacts also wait for each
				// other.
				synchronized (threadCache) {
					cachedEntry = (CachedEntry) threadCache.get(this.contactId);
					if(cachedEntry == null) {
						cachedEntry = new CachedEntry();
						cachedEntry.name = this.name;
						cachedEntry.numberText = this.number;
						// ふりがなの設定
						ContactsManager contactsManager = ContactsManager.getInstance();
						Cursor cursor = contactsManager.getOrganizationRows(this.contactId);
						if(cursor != null) {
							String reading;
							// The first non-empty company value wins. Rows that throw
							// IllegalArgumentException are logged and skipped.
							while(cursor.moveToNext()) {
								try {
									reading = OrganizationRow.readCompany(cursor);
									if (StringUtils.isNotEmpty(reading)) {
										cachedEntry.reading = reading;
										break;
									}
								} catch (IllegalArgumentException e) {
	                LogBuilder.error().withPriority(Log.VERBOSE).withException("IllegalArgumentException", e).log();
								}
							}
							cursor.close();
						}
						// An entry is cached even when no reading was found, so that contact is
						// not queried again.
						threadCache.append(this.contactId, cachedEntry);
					}
				}
				// UI Threadの更新
				Handler handler = new Handler(Looper.getMainLooper());
				final CachedEntry finalCachedEntry = cachedEntry;
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Writes the reading only if the row still holds the same contact id;
						// otherwise the row has been rebound and the result is dropped.
						if (ReadingLoaderThread.this.contactId.equals(ReadingLoaderThread.this.holder.nameView.getTag())) {
							ReadingLoaderThread.this.holder.readingView.setText(StringUtils.isNotEmpty(finalCachedEntry.reading)? finalCachedEntry.reading : "");
						}
					}
				});
			}
		}

    /**
     * スレッド間のやり取りに使用するデータクラス
     */
    private class CachedEntry {
      private String name;
      private String reading;
      private String numberText;
    }

  }

}
