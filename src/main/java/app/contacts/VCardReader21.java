package app.contacts;

import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reads a vCard 2.1 file: unfolds its lines, decodes QUOTED-PRINTABLE values in their CHARSET
 * (values without one in the default charset), and rewrites each card in the 3.0 form that
 * VCardParser reads, which then builds the contacts.
 */
public class VCardReader21 extends VCardParser {
    // Type parameters in the order of VCardParser's type keys, so "TEL;CELL;PREF" finds "TYPE=PREF,CELL".
    private static final List<String> TYPE_ORDER = Arrays.asList(
            "PREF", "PCS", "SCHOOL", "HOME", "CELL", "WORK", "FAX", "VOICE", "INTERNET");

    private final Context context;

    public VCardReader21(Context context) {
        super(context);
        this.context = context;
    }

    /** The charset of values that name none. */
    protected Charset defaultCharset() {
        return StandardCharsets.UTF_8;
    }

    public ArrayList read(Uri uri) {
        File converted = new File(context.getCacheDir(), "vcard21.vcf");
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             Writer out = new OutputStreamWriter(new FileOutputStream(converted), "SHIFT_JIS")) {
            List<String> photo = new ArrayList<>();
            for (String line : unfold(readLines(in))) {
                String converted30 = convert(line, photo);
                if (converted30 != null) {
                    out.write(converted30);
                    out.write("\n");
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            return new ArrayList();
        }
        return parse(Uri.fromFile(converted));
    }

    /** The physical lines, each byte kept as one char (ISO-8859-1) until its charset is known. */
    private static List<String> readLines(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while (in != null && (n = in.read(buffer)) > 0) {
            bytes.write(buffer, 0, n);
        }
        String text = new String(bytes.toByteArray(), StandardCharsets.ISO_8859_1);
        return new ArrayList<>(Arrays.asList(text.split("\r?\n")));
    }

    /**
     * Joins QUOTED-PRINTABLE soft line breaks ("=" at the end) and lines that start with a space or
     * a tab (folded lines and BASE64 data) to the line they continue.
     */
    private static List<String> unfold(List<String> lines) {
        List<String> result = new ArrayList<>();
        StringBuilder current = null;
        for (String line : lines) {
            boolean softBreak = current != null && isQuotedPrintable(current.toString())
                    && current.charAt(current.length() - 1) == '=';
            if (softBreak) {
                current.setLength(current.length() - 1);
                current.append(line);
            } else if (current != null && !line.isEmpty()
                    && (line.charAt(0) == ' ' || line.charAt(0) == '\t')) {
                current.append(line.substring(1));
            } else {
                if (current != null) {
                    result.add(current.toString());
                }
                current = line.isEmpty() ? null : new StringBuilder(line);
            }
        }
        if (current != null) {
            result.add(current.toString());
        }
        return result;
    }

    private static boolean isQuotedPrintable(String line) {
        int colon = line.indexOf(':');
        return colon > 0 && line.substring(0, colon).toUpperCase().contains("QUOTED-PRINTABLE");
    }

    /**
     * One 2.1 property as a 3.0 line, or null for what VCardParser does not read. A photo is kept
     * in photo and written just before END, because VCardParser takes every line after PHOTO as
     * its data.
     */
    private String convert(String line, List<String> photo) {
        int colon = line.indexOf(':');
        if (colon <= 0) {
            return null;
        }
        String[] header = line.substring(0, colon).split(";");
        String name = header[0].substring(header[0].lastIndexOf('.') + 1).toUpperCase();
        String raw = line.substring(colon + 1);
        Charset charset = defaultCharset();
        boolean quotedPrintable = false;
        List<String> types = new ArrayList<>();
        for (int i = 1; i < header.length; i++) {
            String param = header[i].trim().toUpperCase();
            if (param.startsWith("CHARSET=")) {
                try {
                    charset = Charset.forName(header[i].trim().substring(8));
                } catch (IllegalArgumentException e) {
                    // An unknown charset leaves the default.
                }
            } else if (param.equals("QUOTED-PRINTABLE") || param.equals("ENCODING=QUOTED-PRINTABLE")) {
                quotedPrintable = true;
            } else if (param.startsWith("TYPE=")) {
                types.addAll(Arrays.asList(param.substring(5).split(",")));
            } else if (!param.contains("=") && !param.equals("BASE64")) {
                types.add(param);
            }
        }
        byte[] valueBytes = raw.getBytes(StandardCharsets.ISO_8859_1);
        String value = new String(quotedPrintable ? decodeQuotedPrintable(valueBytes) : valueBytes, charset);
        String[] fields = value.split(";", -1);

        switch (name) {
            case "BEGIN":
                photo.clear();
                return "BEGIN:VCARD";
            case "END":
                String end = photo.isEmpty() ? "" : "PHOTO;ENCODING=B:\n" + photo.get(0) + "\n";
                photo.clear();
                return end + "END:VCARD";
            case "N":
            case "SOUND":
                return (name.equals("N") ? "N:" : "SORT-STRING:")
                        + VCardLineSplitter.escape(joinName(fields[0], fields.length > 1 ? fields[1] : ""));
            case "TEL":
                return "TEL;" + typeParam(types, "VOICE") + ":" + VCardLineSplitter.escape(value);
            case "EMAIL":
                return "EMAIL;" + typeParam(types, "INTERNET") + ":" + VCardLineSplitter.escape(value);
            case "ADR":
                // 2.1: PO box;extended;street;locality;region;postal code;country. The parser takes
                // the joined address from the second component, like VCardExporter writes it.
                String[] adr = Arrays.copyOf(fields, 7);
                return "ADR;" + typeParam(types, "OTHER") + ":;"
                        + VCardLineSplitter.escape(join(adr[4], adr[3], adr[2], adr[1])) + ";;;;"
                        + VCardLineSplitter.escape(adr[5]) + ";" + VCardLineSplitter.escape(adr[6]);
            case "BDAY":
                return "BDAY:" + VCardLineSplitter.escape(value.replace("-", ""));
            case "NOTE":
                return "NOTE:" + VCardLineSplitter.escape(value);
            case "PHOTO":
                photo.clear();
                photo.add(value.replaceAll("\\s", ""));
                return null;
            case "X-GNO":
            case "X-GN":
            case "CLASS":
            case "X-BLOODTYPE":
            case "X-CONSTELLATION":
            case "X-AIM":
                return name + ":" + value;
            default:
                return null;
        }
    }

    private static String joinName(String family, String given) {
        return (given == null || given.isEmpty()) ? family : family + " " + given;
    }

    private static String join(String... parts) {
        StringBuilder builder = new StringBuilder();
        for (String part : parts) {
            if (part != null) {
                builder.append(part);
            }
        }
        return builder.toString();
    }

    /**
     * "TYPE=" with the known types, PREF first; VOICE and INTERNET, the defaults, are dropped beside
     * another type. Without a known type the fallback is used.
     */
    private static String typeParam(List<String> types, String fallback) {
        List<String> known = new ArrayList<>();
        for (String type : TYPE_ORDER) {
            if (types.contains(type)) {
                known.add(type);
            }
        }
        if (known.size() - (known.contains("PREF") ? 1 : 0) > 1) {
            known.remove("VOICE");
            known.remove("INTERNET");
        }
        if (known.isEmpty() || (known.size() == 1 && known.contains("PREF"))) {
            known.add(fallback);
        }
        return "TYPE=" + String.join(",", known);
    }

    private static byte[] decodeQuotedPrintable(byte[] bytes) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < bytes.length; i++) {
            if (bytes[i] == '=' && i + 2 < bytes.length
                    && Character.digit(bytes[i + 1], 16) >= 0 && Character.digit(bytes[i + 2], 16) >= 0) {
                out.write(Character.digit(bytes[i + 1], 16) * 16 + Character.digit(bytes[i + 2], 16));
                i += 2;
            } else {
                out.write(bytes[i]);
            }
        }
        return out.toByteArray();
    }
}
