/*
 * Manages the contact photo shown in an ImageView. Tapping the photo either launches an image pick
 * straight away, when no photo bytes are stored, or offers choose and delete items.
 * handleActivityResult drives the rest: the first result hands the picked Uri to a crop step on a
 * worker thread. The second decodes the cropped image, re-encodes it as JPEG and stores the bytes
 * in the PhotoData model if they are within 1048576 bytes. The model is saved like other parts:
 * through a ContactBatch in saveData, or by direct update, insert or delete on the SQLite data
 * table in writeRecord, with validate rejecting oversized bytes first.
 */
package app.contact.edit;

import account.model.PhotoData;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import app.contacts.IntentLauncher;
import app.contacts2.ConfirmDialogFragment;
import app.data.ContactsManager;
import app.db.schema.DataContract;
import app.log.ContactBatch;
import app.log.LogBuilder;
import jp.ralnetro.android.smartphonebook.R;
import jp.ralnetro.android.smartphonebook.activity.parts.ItemPickerDialog;
import base.BaseActivity;
import app.editor.ContactEditorBase;
import app.editor.SaveResult;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class PhotoPart extends ContactEditorBase implements View.OnClickListener,
    ItemPickerDialog.OnItemSelectListener {

  /**
   * Stored when the user deletes the photo; an empty array makes showPhotoMenu treat the photo as
   * absent, so the next tap goes straight to picking.
   */
  private static final byte[] EMPTY_BYTES = new byte[0];

  /**
   * Used only to locate the external files directory for the crop output.
   */
  private Context context;
  private ImageView photoView;
  private PhotoData photoModel;
  private boolean required;

  public PhotoPart(BaseActivity activity, Context context,
      boolean required, PhotoData photoModel, ImageView photoView) {
    super(activity);
    this.activity = activity;
    this.required = required;
    this.photoModel = photoModel;
    this.photoView = photoView;
    this.context = context;
    bindPhoto();
  }

  private void showPhotoMenu() {
    byte[] origBytes = photoModel.getBytes(false);
    // Null and zero-length bytes both count as no photo, so there is nothing to delete and the
    // menu is skipped.
    if (origBytes == null || origBytes.length <= 0) {
      IntentLauncher.pickImage(activity, 1);
    } else {
      // Show dialog
      List<ItemPickerDialog.PickerItem> items = new ArrayList<ItemPickerDialog.PickerItem>();
      ItemPickerDialog picker = new ItemPickerDialog();
      items.add(new ItemPickerDialog.PickerItem(null, activity.getString(R.string.label_choose)));
      items.add(new ItemPickerDialog.PickerItem(null, activity.getString(R.string.label_delete)));
      // Both items carry their text as subtitle; onItemSelected tells them apart by comparing that
      // text.
      picker.setItems(activity.getString(R.string.title_image), items);
      picker.setOnItemSelectListener(this);
      picker.show(activity.getSupportFragmentManager(), "");
    }
  }

  private String getCachePath() {
    // The crop output goes to one fixed file under the app's external files directory, so each
    // crop overwrites the previous one.
    return context.getExternalFilesDir(null).getPath() + File.separator +
        "SmartPhoneBook_cache";
  }

  private void bindPhoto() {
    photoView.setOnClickListener(this);
    // Falls back to the default contact picture when the model yields no bitmap.
    Bitmap bitmap = photoModel.getPhoto(true);
    if (bitmap != null) {
      photoView.setImageBitmap(bitmap);
    } else {
      photoView.setImageResource(R.drawable.ic_contact_picture);
    }
  }

  private boolean cropPickedImage(Uri imageUri) {
    if (imageUri != null) {
      LogBuilder.debug().withPriority(2)
        .withKeyValue("Select image URI", imageUri.toString()).log();
      // The crop result is written to the cache file; the launch result is what the caller reports
      // as success.
      Uri cacheUri = Uri.fromFile(new File(getCachePath()));
      return IntentLauncher.launchCropImage(activity, imageUri, cacheUri,
        200, 200,
        1, 1, 2);
    } else {
      // A null Uri is logged and reported as failure, which leads to the error toast in
      // handleActivityResult.
      LogBuilder.error().withPriority(2)
        .withKeyValue("Select image URI", "null").log();
    }
    return false;
  }

  @Override
  public void onItemSelected(ItemPickerDialog.PickerItem item) {
    if (activity.getText(R.string.label_choose).equals(item.getSubtitle())) {
      IntentLauncher.pickImage(activity, 1);
    } else if (activity.getText(R.string.label_delete).equals(item.getSubtitle())) {
      // Only the model bytes and the view change here; storage is updated later by saveData or
      // writeRecord.
      photoModel.setBytes(EMPTY_BYTES);
      photoView.setImageResource(R.drawable.ic_contact_picture);
    }
  }

  @Override
  public void applyData(ContactBatch batch) {
    photoModel.addDeleteOperation(batch);
  }

  /**
   * Writes the entered data into the given batch.
   */
  @Override
  public SaveResult saveData(ContactBatch batch, Integer rawId) {
    // The form is synced into the model, then the image save is queued whether or not anything
    // changed.
    saveFields();

    // Save model values unconditionally.
    photoModel.addImageSaveOperation(batch, rawId, "photo");

    return SaveResult.SUCCESS;
  }

  /**
   * Validates entered data.
   */
  @Override
  public SaveResult validate(List output, boolean allFields) {

    // First test for size limit
    if (photoModel.getBytes(false) != null &&
            photoModel.getBytes(false).length > 1048576) {
      // 1048576 bytes is 1024 × 1024; an oversized photo fails even when unchanged and before
      // allFields is checked.
      return SaveResult.PHOTO_SIZE_ERROR;
    }

    // An unchanged photo is accepted without model validation unless allFields forces it.
    if (photoModel.isChanged() || allFields) {
      saveFields();
      if (photoModel.validate(output)) {
        return SaveResult.SUCCESS;
      } else {
        // A failed model check is reported as a missing photo rather than through output alone.
        return SaveResult.PHOTO_NO_SETTING;
      }
    } else {
      return SaveResult.SUCCESS;
    }
  }

  /**
   * Returns whether the entered data contains changes.
   */
  @Override
  public boolean hasChanges() {
    saveFields();
    return photoModel.hasChanges();
  }

  @Override
  public void deleteRecord(boolean updateCloudId) {
    // No positive id means no stored row, so there is nothing to delete.
    if (photoModel.getId() <= 0) {
      return;
    }

    String table = DataContract.getTableName();
    SQLiteDatabase db = ContactsManager.getInstance().getDatabase();
    db.delete(table, "_id = " + photoModel.getId(),
        null);
  }

  @Override
  public void writeRecord(boolean updateCloudId, Integer rawId) {
    saveFields();
    ContentValues values = photoModel.toValues();
    // Null values from the model mean nothing to store, so the existing row, if any, is deleted;
    // profile rows are flagged and inserted with raw_contact_id -1.
    if (values == null) {
      deleteRecord(updateCloudId);
    } else {
      if (updateCloudId) {
        values.put("is_user_profile", 1);
      }
      String table = DataContract.getTableName();
      SQLiteDatabase db = ContactsManager.getInstance().getDatabase();
      if (photoModel.getId() > 0) {
        db.update(table, values,
            "_id = " + photoModel.getId(), null);
      } else {
        // Insert the record; profile records use -1 as raw contact id
        values.put("raw_contact_id", updateCloudId ?
            Integer.valueOf(-1) : rawId);
        db.insert(table, null, values);
      }
    }
  }

  @Override
  public void onClick(View view) {
    if (view.getId() == R.id.contact_photo) {
      showPhotoMenu();
    }
  }

  /**
   * Returns true when requestCode is 1 or 2, whatever the outcome, and false for any other code so
   * the caller can handle it; pickedUri is the decode source for code 2.
   */
  public boolean handleActivityResult(int requestCode, int resultCode, Intent intent, final Uri pickedUri) {
    Bitmap bitmap;
    InputStream is;

    switch (requestCode) {
      case 1:
        if (resultCode == Activity.RESULT_OK) {
          // Progress is shown on the current thread, cropPickedImage runs on a new thread, and
          // hiding progress plus any error toast are posted back to the main looper.
          activity.showProgress();
          final Uri selectedImage = intent.getData();
          new Thread(new Runnable() {
            @Override
            public void run() {
              final boolean success = cropPickedImage(selectedImage);
              new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                  activity.hideProgress();
                  if (!success) {
                    Toast.makeText(activity, activity.getString(R.string.error_photo_open), Toast.LENGTH_LONG).show();
                  }
                }
              });}}).start();
        }
        return true;
      case 2:
        // A cancelled crop or a missing Uri falls through and still returns true.
        if (resultCode == Activity.RESULT_OK && pickedUri != null) {
          bitmap = null;
          try {
            // ImageDecoder is used from API 28 (P) onward; older versions read the stream with
            // BitmapFactory.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
              ImageDecoder.Source source = ImageDecoder.createSource(activity.getContentResolver(), pickedUri);
              bitmap = ImageDecoder.decodeBitmap(source);
            } else {
              is = activity.getContentResolver().openInputStream(pickedUri);
              if (is != null) {
                bitmap = BitmapFactory.decodeStream(is);
                is.close();
              }
            }
          } catch (IOException ex) {
            ex.printStackTrace();
          }
          // The cropped image could not be decoded
          if (bitmap == null) {
            // Both an IOException and an undecodable stream leave bitmap null and end here with an
            // error toast.
            Toast.makeText(activity, activity.getString(R.string.error_photo_open),
                Toast.LENGTH_LONG).show();
            return true;
          }
          try {
            final ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // Re-encoded as JPEG at quality 100, so the stored size is that of the encoding, not
            // of the cropped file.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            byte[] bytes = bos.toByteArray();
            // Same limit as validate: for example, 1048577 bytes shows the warning dialog and
            // keeps the previous photo in model and view.
            if (bytes != null && bytes.length > 1048576) {
              // Show the dialog on the main thread
              new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                  // Show dialog
                  ConfirmDialogFragment confirm = new ConfirmDialogFragment();
                  confirm.setOkOnlyArgs(activity.getString(R.string.title_warning), activity.getString(R.string.message_photo_too_large), null);
                  confirm.show(activity.getSupportFragmentManager(), "");
                }
              });
            } else {
              // Within the limit, the bytes replace the model's photo and the view shows the
              // decoded bitmap.
              photoModel.setBytes(bytes);
              photoView.setImageBitmap(bitmap);
            }
            bos.close();
          } catch (FileNotFoundException ex) {
            ex.printStackTrace();
            Toast.makeText(activity, activity.getString(R.string.error_photo_open),
                Toast.LENGTH_LONG).show();
          } catch (IOException ex) {
            ex.printStackTrace();
            Toast.makeText(activity, activity.getString(R.string.error_photo_open),
                Toast.LENGTH_LONG).show();
          }
        }
        return true;
      default:
        return false;
    }
  }
}
