/*
 * Holds one item's descriptive fields as package-visible strings plus a count, with no behaviour
 * of its own.
 */
package tortatro;

/**
 * 物品信息。
 */

public final class ItemInfo {
    String id;
    String category;
    String status;
    String title;
    String[] options;
    String extra;
    String[] values;
    String minLevel;
    String maxLevel;
    int count;
    String group;
    String label;
    
    public ItemInfo(final String id, final String title, final String status, final String category, final String group) {
        // Defaults are written first and then replaced by the arguments, so only minLevel,
        // maxLevel and count keep them. extra is given the same value as group.
        this.category = "\u041e\u0431\u044b\u0447\u043d\u044b\u0439";
        this.status = "\u041d\u0435\u0442";
        this.minLevel = "-1";
        this.maxLevel = "-1";
        this.count = 0;
        this.id = id;
        this.group = group;
        this.status = status;
        this.title = title;
        this.category = category;
        this.extra = group;
    }
    
    /**
     * Leaves id, title, group, extra, options, values and label null. category and status keep
     * fixed strings, both levels are "-1" and count is 0.
     */
    public ItemInfo() {
        this.category = "\u041e\u0431\u044b\u0447\u043d\u044b\u0439";
        this.status = "\u041d\u0435\u0442";
        this.minLevel = "-1";
        this.maxLevel = "-1";
        this.count = 0;
    }
}
