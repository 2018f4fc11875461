/*
 * Round-trips contacts through QR codes. QRCreateActivity draws a code for a ContactResult passed
 * in the QR_CONTACT extra; the test turns that bitmap into a one-plane luminance frame and hands
 * it to the analyzer that QRReadActivity registered, which must finish the reader with the same
 * name and phone in its result. Private members of the reader and of ImageAnalysis are reached by
 * reflection to do this. Two more cases work on the formatted text: a card holding only a number
 * parses back intact, and DetailActivity passes the phonetic reading, family first, to the QR
 * screen.
 */
package jp.ralnetro.android.smartphonebook.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.media.Image;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;

import account.model.DataReader;
import app.contact.ContactResult;
import jp.ralnetro.android.smartphonebook.R;

@RunWith(RobolectricTestRunner.class)
public class QRActivitiesTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** A camera frame whose luminance plane holds the given grey values. */
    private static ImageProxy frame(final byte[] luminance, final int width, final int height) {
        final ImageProxy.PlaneProxy plane = new ImageProxy.PlaneProxy() {
            public int getRowStride() { return width; }
            public int getPixelStride() { return 1; }
            // A new wrapper is made on each call, so every caller gets a buffer positioned at 0
            // over the same array.
            public ByteBuffer getBuffer() { return ByteBuffer.wrap(luminance); }
        };
        return new ImageProxy() {
            public void close() { }
            public Rect getCropRect() { return new Rect(0, 0, width, height); }
            public void setCropRect(Rect rect) { }
            public int getFormat() { return 35; }
            public int getHeight() { return height; }
            public int getWidth() { return width; }
            public PlaneProxy[] getPlanes() { return new PlaneProxy[] {plane}; }
            public ImageInfo getImageInfo() { return null; }
            public Image getImage() { return null; }
        };
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // A contact shown as a docomo QR code is read back by the scanner into the same name and phone.
    @Test
    public void contactQrCodeIsReadBackIntoTheSameContact() throws Exception {
        ContactResult card = new ContactResult();
        card.setLastName("Yamada");
        card.setFirstName("Taro");
        card.addPhone("0901234567");
        QRCreateActivity create = Robolectric.buildActivity(QRCreateActivity.class,
                new Intent(app, QRCreateActivity.class).putExtra("QR_CONTACT", card)).setup().get();
        Dialog modes = ShadowDialog.getLatestDialog();
        ListView modeList = modes.findViewById(R.id.modeListView);
        // Picks the second entry of the mode dialog the creator shows on start, passing position 1
        // and id 1.
        modeList.performItemClick(modeList.getAdapter().getView(1, null, modeList), 1, 1);
        ImageView qrView = create.findViewById(R.id.QRCode);
        // The code image arrives asynchronously, so this waits up to about 5 s for the view to
        // hold a BitmapDrawable; if it never does, the cast below throws.
        for (int i = 0; i < 250 && !(qrView.getDrawable() instanceof BitmapDrawable); i++) {
            Thread.sleep(20);
            idle();
        }
        Bitmap qr = ((BitmapDrawable) qrView.getDrawable()).getBitmap();
        int width = qr.getWidth();
        int height = qr.getHeight();
        byte[] luminance = new byte[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Only pixels exactly equal to Color.BLACK become 0; every other colour becomes
                // 255, so the frame has just two levels.
                luminance[y * width + x] = (byte) (qr.getPixel(x, y) == Color.BLACK ? 0 : 255);
            }
        }

        // Robolectric has no camera: the scanner is opened without the camera permission, so no
        // camera is asked for, and the tap-to-scan is wired as a bound camera would; then a tap,
        // and the analyzer gets the frame.
        QRReadActivity read = Robolectric.buildActivity(QRReadActivity.class).setup().get();
        // setupTapToFocus is invoked directly so that the preview gets its touch handling even
        // though no camera has been bound.
        Method wire = QRReadActivity.class.getDeclaredMethod("setupTapToFocus");
        wire.setAccessible(true);
        wire.invoke(read);
        long now = SystemClock.uptimeMillis();
        read.findViewById(R.id.previewView1).dispatchTouchEvent(
                MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // Reads the reader's ImageAnalysis and then CameraX's private mSubscribedAnalyzer field,
        // so a change to that field's name in the library breaks this lookup.
        Field analysisField = QRReadActivity.class.getDeclaredField("imageAnalysis");
        analysisField.setAccessible(true);
        Field analyzerField = ImageAnalysis.class.getDeclaredField("mSubscribedAnalyzer");
        analyzerField.setAccessible(true);
        ImageAnalysis.Analyzer analyzer = (ImageAnalysis.Analyzer) analyzerField.get(analysisField.get(read));
        // analyze runs on the test thread; the idle after it runs any main-looper work it posted,
        // such as setting the result and finishing.
        analyzer.analyze(frame(luminance, width, height));
        idle();

        assertTrue(read.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(read).getResultCode());
        // The result carries the parsed contact under the same QR_CONTACT key that the creator was
        // given.
        ContactResult scanned = shadowOf(read).getResultIntent().getParcelableExtra("QR_CONTACT", ContactResult.class);
        assertEquals("Yamada", scanned.getName().getFamilyName());
        assertEquals("Taro", scanned.getName().getGivenName());
        assertEquals("0901234567", ((DataReader) scanned.getPhoneNumbers().get(0)).getValue());
    }

    // A docomo code of a card with no name, only a number, is read back with the number.
    @Test
    public void docomoCodeWithoutANameKeepsItsNumber() {
        ContactResult card = new ContactResult();
        card.addPhone("0901234567");
        // Formats and parses without any screen: with no name set, the single phone number must
        // still come back as the only phone entry.
        ContactResult read = ContactResult.parse(card.toFormattedString(ContactResult.ContactFormat.docomo));
        assertEquals(1, read.getPhoneNumbers().size());
        assertEquals("0901234567", ((DataReader) read.getPhoneNumbers().get(0)).getValue());
    }

    // 青木 一郎 (アオキ イチロウ) on the details: the QR code they open reads family first.
    @Test
    public void contactDetailsQrCodeReadsFamilyFirst() throws Exception {
        DeviceContacts.start();
        // The contact is added with its given name; the update below adds the family name and
        // reading to the same name row.
        long raw = DeviceContacts.addContact("一郎", "aoki@example.com", null);
        ContentValues name = new ContentValues();
        name.put("data3", "青木");
        name.put("data7", "イチロウ");
        name.put("data9", "アオキ");
        // In the name row, data3 is the family name, data7 the phonetic given name and data9 the
        // phonetic family name.
        app.getContentResolver().update(ContactsContract.Data.CONTENT_URI, name,
                "raw_contact_id = " + raw + " AND mimetype = 'vnd.android.cursor.item/name'", null);
        DetailActivity detail = DetailActivityTest.openDetails(raw, "aoki@example.com");

        detail.findViewById(R.id.qrButton).performClick();
        // The card is read from the intent the QR button started, under QR_CONTACT, without
        // opening the QR screen.
        ContactResult card = shadowOf(detail).getNextStartedActivity().getParcelableExtra("QR_CONTACT", ContactResult.class);
        // The reading set in data9 must come first in SOUND, followed by the one from data7,
        // comma-separated and ended by a semicolon.
        assertTrue(card.toFormattedString(ContactResult.ContactFormat.docomo).contains("SOUND:アオキ,イチロウ;"));
    }
}
