/*
 * Escapes and splits backslash-escaped field strings in the style of vCard values. A rule table
 * maps each special character to a two-character escape sequence and marks whether its bare form
 * separates fields. escape() writes the sequences, and split() reads them back while cutting
 * fields at bare separators. Both public methods use colonRules and log their input and output at
 * verbose level. For example, escape turns "a;b" into "a\;b", and split turns that back into the
 * single field "a;b".
 */
package app.contacts;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import android.util.Log;

import app.log.LogBuilder;

/**
 * <p/>
 * If you want to escape from other special vCard chars you will need to
 * modify {@link #colonRules} and {@link #semicolonRules}.
 */
public abstract class EscapeUtil {
    /**
     * One escape rule. character is the literal text, prefix plus code is its escaped
     * two-character form, and separator marks whether the literal ends a field when it appears
     * unescaped during splitting.
     */
    private static class EscapeRule {
        private String character;
        private String prefix;
        private String code;
        private boolean separator;

        EscapeRule(final String character,
                   final String prefix, final String code,
                   final boolean separator) {
            this.character = character;
            this.prefix = prefix;
            this.code = code;
            this.separator = separator;
        }

        public String getPrefix() {
            return prefix;
        }

        public String getCode() {
            return code;
        }

        public String getCharacter() {
            return character;
        }

        public boolean isSeparator() {
            return separator;
        }
    }

    private final static EscapeRule[] semicolonRules = new EscapeRule[]{
            new EscapeRule("\\", "\\", "\\", false),
            new EscapeRule("\n", "\\", "n", true),
            new EscapeRule(";", "\\", ";", true)
    };
    /**
     * Backslash is not a separator, so a lone backslash before a character that is no code is kept
     * as text. A bare newline, colon or semicolon splits fields.
     */
    private final static EscapeRule[] colonRules = new EscapeRule[]{
            new EscapeRule("\\", "\\", "\\", false),
            new EscapeRule("\n", "\\", "n", true),
            new EscapeRule(":", "\\", ":", true),
            new EscapeRule(";", "\\", ";", true)
    };

    /**
     * Scans one character at a time. A prefix followed by a matching code appends the rule's
     * literal and consumes both characters. Otherwise a separator character closes the current
     * field, and anything else is appended. The last character has no successor, so only the
     * separator test applies to it. The final buffer is always added, so empty input gives one
     * empty field and a trailing separator gives a trailing empty field.
     */
    private static String[] splitEscaped(final String input, final EscapeRule[] rules) {

        List<String> splitList = new ArrayList<String>();
        int pos = 0;
        StringBuilder buffer = new StringBuilder();
        while (pos < input.length()) {
            String currChar = input.substring(pos, pos + 1);
            if (input.length() > pos + 1) {
                boolean unescapedAnyRule = false;
                String nextChar = input.substring(pos + 1, pos + 2);
                for (EscapeRule rule : rules) {
                    if (rule.getPrefix().equals(currChar) &&
                            rule.getCode().equals(nextChar)) {
                        // Steps over the code character here; the pos++ at the end of the loop
                        // then moves to the next unread character.
                        pos++;
                        buffer.append(rule.getCharacter());
                        unescapedAnyRule = true;
                        break;
                    }
                }
                if (!unescapedAnyRule) {
                    if (isSeparatorChar(currChar, rules)) {
                        splitList.add(buffer.toString());
                        buffer = new StringBuilder();
                    } else {
                        buffer.append(currChar);
                    }
                }
            } else {
                if (isSeparatorChar(currChar, rules)) {
                    splitList.add(buffer.toString());
                    buffer = new StringBuilder();
                } else {
                    buffer.append(currChar);
                }
            }
            pos++;
        }
        splitList.add(buffer.toString());
        return splitList.toArray(new String[]{});
    }

    public static String[] split(final String input) {
        LogBuilder.debug().withPriority(Log.VERBOSE).withTag("EscapeUtil")
                .withKeyValue("Input string", input)
                .log();
        // For example, input a\:b:c unescapes the first colon and splits at the bare one, giving
        // [a:b, c].
        String[] splitList = splitEscaped(input, colonRules);
        LogBuilder.debug().withPriority(Log.VERBOSE).withTag("EscapeUtil")
                .withKeyValue("Output splitList", Arrays.toString(splitList))
                .log();
        return splitList;
    }

    /**
     * Replaces each character that equals a rule's literal with prefix plus code, where the first
     * matching rule wins, and copies other characters unchanged. For example, a newline becomes a
     * backslash followed by n.
     */
    private static String escapeWith(final String input, final EscapeRule[] rules) {
        StringBuilder output = new StringBuilder();
        int pos = 0;
        while (pos < input.length()) {
            String currChar = input.substring(pos, pos + 1);
            boolean found = false;
            for (EscapeRule rule : rules) {
                if (rule.getCharacter().equals(currChar)) {
                    output.append(rule.getPrefix());
                    output.append(rule.getCode());
                    found = true;
                    break;
                }
            }
            if (!found) {
                output.append(currChar);
            }
            pos++;
        }
        return output.toString();
    }

    public static String escape(final String input) {
        LogBuilder.debug().withPriority(Log.VERBOSE).withTag("EscapeUtil")
                .withKeyValue("Input string", input)
                .log();

        String output = escapeWith(input, colonRules);

        LogBuilder.debug().withPriority(Log.VERBOSE).withTag("EscapeUtil")
                .withKeyValue("Output string", output)
                .log();
        return output;
    }

    /**
     * Returns the separator flag of the first rule whose literal equals the character, and false
     * for characters no rule covers.
     */
    private static boolean isSeparatorChar(final String input, final EscapeRule[] rules) {
        for (EscapeRule rule : rules) {
            if (rule.getCharacter().equals(input)) {
                return rule.isSeparator();
            }
        }
        return false;
    }
}
