/*
 * Static helpers for a MIDP game. They load images and data from JAR resources, from an in-memory
 * byte cache, or from single-record RMS stores. They parse delimited text into arrays, wrap and
 * draw text that carries '@' markup codes for colors, faces and icons, and draw numbers from digit
 * strips. They also offer small array, string, bit and random helpers. Most shared state lives in
 * static fields: dataCache entries are consumed on first read while backupCache entries persist,
 * smallFont must be assigned before any wrapping or colored drawing measures text, and saveRecord
 * and loadRecord agree that each store holds exactly one record.
 */
package tortatro;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class GameUtil {
    /**
     * Measures glyph widths in wrapColoredText, wrapText and drawColoredText; it is never assigned
     * in this class, so it must be set before those methods run or they throw
     * NullPointerException.
     */
    public static Font smallFont;

    public static byte stateFlag;
    /**
     * Vertical step in pixels between successive lines in drawLinesGreen and drawLinesColored.
     */
    public static byte lineHeight;
    /**
     * Digit strip for drawNumber's default style, ten cells 5 pixels wide side by side; loaded
     * during class initialization and left null if the resource is missing, since loadImage
     * swallows the IOException.
     */
    public static Image digitImage = loadImage("/number0.png");
    /**
     * Digit strip for drawNumber style 1, with cells 9 by 12 pixels.
     */
    public static Image scoreDigitImage = loadImage("/menu27.png");
    /**
     * Sheet of 22x22 cells, nine per row, read by drawIcon and drawItemIcon; it starts null and is
     * not loaded anywhere in this class.
     */
    protected static Image iconSheet = null;
    public static Image overlayImage = null;
    public static Image tileImage = null;
    public static Image frameImage = null;
    /**
     * Sheet of 16x16 faces, nine per row; drawFace loads it on first use.
     */
    protected static Image faceImage = null;
    /**
     * Byte arrays keyed by resource path, file stem or image name. openResource and
     * loadCachedImage remove an entry when they use it, so each cached entry feeds exactly one
     * read and later reads fall through to the JAR or a record store.
     */
    public static Hashtable dataCache = new Hashtable(48);
    /**
     * One shared generator behind nextRandom, randomBelow, randomIndex and randomAtLeast.
     */
    private static Random random = new Random();
    public static Vector objectList = new Vector();
    /**
     * Image bytes keyed by name, consulted only when loadCachedImage gets loop true; entries are
     * read with get rather than remove, so they can be used again.
     */
    public static Hashtable backupCache = new Hashtable(16);
    /**
     * Number of capital letters accepted as markup codes by hexDigitValue: with 18, 'A' to 'R' map
     * to codes 10 to 27 and 'S' onward is not a code.
     */
    private static int letterLimit = 18;
    private static Image blackoutImage;
    /**
     * Set while saveRecord is recovering from a full store, so a second full-store error inside
     * that recovery returns instead of recursing again.
     */
    private static boolean handlingFullStore;
    /**
     * Controls drawOutlinedString: 0 draws nothing, 1 draws plain text, 2 to 8 add a one-pixel
     * shadow down and right, and 9 or more add a four-way outline.
     */
    public static byte textShadowLevel = 1;
    /**
     * containsForbidden tests each character of this string on its own, so the enclosing brackets
     * and the backslashes count as forbidden characters too.
     */
    private static String forbiddenChars = "[`~!#$%^&*()+=|{}':;',\\[\\]<>/?~\uff01#\uffe5%\u2026\u2026&*\uff08\uff09\u2014\u2014+|{ }\u3010\u3011\u2018\uff1b\uff1a\u201d\u201c\u2019\u3002\uff0c\u3001\uff1f]";
    /**
     * Calendar fields 12, 13 and 14 are MINUTE, SECOND and MILLISECOND, so the text has no hour
     * and no zero padding; 5 minutes, 7 seconds and 42 ms give "5:7:42".
     */
    public static String getTimeText() {
        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        String stringBuffer;
        return stringBuffer = new StringBuffer().append(calendar.get(12)).append(":").append(calendar.get(13)).append(":")
                .append(calendar.get(14)).toString();
    }

    //i从0到i-1的随机数
    protected static int nextRandom(int seed) {
        // Masking with 0x7fffffff clears the sign bit, so the remainder lies in 0 to seed-1. For
        // example, nextInt returning -5 masks to 2147483643, and 2147483643 % 10 is 3. The seed
        // must be positive; zero throws ArithmeticException.
        int rand;
        return ((rand = random.nextInt()) & 0x7fffffff) % seed;
    }

    /**
     * Same masked-remainder draw as nextRandom; randomAtLeast uses this one.
     */
    protected static int randomBelow(int seed) {
        return (random.nextInt() & 0x7fffffff) % seed;
    }

    /**
     * Builds a 22x22 image from an int buffer in row-major order, with createRGBImage honouring
     * the alpha byte of each packed ARGB value.
     */
    public static Image createIconImage(int avatarIndex, int level, int health, int mana, int pk, int state, int totalHp, int totalMp) {
        //icon 图片，图片标准大小为22*22；
        final int STANDARD_ICON_SIZE = 22;
        int[] buffer = new int[STANDARD_ICON_SIZE * STANDARD_ICON_SIZE];

        int x, y;
        // Index i maps to row i/22 and column i%22, so i = 45 is row 2, column 1; both values stay
        // within 0 to 21 for every index of the buffer.
        for ( int i = 0; i < buffer.length; i++) {
            x = (i / STANDARD_ICON_SIZE);
            y = (i % STANDARD_ICON_SIZE);
            // icon 值是纯色的 透明度 半透明
            if(x >= 0 && x < STANDARD_ICON_SIZE && y >=0 && y < STANDARD_ICON_SIZE ) {
                buffer[ i ] = -1621660437;
            } else {
                buffer[ i ] = 0xFFFFFF;
            }

        }
        Image icon;
        return icon = Image.createRGBImage(buffer, STANDARD_ICON_SIZE, STANDARD_ICON_SIZE, true);
    }

    /**
     * Returns null instead of throwing when the resource cannot be read, which is why the static
     * images above may be null.
     */
    protected static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (IOException ioe) {
            return null;
        }
    }

    /**
     * Lookup order: dataCache under the full path, then, for source 0, dataCache under the file
     * stem, then the JAR resource. Any other source reads the record store named by path. Any
     * exception is logged and yields null; a path with no '/' or no '.' makes the stem substring
     * throw and so also returns null.
     */
    public static DataInputStream openResource(String path, int source) {
        try {
            ByteArrayInputStream is;
            // The cached bytes are removed here, so a second call with the same path goes to the
            // JAR or to RMS.
            if (dataCache.containsKey(path)) {
                is = new ByteArrayInputStream((byte[]) dataCache.remove(path));
                return new DataInputStream( is);
            }

            byte[] data;
            if (source == 0) {
                // The stem runs from the last '/' up to the last '.', keeping the slash:
                // "/data/map1.dat" gives "/map1".
                String file = path.substring(path.lastIndexOf('/'), path.lastIndexOf('.'));
                if (dataCache.containsKey(file)) {
                    is = new ByteArrayInputStream((byte[]) dataCache.remove(file));
                    return new DataInputStream( is);
                }
                return new DataInputStream(GameMidlet.instance.getClass().getResourceAsStream(path));
            }

            // Null covers both a missing store and a store that does not hold exactly one record;
            // on success the store is opened again to build the stream.
            if ((data = GameUtil.loadRecord(path)) == null) {
                return null;
            }

            is = new ByteArrayInputStream(GameUtil.loadRecord(path));
            return new DataInputStream(is);
        } catch (Exception e) {
            MenuForm.logException("", e);
            return null;
        }
    }

    /**
     * Resolves an image by name. For source 0 without a dataCache entry, it first tries the JAR
     * file path+name+".png" and falls back to the caches only if that fails. Otherwise the order
     * is a consumed dataCache entry, then backupCache when loop is set, then the JAR file
     * "/MapID/<name>.png" when loop is set and source is 2. It returns null when nothing matches,
     * and errors are logged rather than thrown.
     */
    public static Image loadCachedImage(String path, String name, int source, boolean loop) {
        byte[] data = null;

        try {
            boolean cached = dataCache.containsKey(name);
            if (source == 0 && !cached) {
                try {
                    // concatTrimmed trims the joined path, so stray spaces around path or name
                    // never reach createImage.
                    return Image.createImage(concatTrimmed(path, name, ".png"));
                } catch (Exception e) {
                    if (dataCache.containsKey(name)) {
                        data = (byte[]) dataCache.remove(name);
                    } else if (loop && backupCache.containsKey(name)) {
                        data = (byte[]) backupCache.get(name);
                    }
                    if (data != null) {
                        return Image.createImage(data, 0, data.length);
                    }
                    return null;
                }
            }

            if (dataCache.containsKey(name)) {
                data = (byte[]) dataCache.remove(name);
            } else if (loop && backupCache.containsKey(name)) {
                data = (byte[]) backupCache.get(name);
            } else {
                try {
                    Image image;
                    // Image.createImage throws IOException rather than returning null for a
                    // missing file, so a miss here lands in the catch below, which only logs it
                    // and lets the method return null.
                    if (loop && source == 2 &&
                            (image = Image.createImage(new StringBuffer()
                                    .append("/MapID/").append(name).append(".png").toString())) != null) {
                        return image;
                    }
                } catch (Exception e) {
                    String temp1 =
                            new StringBuffer( "Не нашли" ).append("=========================" )
                                    .append("/MapID/").append(name).append(".png").toString();
                    MenuForm.logException(new StringBuffer().append("Tool").append(" ").append(489)
                            .append("Строка ").append(temp1).toString(), null);
                }
            }

            // Data is still null when neither cache held the name, including when the "/MapID/"
            // lookup was skipped or failed.
            if (data != null) {
                return Image.createImage(data, 0, data.length);
            }
        } catch (Exception e) {
            MenuForm.logException(concatTrimmed("imgErr3:", name), e);
        }

        return null;
    }

    /**
     * Skips 3 leading bytes (the size of a UTF-8 byte-order mark) and drops every CR, LF, tab and
     * space byte, so spaces inside entries vanish too. It then decodes the rest as UTF-8, passes
     * it through SpriteTables.replaceBetween with "//" markers, and splits on '='. Dropping these
     * bytes before decoding cannot break multi-byte characters, because UTF-8 continuation bytes
     * are all 0x80 or higher.
     */
    public static String[] readStringArray(String path) {
        DataInputStream reader = new DataInputStream(path.getClass().getResourceAsStream(path));
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        int c = 0;
        try {
            reader.skip(3);
            while ((c = reader.read()) != -1) {
                char ch = (char)c;
                if (ch == '\r' || ch == '\n' || ch == '\t' || ch == ' ') continue;
                //指定这个字节的输出流的8个低位写入
                os.write(c);
            }
            byte[] data = os.toByteArray();
            String lines;
            lines  = new String(data, "UTF-8");

            lines = SpriteTables.replaceBetween(lines,"//","//");

            return splitString(lines,'=');
        } catch (IOException ioe) {
            return null;
        }
    }

    /**
     * Skips the first 3 bytes and parses the rest as '|'-separated shorts. Leading and trailing
     * whitespace is trimmed before parsing.
     */
    public static short[] readShortArray(String path) {
        DataInputStream reader = new DataInputStream(path.getClass().getResourceAsStream(path));
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        int c = 0;
        try {
            reader.skip(3);
            while ((c = reader.read()) != -1) {
                os.write(c);
            }
            byte[] data = os.toByteArray();
            String lines = new String(data, "UTF-8");
            lines = lines.trim();
            // An empty file trims to "", and parseShortArray then throws NumberFormatException,
            // which the IOException handler does not catch.
            return parseShortArray(lines, '|');
        } catch (IOException ioe) {
            return null;
        }
    }

    /**
     * Splits on '|'. The counting loop finds the number of separators and the array gets one more
     * slot, for example "3|14|-2" yields {3, 14, -2}. An empty string returns null, while an empty
     * piece such as in "1||2" throws NumberFormatException. Counting starts searching at index 1,
     * so a separator in the first position is not counted.
     */
    protected static int[] parseIntArray(String str, char deli) {
        if (str.equals("")) {
            return null;
        }
        int strLen = str.length();
        int numLen = 0;
        int deliIdx = 0;
        while (deliIdx < strLen && deliIdx != -1) {
            deliIdx = str.indexOf('|', deliIdx + 1);
            if (deliIdx != -1) {
                ++numLen;
            }
        }
        int[] result = new int[numLen + 1];
        int strIdx = 0;
        for (int numIdx = 0; numIdx < numLen; ++numIdx) {
            deliIdx = str.indexOf('|', strIdx);
            result[numIdx] = Integer.parseInt(str.substring(strIdx, deliIdx));
            strIdx = deliIdx + 1;
        }
        result[numLen] = Integer.parseInt(str.substring(strIdx));
        return result;
    }

    /**
     * Same '|' splitting as parseIntArray, but each value is cast to byte, so out-of-range values
     * wrap: "200" becomes -56. There is no empty-string check; "" throws NumberFormatException.
     */
    protected static byte[] parseByteArray(String str, char deli) {
        int strLen = str.length();
        int numLen = 0;
        int deliIdx = 0;
        while (deliIdx < strLen && deliIdx != -1) {
            deliIdx = str.indexOf('|', deliIdx + 1);
            if (deliIdx != -1) {
                ++numLen;
            }
        }
        byte[] result = new byte[numLen + 1];
        int strIdx = 0;
        for (int numIdx = 0; numIdx < numLen; ++numIdx) {
            deliIdx = str.indexOf('|', strIdx);
            result[numIdx] = (byte) Integer.parseInt(str.substring(strIdx, deliIdx));
            strIdx = deliIdx + 1;
        }
        result[numLen] = (byte) Integer.parseInt(str.substring(strIdx));
        return result;
    }

    /**
     * Shifting before masking returns the upper 16 bits as 0 to 65535 even for negative input:
     * 0x12345678 gives 0x1234.
     */
    public static int getHighWord(int i) {
        return i >> 16 & 0xffff;
    }

    /**
     * Lower 16 bits as an unsigned value: 0x12345678 gives 0x5678.
     */
    public static int getLowWord(int i) {
        return i & 0xffff;
    }

    /**
     * Splits on deli and parses each piece as a short, for example "10|20" with '|' gives {10,
     * 20}. A null string returns null; empty pieces or values outside -32768 to 32767 throw
     * NumberFormatException.
     */
    protected static short[] parseShortArray(String str, char deli) {
        if (str == null) {
            return null;
        }
        int strLen = str.length();
        int numLen = 0;
        int deliIdx = 0;
        while (deliIdx < strLen && deliIdx != -1) {
            deliIdx = str.indexOf(deli, deliIdx + 1);
            if (deliIdx != -1) {
                ++numLen;
            }
        }
        short[] result = new short[numLen + 1];
        int strIdx = 0;
        for (int numIdx = 0; numIdx < numLen; ++numIdx) {
            deliIdx = str.indexOf(deli, strIdx);
            result[numIdx] = Short.parseShort(str.substring(strIdx, deliIdx));
            strIdx = deliIdx + 1;
        }
        result[numLen] = Short.parseShort(str.substring(strIdx));
        return result;
    }

    /**
     * Splits on '.', parses each piece as a short and widens it to int: "1.2.3" gives {1, 2, 3}.
     * Values beyond the short range throw NumberFormatException.
     */
    protected static int[] parseDotIntArray(String str, char deli) {
        int strLen = str.length();
        int numLen = 0;
        int deliIdx = 0;
        while (deliIdx < strLen && deliIdx != -1) {
            deliIdx = str.indexOf('.', deliIdx + 1);
            if (deliIdx != -1) {
                ++numLen;
            }
        }
        int[] result = new int[numLen + 1];
        int strIdx = 0;
        for (int numIdx = 0; numIdx < numLen; ++numIdx) {
            deliIdx = str.indexOf('.', strIdx);
            result[numIdx] = Short.parseShort(str.substring(strIdx, deliIdx));
            strIdx = deliIdx + 1;
        }
        result[numLen] = Short.parseShort(str.substring(strIdx));
        return result;
    }

    /**
     * Drops one leading delimiter and keeps empty fields. "=a=b=" with '=' gives {"a", "b", ""},
     * and "a==b" gives {"a", "", "b"}. A null or empty string returns null.
     */
    protected static String[] splitString(String str, char deli) {
        if (str == null) {
            return null;
        }
        int strLen;
        if ((strLen = str.length()) <= 0) {
            return null;
        }
        int numLen = 0;
        int deliIdx = 0;
        if (str.charAt(0) == deli) {
            str = str.substring(1);
        }
        // strLen still holds the length from before the leading delimiter was removed; the bounds
        // check on the last field uses that value too.
        while (deliIdx < strLen && deliIdx != -1) {
            deliIdx = str.indexOf(deli, deliIdx + 1);
            if (deliIdx != -1) {
                ++numLen;
            }
        }
        String[] result = new String[numLen + 1];
        int numIdx = 0;
        deliIdx = str.indexOf(deli, 0);
        for (int arrIdx = 0; arrIdx < numLen + 1 && deliIdx != -1; ++arrIdx) {
            result[arrIdx] = str.substring(numIdx, deliIdx);
            numIdx = deliIdx + 1;
            deliIdx = str.indexOf(deli, numIdx);
        }
        if (numIdx >= 0 && numIdx <= strLen) {
            result[numLen] = str.substring(numIdx);
        }
        return result;
    }

    public static String[] wrapColoredText(String str, int limit) {
        if (str == null) {
            return null;
        }
        Vector resultList = new Vector();
        StringBuffer lineBuf = new StringBuffer();
        int strLen = str.length();
        int lineWidth = 0;
        int lineStart = 0;
        int curColor = 0;
        // color code read inside the current line, applied from the next line on
        int nextColor = 0;
        int charIndex = 0;
        while (charIndex < strLen) {
            char curChar = str.charAt(charIndex);
            // 64 is '@', 48 to 57 are '0' to '9', and 65 to 90 are 'A' to 'Z' in ASCII; here any
            // capital letter counts as an icon code, not only those hexDigitValue accepts.
            if (curChar == 64) {
                if (charIndex >= strLen - 1) {
                    lineBuf.append("@").append(Integer.toString(curColor)).append(str.substring(lineStart, strLen));
                    resultList.addElement(lineBuf.toString());
                    lineBuf.delete(0, lineBuf.length());
                    break;
                } else {
                    char nextChar = str.charAt(charIndex + 1);
                    if (nextChar >= 48 && nextChar <= 57) {
                        nextColor = nextChar - 48;
                        // After skipping the two code characters, reaching the last character
                        // flushes the rest of the string as the final line: "ab@1c" becomes the
                        // single line "@0ab@1c".
                        if ((charIndex += 2) >= strLen - 1) {
                            lineBuf.append("@").append(Integer.toString(curColor)).append(str.substring(lineStart, strLen));
                            resultList.addElement(lineBuf.toString());
                            lineBuf.delete(0, lineBuf.length());
                            break;
                        }
                    } else if (nextChar >= 65 && nextChar <= 90) {
                        if (lineWidth + 16 > limit) {
                            lineBuf.append("@").append(Integer.toString(curColor)).append(str.substring(lineStart, charIndex));
                            resultList.addElement(lineBuf.toString());
                            lineBuf.delete(0, lineBuf.length());
                            curColor = nextColor;
                            lineStart = charIndex;
                            lineWidth = 0;
                        } else {
                            lineWidth += 16;
                            if ((charIndex += 2) >= strLen - 1) {
                                lineBuf.append("@").append(Integer.toString(curColor)).append(str.substring(lineStart, strLen));
                                resultList.addElement(lineBuf.toString());
                                lineBuf.delete(0, lineBuf.length());
                                break;
                            }
                        }
                    } else {
                        lineWidth += smallFont.charWidth(curChar);
                        if (lineWidth > limit) {
                            lineBuf.append("@").append(Integer.toString(curColor)).append(str.substring(lineStart, charIndex));
                            resultList.addElement(lineBuf.toString());
                            lineBuf.delete(0, lineBuf.length());
                            curColor = nextColor;
                            lineStart = charIndex;
                            lineWidth = 0;
                        } else if (charIndex == strLen - 1) {
                            lineBuf.append("@").append(Integer.toString(curColor)).append(str.substring(lineStart, strLen));
                            resultList.addElement(lineBuf.toString());
                            lineBuf.delete(0, lineBuf.length());
                            break;
                        } else {
                            ++charIndex;
                        }
                    }
                }
            } else {
                lineWidth += smallFont.charWidth(curChar);
                // On overflow, the line ends before the current character; that character becomes
                // the start of the next line and is measured again there, since charIndex is not
                // advanced.
                if (lineWidth > limit) {
                    lineBuf.append("@").append(Integer.toString(curColor)).append(str.substring(lineStart, charIndex));
                    resultList.addElement(lineBuf.toString());
                    lineBuf.delete(0, lineBuf.length());
                    curColor = nextColor;
                    lineStart = charIndex;
                    lineWidth = 0;
                } else if (charIndex == strLen - 1) {
                    lineBuf.append("@").append(Integer.toString(curColor)).append(str.substring(lineStart, strLen));
                    resultList.addElement(lineBuf.toString());
                    lineBuf.delete(0, lineBuf.length());
                    break;
                } else {
                    ++charIndex;
                }
            }
        }
        String[] lines = new String[resultList.size()];
        resultList.copyInto(lines);
        return lines;
    }

    /**
     * Breaks content into lines of at most lineWidth pixels. An '@' followed by a code character
     * takes two characters: digit codes count zero width and letter codes count 14. With 6-pixel
     * glyphs and lineWidth 20, "abcdef" gives {"abc", "def"}, because "d" would make 24 and is
     * carried to the next line. Unlike wrapColoredText, no color prefix is added to the lines.
     */
    public static String[] wrapText(String content, int lineWidth) {
        if (content == null) {
            return null;
        }
        Vector resultList = new Vector();
        int textLen = content.length();
        int currentWidth = 0;
        int breakPos = 0;
        int start = 0;

        while (start < textLen) {
            int ch = -1;
            if (content.charAt(start) == '@' && start + 1 < textLen) {
                ch = hexDigitValue(content.charAt(start + 1));
            }
            int idx = start;
            if (ch >= 0 && ch <= 9) {
                start += 2;
            } else if (ch != -1) {
                currentWidth += 14;
                start += 2;
            } else {
                currentWidth += smallFont.charWidth(content.charAt(start));
                start += 1;
            }
            // idx marks the character that overflowed, so the line stops before it and scanning
            // restarts at it with width 0.
            if (currentWidth > lineWidth) {
                currentWidth = 0;
                resultList.addElement(content.substring(breakPos, idx));
                breakPos = idx;
                start = idx;
            }
        }

        // The trailing piece is added only if the width left over from the last line is within the
        // limit.
        if (currentWidth <= lineWidth) {
            resultList.addElement(content.substring(breakPos));
        }

        String[] lines = new String[resultList.size()];
        resultList.copyInto(lines);
        return lines;
    }

    /**
     * Returns an array of copyCount slots; it is filled only when start+copyCount fits inside src,
     * otherwise every slot stays null. A negative copyCount throws NegativeArraySizeException.
     */
    public static String[] subArray(String[] src, int start, int copyCount) {
        if (src == null) {
            return null;
        }
        String[] dst = new String[copyCount];
        if (src.length >= start + copyCount) {
            for (int i = 0; i < copyCount; i++) {
                dst[i] = src[start + i];
            }
        }
        return dst;
    }

    /**
     * Markup codes 1 to 9 map to fixed RGB values, with code 2 taken from GameConfig.colorCyan.
     * Code 0 and anything else return 0, which drawColoredText treats as "use the default color".
     */
    private static int colorForCode(int code) {
        switch (code) {
            case 1:
                return 16711680;
            case 2:
                return GameConfig.colorCyan;
            case 3:
                return 16776960;
            case 4:
                return 4934475;
            case 5:
                return 2077938;
            case 6:
                return 16751052;
            case 7:
                return 65280;
            case 8:
                return 65535;
            case 9:
                return 16744512;
        }
        return 0;
    }

    /**
     * Draws str left to right, splitting it at "@" markup. A digit code switches the drawing
     * color, a letter code draws a 16-pixel face and moves x past it, and plain runs advance x by
     * their smallFont width. The anchor should be left-aligned, since each run starts where the
     * previous one ended. For example, "Hi@1Go" draws "Hi" in defaultColor and "Go" in the code-1
     * color. A string with no '@', or whose only '@' is the last character, is drawn in one call.
     */
    protected static void drawColoredText(
            Graphics canvas, int defaultColor, String str, int x, int y, int anchor) {
        if (str == null) {
            return;
        }
        int length = str.length();
        int atIndex = str.indexOf('@');
        canvas.setColor(defaultColor);

        if (atIndex != -1 && atIndex != length - 1) {
            int startIndex = 0;
            int searchIndex = atIndex;
            int code;
            int color;
            // When the first '@' is not followed by a code character, startIndex stays 0 and the
            // search resumes two characters later, so that '@' is drawn as ordinary text.
            if ((code = hexDigitValue(str.charAt(atIndex + 1))) == -1) {
                // not a markup code: it stays part of the text
                searchIndex += 2;
            } else {
                if (atIndex != 0) {
                    canvas.drawSubstring(str, 0, atIndex, x, y, anchor);
                    x += smallFont.substringWidth(str, 0, atIndex);
                }
                startIndex = atIndex + 2;
                // With letterLimit at 18, every letter code lies between 10 and 27, so each one
                // draws a face.
                if (code < 10) {
                    if ((color = colorForCode(code)) == 0) {
                        canvas.setColor(defaultColor);
                    } else {
                        canvas.setColor(color);
                    }
                } else if (code < 37) {
                    drawFace(canvas, x, y, code - 10);
                    x += 16;
                } else if (code != 99) {
                    drawIcon(canvas, x, y, code - 27);
                    x += 16;
                }
                searchIndex = startIndex;
            }

            // Each pass finds the next '@' at or after searchIndex. A non-code '@' is skipped one
            // character at a time; a code '@' draws the pending run and applies the code. When no
            // usable '@' remains, the rest is drawn and searchIndex becomes -1 to end the loop.
            while (startIndex < length && searchIndex <= length && searchIndex != -1) {
                if ((searchIndex = str.indexOf('@', searchIndex)) != -1 && searchIndex >= startIndex && searchIndex < length - 1) {
                    if ((code = hexDigitValue(str.charAt(searchIndex + 1))) == -1) {
                        searchIndex++;
                        continue;
                    }
                    if (startIndex < searchIndex) {
                        canvas.drawSubstring(str, startIndex, searchIndex - startIndex, x, y, anchor);
                        x += smallFont.substringWidth(str, startIndex, searchIndex - startIndex);
                    }
                    startIndex = searchIndex + 2;
                    searchIndex++;
                    if (code < 10) {
                        if ((color = colorForCode(code)) == 0) {
                            canvas.setColor(defaultColor);
                        } else {
                            canvas.setColor(color);
                        }
                    } else if (code < 37) {
                        drawFace(canvas, x, y, code - 10);
                        x += 16;
                    } else if (code != 99) {
                        drawIcon(canvas, x, y, code - 27);
                        x += 16;
                    }
                } else {
                    searchIndex = -1;
                    canvas.drawSubstring(str, startIndex, length - startIndex, x, y, anchor);
                }
            }
        } else {
            canvas.drawString(str, x, y, anchor);
        }
    }

    /**
     * Digits give 0 to 9, capitals from 'A' up to letterLimit letters give 10 upward, and anything
     * else gives -1. With letterLimit 18, 'C' gives 12 and 'S' gives -1.
     */
    private static int hexDigitValue(char c) {
        if (c >= '0' && c <= '9') {
            return c - '0';
        } else if (c >= 'A' && c < 65 + letterLimit) {
            return c - 'A' + 10;
        } else {
            return -1;
        }
    }

    /**
     * Removes 10 from iconId, then clips a 22x22 window at (x, y), moved to the current clip
     * origin if that lies further right or down. It draws the whole sheet shifted so that cell
     * (iconId%9, iconId/9) lands in the window, then restores the previous clip. Passing 25 gives
     * cell 15, which is column 6, row 1, with the sheet drawn at (x-132, y-22).
     */
    private static void drawIcon(Graphics g, int x, int y, int iconId) {
        iconId -= 10;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        g.setClip(x > clipX ? x : clipX, y > clipY ? y : clipY, 22, 22);
        g.drawImage(iconSheet, x - 22 * (iconId % 9), y - 22 * (iconId / 9), 0);
        g.setClip(clipX, clipY, clipW, clipH);
    }

    public static void drawItemIcon(Graphics g, int x, int y, int iconId) {
        if (iconId >= 0) {
            // Anchor 20 is Graphics.TOP|LEFT; the source cell uses the same nine-per-row layout,
            // so iconId 10 reads from (22, 22). A negative iconId draws nothing.
            g.drawRegion(iconSheet, 22 * (iconId % 9), 22 * (iconId / 9), 22, 22, 0, x, y, 20);
        }
    }

    public static void drawFace(Graphics g, int x, int y, int faceId) {
        if (faceImage == null) {
            faceImage = loadImage("/face_new.png");
        }
        // Shifting by 4 multiplies by 16 for the 16x16 cells: faceId 11 reads from (32, 16).
        g.drawRegion(faceImage, faceId%9<<4, faceId/9<<4, 16, 16, 0, x, y, 0);
    }

    /**
     * Loads MainScreen.craftIcon once, from "/skill/" plus the file name for the player's kind.
     * After that the same image is reused whatever the kind is later, and a failed load leaves it
     * null. Cells are 22x22 with ten per row, so skillId 13 reads from (66, 22).
     */
    public static void drawSkillIcon(Graphics g, int x, int y, int skillId) {
        try {
            if(MainScreen.craftIcon==null){
                MainScreen.craftIcon = Image.createImage(concatTrimmed("/skill/", MoveUnit.imageNameFor(GameManager.playerSprite.kindId)));
            }
        } catch (IOException ioe) {
        }
        g.drawRegion(MainScreen.craftIcon, skillId % 10 * 22, skillId / 10 * 22, 22, 22, 0, x, y, 0);
    }
    /**
     * Darkens a rectangle. With alpha support it tiles a 32x16 image whose pixels have alpha byte
     * 0x80 and zero color; otherwise it fills solid black. The clip, one pixel larger on each
     * side, cuts off tiles that run past the right or bottom edge. Afterwards the clip is reset to
     * the full screen rather than to the caller's clip.
     */
    public static void fillBackground(int x, int y, int width, int height, Graphics g) {
        g.setClip(x - 1, y - 1, width + 2, height + 2);
        if (GameMidlet.hasAlpha) {
            if (blackoutImage == null) {
                int[] pixelBuffer = new int[32 * 16];
                for (int i = 0; i < pixelBuffer.length; i++) {
                    pixelBuffer[i] = 0x80000000;
                }
                blackoutImage = Image.createRGBImage(pixelBuffer, 32, 16, true);
            }
            for (int dx = 0; dx < width; dx += 32) {
                for (int dy = 0; dy < height; dy += 16) {
                    g.drawImage(blackoutImage, x + dx, y + dy, 0);
                }
            }
        } else {
            g.setColor(0x000000);
            g.fillRect(x, y, width + 1, height + 1);
        }
        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    }

    protected static final void drawOutlinedString(
            Graphics g, int color, int outlineColor, String str, int x, int y, int anchor) {
        if (str == null || str.equals("")) {
            return;
        }
        // The shadow and outline passes always use black and are drawn before the main text, so
        // the text sits on top of them.
        if (textShadowLevel >= 2) {
            g.setColor(0x000000);
            if (textShadowLevel >= 9) {
                g.drawString(str, x + 1, y, anchor);
                g.drawString(str, x - 1, y, anchor);
                g.drawString(str, x, y - 1, anchor);
                g.drawString(str, x, y + 1, anchor);
            } else {
                g.drawString(str, x + 1, y + 1, anchor);
            }
        }
        if (textShadowLevel > 0) {
            g.setColor(color);
            g.drawString(str, x, y, anchor);
        }
    }

    /**
     * Counts decimal digits first, for example 12345 gives 5. It then draws from the rightmost
     * digit leftward, clipping one cell and drawing the strip shifted left by digit*digitW, so the
     * strip must hold 0 to 9 side by side. With style 0 and num 407, 7 is drawn at x+10, 0 at x+5
     * and 4 at x. The caller's clip is saved and restored.
     */
    protected static void drawNumber(Graphics g, int num, int x, int y, int style) {
        int numChars;
        if (num < 10) {
            numChars = 1;
        } else if (num < 100) {
            numChars = 2;
        } else if (num < 1000) {
            numChars = 3;
        } else if (num < 10000) {
            numChars = 4;
        } else if (num < 100000) {
            numChars = 5;
        } else if (num < 1000000) {
            numChars = 6;
        } else if (num < 10000000) {
            numChars = 7;
        } else if (num < 100000000) {
            numChars = 8;
        } else if (num < 1000000000) {
            numChars = 9;
        } else {
            numChars = 10;
        }
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        int curX = 0;
        int curIdx = 0;
        int digitW = 0;  //width of a digit.
        if (style == 1) {
            digitW = 9;//width of a digit;
            int digitH = 12;//height of a digit;
            if (numChars == 1) {
                g.setClip(x, y, digitW, digitH);
                g.drawImage(scoreDigitImage, x - num * digitW, y, 0);
            } else {
                curIdx = numChars;
                curX = x + digitW * (curIdx - 1);
                while (curIdx > 0) {
                    int digit = num % 10;
                    g.setClip(curX, y, digitW, digitH);
                    g.drawImage(scoreDigitImage, curX - digit * digitW, y, 0);
                    --curIdx;
                    num = num / 10;
                    curX -= digitW;
                }
            }
        } else if (style == 2) {
            digitW = 9;
            int digitH = 12;
            if (numChars == 1) {
                g.setClip(x, y, digitW, digitH);
                g.drawImage(null, x - num * digitW, y, 0);
            } else {
                curIdx = numChars;
                curX = x + digitW * (curIdx - 1);
                while (curIdx > 0) {
                    int digit = num % 10;
                    g.setClip(curX, y, digitW, digitH);
                    g.drawImage(null, curX - digit * digitW, y, 0);
                    --curIdx;
                    num = num / 10;
                    curX -= digitW;
                }
            }
        } else if (style == 3) {
            digitW = 16;
            int digitH = 19;
            if (numChars == 1) {
                g.setClip(x, y, digitW, digitH);
                g.drawImage(null, x - num * digitW, y, 0);
            } else {
                curIdx = numChars;
                curX = x + (digitW * (curIdx - 1));
                while (curIdx > 0) {
                    int digit = num % 10;
                    g.setClip(curX, y, digitW, digitH);
                    g.drawImage(null, curX - digit * digitW, y, 0);
                    --curIdx;
                    num = num / 10;
                    curX -= digitW;
                }
            }
        } else if (style == 4) {
            digitW = 16;
            int digitH = 19;
            if (numChars == 1) {
                g.setClip(x, y, digitW, digitH);
                g.drawImage(null, x - num * digitW, y, 0);
            } else {
                curIdx = numChars;
                curX = x + (digitW * (curIdx - 1));
                while (curIdx > 0) {
                    int digit = num % 10;
                    g.setClip(curX, y, digitW, digitH);
                    g.drawImage(null, curX - digit * digitW, y, 0);
                    --curIdx;
                    num = num / 10;
                    curX -= digitW;
                }
            }
        } else {
            digitW = 5;
            int digitH = 7;
            if (numChars == 1) {
                g.setClip(x, y, digitW, digitH);
                g.drawImage(digitImage, x - num * digitW, y, 0);
            } else {
                curIdx = numChars;
                curX = x + digitW * (curIdx - 1);
                while (curIdx > 0) {
                    int digit = num % 10;
                    g.setClip(curX, y, digitW, digitH + 1);
                    g.drawImage(digitImage, curX - digit * digitW, y, 0);
                    --curIdx;
                    num = num / 10;
                    curX -= digitW;
                }
            }
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Returns false without deleting anything if no stores exist or if any store is named "1.2.2".
     * Otherwise it deletes every store and returns true. A RecordStoreException returns false and
     * may leave some stores already deleted.
     */
    protected static boolean clearOldRecordStores() {
        try {
            boolean flag = true, match;
            String[] rsNames;
            if ((rsNames = RecordStore.listRecordStores()) == null) {
                return false;
            }
            for (int i = 0; i < rsNames.length; ++i) {
                if ((match = rsNames[i].equals("1.2.2"))) {
                    flag = false;
                }
            }
            if (flag == false) {
                return false;
            }
            for (int i = 0; i < rsNames.length; ++i) {
                RecordStore.deleteRecordStore(rsNames[i]);
            }
        } catch (RecordStoreException rse) {
            return false;
        }
        return true;
    }

    /**
     * True only while free heap exceeds 102400 bytes (100 KB).
     */
    public static boolean hasEnoughMemory() {
        if (Runtime.getRuntime().freeMemory() > 102400L) {
            return true;
        }
        return false;
    }

    /**
     * Keeps one record per store: it overwrites record 1 when exactly one record exists and
     * appends otherwise, closing the store in finally. A full store is logged. For names starting
     * with "L_", it clears other stores and retries once, then writes a one-byte marker to the
     * store "RMS"+version. The full-store exception is thrown before record is set to null, so the
     * retry still has the data.
     */
    protected static void saveRecord(String rsName, byte[] record) {
        try {
            RecordStore rs = null;
            try {
                rs = RecordStore.openRecordStore(rsName, true);
                if (rs.getNumRecords() == 1) {
                    rs.setRecord(1, record, 0, record.length);
                } else {
                    rs.addRecord(record, 0, record.length);
                }
                record = null;
            } finally {
                if (rs != null) {
                    rs.closeRecordStore();
                    rs = null;
                }
            }
        } catch (RecordStoreFullException full) {
            MenuForm.logException("RMS полный", null);
            if (handlingFullStore) {
                return;
            }
            handlingFullStore = true;
            try {
                if (rsName.startsWith("L_")) {
                    GameUtil.clearRecordStores(false);
                    GameUtil.saveRecord(rsName, record);
                }
                GameUtil.saveRecord(GameUtil.concatTrimmed("RMS", GameMidlet.version), new byte[]{1});
            } finally {
                handlingFullStore = false;
            }
        } catch (RecordStoreNotOpenException err) {
            return;
        } catch (RecordStoreException rse) {
        }
    }

    /**
     * Opening without create confirms the store exists, since a missing store throws and the
     * method quietly returns. The store is closed before deleteRecordStore because MIDP refuses to
     * delete a store that is open.
     */
    protected static void deleteRecordStore(String rsName) {
        try {
            RecordStore.openRecordStore(rsName, false).closeRecordStore();
            RecordStore.deleteRecordStore(rsName);
        } catch (RecordStoreException rse) {
            return;
        }
    }

    /**
     * Deletes stores whose names start with neither "L_" nor "R", which keeps the "RMS" marker
     * store. With allAccounts false, only the first 12 names listed are examined. The first
     * RecordStoreException stops the loop and is logged.
     */
    public static void clearRecordStores(boolean allAccounts) {
        try {
            String[] rsNames;
            if ((rsNames = RecordStore.listRecordStores()) != null) {
                int limit = allAccounts ? rsNames.length : Math.min(12, rsNames.length);
                for (int i = 0; i < limit; ++i) {
                    if (!rsNames[i].startsWith("L_") && !rsNames[i].startsWith("R")) {
                        RecordStore.deleteRecordStore(rsNames[i]);
                    }
                }
            }
        } catch (RecordStoreException rse) {
            MenuForm.logException("", rse);
        }
    }

    /**
     * True while the MIDlet suite has no record store at all.
     */
    protected static boolean isFirstRun() {
        return RecordStore.listRecordStores() == null;
    }

    /**
     * Returns the single record's bytes, or null if the store cannot be opened or holds a number
     * of records other than one; the store is closed in finally.
     */
    protected static byte[] loadRecord(String rsName) {
        try {
            RecordStore rs;
            try {
                rs = RecordStore.openRecordStore(rsName, false);
            } catch (Throwable ex) {
                return null;
            }
            if (rs == null) {
                return null;
            }
            try {
                int numRecords;
                if ((numRecords = rs.getNumRecords()) != 1) {
                    return null;
                }
                return rs.getRecord(1);
            } finally {
                rs.closeRecordStore();
                rs = null;
            }
        } catch (RecordStoreException rse) {
            return null;
        }
    }

    /**
     * Index from 0 to maxIndex-1, using nextRandom's masked remainder; maxIndex must be positive.
     */
    public static int randomIndex(int maxIndex) {
        return GameUtil.nextRandom(maxIndex);
    }

    public static long packBits(long numberToSegment, int[] result, char deli) {
        // numberToSegment is overwritten here. For a two-element array the width is 16 and the
        // result is (result[0] << 16) | result[1], so {3, 5} gives 196613, which splitWord turns
        // back into {3, 5}. A one-element array shifts by 32, which Java treats as a shift of 0.
        int packedValue = (int) numberToSegment;
        int chunkCount = result.length;
        byte bitWidth = (byte) (32 / chunkCount);
        for (int segIndex = 0; segIndex < chunkCount; segIndex++) {
            if (segIndex == 0) {
                packedValue = result[segIndex] << bitWidth;
            } else if (segIndex == chunkCount - 1) {
                packedValue |= result[segIndex];
            }
        }
        return packedValue;
    }

    /**
     * Returns {upper 16 bits, lower 16 bits}, both as values from 0 to 65535: 196613 gives {3, 5}.
     */
    public static int[] splitWord(int packedWord) {

        int high = packedWord >> 16 & 0xffff;
        int low = packedWord & 0xffff;
        return new int[]{high, low};
    }

    /**
     * per*10/10 equals per, so the result is cur*per/100 truncated: cur 250 and per 30 give 75.
     * The product cur*10*per must fit in an int.
     */
    public static int calcPercentValue(int cur, int per) {
        return (cur * 10 * (per * 10 / 10) / 1000);
    }

    /**
     * Truncated percentage cast to byte, so results above 127 wrap: 30 of 120 gives 25. A per of 0
     * throws ArithmeticException.
     */
    public static byte percentOf(int cur, int per) {
        return (byte) (cur * 100 / per);
    }

    /**
     * Keeps the low 31 bits of the clock, so the value is never negative and wraps about every
     * 24.8 days.
     */
    public static long currentMillisLow() {
        return 0x7FFFFFFFL & System.currentTimeMillis();
    }

    /**
     * Draws num from a strip of 12 equal cells, digit d at cell d, using anchor 6
     * (Graphics.VCENTER|LEFT) for every cell. A zero num draws nothing. A non-negative anchor
     * argument draws right to left with the units digit ending at x: 305 puts 5 at x-w, 0 at x-2w
     * and 3 at x-3w. In that direction num must be non-negative, or the source offset goes
     * negative. A negative anchor argument negates a negative num and draws left to right from
     * x+w.
     */
    public static void drawDigitImages(Graphics g, Image img, int num, int x, int y, int anchor) {
        if (img == null) {
            return;
        }
        if (num == 0) {
            return;
        }
        int numberCount = 12;
        int digitW = img.getWidth() / numberCount;
        int digitH = img.getHeight();
        int absNum = num;
        String str;
        if (anchor >= 0) {
            if (num == 0) {
                g.drawRegion(img, 0, 0, digitW, digitH, 0, x - digitW, y, 6);
            } else {
                while (absNum != 0) {
                    g.drawRegion(img, absNum % 10 * digitW, 0, digitW, digitH, 0, x - digitW, y, 6);
                    absNum /= 10;
                    x -= digitW;
                }
            }
        } else {
            if (num == 0) {
                g.drawRegion(img, 0, 0, digitW, digitH, 0, x, y, 6);
            } else {
                if (num <= 0) {
                    absNum = (num = -num);
                }
                str = Integer.toString(absNum);
                for (int i = 0; i < str.length(); i++) {
                    g.drawRegion(img, (absNum = str.charAt(i) - '0') * digitW, 0, digitW, digitH, 0, x + (i+1)*digitW, y, 6);
                }
            }
        }
    }

    //used for turn a collection into a String val.
    public static String joinTableValues(
            Hashtable backupCache, boolean needClear, boolean backup) {
        // Joins the keys (backup true) or the values, each one converted with String.valueOf and
        // trimmed, using '|'. Hashtable enumeration order is unspecified, so the pieces do not
        // follow insertion order. An empty table returns null, and needClear empties the table
        // passed in, which hides the static field of the same name.
        if (backupCache.isEmpty()) {
            return null;
        }
        StringBuffer sb = new StringBuffer();
        Enumeration entries = backup ? backupCache.keys() : backupCache.elements();
        Object entry = null;
        while (entries.hasMoreElements()) {
            entry = entries.nextElement();
            String str = String.valueOf(entry).trim();
            sb.append(str).append('|');
        }
        // Removes the '|' added after the last piece.
        String completeStr = sb.deleteCharAt(sb.length() - 1).toString();
        if (needClear) {
            backupCache.clear();
        }
        return completeStr.trim();
    }

    /**
     * Draws from 0 to cur-1 until the value is at least min, so min must be below cur or the loop
     * never ends: min 3 and cur 5 return 3 or 4.
     */
    public static int randomAtLeast(int min, int cur) {
        int newVal;
        do {
            newVal = GameUtil.randomBelow(cur);
        } while (newVal < min);
        return newVal;
    }

    public static boolean containsSequence(String str, String part) {
        // part.charAt(0) is evaluated before the null check, so an empty part throws
        // StringIndexOutOfBoundsException even when str is null.
        char flag = part.charAt(0);
        if (str == null) {
            return false;
        }
        // Tries each position where part's first character occurs and compares the following
        // characters. A partial match that runs off the end of str falls through without returning
        // true: "abc" contains "bc", but "abc" does not contain "cd".
        for (int i = 0; i < str.length(); ++i) {
            if (str.charAt(i) == flag) {
                overSection:
                {
                    for (int j = 0; j < part.length(); ++j) {
                        if (i + j < str.length()) {
                            if (str.charAt(i + j) != part.charAt(j)) {
                                break overSection;
                            }
                            if (j == part.length() - 1) {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Finds the first position holding oldStr's first character, deletes oldStr.length()
     * characters from there and inserts newStr, for example "a#b" with "#" and "12" gives "a12b".
     * Returns null when that character never appears.
     */
    public static String replaceFirst(String msg, String oldStr, String newStr) {
        StringBuffer sb = new StringBuffer(msg);
        for (int i = 0; i <  sb.length(); i++) {
            if ( sb.charAt(i) == oldStr.charAt(0)) {
                 sb.delete(i, i + oldStr.length());
                 sb.insert(i, newStr);
                return  sb.toString();
            }
        }
        return null;
    }

    /**
     * Single pass that moves each non-null element one slot left when the slot before it is null:
     * {null, A, B} becomes {A, B, null}, but {null, null, A} only becomes {null, A, null}.
     */
    public static void compactObjects(Object[] arr) {
        for (int i = 0; i < arr.length; i++) {
            if (arr[i] != null && i != 0 && arr[i - 1] == null) {
                arr[i - 1] = arr[i];
                arr[i] = null;
            }
        }
    }

    /**
     * Same single-pass shift as compactObjects, with 0 playing the role of null: {0, 4, 7} becomes
     * {4, 7, 0}.
     */
    public static void compactInts(int[] arr) {
        for (int i = 0; i < arr.length; i++) {
            if (arr[i] != 0 && i != 0 && arr[i - 1] == 0) {
                arr[i - 1] = arr[i];
                arr[i] = 0;
            }
        }
    }

    /**
     * Ceiling of x/y for positive values: 7 and 3 give 3. Because integer division truncates
     * toward zero, x = 0 gives 1.
     */
    public static int ceilDiv(int x, int y) {
        return (x - 1) / y + 1;
    }

    public static void pushFront(Object o, Object[] arr, int max) {
        // Walks from the end, moving each non-null element one slot right and clearing the last
        // slot, then stores o at index 0: {A, B, null} becomes {o, A, B}. An empty array throws
        // ArrayIndexOutOfBoundsException.
        int len = arr.length;
        for (int i = len - 1; i >= 0; i--) {
            if (arr[i] != null) {
                if (i + 1 > len - 1) {
                    arr[i] = null;
                } else {
                    arr[i + 1] = arr[i];
                }
            }
        }
        arr[0] = o;
    }

    //length is 30 width is 30
    public static boolean inHitBox(int x1, int y1, int x2, int y2, int w1, int h1, int w2, int h2) {
        // True when any corner of the square at (x1, y1) lies inside the 50x50 box at (x2, y2),
        // with edges inclusive: (0, 0) against (25, 25) matches through the corner (30, 30).
        if ((x1 >= x2 && x1 <= x2 + 50 && y1 >= y2 && y1 <= y2 + 50)
                || (x1 + 30 >= x2 && x1 + 30 <= x2 + 50 && y1 >= y2 && y1 <= y2 + 50)
                || (x1 >= x2 && x1 <= x2 + 50 && y1 + 30 >= y2 && y1 + 30 <= y2 + 50)
                || (x1 + 30 >= x2 && x1 + 30 <= x2 + 50 && y1 + 30 >= y2 && y1 + 30 <= y2 + 50)) {
            return true;
        }
        return false;

    }

    /**
     * Replaces placeholders in order with the next value; once values run out, further
     * placeholders stay in the text: "%/%" with {"3", "5"} gives "3/5".
     */
    public static String fillPlaceholders(String msg, char placeHolder, String[] values) {
        int valCursor = 0;
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < msg.length(); i++) {
            if (msg.charAt(i) == placeHolder && valCursor < values.length) {
                sb.append(values[valCursor++]);
            } else {
                sb.append(msg.charAt(i));
            }
        }
        return sb.toString();
    }

    /**
     * Trims each string and joins them with '|'. An empty array returns null, and a null element
     * throws NullPointerException.
     */
    public static String joinStrings(String[] strs, char deli) {
        if (strs.length == 0) {
            return null;
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < strs.length; i++) {
            sb.append(strs[i].trim()).append('|');
        }
        return sb.deleteCharAt(sb.length() - 1).toString().trim();
    }

    /**
     * Returns flags with bit number flag set: 5 with flag 1 gives 7. The shift count is taken
     * modulo 32.
     */
    public static int setBit(int flags, byte flag) {
        return flags |= 1 << flag;
    }

    public static void drawLinesGreen(String[] lines, Graphics g, int x, int y, int maxWidth, int anchor) {
        if (lines != null) {
            for (int i = 0; i < lines.length; i++) {
                // Each line is drawn lineHeight pixels below the previous one, in color 65280
                // through drawOutlinedString, so textShadowLevel applies.
                drawOutlinedString(g, 65280, 0, lines[i], x, y + i * lineHeight, anchor);
            }
        }
    }

    public static void drawLinesColored(String[] lines, Graphics g, int x, int y, int color, int anchor) {
        if (lines != null) {
            for (int i = 0; i < lines.length; i++) {
                // Anchor 20 (TOP|LEFT) is fixed because drawColoredText moves x rightward run by
                // run; lines from wrapColoredText carry their own color prefix, and color is only
                // the fallback.
                drawColoredText(g, color, lines[i], x, y + i * lineHeight, 20);
            }
        }
    }

    /**
     * Stops at the first character of forbiddenChars that occurs in message; a null message throws
     * NullPointerException.
     */
    public static boolean containsForbidden(String message) {
        boolean res = false;
        for (int i = 0; i < forbiddenChars.length(); i++) {
            if (message.indexOf(forbiddenChars.charAt(i)) != -1) {
                res = true;
                break;
            }
        }
        return res;
    }

    /**
     * Trimming applies only to the joined result: " a" and "b " give "ab", while spaces between
     * parts are kept.
     */
    public static String concatTrimmed(String param1, String param2) {
        StringBuffer f;
        (f = new StringBuffer(param1)).append(param2);
        return f.toString().trim();
    }

    /**
     * Same whole-result trim for three parts; loadCachedImage builds path+name+".png" through this
     * overload.
     */
    public static String concatTrimmed(String param1, String param2, String param3) {
        StringBuffer f;
        (f = new StringBuffer(param1)).append(param2).append(param3);
        return f.toString().trim();
    }

    public static String concatTrimmed(String param1, String param2, String param3, String param4) {
        StringBuffer f;
        (f = new StringBuffer(param1)).append(param2).append(param3).append(param4);
        return f.toString().trim();
    }

    public static String concatTrimmed(String param1, String param2, String param3, String param4, String param5) {
        StringBuffer f;
        (f = new StringBuffer(param1)).append(param2).append(param3).append(param4).append(param5);
        return f.toString().trim();
    }

    public static String concatTrimmed(String param1, String param2, String param3, String param4, String param5, String param6) {
        StringBuffer f;
        (f = new StringBuffer(param1)).append(param2).append(param3).append(param4).append(param5).append(param6);
        return f.toString().trim();
    }

    public static String concatTrimmed(String param1, String param2, String param3, String param4, String param5, String param6, String param7) {
        StringBuffer f;
        (f = new StringBuffer(param1)).append(param2).append(param3).append(param4).append(param5).append(param6).append(param7);
        return f.toString().trim();
    }

    /**
     * Copies characters from last to first: "abc" gives "cba".
     */
    public static String reverseString(String message) {
        StringBuffer sb = new StringBuffer();
        for (int i = message.length() - 1; i >= 0; i--) {
            sb.append(message.charAt(i));
        }
        return sb.toString();
    }
}
