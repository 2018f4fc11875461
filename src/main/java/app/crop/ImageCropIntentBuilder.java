/*
 * Builds the intent that asks an image-crop activity to crop one image. Call create with the
 * source and destination uris, optionally chain withMaxSize and withAspect, then call build. The
 * aspect ratio defaults to 1:1, and an output size is sent only when both the width and the height
 * are positive. The cropped image is written to the destination uri rather than returned in the
 * intent, and getResultUri recovers its uri from the activity's result.
 */
package app.crop;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Builds the intent that asks an image-crop activity to crop one image into a destination uri.
 */
public class ImageCropIntentBuilder {
    private static final String ACTION_CROP = "com.android.camera.action.CROP";

    private final Uri sourceUri;
    private final Uri destinationUri;
    /**
     * A value of zero, the default, means no output size is requested.
     */
    private int maxWidth;
    private int maxHeight;
    private int aspectX = 1;
    private int aspectY = 1;

    private ImageCropIntentBuilder(Uri sourceUri, Uri destinationUri) {
        this.sourceUri = sourceUri;
        this.destinationUri = destinationUri;
    }

    public static ImageCropIntentBuilder create(Uri sourceUri, Uri destinationUri) {
        return new ImageCropIntentBuilder(sourceUri, destinationUri);
    }

    public ImageCropIntentBuilder withMaxSize(int width, int height) {
        maxWidth = width;
        maxHeight = height;
        return this;
    }

    public ImageCropIntentBuilder withAspect(int x, int y) {
        aspectX = x;
        aspectY = y;
        return this;
    }

    public Intent build(Context context) {
        Intent intent = new Intent(ACTION_CROP);
        intent.setDataAndType(sourceUri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", aspectX);
        intent.putExtra("aspectY", aspectY);
        // For example, withMaxSize(300, 0) sends neither outputX nor outputY.
        if (maxWidth > 0 && maxHeight > 0) {
            intent.putExtra("outputX", maxWidth);
            intent.putExtra("outputY", maxHeight);
        }
        intent.putExtra("scale", true);
        // With return-data false and EXTRA_OUTPUT set, the result is written to destinationUri
        // instead of being returned as a bitmap in the intent.
        intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, destinationUri);
        // These flags let the crop activity read the source uri and write to the destination uri.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        return intent;
    }

    /** The uri of the cropped image in a crop activity's result, or null. */
    public static Uri getResultUri(Intent result) {
        if (result == null) {
            return null;
        }
        // The result's data uri is preferred, and the EXTRA_OUTPUT extra is the fallback.
        if (result.getData() != null) {
            return result.getData();
        }
        return result.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
    }
}
