/*
 * Static string helpers for null-safe emptiness checks and defaults, length truncation,
 * concatenation and joining, regex replacement, phone-number formatting and stripping of
 * separators, plus KanaCharClass, which assigns the first character of a string to a class: one
 * per basic kana, one per Latin letter and one per digit. Kana classes fold hiragana, katakana,
 * small and voiced forms and half-width katakana together, and Latin and digit classes fold
 * full-width and half-width forms and both letter cases.
 */
package app.log;

import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 文字列処理ユーティリティ
 */
public abstract class StringUtils {

	/**
	 * この文字列がnullまたは空文字("")ではないかを判定する。<br/>
	 * 注意点：文字列で空白だけが存在する場合はチェック対象外
	 *
	 * @param s チェックするString
	 * @return 空文字もしくはnullの場合はfalse / それ以外はtrue
	 */
	public static boolean isNotEmpty(String s) {
		return s != null && !s.isEmpty();
	}

	/**
	 * 与えられた文字列が1バイト文字のみで構成されているか判定します。
	 * nullまたは空文字の場合はtrueを返します。
	 * 一文字でもマルチバイト文字が含まれている場合、falseを返します。
	 *
	 * @param target 対象文字列
	 *
	 * @return 1バイト文字のみで構成されている場合true
	 */
	public static boolean isAsciiOnly(final String target) {
		if (!isNotEmpty(target)) {
			return true;
		}

		// Compares char count with the encoded byte count in the platform default charset: under
		// UTF-8, "abc" gives 3 and 3 and so true, while "aあ" gives 2 chars and 4 bytes and so
		// false.
		return target.length() == target.getBytes(Charset.defaultCharset()).length;
	}

	/**
	 * nullまたは空文字の場合は空文字を返す処理
	 *
	 * @param s チェックする対象の文字列
	 * @return 指定文字列がnullの場合は空文字、それ以外の場合は指定の文字列を返す
	 */
	public static String emptyIfNull(final String s) {
		// An empty input also returns the empty string, so the result is never null.
		return isNotEmpty(s) ? s : "";
	}

	/**
	 * Phone number laid out for display in the device's country; null stays null, and a number
	 * that cannot be laid out comes back as it is.
	 */
	public static String formatPhoneNumber(final String number) {
		if (number == null) {
			return null;
		}
		// The region passed to the formatter is the default locale's country code, so the same
		// number can be laid out differently on devices set to other regions.
		String formatted = android.telephony.PhoneNumberUtils.formatNumber(number, java.util.Locale.getDefault().getCountry());
		return formatted == null ? number : formatted;
	}

	/**
	 * 指定文字列の長さが指定サイズを超える場合、後ろから削除する（切り捨てる）
	 * 注意点：サイズは文字数（length）で判定する
	 *
	 * @param src  対象とする文字列
	 * @param size 文字列のサイズ
	 * @return サイズ調整後の文字列
	 */
	public static String truncate(final String src, final int size) {
		if (!isNotEmpty(src)) {
			return src;
		}

		// 指定サイズを超える場合は切り捨てる
		if (src.length() > size) {
			// size must not be negative, since substring would throw; for example
			// truncate("abcdef", 3) returns "abc", and null or empty input comes back unchanged.
			return src.substring(0, size);
		}

		// 上記以外の場合は変更なし
		return src;
	}

	/**
	 * 配列に含まれる文字列を結合して、一つの文字列にする。
	 * nullまたは空文字の要素は空文字として扱う。
	 *
	 * @param sourceList 対象となる文字列配列
	 * @return 連結結果の文字列
	 */
	public static String concatNonNull(final String... sourceList) {
		StringBuilder sb = new StringBuilder();

		if (sourceList != null) {
			for (String s : sourceList) {
				// Null or empty elements add nothing, so ("a", null, "b") gives "ab", and a null
				// array gives the empty string.
				sb.append(emptyIfNull(s));
			}
		}

		return sb.toString();
	}

	/**
	 * 正規表現置換処理
	 * <p>
	 * [概要]
	 * 指定した文字列から該当する文字列を検索して指定した文字列に置換する。
	 *
	 * @param subjectString 検索対象
	 * @param pattern       検索用文字列
	 * @param replacement   置換文字列
	 * @return 置換後の文字列
	 */
	public static String replaceMatches(String subjectString, String pattern, String replacement) {
		// 正規表現パターンを準備
		Pattern p = Pattern.compile(pattern);

		// 検索対象マッチング
		Matcher m = p.matcher(subjectString);

		// subjectString内のpatternに該当する文字列をreplacementで置換
		return m.replaceAll(replacement);
	}

	/**
	 * 正規表現削除処理
	 * <p>
	 * [概要]
	 * 指定した文字列から該当する文字列を検索して削除する。
	 *
	 * @param subjectString 検索対象
	 * @param pattern       検索用文字列
	 * @return 削除後の文字列
	 */
	public static String removeMatches(String subjectString, String pattern) {
		// The pattern is compiled anew on each call and every non-overlapping match is removed;
		// for example removeMatches("03-1234", "[-]") gives "031234".
		return Pattern.compile(pattern).matcher(subjectString).replaceAll("");
	}

	/**
	 * 指定された連結する文字単位で、その配列に含まれる文字列を結合して、一つの文字列にする
	 *
	 * @param values 結合対象文字列
	 * @param separator  結合文字列
	 *
	 * @return 連結結果の文字列
	 */
	public static String join(String[] values, String separator) {
		StringBuilder builder = new StringBuilder();
		int counter = 0;
		for (String e : values) {
			// counter only serves to skip the separator before the first element: {"a", "b", "c"}
			// with "," gives "a,b,c"; a null element is appended as "null".
			if (counter != 0) {
				builder.append(separator);
			}
			builder.append(e);
			counter++;
		}
		return builder.toString();

	}

    /**
     * 文字列から区切り文字を除去します。
     * 取り除くのは以下の文字
     * １） -
     * ２）半角スペース
     * ３）全角スペース
     * ４）かっこ(半角,全角)
     *
     * @param data 対象文字列
     *
     * @return 区切り文字除去済み文字列
     */
    public static String stripPunctuation(String data) {
        // data must not be null; for example "(03) 1234-5678" becomes "0312345678".
        return data.replace("-", "")
                   .replace(" ", "")
                   .replace("　", "")
                   .replace("(", "")
                   .replace(")", "")
                   .replace("（", "")
                   .replace("）", "");
    }


     /**
     * 文字が意味内容別としてどの分類に属するかを決めるenum
     * 前半の文字とは半角カナ、全角カナ、ひらがな
     * 後半の文字とは半角英数字、全角英数字
     */
    public enum KanaCharClass {
        /**
         * Constant order is significant: ordinals drive compareOrder and the search start of
         * findFirstMatch, running through the kana in syllabary order, then A to Z, then 0 to 9,
         * with MARK last.
         */
        JP_A("あ", "[あアぁァｱｧ]"),
        JP_I("い", "[いイぃィｲｨ]"),
        JP_U("う", "[うウぅゥｳｩ]"),
        JP_E("え", "[えエぇェｴｪ]"),
        JP_O("お", "[おオぉォｵｫ]"),
        JP_KA("か", "[かカがガｶ]"),
        JP_KI("き", "[きキぎギｷ]"),
        JP_KU("く", "[くクぐグｸ]"),
        JP_KE("け", "[けケげゲｹ]"),
        JP_KO("こ", "[こコごゴｺ]"),
        JP_SA("さ", "[さサざザｻ]"),
        JP_SHI("し", "[しシじジｼ]"),
        JP_SU("す", "[すスずズｽ]"),
        JP_SE("せ", "[せセぜゼｾ]"),
        JP_SO("そ", "[そソぞゾｿ]"),
        JP_TA("た", "[たタだダﾀ]"),
        JP_CHI("ち", "[ちチぢヂﾁ]"),
        JP_TSU("つ", "[つツづヅっッﾂｯ]"),
        JP_TE("て", "[てテでデﾃ]"),
        JP_TO("と", "[とトどドﾄ]"),
        JP_NA("な", "[なナﾅ]"),
        JP_NI("に", "[にニﾆ]"),
        JP_NU("ぬ", "[ぬヌﾇ]"),
        JP_NE("ね", "[ねネﾈ]"),
        JP_NO("の", "[のノﾉ]"),
        JP_HA("は", "[はハばバぱパﾊ]"),
        JP_HI("ひ", "[ひヒびビぴピﾋ]"),
        JP_FU("ふ", "[ふフぶブぷプﾌ]"),
        JP_HE("へ", "[へヘべベぺペﾍ]"),
        JP_HO("ほ", "[ほホぼボぽポﾎ]"),
        JP_MA("ま", "[まマﾏ]"),
        JP_MI("み", "[みミﾐ]"),
        JP_MU("む", "[むムﾑ]"),
        JP_ME("め", "[めメﾒ]"),
        JP_MO("も", "[もモﾓ]"),
        JP_YA("や", "[やヤゃャﾔｬ]"),
        JP_YU("ゆ", "[ゆユゅュﾕｭ]"),
        JP_YO("よ", "[よヨょョﾖｮ]"),
        JP_RA("ら", "[らラﾗ]"),
        JP_RI("り", "[りリﾘ]"),
        JP_RU("る", "[るルﾙ]"),
        JP_RE("れ", "[れレﾚ]"),
        JP_RO("ろ", "[ろロﾛ]"),
        JP_WA("わ", "[わワゎヮﾜ]"),
        JP_WO("を", "[をヲｦ]"),
        JP_N("ん", "[んンﾝ]"),
        EN_A("A", "[ＡａAa]"),
        EN_B("B", "[ＢｂBb]"),
        EN_C("C", "[ＣｃCc]"),
        EN_D("D", "[ＤｄDd]"),
        EN_E("E", "[ＥｅEe]"),
        EN_F("F", "[ＦｆFf]"),
        EN_G("G", "[ＧｇGg]"),
        EN_H("H", "[ＨｈHh]"),
        EN_I("I", "[ＩｉIi]"),
        EN_J("J", "[ＪｊJj]"),
        EN_K("K", "[ＫｋKk]"),
        EN_L("L", "[ＬｌLl]"),
        EN_M("M", "[ＭｍMm]"),
        EN_N("N", "[ＮｎNn]"),
        EN_O("O", "[ＯｏOo]"),
        EN_P("P", "[ＰｐPp]"),
        EN_Q("Q", "[ＱｑQq]"),
        EN_R("R", "[ＲｒRr]"),
        EN_S("S", "[ＳｓSs]"),
        EN_T("T", "[ＴｔTt]"),
        EN_U("U", "[ＵｕUu]"),
        EN_V("V", "[ＶｖVv]"),
        EN_W("W", "[ＷｗWw]"),
        EN_X("X", "[ＸｘXx]"),
        EN_Y("Y", "[ＹｙYy]"),
        EN_Z("Z", "[ＺｚZz]"),
        DIGIT_0("0", "[０0]"),
        DIGIT_1("1", "[１1]"),
        DIGIT_2("2", "[２2]"),
        DIGIT_3("3", "[３3]"),
        DIGIT_4("4", "[４4]"),
        DIGIT_5("5", "[５5]"),
        DIGIT_6("6", "[６6]"),
        DIGIT_7("7", "[７7]"),
        DIGIT_8("8", "[８8]"),
        DIGIT_9("9", "[９9]"),
        /**
         * MARK has an empty pattern, so findFirstMatch skips it and never returns it.
         */
        MARK("#", "");

        private String kana;

        private String pattern;

        KanaCharClass(String kana, String pattern) {
            this.kana = kana;
            this.pattern = pattern;
        }

        public String getKana() {
            return this.kana;
        }

        public int compareOrder(KanaCharClass target) {
            if (this.equals(target)) {
                return 0;
            }

            // Only ordinals are compared, so JP_KA.compareOrder(JP_A) is 1 and
            // EN_A.compareOrder(DIGIT_0) is -1.
            return (this.ordinal() > target.ordinal()) ? 1 : -1;
        }

        /**
         * 対象文字列の先頭にマッチする文字分類を、指定した分類から順に検索して返す。
         * 検索時のコンパイルが走るので重たい
         *
         * @param start 検索開始位置の文字分類
         * @param target 検索対象の文字列
         *
         * @return 対象文字列の先頭にマッチした文字分類。見つからない場合はnull
         */
        public static KanaCharClass findFirstMatch(KanaCharClass start, String target) {
            if (!isNotEmpty(target)) {
                return null;
            }

            int skip = 0;
            if (start != null) {
                skip = start.ordinal();
            }

            // The search includes start itself; values() builds a fresh array on each call, and
            // every pattern is compiled again on each iteration.
            for (int i = skip; i < values().length; i++) {
                KanaCharClass type = values()[i];
                if (StringUtils.isNotEmpty(type.pattern)) {
                    Pattern p= Pattern.compile(type.pattern);
                    Matcher m = p.matcher(target);
                    if (m.find()) {
                        // find locates the first match anywhere, and only a match at index 0
                        // counts, so the test is on the first character: "がっこう" from a null start
                        // gives JP_KA, while starting at JP_SA it gives null.
                        if (m.start() == 0) {
                            return type;
                        }
                    }
                }
            }

            return null;
        }
    }
}
