package app.contacts;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits one vCard line into its property name, its parameters and its value components.
 */
public class VCardTokenizer {

    /**
     * "TEL;TYPE=CELL:090" gives ["TEL", "TYPE=CELL", "090"]. Unescaped semicolons separate tokens
     * everywhere, and the first unescaped colon ends the name and parameters, so colons in the
     * value stay. Escapes are resolved ("\n" is a line break). There is always at least one token.
     */
    public static String[] tokenize(String line) {
        List<String> tokens = new ArrayList<>();
        StringBuilder token = new StringBuilder();
        boolean inValue = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '\\' && i + 1 < line.length()) {
                char next = line.charAt(++i);
                token.append((next == 'n' || next == 'N') ? '\n' : next);
            } else if (c == ';' || (c == ':' && !inValue)) {
                inValue |= (c == ':');
                tokens.add(token.toString());
                token.setLength(0);
            } else {
                token.append(c);
            }
        }
        tokens.add(token.toString());
        return tokens.toArray(new String[0]);
    }
}
