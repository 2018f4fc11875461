package app.contacts;

/**
 * Escapes text for one vCard 3.0 property line; VCardTokenizer undoes it.
 */
public class VCardLineSplitter {

    /** Null gives "". Backslash, semicolon, comma and line breaks are escaped with a backslash. */
    public static String escape(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '\\':
                case ';':
                case ',':
                    builder.append('\\').append(c);
                    break;
                case '\n':
                    builder.append("\\n");
                    break;
                case '\r':
                    break;
                default:
                    builder.append(c);
            }
        }
        return builder.toString();
    }
}
