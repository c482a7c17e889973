/*
 * Builds, lays out and paints one on-screen element whose drawing and key handling depend on the
 * kind given to the constructor. The kinds are a bordered label, a wrapped-text box, a paged
 * multi-column table, a pop-up menu, an animated progress bar, a scroll bar, a selection list, a
 * framed panel, or a column of menu buttons. A caller constructs the widget with a kind and runs
 * one of the init methods. That method stores the size, positions the widget against the screen
 * through applyAlignment, and loads the kind's sprite sheet into static image caches that every
 * instance shares. After that, paint runs each frame, and handleKey moves the cursor state held in
 * selected and rowOffset, which a scroll bar reads through its parent. Static helpers draw boxes,
 * tabs, check boxes and item tooltips without an instance, and drawGrid with drawGridCursor paints
 * Ability icon grids.
 */
package tortatro;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Widget {

    /**
     * Screen position of the top-left corner. setPosition and setY also refresh textX/textY, but a
     * direct write to these fields leaves the text origin at its old place until updateTextOrigin
     * runs again.
     */
    public int left = 0;
    public int top = 0;
    /**
     * In tables with more than one column, a two-tone vertical line is drawn before every column
     * except the first.
     */
    public boolean showSeparators = true;
    /**
     * When true, a two-tone horizontal line is drawn under each table row. It starts true and
     * nothing in this class changes it.
     */
    private boolean showRowLines = true;
    /**
     * In tables, the cursor row inside the visible page, counted from 0, while selected is the
     * first row shown. getIndex adds the two to give the absolute row.
     */
    public int rowOffset = 0;
    /**
     * Total rows: items.length / columns for tables, or the number of wrapped lines for text
     * kinds.
     */
    public int rowCount = 0;

    // layout
    private int borderStyle = BORDER_NONE;
    private int width = 0;
    private int height = 0;
    /**
     * Values 51 to 59 pick an anchor in applyAlignment. LAYOUT_NONE and any other value leave the
     * position unchanged.
     */
    private int alignment = LAYOUT_NONE;
    /**
     * Margins read by applyAlignment. Cases 52 and 56 use offsetX as a vertical margin.
     */
    private int offsetX = 0;
    private int offsetY = 0;
    /**
     * Area that applyAlignment centres or right-aligns against. Every init method that aligns sets
     * it to the screen size first.
     */
    private int containerWidth = 0;
    private int containerHeight = 0;
    /**
     * Rows that fit in height: height / lineHeight for text, or height / rowHeight for tables, so
     * a height of 100 with a rowHeight of 20 gives 5.
     */
    public int visibleRows = 0;

    /**
     * Vertical shift added to the label and text-box text. Only loadImages sets it, and only for
     * the instance that performs the first button-sprite load. Later instances keep 0.
     */
    private int titleGap = 0;
    /**
     * For the scroll bar, the y of the thumb, computed by updateScrollBar or set directly through
     * setScrollY.
     */
    private int scrollY = 0;
    /**
     * Used only by a scroll bar without a parent, which places the thumb at scrollPos out of
     * scrollRange.
     */
    public int scrollPos = 0;
    /**
     * Tables fill their background rectangle only while this is true.
     */
    public boolean drawFrame = true;
    /**
     * Horizontal gap between the left edge and the text origin.
     */
    private int textInset = 0;
    /**
     * Extra vertical gap added to the text y of text-list widgets.
     */
    private int extraGap = 0;
    private int bgColor = 0;
    private int textColor = 0;
    /**
     * Per-column horizontal offset of the sideways-scrolling text on the cursor row. It is
     * replaced with a fresh all-zero array whenever the cursor moves or the column count changes,
     * so the scrolling restarts.
     */
    private int[] scrollOffsets = null;
    /**
     * Pixels the overlong text moves per paint.
     */
    private int scrollSpeed = 2;
    /**
     * Only gates the table highlight bar in drawDecorations.
     */
    private boolean visible = true;

    // text / list
    private int textX = 0;
    private int textY = 0;
    private String text = null;
    /**
     * Entries for menus and select lists. For tables, the cells in row-major order, with columns
     * cells per row.
     */
    public String[] items = null;
    public String[] wrappedLines = null;
    /**
     * Highlighted entry for menus and select lists. For tables and text boxes, the first row on
     * screen.
     */
    public int selected = 0;

    // grid
    public int columns = 0;
    public String[] columnTitles = null;
    /**
     * Pixel width of each column. Paint sums them to find each column's x.
     */
    public int[] columnWidths = null;
    public int rowHeight = 0;
    /**
     * Pixel gap between icon grid cells.
     */
    private int cellGap = 1;
    /**
     * Icon grid cell under the cursor. It starts at -1, and selectCell caps it at
     * MainScreen.maxItems.
     */
    private int selectedCell = -1;
    private int gridCols = 1;
    private int gridRows = 1;
    private int gridCount = 1;

    // progress / misc
    public int progress = 0;
    private int progressMax = 50;
    public int scrollRange = 0;
    // two-column setting lists whose values change with left/right
    public boolean editable = false;
    // server page shown by a paged list, counted from 1
    public int page = 1;

    /**
     * Widget a scroll bar follows. When it is null, scrollPos and scrollRange drive the thumb
     * instead.
     */
    private Widget parent = null;

    /**
     * Chosen once at construction and never changed. Besides the constants below, drawGrid and
     * drawGridCursor test for 11 and 12.
     */
    private int kind = -1;

    // cached sprites / images
    private static Image buttonTop = null;
    private static Image buttonBottom = null;
    static private Image menuBar = null;
    static Image menuCell = null;
    private static Image progressFill = null;
    private static Image[] progressFrames = null;
    private static Image[] buttonBottomFrames = null;
    private static Image[] buttonTopFrames = null;
    private static Image[] scrollFrames = null;

    private static final int BORDER_RECT = 31;
    private static final int BORDER_NONE = -2;

    private static final int LAYOUT_NONE = -1;

    private static final int KIND_PLAIN = 1;
    private static final int KIND_TEXT_LIST = 2;
    private static final int KIND_GRID = 3;
    private static final int KIND_MENU = 4;
    private static final int KIND_PROGRESS = 5;
    private static final int KIND_SCROLL_BAR = 7;
    private static final int KIND_SELECT = 8;
    private static final int KIND_FRAMED_LIST = 9;
    private static final int KIND_BUTTON_PANEL = 10;

    /**
     * Each row is x, y, width, height inside its sprite sheet. buttonRegions[0][4] also supplies
     * titleGap.
     */
    private static int[][] buttonRegions = {{0, 0, 11, 11, 2}, {12, 0, 6, 5}, {18, 0, 11, 11, 0}, {30, 0, 6, 3}};
    private static int[][] scrollRegions = {{0, 0, 9, 12}, {0, 12, 9, 9}, {9, 0, 3, 5}};
    private static int[][] menuRegions = {{0, 0, 34, 30}, {34, 0, 2, 30}, {49, 0, 28, 13}};
    private static int[][] progressRegions = {{0, 0, 18, 13}, {18, 0, 1, 13}};
    public static int[][] selectorRegions = {{0, 0, 30, 28}, {30, 0, 2, 28}};
    public static int[][] iconRegions = {{0, 0, 28, 28}, {28, 0, 23, 23}, {51, 0, 8, 11}, {51, 11, 8, 11}, {0, 28, 24, 24}, {24, 28, 24, 24}, {0, 52, 23, 13}, {23, 52, 18, 16}, {41, 52, 16, 16}};

    /**
     * The array length, 2, is used throughout table layout as a pixel inset. initTextBox also
     * makes these the text box's frame colors.
     */
    private static int[] borderColors = {5860435, 7439203};
    public int[] frameColors = {1377024, 10781517};
    public static int[] outlineColors = {13151570, 1377024};
    private static int[] shadowColors = {13151570, 1377024};
    /**
     * As with borderColors, the length (2) doubles as a pixel inset for headers, highlight bars
     * and menu panels.
     */
    private static int[] insetColors = {GameConfig.colorLightYellow, GameConfig.colorBrown};

    public static int buttonColor = 6180644;
    public static int buttonAccentColor = 10822178;
    /**
     * Shared by all tooltips. Each drawTooltip call for a too-tall tooltip lowers it by one, so
     * the tooltip creeps upwards and then restarts.
     */
    private static int shakeOffset = 0;


    /**
     * Draws only when shapeType is 31 or 32, otherwise nothing. It draws colors.length nested
     * outlines, each one pixel further in, then fills the interior with a rounded fill whatever
     * the shape, then centres the title on the top edge in white with an outline.
     */
    public static void drawTitledBox(Graphics g, String title, int shapeType, int x, int y, int w, int h, int fillColor, int[] colors, int _unused) {
        boolean supported = false;
        if (shapeType == BORDER_RECT) {
            supported = true;
        } else if (shapeType == 32) {
            supported = true;
        }
        if (!supported) return;

        drawLayeredRect(g, x, y, w, h, colors.length, shapeType, colors);
        fillStyledRect(g, fillColor, x + 1, y + 1, w - 2, h - 2, 32);
        GameUtil.drawOutlinedString(g, 0xffffff, 0, title, x + (w / 2), y + 1, Graphics.TOP | Graphics.HCENTER);
    }


    /**
     * Always draws two rounded outlines in outlineColors and a rounded fill, with the title
     * centred in yellow. shapeType and both accent colors do not affect the result.
     */
    public static void drawHighlightedBox(Graphics g, String title, int shapeType, int x, int y, int w, int h, int fillColor, int accentColorA, int accentColorB) {
        drawLayeredRect(g, x, y, w, h, 2, 32, outlineColors);
        fillStyledRect(g, fillColor, x + 1, y + 1, w - 2, h - 2, 32);
        GameUtil.drawOutlinedString(g, 0xffff00, 0, title, x + (w / 2), y + 1, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Draws two nested outlines in the first GameConfig.colorPairs entry at the fixed origin (0,
     * 28). The outer one is w by h and the inner one is one pixel in and two pixels smaller. _x
     * and _y play no part.
     */
    public static void drawBevelFrame(Graphics g, int _x, int _y, int w, int h) {
        g.setColor(GameConfig.colorPairs[0][0]);
        g.drawRect(0, 28, w, h);
        g.setColor(GameConfig.colorPairs[0][1]);
        g.drawRect(1, 29, w - 2, h - 2);
    }

    /**
     * Layer i is inset i pixels and shrinks by 2i, so two layers at (10, 10, 50, 20) give (10, 10,
     * 50, 20) and then (11, 11, 48, 18). layers must not exceed colors.length. A shapeType other
     * than 31 or 32 only sets the color.
     */
    private static void drawLayeredRect(Graphics g, int x, int y, int w, int h, int layers, int shapeType, int[] colors) {
        int i = 0;
        while (i < layers) {
            g.setColor(colors[i]);
            if (shapeType == BORDER_RECT) {
                g.drawRect(x + i, y + i, w - (i * 2), h - (i * 2));
            } else if (shapeType == 32) {
                g.drawRoundRect(x + i, y + i, w - (i * 2), h - (i * 2), 5, 5);
            }
            i++;
        }
    }

    /**
     * 31 and 30 give a square fill and 32 a rounded fill with radius 5. Any other value only sets
     * the color.
     */
    private static void fillStyledRect(Graphics g, int fillColor, int x, int y, int w, int h, int fillType) {
        g.setColor(fillColor);
        if (fillType == BORDER_RECT || fillType == 30) {
            g.fillRect(x, y, w, h);
        } else if (fillType == 32) {
            g.fillRoundRect(x, y, w, h, 5, 5);
        }
    }

    /**
     * Code 0 returns the same Image object. Codes 1 to 3 make new images through Image.createImage
     * with a transform, and any other code returns null. loadImages calls it with 0 to 3 to get
     * four orientations of each border piece.
     */
    private static Image transformSprite(Image sprite, int transformType) {
        switch (transformType) {
            case 0:
                return sprite;
            case 1:
                return Image.createImage(sprite, 0, 0, sprite.getWidth(), sprite.getHeight(), 5);
            case 2:
                return Image.createImage(sprite, 0, 0, sprite.getWidth(), sprite.getHeight(), 3);
            case 3:
                return Image.createImage(sprite, 0, 0, sprite.getWidth(), sprite.getHeight(), 6);
            default:
                return null;
        }
    }

    /**
     * Only records the kind. Sizes, items and images stay unset until one of the init methods
     * runs.
     */
    public Widget(int container) {
        kind = container;
    }

    /**
     * Moves forward one entry and stops at the last, so with four items, 2 becomes 3 and 3 stays
     * 3.
     */
    public final void selectNext() {
        selected = selected + 1 < items.length - 1 ? selected + 1 : items.length - 1;
    }

    /**
     * barTravel is the track length minus both end caps, for example 10 rows of 5-pixel tiles with
     * 12-pixel caps gives 50 - 24 = 26. The thumb then sits at top plus position times barTravel
     * divided by the total. It needs the scroll-bar images loaded, because it measures
     * scrollFrames and buttonBottom. A total of zero leaves scrollY unchanged.
     */
    public final void updateScrollBar() {
        int barTravel = (countRows() * buttonBottom.getHeight()) - (scrollFrames[0].getHeight() << 1);
        if (parent == null) {
            if (scrollRange != 0) {
                scrollY = top + (scrollPos * barTravel) / scrollRange;
            }
            return;
        }
        switch (parent.kind) {
            case 3:
                // A table parent counts its non-null cells per row, minus one, as the total, and
                // takes its absolute cursor row as the position.
                int totalPages = MainScreen.countNonNull((Object[]) parent.items) / parent.columns - 1;
                int currentPage = parent.selected + parent.rowOffset;
                if (totalPages != 0) {
                    scrollY = top + (currentPage * barTravel) / totalPages;
                    break;
                }
                break;
            default: {
                // Other parents use rowCount - visibleRows + 1 positions, so 20 rows with 5
                // visible give 16, and selected 8 puts the thumb at top + 8 * 26 / 16 = top + 13.
                int totalScrollUnits = parent.rowCount - parent.visibleRows + 1;
                int scrollUnit = parent.selected;
                if (totalScrollUnits != 0) {
                    scrollY = top + (scrollUnit * barTravel) / totalScrollUnits;
                    break;
                }
            }
            break;
        }
    }


    /**
     * Keys 1 and 3 move back and forward by index, key 2 moves forward by a page of visibleRows,
     * and key 4 moves back by a page. Menus and select lists wrap around. Tables move rowOffset
     * inside the page before they move selected.
     */
    public final void handleKey(byte key, int index) {
        switch (key) {
            // Menus and select lists step back and wrap to the last entry. Other kinds move the
            // cursor up inside the page when rowOffset is above 0. At the top of the page they
            // move the page start back by index, clamped at 0.
            case 1:
                switch (kind) {
                    case 4:
                    case 8:
                        if (selected > 0) {
                            selected--;
                            return;
                        }
                        selected = items.length - 1;
                        return;
                    default:
                        if (rowOffset == 0) {
                            if (selected >= index) {
                                selected = selected - index;
                            } else {
                                selected = 0;
                            }
                        } else if (rowOffset > 0) {
                            rowOffset--;
                        }
                        // Any cursor move restarts the sideways text scrolling. With columns 0 the
                        // new array is empty.
                        scrollOffsets = new int[columns];
                        return;
                }
            case 2:
                switch (kind) {
                    // Text lists advance a full page until the page would pass the last full page.
                    // Past that point they step by index while rows remain, and selected =
                    // rowCount - (rowCount - selected - index) equals selected + index. With 20
                    // rows and 5 visible, selected 5 becomes 10, and selected 12 with index 1
                    // becomes 13.
                    case 2:
                        if (selected + visibleRows > rowCount - (visibleRows > rowCount ? rowCount : visibleRows)) {
                            if (rowCount - selected - index <= 0) return;
                            selected = rowCount - (rowCount - selected - index);
                            return;
                        }
                        selected = selected + visibleRows;
                        return;
                    case 3:
                        // When a page step would pass the last full page, the table jumps there
                        // and puts the cursor on the bottom row. With 12 rows and 5 visible,
                        // selected 3 becomes 7 with rowOffset 4.
                        if (selected + visibleRows >= rowCount + 1 - visibleRows) {
                            selected = rowCount - visibleRows;
                            rowOffset = visibleRows - 1;
                            return;
                        }
                        selected = selected + visibleRows;
                        return;
                    default:
                        return;
                }
            case 3:
                switch (kind) {
                    case 2:
                        if (selected + index > rowCount - (visibleRows > rowCount ? rowCount : visibleRows)) {
                            if (rowCount - selected - index <= 0) return;
                            selected = rowCount - (rowCount - selected - index);
                            return;
                        }
                        selected = selected + index;
                        return;
                    case 3:
                        // With the cursor on the bottom row, the page scrolls by index, only when
                        // there are more rows than fit, and stops at rowCount - visibleRows.
                        // Otherwise the cursor moves down, up to min(rowCount, visibleRows) - 1.
                        // With 12 rows and 5 visible, selected 6 becomes 7 and then stays 7.
                        if (rowOffset == visibleRows - 1) {
                            if (rowCount > visibleRows) {
                                if (selected + index >= rowCount + 1 - visibleRows) {
                                    selected = rowCount - visibleRows;
                                } else {
                                    selected = selected + index;
                                }
                            }
                        } else if (rowOffset < (rowCount < visibleRows ? rowCount : visibleRows) - 1) {
                            rowOffset++;
                        }
                        scrollOffsets = new int[columns];
                        return;
                    case 4:
                    case 8:
                        if (selected < items.length - 1) {
                            selected++;
                            return;
                        }
                        selected = 0;
                        return;
                    default:
                        return;
                }
            case 4:
                // Within the first page this returns to the very top and clears rowOffset.
                // Otherwise it moves the page start back by visibleRows, so 9 becomes 4 with 5
                // visible, and rowOffset is kept.
                if (selected < visibleRows) {
                    selected = 0;
                    rowOffset = 0;
                    return;
                }
                selected = selected - visibleRows;
                return;
            default:
                return;
        }
    }

    /**
     * Draws lines from index selected onwards, min(rowCount - selected, visibleRows) of them, one
     * lineHeight apart. With 7 rows, selected 4 and 5 visible, it draws 3 lines. The text is
     * always drawn white. textColor is set on g first.
     */
    private void drawItems(Graphics g, String[] lines, int x, int y) {
        g.setColor(textColor);
        if (lines == null) return;
        int visibleCount = rowCount - selected <= visibleRows ? rowCount - selected : visibleRows;
        int i = selected;
        while (i < visibleCount + selected) {
            GameUtil.drawColoredText(g, 0xffffff, lines[i], x, y + (i - selected) * GameUtil.lineHeight, Graphics.LEFT | Graphics.TOP);
            i++;
        }
    }

    /**
     * Splits the screen width into tabCount slots with 3-pixel gaps, so 240 pixels and 3 tabs give
     * (240 - 12) / 3 = 76 per slot and a 72-pixel box. Each box has a 10-pixel upper band and a
     * 9-pixel lower band, in brighter colors for the active tab. labels needs at least tabCount
     * entries.
     */
    public static void drawTabs(Graphics g, int tabCount, int x, int y, String[] labels, int active) {
        int tabWidth = (GameScreen.screenWidth - 3 * (tabCount + 1)) / tabCount;
        int activeWidth = (GameScreen.screenWidth - 3 * (tabCount + 1)) / tabCount - 4;
        int i = 0;
        while (i < tabCount) {
            g.setColor(i == active ? 15589294 : 10781517);
            g.drawRect(x + (i * tabWidth), y, activeWidth, 20);
            g.setColor(i == active ? 7609871 : 4670524);
            g.fillRect(x + 1 + (i * tabWidth), y + 1, activeWidth - 1, 10);
            g.setColor(i == active ? 5379594 : 3289130);
            g.fillRect(x + 1 + (i * tabWidth), y + 11, activeWidth - 1, 9);
            g.setColor(0xffffff);
            g.drawString(labels[i], x + (i * tabWidth) + (activeWidth / 2), y, 17);
            i++;
        }
    }

    /**
     * Draws the empty-cell icon for each of the first gridCount cells row by row, shifted up by
     * MainScreen.scrollPixels for kind 11 or MainScreen.buyScroll for others. Each non-null
     * Ability's icon is placed from an index stored in the Ability (width for kind 12, priceMin
     * otherwise) rather than from the loop's cell, with cellSize + 1 spacing.
     */
    public final void drawGrid(Graphics g, Ability[] items) {
        int scroll = (kind == 11 ? MainScreen.scrollPixels : MainScreen.buyScroll);
        int r = 0;
        while (r < gridRows) {
            int c = 0;
            while (c < gridCols && r * gridCols + c < gridCount) {
                g.drawImage(MainScreen.iconImages[0], left + c * (MainScreen.cellSize + cellGap), top + r * (MainScreen.cellSize + cellGap) - scroll, 20);
                if (items[r * gridCols + c] != null) {
                    int idx = kind == 12 ? items[r * gridCols + c].width : items[r * gridCols + c].priceMin;
                    int iconX = left + 3 + (idx % gridCols) * (MainScreen.cellSize + 1);
                    int iconY = top + 3 + (idx / gridCols) * (MainScreen.cellSize + 1);
                    GameUtil.drawItemIcon(g, iconX, iconY - scroll, items[r * gridCols + c].rating);
                    // Kind 11 draws the stack count only when it is above 1 and the icon's lower
                    // edge lies below y 173 after scrolling and above screenHeight - 30 before
                    // scrolling. Other kinds draw it whenever it is above 1.
                    if (kind == 11 && 173 < (iconY + (MainScreen.cellSize + 1)) - scroll && items[r * gridCols + c].weight > 1 && (iconY + (MainScreen.cellSize + 1)) < GameScreen.screenHeight - 30) {
                        GameUtil.drawNumber(g, items[r * gridCols + c].weight, iconX - 2, (iconY - 2) - scroll, 0);
                    } else if (kind != 11 && items[r * gridCols + c].weight > 1) {
                        GameUtil.drawNumber(g, items[r * gridCols + c].weight, iconX - 2, (iconY - 2) - scroll, 0);
                    }
                }
                c++;
            }
            r++;
        }
    }

    /**
     * Only the widget whose kind equals MainScreen.selectedIndex, which selectCell records, draws
     * a cursor. The cursor is centred 14 pixels into the cell, drawn on GameManager.scratchCanvas
     * rather than g, and its animation advances once per call. A tooltip follows below it when the
     * cell index is below maxItems and holds an item.
     */
    public final void drawGridCursor(Graphics g, Ability[] items) {
        int scroll = (kind == 11) ? MainScreen.scrollPixels : MainScreen.buyScroll;
        if (kind != MainScreen.selectedIndex) return;
        int cx = left + 14 + (selectedCell % gridCols) * (MainScreen.cellSize + cellGap);
        int cy = top + 14 + (selectedCell / gridCols) * (MainScreen.cellSize + cellGap);
        GameManager.cursorB.draw(GameManager.scratchCanvas, cx, cy - scroll);
        GameManager.cursorB.update();
        if (selectedCell < MainScreen.maxItems && items[selectedCell] != null) {
            drawTooltip(g, items[selectedCell], cx - 13, cy + 13 - scroll);
        }
    }

    /**
     * The tooltip width is fixed at MainScreen.rowHeight3 and its height comes from measureItem.
     * It is pushed left so it fits the screen. A tooltip shorter than the screen is pushed up only
     * as far as needed.
     */
    public static void drawTooltip(Graphics g, Ability item, int x, int y) {
        if (item == null) return;
        int tw = MainScreen.rowHeight3;
        int th = MainScreen.measureItem(item);
        if (x + tw >= GameScreen.screenWidth) {
            x = GameScreen.screenWidth - tw;
        }
        // tooltips taller than the screen scroll upwards step by step
        if (th >= GameScreen.screenHeight) {
            shakeOffset--;
            if (th + shakeOffset <= GameScreen.screenHeight) {
                shakeOffset = 0;
            }
            y = 0 + shakeOffset;
        } else if (y + th >= GameScreen.screenHeight) {
            y = GameScreen.screenHeight - th;
        }
        GameUtil.fillBackground(x, y, tw, th, g);
        int i = 0;
        while (i < item.pairs.length) {
            // Draws one title bar per pair, one lineHeight apart, indented 5 pixels.
            MainScreen.drawTitleBar(g, item.pairs[i], x + 5, y + i * GameUtil.lineHeight, item.count);
            i++;
        }
    }

    /**
     * Outlined styles 31 and 32 draw two outline layers for kinds 1 to 3 only. Every other style
     * tiles the button sprite pieces. The horizontal tile step is buttonBottom's width in both
     * directions, and the piece count comes from countColumns and countRows.
     */
    private void drawBackground(Graphics g) {
        if (borderStyle == BORDER_RECT || borderStyle == 32) {
            if (kind == 1) {
                drawLayeredRect(g, left, top, width, height, 2, borderStyle, outlineColors);
                return;
            } else if (kind == 2 || kind == 3) {
                drawLayeredRect(g, left, top, width, height, 2, borderStyle, frameColors);
                return;
            } else {
                return;
            }
        }
        int i2 = 0;
        while (i2 < 4) {
            // Passes 0 and 2 tile the top and bottom edges. The bottom edge sits at top + rows *
            // tileWidth - tileHeight. Passes 1 and 3 tile the right and left edges down the
            // height.
            if (i2 % 2 == 0) {
                for (int i3 = 0; i3 < countColumns(); i3++) {
                    g.drawImage(buttonBottomFrames[i2], left + (i3 * buttonBottom.getWidth()), i2 == 0 ? top : (top + (countRows() * buttonBottom.getWidth())) - buttonBottom.getHeight(), 20);
                }
            } else {
                for (int i4 = 0; i4 < countRows(); i4++) {
                    Graphics graphics = g;
                    Image image = buttonBottomFrames[i2];
                    int countColumns = i2 == 3 ? left : (left + (countColumns() * buttonBottom.getWidth())) - buttonBottom.getHeight();
                    int width2 = (buttonBottom.getWidth() * i4) + top;
                    graphics.drawImage(image, countColumns, width2, 20);
                }
            }
            i2++;
        }
        int i5 = 0;
        while (i5 < 4) {
            // Corner pass i5 even is left and odd is right, while 0 and 1 are top and 2 and 3 are
            // bottom. The frame index is swapped for 2 and 3, so the bottom-left corner uses frame
            // 3 and the bottom-right corner frame 2.
            g.drawImage(buttonTopFrames[i5 == 2 ? 3 : i5 == 3 ? 2 : i5], i5 % 2 == 0 ? left : (left + (countColumns() * buttonBottom.getWidth())) - buttonTop.getWidth(), i5 <= 1 ? top : (top + (countRows() * buttonBottom.getWidth())) - buttonTop.getHeight(), 20);
            i5++;
        }
    }

    /**
     * The table highlight bar covers page row rowOffset, below the header when titles exist, and
     * is inset by 2 + 2 pixels. With rowHeight 20, titles and rowOffset 2, its y is top + 2 + 20 +
     * 2 + 40 = top + 64.
     */
    private void drawDecorations(Graphics g) {
        switch (kind) {
            case 3:
                if (items != null && visible) {
                    fillStyledRect(g, 9133852, borderColors.length + left + insetColors.length, top + borderColors.length + (columnTitles != null ? rowHeight : 0) + insetColors.length + (rowHeight * rowOffset), (width - (borderColors.length << 1)) - (insetColors.length << 1) + 1, (rowHeight - (insetColors.length << 1)) + 1, BORDER_RECT);
                    return;
                }
                return;
            case 4:
                // The menu highlight spans the width minus one end piece and is centred. Its
                // height is the inner panel height (height - 40 - 4 + 1) shared equally among the
                // items.
                int barWidth = width - menuBar.getWidth();
                fillStyledRect(g, 0x00adcd, ((width - barWidth) >> 1) + left, top + menuCell.getHeight() + (insetColors.length << 1) + (selected * rowHeight), barWidth, ((height - 40 - (insetColors.length << 1)) + 1) / items.length, BORDER_RECT);
                return;
            default:
                return;
        }
    }

    /**
     * No bounds check: selected must index items.
     */
    public final String getSelectedItem() {
        return items[selected];
    }

    /**
     * Counts the tiles needed to cover the height, rounding up, so a height of 23 with 5-pixel
     * tiles gives 5. Scroll bars measure tile height and other kinds measure tile width, both on
     * whichever image buttonBottom currently holds.
     */
    private int countRows() {
        if (kind == 7) {
            if (height % buttonBottom.getHeight() == 0) {
                return height / buttonBottom.getHeight();
            }
            return (height / buttonBottom.getHeight()) + 1;
        } else if (height % buttonBottom.getWidth() == 0) {
            return height / buttonBottom.getWidth();
        } else {
            return (height / buttonBottom.getWidth()) + 1;
        }
    }

    /**
     * Menus and progress bars count the middle pieces between two end pieces, rounding up, so a
     * menu 150 wide with 34-pixel ends and 2-pixel cells gives 82 / 2 = 41. Other kinds cover the
     * whole width with buttonBottom tiles.
     */
    private int countColumns() {
        if (kind == 4) {
            if ((width - (menuBar.getWidth() << 1)) % menuCell.getWidth() == 0) {
                return (width - (menuBar.getWidth() << 1)) / menuCell.getWidth();
            }
            return ((width - (menuBar.getWidth() << 1)) / menuCell.getWidth()) + 1;
        } else if (kind == 5) {
            if ((width - (progressFrames[0].getWidth() << 1)) % progressFill.getWidth() == 0) {
                return (width - (progressFrames[0].getWidth() << 1)) / progressFill.getWidth();
            }
            return ((width - (progressFrames[0].getWidth() << 1)) / progressFill.getWidth()) + 1;
        } else if (width % buttonBottom.getWidth() == 0) {
            return width / buttonBottom.getWidth();
        } else {
            return (width / buttonBottom.getWidth()) + 1;
        }
    }

    /**
     * Absolute table row under the cursor: the page start plus the row inside the page.
     */
    public final int getIndex() {
        return rowOffset + selected;
    }

    /**
     * Indexes items directly by the row sum, so it gives the cursor row's entry when there is one
     * column.
     */
    public final String getVisibleItem() {
        if (items[rowOffset + selected] != null) {
            return items[rowOffset + selected];
        }
        return null;
    }

    public final String[] getLines() {
        return wrappedLines;
    }


    /**
     * The argument plays no part; the first entry is always returned.
     */
    public final String getItem(int unused) {
        return items[0];
    }

    public final int getHeight() {
        return height;
    }

    public final int getWidth() {
        return width;
    }

    /**
     * Each kind family loads its sheet once, and the null checks on the static caches skip later
     * calls. Scroll-bar loading replaces the shared buttonBottom, which countRows, countColumns
     * and drawBackground measure for every kind, so the last family loaded governs tiling.
     */
    private void loadImages() {
        switch (kind) {
            case KIND_PLAIN:
            case KIND_TEXT_LIST:
            case KIND_GRID:
                // Kinds 1 to 3 load sprites only for border style 30. Other styles draw their
                // frames with lines.
                switch (borderStyle) {
                    case 30:
                        if (buttonTopFrames != null) {
                            return;
                        }
                        titleGap = buttonRegions[0][4];
                        Image src = GameUtil.loadImage("/button.png");
                        buttonTopFrames = new Image[4];
                        buttonBottomFrames = new Image[4];
                        // Cuts a corner piece and an edge piece from the button sheet, then makes
                        // four orientations of each, one per side or corner.
                        buttonTop = Image.createImage(src, buttonRegions[0][0], buttonRegions[0][1], buttonRegions[0][2], buttonRegions[0][3], 0);
                        buttonBottom = Image.createImage(src, buttonRegions[1][0], buttonRegions[1][1], buttonRegions[1][2], buttonRegions[1][3], 0);
                        int i = 0;
                        while (i < 4) {
                            buttonTopFrames[i] = transformSprite(buttonTop, i);
                            buttonBottomFrames[i] = transformSprite(buttonBottom, i);
                            i++;
                        }
                        // The untransformed pieces stay as frame 0 of each array, so the code
                        // that measures them finds them. The scroll-bar kind may assign
                        // buttonBottom again.
                        buttonTop = buttonTopFrames[0];
                        buttonBottom = buttonBottomFrames[0];
                        return;
                    default:
                        return;
                }
            case KIND_MENU:
                if (menuBar != null) {
                    return;
                }
                // The menu sheet gives the end piece of a bar and the narrow middle cell that is
                // repeated between the ends.
                Image src2 = GameUtil.loadImage("/menuTop.png");
                menuBar = Image.createImage(src2, menuRegions[0][0], menuRegions[0][1], menuRegions[0][2], menuRegions[0][3], 0);
                menuCell = Image.createImage(src2, menuRegions[1][0], menuRegions[1][1], menuRegions[1][2], menuRegions[1][3], 0);
                return;
            case KIND_PROGRESS:
                if (progressFrames != null) {
                    return;
                }
                Image src3 = GameUtil.loadImage("/ProgressBar.png");
                progressFrames = new Image[2];
                progressFrames[0] = Image.createImage(src3, progressRegions[0][0], progressRegions[0][1], progressRegions[0][2], progressRegions[0][3], 0);
                // The right end cap is the same region as the left cap, created with transform 2.
                progressFrames[1] = Image.createImage(src3, progressRegions[0][0], progressRegions[0][1], progressRegions[0][2], progressRegions[0][3], 2);
                progressFill = Image.createImage(src3, progressRegions[1][0], progressRegions[1][1], progressRegions[1][2], progressRegions[1][3], 0);
                return;
            case KIND_SCROLL_BAR:
                if (scrollFrames != null) {
                    return;
                }
                Image src4 = GameUtil.loadImage("/scroll.png");
                scrollFrames = new Image[4];
                // Frames 0 and 1 are the track's two end caps and frames 2 and 3 the two halves of
                // the thumb. The track tile goes into buttonBottom.
                scrollFrames[0] = Image.createImage(src4, scrollRegions[0][0], scrollRegions[0][1], scrollRegions[0][2], scrollRegions[0][3], 0);
                scrollFrames[1] = Image.createImage(src4, scrollRegions[0][0], scrollRegions[0][1], scrollRegions[0][2], scrollRegions[0][3], 3);
                scrollFrames[2] = Image.createImage(src4, scrollRegions[1][0], scrollRegions[1][1], scrollRegions[1][2], scrollRegions[1][3], 0);
                scrollFrames[3] = Image.createImage(src4, scrollRegions[1][0], scrollRegions[1][1], scrollRegions[1][2], scrollRegions[1][3], 3);
                buttonBottom = Image.createImage(src4, scrollRegions[2][0], scrollRegions[2][1], scrollRegions[2][2], scrollRegions[2][3], 0);
                return;
            default:
                return;
        }
    }

    /**
     * Draws by kind. Each branch assumes that kind's init method and image loading have already
     * run.
     */
    public final void paint(Graphics g) {
        switch (kind) {
            case KIND_PLAIN:
                // Rounded fill one pixel inside, then the frame, then the label at the text
                // origin, lowered by titleGap.
                fillStyledRect(g, bgColor, left + 1, top + 1, width - 2, height - 2, 32);
                drawBackground(g);
                GameUtil.drawOutlinedString(g, 0xffffff, 0, text, textX, textY + titleGap, Graphics.LEFT | Graphics.TOP);
                return;
            case KIND_TEXT_LIST: {
                fillStyledRect(g, bgColor, left + 1, top + 1, width - 2, height - 2, borderStyle);
                drawBackground(g);
                // Outside battle on story steps 0 and 11, lines appear only on step 0 while the
                // box is no lower than screenHeight - height, or on step 11 with no dialog open
                // and the boss not defeated. Inside this branch the step is 0 or 11, so shift is
                // always 0.
                if (!GameManager.inBattle && (GameManager.storyStep == 0 || GameManager.storyStep == 11)) {
                    if (GameManager.storyStep != 0 || top > GameScreen.screenHeight - height) {
                        if (GameManager.storyStep != 11 || GameManager.dialogOpen || GameManager.bossDefeated) {
                            return;
                        }
                    }
                    int bgX = textX;
                    int bgY = textY + titleGap + extraGap;
                    int shift = !GameManager.inBattle && (GameManager.storyStep == 7 || GameManager.storyStep == 8 || GameManager.storyStep == 9) ? 3 : 0;
                    drawItems(g, wrappedLines, bgX, bgY - shift);
                    return;
                }
                int bgX2 = textX;
                int bgY2 = textY + titleGap + extraGap;
                // Outside battle on story steps 7 to 9, the text moves up 3 pixels.
                int shift2 = !GameManager.inBattle && (GameManager.storyStep == 7 || GameManager.storyStep == 8 || GameManager.storyStep == 9) ? 3 : 0;
                drawItems(g, wrappedLines, bgX2, bgY2 - shift2);
                drawItems(g, wrappedLines, textX, (textY + titleGap + extraGap) - shift2);
                return;
            }
            case KIND_GRID: {
                // The caller's color is saved here and restored after the frame is drawn.
                int oldColor = g.getColor();
                int cursorX = left;
                if (drawFrame) {
                    fillStyledRect(g, bgColor, left + 1, top + 1, width - 2, height - 2, BORDER_RECT);
                }
                // Each titled column gets an inset header box and a centred title. cursorX grows
                // by each column width to place the next header.
                if (columnTitles != null) {
                    int c3 = 0;
                    while (c3 < columns) {
                        drawLayeredRect(g, left + borderColors.length + cursorX, top + borderColors.length, columnWidths[c3], rowHeight, insetColors.length, BORDER_RECT, insetColors);
                        fillStyledRect(g, 7609871, (left + borderColors.length + cursorX) + insetColors.length, top + insetColors.length + borderColors.length, (columnWidths[c3] - insetColors.length - borderColors.length) + 1, (rowHeight - insetColors.length - borderColors.length) + 1, BORDER_RECT);
                        g.setColor(0xffffff);
                        g.drawString(columnTitles[c3], cursorX + (columnWidths[c3] / 2) + borderColors.length + insetColors.length, (top + borderColors.length) + (rowHeight / 2) - (GameUtil.lineHeight / 2), 17);
                        cursorX += columnWidths[c3];
                        c3++;
                    }
                }
                drawDecorations(g);
                if (items != null) {
                    int colX = left;
                    // The page starts at cell selected * columns and holds visibleRows rows, or
                    // only the rows that remain. With 12 rows, 5 visible, selected 9 and 3
                    // columns, it holds 9 cells from index 27, which makes 3 page rows.
                    String[] page = GameUtil.subArray(items, selected * columns,
                            rowCount - selected >= visibleRows ? visibleRows * columns : (rowCount - selected) * columns);
                    int pageRows = page.length / columns;
                    int headerHeight = columnTitles == null ? 0 : rowHeight;
                    for (int r = 0; r < pageRows; r++) {
                        for (int col = 0; col < columns; col++) {
                            g.setColor(0);
                            if (columns > 1 && col != 0 && showSeparators) {
                                g.setColor(4670524);
                                g.drawLine(left + borderColors.length + colX,
                                        headerHeight + top + borderColors.length + r * rowHeight + 3,
                                        left + borderColors.length + colX,
                                        headerHeight + top + (r + 1) * rowHeight - borderColors.length + 1);
                                g.setColor(1578772);
                                g.drawLine(left + borderColors.length + colX + 1,
                                        headerHeight + top + borderColors.length + r * rowHeight + 3,
                                        left + borderColors.length + colX + 1,
                                        headerHeight + top + (r + 1) * rowHeight - borderColors.length + 1);
                            }
                            g.setColor(0xffffff);
                            int cell = r * columns + col;
                            // Without titles, each cell is clipped to its column with 3-pixel
                            // margins. Multi-column text is left-aligned 6 pixels in, and
                            // single-column text is centred, with null entries skipped.
                            if (columnTitles == null) {
                                g.setClip(colX + 3, top + r * rowHeight, columnWidths[col] - 6, rowHeight);
                                if (columns > 1) {
                                    int textWidth = page[cell] == null ? 0 : GameUtil.smallFont.stringWidth(page[cell]);
                                    // text too wide for its column scrolls sideways on the selected row
                                    if (rowOffset + selected == r && textWidth > columnWidths[col] - 3) {
                                        scrollOffsets[col] -= scrollSpeed;
                                        if (Math.abs(scrollOffsets[col]) > textWidth) {
                                            scrollOffsets[col] = 20;
                                        }
                                        GameUtil.drawColoredText(g, 0xffffff, page[cell], colX + scrollOffsets[col],
                                                top + borderColors.length + rowHeight / 2 - GameUtil.lineHeight / 2 + r * rowHeight, 20);
                                    } else {
                                        GameUtil.drawColoredText(g, 0xffffff, page[cell], colX + 6,
                                                top + borderColors.length + rowHeight / 2 - GameUtil.lineHeight / 2 + r * rowHeight, 20);
                                    }
                                } else if (page[cell] != null) {
                                    GameUtil.drawColoredText(g, 0xffffff, page[cell], colX + (columnWidths[col] >> 1),
                                            top + borderColors.length + rowHeight / 2 - GameUtil.lineHeight / 2 + r * rowHeight, 17);
                                }
                            } else {
                                // With titles, every row is drawn one rowHeight lower to make room
                                // for the header. Text is centred unless it slides.
                                g.setClip(colX + 3, top + (r + 1) * rowHeight, columnWidths[col] - 3, rowHeight);
                                int textWidth = GameUtil.smallFont.stringWidth(page[cell]);
                                if (rowOffset + selected == r && textWidth > columnWidths[col] - 3) {
                                    scrollOffsets[col] -= scrollSpeed;
                                    if (Math.abs(scrollOffsets[col]) > textWidth) {
                                        scrollOffsets[col] = 20;
                                    }
                                    GameUtil.drawColoredText(g, 0xffffff, page[cell], colX + scrollOffsets[col],
                                            top + borderColors.length + rowHeight / 2 - GameUtil.lineHeight / 2 + (r + 1) * rowHeight, 20);
                                } else {
                                    GameUtil.drawColoredText(g, 0xffffff, page[cell],
                                            colX + columnWidths[col] / 2 + borderColors.length + insetColors.length,
                                            top + borderColors.length + rowHeight / 2 - GameUtil.lineHeight / 2 + (r + 1) * rowHeight, 17);
                                }
                            }
                            // Single-column tables keep colX at left for every cell.
                            if (columns > 1) {
                                colX += columnWidths[col];
                            }
                            // The clip is reset to the whole screen after every cell, so the row
                            // lines and frame drawn later are not clipped.
                            g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                        }
                        if (showRowLines) {
                            g.setColor(1578772);
                            g.drawLine(left + borderColors.length + 5,
                                    headerHeight + top + borderColors.length - 1 + (r + 1) * rowHeight,
                                    left + width - borderColors.length - 10,
                                    headerHeight + top + borderColors.length - 1 + (r + 1) * rowHeight);
                            g.setColor(4670524);
                            g.drawLine(left + borderColors.length + 5,
                                    headerHeight + top + borderColors.length + (r + 1) * rowHeight,
                                    left + width - borderColors.length - 10,
                                    headerHeight + top + borderColors.length + (r + 1) * rowHeight);
                        }
                        colX = left;
                    }
                }
                // The frame is drawn last so it sits over the cells.
                drawBackground(g);
                g.setColor(oldColor);
                return;
            }
            case KIND_MENU: {
                // Inset panel below the top bar, then the highlight, then the centred entries one
                // rowHeight apart with a two-tone divider under all but the last.
                drawLayeredRect(g, left + 12, top + menuCell.getHeight(), width - 24, height - menuCell.getHeight() - 8, 2, BORDER_RECT, insetColors);
                fillStyledRect(g, 1583400, left + 12 + insetColors.length, top + menuCell.getHeight() + insetColors.length,
                        width - 24 - (insetColors.length << 1) + 1, height - menuCell.getHeight() - 8 - (insetColors.length << 1) + 1, BORDER_RECT);
                drawDecorations(g);
                for (int i = 0; i < items.length; i++) {
                    g.setColor(0xffffff);
                    g.drawString(items[i], left + width / 2,
                            top - 2 + menuCell.getHeight() + (insetColors.length << 1) + i * rowHeight, 17);
                    if (i != items.length - 1) {
                        g.setColor(1578772);
                        g.drawLine(left + borderColors.length + 30,
                                top + 2 + menuBar.getHeight() + borderColors.length - 1 + (i + 1) * rowHeight,
                                left + width - borderColors.length - 30,
                                top + 2 + menuBar.getHeight() + borderColors.length - 1 + (i + 1) * rowHeight);
                        g.setColor(9079916);
                        g.drawLine(left + borderColors.length + 30,
                                top + 2 + menuBar.getHeight() + borderColors.length + (i + 1) * rowHeight,
                                left + width - borderColors.length - 30,
                                top + 2 + menuBar.getHeight() + borderColors.length + (i + 1) * rowHeight);
                    }
                }
                // The top bar is an end piece, countColumns middle cells and a second end piece,
                // each drawn through drawRegion with a transform. The bottom bar repeats the
                // pattern 19 pixels below top + height - bar height.
                int topBarY = top + 4;
                g.drawRegion(menuBar, 0, 0, menuBar.getWidth(), menuBar.getHeight(), 1, left, topBarY, 20);
                for (int i = 0; i < countColumns(); i++) {
                    g.drawRegion(menuCell, 0, 0, menuCell.getWidth(), menuCell.getHeight(), 3,
                            left + menuBar.getWidth() + i * menuCell.getWidth(), topBarY, 20);
                }
                g.drawRegion(menuBar, 0, 0, menuBar.getWidth(), menuBar.getHeight(), 3,
                        left + menuBar.getWidth() + countColumns() * menuCell.getWidth(), topBarY, 20);
                int bottomBarY = top + height - menuBar.getHeight() + 19;
                g.drawImage(menuBar, left, bottomBarY, 20);
                for (int i = 0; i < countColumns(); i++) {
                    g.drawImage(menuCell, left + menuBar.getWidth() + i * menuCell.getWidth(), bottomBarY, 20);
                }
                g.drawRegion(menuBar, 0, 0, menuBar.getWidth(), menuBar.getHeight(), 2,
                        left + menuBar.getWidth() + countColumns() * menuCell.getWidth(), bottomBarY, 20);
                return;
            }
            case KIND_PROGRESS: {
                // The clip is reset first so a clip left by an earlier paint cannot cut the bar.
                g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                g.drawImage(progressFrames[0], left, top, 20);
                for (int i = 0; i < countColumns(); i++) {
                    g.drawImage(progressFill, left + progressFrames[0].getWidth() + i * progressFill.getWidth(), top, 20);
                }
                g.drawImage(progressFrames[1], left + width - progressFrames[1].getWidth(), top, 20);
                g.setColor(5235962);
                // Fill width is the inner width times progress / progressMax minus 2, so an inner
                // width of 164 at progress 25 gives 80. At progress 0 the width is negative and
                // fillRect draws nothing.
                g.fillRect(left + progressFrames[0].getWidth() + 1, top + 4,
                        (width - (progressFrames[0].getWidth() << 1)) * progress / progressMax - 2, progressFill.getHeight() - 8);
                // Painting itself drives the animation, so each paint call advances the fill.
                progress += 3;
                progress %= progressMax;
                return;
            }
            case KIND_SCROLL_BAR: {
                // countRows - 1 track tiles are drawn under the top cap, the caps at top and at
                // top + rows * tileHeight, and the thumb's two halves at scrollY. Everything is
                // raised 4 pixels.
                for (int i = 0; i < countRows() - 1; i++) {
                    g.drawImage(buttonBottom, left + 3, top + scrollFrames[0].getHeight() + i * buttonBottom.getHeight() - 4, 20);
                }
                for (int i = 0; i < 2; i++) {
                    g.drawImage(scrollFrames[i], left, top + i * countRows() * buttonBottom.getHeight() - 4, 20);
                }
                g.drawImage(scrollFrames[2], left, scrollY + scrollFrames[0].getHeight() - 4, 20);
                g.drawImage(scrollFrames[3], left, scrollY + scrollFrames[0].getHeight() + scrollFrames[2].getHeight() - 4, 20);
                return;
            }
            case KIND_SELECT: {
                // Outlined box with a fill, a highlight behind the selected row, dividers between
                // rows, and each entry centred rowHeight / 6 below its row top.
                g.setColor(13151570);
                g.drawRect(left, top, width, height);
                g.setColor(6250571);
                g.fillRect(left + 1, top + 1, width - 1, height - 1);
                g.setColor(1377024);
                g.drawRect(left + 1, top + 1, width - 2, height - 2);
                for (int i = 0; i < items.length; i++) {
                    if (i == selected) {
                        g.setColor(15503104);
                        g.fillRect(left + 3, top + 5 + i * rowHeight, width - 5, rowHeight + 1 - 2);
                    }
                    if (i != items.length - 1) {
                        g.setColor(2368286);
                        g.drawLine(left + 6, top + 4 + (i + 1) * rowHeight, left + width - 6, top + 4 + (i + 1) * rowHeight);
                        g.setColor(9079916);
                        g.drawLine(left + 6, top + 5 + (i + 1) * rowHeight, left + width - 6, top + 5 + (i + 1) * rowHeight);
                    }
                    g.setColor(0xffffff);
                    g.drawString(items[i], left + width / 2, top + 1 + rowHeight / 6 + i * rowHeight, 17);
                }
                return;
            }
            case KIND_FRAMED_LIST:
                // Fills and outlines with the border style. Style 30 only fills, and styles other
                // than 30, 31 and 32 draw nothing.
                fillStyledRect(g, 6250571, left, top, width, height, borderStyle);
                drawLayeredRect(g, left, top, width, height, shadowColors.length, borderStyle, shadowColors);
                return;
            case KIND_BUTTON_PANEL: {
                // Reads GameScreen.menuItems, not this widget's items. The spacing is
                // (screenHeight - 3 * lineH) / (count + 2), so 320, 16 and 4 items give 45. Button
                // i sits at 16 + 9 + 90 + 45i, and its divider sits (45 + 16) >> 1 = 30 pixels
                // lower.
                byte lineH = GameUtil.lineHeight;
                int spacing = (GameScreen.screenHeight - lineH * 3) / (GameScreen.menuItems.length + 2);
                for (int i = 0; i < GameScreen.menuItems.length; i++) {
                    int buttonY = lineH + 9 + (spacing << 1) + i * spacing;
                    int lineY = buttonY + (spacing + lineH >> 1);
                    g.setColor(1578772);
                    g.drawLine(10, lineY, GameScreen.screenWidth - 10, lineY);
                    g.setColor(4473914);
                    g.drawLine(10, lineY + 1, GameScreen.screenWidth - 10, lineY + 1);
                    // The button whose index equals menuCursor - 2 gets the highlight fill. Every
                    // button is stateFlag * count + 4 wide and centred.
                    if (GameScreen.menuCursor - 2 == i) {
                        drawTitledBox(g, GameScreen.menuItems[i], 32,
                                (GameScreen.screenWidth >> 1) - (GameUtil.stateFlag * GameScreen.menuItems.length + 4 >> 1), buttonY,
                                GameUtil.stateFlag * GameScreen.menuItems.length + 4, lineH + 2, 16065058, outlineColors, 0);
                    } else {
                        drawTitledBox(g, GameScreen.menuItems[i], 32,
                                (GameScreen.screenWidth >> 1) - (GameUtil.stateFlag * GameScreen.menuItems.length + 4 >> 1), buttonY,
                                GameUtil.stateFlag * GameScreen.menuItems.length + 4, lineH + 2, 6180644, outlineColors, 0);
                    }
                }
                return;
            }
            default:
                return;
        }
    }

    /**
     * 15-pixel box with a filled interior. The check image is centred at x + 7 when checked is
     * positive.
     */
    public static void drawCheckBox(Graphics g, int x, int y, int checked) {
        g.setColor(13151570);
        g.drawRect(x, y, 15, 15);
        g.setColor(6250571);
        g.fillRect(x + 1, y + 1, 14, 14);
        if (checked > 0) {
            g.drawImage(MainScreen.checkImage, x + 7, y + 3, 17);
        }
    }

    /**
     * Steps back one entry and stops at 0.
     */
    public final void selectPrevious() {
        selected = selected - 1 < 0 ? 0 : selected - 1;
    }

    /**
     * Both arguments play no part. The dialog is 100 pixels tall, vertically centred and 5 pixels
     * in from each side. The text origin is not recomputed here.
     */
    public final void layoutAsDialog(int unusedX, int unusedY) {
        width = GameScreen.screenWidth - 10;
        height = 100;
        left = 5;
        top = GameScreen.screenHeight / 2 - height / 2;
        borderStyle = 32;
    }

    /**
     * The container size is set before applyAlignment because the anchors read it. Border style 32
     * means loadImages loads no sprites for kinds 1 to 3. The text color is always white.
     */
    public final void initLabel(int unusedStyle, int align, int offX, int offY, String label, int w, int h,
            int background, int unusedColor, int inset, int unusedInset) {
        borderStyle = 32;
        text = label;
        alignment = align;
        offsetX = offX;
        offsetY = offY;
        width = w;
        height = h;
        bgColor = background;
        textColor = 16777215;
        visibleRows = height / GameUtil.lineHeight;
        textInset = inset;
        setContainerSize(GameScreen.screenWidth, GameScreen.screenHeight);
        applyAlignment();
        updateTextOrigin();
        loadImages();
    }

    /**
     * Every case except 57 adds to the current left and top, so calling this twice shifts the
     * widget twice. Centre (59) with left 0, a container 240 wide and a width of 100 gives left
     * 70. Values outside 51 to 59, such as 60, keep the current position.
     */
    private void applyAlignment() {
        switch (alignment) {
            case 51:
                setPosition(left + offsetX, top + offsetY);
                break;
            case 52:
                setPosition(left + containerWidth / 2 - width / 2, top + offsetX);
                break;
            case 53:
                setPosition(left + containerWidth - offsetX - width, top + offsetY);
                break;
            case 54:
                setPosition(left + offsetX, top + containerHeight / 2 - height / 2);
                break;
            case 55:
                setPosition(left + offsetX, top + containerHeight - offsetY - height);
                break;
            case 56:
                setPosition(left + containerWidth / 2 - width / 2, top + containerHeight - offsetX - height);
                break;
            case 57:
                setPosition(containerWidth - offsetX - width, containerHeight - offsetY - height);
                break;
            case 58:
                setPosition(left + containerWidth - offsetX - width, top + containerHeight / 2 - height / 2);
                break;
            case 59:
                setPosition(left + containerWidth / 2 - width / 2, top + containerHeight / 2 - height / 2);
                break;
            default:
                break;
        }
        updateTextOrigin();
    }

    /**
     * Tables recompute visibleRows, so rowHeight must already be nonzero.
     */
    public final void setHeight(int h) {
        height = h;
        if (kind == 3) {
            visibleRows = height / rowHeight;
        }
    }

    /**
     * A non-null array makes paint draw a header row and shift the table rows down by one
     * rowHeight.
     */
    public final void setColumnTitles(String[] columnTitles) {
        this.columnTitles = columnTitles;
        if (columnTitles == null) {
            return;
        }
    }

    public final void initTable(int unusedStyle, int unusedAlign, int offX, int offY, String[] unusedItems, int w, int h,
            int background, int unusedColor, int unusedInset, int columns, String[] columnTitles, int[] columnWidths,
            int rowHeight) {
        // The alignment is forced to 51, so the position becomes the current left and top plus the
        // offsets. Items are cleared and rowCount stays 0 until setItems. columns and rowHeight
        // must be nonzero because both are divisors here.
        borderStyle = BORDER_RECT;
        items = null;
        alignment = 51;
        offsetX = offX;
        offsetY = offY;
        width = w;
        height = h;
        bgColor = background;
        textColor = 16777215;
        textInset = 0;
        scrollOffsets = new int[columns];
        this.columns = columns;
        this.columnTitles = columnTitles;
        this.columnWidths = columnWidths;
        this.rowHeight = rowHeight;
        visibleRows = height / rowHeight;
        rowCount = 0 / columns;
        setContainerSize(GameScreen.screenWidth, GameScreen.screenHeight);
        applyAlignment();
        loadImages();
    }

    /**
     * Resets the sliding text. A single column gets the full screen width.
     */
    public final void setColumns(int columns) {
        this.columns = columns;
        scrollOffsets = new int[columns];
        if (columns == 1) {
            columnWidths = new int[]{GameScreen.screenWidth, 0};
        }
    }

    /**
     * Integer division drops a partial last row, so 10 items in 3 columns give 3 rows. Select
     * lists and menus resize to their entries. selected and rowOffset are left as they are.
     */
    public final void setItems(String[] items) {
        if (items != null) {
            if (kind == 3) {
                rowCount = items.length / columns;
            }
            if (kind == 8) {
                height = items.length * rowHeight + 6;
                width = MainScreen.maxTextWidth(items) + 20;
            }
            if (kind == 4) {
                height = items.length * rowHeight + 40;
                width = MainScreen.maxTextWidth(items) + 69;
            }
        } else if (kind == 3) {
            rowCount = 0;
        }
        this.items = items;
    }

    /**
     * Each of the six passes reconfigures this same widget, so afterwards it holds the sixth label
     * at screenHeight - 168 + 5 * 28 = screenHeight - 28. Alignment 60 keeps the setPosition
     * result.
     */
    public final void layoutButtons() {
        for (int i = 10; i < 16; i++) {
            setPosition(GameScreen.screenWidth / 2 - ((GameUtil.stateFlag << 2) + 24) / 2, GameScreen.screenHeight - 168 + (i - 10) * 28);
            initLabel(32, 60, 5, 5, GameScreen.menuItems[i - 10], (GameUtil.stateFlag << 2) + 26, GameUtil.lineHeight + 2,
                    1382682, 16777215, 12, 0);
        }
    }

    /**
     * The height adds 40 for the two bars and the width adds 69 for the end pieces and margins.
     * Alignment 59 centres the menu on the screen. items must be non-null with no null entries.
     */
    public final void initMenu(int unusedStyle, int offX, int unusedOffY, String[] items, int background, int foreground,
            int rowHeight) {
        this.items = items;
        alignment = 59;
        offsetX = offX;
        offsetY = 0;
        bgColor = background;
        textColor = foreground;
        this.rowHeight = rowHeight;
        loadImages();
        height = items.length * this.rowHeight + 40;
        width = MainScreen.maxTextWidth(items) + 69;
        setContainerSize(GameScreen.screenWidth, GameScreen.screenHeight);
        applyAlignment();
    }

    /**
     * The width comes from the longest entry's character count times stateFlag plus 30, while
     * setItems measures with maxTextWidth plus 20. Every entry must be non-null.
     */
    public final void initSelect(int left, int top, String[] items) {
        this.items = items;
        this.left = left;
        this.top = top;
        rowHeight = GameUtil.lineHeight;
        int longest = 0;
        for (int i = 0; i < this.items.length; i++) {
            if (this.items[i].length() > longest) {
                longest = this.items[i].length();
            }
        }
        width = longest * GameUtil.stateFlag + 30;
        height = items.length * rowHeight + 6;
    }

    public final void initProgress(int left, int top, int unused) {
        this.left = left;
        this.top = top;
        loadImages();
        // Rounds a nominal 200-pixel width so whole fill tiles fit between the caps. With 18-pixel
        // caps and 1-pixel fill this stays 200, and a 5-pixel fill would give 33 * 5 + 36 = 201.
        scrollY = this.left + progressFrames[0].getWidth();
        width = ((200 - (progressFrames[0].getWidth() << 1)) % progressFill.getWidth() == 0
                ? (200 - (progressFrames[0].getWidth() << 1)) / progressFill.getWidth()
                : (200 - (progressFrames[0].getWidth() << 1)) / progressFill.getWidth() + 1) * progressFill.getWidth()
                + (progressFrames[0].getWidth() << 1);
    }

    /**
     * The thumb starts at the top. With no parent and scrollRange 0, updateScrollBar leaves it
     * there until a range is set.
     */
    public final void initScrollBar(int left, int top, int h, Widget parent, int unused) {
        this.left = left;
        this.top = top;
        scrollY = this.top;
        height = h;
        this.parent = parent;
        scrollRange = 0;
        loadImages();
    }

    public final void setScrollY(int y) {
        scrollY = y;
    }

    /**
     * rowCount follows the line count, and the view returns to the first line.
     */
    public final void setLines(String[] wrappedLines) {
        this.wrappedLines = wrappedLines;
        if (this.wrappedLines == null) {
            rowCount = 0;
        } else {
            rowCount = this.wrappedLines.length;
        }
        if (selected != 0) {
            selected = 0;
        }
    }

    /**
     * A null label is replaced by a fixed default string. Plain labels resize to the character
     * count times stateFlag plus 6.
     */
    public final void setText(String label) {
        text = label;
        selected = 0;
        if (label == null) {
            text = "\u0421\u0438\u0441\u0442\u0435\u043c\u0430";
        }
        if (kind == 1) {
            width = text.length() * GameUtil.stateFlag + 6;
        }
    }

    /**
     * The text is wrapped to the width minus both insets, and rowCount follows the wrapped count.
     * frameColors is pointed at the shared borderColors array.
     */
    public final void initTextBox(int style, int align, int offX, int offY, String content, int w, int h, int background,
            int foreground, int insetLeft, int insetRight, int gap) {
        selected = 0;
        borderStyle = style;
        text = content;
        alignment = align;
        offsetX = offX;
        offsetY = offY;
        width = w;
        height = h;
        bgColor = background;
        textColor = foreground;
        frameColors = borderColors;
        visibleRows = height / GameUtil.lineHeight;
        textInset = insetLeft;
        extraGap = gap;
        wrappedLines = GameUtil.wrapText(text, width - insetLeft - insetRight);
        rowCount = wrappedLines.length;
        setContainerSize(GameScreen.screenWidth, GameScreen.screenHeight);
        applyAlignment();
        updateTextOrigin();
        loadImages();
    }

    private void updateTextOrigin() {
        // One pixel inside the frame, with textInset added horizontally.
        textX = left + textInset + 1;
        textY = top + 1;
    }

    public final void setPosition(int left, int top) {
        this.left = left;
        this.top = top;
        updateTextOrigin();
    }

    /**
     * The cell is capped at maxItems inclusive. The screen number goes into
     * MainScreen.selectedIndex, so only the widget of that kind draws the cursor.
     */
    public final void selectCell(int screen, int cell) {
        selectedCell = cell > MainScreen.maxItems ? MainScreen.maxItems : cell;
        MainScreen.selectedIndex = screen;
    }

    public final void setGrid(int left, int top, int gridCols, int gridRows, int count) {
        this.left = left;
        this.top = top;
        this.gridCols = gridCols;
        this.gridRows = gridRows;
        gridCount = count;
    }

    /**
     * Unlike setHeight, this leaves visibleRows unchanged.
     */
    public final void setSize(int w, int h) {
        width = w;
        height = h;
    }

    private void setContainerSize(int w, int h) {
        containerWidth = w;
        containerHeight = h;
    }

    public final void setY(int top) {
        this.top = top;
        updateTextOrigin();
    }

    /**
     * Only hides or shows the table highlight bar. Nothing else checks it.
     */
    public final void setVisible(boolean visible) {
        this.visible = visible;
    }

    public final boolean isVisible() {
        return visible;
    }
}
