/*
 * Shows a QR code for the contact passed in the "QR_CONTACT" extra. onCreate opens a
 * non-cancelable list dialog with three modes: the first and third entries encode the contact in
 * one ContactFormat and the second in another. Each encoder runs on a worker thread, builds a
 * bitmap and posts it to the image view. The bitmap is kept in a field so onPause can recycle it
 * when the activity finishes.
 */
package jp.ralnetro.android.smartphonebook.activity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import base.BaseActivity;
import app.contact.ContactResult;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.QRCodeWriter;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.zxing.common.BitMatrix;

import java.util.ArrayList;
import java.util.Hashtable;

import jp.ralnetro.android.smartphonebook.R;

public class QRCreateActivity extends BaseActivity {
	private ImageView qrImageView;
	/**
	 * Stays null when the extra is absent; both generators then return without drawing anything.
	 */
	private ContactResult contact;
	private Bitmap qrBitmap;

	private ModeSelectDialog modeDialog;

	private Handler uiHandler = new Handler(Looper.getMainLooper());

	private void initViews() {
		setupCloseButton();

		qrImageView = (ImageView)findViewById(R.id.QRCode);
		Intent intent = getIntent();
		if (intent.hasExtra("QR_CONTACT")) {
			// On API 33 and later the typed getParcelableExtra is used; earlier versions use the
			// untyped call and a cast.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				contact = intent.getParcelableExtra("QR_CONTACT", ContactResult.class);
			} else {
				contact = (ContactResult)intent.getParcelableExtra("QR_CONTACT");
			}
		}
	}

	private void setupCloseButton() {
		Button closeButton = (Button)findViewById(R.id.butClose);

		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Encodes at 384x384 with UTF-8 and error correction level L. If that throws, it retries once
	 * with level H, and a second failure returns with no image.
	 */
	private void generateAuQr() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (contact == null) {
					return;
				}

				String content = contact.toFormattedString(ContactResult.ContactFormat.au);
				Hashtable<EncodeHintType, Object> hintMap = new Hashtable<EncodeHintType, Object>();
				hintMap.put(EncodeHintType.CHARACTER_SET, "UTF-8");
				hintMap.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.L);
				QRCodeWriter writer = new QRCodeWriter();
				BitMatrix mtx = null;
				int width = 384;
				int height = 384;
				int pixels[] = null;

				String modeText = getString(2131755665);

				try {
					if (modeText.equals(getString(2131755665))) {
						mtx = writer.encode(content, BarcodeFormat.QR_CODE, width, height, hintMap);
			        } else if (modeText.equals(getString(2131755668))) {
			        	mtx = writer.encode(content, BarcodeFormat.QR_CODE, width, height, hintMap);
			        }
				} catch (WriterException e1) {
					e1.printStackTrace();

					hintMap.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
					try {
						if (modeText.equals(getString(2131755665))) {
							mtx = writer.encode(content, BarcodeFormat.QR_CODE, width, height, hintMap);
				        } else if (modeText.equals(getString(2131755668))) {
				        	mtx = writer.encode(content, BarcodeFormat.QR_CODE, width, height, hintMap);
				        }
					} catch (WriterException e2) {
						e2.printStackTrace();

						return;
					}
				}

				// The matrix's own size is used, because QRCodeWriter may return a matrix larger
				// than requested when the code needs more room.
				width = mtx.getWidth();
				height = mtx.getHeight();
				pixels = new int[width * height];
				for (int y = 0; y < height; y++) {
					for (int x = 0; x < width; x++) {
						// Row-major index: with width 384, cell (2, 1) goes to 2 + 1 * 384 = 386.
						pixels[x + (y * width)] = mtx.get(x, y) == true ? Color.BLACK : Color.WHITE;
					}
				}

				// The stride equals the width, so each row of the array maps to one bitmap row.
				qrBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				qrBitmap.setPixels(pixels, 0, width, 0, 0, width, height);

				// Views may only be touched on the main thread, so the finished bitmap is handed
				// over by a post.
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						qrImageView.setImageBitmap(qrBitmap);
					}
				});
			}
		}).start();
	}

	/**
	 * Makes a single attempt at level L with the other ContactFormat. If encoding throws, no new
	 * bitmap is built, but the post still runs and shows whatever qrBitmap holds, which is null if
	 * nothing was generated before.
	 */
	private void generateDocomoQr() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (contact == null) {
					return;
				}

				String content = contact.toFormattedString(ContactResult.ContactFormat.docomo);
				Hashtable<EncodeHintType, Object> hintMap = new Hashtable<EncodeHintType, Object>();
				hintMap.put(EncodeHintType.CHARACTER_SET, "UTF-8");
				hintMap.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.L);
				QRCodeWriter writer = new QRCodeWriter();
				BitMatrix mtx = null;
				int width = 384;
				int height = 384;
				int pixels[] = null;

				try {
					mtx = writer.encode(content, BarcodeFormat.QR_CODE, width, height, hintMap);

					width = mtx.getWidth();
					height = mtx.getHeight();
					pixels = new int[width * height];
					for (int y = 0; y < height; y++) {
						for (int x = 0; x < width; x++) {
							pixels[x + (y * width)] = mtx.get(x, y) == true ? Color.BLACK : Color.WHITE;
						}
					}

					qrBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
					qrBitmap.setPixels(pixels, 0, width, 0, 0, width, height);
				} catch (WriterException e) {
					e.printStackTrace();
				}

				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						qrImageView.setImageBitmap(qrBitmap);
					}
				});
			}
		}).start();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(2131427549);

		initViews();

		// Shown after initViews, so the contact is already loaded when a mode is picked.
		modeDialog = new ModeSelectDialog(this);
		modeDialog.show();
	}

	@Override
	public void onPause() {
		super.onPause();

		// Recycles only when the activity is finishing; the image is cleared first so the view
		// never draws a recycled bitmap.
		if (isFinishing() && qrBitmap != null) {
			qrImageView.setImageDrawable(null);
			qrBitmap.recycle();
			qrBitmap = null;
		}
	}

	/**
	 * Not cancelable, so the only ways out are tapping an item, which generates a code, or
	 * releasing the back key, which closes the activity.
	 */
	private class ModeSelectDialog extends Dialog implements AdapterView.OnItemClickListener {
		public ModeSelectDialog(Context context) {
			super(context);

			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(2131427550);
			setCancelable(false);

			ListView modeListView = (ListView)findViewById(R.id.modeListView);
			modeListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			ArrayList<String> values = new ArrayList<String>();
			// The order of these entries fixes the positions 0 to 2 used by onItemClick.
			values.add(getString(2131755665));
			values.add(getString(2131755666));
			values.add(getString(2131755668));
			ArrayAdapter<String> adapter =
				new ArrayAdapter<String>(context,
										 2131427551,
										 values);
			modeListView.setAdapter(adapter);
			modeListView.setOnItemClickListener(this);
		}

		@Override
		public void dismiss() {
			super.dismiss();
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
                                int position, long id) {
			// Positions 0 and 2 run the first generator and position 1 runs the second; the dialog
			// closes after any tap.
			switch (position) {
				case 0: {
					generateAuQr();
					break;
				}
				case 1: {
					generateDocomoQr();
					break;
				}
				case 2: {
					generateAuQr();
					break;
				}
			}

			dismiss();
		}

		@Override
		public boolean onKeyUp(int keyCode, KeyEvent event) {
			// Because the dialog cannot be cancelled, back finishes the whole activity instead of
			// only dismissing the dialog.
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				finish();
			}
			return super.onKeyUp(keyCode, event);
		}
	}
}
