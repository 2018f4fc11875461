/*
 * Shows the stored secret question and resets all stored secret settings when the typed answer
 * matches the stored answer. The confirm button is disabled whenever the answer field is empty. A
 * correct answer clears the secret password, question, answer and secret-info flag, then sets
 * RESULT_OK. If the secret-info flag had been on, the activity shows progress and syncs starred
 * contacts on a new thread before finishing; otherwise it finishes at once. A wrong answer shows
 * an OK-only dialog and empties the field, and a contacts-permission denial either finishes the
 * screen or offers the app settings.
 */
package jp.ralnetro.android.smartphonebook.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import base.BaseActivity;
import app.contact.AccountType;
import app.data.ContactsManager;
import options.DisplayColor;
import jp.ralnetro.android.smartphonebook.R;
import jp.ralnetro.android.smartphonebook.common.SPBApplication;
import app.contacts.PermissionUtils;
import app.settings.SettingsStore;
import tasks.BackgroundTasks;
import app.contacts2.ConfirmDialogFragment;
import app.contacts2.PermissionsContract;
import app.log.LogBuilder;

/**
 * 秘密の質問をリセットする
 */
public class SecretPasswordResetActivity extends BaseActivity {

	/**
	 * Display color read from settings; it is only used to set isNormalLock by comparing its value
	 * with DisplayColor.NORMAL.
	 */
	private DisplayColor lockType;

	/**
	 * Decides how setupViews picks the confirm button background: true means by account type,
	 * false means always the _km drawable.
	 */
	private boolean isNormalLock;

	/** 設定データ */
	private SettingsStore settingsStore;

	/** アプリデータ */
	private SPBApplication app;

	/** 秘密の質問 */
	private TextView hintText;
	private EditText passwordInput;
	/**
	 * Starts disabled; the text watcher turns it on whenever the answer field holds at least one
	 * character.
	 */
	private Button confirmButton;

	/**
	 * Filled by onPermissionsResult so the runnable it posts to the main thread can read them
	 * later.
	 */
	private int[] grantResults;
	private int requestCode;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_secret_password_reset);
		// Loads settings and wires every view before the permission check, so the screen is built
		// whether or not a request follows.
		this.initState();

		// Asks only when READ_CONTACTS is missing; the outcome is handled in onPermissionsResult.
		if (!PermissionUtils.hasPermissions(this, android.Manifest.permission.READ_CONTACTS)) {
			this.requestContactsPermission();
		}

	}

	private void initState() {
		this.settingsStore = SettingsStore.create(this);
		this.lockType = this.settingsStore.getDisplayColor();
		// Compares by value, so any display color other than NORMAL makes isNormalLock false.
		if (this.lockType.getValue().equals(DisplayColor.NORMAL.getValue())) {
			this.isNormalLock = true;
		} else {
			this.isNormalLock = false;
		}
		this.app = SPBApplication.getInstance();
		this.setupViews();

	}

	private void setupViews() {

		String question = this.settingsStore.getSecretQuestion();

		// 秘密の質問
		this.hintText = (TextView) this.findViewById(R.id.text_hint);
		this.hintText.setText(question);

		this.passwordInput = (EditText) this.findViewById(R.id.et_input_secret_answer);
		this.passwordInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {

				// Reads the whole field rather than using s; clearing it with setText("") after a
				// wrong answer also runs this, so the button is disabled again.
				String input = SecretPasswordResetActivity.this.passwordInput.getText().toString();
				if (input.isEmpty()) {
					SecretPasswordResetActivity.this.confirmButton.setEnabled(false);
				} else {
					SecretPasswordResetActivity.this.confirmButton.setEnabled(true);
				}
			}
		});

		// 解除ボタン
		this.confirmButton = (Button) this.findViewById(R.id.bt_confirm);
		this.confirmButton.setEnabled(false);
		// With NORMAL, PRIVATE and SHARE accounts get different drawables and any other account
		// type keeps the layout's background.
		if (this.isNormalLock) {

			BackgroundTasks backgroundTask = BackgroundTasks.getInstance();
			AccountType actype = backgroundTask.getAccountType();
			switch (actype) {
			case PRIVATE:
				this.confirmButton.setBackgroundResource(R.drawable.input_password_button);
				break;
			case SHARE:
				this.confirmButton.setBackgroundResource(R.drawable.input_password_button_km);
				break;
			default:
				break;
			}
		} else {
			this.confirmButton.setBackgroundResource(R.drawable.input_password_button_km);
		}

		this.confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Exact, case-sensitive comparison of the stored answer with the typed text.
				if (SecretPasswordResetActivity.this.settingsStore.getSecretAnswer()
						.equals(SecretPasswordResetActivity.this.passwordInput.getText().toString())) {

					// 秘密の質問に答えることができたとき
					// すべての秘密の情報をリセットする

					boolean isSecretInfo = SecretPasswordResetActivity.this.settingsStore.isSecretInfo();

					// isSecretInfo is read before these setters so the branch below still knows
					// whether secret info had been on.
					SecretPasswordResetActivity.this.settingsStore.setSecretPassword("");
					SecretPasswordResetActivity.this.settingsStore.setSecretQuestion("");
					SecretPasswordResetActivity.this.settingsStore.setSecretAnswer("");
					SecretPasswordResetActivity.this.settingsStore.setSecretInfo(false);

					Intent intent = new Intent();
					// Set before both finish paths, so the caller gets RESULT_OK with or without
					// the sync.
					SecretPasswordResetActivity.this.setResult(RESULT_OK, intent);

					if (!isSecretInfo) {
						SecretPasswordResetActivity.this.finish();
					} else {

						// 同期処理実行
						SecretPasswordResetActivity.this.showProgress();
						// The sync runs off the main thread; progress is hidden and the activity
						// finished only after syncStarredContacts returns.
						Thread th = new Thread(new Runnable() {
							@Override
							public void run() {
								ContactsManager manager = ContactsManager.getInstance();
								manager.syncStarredContacts();
								SecretPasswordResetActivity.this.hideProgress();
								// 終了
								SecretPasswordResetActivity.this.finish();
							}
						});

						th.start();

					}
				} else {

					// 秘密の質問に答えることができなかったとき

					String title = SecretPasswordResetActivity.this.getResources().getString(2131755554);
					String message = SecretPasswordResetActivity.this.getResources().getString(2131755438);

					// The dialog's OK does nothing beyond closing it; the user can retry with an
					// emptied field.
					ConfirmDialogFragment myConfirm = new ConfirmDialogFragment();

					myConfirm.setOkOnlyArgs(title, message, new ConfirmDialogFragment.OkOnlyListener() {
						@Override
						public void onOk() {
						}
					});

					myConfirm.show(SecretPasswordResetActivity.this.getSupportFragmentManager(), "");

					SecretPasswordResetActivity.this.passwordInput.setText("");
				}

			}

		});

		// キャンセルボタン
		Button cancelButton = (Button) this.findViewById(R.id.bt_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// キャンセル
				SecretPasswordResetActivity.this.finish();
			}

		});

	}

	@Override
	public void onPermissionsResult(PermissionsContract.PermissionsResult result) {
		// Stored in fields because the posted runnable reads requestCode and grantResults, not
		// these locals.
		this.requestCode = result.getRequestCode();
		String permissions[] = result.getPermissions();
		final int[] grantResults = result.getGrantResults();
		LogBuilder.debug().withPriority(Log.DEBUG).withTag("UI")
				.withValue("onRequestPermissionsResult() requestCode = ", this.requestCode).log();
		this.grantResults = grantResults;
		// Runs later on the main thread, after this method and its super call have returned.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				switch (SecretPasswordResetActivity.this.requestCode) {
				// Only request code 1 is handled, and only on denial; a grant leaves the screen as
				// it is.
				case 1:
					if (!PermissionUtils.isAllGranted(SecretPasswordResetActivity.this.grantResults)) {
						// 連絡先の権限が拒否された場合
						boolean showRationale = PermissionUtils.shouldShowRationale(SecretPasswordResetActivity.this,
								android.Manifest.permission.READ_CONTACTS);
						// If the rationale can still be shown the screen simply finishes;
						// otherwise a dialog offers the app settings, and both OK and cancel
						// finish.
						if (showRationale) {
							SecretPasswordResetActivity.this.finish();
						} else {
							// アプリの設定へ
							ConfirmDialogFragment myConfirm = new ConfirmDialogFragment();
							String myMessage = SecretPasswordResetActivity.this.getString(R.string.info_permissions_alert_show_setting_app,
									"連絡先");
							myConfirm.setOkOnlyArgsWithCancel(SecretPasswordResetActivity.this.getString(R.string.ok), myMessage,
									new ConfirmDialogFragment.OkOnlyListener() {
										@Override
										public void onOk() {
											PermissionUtils.openAppSettings(SecretPasswordResetActivity.this);
											SecretPasswordResetActivity.this.finish();
										}
									}, new ConfirmDialogFragment.CancelListener() {
										@Override
										public void onCancel() {
											SecretPasswordResetActivity.this.finish();
										}
									});
							myConfirm.show(SecretPasswordResetActivity.this.getSupportFragmentManager(), "");
						}
					}
					break;
				default:
					break;
				}
			}
		});
		// Forwards the same request code, permissions and results to the base class.
		super.onRequestPermissionsResult(this.requestCode, permissions, grantResults);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Back is handled on key release: it finishes without setting a result here and consumes
		// the event; other keys use the default dispatch.
		if (event.getAction() == KeyEvent.ACTION_UP) {
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				this.finish();
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}

}
