package tortatro;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * State and drawing of the in-game interface: the shared widgets, the in-world menus opened by
 * negative menu ids, their cursors, grids, tabs and scroll offsets, the chat log and the HUD
 * pieces drawn over the map. Almost all state is static; the one instance is made at the splash
 * screen, builds the widgets and shows the server dialogs queued by enqueueMessage.
 */
public final class MainScreen {

    // ---------------------------------------------------------------- widgets and images

    static Widget[] widgets;

    /** true once the widgets exist; keys and taps are ignored before that */
    static boolean inputLocked = false;

    static Image btnA, btnB, btnC, padImage, arrowImage;
    static Image iconImage, checkImage, craftIcon, pkIcon;
    static Image iconSystem, iconMap, iconVoice, iconVoice2;
    static Image[] iconImages;
    static Image[] frames;
    static Image[] headIcons;
    static Image[] specialHeads;

    // ---------------------------------------------------------------- menu state

    /** id of the open menu (negative), 0 when none */
    static int mode = 0;
    /** menu the open one was reached from, reopened by the right soft key */
    private static int parentMode = 0;
    static int cursor = 0;
    static int cellSize = 27;
    static boolean dragging = false;
    static boolean dirty = false;
    static boolean busy = false;
    static boolean waitMode = false;
    static boolean panelShown = false;
    static boolean dialogOpen = false;
    static int subState = 0;
    static int columnIndex = 0;
    static int pendingAction = 0;
    static int cacheFlagA = 0;
    static String hintText = "";
    static String currentTitle = null;
    static String[] defaultMenu = {"1 \u0421\u043c\u043e\u0442\u0440\u0435\u0442\u044c", "3 \u041b\u0438\u0447\u043a\u0430",
            "5 \u0412 \u0434\u0440\u0443\u0437\u044c\u044f"};
    static String[] menuItems = {"\u0412 \u0438\u0433\u0440\u0443", "\u0423\u0434\u0430\u043b\u0438\u0442\u044c \u0411\u043e\u0439\u0446\u0430"};

    // grids: bag, trade, shop
    static int selectedIndex = -1;
    static int maxItems = 32;
    static int bagSize = 32;
    static int scrollPixels = 0;
    static int buyScroll = 0;
    static int gridIndex = 0;
    static int gridScroll = 0;
    static int gridPage = 0;
    static int gridFocus = 14;
    static int gridItemCount = 0;
    static int bagGridFocus = 44;
    static int bagFocus = 11;
    static int bagState = 14;
    static int bagMode = 47;
    static int bagIndex = 0;
    static int bagScroll = 0;
    static int rowHeight = 0;
    static int rowHeight2 = 0;
    static int rowHeight3 = 120;
    static Ability selectedItem;
    static Ability dragItem;
    static Ability dragMosaic;
    static Ability activeFighter;
    static Ability[] bagItems = new Ability[8];
    static Ability[] bagItems2;
    static Ability[] effectsA = new Ability[16];
    static CooldownTimer[] effectTimers = new CooldownTimer[16];
    static Ability[] slotItems;
    static Ability[] shortcuts = new Ability[8];
    static boolean shortcutsLoaded = false;
    static String[][] bagItems3;
    static String currentSlotName;
    static String[] itemLabels;

    // shop, trade, auction, forge, pet
    static int shopState = 51;
    static int shopIndex = 0;
    static int shopTab = 0;
    static Ability[] shopItems;
    static int[] shopPrices;
    static String[] shopNames;
    static int tradeState = 11;
    static int tradeMode = 0;
    static Ability[] tradeData;
    static boolean[] toggles = new boolean[3];
    static int auctionState = 153;
    static int auctionIndex = 0;
    static int priceField = 0;
    static NumberField copperInput = new NumberField(6);
    static NumberField silverInput = new NumberField(6);
    static NumberField buttonAction3 = new NumberField(3);
    static NumberField buttonAction6 = new NumberField(3);
    static NumberField amountInputA = new NumberField(3);
    static NumberField amountInputB = new NumberField(3);
    static int forgeFocus = 132;
    static int forgeIndex = 0;
    static int forgeMode = 0;
    static int forgeType = 0;
    static int coordD = 133;
    static boolean downloadPending = false;
    static boolean downloaded = false;
    static int craftSkill = 0;
    static int craftCount = 0;
    static int[] craftCounts = new int[2];
    static boolean craftEnabled = false;
    static boolean craftReady = false;
    static String craftFooter;
    static String[] craftLabels = new String[8];
    static String[] craftTitles;
    static String[] craftHints;
    static String[] craftIngredients;
    static String[] craftOutputs;
    static int petState = 111;
    static int petIndex = 0;
    static int bizState = 0;
    static byte[] businessStates;
    static int damageTotal = 0;

    // equipment, skills, player view
    static int equipState = 0;
    static int equipCursor = 0;
    static int beltCursor = 0;
    static int equipSlotIndex = 0;
    static Ability[] equipSlots;
    static int storeFocus = 0;
    static int storeIndex = 0;
    static int skillMode = 0;
    static int[] skillKeys;
    static Vector equippedSkills;
    static byte[] cachedBytes = new byte[12];
    static Hero currentClan;
    static int columnCount = 0;
    static String[] actionLabels;
    static String actionLabel;
    static int actionIndex = 0;
    static String[] infoLines;
    static String[] classNames = {"\u0411\u0435\u0441\u0441\u043c\u0435\u0440\u0442\u043d\u044b\u0439", "\u0412\u0438\u043a\u0438\u043d\u0433",
            "\u0421\u043a\u0438\u0442\u0430\u043b\u0435\u0446", "\u0427\u0435\u043b\u043e\u0432\u0435\u043a", "\u041f\u0440\u0438\u0437\u0440\u0430\u043a",
            "\u0422\u0440\u0443\u043f"};
    // the tree holds no class texts: the description shows the class name
    static String[] classDescriptions = classNames;

    // team, friends, guild, rank, mail, help, tasks
    static int teamState = 3;
    static int teamMode = 0;
    static int friendState = 61;
    static int friendCount = 0;
    static int memberCount = 0;
    static int memberIndex = 0;
    static String[] memberLabels;
    static int activeIndex = 0;
    static int guildState = 122;
    static boolean guildFlag = false;
    static String clanTitle, clanMainName, clanDeputy, clanInternet, clanName, clanPolicy, adCount;
    static String[] clanNotes;
    static int rankTab = 0;
    static int rankIndex = 0;
    static int pageSize = 10;
    static String[] armorNames;
    static String[] contextMenuTop, contextMenuCenter, contextMenuRight, contextMenuBottom;
    static int mailState = 0;
    static int mailMode = 0;
    static int helpMode = 0;
    static String[] helpTitles;
    static String[] helpTexts;
    static String[] helpLines;
    static String[] itemNames;
    static String[] itemNames3;
    static String[] itemCodes;
    static String[] itemLines;
    static int counter = 0;
    static int taskIndex = 0;
    static String[] taskNames;
    static String taskTarget;
    static String[] choices;
    static boolean isSelecting = false;
    static boolean isScrolling = false;
    static boolean isPlayerDead = false;
    static String[][] bonusTable;
    static String[] bonusLabels;
    static boolean[] itemFlags;
    static String[] catalogEntries;
    static String[][] catalogParts;
    static String[] commandLabels;
    static String[] inputCodes;
    static boolean isConfirmed = false;

    // loot, world map, NPC dialog
    static int cellMenuMode = 21;
    static int cellRow = 0;
    static int cellColumn = 0;
    static int worldMapIndex = 0;
    static int mapNodeIndex = 0;
    static int mapOffsetX = 0, mapOffsetY = 0;
    static int mapScrollX = 0, mapScrollY = 0;
    static Vector mapNodes = new Vector();
    static String[][] mapNodeNames;
    static String[][] cardGrid;
    static byte[][][] cardPositions;
    static String[][][] dialogTexts;
    static String[][][] dialogData = new String[3][][];
    static String[][] dialogTexts2 = new String[3][];
    static int[] cursorPositions = {-1, -1, -1};
    static int[] cursorOffsets = new int[3];
    static int nextScreen = 0;
    static int dialogOffsetX = 0, dialogOffsetY = 0;
    static int offsetY = 0;
    static ServerConfig npcDialog;
    private static Vector messageQueue = new Vector();

    // chat
    static String[][] cardLabels = new String[7][20];
    static String[][] cardHints = new String[7][20];
    static String[][] cardCosts = new String[7][20];
    static String[] tabNames = {"\u041c\u0438\u0440", "\u041b\u0430\u0433\u0435\u0440\u044c", "\u041b\u0438\u0447\u043a\u0430",
            "\u041a\u043b\u0430\u043d", "\u041a\u043e\u043c\u0430\u043d\u0434\u0430", "\u0421\u0438\u0441\u0442\u0435\u043c\u0430", "\u0412\u0441\u0435"};
    static String[] chatLog = new String[3];
    static int socialState = 61;
    static int activeTab = 6;
    static int coins = 0;
    static int pageIndex = 0;
    static int lineOffset = 0;
    static int iconIndex = 0;
    static int amountIndex = 0;
    static boolean isLoading = false;
    static boolean isMenuOpen = false;
    static String chatTarget = "";
    static String defaultName = "";
    static String copiedText = "";
    static String[] cardNames = new String[2];
    static String[] itemNames2 = new String[3];
    static int itemCount = 0;
    /** wrapped lines of the open chat tab and the first line of each entry in them */
    private static String[] chatView;
    private static int[] entryStarts;

    // recharge card
    static String cardNumber = "";
    static String cardPassword = "";
    static String cardAccount = "";

    // HUD, timers, misc
    static ScrollingText activeTimer = new ScrollingText();
    static AnimationPlayer activeForm;
    static int progressWidth = 0;
    static boolean isMapLoaded = false;
    static int scrollOffset2 = 0;
    static int focusIndex = 0;
    private static boolean waiting = false;
    private static long waitStart = 0L;

    // ---------------------------------------------------------------- setup

    /**
     * Built once at the splash screen: cuts the interface icons out of /system.png with
     * Widget.iconRegions, lays out every shared widget and then lets input through.
     */
    public MainScreen() {
        int w = GameScreen.screenWidth;
        int h = GameScreen.screenHeight;
        byte lineH = GameUtil.lineHeight;
        Image sheet = GameUtil.loadImage("/system.png");
        iconImages = new Image[Widget.iconRegions.length];
        if (sheet != null) {
            for (int i = 0; i < iconImages.length; i++) {
                iconImages[i] = Image.createImage(sheet, Widget.iconRegions[i][0], Widget.iconRegions[i][1],
                        Widget.iconRegions[i][2], Widget.iconRegions[i][3], 0);
            }
        }
        iconImage = iconImages[2];
        checkImage = iconImages[6];
        iconVoice = iconImages[4];
        iconVoice2 = iconImages[5];
        iconMap = iconImages[7];
        iconSystem = iconImages[8];
        frames = new Image[7];
        for (int i = 0; i < frames.length; i++) {
            frames[i] = GameUtil.loadImage(GameUtil.concatTrimmed("/frame", String.valueOf(i), ".png"));
        }

        widgets = new Widget[45];
        // soft keys, the network-type keys and the dialog keys
        int[] labels = {0, 1, 6, 7, 21, 22, 39, 40};
        for (int i = 0; i < labels.length; i++) {
            widgets[labels[i]] = new Widget(1);
            widgets[labels[i]].initLabel(32, i % 2 == 0 ? 55 : 57, 2, 3, i % 2 == 0 ? "\u0414\u0430" : "\u041d\u0435\u0442",
                    GameUtil.stateFlag + 6, lineH + 4, Widget.buttonColor, 0xffffff, 3, 0);
        }
        // popup menus: in-world lists (2), hero slot menu (3), chat lists (24, 25), list -22 (44)
        int[] menus = {2, 3, 24, 25, 44};
        for (int i = 0; i < menus.length; i++) {
            widgets[menus[i]] = new Widget(4);
            widgets[menus[i]].initMenu(32, 0, 0, menuItems, 1583400, 0xffffff, lineH + 4);
        }
        // the main list with its scroll bar
        widgets[4] = new Widget(3);
        widgets[4].initTable(31, 51, 5, 28, null, w - 20, h - 60, 1583400, 0xffffff, 0, 1, null, new int[]{w - 20, 0}, lineH + 4);
        widgets[5] = new Widget(7);
        widgets[5].initScrollBar(w - 14, 30, h - 60, widgets[4], 0);
        // loading bar of the resource screen
        widgets[8] = new Widget(5);
        widgets[8].initProgress((w - 200) >> 1, (h >> 1) + 10, 0);
        // loot panel
        widgets[9] = new Widget(1);
        widgets[9].initLabel(32, 59, 0, 0, null, w - 40, 30, Widget.buttonColor, 0xffffff, 5, 0);
        // login menu buttons
        widgets[10] = new Widget(10);
        // item grids: bag (11) and shop (12)
        widgets[11] = new Widget(11);
        widgets[11].setGrid(3, 143, gridColumns(), gridRows(), 32);
        widgets[12] = new Widget(12);
        widgets[12].setGrid(3, 30, 4, 3, 12);
        // rank lists: level (34), wealth (43), arena (15)
        int[] ranks = {34, 43, 15};
        for (int i = 0; i < ranks.length; i++) {
            widgets[ranks[i]] = new Widget(3);
            widgets[ranks[i]].initTable(31, 51, 5, 50, null, w - 10, h - 85, 1583400, 0xffffff, 0, i == 2 ? 3 : 2, null,
                    i == 2 ? new int[]{40, (w - 50) >> 1, (w - 50) >> 1} : new int[]{(w - 10) >> 1, (w - 10) >> 1}, lineH + 4);
        }
        // generic select lists: 19 and 26 have no header
        widgets[19] = new Widget(8);
        widgets[19].initSelect(10, 30, new String[]{""});
        widgets[26] = new Widget(8);
        widgets[26].initSelect(10, 60, new String[]{""});
        // dialog frames
        widgets[20] = new Widget(9);
        widgets[20].layoutAsDialog(0, 0);
        widgets[38] = new Widget(9);
        widgets[38].layoutAsDialog(0, 0);
        // info table of the bag and the player view, with its scroll bar
        widgets[27] = new Widget(3);
        widgets[27].initTable(31, 51, 5, 150, null, w - 20, h - 182, 1583400, 0xffffff, 0, 2, null,
                new int[]{(w - 20) >> 1, (w - 20) >> 1}, lineH + 2);
        widgets[28] = new Widget(7);
        widgets[28].initScrollBar(w - 14, 152, h - 182, widgets[27], 0);
        // NPC dialog: text (29), choices (30) with scroll bar (17), name (32)
        widgets[29] = new Widget(2);
        widgets[29].initTextBox(31, 51, 10, 0, "", w - 20, lineH * 4 + 6, 1583400, 0xffffff, 5, 5, 0);
        widgets[30] = new Widget(3);
        widgets[30].initTable(31, 51, 10, 0, null, w - 20, lineH * 5, 1583400, 0xffffff, 0, 1, null, new int[]{w - 30, 0}, lineH);
        widgets[17] = new Widget(7);
        widgets[17].initScrollBar(w - 20, 0, lineH * 5 - 15, widgets[30], 0);
        widgets[32] = new Widget(1);
        widgets[32].initLabel(32, 51, 8, 0, null, w >> 1, lineH + 4, Widget.buttonColor, 0xffffff, 3, 0);
        // story text at the bottom of the screen
        widgets[33] = new Widget(2);
        widgets[33].initTextBox(31, 51, 0, h, "", w, lineH * 3 + 10, 1583400, 0xffffff, 10, 10, 5);
        // server message dialog: text (35) and its options (36)
        widgets[35] = new Widget(2);
        widgets[35].initTextBox(31, 51, 10, 40, "", w - 20, lineH * 5 + 6, 1583400, 0xffffff, 5, 5, 0);
        widgets[36] = new Widget(3);
        widgets[36].initTable(31, 51, 10, 45 + lineH * 5, null, w - 20, lineH * 4, 1583400, 0xffffff, 0, 1, null, new int[]{w - 20, 0}, lineH);
        // guild members and rewards
        widgets[42] = new Widget(3);
        widgets[42].initTable(31, 51, 5, 120, null, w - 20, h - 152, 1583400, 0xffffff, 0, 2, null,
                new int[]{(w - 20) >> 1, (w - 20) >> 1}, lineH + 4);
        inputLocked = true;
    }

    // ---------------------------------------------------------------- helpers

    /**
     * Number of non-null entries; a missing array counts as empty.
     */
    static int countNonNull(Object[] array) {
        if (array == null) {
            return 0;
        }
        int count = 0;
        for (int i = 0; i < array.length; i++) {
            if (array[i] != null) {
                count++;
            }
        }
        return count;
    }

    /**
     * Widest of the strings in the small font; null entries are skipped.
     */
    static int maxTextWidth(String[] texts) {
        int widest = 0;
        for (int i = 0; i < texts.length; i++) {
            if (texts[i] != null && GameUtil.smallFont.stringWidth(texts[i]) > widest) {
                widest = GameUtil.smallFont.stringWidth(texts[i]);
            }
        }
        return widest;
    }

    /**
     * Height of an item's tooltip, one line per attribute plus a margin. The widest attribute line
     * becomes the tooltip width, rowHeight3, used from the next frame on.
     */
    static int measureItem(Ability item) {
        int widest = 0;
        for (int i = 0; i < item.lines.length; i++) {
            int width = Ability.measureLine(item.lines[i]);
            if (width > widest) {
                widest = width;
            }
        }
        rowHeight3 = widest + 10;
        return item.pairs.length * GameUtil.lineHeight + 6;
    }

    /** Row, in GameManager.itemSlots[0], of the bag item with this label; -1 if absent. */
    static int indexOfItem(String label) {
        for (int i = 0; i < GameManager.itemSlots[0].length; i++) {
            if (GameManager.itemSlots[0][i] != null && GameManager.itemSlots[0][i].label.equals(label)) {
                return i;
            }
        }
        return -1;
    }

    /** A separate copy of an item, so the copy can be moved or dropped without touching the slot. */
    static Ability copyItem(Ability item) {
        if (item == null) {
            return null;
        }
        Ability copy = new Ability(item.width, item.height, item.lines, item.label, item.priceMin, item.rating, item.weight, item.count);
        copy.index = item.index;
        copy.gold = item.gold;
        copy.silver = item.silver;
        copy.experience = item.experience;
        copy.extraLines = item.extraLines;
        copy.descriptionLines = item.descriptionLines;
        copy.selected = item.selected;
        copy.setSlot(item.slotX, item.slotY);
        return copy;
    }

    /**
     * The bag items whose type (Ability.height) is one of types, packed from the front into an
     * array as long as the bag.
     */
    static Ability[] buildItemsOfTypes(int[] types) {
        Ability[] bag = GameManager.itemSlots[0];
        Ability[] found = new Ability[bag.length];
        int count = 0;
        for (int i = 0; i < bag.length; i++) {
            if (bag[i] != null) {
                for (int j = 0; j < types.length; j++) {
                    if (bag[i].height == types[j]) {
                        found[count++] = bag[i];
                        break;
                    }
                }
            }
        }
        return found;
    }

    /**
     * Total stack size (Ability.weight) of the items in slot row type whose first attribute value
     * is key, the item code a collection quest counts.
     */
    static int sumItemCount(String key, int type) {
        int total = 0;
        Ability[] row = GameManager.itemSlots[type];
        for (int i = 0; i < row.length; i++) {
            if (row[i] != null && row[i].pairs.length > 0 && row[i].pairs[0][1].equals(key)) {
                total += row[i].weight;
            }
        }
        return total;
    }

    /**
     * The item the open menu points at: the one picked up for a craft or trade, else the bag cell
     * under the grid cursor.
     */
    static Ability currentSelectedItem() {
        if (selectedItem != null) {
            return selectedItem;
        }
        return GameManager.itemSlots[0][gridIndex];
    }

    /** Entry of the friend list (section 0) or the second list (section 1) with this title. */
    static ItemInfo findByName(String name, byte section) {
        ItemInfo[] list = section == 0 ? GameManager.items : GameManager.bagSlots;
        if (list == null || name == null) {
            return null;
        }
        for (int i = 0; i < list.length; i++) {
            if (list[i] != null && name.equals(list[i].title)) {
                return list[i];
            }
        }
        return null;
    }

    /** Whether name is on the team list that server list 6 fills (GameManager.nameTableB, shown by partyTexts). */
    static boolean containsFriend(String name) {
        for (int i = 0; GameManager.nameTableB != null && i < GameManager.nameTableB.length; i++) {
            if (name.equals(GameManager.nameTableB[i])) {
                return true;
            }
        }
        return false;
    }

    /** Row of catalogParts whose code is code; -1 if absent. */
    static int findIndex(String code) {
        if (catalogParts == null) {
            return -1;
        }
        for (int i = 0; i < catalogParts.length; i++) {
            if (catalogParts[i] != null && code.equals(catalogParts[i][0])) {
                return i;
            }
        }
        return -1;
    }

    /** Class name for a class id counted from 1. */
    static String getRaceName(int classId) {
        if (classId < 1 || classId > classNames.length) {
            return "";
        }
        return classNames[classId - 1];
    }

    // a recharge card number has 17 digits and its password 18
    static int getCardNumberLength() {
        return 17;
    }

    static int getPasswordLength() {
        return 18;
    }

    /** Columns of the item grids: as many cells as fit the screen width. */
    static int gridColumns() {
        return (GameScreen.screenWidth - 6) / (cellSize + 1);
    }

    /** Rows of the lower item grid between y = 143 and the bottom bar. */
    static int gridRows() {
        return (GameScreen.screenHeight - 143 - 30) / (cellSize + 1);
    }

    /** Height in pixels of the bag's view from y = 30 in the sell and trade screens. */
    static int bagHeight() {
        return 143 - GameUtil.lineHeight - 34;
    }

    /** x of world-map node i, on the 320-px map the signed byte positions are centred in. */
    static int nodeX(byte i) {
        return cardPositions[worldMapIndex][i][0] + 160;
    }

    static int nodeY(byte i) {
        return cardPositions[worldMapIndex][i][1] + 160;
    }

    /** Clan member rows for widget 4: name and label in two columns. */
    static String[] memberTexts() {
        return pairRows(GameManager.nameTableA, memberLabels);
    }

    /** Team rows for widget 4: name and label in two columns. */
    static String[] partyTexts() {
        return pairRows(GameManager.nameTableB, GameManager.nameTableC);
    }

    private static String[] pairRows(String[] names, String[] labels) {
        int count = countNonNull(names);
        String[] rows = new String[count << 1];
        for (int i = 0; i < count; i++) {
            rows[i << 1] = names[i];
            rows[(i << 1) + 1] = labels != null && i < labels.length && labels[i] != null ? labels[i] : "";
        }
        return rows;
    }

    // ---------------------------------------------------------------- waiting for the server

    /** Starts the wait indicator unless it already runs. */
    static void startTimer() {
        if (!waiting) {
            restartTimer();
        }
    }

    /** Starts the wait indicator from zero. */
    static void restartTimer() {
        waiting = true;
        waitStart = System.currentTimeMillis();
    }

    /** A reply came, or none will come: the wait indicator goes away. */
    static void stopWaiting() {
        waiting = false;
    }

    /**
     * Drawn last in every frame: while a reply is awaited, a small box with the seconds waited.
     */
    static void drawPlayerStatus(Graphics g) {
        if (!waiting) {
            return;
        }
        int seconds = (int) ((System.currentTimeMillis() - waitStart) / 1000L);
        String text = GameUtil.concatTrimmed("\u041f\u043e\u0434\u043e\u0436\u0434\u0438\u0442\u0435... ", String.valueOf(seconds));
        int width = GameUtil.smallFont.stringWidth(text) + 16;
        int x = (GameScreen.screenWidth - width) >> 1;
        int y = (GameScreen.screenHeight - GameUtil.lineHeight) >> 1;
        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        Widget.drawTitledBox(g, "", 32, x, y - 4, width, GameUtil.lineHeight + 8, 1583400, Widget.outlineColors, 0);
        GameUtil.drawOutlinedString(g, 0xffffff, 0, text, GameScreen.screenWidth >> 1, y, Graphics.TOP | Graphics.HCENTER);
    }

    // ---------------------------------------------------------------- menus

    // entries of the game menu (left soft key) and the menus they open
    private static String[] gameMenu = {"\u0421\u0443\u043c\u043a\u0430", "\u041d\u0430\u0432\u044b\u043a\u0438",
            "\u0417\u0430\u0434\u0430\u043d\u0438\u044f", "\u041a\u043e\u043c\u0430\u043d\u0434\u0430", "\u0414\u0440\u0443\u0437\u044c\u044f",
            "\u041a\u043b\u0430\u043d", "\u041f\u043e\u0447\u0442\u0430", "\u041a\u0430\u0440\u0442\u0430 \u043c\u0438\u0440\u0430",
            "\u0420\u0435\u0439\u0442\u0438\u043d\u0433", "\u0427\u0430\u0442", "\u0410\u0432\u0442\u043e\u0431\u043e\u0439"};
    private static int[] gameMenuIds = {-18, -56, -20, -23, -24, -49, -62, -44, -48, -30, -45};
    // entries of the system menu (right soft key with no target)
    private static String[] systemMenu = {"\u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438",
            "\u041f\u0430\u0440\u0430\u043c\u0435\u0442\u0440\u044b \u0434\u0438\u0441\u043f\u043b\u0435\u044f",
            "\u041f\u043e\u043c\u043e\u0449\u044c", "\u0412\u044b\u0431\u043e\u0440 \u0411\u043e\u0439\u0446\u0430",
            "\u0412\u044b\u0445\u043e\u0434 \u0438\u0437 \u0438\u0433\u0440\u044b"};

    /**
     * Opens menu id (negative): sets the menu state that the touch and draw code read for that id
     * and shows it over the world.
     */
    static void applyCommand(int id) {
        int w = GameScreen.screenWidth;
        int h = GameScreen.screenHeight;
        if (GameManager.menuOpen && mode != id && (mode == -14 || mode == -27)) {
            parentMode = mode;
        } else if (!GameManager.menuOpen) {
            parentMode = 0;
        }
        mode = id;
        cursor = 0;
        dirty = true;
        hintText = "";
        if (id != -30 && id != -17) {
            // a chat form answer left from elsewhere does not carry into other menus
            pendingAction = 0;
        }
        GameManager.menuOpen = true;
        widgets[0].setText("\u0414\u0430");
        widgets[1].setText("\u041d\u0430\u0437\u0430\u0434");
        switch (id) {
            case -14:
                showList(gameMenu);
                break;
            case -27:
                showList(systemMenu);
                break;
            case -40:
                showList(GameManager.getTargetMenu());
                break;
            case -58:
                showList(commandLabels);
                break;
            case -32:
            case -34:
            case -51:
            case -52:
                // the tree holds no entries for these lists
                showList(null);
                break;
            case -12:
            case -13:
                if (GameManager.activeSlot >= 0) {
                    widgets[32].setText(GameManager.mapMobs[GameManager.activeSlot].labelText);
                }
                break;
            case -18:
                // equipment (4x3 at the top) and the info table under it
                bagFocus = 11;
                bagState = 14;
                bagIndex = 0;
                columnCount = 0;
                loadInfoLines(columnCount);
                widgets[27].setItems(actionLabels);
                widgets[27].selected = 0;
                widgets[28].updateScrollBar();
                break;
            case -17:
                // equipment at the top, the bag (two pages) from y = 143
                bagMode = 47;
                bagGridFocus = 46;
                bagIndex = 0;
                gridPage = 0;
                gridIndex = 0;
                gridScroll = 0;
                gridItemCount = GameManager.itemSlots[0].length;
                break;
            case -19:
                shopState = 51;
                shopTab = 0;
                shopIndex = 0;
                break;
            case -2:
            case -11:
            case -50:
                // the bag at the top (scrolled by bagScroll), the other side's items from y = 143
                tradeState = 11;
                tradeMode = 0;
                gridFocus = 13;
                gridIndex = 0;
                gridScroll = 0;
                bagScroll = 0;
                shopItems = GameManager.itemSlots[4];
                gridItemCount = shopItems.length;
                break;
            case -7:
                auctionState = 153;
                auctionIndex = 0;
                priceField = 0;
                showSelect(19, itemLabelsOf(bagItems));
                break;
            case -8:
                forgeFocus = 132;
                forgeIndex = 0;
                coordD = 133;
                bagItems2 = buildItemsOfTypes(new int[]{1, 6, 2});
                showSelect(19, itemLabelsOf(bagItems2));
                break;
            case -9:
                petState = 111;
                petIndex = 0;
                break;
            case -20:
                friendState = 61;
                activeIndex = 0;
                refreshTab(1);
                break;
            case -23:
            case -24:
                teamState = 3;
                showTable(2, partyTexts());
                break;
            case -25:
                teamState = 3;
                showTable(2, memberTexts());
                break;
            case -29:
                String[] names = null;
                if (catalogEntries != null) {
                    catalogParts = new String[catalogEntries.length][];
                    names = new String[catalogEntries.length];
                    for (int i = 0; i < catalogEntries.length; i++) {
                        catalogParts[i] = GameUtil.splitString(catalogEntries[i], '|');
                        names[i] = catalogParts[i][catalogParts[i].length - 1];
                    }
                }
                showTable(1, names);
                break;
            case -47:
                showTable(2, GameManager.itemLabels);
                break;
            case -28:
                taskIndex = 0;
                break;
            case -30:
                socialState = 61;
                coins = 0;
                pageIndex = 0;
                lineOffset = 0;
                buildDescLines();
                break;
            case -31:
                cellMenuMode = 21;
                widgets[9].setPosition((w - widgets[9].getWidth()) >> 1, (h - widgets[9].getHeight()) >> 1);
                break;
            case -44:
                // the world map holding the current room, with the room chosen
                mapNodeIndex = 0;
                for (int i = 0; cardGrid != null && i < cardGrid.length; i++) {
                    for (int j = 0; cardGrid[i] != null && j < cardGrid[i].length; j++) {
                        if (cardGrid[i][j].equals(GameManager.currentMapName)) {
                            worldMapIndex = i;
                            mapNodeIndex = j;
                        }
                    }
                }
                mapNodes.removeAllElements();
                if (mapNodeNames != null && mapNodeNames[worldMapIndex] != null) {
                    for (int i = 0; i < mapNodeNames[worldMapIndex].length; i++) {
                        mapNodes.addElement(mapNodeNames[worldMapIndex][i]);
                    }
                }
                if (mapNodes.size() > 0) {
                    mapScrollX = mapOffsetX = (w >> 1) - nodeX((byte) mapNodeIndex);
                    mapScrollY = mapOffsetY = (h >> 1) - nodeY((byte) mapNodeIndex);
                }
                break;
            case -45:
                equipState = 0;
                equipCursor = 0;
                beltCursor = 0;
                for (int row = 0; row < 4; row++) {
                    thresholdField(row).onNumberInput(cachedBytes[row * 3]);
                }
                break;
            case -26:
                equipSlotIndex = 0;
                break;
            case -48:
                rankTab = 0;
                rankIndex = 0;
                break;
            case -49:
                guildState = 122;
                guildFlag = false;
                widgets[42].setVisible(false);
                break;
            case -54:
                GameScreen.setupCreateMenu();
                break;
            case -55:
                GameScreen.setupSettingsMenu();
                break;
            case -56:
                skillMode = itemNames3 != null ? 1 : 0;
                if (skillMode == 1) {
                    buildOpenedList();
                } else {
                    showSelect(19, null);
                }
                break;
            case -61:
            case -62:
                mailState = 0;
                mailMode = 0;
                showTable(1, craftTitles);
                break;
            case -3:
                helpMode = helpTitles != null ? 1 : 0;
                if (helpMode == 1) {
                    String[] rows = new String[helpTitles.length << 1];
                    for (int i = 0; i < helpTitles.length; i++) {
                        rows[i << 1] = helpTitles[i];
                        rows[(i << 1) + 1] = "";
                    }
                    showTable(2, rows);
                } else if (itemNames != null) {
                    widgets[42].setItems(itemNames);
                }
                break;
            case -4:
                storeFocus = 0;
                storeIndex = 0;
                break;
            default:
                break;
        }
    }

    /** Shows items in the popup menu (widget 2), centred. */
    private static void showList(String[] items) {
        if (items == null) {
            items = new String[]{""};
        }
        widgets[2].setItems(items);
        widgets[2].selected = 0;
        widgets[2].setPosition((GameScreen.screenWidth - widgets[2].getWidth()) >> 1,
                (GameScreen.screenHeight - widgets[2].getHeight()) >> 1);
    }

    /** Shows items in a select list (19 or 26). */
    private static void showSelect(int index, String[] items) {
        if (items == null || items.length == 0) {
            items = new String[]{""};
        }
        widgets[index].initSelect(widgets[index].left, widgets[index].top, items);
        widgets[index].selected = 0;
    }

    /** Shows rows in the main list (widget 4) with the given column count. */
    private static void showTable(int columns, String[] rows) {
        widgets[4].setColumnTitles(null);
        widgets[4].setColumns(columns);
        widgets[4].columnWidths = new int[columns];
        for (int i = 0; i < columns; i++) {
            widgets[4].columnWidths[i] = (GameScreen.screenWidth - 20) / columns;
        }
        widgets[4].top = 28;
        widgets[4].setItems(rows);
        widgets[4].setHeight(GameScreen.screenHeight - 60);
        widgets[4].selected = 0;
        widgets[4].rowOffset = 0;
        widgets[5].top = 30;
        widgets[5].setHeight(GameScreen.screenHeight - 60);
        widgets[5].updateScrollBar();
    }

    private static String[] itemLabelsOf(Ability[] items) {
        String[] labels = new String[countNonNull(items)];
        for (int i = 0, j = 0; items != null && i < items.length; i++) {
            if (items[i] != null) {
                labels[j++] = items[i].label;
            }
        }
        return labels;
    }

    /** Closes every menu and dialog of the interface. */
    static void closeAll() {
        GameManager.menuOpen = false;
        mode = 0;
        parentMode = 0;
        dialogOpen = false;
        isMenuOpen = false;
        subState = 0;
        selectedIndex = -1;
        dragging = false;
    }

    /** Closes the interface and puts every cursor back at the start. */
    static void reset() {
        closeAll();
        cursor = 0;
        gridIndex = 0;
        gridScroll = 0;
        bagScroll = 0;
        selectedItem = null;
        dragItem = null;
        widgets[2].selected = 0;
        widgets[4].selected = 0;
        widgets[4].rowOffset = 0;
    }

    /** The world map closes once a node was travelled to. */
    static void closeWorldMap() {
        if (mode == -44) {
            closeAll();
        }
        mapNodes.removeAllElements();
    }

    /**
     * Per-frame input of the open menu, while GameManager.menuOpen holds the world's keys. The
     * right soft key steps back to the menu this one was opened from, or closes it.
     */
    static void updateMenu() {
        int key = GameScreen.pendingAction;
        if (mode == -45) {
            // thresholds typed in the number form (30-100 %) go to the potion settings
            for (int row = 0; row < 4; row++) {
                cachedBytes[row * 3] = (byte) thresholdField(row).getIntValue();
            }
        }
        if (pendingAction == 61 || pendingAction == 64) {
            // the chat form asked for a chat state (61 tabs, 64 faces) to come back to
            if (mode != -30) {
                applyCommand(-30);
            }
            socialState = pendingAction;
            pendingAction = 0;
        }
        if (key == -1) {
            return;
        }
        GameScreen.pendingAction = -1;
        dirty = true;
        if (key == -7 && mode != -30 && mode != -31) {
            if (parentMode != 0) {
                int parent = parentMode;
                parentMode = 0;
                applyCommand(parent);
                return;
            }
            closeAll();
            return;
        }
        switch (mode) {
            case -14:
            case -27:
            case -32:
            case -34:
            case -40:
            case -51:
            case -52:
            case -58:
                if (key == 1 || key == 3) {
                    widgets[2].handleKey((byte) key, 1);
                } else if (key == 8 || key == -6) {
                    selectEntry(widgets[2].selected);
                }
                return;
            case -12:
            case -13:
                if (key == 1 || key == 3) {
                    widgets[30].handleKey((byte) key, 1);
                    widgets[17].updateScrollBar();
                } else if ((key == 8 || key == -6) && widgets[29].selected + widgets[29].visibleRows < widgets[29].rowCount) {
                    widgets[29].handleKey((byte) 3, widgets[29].visibleRows);
                }
                return;
            case -18:
                if (key == 42 || (bagFocus == 12 && (key == 2 || key == 4))) {
                    // '*' or left/right on the table pages the info table
                    columnCount = (columnCount + (key == 4 ? 2 : 1)) % 3;
                    loadInfoLines(columnCount);
                    widgets[27].setItems(actionLabels);
                    widgets[28].updateScrollBar();
                } else if (key == 35) {
                    bagFocus = bagFocus == 11 ? 12 : 11;
                } else if (bagFocus == 12 && (key == 1 || key == 3)) {
                    widgets[27].handleKey((byte) key, 1);
                    widgets[28].updateScrollBar();
                } else {
                    bagIndex = moveCell(bagIndex, key, 4, 12);
                }
                return;
            case -17:
                if (pendingAction == 65 && (key == 8 || key == -6) && bagGridFocus == 46) {
                    Ability item = GameManager.itemSlots[gridPage][gridIndex];
                    for (int i = 0; item != null && i < itemNames2.length; i++) {
                        if (itemNames2[i] == null) {
                            itemNames2[i] = item.label;
                            itemCount++;
                            break;
                        }
                    }
                    GameMidlet.showFormWithText((byte) 19, null, tabNames[activeTab]);
                    return;
                }
                if (key == 35) {
                    bagGridFocus = bagGridFocus == 44 ? 46 : 44;
                } else if (key == 42) {
                    gridPage = 1 - gridPage;
                    gridIndex = 0;
                    gridScroll = 0;
                } else if (bagGridFocus == 44) {
                    bagIndex = moveCell(bagIndex, key, 4, 12);
                } else {
                    gridIndex = moveCell(gridIndex, key, gridColumns(), gridPage == 0 ? gridItemCount : 32);
                    gridScroll = scrollToCell(gridIndex, gridScroll, gridRows() * (cellSize + 1));
                }
                return;
            case -2:
            case -11:
            case -50:
                if (key == 35) {
                    gridFocus = gridFocus == 13 ? 14 : 13;
                    gridIndex = 0;
                } else if (gridFocus == 14) {
                    gridIndex = moveCell(gridIndex, key, gridColumns(), mode == -2 ? bagSize : 24);
                    bagScroll = scrollToCell(gridIndex, bagScroll, bagHeight());
                } else {
                    gridIndex = moveCell(gridIndex, key, gridColumns(), gridItemCount);
                    gridScroll = scrollToCell(gridIndex, gridScroll, gridRows() * (cellSize + 1));
                }
                return;
            case -19:
                if (key == 2 || key == 4) {
                    shopTab = (shopTab + (key == 2 ? 1 : 2)) % 3;
                    shopIndex = 0;
                } else if (key == 1 && shopIndex > 0) {
                    shopIndex--;
                } else if (key == 3 && shopIndex < 9) {
                    shopIndex++;
                }
                cursor = shopIndex;
                return;
            case -30:
                updateChat(key);
                return;
            case -44:
                if (mapNodes.size() > 0) {
                    if (key == 2 || key == 3) {
                        mapNodeIndex = (mapNodeIndex + 1) % mapNodes.size();
                    } else if (key == 4 || key == 1) {
                        mapNodeIndex = (mapNodeIndex + mapNodes.size() - 1) % mapNodes.size();
                    } else if (key == 8 || key == -6) {
                        GameManager.loadMode = 1;
                        GameManager.enterRoom(mapNodeIndex + 1);
                        return;
                    }
                    cursor = mapNodeIndex;
                    mapScrollX = (GameScreen.screenWidth >> 1) - nodeX((byte) mapNodeIndex);
                    mapScrollY = (GameScreen.screenHeight >> 1) - nodeY((byte) mapNodeIndex);
                }
                return;
            case -48:
                if (key == 2 || key == 4) {
                    rankTab = (rankTab + (key == 2 ? 1 : 2)) % 3;
                    return;
                }
                if (key == 1 || key == 3) {
                    Widget list = widgets[rankTab == 0 ? 34 : rankTab == 1 ? 43 : 15];
                    list.handleKey((byte) key, 1);
                    rankIndex = list.getIndex();
                }
                return;
            case -54:
            case -55:
                if (key == 2 || key == 4) {
                    if (mode == -54) {
                        GameScreen.changeGameSetting((byte) key);
                    } else {
                        GameScreen.changeSystemSetting((byte) key);
                    }
                } else if (key == 1 || key == 3) {
                    widgets[4].handleKey((byte) key, 1);
                    widgets[5].updateScrollBar();
                } else if (key == -6) {
                    if (mode == -54) {
                        GameScreen.applyGameSettings();
                        GameScreen.saveGameSettings();
                    } else {
                        GameScreen.applySystemSettings();
                        GameScreen.saveSystemSettings();
                    }
                    closeAll();
                }
                return;
            case -20:
                if (key == 2 || key == 4) {
                    refreshTab(activeIndex == 0 ? 2 : 1);
                } else if (key == 1 || key == 3) {
                    widgets[4].handleKey((byte) key, 1);
                    widgets[5].updateScrollBar();
                }
                return;
            case -9:
                if (key == 1 && petIndex > 0) {
                    petIndex--;
                } else if (key == 3 && petIndex < 2) {
                    petIndex++;
                }
                cursor = petIndex;
                return;
            case -28:
                if (taskNames != null) {
                    if (key == 1 && taskIndex > 0) {
                        taskIndex--;
                    } else if (key == 3 && taskIndex < taskNames.length - 1) {
                        taskIndex++;
                    }
                }
                return;
            case -49:
                if (key == 1 || key == 3) {
                    widgets[42].setVisible(true);
                    widgets[42].handleKey((byte) key, 1);
                }
                return;
            case -3:
                if (key == 1 || key == 3) {
                    if (helpMode == 1) {
                        widgets[4].handleKey((byte) key, 1);
                        widgets[5].updateScrollBar();
                        helpLines = GameUtil.wrapText(helpTexts[widgets[4].getIndex()], GameScreen.screenWidth - 20);
                    } else {
                        widgets[42].handleKey((byte) key, 1);
                    }
                }
                return;
            case -7:
            case -8:
                if (key == 1 || key == 3) {
                    widgets[19].handleKey((byte) key, 1);
                    if (mode == -8) {
                        forgeIndex = widgets[19].selected;
                    } else {
                        auctionIndex = widgets[19].selected;
                    }
                }
                return;
            case -4:
                if (key == 1 || key == 3) {
                    widgets[27].handleKey((byte) key, 1);
                    widgets[28].updateScrollBar();
                }
                return;
            case -45:
                updateAutoFight(key);
                return;
            case -31:
                if ((key == 1 || key == 4) && cursor > 0) {
                    cursor--;
                } else if ((key == 3 || key == 2) && cursor < countNonNull(GameManager.playerSlots[GameManager.selectedSlot].items) - 1) {
                    cursor++;
                } else if (key == -7 || key == -6 || key == 8) {
                    closeAll();
                }
                cellRow = cellColumn = cursor;
                return;
            case -56:
                if (skillMode == 1 && (key == 1 || key == 3)) {
                    widgets[4].handleKey((byte) key, 1);
                    widgets[5].updateScrollBar();
                }
                return;
            default:
                if (key == 1 || key == 3) {
                    widgets[4].handleKey((byte) key, 1);
                    widgets[5].updateScrollBar();
                }
                return;
        }
    }

    /** Number field of the threshold in potion row 0-3 (cells 16, 19, 22, 25). */
    private static NumberField thresholdField(int row) {
        switch (row) {
            case 0:
                return buttonAction3;
            case 1:
                return amountInputA;
            case 2:
                return amountInputB;
            default:
                return buttonAction6;
        }
    }

    /**
     * Keys of the auto-fight setup (-45). Cells 0-15 are the 16 hotkeys: fire adds or removes an
     * attack or skill hotkey in the auto-fight list. Cells 16-27 are 4 potion rows (HP, MP, HP,
     * MP) of 3 cells: threshold (number form, 30-100 %), potion (next bag item), on/off. The left
     * soft key keeps the setup and sends the skill list.
     */
    private static void updateAutoFight(int key) {
        switch (key) {
            case 1:
                equipCursor = equipCursor >= 16 ? (equipCursor - 16 >= 3 ? equipCursor - 3 : 8 + (equipCursor - 16) % 3) : equipCursor >= 8 ? equipCursor - 8 : equipCursor;
                break;
            case 3:
                equipCursor = equipCursor < 8 ? equipCursor + 8 : equipCursor < 16 ? 16 + (equipCursor - 8) % 3 : equipCursor + 3 <= 27 ? equipCursor + 3 : equipCursor;
                break;
            case 4:
                if (equipCursor > 0) {
                    equipCursor--;
                }
                break;
            case 2:
                if (equipCursor < 27) {
                    equipCursor++;
                }
                break;
            case 8:
                if (equipCursor < 16) {
                    Integer code = new Integer(Player.hotkeys[equipCursor]);
                    if (code.intValue() == 94 || code.intValue() >= 100) {
                        if (equippedSkills == null) {
                            equippedSkills = new Vector(4);
                        }
                        if (equippedSkills.contains(code)) {
                            equippedSkills.removeElement(code);
                        } else {
                            equippedSkills.addElement(code);
                        }
                    }
                } else {
                    int row = (equipCursor - 16) / 3;
                    switch ((equipCursor - 16) % 3) {
                        case 0:
                            cacheFlagA = equipCursor;
                            GameMidlet.showFormWithText((byte) 1, null, "30-100 %");
                            break;
                        case 1:
                            cachedBytes[row * 3 + 1] = (byte) nextBagItem(cachedBytes[row * 3 + 1]);
                            break;
                        default:
                            cachedBytes[row * 3 + 2] = (byte) (cachedBytes[row * 3 + 2] == 0 ? 1 : 0);
                            break;
                    }
                }
                break;
            case -6:
                if (equippedSkills != null && equippedSkills.size() > 0) {
                    skillKeys = new int[equippedSkills.size()];
                    for (int i = 0; i < skillKeys.length; i++) {
                        skillKeys[i] = ((Integer) equippedSkills.elementAt(i)).intValue();
                    }
                    GameMidlet.submitRecords();
                } else {
                    skillKeys = null;
                }
                GameUtil.saveRecord(GameMidlet.version, cachedBytes);
                closeAll();
                return;
            default:
                return;
        }
        cursor = equipCursor;
    }

    /** Index of the next bag item after index (wrapping), or index if the bag is empty. */
    private static int nextBagItem(int index) {
        Ability[] bag = GameManager.itemSlots[0];
        int limit = bag.length < maxItems ? bag.length : maxItems;
        for (int i = 1; i <= limit; i++) {
            if (bag[(index + i) % limit] != null) {
                return (index + i) % limit;
            }
        }
        return index;
    }

    /** Runs the chosen entry of a popup menu. */
    private static void selectEntry(int index) {
        switch (mode) {
            case -14:
                applyCommand(gameMenuIds[index]);
                return;
            case -27:
                switch (index) {
                    case 0:
                        applyCommand(-55);
                        return;
                    case 1:
                        applyCommand(-54);
                        return;
                    case 2:
                        applyCommand(-3);
                        return;
                    default:
                        // 3 goes back to the hero choice, 4 logs out, both after the exit countdown
                        closeAll();
                        GameManager.exitMode = (byte) (index == 3 ? 1 : 0);
                        GameManager.countdownActive = true;
                        return;
                }
            case -40:
                // "3 Личка": private chat with the target
                if (widgets[2].getSelectedItem().startsWith("3") && GameManager.playerSprite.target != null) {
                    chatTarget = GameManager.playerSprite.target.labelText;
                    cardNames[1] = chatTarget;
                    activeTab = 2;
                    closeAll();
                    GameMidlet.showFormWithText((byte) 19, null, tabNames[activeTab]);
                }
                return;
            default:
                closeAll();
                return;
        }
    }

    /**
     * Arrow keys move a cell index over a grid of count cells, columns wide; the shared cursor
     * follows.
     */
    private static int moveCell(int index, int key, int columns, int count) {
        switch (key) {
            case 1:
                if (index - columns >= 0) {
                    index -= columns;
                }
                break;
            case 3:
                if (index + columns < count) {
                    index += columns;
                }
                break;
            case 4:
                if (index > 0) {
                    index--;
                }
                break;
            case 2:
                if (index < count - 1) {
                    index++;
                }
                break;
            default:
                break;
        }
        cursor = index;
        return index;
    }

    /** The scroll that brings cell index into a grid view visible pixels high, scrolled by scroll. */
    private static int scrollToCell(int index, int scroll, int visible) {
        int y = index / gridColumns() * (cellSize + 1);
        if (y < scroll) {
            return y;
        } else if (y + cellSize + 1 > scroll + visible) {
            return y + cellSize + 1 - visible;
        }
        return scroll;
    }

    // ---------------------------------------------------------------- drawing

    /** Title of the full-screen menus. */
    private static String menuTitle() {
        switch (mode) {
            case -18:
            case -17:
                return gameMenu[0];
            case -56:
                return gameMenu[1];
            case -45:
                return gameMenu[10];
            case -20:
            case -28:
                return gameMenu[2];
            case -23:
                return gameMenu[3];
            case -24:
                return gameMenu[4];
            case -25:
            case -49:
                return clanName != null ? clanName : gameMenu[5];
            case -61:
            case -62:
                return gameMenu[6];
            case -44:
                return gameMenu[7];
            case -48:
                return gameMenu[8];
            case -30:
                return gameMenu[9];
            case -55:
                return systemMenu[0];
            case -54:
                return systemMenu[1];
            case -3:
                return systemMenu[2];
            case -4:
                return currentClan != null ? currentClan.text4 : "";
            default:
                return currentTitle != null ? currentTitle : "";
        }
    }

    /**
     * Draws the open menu over the world: popup lists and the NPC dialog over the map, every
     * other menu as a full-screen panel between the title bar and the bottom bar.
     */
    static void drawMenu(Graphics g) {
        int w = GameScreen.screenWidth;
        int h = GameScreen.screenHeight;
        dirty = false;
        g.setClip(0, 0, w, h);
        switch (mode) {
            case -14:
            case -27:
            case -32:
            case -34:
            case -40:
            case -51:
            case -52:
            case -58:
                widgets[2].paint(g);
                return;
            case -12:
            case -13:
                widgets[20].paint(g);
                widgets[32].paint(g);
                widgets[29].paint(g);
                widgets[30].paint(g);
                if (widgets[30].rowCount > widgets[30].visibleRows) {
                    widgets[17].paint(g);
                }
                drawBottomBar(g, "");
                return;
            case -31:
                drawLoot(g);
                return;
            default:
                break;
        }
        g.setColor(GameConfig.colorGray);
        g.fillRect(0, 0, w, h);
        drawTitleBar(g, menuTitle(), 0, 0, w);
        switch (mode) {
            case -18:
                drawEquipment(g, bagFocus == 11);
                Widget.drawTabs(g, 3, 3, 128, infoTabs, columnCount);
                widgets[27].paint(g);
                widgets[28].paint(g);
                break;
            case -17:
                drawEquipment(g, bagGridFocus == 44);
                Widget.drawTabs(g, 2, 3, 143 - GameUtil.lineHeight - 4, bagTabs, gridPage);
                drawItemGrid(g, GameManager.itemSlots[gridPage], 143, gridScroll, gridPage == 0 ? gridItemCount : 32, bagGridFocus == 46);
                break;
            case -2:
            case -11:
            case -50:
                drawItemGrid(g, GameManager.itemSlots[0], 30, bagScroll, mode == -2 ? bagSize : 24, gridFocus == 14);
                drawItemGrid(g, shopItems, 143, gridScroll, gridItemCount, gridFocus == 13);
                break;
            case -19:
                drawShop(g);
                break;
            case -9:
                // the pets, one 30-px row each above the bottom bar
                for (int i = 0; Player.petList != null && i < Player.petList.length && i < 3; i++) {
                    if (Player.petList[i] != null) {
                        g.setColor(i == petIndex ? 16065058 : Widget.buttonColor);
                        g.fillRect(9, h - 122 + i * 30, 30, 28);
                        GameUtil.drawOutlinedString(g, 0xffffff, 0, Player.petList[i].toString(), 45, h - 122 + i * 30 + 6, Graphics.TOP | Graphics.LEFT);
                    }
                }
                break;
            case -30:
                drawChat(g);
                break;
            case -44:
                drawWorldMap(g);
                break;
            case -48:
                Widget.drawTabs(g, 3, 3, 26, rankTabs, rankTab);
                widgets[rankTab == 0 ? 34 : rankTab == 1 ? 43 : 15].paint(g);
                break;
            case -20:
                Widget.drawTabs(g, 2, 3, 28, questTabs, activeIndex);
                widgets[4].paint(g);
                widgets[5].paint(g);
                ItemInfo quest = findByName(widgets[4].items == null || widgets[4].items.length == 0 ? null
                        : widgets[4].items[widgets[4].getIndex() << 1], (byte) activeIndex);
                if (quest != null) {
                    drawLines(g, quest.options, widgets[4].top + widgets[4].getHeight() + 4);
                }
                break;
            case -28:
                if (taskNames != null) {
                    for (int i = 0; i < taskNames.length; i++) {
                        if (i == taskIndex) {
                            g.setColor(9133852);
                            g.fillRect(4, 30 + i * GameUtil.lineHeight, w - 8, GameUtil.lineHeight);
                        }
                        GameUtil.drawColoredText(g, 0xffffff, taskNames[i], 8, 30 + i * GameUtil.lineHeight, Graphics.TOP | Graphics.LEFT);
                    }
                }
                break;
            case -49:
            case -25:
                drawLines(g, clanNotes, 30);
                if (mode == -49) {
                    widgets[42].paint(g);
                } else {
                    widgets[4].paint(g);
                    widgets[5].paint(g);
                }
                break;
            case -3:
                if (helpMode == 1) {
                    widgets[4].paint(g);
                    widgets[5].paint(g);
                    drawLines(g, helpLines, h - 30 - 4 * GameUtil.lineHeight);
                } else {
                    drawLines(g, infoLines, 30);
                    widgets[42].paint(g);
                }
                break;
            case -4:
                widgets[27].paint(g);
                widgets[28].paint(g);
                if (currentClan != null && currentClan.player != null) {
                    currentClan.player.draw(GameManager.scratchCanvas, w >> 1, 115);
                }
                break;
            case -7:
            case -8:
                widgets[19].paint(g);
                if (selectedItem != null) {
                    Widget.drawTooltip(g, selectedItem, w >> 1, 30);
                }
                break;
            case -45:
                drawAutoFight(g);
                break;
            case -56:
                if (skillMode == 1) {
                    widgets[4].paint(g);
                    widgets[5].paint(g);
                } else {
                    widgets[19].paint(g);
                }
                break;
            default:
                if (widgets[4].items != null) {
                    widgets[4].paint(g);
                    widgets[5].paint(g);
                }
                break;
        }
        drawBottomBar(g, hintText);
    }

    /** The auto-fight setup: the 16 hotkeys, then the 4 potion rows (see updateAutoFight). */
    private static void drawAutoFight(Graphics g) {
        int left = (GameScreen.screenWidth >> 1) - 110;
        for (int i = 0; i < 16; i++) {
            int x = left + (i & 7) * cellSize;
            int y = 56 + (i >> 3) * cellSize;
            int code = Player.hotkeys[i];
            g.setColor(equippedSkills != null && equippedSkills.contains(new Integer(code)) ? 16065058 : Widget.buttonColor);
            g.fillRect(x + 1, y + 1, cellSize - 2, cellSize - 2);
            if (code >= 100) {
                GameUtil.drawSkillIcon(g, x + 2, y + 2, code - 100);
            } else if (code == 94) {
                GameUtil.drawOutlinedString(g, 0xffffff, 0, "A", x + (cellSize >> 1), y + 4, Graphics.TOP | Graphics.HCENTER);
            }
            if (i == equipCursor) {
                g.setColor(0xffff00);
                g.drawRect(x, y, cellSize, cellSize);
            }
        }
        for (int row = 0; row < 4; row++) {
            int y = 66 + (2 + row) * cellSize;
            GameUtil.drawOutlinedString(g, 0xffffff, 0, Ability.itemLabels[row % 2 == 0 ? 19 : 20], 10, y + 4, Graphics.TOP | Graphics.LEFT);
            for (int col = 0; col < 3; col++) {
                int x = (GameScreen.screenWidth >> 1) + 35 + col * cellSize;
                int cell = 16 + row * 3 + col;
                if (col == 0) {
                    GameUtil.drawOutlinedString(g, 0xffffff, 0, GameUtil.concatTrimmed(String.valueOf(cachedBytes[row * 3]), "%"), x + 2, y + 4, Graphics.TOP | Graphics.LEFT);
                } else if (col == 1) {
                    Ability item = GameManager.itemSlots[0][cachedBytes[row * 3 + 1]];
                    if (item != null) {
                        GameUtil.drawItemIcon(g, x + 2, y + 2, item.rating);
                    }
                } else {
                    Widget.drawCheckBox(g, x + 5, y + 5, cachedBytes[row * 3 + 2]);
                }
                if (cell == equipCursor) {
                    g.setColor(0xffff00);
                    g.drawRect(x, y, cellSize, cellSize);
                }
            }
        }
    }

    /** The 12 equipment slots (GameManager.itemSlots[3], placed by their width) at (3, 30). */
    private static void drawEquipment(Graphics g, boolean focused) {
        buyScroll = 0;
        widgets[12].setGrid(3, 30, 4, 3, 12);
        widgets[12].drawGrid(g, GameManager.itemSlots[3]);
        if (focused) {
            widgets[12].selectCell(12, bagIndex);
            widgets[12].drawGridCursor(g, GameManager.itemSlots[3]);
        }
    }

    /**
     * A grid of count cells gridColumns() wide from y = top, scrolled up by scroll pixels and cut
     * to its area; the cursor sits on gridIndex when the grid has the focus.
     */
    private static void drawItemGrid(Graphics g, Ability[] items, int top, int scroll, int count, boolean focused) {
        if (items == null) {
            return;
        }
        scrollPixels = scroll;
        widgets[11].setGrid(3, top, gridColumns(), GameUtil.ceilDiv(count, gridColumns()), count < items.length ? count : items.length);
        g.setClip(0, top, GameScreen.screenWidth, top == 30 ? bagHeight() : GameScreen.screenHeight - 30 - top);
        widgets[11].drawGrid(g, items);
        if (focused) {
            widgets[11].selectCell(11, gridIndex);
            widgets[11].drawGridCursor(g, items);
        }
        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    }

    /**
     * The shop (-19): tab 0 shows ten goods in three columns (5, 4 and 1 rows, 43 px apart) with
     * their prices, tab 1 the pets and tab 2 the special goods in a row of 30-px cells.
     */
    private static void drawShop(Graphics g) {
        int w = GameScreen.screenWidth;
        int h = GameScreen.screenHeight;
        Widget.drawTabs(g, 3, 3, 30, shopTabs, shopTab);
        if (shopTab == 0) {
            for (int i = 0; shopNames != null && i < shopNames.length && i < 10; i++) {
                int x = i < 5 ? (w >> 1) - 80 : i < 9 ? (w >> 1) - 20 : (w >> 1) + 40;
                int y = i < 5 ? (h >> 1) - 90 + i * 43 : i < 9 ? (h >> 1) - 47 + (i - 5) * 43 : (h >> 1) - 47;
                g.setColor(i == shopIndex ? 16065058 : Widget.buttonColor);
                g.fillRect(x, y, cellSize, cellSize);
                GameUtil.drawOutlinedString(g, 0xffffff, 0, shopNames[i], x + (cellSize >> 1), y + cellSize, Graphics.TOP | Graphics.HCENTER);
                if (shopPrices != null && i < shopPrices.length) {
                    GameUtil.drawOutlinedString(g, 0xffff00, 0, String.valueOf(shopPrices[i]), x + (cellSize >> 1), y + 2, Graphics.TOP | Graphics.HCENTER);
                }
            }
        } else {
            Object[] goods = shopTab == 1 ? (Object[]) Player.petList : shopItems;
            for (int i = 0; goods != null && i < goods.length; i++) {
                if (goods[i] == null) {
                    continue;
                }
                g.setColor(i == shopIndex ? 16065058 : Widget.buttonColor);
                g.fillRect(12 + i * 30, 60, 28, 28);
                if (goods[i] instanceof Ability) {
                    GameUtil.drawItemIcon(g, 15 + i * 30, 63, ((Ability) goods[i]).rating);
                } else {
                    GameUtil.drawOutlinedString(g, 0xffffff, 0, goods[i].toString(), 26 + i * 30, 90, Graphics.TOP | Graphics.HCENTER);
                }
            }
        }
    }

    private static String[] infoTabs = {"1", "2", "3"};
    private static String[] bagTabs = {"1", "2"};
    private static String[] questTabs = {"\u041f\u0440\u0438\u043d\u044f\u0442\u043e", "\u041c\u043e\u0436\u043d\u043e"};
    private static String[] shopTabs = {"\u0422\u043e\u0432\u0430\u0440", "\u0421\u043f\u0443\u0442\u043d\u0438\u043a", "\u0421\u043b\u0438\u0442\u043e\u043a"};
    private static String[] rankTabs = {"\u0420\u0435\u0439\u0442\u0438\u043d\u0433", "\u0417\u043e\u043b\u043e\u0442\u043e", "\u0410\u0442\u0430\u043a\u0430"};

    private static void drawLines(Graphics g, String[] lines, int y) {
        if (lines == null) {
            return;
        }
        for (int i = 0; i < lines.length; i++) {
            GameUtil.drawColoredText(g, 0xffffff, lines[i], 10, y + i * GameUtil.lineHeight, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * The loot panel (widget 9) with the items of the touched trigger: a column of 27-px rows to
     * pick from (cellMenuMode 21), or a row of 27-px cells with the need and pass keys (widgets
     * 21 and 22) while the server asks for a roll (22).
     */
    private static void drawLoot(Graphics g) {
        CollisionTrigger trigger = GameManager.playerSlots[GameManager.selectedSlot];
        int count = trigger == null ? 0 : countNonNull(trigger.items);
        if (cellMenuMode != 22) {
            widgets[9].setHeight(count * 27 + 4);
        }
        widgets[9].paint(g);
        for (int i = 0; i < count; i++) {
            int x = cellMenuMode == 22 ? widgets[9].left + i * 27 : widgets[9].left;
            int y = cellMenuMode == 22 ? widgets[9].top : widgets[9].top + i * 27;
            if (i == cursor) {
                g.setColor(9133852);
                g.fillRect(x + 1, y + 1, cellMenuMode == 22 ? 26 : widgets[9].getWidth() - 2, 26);
            }
            GameUtil.drawItemIcon(g, x + 3, y + 3, trigger.items[i].rating);
            if (cellMenuMode != 22) {
                GameUtil.drawOutlinedString(g, 0xffffff, 0, trigger.items[i].label, x + 30, y + 6, Graphics.TOP | Graphics.LEFT);
            }
        }
        if (cellMenuMode == 22) {
            widgets[21].paint(g);
            widgets[22].paint(g);
        }
    }

    /** Nodes of the current world map, centred on the chosen one, which scrolls into view. */
    private static void drawWorldMap(Graphics g) {
        mapOffsetX += (mapScrollX - mapOffsetX) / 2;
        mapOffsetY += (mapScrollY - mapOffsetY) / 2;
        g.setClip(0, 28, GameScreen.screenWidth, GameScreen.screenHeight - 58);
        for (int i = 0; i < mapNodes.size(); i++) {
            int x = nodeX((byte) i) + mapOffsetX;
            int y = nodeY((byte) i) + mapOffsetY;
            g.setColor(i == mapNodeIndex ? 16065058 : Widget.buttonColor);
            g.fillRoundRect(x - 20, y - 10, 50, 36, 5, 5);
            g.setColor(GameConfig.colorLightYellow);
            g.drawRoundRect(x - 20, y - 10, 50, 36, 5, 5);
            GameUtil.drawOutlinedString(g, 0xffffff, 0, (String) mapNodes.elementAt(i), x + 5, y + 2, Graphics.TOP | Graphics.HCENTER);
        }
        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    }

    /** Title bar across w pixels at (x, y) with the text centred. */
    static void drawTitleBar(Graphics g, String title, int x, int y, int w) {
        g.setColor(GameConfig.colorBrown);
        g.fillRect(x, y, w, 25);
        g.setColor(GameConfig.colorLightYellow);
        g.drawLine(x, y + 25, x + w, y + 25);
        // titles may carry colour codes (server names): drawn from the left of the centred width
        GameUtil.drawColoredText(g, 0xffffff, title, x + ((w - GameUtil.smallFont.stringWidth(title)) >> 1),
                y + ((25 - GameUtil.lineHeight) >> 1), Graphics.TOP | Graphics.LEFT);
    }

    /**
     * One tooltip line of an item attribute pair (key, value): the key names a label of
     * Ability.itemLabels (0-99) or Ability.effectLabels (100-199).
     */
    static void drawTitleBar(Graphics g, String[] pair, int x, int y, int count) {
        int key = Integer.parseInt(pair[0]);
        String label = key < 100 ? Ability.itemLabels[key] : key < 200 ? Ability.effectLabels[key - 100] : "";
        GameUtil.drawColoredText(g, 0xffffff, GameUtil.concatTrimmed(label, ":", pair[1]), x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Bottom bar of the pre-game screens and menus: the soft keys (widgets 0 and 1) at the two
     * corners and the hint between them.
     */
    static void drawBottomBar(Graphics g, String hint) {
        int w = GameScreen.screenWidth;
        int h = GameScreen.screenHeight;
        g.setClip(0, 0, w, h);
        g.setColor(GameConfig.colorBrown);
        g.fillRect(0, h - 30, w, 30);
        g.setColor(GameConfig.colorLightYellow);
        g.drawLine(0, h - 30, w, h - 30);
        widgets[0].setPosition(2, h - widgets[0].getHeight() - 3);
        widgets[1].setPosition(w - widgets[1].getWidth() - 2, h - widgets[1].getHeight() - 3);
        widgets[0].paint(g);
        widgets[1].paint(g);
        if (hint != null) {
            GameUtil.drawOutlinedString(g, 0xffffff, 0, hint, w >> 1, h - 15 - (GameUtil.lineHeight >> 1), Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * The world's bottom bar: the 8 hotkeys of the current page with their skill, item or menu
     * icons, and the page key ('*') after them.
     */
    static void drawBottomBar(Graphics g) {
        int w = GameScreen.screenWidth;
        int h = GameScreen.screenHeight;
        int barHeight = GameScreen.bottomBarHeight;
        int cell = (w - 32) >> 3;
        g.setClip(0, 0, w, h);
        g.setColor(GameConfig.colorBrown);
        g.fillRect(0, h - barHeight, w, barHeight);
        for (int i = 0; i < 8; i++) {
            int x = i * cell;
            int code = Player.hotkeys[i + (Player.hotkeyPage << 3)];
            g.setColor(GameConfig.colorLightYellow);
            g.drawRect(x + 1, h - barHeight + 2, cell - 2, barHeight - 5);
            int iconX = x + ((cell - 22) >> 1);
            int iconY = h - barHeight + ((barHeight - 22) >> 1);
            if (code >= 100) {
                GameUtil.drawSkillIcon(g, iconX, iconY, code - 100);
            } else if (code > 0 && code != 94) {
                Ability item = ScriptParser.findEntry(Integer.toString(code), 2);
                if (item != null) {
                    GameUtil.drawItemIcon(g, iconX, iconY, item.rating);
                    GameUtil.drawNumber(g, item.weight, iconX, iconY, 0);
                }
            } else if (code == 94 || code < -1) {
                GameUtil.drawOutlinedString(g, 0xffffff, 0, code == 94 ? "\u0410\u0442\u0430\u043a\u0430" : "\u041c\u0435\u043d\u044e",
                        x + (cell >> 1), iconY + 4, Graphics.TOP | Graphics.HCENTER);
            }
            GameUtil.drawOutlinedString(g, 0xffff00, 0, String.valueOf(i + 1), x + 3, h - barHeight + 2, Graphics.TOP | Graphics.LEFT);
        }
        GameUtil.drawOutlinedString(g, 0xffffff, 0, GameUtil.concatTrimmed("*", String.valueOf(Player.hotkeyPage + 1)),
                (cell << 3) + 16, h - (barHeight >> 1) - (GameUtil.lineHeight >> 1), Graphics.TOP | Graphics.HCENTER);
    }

    /** The loading screen's bar (widget 8), which animates on its own. */
    static void drawOverlay(Graphics g) {
        widgets[8].paint(g);
    }

    /**
     * A small map of the current room at (x, y): the room scaled into a 36x28 box, with the
     * view as a frame and the player as a dot.
     */
    static void drawMiniMap(Graphics g, int x, int y, int anchor) {
        int boxW = 36;
        int boxH = 28;
        if (GameManager.mapWidthPx <= 0 || GameManager.mapPixelH <= 0 || GameManager.playerSprite == null) {
            return;
        }
        GameUtil.fillBackground(x, y, boxW, boxH, g);
        g.setColor(GameConfig.colorLightYellow);
        g.drawRect(x, y, boxW, boxH);
        g.drawRect(x + GameManager.viewLeft * boxW / GameManager.mapWidthPx, y + GameManager.viewTop * boxH / GameManager.mapPixelH,
                GameScreen.screenWidth * boxW / GameManager.mapWidthPx, GameScreen.viewHeight * boxH / GameManager.mapPixelH);
        g.setColor(0xff0000);
        g.fillRect(x + GameManager.playerSprite.getX() * boxW / GameManager.mapWidthPx - 1,
                y + GameManager.playerSprite.getY() * boxH / GameManager.mapPixelH - 1, 3, 3);
    }

    /** Frame of a party member's HP and MP bars: frames[6] and its mirror side by side. */
    static void drawHpFrame(Graphics g, int x, int y, int anchor) {
        g.drawImage(frames[6], x, y, anchor);
        g.drawRegion(frames[6], 0, 0, frames[6].getWidth(), frames[6].getHeight(), 2, x + frames[6].getWidth(), y, anchor);
    }

    /** Icons of the effects on the player, in a row under the top HUD line. */
    static void drawEffects(Graphics g) {
        int x = 2;
        for (int i = 0; i < effectsA.length; i++) {
            if (effectsA[i] != null) {
                GameUtil.drawItemIcon(g, x, 22, effectsA[i].rating);
                x += 24;
            }
        }
    }

    // ---------------------------------------------------------------- chat

    /** Lines of the chat page between y = 55 and the bottom bar. */
    private static int chatPageLines() {
        return (GameScreen.screenHeight - 88) / GameUtil.lineHeight;
    }

    /**
     * Rebuilds the open tab's view, newest entry first: each entry wrapped to the screen width (a
     * line carries its sender's name already). entryStarts holds the first view line of each entry.
     */
    static void buildReversedLines() {
        String[] entries = cardLabels[activeTab];
        int count = countNonNull(entries);
        Vector lines = new Vector();
        entryStarts = new int[count + 1];
        for (int i = 0; i < count; i++) {
            int entry = count - 1 - i;
            entryStarts[i] = lines.size();
            String[] wrapped = GameUtil.wrapColoredText(entries[entry], GameScreen.screenWidth - 15);
            for (int j = 0; wrapped != null && j < wrapped.length; j++) {
                lines.addElement(wrapped[j]);
            }
        }
        entryStarts[count] = lines.size();
        chatView = new String[lines.size()];
        lines.copyInto(chatView);
    }

    /** The chat lines over the map: the newest entries of the combined list, newest last. */
    static void buildDescLines() {
        int count = countNonNull(cardLabels[6]);
        for (int i = chatLog.length - 1, j = count - 1; i >= 0; i--, j--) {
            chatLog[i] = j >= 0 ? cardLabels[6][j] : null;
        }
        buildReversedLines();
    }

    /** Number of chat lines over the map; none while the chat line setting (6) is off. */
    static int visibleChatLines() {
        if (GameScreen.gameSettings[6] != 0) {
            return 0;
        }
        return countNonNull(chatLog);
    }

    /** Lines taken by the selected chat entry (coins) in the open tab's view. */
    static int getSelectedItemLength() {
        if (entryStarts == null || coins >= entryStarts.length - 1) {
            return 0;
        }
        return entryStarts[coins + 1] - entryStarts[coins];
    }

    /** Shows the chat tab activeTab from its newest entry. */
    static void refreshTab() {
        coins = 0;
        pageIndex = 0;
        lineOffset = 0;
        buildReversedLines();
    }

    /**
     * Refills the quest menu's list (-20, widget 4): tab 1 the quests taken (GameManager.items),
     * tab 2 the second quest list (GameManager.bagSlots); each row shows the title and the state.
     */
    static void refreshTab(int tab) {
        activeIndex = tab - 1;
        ItemInfo[] list = tab == 1 ? GameManager.items : GameManager.bagSlots;
        int count = countNonNull(list);
        String[] rows = new String[count << 1];
        for (int i = 0; i < count; i++) {
            rows[i << 1] = list[i].title;
            rows[(i << 1) + 1] = list[i].status;
        }
        showTable(2, rows);
        widgets[4].top = 52;
        widgets[4].setHeight((GameScreen.screenHeight - 82) >> 1);
        widgets[5].top = 54;
        widgets[5].setHeight(widgets[4].getHeight());
        widgets[5].updateScrollBar();
    }

    /**
     * Moves the chat selection by key (1 up, 3 down; 2 after a new entry arrived) and scrolls the
     * view so the selected entry stays on the page.
     */
    static void updateScrollBar(byte key) {
        int count = entryStarts == null ? 0 : entryStarts.length - 1;
        if (key == 1 && coins > 0) {
            coins--;
        } else if (key == 3 && coins < count - 1) {
            coins++;
        }
        if (count == 0) {
            pageIndex = 0;
            lineOffset = 0;
            return;
        }
        if (coins > count - 1) {
            coins = count - 1;
        }
        int start = entryStarts[coins];
        int length = getSelectedItemLength();
        if (start < pageIndex) {
            pageIndex = start;
        } else if (start + length > pageIndex + chatPageLines()) {
            pageIndex = start + length - chatPageLines();
        }
        lineOffset = start - pageIndex;
    }

    /** Keys of the chat menu (-30). */
    private static void updateChat(int key) {
        switch (socialState) {
            case 64:
                // face picker: 18 faces written as "@A".."@R" into the message
                if (key == 4 && iconIndex > 0) {
                    iconIndex--;
                } else if (key == 2 && iconIndex < 17) {
                    iconIndex++;
                } else if (key == 8 || key == -6) {
                    cardNames[0] = GameUtil.concatTrimmed(cardNames[0] == null ? "" : cardNames[0], "@",
                            String.valueOf((char) ('A' + iconIndex)));
                    socialState = 61;
                    GameMidlet.showFormWithText((byte) 19, null, tabNames[activeTab]);
                } else if (key == -7) {
                    socialState = 61;
                }
                return;
            default:
                switch (key) {
                    case 2:
                    case 4:
                        activeTab = (activeTab + (key == 2 ? 1 : tabNames.length - 1)) % tabNames.length;
                        refreshTab();
                        return;
                    case 1:
                    case 3:
                        updateScrollBar((byte) key);
                        return;
                    case 8:
                    case -6:
                        if (entryStarts != null && coins < entryStarts.length - 1 && cardHints[activeTab][countNonNull(cardLabels[activeTab]) - 1 - coins] != null) {
                            chatTarget = cardHints[activeTab][countNonNull(cardLabels[activeTab]) - 1 - coins];
                        }
                        GameMidlet.showFormWithText((byte) 19, null, tabNames[activeTab]);
                        return;
                    case 48:
                        GameMidlet.showFormWithText((byte) 19, null, tabNames[activeTab]);
                        return;
                    case -7:
                        closeAll();
                        return;
                    default:
                        return;
                }
        }
    }

    /** The chat page: tabs, then the open tab's lines with the selected entry highlighted. */
    private static void drawChat(Graphics g) {
        int w = GameScreen.screenWidth;
        byte lineH = GameUtil.lineHeight;
        int tabWidth = w / tabNames.length;
        for (int i = 0; i < tabNames.length; i++) {
            g.setColor(i == activeTab ? 7609871 : 4670524);
            g.fillRect(i * tabWidth + 1, 30, tabWidth - 2, lineH);
            GameUtil.drawOutlinedString(g, 0xffffff, 0, tabNames[i].substring(0, 2), i * tabWidth + (tabWidth >> 1), 30, Graphics.TOP | Graphics.HCENTER);
        }
        if (socialState == 64) {
            int columns = (w - 20) / 26;
            for (int i = 0; i < 18; i++) {
                if (i == iconIndex) {
                    g.setColor(16065058);
                    g.fillRect(20 + i % columns * 26 - 2, 55 + i / columns * 26 - 2, 20, 20);
                }
                GameUtil.drawFace(g, 20 + i % columns * 26, 55 + i / columns * 26, i);
            }
            return;
        }
        if (chatView == null) {
            return;
        }
        int page = chatPageLines();
        if (getSelectedItemLength() > 0) {
            g.setColor(9133852);
            g.fillRect(4, 55 + lineOffset * lineH, w - 8, getSelectedItemLength() * lineH);
        }
        for (int i = 0; i < page && pageIndex + i < chatView.length; i++) {
            GameUtil.drawColoredText(g, 0xffffff, chatView[pageIndex + i], 8, 55 + i * lineH, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * The chat form's "show" command: the bag (-17) opens for picking up to three items whose
     * names go with the message (itemNames2); pendingAction 65 marks the picking.
     */
    static void showMainMenu() {
        applyCommand(-17);
        isMenuOpen = true;
    }

    /** Every 100 frames the oldest chat line over the map goes away. */
    static void cleanChat() {
        for (int i = 0; i < chatLog.length; i++) {
            if (chatLog[i] != null) {
                chatLog[i] = null;
                return;
            }
        }
    }

    /** Every 100 frames the oldest system notice (channel 5) goes away. */
    static void cleanNotices() {
        if (cardLabels[5][0] != null) {
            cardLabels[5][0] = null;
            cardHints[5][0] = null;
            cardCosts[5][0] = null;
            GameUtil.compactObjects(cardLabels[5]);
            GameUtil.compactObjects(cardHints[5]);
            GameUtil.compactObjects(cardCosts[5]);
        }
    }

    /** A map change clears the chat lines over the map. */
    static void clearMessages() {
        for (int i = 0; i < chatLog.length; i++) {
            chatLog[i] = null;
        }
    }

    // ---------------------------------------------------------------- session

    /** Entering the world: the interface starts clean, with the chat lines over the map empty. */
    static void initHud() {
        reset();
        clearMessages();
    }

    /** A map finished loading: menus are closed and the soft keys read menu and back. */
    static void resetHud() {
        reset();
        widgets[0].setText("\u041c\u0435\u043d\u044e");
        widgets[1].setText("\u041d\u0430\u0437\u0430\u0434");
    }

    /** The hero slots were dropped: the slot menu and the chosen hero's sprite go too. */
    static void clearSlots() {
        activeForm = null;
        cursor = 0;
        widgets[3].setItems(menuItems);
        widgets[3].selected = 0;
    }

    /** Leaving the world: the item, effect, skill and chat data of the menus are dropped. */
    static void clearInventory() {
        bagItems = new Ability[8];
        bagItems2 = null;
        bagItems3 = null;
        effectsA = new Ability[16];
        effectTimers = new CooldownTimer[16];
        slotItems = null;
        dragItem = null;
        dragMosaic = null;
        equipSlots = null;
        equippedSkills = null;
        currentClan = null;
        activeFighter = null;
        for (int i = 0; i < cardLabels.length; i++) {
            cardLabels[i] = new String[cardLabels[i].length];
            cardHints[i] = new String[cardHints[i].length];
            cardCosts[i] = new String[cardCosts[i].length];
        }
        chatView = null;
        entryStarts = null;
        clearMessages();
    }

    /**
     * Keys on the message overlay, after GameScreen closed it: the code that came with the
     * message says what follows. 6 (client out of date) opens the download page on the left
     * soft key or fire; 3 (no password) opens the login form; 57 (delete the hero?) sends the
     * deletion on the left soft key or fire.
     */
    static void handleKey(byte key, int code) {
        switch (code) {
            case 6:
                if (key == -6 || key == 8) {
                    GameMidlet.instance.openUrl(NetworkClient.serverUrl);
                }
                break;
            case 3:
                GameMidlet.showFormWithText((byte) 17, null, "\u0412\u043e\u0439\u0442\u0438 \u0432 \u043a\u0430\u0447\u0435\u0441\u0442\u0432\u0435");
                break;
            case 57:
                // "delete the hero?" confirmed: the account server deletes the chosen hero (login type 3)
                if (key == -6 || key == 8) {
                    GameScreen.openSelectedBattle();
                }
                break;
            default:
                break;
        }
        GameScreen.errorCode = -1;
    }

    // ---------------------------------------------------------------- info tables

    /**
     * Fills actionLabels, the label/value rows of the info table under the bag: page 0 the
     * hero's values, page 1 the equipped items, page 2 the effects on the hero.
     */
    static void loadInfoLines(int page) {
        Vector rows = new Vector();
        Actor hero = GameManager.playerSprite;
        switch (page) {
            case 0:
                if (hero != null) {
                    addRow(rows, Ability.itemLabels[2], hero.labelText);
                    addRow(rows, "\u0423\u0440", String.valueOf(hero.level));
                    addRow(rows, Ability.itemLabels[19], GameUtil.concatTrimmed(String.valueOf(hero.currentHp), "/", String.valueOf(hero.maxHp)));
                    addRow(rows, Ability.itemLabels[20], String.valueOf(hero.shieldPoints));
                    addRow(rows, Ability.itemLabels[17], String.valueOf(hero.experience));
                }
                break;
            case 1:
                for (int i = 0; i < GameManager.itemSlots[3].length; i++) {
                    if (GameManager.itemSlots[3][i] != null) {
                        addRow(rows, String.valueOf(i + 1), GameManager.itemSlots[3][i].label);
                    }
                }
                break;
            default:
                for (int i = 0; i < effectsA.length; i++) {
                    if (effectsA[i] != null) {
                        addRow(rows, effectsA[i].label, String.valueOf(effectsA[i].count));
                    }
                }
                break;
        }
        actionLabels = new String[rows.size()];
        rows.copyInto(actionLabels);
    }

    private static void addRow(Vector rows, String label, String value) {
        rows.addElement(label);
        rows.addElement(value == null ? "" : value);
    }

    /** The skill list of menu -56: each skill with the text last received for it. */
    static void buildOpenedList() {
        if (itemNames3 == null) {
            return;
        }
        String[] rows = new String[itemNames3.length << 1];
        for (int i = 0; i < itemNames3.length; i++) {
            rows[i << 1] = itemNames3[i];
            rows[(i << 1) + 1] = itemLines != null && itemLines[i] != null ? itemLines[i] : "";
        }
        showTable(2, rows);
    }

    /** The attribute lines of the item picked for the forge, shown beside the item list. */
    static void buildBonusLines() {
        if (selectedItem == null) {
            infoLines = null;
            return;
        }
        infoLines = new String[selectedItem.pairs.length];
        for (int i = 0; i < selectedItem.pairs.length; i++) {
            int key = Integer.parseInt(selectedItem.pairs[i][0]);
            infoLines[i] = GameUtil.concatTrimmed(key < 100 ? Ability.itemLabels[key] : key < 200 ? Ability.effectLabels[key - 100] : "",
                    ":", selectedItem.pairs[i][1]);
        }
    }

    /** The list of entries (commandLabels) the server sent: shown as popup menu -58. */
    static void checkCopies() {
        applyCommand(-58);
    }

    // forge modes 6-10 (the server's "MO" values): the forge starts empty with the whole bag
    static void initMenuOne() {
        initForge(6);
    }

    static void initMenuTwo() {
        initForge(7);
    }

    static void initMenuThree() {
        initForge(8);
    }

    static void initMenuFour() {
        initForge(10);
    }

    static void initMenuFive() {
        initForge(9);
    }

    private static void initForge(int value) {
        forgeMode = value;
        bagItems2 = buildItemsOfTypes(new int[]{1, 2, 3, 6, 7, 8, 9, 10});
        selectedItem = null;
        dragItem = null;
        dragMosaic = null;
        itemLabels = new String[4];
        slotItems = new Ability[4];
        scrollOffset2 = 0;
        forgeFocus = 131;
    }

    // ---------------------------------------------------------------- server dialogs

    /**
     * Queues a server dialog (title, text in url, face id in text, option labels and codes); the
     * first one is shown at once in widgets 35 and 36.
     */
    static void enqueueMessage(ServerConfig config) {
        messageQueue.addElement(config);
        if (npcDialog == null) {
            showNextMessage();
        }
    }

    private static void showNextMessage() {
        if (messageQueue.isEmpty()) {
            npcDialog = null;
            GameManager.dialogOpen = false;
            GameManager.targetingMode = false;
            return;
        }
        npcDialog = (ServerConfig) messageQueue.elementAt(0);
        messageQueue.removeElementAt(0);
        widgets[35].setLines(GameUtil.wrapText(npcDialog.url == null ? "" : npcDialog.url, widgets[35].getWidth() - 20));
        widgets[36].setItems(npcDialog.names);
        widgets[36].selected = 0;
        widgets[36].rowOffset = 0;
        GameManager.dialogOpen = true;
        GameManager.targetingMode = true;
    }

    /**
     * Keys of the server dialog shown while GameManager.dialogOpen: up and down pick an option;
     * fire on "goon" pages the text, on any other option closes the dialog and shows the next.
     */
    public final void update() {
        int key = GameScreen.pendingAction;
        if (key == -1 || npcDialog == null) {
            return;
        }
        GameScreen.pendingAction = -1;
        if (key == 1 || key == 3) {
            widgets[36].handleKey((byte) key, 1);
        } else if (key == 8 || key == -6) {
            if (npcDialog.values != null && "goon".equals(npcDialog.values[widgets[36].getIndex()])
                    && widgets[35].selected + widgets[35].visibleRows < widgets[35].rowCount) {
                widgets[35].handleKey((byte) 3, widgets[35].visibleRows);
                return;
            }
            showNextMessage();
        } else if (key == -7) {
            showNextMessage();
        }
    }

    /** Draws the server dialog: frame, title, face, text and options. */
    public final void paint(Graphics g) {
        if (npcDialog == null) {
            return;
        }
        int top = widgets[35].top - 20;
        GameUtil.fillBackground(5, top, GameScreen.screenWidth - 10, widgets[36].top + widgets[36].getHeight() - top + 5, g);
        if (npcDialog.text != null && npcDialog.text.length() > 0) {
            GameUtil.drawFace(g, 10, top + 2, Integer.parseInt(npcDialog.text));
        }
        GameUtil.drawOutlinedString(g, 0xffff00, 0, npcDialog.title, 30, top + 2, Graphics.TOP | Graphics.LEFT);
        widgets[35].paint(g);
        widgets[36].paint(g);
    }
}
