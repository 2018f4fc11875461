package app.contacts;

import android.content.Context;

import java.nio.charset.Charset;

/**
 * Reads the vCard 2.1 files of docomo phones (those with X-DCM properties), whose values without a
 * CHARSET are Shift_JIS.
 */
public class VCardReader21Dcm extends VCardReader21 {

    public VCardReader21Dcm(Context context) {
        super(context);
    }

    @Override
    protected Charset defaultCharset() {
        return Charset.forName("Shift_JIS");
    }
}
