package tortatro;
import java.util.Hashtable;

/**
 * Class to read game script of engine
 */
public final class ScriptParser {

    static Hashtable cache = new Hashtable<>(16);
    static byte mode;
    static StringBuffer textBuffer = new StringBuffer();
    static StringBuffer lineBuffer = new StringBuffer();
    static RecordReader reader = new RecordReader();
    public static String[] lines;
    public static boolean[] flags;
    public static Hashtable properties;
    public static String[] names = new String[10];
    public static int[] values = new int[10];
    public static String[] labels = new String[10];

    /**
     * Parse message of system
     */
    private static void applySystemRecords() {
        int count = reader.fieldCount();
        int saveSlot = -1;
        int health = -1;
        String units = null;
        // Fields from index 2 onward come in key/value pairs. The i++ in the body reads the key,
        // and the loop's i++ then skips past the value.
        for (int i = 2; i < count; i++) {
            String key = reader.getField(i++);
            String value = reader.getField(i);

            if (key.equals("TY")) {
                saveSlot = Integer.parseInt(value);
            } else if (key.equals("VA")) {
                health = Integer.parseInt(value);
            } else if (key.equals("NA")) {
                units = value;
            } else if (key.equals("D")) {
                //"D" field is special message.
                String textid = value;
                // attr[0] picks the "sy" table entry. The remaining attr items become the values
                // filled into that entry's '*' placeholders.
                String[] attr = GameUtil.splitString(textid, '|');
                textid = GameStringTable.lookup("sy" + attr[0]);
                String[] sy = GameUtil.splitString(textid, '|');
                if (sy != null) {
                    String temp[] = new String[sy.length];
                    // The write to sy[1] below acts on this fresh array, not on the array
                    // splitString returned.
                    System.arraycopy(sy, 0, temp, 0, sy.length);  //copy to other array.
                    sy = temp;
                    // Rebuild message. Replace with parameter of system script(attr).
                    String[] dest = new String[attr.length - 1];
                    System.arraycopy(attr, 1, dest, 0, dest.length);
                    sy[1] = GameUtil.fillPlaceholders(sy[1], '*', dest);
                    // sy[0] is the message type. Type 6 goes through queueMessage and every other
                    // type through queueNoticeNoGap, but both are logged with the same entry.
                    int enumValue = Integer.parseInt(sy[0]);
                    if (enumValue == 6) {
                        queueMessage(sy[1]);
                        addEntry(5, "\u0421\u0438\u0441\u0442\u0435\u043c\u0430:", sy[1], "0");
                    } else {
                        queueNoticeNoGap(sy[1]);
                        addEntry(5, "\u0421\u0438\u0441\u0442\u0435\u043c\u0430:", sy[1], "0");
                    }
                }
            }
        }
        // Without an NA field the plain stat update is used. With a name, only slots 11 and 12 are
        // updated and any other slot is dropped.
        if (units == null && GameManager.playerSprite != null) {
            GameManager.playerSprite.updateStat(saveSlot, health);
        } else
          if (GameManager.playerSprite != null) {
            if (saveSlot == 12 || saveSlot == 11) {
                GameManager.playerSprite.updateNamedStat(saveSlot, health, units);
            }
        }
        // Slot 5 triggers a map event whose index is mapBase offset by the VA value.
        if (saveSlot == 5) {
            GameManager.triggerMapEvent(GameManager.mapBase + health, GameManager.mapParam);
        }
    }

    /**Parse data of unit on map
     * 
     * Set current action for unit.
     */
    private static void applyUnitRecords() {
        int count = reader.fieldCount();
        MoveUnit sprite = null;
        BattleUnit2 target = null;
        int mid = 0;
        int action = -1;
        int[] pos = null;
        int kind = -1; //kind of target
        // Same key/value pair walk as applySystemRecords, starting at field 2.
        for (int i = 2; i < count; i++) {
            String field = reader.getField(i++);
            String value = reader.getField(i);

            if (field.equals("ID")) {
                if (value != null && !value.equals("") && !value.equals("null")) {
                    //Find info of unit
                    int enumValue = Integer.parseInt(value);
                    // playerSprite is read without a null check, so an ID field needs a player
                    // present.
                    if (enumValue == GameManager.playerSprite.unitId) {
                        sprite = GameManager.playerSprite;
                    } else {
                        int monId = findAltIndex(enumValue);
                        if (monId != -1) {
                            sprite = GameManager.players[monId];
                        }
                    }
                }
            } else if (field.equals("AT")) {
                if (value != null && !value.equals("") && !value.equals("null")) {
                    //Get action index
                    action = Integer.parseInt(value);
                    // An action of 300 ends parsing with no change to any unit. Fields after it
                    // are not read.
                    if (action != 91 && action == 300) {
                        return;
                    }
                }
            } else if (field.equals("BP")) {
                // BP sets which table MID is looked up in, so BP must come before MID in the
                // record. Otherwise kind is still -1 and no target is set.
                kind = Integer.parseInt(value);
            } else if (field.equals("MID")) {
                if (value != null && !value.equals("") && !value.equals("null")) {
                    mid = Integer.parseInt(value);
                    // Kinds 1 to 4 select monsters, players (including the player sprite), npcs
                    // and teams. Any other kind leaves target null.
                    switch (kind) {
                        case 1:
                            int targetId = findUnitIndex(mid);
                            if (targetId != -1) {
                                target = GameManager.monsters[targetId];
                            }
                            break;
                        case 2:
                            if (mid == GameManager.playerSprite.unitId) {
                                target = GameManager.playerSprite;
                            } else {
                                int enumValue = findAltIndex(mid);
                                if (enumValue != -1) {
                                    target = GameManager.players[enumValue];
                                }
                            }
                            break;
                        case 3:
                            int npcId = findPoolIndex(mid);
                            if (npcId != -1) {
                                target = GameManager.npcs[npcId];
                            }
                            break;
                        case 4:
                            npcId = findUnitGroupIndex(mid);
                            if (npcId != -1) {
                                target = GameManager.teams[npcId];
                            }
                    }
                }
            } else if (field.equals("PR")) {
                if (value != null && !value.equals("null")) {
                    pos = GameUtil.parseIntArray(value, '|');
                }
            }
        }
        //Trigger action for the unit.
        if (sprite != null) {
            // Action 84 calls onDie and 91 calls die. Every other value, including -1 when AT is
            // missing, is stored with the position and target for the unit to act on later.
            if (action == 84) {
                sprite.onDie();
            } else if (action == 91) {
                sprite.die();
            } else {
                sprite.pendingAction = action;
                sprite.targetPos = pos;
                sprite.pendingTarget = target;
            }
        }
    }

    /**Parse data of terrain objects in map
     * 
     */
    private static void applyObjectRecords() {
        int count = reader.fieldCount();
        // The name starts as "". The ID field fills it in only when an O field left it null.
        String objName = ""; //Name of object
        int xM = -1;
        int yM = -1;
        int hp = 0;
        int mp = 0;
        for (int i = 2; i < count; i++) {
            String field = reader.getField(i++);
            if (field.equals("O")) {
                objName = reader.getField(i);
            } else if (field.equals("BXY")) {
                // not used
            } else if (field.equals("X")) {
                xM = Integer.parseInt(reader.getField(i));
            } else if (field.equals("Y")) {
                yM = Integer.parseInt(reader.getField(i));
            } else if (field.equals("HP")) {
                hp = Integer.parseInt(reader.getField(i));
            } else if (field.equals("MP")) {
                mp = Integer.parseInt(reader.getField(i));
            } else if (field.equals("ILV") || field.equals("IZE") || field.equals("AN") || field.equals("FL") || field.equals("WPE")) {
                // not used
            } else if (field.equals("ID")) {
                if (objName == null) {
                    objName = reader.getField(i);
                }
            } else if (field.equals("ID1") || field.equals("ID2") || field.equals("AS") || field.equals("T")) {
                // not used
            } else if (field.equals("IB") || field.equals("IB1")) {
                // IB/IB1 and IM/IM1 parse objName as a number, so O or ID must come first with a
                // numeric name. An empty name makes parseInt throw.
                int ibIndex = GameManager.findObjectIndex(Integer.parseInt(objName));
                if (field.equals("IB")) {
                    if (ibIndex != -1) {
                        // The script value is halved, but never below one, before it is stored.
                        int enumValue = halfAtLeastOne(Integer.parseInt(reader.getField(i)));
                        GameManager.npcs[ibIndex].currentHp = enumValue;
                    }
                } else {
                    if (ibIndex != -1) {
                        int enumValue = halfAtLeastOne(Integer.parseInt(reader.getField(i)));
                        GameManager.npcs[ibIndex].currentHp = enumValue;
                    }
                }
            } else if (field.equals("IM") || field.equals("IM1")) {
                int imIndex = GameManager.findObjectIndex(Integer.parseInt(objName));
                if (field.equals("IM")) {
                    if (imIndex != -1) {
                        int enumValue = halfAtLeastOne(Integer.parseInt(reader.getField(i)));
                        GameManager.npcs[imIndex].shieldPoints = enumValue;
                    }
                } else {
                    if (imIndex != -1) {
                        int enumValue = halfAtLeastOne(Integer.parseInt(reader.getField(i)));
                        GameManager.npcs[imIndex].shieldPoints = enumValue;
                    }
                }
            } else if (field.equals("BS")) {
                GameUtil.parseIntArray(reader.getField(i), '|');
            }
        }
        // Moving the player sprite also refreshes the view and resets the main screen.
        if (objName.equals(GameManager.playerSprite.objectKey)) {
            GameManager.playerSprite.setPosition(xM, yM);

            GameManager.refreshView();
            MainScreen.reset();
        }
        int monId = GameManager.findUnitByName(objName);

        if (monId != -1) {
            if (xM != -1 && yM != -1) {
                // A packedPos of -1 marks a unit not yet placed. Only then are its row, position
                // and hit box set. Later records only update packedPos.
                if (GameManager.players[monId].packedPos == -1) {
                    // Row height is worldHeight / rowCount. With 640 and 10 that gives 64, so y =
                    // 200 gives row 3.
                    GameManager.players[monId].tileRow = (byte) (yM / (GameManager.worldHeight / GameManager.rowCount));
                    GameManager.players[monId].setPosition(xM, yM);
                    GameManager.players[monId].initHitBox();
                }
                //Packed coordinate to 1 value.
                GameManager.players[monId].packedPos = xM;
                // x sits in the low 15 bits and y above them. For x = 100 and y = 3 this gives 100
                // | 98304 = 98404. An x of 32768 or more would spill into y's bits.
                GameManager.players[monId].packedPos |= (yM << 15); //Store X,Y in packedPos
            }
            // The player follows the new position only while following the unit whose number
            // equals Player.counter.
            if (Integer.parseInt(objName) == Player.counter && Player.isFollowing) {
                GameManager.playerSprite.followTo(xM, yM);
            }
        }
    }

    /**State of some units in map
     * 
     */
    private static void applyStateRecords() {
        int count = reader.fieldCount();
        int monID = -1;
        // Same key/value pair walk, starting at field 2.
        for (int i = 2; i < count; i++) {
            String key = reader.getField(i++);
            String value = reader.getField(i);
            if (key.equals("I")) {
                monID = GameManager.findUnitByName(value);
            } else {
                if (monID != -1 && !key.equals("BG")) {
                    if (key.equals("N")) {
                        GameManager.players[monID].labelText = value;
                        GameUtil.smallFont.stringWidth(value);
                    } else if (key.equals("RI")) {
                        //Remove old sprite image
                        GameManager.players[monID].loadSpriteByName(String.valueOf(GameManager.players[monID].spriteId), false);
                        GameManager.players[monID].spriteId = Short.parseShort(value);
                    } else if (key.equals("ST")) {
                        int state = Integer.parseInt(value);
                        // State 0 despawns the unit. A casting unit also has its sprite released
                        // in between.
                        if (state == 0) {
                            if (GameManager.players[monID].isCasting) {
                                GameManager.players[monID].despawn();
                                GameManager.players[monID].loadSpriteByName(String.valueOf(GameManager.players[monID].spriteId), false);
                            }
                            GameManager.players[monID].despawn();
                        } else if (state == 1) {
                            GameManager.players[monID].loadSpriteByName(String.valueOf(GameManager.players[monID].spriteId), true);
                            GameManager.players[monID].onSpawn();
                        } else if (state == 2) {
                            GameManager.players[monID].playAnimation(80, 1);
                            if (GameManager.players[monID].isCasting) {
                                GameManager.players[monID].loadSpriteByName(String.valueOf(GameManager.players[monID].spriteId), false);
                                GameManager.players[monID].isCasting = false;
                            }
                        }
                    } else if (key.equals("CR")) {
                        Integer.parseInt(value, 16);
                    }
                }
            }
        }
    }

}
