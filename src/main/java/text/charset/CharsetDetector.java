/*
 * Guesses the character set of a byte array. Static blocks look up Shift_JIS, GB2312 and EUC-JP,
 * leaving a field null when the runtime lacks that charset, and record whether the platform
 * default is Shift_JIS or EUC-JP. detectCharset first honours a charset hint, then a UTF-16 byte
 * order mark. It then scans the bytes once, ruling out UTF-8, ISO-8859-1 and Shift_JIS while
 * gathering counts, and finally picks a result from these in a fixed order.
 */
package text.charset;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.charset.UnsupportedCharsetException;
import java.util.Map;

import com.google.zxing.DecodeHintType;

public abstract class CharsetDetector {
  private final static Charset defaultCharset = Charset.defaultCharset();
  public final static Charset shiftJisCharset;
  public final static Charset gb2312Charset;
  private final static Charset eucJpCharset;
  private final static boolean defaultIsCjk;

  static {
    Charset s
        = null;
    try {
      s = Charset.forName("SJIS");
    } catch (UnsupportedCharsetException e) {
    }
    shiftJisCharset = s;
  }

  static {
    Charset s = null;
    try {
      s = Charset.forName("GB2312");
    } catch (UnsupportedCharsetException e) {
    }
    gb2312Charset = s;
  }

  static {
    Charset s = null;
    try {
      s = Charset.forName("EUC_JP");
    } catch (UnsupportedCharsetException e) {
    }
    eucJpCharset = s;
  }

  static {
    // The platform default counts as CJK only when it equals Shift_JIS or EUC-JP. In that case any
    // input that stays valid Shift_JIS is reported as Shift_JIS below.
    Charset ds = shiftJisCharset;
    if (ds != null && ds.equals(defaultCharset)
        ||
        eucJpCharset != null && eucJpCharset.equals(defaultCharset)) {
      defaultIsCjk = true;
    } else {
      defaultIsCjk = false;
    }
  }

  /**
   * @return Most applicable character set detected
   */
  public static Charset detectCharset(byte[] bytes, Map hints) {

    // The hint's toString is passed to Charset.forName, so an unknown or unsupported name throws
    // instead of falling through to detection.
    if (hints != null && hints.containsKey(DecodeHintType.CHARACTER_SET)) {
      // Check hint
      return Charset.forName(hints
          .get(DecodeHintType.CHARACTER_SET).toString());
    }

    boolean canBeISO88591 = true;
    // Without Shift_JIS in the runtime, this candidate starts ruled out, so the Shift_JIS returns
    // below never hand back null.
    boolean canBeShiftJIS = shiftJisCharset != null;
    boolean canBeUTF8 = true;
    int utf8BytesLeft = 0;
    int maybeDoubleBytesWideCharLeft = 0;

    int maybeSingleByteKatakanaCount = 0;
    int maybeDoubleBytesWideCharCount = 0;
    int maxKatakanaGroupCount = 0;
    int maxKanjiGroupCount = 0;
    int maybeTripleByteCount = 0;
    int maybeQuadBytesCount = 0;
    int kanjiCount = 0;
    boolean hasUtf8Bom = bytes.length > 3 &&
                         bytes[0] == (byte) 0xEF &&
                         bytes[1] == (byte) 0xBB &&
                         bytes[2] == (byte) 0xBF;
    // current katakana run length, current double-byte run length
    int[] sLs = new int[]{0, 0};
    // Either byte order mark returns UTF-16, but only for arrays longer than 2 bytes.
    if (bytes.length > 2 && (
                             bytes[0] == (byte) 0xFE &&
                             bytes[1] == (byte) 0xFF ||
                             bytes[0] == (byte) 0xFF &&
                             bytes[1] == (byte) 0xFE)) {
        return StandardCharsets.UTF_16;
    }

    int length = bytes.length;
    // The loop stops early once all three candidates are ruled out.
    for (int i = 0; i < length && (canBeISO88591 || canBeShiftJIS ||
                                   canBeUTF8); i++) {

      int value = bytes[i] & 0xFF;

      // UTF-8 stuff
      if (canBeUTF8) {
        if (utf8BytesLeft > 0) {
          if ((value & 0x80) != 0) {
            utf8BytesLeft--;
          } else {
            canBeUTF8 = false;
          }
        } else if ((value & 0x80) != 0) {
          // The lead byte's high bits set how many continuation bytes follow. E3 is 1110 0011, so
          // two are expected and the triple counter rises; then 81 and 82 count the pending total
          // down to 0. A lead of the form 10xxxxxx or 11111xxx rules UTF-8 out.
          if ((value & 0x40) == 0) {
            canBeUTF8 = false;
          } else {
            utf8BytesLeft++;
            if ((value & 0x20) != 0) {
              utf8BytesLeft++;
              if ((value & 0x10) != 0) {
                utf8BytesLeft++;
                if ((value & 0x08) != 0) {
                  canBeUTF8 = false;
                } else {
                  maybeQuadBytesCount++;
                }
              } else {
                maybeTripleByteCount++;
              }

            } else {
              maybeDoubleBytesWideCharCount++;
            }
          }
        }
      }

      // ISO-8859-1 stuff
      if (canBeISO88591) {
        // Bytes 0x80 to 0x9F rule out ISO-8859-1. Bytes 0xA0 to 0xBF, plus 0xD7 and 0xF7, raise
        // kanjiCount, which the 10% test below reads.
        if (value > 0x7f && value < 0xa0) {
          canBeISO88591 = false;
        } else if (value > 0x9f && (value < 0xc0 || value == 0xd7 ||
                                    value == 0xf7)) {
          kanjiCount++;
        }
      }

      // Shift JIS stuff
      if (canBeShiftJIS) {
        // After a double-byte lead, the trail byte must lie between 0x40 and 0xFC and must not be
        // 0x7F.
        if (maybeDoubleBytesWideCharLeft > 0) {
          if (value < 0x40 || value == 0x7f || value > 0xfc) {
            canBeShiftJIS = false;
          } else {
            maybeDoubleBytesWideCharLeft--;
          }
        } else if (value == 0x80 || value == 0xa0 || value > 0xef) {
          canBeShiftJIS = false;
        } else if (value > 0xa0 && value < 0xe0) {
          // Half-width katakana
          maybeSingleByteKatakanaCount++;

          sLs[0]++;
          if (sLs[0] > maxKatakanaGroupCount) {
            maxKatakanaGroupCount = sLs[0];
          }
          sLs[1] = 0;
        } else if (value > 0x7f) {
          // The remaining bytes above 0x7F, 0x81 to 0x9F and 0xE0 to 0xEF, open a two-byte
          // character. Its trail byte leaves both run counters untouched, so consecutive two-byte
          // characters extend the same run.
          maybeDoubleBytesWideCharLeft++;

          sLs[1]++;
          if (sLs[1] > maxKanjiGroupCount) {
            maxKanjiGroupCount = sLs[1];
          }
          sLs[0] = 0;
        } else {
          sLs[0] = 0;
          sLs[1] = 0;
        }
      }
    }

    // A multi-byte sequence still open at the end of the input rules the candidate out.
    if (canBeUTF8 && utf8BytesLeft > 0) {
        canBeUTF8 = false;
    }
    if (canBeShiftJIS && maybeDoubleBytesWideCharLeft > 0) {
        canBeShiftJIS = false;
    }

    // Easiest case: definitely UTF-8
    if (canBeUTF8 &&
        (hasUtf8Bom ||
         maybeDoubleBytesWideCharCount + maybeTripleByteCount +
             maybeQuadBytesCount > 0)) {
      // Pure ASCII passes every check but reaches UTF-8 here only with a BOM. Otherwise it gets
      // Shift_JIS on a CJK-default platform, and ISO-8859-1 elsewhere.
      return StandardCharsets.UTF_8;
    }

    // Easy case: looks like Shift_JIS
    if (canBeShiftJIS &&
        (defaultIsCjk ||
         (maxKatakanaGroupCount >= 3) ||
         (maxKanjiGroupCount >= 3))) {
      // A run of three or more half-width katakana or double-byte characters is enough.
      return shiftJisCharset;
    }

    // Distinguishing ISO-8859-1 and Shift_JIS is tricky. Default to
    // ISO-8859-1 unless there is a strong indication
    if (canBeISO88591 && canBeShiftJIS) {
      // Example: 20 bytes with 2 counted high bytes gives 2 * 10 = 20 >= 20, so Shift_JIS is
      // chosen. Exactly two katakana bytes forming one run of two also choose it.
      return (maxKatakanaGroupCount == 2 &&
                              maybeSingleByteKatakanaCount == 2 ||
                              // 10% or more rarely used high ISO-8859-1 bytes is considered shift_jis
                              kanjiCount * 10 >= length)
          ? shiftJisCharset: StandardCharsets.ISO_8859_1;
    }

    // Otherwise, try in order ISO-8859-1, Shift JIS, UTF-8 and fall back to default platform encoding
    if (canBeISO88591) {
      return StandardCharsets.ISO_8859_1;
    }
    if (canBeShiftJIS) {
      return shiftJisCharset;
    }
    if (canBeUTF8) {
      return StandardCharsets.UTF_8;
    }
    // Otherwise, we take a wild guess with platform encoding
    return defaultCharset;
  }
}
