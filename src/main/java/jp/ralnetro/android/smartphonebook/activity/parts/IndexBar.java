/*
 * Draws a horizontal contact index: a favourite button, one button per row of indexTable showing
 * that row's first character, and a search button. Clicks and long presses update the shared
 * selection state (favoriteSelected, currentIndex) and report each change to an
 * OnIndexSelectListener. A long press on a multi-character row opens a popup listing the row's
 * characters; a Timer closes it after 5 seconds, and bar scrolling is blocked while it is open.
 * Every button is found again by its tag, which is kept equal to its displayed kana, so text and
 * tag must always change together.
 */
package jp.ralnetro.android.smartphonebook.activity.parts;

import app.contacts.ButtonLabels;

import app.log.LogBuilder;
import app.log.StringUtils;

import jp.ralnetro.android.smartphonebook.R;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.xmlpull.v1.XmlPullParserException;

/**
 * インデックスバー
 */
public class IndexBar extends LinearLayout implements View.OnClickListener, View.OnLongClickListener, PopupWindow.OnDismissListener {
	/** インデックス選択イベントリスナー */
	public interface OnIndexSelectListener {
		/** お気に入りの選択イベント */
		public void onFavoriteSelected();

		/** お気に入り状態の解除 */
		public void onFavoriteCleared();

		/** 検索の選択イベント */
		public void onSearchSelected();

		/** インデックス選択イベント */
		public void onIndexSelected(StringUtils.KanaCharClass index);
	}

  /**
   * Rows of index characters: kana rows, then Latin letter groups, then a single MARK row.
   * findRowIndex compares enum ordinals against each row's first entry, so it relies on the
   * KanaCharClass constants being declared in the same order as this table.
   */
  private final static StringUtils.KanaCharClass[][] indexTable = {
      {
        StringUtils.KanaCharClass.JP_A,
        StringUtils.KanaCharClass.JP_I,
        StringUtils.KanaCharClass.JP_U,
        StringUtils.KanaCharClass.JP_E,
        StringUtils.KanaCharClass.JP_O
      },
      {
        StringUtils.KanaCharClass.JP_KA,
        StringUtils.KanaCharClass.JP_KI,
        StringUtils.KanaCharClass.JP_KU,
        StringUtils.KanaCharClass.JP_KE,
        StringUtils.KanaCharClass.JP_KO
      },
      {
        StringUtils.KanaCharClass.JP_SA,
        StringUtils.KanaCharClass.JP_SHI,
        StringUtils.KanaCharClass.JP_SU,
        StringUtils.KanaCharClass.JP_SE,
        StringUtils.KanaCharClass.JP_SO
      },
      {
        StringUtils.KanaCharClass.JP_TA,
        StringUtils.KanaCharClass.JP_CHI,
        StringUtils.KanaCharClass.JP_TSU,
        StringUtils.KanaCharClass.JP_TE,
        StringUtils.KanaCharClass.JP_TO
      },
      {
        StringUtils.KanaCharClass.JP_NA,
        StringUtils.KanaCharClass.JP_NI,
        StringUtils.KanaCharClass.JP_NU,
        StringUtils.KanaCharClass.JP_NE,
        StringUtils.KanaCharClass.JP_NO
      },
      {
        StringUtils.KanaCharClass.JP_HA,
        StringUtils.KanaCharClass.JP_HI,
        StringUtils.KanaCharClass.JP_FU,
        StringUtils.KanaCharClass.JP_HE,
        StringUtils.KanaCharClass.JP_HO
      },
      {
        StringUtils.KanaCharClass.JP_MA,
        StringUtils.KanaCharClass.JP_MI,
        StringUtils.KanaCharClass.JP_MU,
        StringUtils.KanaCharClass.JP_ME,
        StringUtils.KanaCharClass.JP_MO
      },
      {
        StringUtils.KanaCharClass.JP_YA,
        StringUtils.KanaCharClass.JP_YU,
        StringUtils.KanaCharClass.JP_YO
      },
      {
        StringUtils.KanaCharClass.JP_RA,
        StringUtils.KanaCharClass.JP_RI,
        StringUtils.KanaCharClass.JP_RU,
        StringUtils.KanaCharClass.JP_RE,
        StringUtils.KanaCharClass.JP_RO
      },
      {
        StringUtils.KanaCharClass.JP_WA,
        StringUtils.KanaCharClass.JP_WO,
        StringUtils.KanaCharClass.JP_N
      },
      {
        StringUtils.KanaCharClass.EN_A,
        StringUtils.KanaCharClass.EN_B,
        StringUtils.KanaCharClass.EN_C
      },
      {
        StringUtils.KanaCharClass.EN_D,
        StringUtils.KanaCharClass.EN_E,
        StringUtils.KanaCharClass.EN_F
      },
      {
        StringUtils.KanaCharClass.EN_G,
        StringUtils.KanaCharClass.EN_H,
        StringUtils.KanaCharClass.EN_I
      },
      {
        StringUtils.KanaCharClass.EN_J,
        StringUtils.KanaCharClass.EN_K,
        StringUtils.KanaCharClass.EN_L
      },
      {
        StringUtils.KanaCharClass.EN_M,
        StringUtils.KanaCharClass.EN_N,
        StringUtils.KanaCharClass.EN_O
      },
      {
        StringUtils.KanaCharClass.EN_P,
        StringUtils.KanaCharClass.EN_Q,
        StringUtils.KanaCharClass.EN_R,
        StringUtils.KanaCharClass.EN_S
      },
      {
        StringUtils.KanaCharClass.EN_T,
        StringUtils.KanaCharClass.EN_U,
        StringUtils.KanaCharClass.EN_V
      },
      {
        StringUtils.KanaCharClass.EN_W,
        StringUtils.KanaCharClass.EN_X,
        StringUtils.KanaCharClass.EN_Y,
        StringUtils.KanaCharClass.EN_Z
      },
      {
        StringUtils.KanaCharClass.MARK
      }
  };

	/** Context */
	private Context context;

	/** イベントを発行する側のリスナー */
	private IndexBar.OnIndexSelectListener listener;

	/** お気に入りが選択されているかどうか */
	private Boolean favoriteSelected;

	/** 現在選択されているインデックス */
	private StringUtils.KanaCharClass currentIndex;

	/** 検索ボタン */
	private ImageButton searchButton;

	/** UIスレッドで処理を行うためのハンドラ */
	private Handler handler;

	/** サブインデックス用のポップアップウィンドウ */
	private PopupWindow subIndexPopup;

	/** サブインデックスの表示を非表示にするタイマー */
	private Timer dismissTimer;

	/** 検索ボタンが使用できるかどうか */
	private Boolean searchEnabled;

	/** お気に入りボタンが使用できるかどうか */
	private Boolean favoriteEnabled;

	/**
	 * コンストラクタ
	 * @param context
	 * @param attributeSet
	 */
	public IndexBar(Context context, AttributeSet attributeSet) {
		// The constructor builds the whole bar through initState, so every button exists once
		// construction finishes.
		super(context, attributeSet);
		// Kept for the orientation lookup in buildIndexBar and the popup background in
		// showSubIndexPopup.
		this.context = context;
		this.initState();
	}

  /**
   * 指定文字が属する行のインデックスを取得する。
   *
   * @param kcc 指定文字
   * @return インデックス
   */
  private int findRowIndex(StringUtils.KanaCharClass kcc) {
    // Starts at the last row, so any value at or after that row's first entry maps to it. The loop
    // stops at the first row whose head comes after kcc and returns the row before it. For
    // example, JP_KI is below JP_SA at i = 2, which gives row 1 (the KA row); anything before
    // JP_KA gives row 0.
    int index = indexTable.length - 1;
    for (int i = 1; i < indexTable.length; i++) {
      if (kcc.ordinal() < indexTable[i][0].ordinal()) {
        index = i - 1;
        break;
      }
    }
    return index;
  }

	/**
	 * インデックスバーを画面上に生成する。
	 */
	private void buildIndexBar() {
		// Clears the previous views so that repeated rebuilds from initState or clearSelection do
		// not stack copies of the layout.
		this.removeAllViews();
		// インデックスバーの土台となるLayoutの生成
		LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with this as the root attaches the layout to the bar itself.
		View inflated = inflater.inflate(R.layout.indexbar, this);

		// インデックスバーを動的に生成していく
		LinearLayout linearLayout_IndexScroller = (LinearLayout) inflated.findViewById(R.id.index_scroller);
		// In portrait each button is a fixed square. In landscape it gets width 0 with weight 1,
		// so the buttons share the bar's width equally at a fixed height.
		ViewGroup.LayoutParams indexLpMatchParent = this.getButtonLayoutParams();
		LinearLayout.LayoutParams indexLp = new LinearLayout.LayoutParams(0, this.getResources().getDimensionPixelSize(R.dimen.indexbar_button_size), 1);
		int orientation =  this.context.getResources().getConfiguration().orientation;

		// お気に入り用のボタンを生成する。
		ImageButton imageButtonFavorite = new ImageButton(this.getContext());
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			imageButtonFavorite.setLayoutParams(indexLpMatchParent);
		} else {
			imageButtonFavorite.setLayoutParams(indexLp);
		}
		imageButtonFavorite.setBackgroundResource(ButtonLabels.ButtonLabel.INDEX_FAVORITE_BTN.getResourceId());
		if (this.favoriteSelected) {
			imageButtonFavorite.setSelected(true);
		}
		if (!this.favoriteEnabled) {
			imageButtonFavorite.setVisibility(View.GONE);
		}
		// onClick and the other handlers identify this button by this tag and find it again with
		// findViewWithTag.
		imageButtonFavorite.setTag("FAVORITE");
		imageButtonFavorite.setOnClickListener(this);
		linearLayout_IndexScroller.addView(imageButtonFavorite);

		// テキスト色のステートリストを取得する。
		ColorStateList textColorStateList = this.getButtonTextColor();

		// 選択状態とするインデックスをに含まれる文字を取得する。
		StringUtils.KanaCharClass selectedIndex = null;
		if (this.currentIndex != null) {
			// A rebuilt row button always shows its row's head, so the head is what gets marked
			// selected, even when currentIndex is a later character in that row.
			selectedIndex = indexTable[this.findRowIndex(this.currentIndex)][0];
		}

		// 各インデックスのボタンを生成する。
		for (StringUtils.KanaCharClass[] kanaRow : indexTable) {
			Button button = new Button(this.getContext());
			if (orientation == Configuration.ORIENTATION_PORTRAIT) {
				button.setLayoutParams(indexLpMatchParent);
			} else {
				button.setLayoutParams(indexLp);
			}
			button.setBackgroundResource(ButtonLabels.ButtonLabel.INDEX_TOP_BTN.getResourceId());
			if (textColorStateList != null) {
				button.setTextColor(textColorStateList);
			}
			if (selectedIndex != null && selectedIndex.equals(kanaRow[0])) {
				button.setSelected(true);
			}
			// Text and tag both hold the row head's kana. onClick turns the tag back into an enum,
			// and later lookups by currentIndex.getKana() depend on the two staying equal.
			button.setText(kanaRow[0].getKana());
			button.setTag(kanaRow[0].getKana());
			button.setOnClickListener(this);
			// Only rows with more than one character get a long-press popup, so the MARK row never
			// opens one.
			if (kanaRow.length > 1) {
				button.setOnLongClickListener(this);
			}
			linearLayout_IndexScroller.addView(button);
		}

		// 検索用の虫眼鏡ボタンを生成する。
		this.searchButton = (ImageButton) inflated.findViewById(R.id.index_search_btn);
		this.searchButton.setTag("SEARCH");
		this.searchButton.setOnClickListener(this);
		if(this.searchEnabled) {
			this.searchButton.setVisibility(View.VISIBLE);
		} else {
			this.searchButton.setVisibility(View.GONE);
		}
	}

  /**
   * サブインデックスのPopupWindowを表示する。
   *
   * @param index  選択されたインデックス
   * @param button インデックスを表すボタン
   */
  private void showSubIndexPopup(StringUtils.KanaCharClass index, Button button) {
    // サブインデックスのPopupWindowを生成する。
    LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // Inflated without a parent because the scroller becomes the popup's content instead of part
    // of the bar.
    View inflated = inflater.inflate(R.layout.subindexbar, null);
    LinearLayout linearLayout_SubIndexScroller = (LinearLayout) inflated.findViewById(R.id.subindex_scroller);
    ViewGroup.LayoutParams indexLp = this.getButtonLayoutParams();
    ColorStateList textColorStateList = this.getButtonTextColor();
    // Lists every character of the pressed character's row, including the pressed one, which is
    // then marked selected.
    StringUtils.KanaCharClass[] subIndexList = indexTable[findRowIndex(index)];
    for (int i = 0; i < subIndexList.length; i++) {
      Button subIndexButton = new Button(this.getContext());
      subIndexButton.setLayoutParams(indexLp);
      // The background depends on position. For the three-entry YA row, i = 0 gets the top style,
      // i = 1 the middle style and i = 2 the bottom style.
      if (i == 0) {
        subIndexButton.setBackgroundResource(ButtonLabels.ButtonLabel.INDEX_TOP_BTN.getResourceId());
      } else if (i + 1 == subIndexList.length) {
        subIndexButton.setBackgroundResource(ButtonLabels.ButtonLabel.INDEX_BOTTOM_BTN.getResourceId());
      } else {
        subIndexButton.setBackgroundResource(ButtonLabels.ButtonLabel.INDEX_MIDDLE_BTN.getResourceId());
      }
      if (textColorStateList != null) {
        subIndexButton.setTextColor(textColorStateList);
      }
      subIndexButton.setText(subIndexList[i].getKana());
      subIndexButton.setTag(subIndexList[i].getKana());
      if (subIndexList[i].equals(index)) {
        subIndexButton.setSelected(true);
      }
      // Popup buttons share this class's onClick. Their kana tags go through the row-selection
      // path, where the open popup redirects the change to the bar button.
      subIndexButton.setOnClickListener(this);
      linearLayout_SubIndexScroller.addView(subIndexButton);
    }
    this.subIndexPopup = new PopupWindow(button);
    this.subIndexPopup.setContentView(linearLayout_SubIndexScroller);
    // The transparent background together with setOutsideTouchable lets a touch outside the popup
    // close it, which then calls onDismiss.
    this.subIndexPopup.setBackgroundDrawable(ContextCompat.getDrawable(context, android.R.color.transparent));
    this.subIndexPopup.setOutsideTouchable(true);
    this.subIndexPopup.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
    this.subIndexPopup.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
    this.subIndexPopup.setOnDismissListener(this);
    // サブメニューを表示する。
    this.subIndexPopup.showAsDropDown(button, 0, -button.getHeight() + 1);
    this.scheduleAutoDismiss();
    // サブメニュー表示中はインデックスバーのスクロールを止める。
    inflated = (HorizontalScrollView) findViewById(R.id.index_scroll);
    inflated.setOnTouchListener(new OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        return true;
      }
    });
  }

	/**
	 * ボタンのレイアウトパラメータを取得する。
	 * @return
	 */
	private ViewGroup.LayoutParams getButtonLayoutParams() {
		// Width and height both come from the same dimension, so the button is square.
		int size = this.getResources().getDimensionPixelSize(R.dimen.indexbar_button_size);
		return new ViewGroup.LayoutParams(size, size);
	}

	/**
	 * ボタンのテキスト色のステートリストを取得する。
	 * @return
	 */
	private ColorStateList getButtonTextColor() {
		// Returns null if the color resource is missing or cannot be parsed. Callers check for
		// null and keep the default text color.
		ColorStateList textColorStateList = null;
		XmlResourceParser xml = null;
		try {
			xml = this.getResources().getXml(R.color.indexbar_text_color);
			textColorStateList = ColorStateList.createFromXml(this.getResources(), xml, null);
		} catch (Resources.NotFoundException e) {
	    LogBuilder.debug().withPriority(Log.VERBOSE).withException("NotFoundException", e).log();
		} catch (XmlPullParserException e) {
      LogBuilder.debug().withPriority(Log.VERBOSE).withException("XmlPullParserException", e).log();
		} catch (IOException e) {
      LogBuilder.debug().withPriority(Log.VERBOSE).withException("IOException", e).log();
		} finally {
			// The parser is closed on both success and failure.
			if (xml != null) {
				xml.close();
			}
		}
		return textColorStateList;
	}

	/**
	 * サブインデックスバーの非表示の予約を行う。
	 */
	private void scheduleAutoDismiss() {
		// Timer tasks run on the timer's own thread, so the dismiss is posted to handler to run on
		// the looper that initState bound it to.
		this.dismissTimer = new Timer();
		dismissTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				handler.post(new Runnable() {
					@Override
					public void run() {
						// The popup may already have been closed by a touch or a click, so only a
						// popup that is still showing is dismissed.
						if (subIndexPopup != null && subIndexPopup.isShowing()) {
							subIndexPopup.dismiss();
						}
					}
				});
			}
		}, 5000);
	}

	/**
	 * サブインデックスバーの非表示の予約を解除する。
	 */
	private void cancelAutoDismiss() {
		// Safe to call repeatedly: after the first call the field is null and nothing more
		// happens.
		if (dismissTimer != null) {
			dismissTimer.cancel();
			dismissTimer = null;
		}
	}

	/**
	 * 内部状態の初期化を行う。
	 */
	public void initState() {
		this.favoriteSelected = false;
		this.searchEnabled = true;
		this.favoriteEnabled = true;
		this.currentIndex = null;
		// The handler is tied to the looper of the thread that calls initState, which is the
		// constructing thread the first time.
		this.handler = new Handler(Looper.myLooper());
		// Rebuilding last makes the new defaults show: no selection, and both the favourite and
		// search buttons visible.
		this.buildIndexBar();
	}

	/**
	 * @return the favoriteSelected
	 */
	public Boolean getFavoriteSelected() {
		return favoriteSelected;
	}

	/**
	 * Drops the favourite and heading selection and redraws the bar; the search setting stays.
	 */
	public void clearSelection() {
		this.favoriteSelected = false;
		this.currentIndex = null;
		this.buildIndexBar();
	}

	/**
	 * @return the currentIndex
	 */
	public StringUtils.KanaCharClass getCurrentIndex() {
		return currentIndex;
	}

	@Override
	public void onClick(View v) {
    // A disabled bar ignores clicks from the bar and from the popup alike.
    if (!this.isEnabled()) {
      return;
    }
		// Every view registered with this listener has a String tag: "FAVORITE", "SEARCH" or a
		// kana.
		String tag = (String) v.getTag();
    LogBuilder.debug().withPriority(Log.VERBOSE).withTag("UI").withKeyValue("select index", tag).log();
		// (1) お気に入りの選択
		if(tag.equals("FAVORITE")) {
			this.favoriteSelected = true;
			// Resets the previously selected row button to its head character. The button is found
			// by the current kana, which is still its tag.
			if(this.currentIndex != null) {
				Button button = (Button)this.findViewWithTag(this.currentIndex.getKana());
				StringUtils.KanaCharClass index = indexTable[this.findRowIndex(this.currentIndex)][0];
				button.setText(index.getKana());
				button.setTag(index.getKana());
				button.setSelected(false);
				this.currentIndex = null;
			}
			// Selecting favourite again while it is already selected still notifies the listener.
			v.setSelected(true);
			if(this.listener != null) {
				this.listener.onFavoriteSelected();
			}
			return;
		}
		// (2) 検索の選択
		if(tag.equals("SEARCH")) {
			// Search only notifies the listener; the favourite and index selection stay unchanged.
			if(this.listener != null) {
				this.listener.onSearchSelected();
			}
			return;
		}
		// (3) 行見出しの選択を行う。
		Button button = (Button) v;
		// A tag that matches no character class falls back to MARK.
		StringUtils.KanaCharClass index = StringUtils.KanaCharClass.findFirstMatch(null,  tag);
		if (index == null) {
			index = StringUtils.KanaCharClass.MARK;
		}
		// (3.1) サブメニューが表示されている場合は、サブメニューを閉じる。
		if (this.subIndexPopup != null && this.subIndexPopup.isShowing()) {
			// Here the click came from a popup button, so the change is redirected to the bar
			// button that shows currentIndex. That works because onLongClick always sets
			// currentIndex before opening the popup. Dismissing the popup calls onDismiss, which
			// clears subIndexPopup and restores scrolling.
			button = (Button)this.findViewWithTag(this.currentIndex.getKana());
			this.subIndexPopup.dismiss();
		}
		else
		// (3.2) 選択済みの行見出しを選択した場合は別の文字に切り替える。
		if (this.currentIndex != null && this.currentIndex.equals(index)) {
			// Tapping the selected button again steps to the next character in its row and wraps
			// around. With JP_KA selected, a tap gives JP_KI; with JP_KO (i = 4 of 5) it returns
			// to JP_KA. In the single-entry MARK row it stays on MARK.
			int rowIndex = findRowIndex(index);
			// 同じ行の次の文字に切り替える。
			for (int i = 0; i < indexTable[rowIndex].length; i++) {
				if (index.equals(indexTable[rowIndex][i])) {
					index = indexTable[rowIndex][(i + 1 >= indexTable[rowIndex].length ? 0 :i + 1)];
					break;
				}
			}
		}
		// (3.3) 別の行見出しを選択した場合は元のボタンを解除する。
		else {
			// When a different row is picked, the old row's button goes back to its head character
			// and is deselected.
			if (this.currentIndex != null) {
				Button currentButton = (Button) this.findViewWithTag(this.currentIndex.getKana());
				StringUtils.KanaCharClass currentIndex = indexTable[this.findRowIndex(this.currentIndex)][0];
				currentButton.setText(currentIndex.getKana());
				currentButton.setTag(currentIndex.getKana());
				currentButton.setSelected(false);
			}
		}
		// (3.4) お気に入りが選択された状態の場合、解除する。
		if (this.favoriteSelected) {
			View imageButton = this.findViewWithTag("FAVORITE");
			imageButton.setSelected(false);
			this.favoriteSelected = false;
			if (this.listener != null) {
				this.listener.onFavoriteCleared();
			}
		}
		// (3.5) 新たなインデックスを記憶する。
		this.currentIndex = index;
		// Text and tag are updated together so that later lookups by currentIndex.getKana() find
		// this button.
		button.setText(index.getKana());
		button.setTag(index.getKana());
		button.setSelected(true);
		// (3.6) リスナーにインデックスの選択を通知する。
		if (this.listener != null) {
			this.listener.onIndexSelected(index);
		}
		return;
	}

	/**
	 * PopupWindowが閉じる際に呼ばれる。リソースの解放処理を行う。
	 */
	@Override
	public void onDismiss() {
		// PopupWindow calls this for every way the popup closes: the timer, an outside touch or a
		// popup click. Clearing the reference makes the open-popup check in onClick false again.
		this.subIndexPopup = null;
		this.cancelAutoDismiss();
		// Removes the touch blocker that showSubIndexPopup installed, so the bar scrolls again.
		View v = (HorizontalScrollView) this.findViewById(R.id.index_scroll);
		v.setOnTouchListener(null);
	}

	/**
	 * 行見出しが長押しされた際にサブインデックスを表示する。
	 */
	@Override
	public boolean onLongClick(View v) {
		String tag = (String) v.getTag();
    LogBuilder.debug().withPriority(Log.VERBOSE).withTag("UI").withMessage("show sub index").withKeyValue("select index", tag).log();
		StringUtils.KanaCharClass index;
		Button button = (Button)v;
		index = StringUtils.KanaCharClass.findFirstMatch(null,  tag);
		if (index == null) {
			index = StringUtils.KanaCharClass.MARK;
		}
		// A long press on a different row moves the selection to this row's head and notifies the
		// listener before the popup opens.
		if(this.currentIndex != null && !this.currentIndex.equals(index)) {
			Button oldButton = (Button)this.findViewWithTag(this.currentIndex.getKana());
			StringUtils.KanaCharClass oldIndex = indexTable[this.findRowIndex(this.currentIndex)][0];
			oldButton.setText(oldIndex.getKana());
			oldButton.setTag(oldIndex.getKana());
			oldButton.setSelected(false);
			button.setSelected(true);
			this.currentIndex = index;
			if(this.listener != null) {
				this.listener.onIndexSelected(this.currentIndex);
			}
		}
		else if(this.currentIndex == null) {
			// お気に入りが選ばれている場合は、お気に入りの選択を解除する。
			if (this.favoriteSelected) {
				View imageButton = this.findViewWithTag("FAVORITE");
				imageButton.setSelected(false);
				this.favoriteSelected = false;
				if (this.listener != null) {
					this.listener.onFavoriteCleared();
				}
			}
      button.setSelected(true);
			this.currentIndex = index;
			if(this.listener != null) {
				this.listener.onIndexSelected(this.currentIndex);
			}
		}
		// The popup opens in every case, including a long press on the row that is already
		// selected, where the state stays as it is.
		this.showSubIndexPopup(index, button);
		// Returning true consumes the long press, so no onClick follows it.
		return true;
	}

	/**
	 * お気に入りボタンが使用できるかどうかの設定を行う。
	 * @param enabled
	 */
	public void setFavoriteEnabled(Boolean enabled) {
		// The flag is saved so later rebuilds honour it; the current button, if found, is updated
		// now.
		ImageButton button = (ImageButton)this.findViewWithTag("FAVORITE");
		this.favoriteEnabled = enabled;
		if(button != null) {
			if(enabled) {
				button.setVisibility(View.VISIBLE);
			}
			else {
				button.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * May be null; every notification in this class checks for null first.
	 */
	public void setOnIndexSelectListener(IndexBar.OnIndexSelectListener listener) {
		this.listener = listener;
	}

	/**
	 * 検索ボタンが使用できるかどうかの設定を行う。
	 * @param enabled
	 */
	public void setSearchEnabled(Boolean enabled) {
		// The flag is saved for rebuilds, and the existing search button is updated immediately.
		this.searchEnabled = enabled;
		if(this.searchButton != null) {
			if(enabled) {
				this.searchButton.setVisibility(View.VISIBLE);
			}
			else {
				this.searchButton.setVisibility(View.GONE);
			}
		}
	}

}
