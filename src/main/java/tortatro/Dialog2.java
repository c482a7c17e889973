package tortatro;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Applies server messages read through reader: loadUnits creates, updates or removes battle units,
 * loadStages handles login results and builds the resource entries.
 */
public final class Dialog2 {

    static Hashtable cache = new Hashtable(16);
    static byte mode;
    static StringBuffer logBuffer = new StringBuffer();
    static StringBuffer lineBuffer = new StringBuffer();
    static MessageBuilder reader = new MessageBuilder();
    public static String slots[] = new String[10];
    public static int values[] = new int[10];
    static String[] pendingValues = null;
    public static Vector changedIndices = new Vector(40);

    private static void loadUnits() {
        if(!GameManager.dataLoaded)
            return;
        String[] sprites = null;
        String[] myHPs = null;
        String[] myMPs = null;
        String[] myMaxHPs = null;
        String[] myMaxMPs = null;
        String[] data = null;
        String[] levels = null;
        String[] weapons = null;
        String[] sides = null;
        String[] tags = null;
        String[] synons = null;
        String[] states = null;
        String[][] items = null;
        String[][] spe = null;
        String[][] spi = null;
        String[][] ce = null;
        String[] bg = null; // BG
        String[] bt = null; // BT
        String[] et = null; // EE
        String[] dt = null; // DE
        int count = Dialog2.reader.fieldCount();
        String field = null;
        String temp = null;
        // Index 0 and 1 are skipped; each pass reads a name at i and its value at i+1, so with a
        // fieldCount of 6 the pairs read are (2,3) and (4,5).
        int kk = 2;
        // fields come in name/value pairs
        for (int i = kk; i < count; ++i) {
            // The post-increment here plus the loop's ++i moves two fields per pass; an odd count
            // leaves a last name read with its value taken from index count.
            field = Dialog2.reader.getField(i++);
            temp = Dialog2.reader.getField(i);
            if (field.equals("O"))
                data = GameUtil.splitString(temp, '|');
            else if (field.equals("N"))
                sprites = GameUtil.splitString(temp, '|');
            else if (field.equals("LV"))
                levels = GameUtil.splitString(temp, '|');
            else if (field.equals("CR")) {
                // nothing to do
            } else if (field.equals("CA"))
                synons = GameUtil.splitString(temp, '|');
            else if (field.equals("RI"))
                tags = GameUtil.splitString(temp, '|');
            else if (field.equals("ST"))
                states = GameUtil.splitString(temp, '|');
            else if (field.equals("I")) {
                // The item list is comma separated, one entry per unit, each wrapped in a
                // one-element array so it can share ce with CE.
                String[] p = null;
                if((p = GameUtil.splitString(temp, ',')) != null)
                {
                    ce = new String[p.length][];
                    for(int ff=0; ff<ce.length; ff++)
                        ce[ff] = new String[]{p[ff]};

                }
                // A lone "-1" means no items for any unit and clears ce, so the equip steps below
                // are skipped.
                if(ce != null)
                    if(ce.length == 1)
                        if(ce[0].length == 1)
                            if(ce[0][0].equals("-1"))
                                ce = null;
            } else if (field.equals("D")) {
                // D carries ids to remove; the method returns right after, so any field after D
                // and the whole creation pass are ignored for this message.
                String[] f = null;
                f = GameUtil.splitString(temp.trim(),'|');
                int c = f.length;
                for(int j = 0; j < c; ++j) {
                    int k = -1;
                    if((k = GameManager.findUnitIndex(f[j])) != -1) {
                        // remove the unit
                        if(GameManager.playerSprite.linkedUnit == GameManager.units[k])
                            GameManager.playerSprite.clearTarget();

                        // Frame and sprite images are marked unused so the image cache may release
                        // them once the unit is gone.
                        int fSize = GameManager.units[k].sprite.frameIds.length;
                        for(int f1 = 0; f1 < fSize; ++f1)
                            GameManager.setImageUsed(String.valueOf(GameManager.units[k].sprite.frameIds[f1]), false);

                        GameManager.setImageUsed(String.valueOf(GameManager.units[k].spriteId), false);

                        BattleUnit2 removed = GameManager.units[k];
                        if(GameManager.creatures != null && GameManager.creatures.length > 0) {
                            for (int j2 = GameManager.creatures.length; --j2 >= 0; ) {
                                // Creatures tied to the removed unit get state 100 and lose the
                                // link, so none keeps a reference to it.
                                if (GameManager.creatures[j2] != null
                                        && GameManager.creatures[j2].linkedUnit != null
                                        && GameManager.creatures[j2].linkedUnit == removed) {
                                    BattleUnit2 creature = GameManager.creatures[j2];
                                    creature.stateCode = 100;
                                    GameManager.creatures[j2].linkedUnit = null;
                                }
                            }
                        }

                        // The slot is nulled last, making it free for the search in the creation
                        // pass of a later message.
                        GameManager.units[k].sprite.animData = null;
                        GameManager.units[k].sprite = null;
                        GameManager.units[k] = null;
                    }
                }
                return;
            } else if (field.equals("CE")) {
                String[] p = null;
                if((p = GameUtil.splitString(temp, ',')) != null)
                {
                    ce = new String[p.length][];
                    for(int ff=0; ff<ce.length; ff++)
                        ce[ff] = new String[]{p[ff]};

                }
                // ce[0] is an array, so comparing it to "" is never true and this check never
                // clears ce.
                if(ce != null)
                    if(ce.length == 1)
                        if(ce[0].equals(""))
                            ce = null;
            } else if (field.equals("UN"))
                weapons = GameUtil.splitString(temp, '|');
            else if (field.equals("CL"))
                sides = GameUtil.splitString(temp, '|');
            else if (field.equals("HP"))
                myHPs = GameUtil.splitString(temp, '|');
            else if (field.equals("MHP"))
                myMaxHPs = GameUtil.splitString(temp, '|');
            else if (field.equals("MP"))
                myMPs = GameUtil.splitString(temp, '|');
            else if (field.equals("MMP"))
                myMaxMPs = GameUtil.splitString(temp, '|');
            else if (field.equals("ID")) {
                // Each unit's entry is a dot separated list; a lone "0" becomes null, meaning no
                // entries for that unit.
                String[] p = GameUtil.splitString(temp, '|');
                items = new String[p.length][];
                for(int j = 0; j < items.length; ++j) {
                    items[j] = GameUtil.splitString(p[j], '.');
                    if(items[j].length == 1)
                        if(items[j][0].equals("0"))
                            items[j] = null;
                }

            } else if (field.equals("SPE")) {
                String[] p = GameUtil.splitString(temp, '|');
                spe = new String[p.length][];
                for(int j = 0; j < spe.length; ++j) {
                    spe[j] = GameUtil.splitString(p[j], '.');
                    if(spe[j].length == 1)
                        if(spe[j][0].equals("0"))
                            spe[j] = null;
                }

            } else if (field.equals("SPI")) {
                String[] p = GameUtil.splitString(temp, '|');
                spi = new String[p.length][];
                for(int j = 0; j < spi.length; ++j) {
                    spi[j] = GameUtil.splitString(p[j], '.');
                    if(spi[j].length == 1)
                        if(spi[j][0].equals("0"))
                            spi[j] = null;
                }

            } else if (field.equals("BG"))
                bg = GameUtil.splitString(temp, '|');
            else if (field.equals("BT"))
                bt = GameUtil.splitString(temp, '|');
            else if (field.equals("EE"))
                et = GameUtil.splitString(temp, '|');
            else if (field.equals("DE"))
                dt = GameUtil.splitString(temp, '|');
        }

        int c = 0;
        int k = -1;
        int free = -1;

        if(data == null)
            return;

        int myLevel = -1;
        c = data.length;

        for (int i = 0; i < c; ++i) {
            // Each entry of data is a unit id; the matching index i selects that unit's value in
            // every other per-unit array, so all arrays must hold at least data.length entries.
            k = findAltIndex(Integer.parseInt(data[i]));
            // Only a unit not yet in the game gets the full setup below; an existing one takes the
            // lighter update in the else branch.
            if (k == -1) {
                // not in the game yet: look for a free slot
                free = -1;
                if(GameManager.units != null)
                    for(int z = 0; z < GameManager.unitCount; ++z)
                    {
                        if(GameManager.units[z] == null)
                        {
                            free = z;
                            break;
                        }
                    }

                k = free;
                if(k != -1){
                    // create a new unit and fill it
                    GameManager.units[k] = new BattleUnit2();

                    // Returning here ends processing for all remaining ids, and the unit just
                    // placed at k keeps its default fields.
                    if(sides == null)
                     return;
                    // The sign of the side value sets visibility and its absolute value is the
                    // class, so -3 makes a hidden class 3 unit.
                    myLevel = Integer.parseInt(sides[i]);
                    GameManager.units[k].setUnitClass(
                            Math.abs(myLevel));

                    if(myLevel >=0)
                        GameManager.units[k].isVisible = true;
                    else
                        GameManager.units[k].isVisible = false;
                    // initialize runs after setUnitClass and before the fields below, so values
                    // read from the message override whatever initialize sets.
                    GameManager.units[k].initialize();

                    if(ce != null)  {
                        if(ce[i] != null) {
                            if(ce[i][0] != null) {
                                if(!ce[i][0].equals("-1")
                                        && !ce[i][0].equals("")) {
                                    String[] g = null;
                                    // A unit's item entry may list several items with '|'; each
                                    // may carry an effect after '+', as in "12+5", which equips 12
                                    // and applies "12+5".
                                    if((g = GameUtil.splitString(ce[i][0], '|')) != null) {
                                        int cc = g.length;
                                        for(int ii = 0; ii < cc; ++ii) {
                                            if(g[ii] != null)
                                                if(!g[ii].equals(""))
                                                    if(!g[ii].equals("-1"))
                                                    {
                                                        String[] g2 = null;
                                                        if((g2 = GameUtil.splitString(g[ii], '+')) != null) {
                                                            if(g2.length == 1)
                                                                GameManager.units[k].equipItem(Integer.parseInt(g2[0]), true, false);
                                                            else if(g2.length > 1) {
                                                                GameManager.units[k].equipItem(Integer.parseInt(g2[0]), true, false);
                                                                GameManager.units[k].applyEffect(g2[0] + "+" + g2[1]);
                                                            }
                                                        }
                                                    }
                                        }
                                    }

                                }
                            }
                        }
                    }

                    if(bg != null) {
                        if(bg[i] != null) {
                            // "-1" stands for an empty label; any other text is shown as is.
                            GameManager.units[k].labelText = bg[i].equals("-1")
                                    ? "" : bg[i];
                        }
                    }
                    if(bt != null) {
                        if(bt[i] != null) {
                            GameManager.units[k].subLabel = bt[i].equals("-1") ? "" : bt[i];
                        }
                    }
                    if(et != null) {
                        if(et[i] != null) {
                            // Both "-1" and "" mean no effect, so applyEffect is called only for a
                            // real value.
                            if(!(et[i].equals("-1") || et[i].equals("")))
                                GameManager.units[k].applyEffect(et[i]);
                        }
                    }

                    if(sprites != null) {
                        if(sprites[i] != null) {
                            GameManager.units[k].displayName = sprites[i];
                        }
                    }
                    if(levels != null) {
                        if(levels[i] != null) {
                            GameManager.units[k].pathIndex = Integer.parseInt(levels[i]);
                        }
                    }
                    if(data[i] != null)
                        GameManager.units[k].unitId = Integer.parseInt(data[i]);
                    if(weapons != null) {
                        if(weapons[i] != null) {
                            loadItemImage(GameManager.units[k], Integer.parseInt(weapons[i]));
                        }
                    }
                    if(synons != null) {
                        if(synons[i] != null) {
                            GameManager.units[k].alignmentLabel = synons[i];
                            // A unit opposed to a non neutral player, itself not neutral, is put
                            // on the right side and its index is recorded once in changedIndices;
                            // every other case sets the left side.
                            Integer kk2 = new Integer(k);
                            if(!GameManager.playerSprite.alignmentLabel.equals("Нейтральный")
                                    && !GameManager.playerSprite.alignmentLabel.equals(GameManager.units[k].alignmentLabel)
                                    && !GameManager.units[k].alignmentLabel.equals("Нейтральный")
                                    && !changedIndices.contains(kk2)) {
                                changedIndices.addElement(kk2);
                                GameManager.units[k].isRightSide = true;
                            } else {
                                GameManager.units[k].isRightSide = false;
                            }
                        }
                    }

                    if(myHPs != null)
                    {
                        if(myHPs[i] != null)
                            GameManager.units[k].currentHp = Integer.parseInt(myHPs[i]);
                    }
                    if(myMPs != null)
                    {
                        if(myMPs[i] != null)
                            GameManager.units[k].shieldPoints = Integer.parseInt(myMPs[i]);
                    }
                    if(myMaxHPs != null)
                    {
                        if(myMaxHPs[i] != null)
                            GameManager.units[k].maxHp = Integer.parseInt(myMaxHPs[i]);
                    }
                    if(myMaxMPs != null)
                    {
                        if(myMaxMPs[i] != null)
                            GameManager.units[k].level = Integer.parseInt(myMaxMPs[i]);
                    }
                    if(tags != null) {
                        if(tags[i] != null) {
                            // The old sprite id is handed to loadSpriteByName with false before
                            // the new id is stored, so the order of these two lines matters.
                            short id = Short.parseShort(tags[i]);
                            GameManager.units[k].loadSpriteByName(String.valueOf(GameManager.units[k].spriteId), false);
                            GameManager.units[k].spriteId = id;
                        }
                    }
                    if(states != null)
                        if(states[i] != null)
                        {
                            // State 0 stops a casting unit, 1 starts its action, 2 plays animation
                            // 80 and clears casting; other values do nothing.
                            int st = Integer.parseInt(states[i]);
                            if(st == 0)
                            {
                                if(GameManager.units[k].isCasting) {
                                    GameManager.units[k].loadSpriteByName(String.valueOf(GameManager.units[k].spriteId), false);
                                    GameManager.units[k].stopAction();
                                }
                            }
                            else if(st == 1)
                            {
                                GameManager.units[k].loadSpriteByName(String.valueOf(GameManager.units[k].spriteId), true);
                                GameManager.units[k].startAction();
                            }
                            else if(st == 2)
                            {
                                GameManager.units[k].setAnimation(80, 1);
                                if(GameManager.units[k].isCasting)
                                    GameManager.units[k].isCasting = false;
                            }

                        }

                    // Links run after unitId is set above, since they match objects by that id.
                    attachAuxA(GameManager.units[k]);
                    attachAuxB(GameManager.units[k]);
                    attachLinkedSprites(GameManager.units[k]);

                    // Timed effects are added only when ids, durations and rates are all present
                    // for this unit.
                    if(spe != null)
                        if(spe[i] != null)
                            if(spi != null)
                                if(spi[i] != null)
                                    if(items != null)
                                    if(items[i] != null)
                                        addSkillEffects(items, spe, spi, i, k);
                }
            } else {

                if(sprites != null) {
                    if(sprites[i] != null) {
                            GameManager.units[k].displayName = sprites[i];
                    }
                }
                if(bg != null) {
                    if(bg[i] != null) {
                        GameManager.units[k].labelText = bg[i].equals("-1")
                                ? "" : bg[i];
                    }
                }
                if(bt != null) {
                    if(bt[i] != null) {
                        GameManager.units[k].subLabel = bt[i].equals("-1") ? "" : bt[i];
                    }
                }
                if(et != null) {
                    if(et[i] != null) {
                        if(!(et[i].equals("-1") || et[i].equals("")))
                            GameManager.units[k].applyEffect(et[i]);
                    }
                }
                if(dt != null) {
                    // DE lists slot numbers joined by '+', as "3+7", and each is removed from an
                    // existing unit; new units never read it.
                    if(dt[i] != null && !dt[i].equals("-1") && !dt[i].equals("")) {
                        String[] g = null;
                        if((g = GameUtil.splitString(dt[i], '+')) != null) {
                            int cc = g.length;
                            for(int ii = 0; ii < cc; ++ii) {
                                if(g[ii] != null)
                                    if(!(g[ii].equals("-1") || g[ii].equals("")))
                                        GameManager.units[k].removeSlot(
                                                new Integer(Integer.parseInt(g[ii]))
                                        );
                            }
                        }
                    }
                }

                if(levels != null) {
                    if(levels[i] != null) {
                        GameManager.units[k].pathIndex = Integer.parseInt(levels[i]);
                    }
                }
                if(data[i] != null)
                    GameManager.units[k].unitId = Integer.parseInt(data[i]);

                if(ce != null) {
                    if(ce[i] != null) {
                        // ce[i] is an array, so this comparison with "" is always false and the
                        // test always passes.
                        if(!ce[i].equals("")){
                            if(ce[i][0] != null) {
                                if(!ce[i][0].equals("-1")
                                        && !ce[i][0].equals("")) {
                                    String[] g = null;
                                    // For an existing unit only the first item, and an effect
                                    // taken from the second '|' part, are applied, unlike the per
                                    // item loop for a new unit.
                                    if((g = GameUtil.splitString(ce[i][0], '|')) != null && g.length == 1)
                                        GameManager.units[k].equipItem(Integer.parseInt(g[0]), true, false);
                                    else if(g != null && g.length > 1) {
                                        GameManager.units[k].equipItem(Integer.parseInt(g[0]), true, false);
                                        GameManager.units[k].applyEffect(g[0] + "+" + g[1]);
                                    }

                                }
                            }
                        }
                    }
                }

                if (weapons != null) {
                    if(weapons[i] != null)
                        loadItemImage(GameManager.units[k], Integer.parseInt(weapons[i]));
                }

                if (myHPs != null) {
                    if (myHPs[i] != null)
                        GameManager.units[k].currentHp = Integer.parseInt(myHPs[i]);

                }
                if (myMPs != null) {
                    if (myMPs[i] != null)
                        GameManager.units[k].shieldPoints = Integer.parseInt(myMPs[i]);

                }
                if (myMaxHPs != null) {
                    if (myMaxHPs[i] != null)
                        GameManager.units[k].maxHp = Integer.parseInt(myMaxHPs[i]);

                }
                if (myMaxMPs != null) {
                    if (myMaxMPs[i] != null)
                        GameManager.units[k].level = Integer.parseInt(myMaxMPs[i]);

                }
                if (tags != null) {
                    if (tags[i] != null) {
                        // Unlike the creation pass, an existing unit takes the new sprite id
                        // without reloading the old sprite.
                        GameManager.units[k].spriteId = Short.parseShort(tags[i]);
                    }
                }
            }
        }
    }

    /**
     * ids, times and rates hold the dot separated lists for unit i; effects are added to the unit
     * at slot k only when all three lists have the same length.
     */
    private static void addSkillEffects(String[][] ids, String[][] times, String[][] rates, int i, int k) {
        int total = ids[i].length;
        int totalB = times[i].length;
        int totalC = rates[i].length;
        if(totalB == totalC)
            if(totalC == total) {
            for(int l = 0; l < totalB; ++l)
            {
                int a = Integer.parseInt(ids[i][l]);
                int b = Integer.parseInt(times[i][l]);
                short drtn = Short.parseShort(rates[i][l]);
                // An entry with any value of zero or below is skipped rather than added.
                if(!(b <= 0 || drtn <= 0 || a <= 0))
                {

                    GameManager.units[k].addEffect(a, b, (byte)-1,
                            null, drtn);
                }
            }
        }
    }

    /**
     * Binds auxA objects waiting for this unit's id; linkId is reset to 0 so the same object is
     * not bound again.
     */
    private static void attachAuxA(BattleUnit2 what) {
        if(GameManager.auxA != null) {
            for (int j = GameManager.auxA.length; --j >= 0; ) {
                if (GameManager.auxA[j] != null) {
                    if (GameManager.auxA[j].linkId ==
                        what.unitId) {
                        GameManager.auxA[j].linkedUnit = what;
                        GameManager.auxA[j].linkId = 0;
                    }
                }
            }
        }
    }

    private static void attachAuxB(BattleUnit2 what) {
        if(GameManager.auxB != null) {
            for (int j = GameManager.auxB.length; --j >= 0; ) {
                if (GameManager.auxB[j] != null) {
                    if (GameManager.auxB[j].linkId ==
                        what.unitId) {
                        GameManager.auxB[j].linkedUnit = what;
                        GameManager.auxB[j].linkId = 0;
                    }
                }
            }
        }
    }

    /**
     * A creature matching by homeMap or spawnMap is bound to the unit, and both fields are reset
     * to 0 once it is bound.
     */
    private static void attachLinkedSprites(BattleUnit2 what) {
        if(GameManager.creatures != null) {
            for (int j = GameManager.creatures.length;
                 --j >= 0; ) {
                if (GameManager.creatures[j] != null) {
                    if (GameManager.creatures[j].homeMap ==
                        what.unitId
                        || GameManager.creatures[j].spawnMap ==
                        what.unitId) {
                        GameManager.creatures[j].linkedUnit = what;
                        Creature creature = GameManager.creatures[j];
                        GameManager.creatures[j].spawnMap = 0;
                        creature.homeMap = 0;
                    }
                }
            }
        }
    }

    /**
     * Handles login, server list and resource fields; RN, LV, XB and FR must come before E, which
     * consumes them.
     */
    private static void loadStages() {
        String[] states = null;
        short[] levels = null;
        String[] extras = null;
        int[] sc = null;

        int count = Dialog2.reader.fieldCount();
        String field = null;
        String temp = null;
        int kk = 2;
        // fields come in name/value pairs
        for(int i = kk; i < count; ++i) {
            field = Dialog2.reader.getField(i++);
            temp = Dialog2.reader.getField(i);
            if(field.equals("PROXY")) {

                // Play time adds the elapsed milliseconds divided by 100, so 25,000 ms adds 250.
                GameMidlet.timePlayed += (System.currentTimeMillis() - GameScreen.startTime) / 100L;

                String[] parts = GameUtil.splitString(temp, '#');
                int l = parts.length;
                NetworkClient.addresses = new String[l];
                NetworkClient.ports = new String[l];
                for(int j = 0; j < l; ++j){
                    // Each server entry is split on the letter 's'; an entry without it gets no
                    // port, leaving a null in ports.
                    String[] p = GameUtil.splitString(parts[j], 's');
                    NetworkClient.addresses[j] = p[0];
                    if(p.length > 1)
                        NetworkClient.ports[j] = p[1];
                }
            } else if(field.equals("RN")) {
                states = GameUtil.splitString(temp, '|');
            } else if(field.equals("LV")) {
                levels = GameUtil.parseShortArray(temp, '|');
            } else if(field.equals("XB")) {
                extras = GameUtil.splitString(temp, '_');
            } else if(field.equals("FA")) {
                // Result 16 copies the stored values into the login fields, saves them and logs in
                // again; result 1 finishes login and opens screen 38.
                if(temp.equals("16")) {

                    GameScreen.loginName = GameScreen.userId;
                    GameScreen.password = GameScreen.userName;
                    GameScreen.saveUserRecord();
                    GameScreen.tryLogin();

                } else if(temp.equals("1")) {
                    // A different login name resets playerName to "*" before the record is saved.
                    if(!GameScreen.userId.equals(GameScreen.loginName)) {
                            GameScreen.userId = GameScreen.loginName;
                            GameScreen.playerName = "*";
                    }
                    GameScreen.userName = GameScreen.password;

                    NetworkClient.dataStatus = NetworkClient.textLabels[GameScreen.selectedServer];

                    GameScreen.saveUserRecord();
                    // With no RN field earlier in this message the first button reads "Да",
                    // otherwise "Меню".
                    if(states == null)
                        MainScreen.widgets[0].setText("Да");
                    else
                        MainScreen.widgets[0].setText("Меню");
                    MainScreen.widgets[1].setText("Назад");
                    GameScreen.screenId = 38;
                    GameScreen.slotIndex = 0;
                    MainScreen.craftFooter = "OK в игру";
                    if(GameScreen.loginType == 1)
                    {
                        MainScreen.stopWaiting();
                    }
                }
            } else if(field.equals("TJ")) {
                // nothing to do
            } else if(field.equals("FR")) {
                sc = GameUtil.parseIntArray(temp , '|');
            } else if(field.equals("YZ")) {
                GameScreen.savedServer = temp;
            } else if(field.equals("E")) {
                // Three entries are allocated, so more than three names in RN would run past the
                // array.
                GameManager.resources = new ResourceEntry[3];
                // Without RN data no entries are built and pending action 8 is set instead.
                if(states != null) {
                    int[] resolution = sc;
                    String[] bufer = extras;
                    short[] s1 = levels;
                    String[] st = states;

                    for (int h = 0; h < st.length; ++h) {
                        GameManager.resources[h] = new ResourceEntry();
                        GameManager.resources[h].name = st[h];
                        GameManager.resources[h].state = (byte) s1[h];
                        String[] p2;
                        // A one character entry is taken whole; a longer one is split on '|', with
                        // the first part as the class and the rest as frame overrides.
                        if (bufer[h].length() > 1) {
                            p2 = GameUtil.splitString(bufer[h], '|');
                        } else
                            p2 = new String[]{bufer[h]};

                        // The first value's sign decides loaded, positive being true, and its
                        // absolute value becomes the flag.
                        GameManager.resources[h].flag = (byte) Math.abs(Integer.
                                parseInt(p2[0]));
                        GameManager.resources[h].loaded = (Integer.parseInt(p2[0]) > 0)
                                ? true : false;

                        AnimationPlayer ag = GameManager.animFactory.create();
                        GameManager.resources[h].imageCache = ag;
                        if(p2.length > 1)
                        {
                            for(int f = 1; f < p2.length; ++f)
                            {
                                // The Player for effects is created on first need and points back
                                // to its animation.
                                if(ag.cache == null)
                                {
                                    ag.cache =
                                            new Player();
                                    ag.cache.owner = ag;
                                }
                                String[] p3;
                                if((p3 = GameUtil.splitString(p2[f], '+')) !=
                                   null) {
                                    if (p3.length > 1) {
                                        GameManager.prepareEffects();
                                        ag.cache.
                                                applyEffect(
                                                        p3[0] +
                                                        String.
                                                        valueOf('+') + p3[1]);

                                    }

                                    int frame = Integer.parseInt(p3[0]);

                                    byte clss = Byte.parseByte(p2[0]);

                                    ag.animIndex = BattleUnit2.getTypeRank((byte) Math.
                                            abs(clss)) - 1;

                                    short[] frms = GameManager.getFrames((byte)Math.
                                    abs(clss), clss > 0);

                                    int findr = BattleUnit2.findFrame(frms, frame, ag);

                                    if(ag.frameIds == null) {
                                        ag.frameIds = new short[frms.length];
                                        System.arraycopy(frms, 0, ag.frameIds, 0, frms.length);
                                    }
                                    if(ag.images == null) {
                                        int len = ag.frameIds.length;
                                        String n = null;
                                        for(int kk1 = 0; kk1 < len; ++kk1)
                                        {
                                            n = String.valueOf(ag.frameIds[kk1]);
                                            if(GameManager.imageCache != null && GameManager.imageCache.containsKey(n)) {
                                                GameManager.imageCache.get(n);
                                            } else {
                                                GameManager.putImage(n,
                                                        GameUtil.
                                                        loadCachedImage(BattleUnit2.spritePath,
                                                                n, 0, false));
                                            }
                                            ag.setImage(frms[kk1],
                                                        (Image) GameManager.imageCache.
                                                        get(n));

                                        }
                                    }

                                    // Only frame numbers below 2800 replace an image; larger ones
                                    // keep the class frames.
                                    if(frame < 2800) {
                                        Image temporar = null;
                                        String path = String.valueOf(frame);
                                        StringBuffer st1 = new StringBuffer();
                                        st1.append(BattleUnit2.spritePath).append(
                                                path).append(BattleUnit2.imageExt);
                                        if(GameManager.imageCache.containsKey(path)) {
                                            temporar = (Image)GameManager.imageCache.get(path);
                                            GameManager.setImageUsed(path, true);
                                        } else {
                                            temporar =
                                                GameUtil.
                                                loadCachedImage(BattleUnit2.
                                            spritePath, path, 0, false);
                                            GameManager.putImage(path, temporar);
                                        }
                                        if (temporar != null) {
                                            ag.setImage(findr, temporar);
                                            ag.replaceFrame((short)findr, (short) frame);
                                            // The replaced frame's old image is marked unused once
                                            // the new image takes its place.
                                            GameManager.setImageUsed(String.valueOf(findr), false);
                                        }
                                    }
                                }
                            }
                        }
                        else {
                            // single class value

                            byte clss = Byte.parseByte(p2[0]);

                            ag.animIndex = BattleUnit2.getTypeRank((byte) Math.
                                    abs(clss)) - 1;

                            short[] frms = GameManager.getFrames((byte)Math.
                                    abs(clss), clss > 0);

                            if(ag.frameIds == null) {
                                ag.frameIds = new short[frms.length];
                                System.arraycopy(frms, 0, ag.frameIds, 0, frms.length);
                            }
                            if(ag.images == null) {
                                int len = frms.length;
                                String n = null;
                                for(int kk1 = 0; kk1 < len; ++kk1)
                                {
                                    n = String.valueOf(frms[kk1]);
                                    Image ln = null;

                                    if(GameManager.imageCache != null && GameManager.imageCache.containsKey(n)) {
                                        ln = (Image)GameManager.imageCache.get(n);
                                        GameManager.setImageUsed(n, true);
                                    } else {
                                        ln = GameUtil.loadCachedImage(BattleUnit2.spritePath,
                                                    n, 0, false);
                                        GameManager.putImage(n,
                                                ln);
                                    }
                                    ag.setImage(frms[kk1],
                                                ln);

                                }
                            }
                        }

                        GameManager.resources[h].imageCache = ag;
                        // Starts the animation with 4 and -1 once all frames are set.
                        GameManager.resources[h].imageCache.startAnimation(4, -1);
                    }
                } else {
                    GameScreen.pendingAction = 8;
                }
            }
        }
    }
}
