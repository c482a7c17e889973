package tortatro;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class ScriptParser {
    static Hashtable cache = new Hashtable(16);

    static byte mode;
    static StringBuffer logBuffer = new StringBuffer();
    static StringBuffer lineBuffer = new StringBuffer();

    static MessageBuilder reader = new MessageBuilder();  // Message parser.
    public static String[] names;
    public static String[] captions;
    public static String[] choiceArgs;

    public static Hashtable entriesByKey = new Hashtable(16);
    public static Hashtable index;
    public static String[] slots = new String[10];
    public static String[] pendingParams = new String[10];
    public static int[] values = new int[10];
    public static String[] labels = new String[10];
    private static Ability pendingUnit = null;
    static String[] labelsAlt = null;
    public static Vector events = new Vector(4);

    // Reads the key/value fields of the current message (from field 2 on, in pairs)
    // and applies them to item slots, effects, the craft screen and quest progress.
    private static void parseEntries() {
        byte STATE = 0;

        int fields;
        int v_char;
        int m = 0;
        int gapeType = -1;
        short node = -1;
        String key;
        String value;
        String[] gap;
        String objName = null;
        int typea = -1;
        String msg = null;
        String amsg = null;
        String emsg = null;

        short dasd = -1;
        int dur = 0;


        String[] msg0 = null;
        String[] emsg0 = null;
        String gg1 = "-1";
        String gg2 = "-1";

        int f2 = -1;
        int amount = -1;
        int sync = 0;
        int p = 0;
        boolean ib = false;
        fields = reader.fieldCount();
        // Fields are read as key/value pairs starting at field 2: the key is taken at v_char and
        // the loop's own increment then skips past the value. With an odd number of trailing
        // fields, the last key has no value, and getField is asked for index fields.
        for (v_char = 2; v_char < fields; v_char++) {

            key = reader.getField(v_char++);
            value = reader.getField(v_char);

            if (key.equals("N")) {
                node = Short.parseShort(value);
            } else if (key.equals("N1")) {
                gg1 = value;
            } else if (key.equals("A")) {
                gg2 = value;
            } else if (key.equals("O")) {
                objName = value;
            } else if (key.equals("N2")) {
                // N2 arrives one-based and is stored zero-based. A value of 1 targets slot 0, and
                // a missing N2 stays at -1.
                f2 = (Integer.parseInt(value) - 1);
            } else if (key.equals("P")) {
                dasd = Short.parseShort(value);
            } else if (key.equals("M")) {
                msg = value;
            } else if (key.equals("X")) {
                amount = Integer.parseInt(value);
            } else if (key.equals("SR")) {
                sync = Integer.parseInt(value);
            } else if (key.equals("K")) {
                p = Integer.parseInt(value);
            } else if (key.equals("SL")) {
                m = Integer.parseInt(value);
            } else if (key.equals("ST")) {
                dur = Integer.parseInt(value);
            } else if (key.equals("BL")) {
                emsg0 = GameUtil.splitString(value, '|');
            } else if (key.equals("EST")) {
                msg0 = GameUtil.splitString(value, '|');
            } else if (key.equals("IB")) {
                ib = true;
            } else if (key.equals("M2")) {
                gap = GameUtil.splitString(value, '|');
                int textIndex = Integer.parseInt(gap[0]);
                if (gap.length > 1 && textIndex >= 0 && textIndex < GameManager.textTable.length) {
                    GameManager.textTable[textIndex] = gap[1];
                }
            } else if (key.equals("M1")) {
                gap = GameUtil.splitString(value, '*');
                MainScreen.currentSelectedItem().lines = gap;
                MainScreen.currentSelectedItem().parseLines(MainScreen.currentSelectedItem().lines);
                MainScreen.currentSelectedItem().count = amount;
                if (ib) {
                    MainScreen.currentSelectedItem().selected = ib;
                }
                return;

            } else if (key.equals("T")) {
                // Wire type codes are remapped to slot rows. 12 becomes 3, 22 stays 22 and any
                // other code has 16 subtracted, so 16 maps to row 0 and 20 maps to row 4
                // (effects). Unknown codes can come out negative, which addEntry rejects.
                typea = Byte.parseByte(value);
                if (typea == 12) {
                    typea = 3;
                } else if (typea == 22) {
                    typea = 22;
                } else {
                    typea -= 16;
                }
            } else if (key.equals("AA")) {
                amsg = value;
            } else if (key.equals("AB")) {
                emsg = value;
            } else if (key.equals("T0")) {
                // T0 uses the same remap as T but without the 22 case. It is only passed as the
                // type argument to findEntry and removeEntry when STATE is 4.
                gapeType = Byte.parseByte(value);
                if (gapeType == 12) {
                    gapeType = 3;
                } else {
                    gapeType -= 16;
                }
            } else if (key.equals("E")) {
                STATE = Byte.parseByte(value);
            } else if (key.equals("ZN")) {
                // ignored
            } else if (key.equals("NUM")) {
                Byte.parseByte(value);
            } else if (key.equals("ET")) {
                // ignored
            }
        }
        // This runs once every field has been read. It is not reached when M1 returns early.
        MainScreen.stopWaiting();
        // STATE 4 moves an entry between slot rows instead of adding one. It is handled before the
        // generic add/update path, so a message with E=4 never creates a new entry.
        if (STATE == 4) {
            if (typea == 3) {
                // Row 3 stores the entry at the index given by its own width. If no entry matches,
                // a copy of pendingUnit (the item saved by the last row-0 move) is put back into
                // its width slot.
                GameManager.itemSlots[typea][findEntry(objName, gapeType) != null ? findEntry(objName, gapeType).width : MainScreen.copyItem(pendingUnit).width] = findEntry(objName, gapeType) != null ? findEntry(objName, gapeType) : MainScreen.copyItem(pendingUnit);
                removeEntry(objName, gapeType);
            } else if (typea == 0) {
                if (gapeType == 4) {
                    removeEntry(objName, gapeType);
                } else if (findEntry(objName, gapeType) != null && f2 >= 0 && f2 < GameManager.itemSlots[typea].length) {
                    // The sprite image is swapped before the slot is overwritten, and the replaced
                    // item is kept in pendingUnit. A later row-3 move can then restore it.
                    loadItemImage(GameManager.playerSprite, findEntry(objName, gapeType).width);
                    pendingUnit = MainScreen.copyItem(GameManager.itemSlots[typea][f2]);
                    GameManager.itemSlots[typea][f2] = findEntry(objName, gapeType);
                    // priceMin records the slot the entry now sits in.
                    GameManager.itemSlots[typea][f2].priceMin = f2;
                    removeEntry(objName, gapeType);
                }
            }
        } else if (typea != -1) {
            // Types other than 4 and 22 go through addEntry when there is no STATE 4. STATE 2
            // means delete, except for row 3, where STATE 2 makes the message do nothing.
            if (typea == 5) {
                if (MainScreen.mode != -62) {
                    MainScreen.applyCommand(-62);
                }
                if (amsg != null) {
                    String[] gm = GameUtil.splitString(amsg, '*');

                    MainScreen.craftTitles = new String[gm.length];

                    System.arraycopy(gm, 0, MainScreen.craftTitles, 0, gm.length);
                    // Element 3 of the AA list must hold "current/max". For "3/10" this gives
                    // craftCounts {3, 10}. Fewer than four elements, or no slash, throws.
                    MainScreen.craftCounts[0] = Integer.parseInt(gm[3].substring(0, gm[3].indexOf("/")));
                    MainScreen.craftCounts[1] = Integer.parseInt(gm[3].substring(gm[3].indexOf("/") + 1));
                }
                if (emsg != null) {
                    // The literal "DE" clears the craft hints. Any other AB text becomes the hint
                    // list, placed after a fixed heading line.
                    if (!emsg.equals("DE")) {
                        String[] mm = GameUtil.splitString(emsg, '*');

                        MainScreen.craftHints = new String[mm.length + 1];
                        MainScreen.craftHints[0] = "Смешивание атрибутов:";
                        System.arraycopy(mm, 0, MainScreen.craftHints, 1, mm.length);
                        MainScreen.craftEnabled = true;
                    } else {
                        MainScreen.craftHints = null;
                        MainScreen.craftEnabled = false;
                    }
                } else {
                    MainScreen.craftEnabled = false;
                }
                MainScreen.widgets[4].setItems(MainScreen.craftTitles);
            } else if (typea == 3) {
                if (STATE != 2 && objName != null) {
                    String[] ss = GameUtil.splitString(msg, '*');
                    // Row 3 passes N1 as the preferred slot instead of N2. With no N1 the default
                    // "-1" makes addEntry take the first free slot.
                    int half = addEntry(typea, Integer.parseInt(gg1), Integer.parseInt(gg2), ss, objName, Integer.parseInt(gg1), dasd, node, amount, p, m, dur, sync, msg0, emsg0);
                    if (ib) {
                        GameManager.itemSlots[typea][half].selected = ib;
                    }
                }
            } else if (objName != null) {
                if (STATE == 2) {
                    removeEntry(objName, typea);
                } else {
                    String[] ss = GameUtil.splitString(msg, '*');
                    int half = -1;
                    // Effects (row 4) live in MainScreen.effectsA, not in itemSlots. A new effect
                    // takes the first null slot and its own index as position. If every slot is
                    // full, the effect is dropped without notice.
                    if (typea == 4) {
                        if (findEntry(objName, typea) == null) {
                            for (int uu = 0; uu < MainScreen.effectsA.length; uu++) {
                                if (MainScreen.effectsA[uu] == null) {
                                    MainScreen.effectsA[uu] = new Ability(Integer.parseInt(gg1), Integer.parseInt(gg2), ss, objName, uu, dasd, node, amount);
                                    if (ib) {
                                        MainScreen.effectsA[uu].selected = ib;
                                    }
                                    // This lookup finds the effect just stored, since it is
                                    // searched by the same label.
                                    if (findEntry(objName, typea).height == 1) {
                                        findEntry(objName, typea).index = p;
                                        findEntry(objName, typea).gold = sync;
                                        findEntry(objName, typea).extraLines = msg0;

                                    } else if ((findEntry(objName, typea).height == 2) || (findEntry(objName, typea).height == 3) || (findEntry(objName, typea).height == 10)) {

                                        findEntry(objName, typea).silver = m;
                                        findEntry(objName, typea).experience = dur;
                                        findEntry(objName, typea).descriptionLines = emsg0;

                                    }
                                    break;
                                }
                            }
                        } else {
                            // Passing -1 as position leaves the existing effect where it is while
                            // its data is refreshed.
                            findEntry(objName, typea).update(Integer.parseInt(gg1), Integer.parseInt(gg2), ss, objName, -1, dasd, node, amount);
                            if (ib) {
                                findEntry(objName, typea).selected = ib;
                            }
                            if (findEntry(objName, typea).height == 1) {
                                findEntry(objName, typea).index = p;
                                findEntry(objName, typea).gold = sync;
                                findEntry(objName, typea).extraLines = msg0;
                            } else if ((findEntry(objName, typea).height == 2) || (findEntry(objName, typea).height == 3) || (findEntry(objName, typea).height == 10)) {

                                findEntry(objName, typea).silver = m;
                                findEntry(objName, typea).experience = dur;
                                findEntry(objName, typea).descriptionLines = emsg0;
                            }
                        }
                        // Effects return before quest progress and the screen refresh below, so
                        // they never advance collection quests.
                        MainScreen.downloaded = true;
                        return;
                    } else {
                        // Type 22 only updates matching members of the current clan, scanning a
                        // fixed 12 entries, and creates nothing. members must have at least 12
                        // elements.
                        if (typea == 22) {
                            if (MainScreen.currentClan != null) {
                                if (MainScreen.currentClan.members != null) {
                                    for (int uu = 0; uu < 12; uu++) {
                                        if (MainScreen.currentClan.members[uu] != null) {
                                            if (MainScreen.currentClan.members[uu].label.equals(objName)) {
                                                MainScreen.currentClan.members[uu].update(Integer.parseInt(gg1), Integer.parseInt(gg2), ss, objName, -1, dasd, node, amount);

                                            }
                                        }
                                    }
                                }
                            }
                            return;
                        }

                        half = addEntry(typea, Integer.parseInt(gg1), Integer.parseInt(gg2), ss, objName, f2, dasd, node, amount, p, m, dur, sync, msg0, emsg0);

                        if (ib) {
                            if (typea != -1) {
                                if (half != -1) {
                                    GameManager.itemSlots[typea][half].selected = ib;
                                }
                            }
                        }
                        // A failed add (-1) or an empty slot ends processing. This keeps the quest
                        // loop below from indexing itemSlots with -1.
                        if (half == -1) {
                            return;
                        }
                        if (GameManager.itemSlots[typea][half] == null) {
                            return;
                        }

                    }
                    // Update progress of collection quests that need this item.
                    int num = MainScreen.countNonNull(GameManager.questEntries);
                    for (int uu = 0; uu < num; uu++) {
                        // Only quest kinds "2" and "3" count collected items. A quest matches on
                        // the first pair value of the item, and progress is recounted over the
                        // whole row rather than incremented.
                        if (GameManager.questEntries[uu].kind.equals("2") || GameManager.questEntries[uu].kind.equals("3")) {
                            if (GameManager.itemSlots[typea][half].pairs[0][1].equals(GameManager.questEntries[uu].key)) {
                                if (GameManager.questEntries[uu].progress < Integer.parseInt(GameManager.questEntries[uu].target)) {
                                    GameManager.questEntries[uu].progress = MainScreen.sumItemCount(GameManager.questEntries[uu].key, typea);
                                    // Progress is clamped to target, so "12/10" is shown as
                                    // "10/10".
                                    if (GameManager.questEntries[uu].progress >= Integer.parseInt(GameManager.questEntries[uu].target)) {
                                        GameManager.questEntries[uu].progress = Integer.parseInt(GameManager.questEntries[uu].target);
                                    }
                                    GameManager.questEntries[uu].statusText = new StringBuffer().append(String.valueOf(GameManager.questEntries[uu].progress)).append("/").append(GameManager.questEntries[uu].target).toString();
                                    // A notification is queued in the first free of the 10 slots
                                    // with a value of 60. If all slots are taken, the update shows
                                    // no notification.
                                    for (int u0 = 0; u0 < slots.length; u0++) {
                                        if (slots[u0] == null) {
                                            slots[u0] = String.valueOf(GameManager.questEntries[uu].progress);
                                            pendingParams[u0] = String.valueOf(GameManager.questEntries[uu].target);
                                            labels[u0] = GameManager.questEntries[uu].key;
                                            values[u0] = 60;
                                            break;
                                        }
                                    }
                                    if (GameManager.questEntries[uu].progress >= Integer.parseInt(GameManager.questEntries[uu].target)) {
                                        GameManager.questEntries[uu].statusText = "Завершён";
                                        if (GameManager.units != null) {
                                            int index = GameManager.indexOfUnit(Integer.parseInt(GameManager.questEntries[uu].unitId));
                                            if (index != -1) {
                                                BattleUnit testa = GameManager.units[index];
                                                for (int u0 = 0; u0 < testa.hitFrames.length; u0++) {
                                                    if (testa.hitFrames[u0].equals(GameManager.questEntries[uu].unitName)) {
                                                        testa.deathFrames[u0] = "2";
                                                        testa.computeMarkLevel();
                                                        // The last 4 characters of the idle frame text are
                                                        // cut off before the completed suffix is appended.
                                                        // The text is assumed to be at least 4 characters
                                                        // long.
                                                        testa.idleFrames[u0] = testa.idleFrames[u0].substring(0, testa.idleFrames[u0].length() - 4);
                                                        testa.idleFrames[u0] = new StringBuffer(testa.idleFrames[u0]).append("  (Завершено)").toString();
                                                        break;
                                                    }
                                                }
                                            }

                                        }

                                    }

                                }
                            }
                        }
                    }
                }
            }
        }

        // Action 136 with a download pending rebuilds the bag from rows 1, 6 and 2. It takes the
        // item named currentSlotName out of the list as the selection. Both branches do the same
        // lookup, and only the second one clears currentSlotName.
        if (MainScreen.downloadPending && (MainScreen.actionType == 136)) {
            MainScreen.bagItems2 = MainScreen.buildItemsOfTypes(new int[]{1, 6, 2});
            if (MainScreen.selectedItem == null) {
                for (int ui = 0; ui < MainScreen.bagItems2.length; ui++) {
                    if (MainScreen.bagItems2[ui] != null) {
                        if (MainScreen.bagItems2[ui].label.equals(MainScreen.currentSlotName)) {

                            MainScreen.selectedItem = MainScreen.copyItem(MainScreen.bagItems2[ui]);
                            MainScreen.bagItems2[ui] = null;



                            break;
                        }
                    }
                }
                MainScreen.coordD = 133;
            } else {
                MainScreen.bagItems2 = MainScreen.buildItemsOfTypes(new int[]{1, 6, 2});
                for (int ui = 0; ui < MainScreen.bagItems2.length; ui++) {
                    if (MainScreen.bagItems2[ui] != null) {
                        if (MainScreen.bagItems2[ui].label.equals(MainScreen.currentSlotName)) {

                            MainScreen.selectedItem = MainScreen.copyItem(MainScreen.bagItems2[ui]);
                            MainScreen.bagItems2[ui] = null;



                            break;
                        }
                    }
                }
                MainScreen.currentSlotName = null;
                MainScreen.coordD = 133;
            }
            MainScreen.downloadPending = false;
            MainScreen.buildBonusLines();

        } else if (MainScreen.mode == -8) {
            for (int ui = 0; ui < MainScreen.bagItems2.length; ui++) {
                if (MainScreen.bagItems2[ui] != null) {
                    if (MainScreen.bagItems2[ui].label.equals(MainScreen.currentSlotName)) {

                        MainScreen.bagItems2[ui] = MainScreen.copyItem(MainScreen.findItem(1, MainScreen.currentSlotName));


                        break;
                    }
                }
            }
            MainScreen.currentSlotName = null;
            MainScreen.coordD = 133;
        }

    }

    /**
     * Maps an item row type to a sprite part and its frame table, then swaps the player's sprite
     * tile. Types other than 0, 1, 2, 5 and 9 leave tile at -1 and only log it.
     */
    private static void loadItemImage(MoveUnit playerSprite, int type) {
        int imageId = -1, tile = -1;
        switch (type) {
            case 0:
                imageId = GameManager.findSpriteIndex(playerSprite, 5);
                tile = MoveUnit.findFrameIn(GameConfig.unitIdTier10, playerSprite.sprite.ids, imageId, null);
                break;
            case 1:
                imageId = GameManager.findSpriteIndex(playerSprite, 3);
                tile = MoveUnit.findFrameIn(GameConfig.unitIdTier1, playerSprite.sprite.ids, imageId, null);
                break;
            case 2:
                imageId = GameManager.findSpriteIndex(playerSprite, 4);
                tile = MoveUnit.findFrameIn(GameConfig.unitIdTier7, playerSprite.sprite.ids, imageId, null);
                break;
            case 5:
                imageId = GameManager.findSpriteIndex(playerSprite, 7);
                tile = MoveUnit.findFrameIn(GameConfig.unitIdTier5, playerSprite.sprite.ids, imageId, null);
                break;
            case 9:
                imageId = GameManager.findSpriteIndex(playerSprite, 2);
                tile = MoveUnit.findFrameIn(GameConfig.unitIdTier9, playerSprite.sprite.ids, imageId, null);
                break;
            default:
                break;
        }
        if (tile != -1) {
            String spriteId = String.valueOf(imageId);
            StringBuffer stringbuffer;

            (stringbuffer = new StringBuffer()).append(BattleUnit2.spritePath).append(spriteId).append(BattleUnit2.imageExt);
            Image sprite = null;
            // imageCache is checked before loading from spritePath. The built StringBuffer path is
            // not used for loading.
            if (GameManager.imageCache.containsKey(spriteId)) {
                sprite = (Image) GameManager.imageCache.get(spriteId);

            } else {
                sprite = GameUtil.loadCachedImage(BattleUnit2.spritePath, spriteId, 0, false);

            }
            playerSprite.sprite.swapImage(tile, sprite);
            playerSprite.sprite.setTileIndex((short) tile, (short) imageId);
            GameManager.logMessage(String.valueOf(tile), false);

            playerSprite.registerSlot(new Integer(tile));

        } else {
            GameManager.logMessage(String.valueOf(tile), false);
        }
    }

    /**
     * Creates or updates the entry named objName in itemSlots[type] and returns its slot index, or
     * -1. The gapeType argument is the preferred slot. Row 1, or a preferred slot out of range,
     * always takes the first free slot. Otherwise the given slot is overwritten even if it is
     * occupied.
     */
    private static int addEntry(int type, int a, int b, String[] gap, String objName, int gapeType, int dasd, int anum, int f2, int p, int m, int dur, int sync, String[] msg0, String[] emsg0) {

        if ((type < 0) || (type >= GameManager.itemSlots.length)) {
            return -1;
        }
        if (findEntry(objName, type) == null) {
            // The type range checks repeat the guard above and are always false here; only type 1
            // and the slot range decide.
            if ((type == 1) || (type < 0) || (type >= GameManager.itemSlots.length) || (gapeType < 0) || (gapeType >= GameManager.itemSlots[type].length)) {
                for (int g = 0; g < GameManager.itemSlots[type].length; g++) {
                    if (GameManager.itemSlots[type][g] == null) {

                        GameManager.itemSlots[type][g] = new Ability(a, b, gap, objName, g, dasd, anum, f2);
                        if (GameManager.itemSlots[type][g].height == 1) {
                            GameManager.itemSlots[type][g].index = p;
                            GameManager.itemSlots[type][g].gold = sync;
                            GameManager.itemSlots[type][g].extraLines = msg0;
                        } else if ((GameManager.itemSlots[type][g].height == 2) || (GameManager.itemSlots[type][g].height == 3) || (GameManager.itemSlots[type][g].height == 10)) {
                            GameManager.itemSlots[type][g].silver = m;
                            GameManager.itemSlots[type][g].experience = dur;
                            GameManager.itemSlots[type][g].descriptionLines = emsg0;
                        }
                        return g;
                    }
                }
            } else {
                GameManager.itemSlots[type][gapeType] = new Ability(a, b, gap, objName, gapeType, dasd, anum, f2);
                if (GameManager.itemSlots[type][gapeType].height == 1) {
                    GameManager.itemSlots[type][gapeType].index = p;
                    GameManager.itemSlots[type][gapeType].gold = sync;
                    GameManager.itemSlots[type][gapeType].extraLines = msg0;
                } else if ((GameManager.itemSlots[type][gapeType].height == 2) || (GameManager.itemSlots[type][gapeType].height == 3) || (GameManager.itemSlots[type][gapeType].height == 10)) {
                    GameManager.itemSlots[type][gapeType].silver = m;
                    GameManager.itemSlots[type][gapeType].experience = dur;
                    GameManager.itemSlots[type][gapeType].descriptionLines = emsg0;
                }
                return gapeType;

            }

        } else if (findEntry(objName, type) != null) {

            // An update outside row 1 returns the requested index even when it is -1 or differs
            // from where the entry actually sits. Callers then index itemSlots with it.
            if (type != 1) {
                findEntry(objName, type).update(a, b, gap, objName, gapeType, dasd, anum, f2);
                if (findEntry(objName, type).height == 1) {
                    findEntry(objName, type).index = p;
                    findEntry(objName, type).gold = sync;
                    findEntry(objName, type).extraLines = msg0;
                } else if ((findEntry(objName, type).height == 2) || (findEntry(objName, type).height == 3) || (findEntry(objName, type).height == 10)) {
                    findEntry(objName, type).silver = m;
                    findEntry(objName, type).experience = dur;
                    findEntry(objName, type).descriptionLines = emsg0;
                }
                return gapeType;

            } else {
                // Row 1 looks up the actual slot of the entry so that its real index is returned.
                // Unlike other rows, gold and extraLines are not refreshed here.
                for (int g = 0; g < GameManager.itemSlots[type].length; g++) {
                    if (GameManager.itemSlots[type][g] != null) {
                        if (GameManager.itemSlots[type][g].label.equals(objName)) {
                            findEntry(objName, type).update(a, b, gap, objName, g, dasd, anum, f2);
                            if (GameManager.itemSlots[type][g].height == 1) {
                                GameManager.itemSlots[type][g].index = p;
                            } else if ((GameManager.itemSlots[type][g].height == 2) || (GameManager.itemSlots[type][g].height == 3) || (GameManager.itemSlots[type][g].height == 10)) {
                                GameManager.itemSlots[type][g].silver = m;
                                GameManager.itemSlots[type][g].experience = dur;
                                GameManager.itemSlots[type][g].descriptionLines = emsg0;
                            }
                            return g;
                        }
                    }
                }
            }

        }



        return -1;
    }

    /**
     * Deletes the first entry with this label from a slot row, or every matching effect for type
     * 4. Types above 4 are ignored, and negative types throw.
     */
    private static void removeEntry(String objName, int type) {
        if (type < 4) {
            if (type == 0) {
                // Removing a row-0 item clears each hotkey bound to it and saves all 16 hotkeys as
                // a '|'-joined string after each cleared key. Player.hotkeys needs at least 16
                // entries.
                int iitem = MainScreen.indexOfItem(objName);
                for (int gg = 0; gg < Player.hotkeys.length; gg++) {
                    if (Player.hotkeys[gg] == iitem) {
                        Player.hotkeys[gg] = 0;
                        StringBuffer mm = new StringBuffer();
                        for (int jj = 0; jj < 16; jj++) {
                            mm.append(Integer.toString(Player.hotkeys[jj])).append("|");
                        }
                        mm.deleteCharAt(mm.length() - 1);
                        GameManager.saveKeyValue("savekey", "0", mm.toString(), null, null);
                    }
                }

            }
            for (int g = 0; g < GameManager.itemSlots[type].length; g++) {
                if (GameManager.itemSlots[type][g] != null) {
                    if (GameManager.itemSlots[type][g].label.equals(objName)) {
                        GameManager.itemSlots[type][g] = null;
                        break;
                    }
                }
            }
        } else if (type == 4) {
            for (int g = 0; g < MainScreen.effectsA.length; g++) {
                if (MainScreen.effectsA[g] != null) {
                    if (MainScreen.effectsA[g].label.equals(objName)) {
                        MainScreen.effectsA[g] = null;
                        // The effect timers are compacted after each removal so that they stay
                        // packed.
                        GameUtil.compactObjects(MainScreen.effectTimers);
                    }
                }
            }
        }
    }

    /**
     * Returns the first entry with this label in row type (0–3) or in effects (4), otherwise null.
     * Negative types throw.
     */
    private static Ability findEntry(String objName, int type) {
        if (type < 4) {
            for (int g = 0; g < GameManager.itemSlots[type].length; g++) {
                if (GameManager.itemSlots[type][g] != null) {
                    if (GameManager.itemSlots[type][g].label.equals(objName)) {
                        return GameManager.itemSlots[type][g];
                    }
                }
            }
        } else if (type == 4) {
            for (int g = 0; g < MainScreen.effectsA.length; g++) {
                if (MainScreen.effectsA[g] != null) {
                    if (MainScreen.effectsA[g].label.equals(objName)) {
                        return MainScreen.effectsA[g];
                    }
                }
            }
        }
        return null;
    }

    private static Ability findSlot(String objName) {
        for (int g = 0; g < MainScreen.bagItems.length; g++) {
            if (MainScreen.bagItems[g] != null) {
                if (MainScreen.bagItems[g].label.equals(objName)) {
                    return MainScreen.bagItems[g];
                }
            }
        }
        return null;
    }
}
