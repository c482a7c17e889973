/*
 * Holds static lookup data: six rows of integer codes chosen by table number, a 24-row table of
 * ten shorts with a matching defaults row, and a Hashtable cache of SkillData. loadEntries fills
 * the cache from string-table keys "sk0" through "sk67", and getEntry reads from it, so getEntry
 * returns null until loadEntries has run. A separate helper removes marker-delimited spans from a
 * string.
 */
package tortatro;

import java.util.Hashtable;

public final class SpriteTables {

    private static int[][] codes = {
        {100, 101, 102, 103, 1040, 105, 106, 107, 108, 109},
        {110, 111, 112, 113, 114, 115, 1160, 117, 118, 119},
        {120, 121, 122, 123, 124, 125, 126, 1270, 128, 129},
        {130, 131, 132, 133, 134, 135, 1360, 137, 1380, 139},
        {140, 141, 142, 143, 1440, 145, 146, 147, 148, 1490},
        {150, 151, 152, 1530, 154, 1550, 156, 157, 158, 159}
    };

    /**
     * Public and mutable; every row has ten entries, the same width as defaults.
     */
    public static short[][] table = {
        {18, 1, 19, 32, 100, 80, 111, 1, 0, 1000},   // 1
        {62, 6, 11, 35, 99, 80, 111, 1, 0, 1000},
        {63, 6, 24, 44, 100, 80, 111, 1, 0, 1000},
        {68, 6, 27, 27, 99, 80, 111, 1, 0, 1000},
        {0, 0, 12, 16, 99, 80, 71, 12, 0, 1000},     // 5
        {0, 0, 16, 46, 100, 80, 71, 12, 0, 1000},
        {0, 0, 26, 500, 100, 80, 71, 12, 0, 1000},
        {0, 0, 23, 26, 99, 80, 71, 12, 0, 1000},
        {65, 9, 15, 30, 99, 80, 91, 7, 0, 1000},    // 9
        {63, 9, 25, 38, 100, 80, 91, 7, 0, 1000},
        {0, 9, 27, 43, 99, 80, 91, 7, 0, 1000},
        {0, 9, 42, 45, 100, 80, 91, 7, 0, 1000},
        {0, 0, 10, 25, 100, 80, 51, 0, 0, 1000},     // 13
        {0, 0, 11, 24, 100, 80, 51, 0, 0, 1000},
        {0, 0, 12, 22, 99, 80, 51, 0, 0, 1000},
        {0, 0, 13, 22, 99, 80, 51, 0, 0, 1000},
        {67, 1, 43, 5, 40, 80, 121, 1, 0, 1000},    // 17
        {30, 36, 54, 12, 32, 80, 121, 1, 0, 1000},
        {33, 3, 21, 47, 100, 80, 121, 1, 0, 1000},
        {39, 6, 41, 1, 100, 80, 121, 1, 0, 1000},
        {0, 0, 26, 22, 100, 80, 51, 0, 0, 1000},    // 21
        {0, 0, 17, 25, 100, 80, 51, 0, 0, 1000},
        {0, 0, 12, 22, 99, 80, 51, 0, 0, 1000},
        {0, 0, 16, 20, 99, 80, 51, 0, 0, 1000}       // 24
    };

    public static short[] defaults = {0, 0, 20, 0, 100, 80, 117, 0, 1, 0};

    /**
     * Keys are Integer IDs and values are SkillData objects.
     */
    public static Hashtable cache = new Hashtable(100);

    /**
     * The number of string-table entries loadEntries reads, giving keys sk0 to sk67.
     */
    private static int count = 68;

    /**
     * Passes tableType straight to a new ObjectLayout each time; nothing is cached.
     */
    public static ObjectLayout createItem(int tableType) {
        return new ObjectLayout(tableType);
    }

    /**
     * 按表号 1-6 取代码表，其他表号取第 2 张。
     */
    public static int[] getCodes(int tableId) {
        // Example: getCodes(3) returns codes[2] (120..129), while getCodes(0) falls back to
        // codes[1]. The returned array is the shared row itself, so writing to it changes the
        // table.
        int idx = -1;
        switch (tableId) {
            case 1: idx = 0; break;
            case 2: idx = 1; break;
            case 3: idx = 2; break;
            case 4: idx = 3; break;
            case 5: idx = 4; break;
            case 6: idx = 5; break;
            default: idx = 1; break;
        }
        if (idx == -1) return null;
        return codes[idx];
    }

    
    public static SkillData getEntry(int id) {
        // The ID is boxed as an Integer so the lookup matches the Integer keys used by
        // loadEntries.
        return (SkillData) cache.get(new Integer(id));
    }

    /**
     * 从字符串表读取以 '|' 分隔的条目，按首列 ID 存入 cache。
     */
    public static void loadEntries() {
        for (int i = 0; i < count; i++) {
            // Each entry needs at least 17 '|'-separated fields. Too few fields, a missing '|', or
            // a non-numeric field throws and stops loading the remaining entries.
            String data = GameStringTable.lookup(GameUtil.concatTrimmed("sk", String.valueOf(i)));
            int sepIdx = data.indexOf('|');
            String idStr = data.substring(0, sepIdx);
            String[] fields = GameUtil.splitString(data, '|');
            SkillData entry = new SkillData();
            entry.id = Integer.parseInt(fields[0]);
            entry.title = fields[1];
            // Narrowing casts wrap silently; for example, 200 stored as a byte becomes -56.
            entry.type = (byte) Integer.parseInt(fields[2]);
            entry.level = (byte) Integer.parseInt(fields[3]);
            entry.maxValue = (short) Integer.parseInt(fields[4]);
            entry.power = (short) Integer.parseInt(fields[5]);
            entry.minValue = (short) Integer.parseInt(fields[6]);
            entry.range = (short) Integer.parseInt(fields[7]);
            entry.cooldown = (short) Integer.parseInt(fields[8]);
            entry.cost = Integer.parseInt(fields[9]);
            entry.price = Integer.parseInt(fields[10]);
            entry.score = (short) Integer.parseInt(fields[11]);
            entry.slot = (short) Integer.parseInt(fields[12]);
            entry.rarity = (byte) Integer.parseInt(fields[13]);
            entry.enabled = Integer.parseInt(fields[14]) != 0;
            Integer.parseInt(fields[15]);
            entry.stack = (byte) Integer.parseInt(fields[16]);
            // The key is parsed from the text before the first '|'. A later entry with the same ID
            // replaces the earlier one.
            cache.put(new Integer(Integer.parseInt(idStr)), entry);
        }
    }

    /**
     * 删除所有 startPattern...endPattern 片段（含两端标记）。
     */
    protected static String replaceBetween(String content, String startPattern, String endPattern) {
        // Null arguments give null, and content with no start marker comes back unchanged.
        // Example: "a[x]b[y]c" with markers "[" and "]" appends "a", then "b", then "c", giving
        // "abc".
        if (content == null || startPattern == null || endPattern == null) return null;
        int len = content.length();
        int startLen = startPattern.length();
        int endLen = endPattern.length();
        int from = 0;
        StringBuffer buf = new StringBuffer();
        int startPos = content.indexOf(startPattern, from);
        if (startPos < 0) return content;
        buf.append(content.substring(from, startPos));
        while (startPos != -1) {
            int endPos = content.indexOf(endPattern, startPos + startLen);
            // The next start is searched for only after the end marker, so nesting is not tracked.
            // Example: "a[[x]b]c" becomes "ab]c".
            startPos = content.indexOf(startPattern, endPos + endLen);
            if (endPos != -1 && startPos != -1) {
                buf.append(content.substring(endPos + endLen, startPos));
            } else if (endPos == -1) {
                return buf.toString();
            } else if (startPos == -1) {
                buf.append(content.substring(endPos + endLen, len));
                return buf.toString();
            }
        }
        return buf.toString();
    }

}
