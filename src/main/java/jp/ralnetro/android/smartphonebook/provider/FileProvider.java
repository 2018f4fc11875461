package jp.ralnetro.android.smartphonebook.provider;

import android.content.Context;
import android.net.Uri;

import java.io.File;

/**
 * Shares the exported vCard files of the cache dir's "vcard" folder with other apps. The manifest
 * declares it with the authority "<package>.fileprovider" and the paths of res/xml/file_paths.xml.
 * Each get*File call remembers its file, and the matching get*Uri call returns its content uri.
 */
public class FileProvider extends androidx.core.content.FileProvider {
    private static final String DIR = "vcard";

    private static Context appContext;
    private static File vCardFile;
    private static File exportFile;

    /** The file that one contact's vCard is written to. */
    public static String getVCardFile(Context context) {
        vCardFile = prepare(context, "contact.vcf");
        return vCardFile.getPath();
    }

    public static Uri getVCardUri() {
        return toUri(vCardFile);
    }

    /** The file that several contacts are exported to as one vCard file. */
    public static String getExportFile(Context context) {
        exportFile = prepare(context, "contacts.vcf");
        return exportFile.getPath();
    }

    public static Uri getExportUri() {
        return toUri(exportFile);
    }

    private static File prepare(Context context, String name) {
        appContext = context.getApplicationContext();
        File dir = new File(appContext.getCacheDir(), DIR);
        dir.mkdirs();
        return new File(dir, name);
    }

    private static Uri toUri(File file) {
        if (file == null) {
            return null;
        }
        return getUriForFile(appContext, appContext.getPackageName() + ".fileprovider", file);
    }
}
