package tortatro;
import java.util.Hashtable;

public final class ScriptParser {


  static Hashtable cache = new Hashtable(16);
  static byte mode;
  public static String[] choiceTexts;
  public static String[] names;
  public static String[] captions;
  public static String[] choiceArgs;
  public static String[] extraParams;
  public static String[][] conditionTokens;
  public static int choiceCursor;
  public static int[] conditionTypes;
  private static int maxEntries = 15;
  public static String[] slots = new String[10];
  static String[] pageTexts;
  static String[] pendingValues;
  static String[] labelsAlt;
  static String[] names2;

  // Applies key/value pairs starting at index 2: "ID"/"I" selects the unit, the following keys update it.
  public static void parseScript(String[] tokens) {
    // Pending items on widget 30 are cleared before any pair is applied, even when the script
    // later returns early.
    MainScreen.widgets[30].pendingItems = null;
    int count = tokens.length;
    int unitIndex = -1;
    boolean flagEnemy = false;
    boolean flagHero = false;
    boolean flagSecond = false;
    boolean flagChaser = false;
    String updateType = null;
    // Tokens are read as key/value pairs from index 2, with the loop's own increment and the one
    // inside each step moving two places per pair. An odd-length tail leaves the last key with no
    // value and fails on the array bound.
    for(int pos = 2; pos < count; pos++) {
      String key = tokens[pos++];
      String value = tokens[pos];
      // Every key other than "ID" or "I" is applied to the unit selected by the most recent
      // "ID"/"I" pair. Keys that come before any selection are skipped.
      if(!key.equals("ID") && !key.equals("I")) {
        if(unitIndex == -1) {
          continue;
        }

        if(key.equals("NY")) {
          // The "NY" value is '|'-separated. parts[0] is the kind. For kind 0x3E on heroes and
          // chasers, parts[1..4] are slot, range, rarity and target id, so all five fields must be
          // present.
          String[] parts = GameUtil.splitString(value, '|');
          if(flagHero) {
            if(Byte.parseByte(parts[0]) == 0x3E) {
              GameManager.heroes[unitIndex].type = (byte) 0x3E;
              GameManager.heroes[unitIndex].isRendered = true;
              GameManager.heroes[unitIndex].defaultSpell.item = new ItemInfo();
              GameManager.heroes[unitIndex].defaultSpell.item.id = 0x5E;
              GameManager.heroes[unitIndex].defaultSpell.item.minValue = GameConfig.defaults[2];
              GameManager.heroes[unitIndex].defaultSpell.item.cooldown = GameConfig.defaults[4];
              GameManager.heroes[unitIndex].defaultSpell.item.slot = Short.parseShort(parts[1]);
              // The parsed slot value is also copied into posY, posX and range, so these three
              // share one value.
              short spellSlot = GameManager.heroes[unitIndex].defaultSpell.item.slot;
              GameManager.heroes[unitIndex].posY = spellSlot;
              GameManager.heroes[unitIndex].posX = spellSlot;
              GameManager.heroes[unitIndex].range = spellSlot;
              GameManager.heroes[unitIndex].defaultSpell.item.range = Short.parseShort(parts[2]);
              GameManager.heroes[unitIndex].defaultSpell.item.rarity = Byte.parseByte(parts[3]);
              int targetId = Integer.parseInt(parts[4]);
              GameManager.heroes[unitIndex].lastTarget = targetId;
              // The target is the player sprite when the id equals its unitId. Otherwise it is
              // looked up with findAltById.
              GameManager.heroes[unitIndex].target = targetId == GameManager.playerSprite.unitId ?
                  GameManager.playerSprite : findAltById(targetId);
            }

            // For heroes, currentSpell is set to defaultSpell even when the kind is not 0x3E. For
            // chasers it is set only inside the 0x3E branch.
            GameManager.heroes[unitIndex].currentSpell = GameManager.heroes[unitIndex].defaultSpell;
          }
          else if(flagChaser) {
            if(Byte.parseByte(parts[0]) == 0x3E) {
              GameManager.chasers[unitIndex].type = (byte) 0x3E;
              GameManager.chasers[unitIndex].isRendered = true;
              GameManager.chasers[unitIndex].defaultSpell.item = new ItemInfo();
              GameManager.chasers[unitIndex].defaultSpell.item.id = 0x5E;
              GameManager.chasers[unitIndex].defaultSpell.item.minValue = GameConfig.defaults[2];
              GameManager.chasers[unitIndex].defaultSpell.item.cooldown = GameConfig.defaults[4];
              GameManager.chasers[unitIndex].defaultSpell.item.slot = Short.parseShort(parts[1]);
              short spellSlot = GameManager.chasers[unitIndex].defaultSpell.item.slot;
              GameManager.chasers[unitIndex].posY = spellSlot;
              GameManager.chasers[unitIndex].posX = spellSlot;
              GameManager.chasers[unitIndex].range = spellSlot;
              GameManager.chasers[unitIndex].defaultSpell.item.range = Short.parseShort(parts[2]);
              GameManager.chasers[unitIndex].defaultSpell.item.rarity = Byte.parseByte(parts[3]);
              int targetId = Integer.parseInt(parts[4]);
              GameManager.chasers[unitIndex].lastTarget = targetId;
              GameManager.chasers[unitIndex].target = targetId == GameManager.playerSprite.unitId ?
                  GameManager.playerSprite : findAltById(targetId);
              GameManager.chasers[unitIndex].currentSpell = GameManager.chasers[unitIndex].defaultSpell;
            }
          }
          else if(flagEnemy) {
            GameManager.unitsFirst[unitIndex].setKind(Byte.parseByte(parts[0]));
            // Which extra fields are read depends on kind2 after setKind has run, so setKind must
            // come first. Kind 5 reads parts[1..2], kinds 12 and 13 read parts[1], and kind 0x3D
            // reads parts[1..4].
            if(parts.length > 1 && GameManager.unitsFirst[unitIndex].kind2 == 5) {
              GameManager.unitsFirst[unitIndex].posX = ((short)Byte.parseByte(parts[1]));
              GameManager.unitsFirst[unitIndex].range = Byte.parseByte(parts[2]);
            }
            else if(parts.length > 1 && (GameManager.unitsFirst[unitIndex].kind2 == 13 || GameManager.unitsFirst[unitIndex].kind2 == 12)) {
              GameManager.unitsFirst[unitIndex].counter = Integer.parseInt(parts[1]);
            }
            else if(parts.length > 1 && GameManager.unitsFirst[unitIndex].kind2 == 0x3D) {
              GameManager.unitsFirst[unitIndex].counter = Integer.parseInt(parts[1]);
              // The stored subKind is the parsed value plus 10. For example, "3" is stored as 13.
              GameManager.unitsFirst[unitIndex].subKind = ((byte)(Byte.parseByte(parts[2]) + 10));
              GameManager.unitsFirst[unitIndex].speed = Byte.parseByte(parts[3]);
              GameManager.unitsFirst[unitIndex].posX = Short.parseShort(parts[4]);
              // The 4000 ms CooldownTimer is created only once. An existing timer is kept,
              // together with its state, on later updates.
              if(GameManager.unitsFirst[unitIndex].actionTimer == null) {
                GameManager.unitsFirst[unitIndex].actionTimer = new CooldownTimer(4000L);
              }
            }
            else if(GameManager.unitsFirst[unitIndex].kind2 == 64 && GameManager.unitsFirst[unitIndex].actionTimer == null) {
              GameManager.unitsFirst[unitIndex].actionTimer = new CooldownTimer(4000L);
            }
          }
          else if(flagSecond) {
            GameManager.unitsSecond[unitIndex].setKind(Byte.parseByte(parts[0]));
            if(parts.length > 1 && GameManager.unitsSecond[unitIndex].kind2 == 5) {
              GameManager.unitsSecond[unitIndex].posX = ((short)Byte.parseByte(parts[1]));
              GameManager.unitsSecond[unitIndex].range = Byte.parseByte(parts[2]);
            }
            else if(parts.length > 1 && (GameManager.unitsSecond[unitIndex].kind2 == 13 || GameManager.unitsSecond[unitIndex].kind2 == 12)) {
              GameManager.unitsSecond[unitIndex].counter = Integer.parseInt(parts[1]);
              // Only on unitsSecond, a kind-12 update also clears hitDone.
              if(GameManager.unitsSecond[unitIndex].kind2 == 12 && GameManager.unitsSecond[unitIndex].hitDone) {
                GameManager.unitsSecond[unitIndex].hitDone = false;
              }
            }
            else if(parts.length > 1 && GameManager.unitsSecond[unitIndex].kind2 == 0x3D) {
              GameManager.unitsSecond[unitIndex].counter = Integer.parseInt(parts[1]);
              GameManager.unitsSecond[unitIndex].subKind = ((byte)(Byte.parseByte(parts[2]) + 10));
              GameManager.unitsSecond[unitIndex].speed = Byte.parseByte(parts[3]);
              GameManager.unitsSecond[unitIndex].posX = Short.parseShort(parts[4]);
              if(GameManager.unitsSecond[unitIndex].actionTimer == null) {
                GameManager.unitsSecond[unitIndex].actionTimer = new CooldownTimer(4000L);
              }
            }
            else if(GameManager.unitsSecond[unitIndex].kind2 == 64 && GameManager.unitsSecond[unitIndex].actionTimer == null) {
              GameManager.unitsSecond[unitIndex].actionTimer = new CooldownTimer(4000L);
            }
          }
        }
        else if(key.equals("N")) {
          // Names of one character or less are ignored. For heroes and chasers the measured width
          // is thrown away.
          if(value.length() > 1) {
            if(flagHero) {
              GameManager.heroes[unitIndex].labelText = value;
              GameUtil.smallFont.stringWidth(value);
            }
            else if(flagChaser) {
              GameManager.chasers[unitIndex].labelText = value;
              GameUtil.smallFont.stringWidth(value);
            }
            else if(flagEnemy) {
              GameManager.unitsFirst[unitIndex].labelText = value;
              // animIndex is half the label width in the small font, cast to byte, so widths of
              // 256 or more wrap around.
              GameManager.unitsFirst[unitIndex].animIndex = ((byte)(GameUtil.smallFont.stringWidth(value) >> 1));
              // 64 is '@'. When there is no '@', atIndex is -1 and charAt(0) is read instead, so
              // the label must not be empty. A label that ends in '@' throws. The shift by
              // stateFlag applies only when an '@' is followed by a digit.
              int atIndex = value.indexOf(64);
              char nextChar = value.charAt(atIndex + 1);
              if(atIndex != -1 && nextChar >= '0' && nextChar <= '9') {
                GameManager.unitsFirst[unitIndex].animIndex = ((byte)(GameManager.unitsFirst[unitIndex].animIndex - GameUtil.stateFlag));
              }
            }
            else if(flagSecond) {
              GameManager.unitsSecond[unitIndex].labelText = value;
              GameManager.unitsSecond[unitIndex].animIndex = ((byte)(GameUtil.smallFont.stringWidth(value) >> 1));
              int atIndex = value.indexOf(64);
              char nextChar = value.charAt(atIndex + 1);
              if(atIndex != -1 && nextChar >= '0' && nextChar <= '9') {
                GameManager.unitsSecond[unitIndex].animIndex = ((byte)(GameManager.unitsSecond[unitIndex].animIndex - GameUtil.stateFlag));
              }
            }
          }
        }
        else if(key.equals("TS")) {
          if(flagEnemy && !value.equals("")) {
            Integer.parseInt(value);
          }
        }
        else if(key.equals("XY")) {
          // "XY" holds two or four shorts. With four, the first pair is the target and the second
          // pair is the position. With two, the target and the position are the same point.
          short[] coords = GameUtil.parseShortArray(value, '|');
          if(flagHero) {
            GameManager.heroes[unitIndex].setTarget(coords[0], coords[1]);
            GameManager.heroes[unitIndex].setPosition(coords.length > 2 ? (int) coords[2] : (int) coords[0],
                coords.length > 2 ? (int) coords[3] : (int) coords[1]);
            GameManager.heroes[unitIndex].initHitBox();
          }
          else if(flagChaser) {
            GameManager.chasers[unitIndex].setTarget(coords[0], coords[1]);
            GameManager.chasers[unitIndex].setPosition(coords.length > 2 ? (int) coords[2] : (int) coords[0],
                coords.length > 2 ? (int) coords[3] : (int) coords[1]);
            GameManager.chasers[unitIndex].initHitBox();
          }
          else if(flagEnemy) {
            if(coords.length > 2) {
              GameManager.unitsFirst[unitIndex].setTarget(coords[0], coords[1]);
              GameManager.unitsFirst[unitIndex].setPosition(coords[2], coords[3]);
            }
            else {
              // With only two coordinates the unit is placed and finished. Kind 0x3D also stops
              // attacking and targets that same point.
              GameManager.unitsFirst[unitIndex].setPosition(coords[0], coords[1]);
              GameManager.unitsFirst[unitIndex].finish();
              if(GameManager.unitsFirst[unitIndex].kind2 == 0x3D) {
                GameManager.unitsFirst[unitIndex].isAttacking = false;
                GameManager.unitsFirst[unitIndex].setTarget(coords[0], coords[1]);
              }

              GameManager.unitsFirst[unitIndex].initHitBox();
            }
          }
          else if(flagSecond) {
            if(coords.length > 2) {
              GameManager.unitsSecond[unitIndex].setTarget(coords[0], coords[1]);
              GameManager.unitsSecond[unitIndex].setPosition(coords[2], coords[3]);
            }
            else {
              GameManager.unitsSecond[unitIndex].setPosition(coords[0], coords[1]);
              GameManager.unitsSecond[unitIndex].finish();
              if(GameManager.unitsSecond[unitIndex].kind2 == 0x3D) {
                GameManager.unitsSecond[unitIndex].isAttacking = false;
                GameManager.unitsSecond[unitIndex].setTarget(coords[0], coords[1]);
              }
            }

            // Unlike unitsFirst, unitsSecond rebuilds its hit box after both coordinate forms.
            GameManager.unitsSecond[unitIndex].initHitBox();
          }
        }
        else if(key.equals("HP")) {
          if(flagHero) {
            GameManager.heroes[unitIndex].currentHp = Integer.parseInt(value);
            // finish() runs whenever HP is at 0 or above. A negative value leaves the unit
            // unfinished.
            if(GameManager.heroes[unitIndex].currentHp >= 0) {
              GameManager.heroes[unitIndex].finish();
            }
          }
          else if(flagChaser) {
            GameManager.chasers[unitIndex].currentHp = Integer.parseInt(value);
            if(GameManager.chasers[unitIndex].currentHp >= 0) {
              GameManager.chasers[unitIndex].finish();
            }
          }
          else if(flagEnemy) {
            GameManager.unitsFirst[unitIndex].currentHp = Integer.parseInt(value);
            if(GameManager.unitsFirst[unitIndex].currentHp >= 0) {
              GameManager.unitsFirst[unitIndex].finish();
            }
          }
          else if(flagSecond) {
            GameManager.unitsSecond[unitIndex].currentHp = Integer.parseInt(value);
            if(GameManager.unitsSecond[unitIndex].currentHp >= 0) {
              GameManager.unitsSecond[unitIndex].finish();
            }
          }
        }
        else if(key.equals("MHP")) {
          if(flagHero) {
            GameManager.heroes[unitIndex].maxHp = Integer.parseInt(value);
            // This check reads the current HP, not the new maximum, so an MHP update finishes the
            // unit under the same rule as HP.
            if(GameManager.heroes[unitIndex].currentHp >= 0) {
              GameManager.heroes[unitIndex].finish();
            }
          }
          else if(flagChaser) {
            GameManager.chasers[unitIndex].maxHp = Integer.parseInt(value);
            if(GameManager.chasers[unitIndex].currentHp >= 0) {
              GameManager.chasers[unitIndex].finish();
            }
          }
          else if(flagEnemy) {
            GameManager.unitsFirst[unitIndex].maxHp = Integer.parseInt(value);
            if(GameManager.unitsFirst[unitIndex].currentHp >= 0) {
              GameManager.unitsFirst[unitIndex].finish();
            }
          }
          else if(flagSecond) {
            GameManager.unitsSecond[unitIndex].maxHp = Integer.parseInt(value);
            if(GameManager.unitsSecond[unitIndex].currentHp >= 0) {
              GameManager.unitsSecond[unitIndex].finish();
            }
          }
        }
        else if(key.equals("MP")) {
          if(flagHero) {
            // "MP" is stored in shieldPoints and "MMP" in level. The keys do not match the field
            // names.
            GameManager.heroes[unitIndex].shieldPoints = Integer.parseInt(value);
          }
          else if(flagChaser) {
            GameManager.chasers[unitIndex].shieldPoints = Integer.parseInt(value);
          }
          else if(flagEnemy) {
            GameManager.unitsFirst[unitIndex].shieldPoints = Integer.parseInt(value);
          }
          else if(flagSecond) {
            GameManager.unitsSecond[unitIndex].shieldPoints = Integer.parseInt(value);
          }
        }
        else if(key.equals("MMP")) {
          if(flagHero) {
            GameManager.heroes[unitIndex].level = Integer.parseInt(value);
          }
          else if(flagChaser) {
            GameManager.chasers[unitIndex].level = Integer.parseInt(value);
          }
          else if(flagEnemy) {
            GameManager.unitsFirst[unitIndex].level = Integer.parseInt(value);
          }
          else if(flagSecond) {
            GameManager.unitsSecond[unitIndex].level = Integer.parseInt(value);
          }
        }
        else if(key.equals("LEVEL")) {

          if(flagHero) {
            GameManager.heroes[unitIndex].rank = Integer.parseInt(value);
          }
          else if(flagChaser) {
            GameManager.chasers[unitIndex].rank = Integer.parseInt(value);
          }
          else if(flagEnemy) {
            GameManager.unitsFirst[unitIndex].rank = Integer.parseInt(value);
          }
          else if(flagSecond) {
            GameManager.unitsSecond[unitIndex].rank = Integer.parseInt(value);
          }

        }
        else if(!key.equals("CW")) {
          if(key.equals("NP")) {
            if(flagHero) {
              // The "NP" value is passed whole to loadAndShowText, but statusText drops its first
              // character, so the value must not be empty.
              loadAndShowText(GameManager.heroes[unitIndex], value, "", cache);

              GameManager.heroes[unitIndex].attachTo(GameManager.defaultMenu);
              GameManager.heroes[unitIndex].statusText = value.substring(1, value.length());
              GameManager.heroes[unitIndex].updateScaling();
            }
            else if(flagChaser) {
              loadAndShowText(GameManager.chasers[unitIndex], value, "", cache);

              GameManager.chasers[unitIndex].attachTo(GameManager.defaultMenu);
              GameManager.chasers[unitIndex].statusText = value.substring(1, value.length());
              GameManager.chasers[unitIndex].updateScaling();
            }
            else if(flagSecond) {
              loadAndShowText(GameManager.unitsSecond[unitIndex], value, "", cache);

              GameManager.unitsSecond[unitIndex].attachTo(GameManager.defaultMenu);
              GameManager.unitsSecond[unitIndex].statusText = value.substring(1, value.length());
              GameManager.unitsSecond[unitIndex].updateScaling();
            }
            else if(flagEnemy) {
              loadAndShowText(GameManager.unitsFirst[unitIndex], value, "", cache);

              GameManager.unitsFirst[unitIndex].attachTo(GameManager.defaultMenu);
              GameManager.unitsFirst[unitIndex].statusText = value.substring(1, value.length());
              GameManager.unitsFirst[unitIndex].updateScaling();
            }
          }
          else if(!key.equals("CA")) {
            if(key.equals("C")) {
              Integer.parseInt(value);
            }

            else if(key.equals("P")) {
              // extraParams is split on the full-width comma U+FF0C. It stays set for later "M"
              // keys in this and later calls.
              extraParams = GameUtil.splitString(value, '\uff0c');
            }

            else if(key.equals("IM")) {
              if(!value.equals("")) {
                // "IM" is "group|group...". Each group is entries joined by '*', and each entry is
                // "a:b". An entry without ':' fails on pair[1].
                int groupCount = GameUtil.splitString(value, '|').length;
                String[] groups = GameUtil.splitString(value, '|');
                MainScreen.dialogTexts = new String[groupCount][][];
                for(int group = 0; group < groupCount; ++group) {
                  String[] entries = GameUtil.splitString(groups[group], '*');
                  MainScreen.dialogTexts[group] = new String[entries.length][2];
                  for(int entry = 0; entry < entries.length; ++entry) {
                    String[] pair = GameUtil.splitString(entries[entry], ':');
                    MainScreen.dialogTexts[group][entry][0] = pair[0];
                    MainScreen.dialogTexts[group][entry][1] = pair[1];
                  }
                }
              }
            }

            else if(key.equals("M")) {
              // An empty "M" gives a single null-filled token list. conditionTypes is left as it
              // was.
              if(value.equals("")) {
                conditionTokens = new String[1][1];
                MainScreen.widgets[29].setTokens(conditionTokens[0]);
              }
              else {
                String[] parts = GameUtil.splitString(value, '|');
                conditionTokens = new String[parts.length][];
                conditionTypes = new int[parts.length];
                for(int index = 0; index < parts.length; ++index) {

                  // The first character of each part sets its type: N and X give 0, P and Y give
                  // 1, anything else gives 2 and keeps that character. X and Y first fill '$' with
                  // the player's label. An empty part throws on charAt(0).
                  if(parts[index].charAt(0) == 'N') {
                    conditionTypes[index] = 0;
                    // Lines wrap to the canvas width minus 40.
                    conditionTokens[index] = GameUtil.wrapColoredText(parts[index].substring(1), Canvas1.width - 40);
                  }
                  else if(parts[index].charAt(0) == 'P') {
                    conditionTypes[index] = 1;
                    conditionTokens[index] = GameUtil.wrapColoredText(parts[index].substring(1), Canvas1.width - 40);
                  }
                  else if(parts[index].charAt(0) == 'X') {
                    parts[index] = GameUtil.fillPlaceholders(parts[index], '$', new String[]{GameManager.playerSprite.labelText});
                    conditionTypes[index] = 0;
                    conditionTokens[index] = GameUtil.wrapColoredText(parts[index].substring(1), Canvas1.width - 40);
                  }
                  else if(parts[index].charAt(0) == 'Y') {
                    parts[index] = GameUtil.fillPlaceholders(parts[index], '$', new String[]{GameManager.playerSprite.labelText});
                    conditionTypes[index] = 1;
                    conditionTokens[index] = GameUtil.wrapColoredText(parts[index].substring(1), Canvas1.width - 40);
                  }
                  else {
                    conditionTypes[index] = 2;
                    conditionTokens[index] = GameUtil.wrapColoredText(parts[index], Canvas1.width - 40);
                  }

                  // extraParams is appended only to the last part's tokens.
                  if(extraParams != null && index == parts.length - 1) {
                    String[] merged = new String[conditionTokens[index].length + extraParams.length];
                    System.arraycopy(conditionTokens[index], 0, merged, 0, conditionTokens[index].length);
                    System.arraycopy(extraParams, 0, merged, conditionTokens[index].length, extraParams.length);
                    conditionTokens[index] = merged;
                  }
                }


                // Only the first part is shown now. The later parts are held in conditionTokens.
                MainScreen.widgets[29].setTokens(conditionTokens[0]);
              }
            }

            else if(key.equals("S")) {
              // All four choice arrays are cleared first, so an early return leaves them null,
              // apart from choiceTexts in the first early return.
              choiceTexts = null;
              names = null;
              captions = null;
              choiceArgs = null;
              // An empty "S" falls back to a single four-field entry ending in "|none|0|0".
              if(value.equals("")) {
                value = "\u041e\u0441\u0442\u0430\u0432\u0438\u0442\u044c |none|0|0";
              }

              String[] parts;
              // This branch runs only when the split gives null and the text is longer than one
              // page. choiceTexts then holds a single first entry and the layout is not
              // recalculated.
              if((parts = GameUtil.splitString(value, '|')) == null && MainScreen.widgets[29].getItems().length > MainScreen.widgets[29].pageSize) {
                choiceTexts = new String[maxEntries + 1];
                choiceTexts[0] = "\u7ee7\u7eed";

                MainScreen.widgets[30].setItems(choiceTexts);
                return;
              }

              // Since && binds tighter than ||, this is: the text overflows one page, or there is
              // more than one condition part.
              if(MainScreen.widgets[29].getItems() != null && MainScreen.widgets[29].getItems().length > MainScreen.widgets[29].pageSize || conditionTokens.length > 1) {
                // The text needs more than one page: choices are held back until the last page.
                choiceTexts = new String[maxEntries + 1];
                names = new String[maxEntries + 1];
                captions = new String[maxEntries + 1];
                choiceArgs = new String[maxEntries + 1];
                pageTexts = new String[maxEntries];
                pendingValues = new String[maxEntries];
                labelsAlt = new String[maxEntries];
                names2 = new String[maxEntries];
                choiceTexts[0] = "\u7ee7\u7eed";

                if(parts == null) {
                  return;
                }

                // Entries come in groups of four fields: text, value, label and name. A total that
                // is not a multiple of four throws, and so does more than maxEntries (15) entries.
                for(int index = 0; index < parts.length; index += 4) {
                  pageTexts[index / 4] = parts[index];
                  pendingValues[index / 4] = parts[index + 1];
                  labelsAlt[index / 4] = parts[index + 2];
                  names2[index / 4] = parts[index + 3];
                }
              }
              else if(parts != null) {
                choiceTexts = new String[maxEntries];
                names = new String[maxEntries];
                captions = new String[maxEntries];
                choiceArgs = new String[maxEntries];
                for(int index = 0; index < parts.length; index += 4) {
                  choiceTexts[index / 4] = parts[index];
                  names[index / 4] = parts[index + 1];
                  captions[index / 4] = parts[index + 2];
                  choiceArgs[index / 4] = parts[index + 3];
                }
              }

              // The list shows at most 5 rows. If lineHeight is below 20, height is 10 +
              // lineHeight*rows, otherwise lineHeight*rows + 3. For example, with lineHeight 16
              // and 3 choices the height is 58.
              MainScreen.widgets[30].setHeight(GameUtil.lineHeight < 20 ? 10 + GameUtil.lineHeight * (MainScreen.countNonNull(choiceTexts) <= 5 ? MainScreen.countNonNull(choiceTexts) : 5) : GameUtil.lineHeight * (MainScreen.countNonNull(choiceTexts) <= 5 ? MainScreen.countNonNull(choiceTexts) : 5) + 3);
              // The dialog height is the text height plus the list height plus 15. The dialog is
              // centred vertically and the text and list are laid out 5 px apart.
              MainScreen.widgets[20].setHeight(MainScreen.widgets[29].getHeight() + MainScreen.widgets[30].getHeight() + 15);
              MainScreen.widgets[20].setY((Canvas1.height - MainScreen.widgets[20].getHeight()) / 2);
              MainScreen.widgets[29].setY(MainScreen.widgets[20].posY + 5);
              MainScreen.widgets[30].setY(MainScreen.widgets[29].posY + MainScreen.widgets[29].getHeight() + 5);

              MainScreen.widgets[32].setPosition(8, MainScreen.widgets[20].posY - MainScreen.widgets[32].getHeight() - 2);
              MainScreen.widgets[30].setItems(choiceTexts);
              MainScreen.widgets[30].scrollOffset = 0;
              MainScreen.widgets[30].cursor = 0;
              GameManager.layoutDirty = true;
              choiceCursor = 0;
              MainScreen.offsetY = 12;
            }
            else if(key.equals("UT")) {
              // "UT" must come before "U". "U" is ignored while the type is null, and the type
              // lasts for the rest of this call.
              updateType = value;
            }
            else if(key.equals("U") && updateType != null) {
              String[] parts = GameUtil.splitString(value, '|');
              if(updateType.equals("1")) {
                // Type 1 adds an entry. The four parallel arrays are created together the first
                // time and must stay the same length.
                if(GameManager.unitsFirst[unitIndex].deathFrames == null) {
                  GameManager.unitsFirst[unitIndex].deathFrames = new String[maxEntries];
                  GameManager.unitsFirst[unitIndex].hitFrames = new String[maxEntries];
                  GameManager.unitsFirst[unitIndex].frameFlags = new String[maxEntries];
                  GameManager.unitsFirst[unitIndex].animFrames = new String[maxEntries];
                }

                // An entry whose fourth field is not "1" fills the first free slot and is dropped
                // when all slots are full. An entry whose fourth field is "1" is pushed to the
                // front.
                if(!parts[3].equals("1")) {
                  for(int index = 0; index < GameManager.unitsFirst[unitIndex].deathFrames.length; ++index) {
                    if(GameManager.unitsFirst[unitIndex].deathFrames[index] == null) {
                      GameManager.unitsFirst[unitIndex].deathFrames[index] = parts[0];
                      GameManager.unitsFirst[unitIndex].hitFrames[index] = parts[1];
                      GameManager.unitsFirst[unitIndex].frameFlags[index] = parts[2];
                      GameManager.unitsFirst[unitIndex].animFrames[index] = parts[3];
                      break;
                    }
                  }
                }
                else {
                  GameUtil.pushFront(parts[0], GameManager.unitsFirst[unitIndex].deathFrames, 0);
                  GameUtil.pushFront(parts[1], GameManager.unitsFirst[unitIndex].hitFrames, 0);
                  GameUtil.pushFront(parts[2], GameManager.unitsFirst[unitIndex].frameFlags, 0);
                  GameUtil.pushFront(parts[3], GameManager.unitsFirst[unitIndex].animFrames, 0);
                  if(parts[3].equals("1")) {
                    // The third field chooses the suffix appended to the text: 0, 1 or 2. Any
                    // other value leaves the text unchanged.
                    switch(Integer.parseInt(parts[2])) {
                      case 0: {
                        GameManager.unitsFirst[unitIndex].deathFrames[0] = new StringBuffer(GameManager.unitsFirst[unitIndex].deathFrames[0]).append("(\u041f\u0440\u0438\u043d\u044f\u0442\u044c \u0437\u0430\u0434\u0430\u043d\u0438\u0435?)").toString();
                        break;
                      }
                      case 1: {
                        GameManager.unitsFirst[unitIndex].deathFrames[0] = new StringBuffer(GameManager.unitsFirst[unitIndex].deathFrames[0]).append("(\u0417\u0430\u0434\u0430\u043d\u0438\u0435 \u043f\u043e\u043b\u0443\u0447\u0435\u043d\u043e)").toString();
                        break;
                      }
                      case 2: {
                        GameManager.unitsFirst[unitIndex].deathFrames[0] = new StringBuffer(GameManager.unitsFirst[unitIndex].deathFrames[0]).append("  (\u0417\u0430\u0432\u0435\u0440\u0448\u0435\u043d\u043e)").toString();
                        break;
                      }
                    }
                  }
                }

                GameManager.unitsFirst[unitIndex].computeMarkLevel();
                // If the player is targeting this unit, the unit is selected again and command -12
                // is applied.
                if(GameManager.playerSprite.getTarget().unitId == GameManager.unitsFirst[unitIndex].unitId) {
                  GameManager.selectUnit(((byte)unitIndex));
                  MainScreen.applyCommand(-12);
                }
              }
              else if(updateType.equals("2")) {
                // Type 2 replaces the entry whose second field matches. Only the first match is
                // changed.
                for(int index = 0; index < GameManager.unitsFirst[unitIndex].deathFrames.length; ++index) {
                  if(parts[1].equals(GameManager.unitsFirst[unitIndex].hitFrames[index])) {
                    GameManager.unitsFirst[unitIndex].deathFrames[index] = parts[0];
                    GameManager.unitsFirst[unitIndex].hitFrames[index] = parts[1];
                    GameManager.unitsFirst[unitIndex].frameFlags[index] = parts[2];
                    GameManager.unitsFirst[unitIndex].animFrames[index] = parts[3];
                    if(GameManager.unitsFirst[unitIndex].animFrames[index].equals("1")) {
                      switch(Integer.parseInt(GameManager.unitsFirst[unitIndex].frameFlags[index])) {
                        case 0: {
                          GameManager.unitsFirst[unitIndex].deathFrames[index] = new StringBuffer(GameManager.unitsFirst[unitIndex].deathFrames[index]).append("(\u041f\u0440\u0438\u043d\u044f\u0442\u044c \u0437\u0430\u0434\u0430\u043d\u0438\u0435?)").toString();
                          break;
                        }
                        case 1: {
                          GameManager.unitsFirst[unitIndex].deathFrames[index] = new StringBuffer(GameManager.unitsFirst[unitIndex].deathFrames[index]).append("(\u0417\u0430\u0434\u0430\u043d\u0438\u0435 \u043f\u043e\u043b\u0443\u0447\u0435\u043d\u043e)").toString();
                          break;
                        }
                        case 2: {
                          GameManager.unitsFirst[unitIndex].deathFrames[index] = new StringBuffer(GameManager.unitsFirst[unitIndex].deathFrames[index]).append("  (\u0417\u0430\u0432\u0435\u0440\u0448\u0435\u043d\u043e)").toString();
                          break;
                        }
                      }
                    }

                    break;
                  }
                }

                GameManager.unitsFirst[unitIndex].computeMarkLevel();
              }
              else if(updateType.equals("3")) {
                // Type 3 removes the first entry whose second field matches, then compacts all
                // four arrays together so they stay aligned.
                if(GameManager.unitsFirst[unitIndex].deathFrames != null) {
                  int index = 0;
                  while(index < GameManager.unitsFirst[unitIndex].deathFrames.length) {
                    if(GameManager.unitsFirst[unitIndex].hitFrames[index] != null && GameManager.unitsFirst[unitIndex].hitFrames[index].equals(parts[0])) {
                      GameManager.unitsFirst[unitIndex].deathFrames[index] = null;
                      GameManager.unitsFirst[unitIndex].hitFrames[index] = null;
                      GameManager.unitsFirst[unitIndex].frameFlags[index] = null;
                      GameManager.unitsFirst[unitIndex].animFrames[index] = null;
                      GameUtil.compactObjects(GameManager.unitsFirst[unitIndex].deathFrames);
                      GameUtil.compactObjects(GameManager.unitsFirst[unitIndex].hitFrames);
                      GameUtil.compactObjects(GameManager.unitsFirst[unitIndex].frameFlags);
                      GameUtil.compactObjects(GameManager.unitsFirst[unitIndex].animFrames);
                      break;
                    }

                    ++index;
                  }

                  GameManager.unitsFirst[unitIndex].computeMarkLevel();
                }

                // When no entries are left, the fallback entry is put in slot 0. With null arrays
                // this throws.
                if(MainScreen.countNonNull(GameManager.unitsFirst[unitIndex].deathFrames) <= 0) {
                  String[] fallback = GameUtil.splitString("\u041e\u0441\u0442\u0430\u0432\u0438\u0442\u044c |none|0|0", '|');
                  GameManager.unitsFirst[unitIndex].deathFrames[0] = fallback[0];
                  GameManager.unitsFirst[unitIndex].hitFrames[0] = fallback[1];
                  GameManager.unitsFirst[unitIndex].frameFlags[0] = fallback[2];
                  GameManager.unitsFirst[unitIndex].animFrames[0] = fallback[3];
                  GameManager.unitsFirst[unitIndex].computeMarkLevel();
                }
              }
              else if(updateType.equals("4")) {
                // Type 4 appends one choice. The arrays are recreated when there are none, or when
                // the only entry is the single default one.
                if(choiceTexts == null || choiceTexts.length == 1 && choiceTexts[0].equals("\u041f\u0440\u043e\u0434\u043e\u043b\u0436\u0430\u0442\u044c")) {
                  choiceTexts = new String[maxEntries + 1];
                  names = new String[maxEntries + 1];
                  captions = new String[maxEntries + 1];
                  choiceArgs = new String[maxEntries + 1];
                }

                // Same paging test as in "S". While the text is paged, choices go into the
                // held-back arrays instead of the visible list.
                if(MainScreen.widgets[29].getItems() != null && MainScreen.widgets[29].getItems().length > MainScreen.widgets[29].pageSize || conditionTokens.length > 1) {
                  if(pageTexts[0].equals("\u041f\u0440\u043e\u0434\u043e\u043b\u0436\u0430\u0442\u044c")) {
                    pageTexts = new String[maxEntries];
                    pendingValues = new String[maxEntries];
                    labelsAlt = new String[maxEntries];
                    names2 = new String[maxEntries];
                  }

                  for(int index = 0; index < pageTexts.length; ++index) {
                    if(pageTexts[index] == null) {
                      pageTexts[index] = parts[0];
                      pendingValues[index] = parts[1];
                      labelsAlt[index] = parts[2];
                      names2[index] = parts[3];
                      break;
                    }
                  }
                }
                else {
                  for(int index = 0; index < choiceTexts.length; ++index) {
                    if(choiceTexts[index] == null) {
                      choiceTexts[index] = parts[0];
                      names[index] = parts[1];
                      captions[index] = parts[2];
                      choiceArgs[index] = parts[3];
                      MainScreen.widgets[30].setHeight(GameUtil.lineHeight < 20 ? 10 + GameUtil.lineHeight * (MainScreen.countNonNull(choiceTexts) <= 5 ? MainScreen.countNonNull(choiceTexts) : 5) : GameUtil.lineHeight * (MainScreen.countNonNull(choiceTexts) <= 5 ? MainScreen.countNonNull(choiceTexts) : 5) + 3);
                      MainScreen.widgets[20].setHeight(MainScreen.widgets[29].getHeight() + MainScreen.widgets[30].getHeight() + 15);
                      MainScreen.widgets[30].setItems(choiceTexts);
                      break;
                    }
                  }
                }
              }
            }

            else if(key.equals("m")) {
              // Dialog lines are cleared first and rebuilt only for values longer than 2
              // characters.
              GameManager.unitsFirst[unitIndex].dialogLines = null;
              if(value.length() > 2) {
                GameManager.unitsFirst[unitIndex].dialogLines = GameUtil.wrapText(value, Canvas1.width - 40);
              }
            }
            else if(key.equals("s")) {
              // "s" always rebuilds the entry arrays, so it replaces everything added earlier with
              // "U".
              GameManager.unitsFirst[unitIndex].deathFrames = null;
              GameManager.unitsFirst[unitIndex].hitFrames = null;
              GameManager.unitsFirst[unitIndex].frameFlags = null;
              GameManager.unitsFirst[unitIndex].animFrames = null;
              if(value.equals("")) {
                value = "\u041e\u0441\u0442\u0430\u0432\u0438\u0442\u044c |none|0|0";
              }

              // Values of 3 characters or fewer leave the arrays null.
              if(value.length() > 3) {
                String[] parts = GameUtil.splitString(value, '|');

                // When the dialog runs past one page, slot 0 holds the continue entry and the
                // parsed entries start at slot 1, so the arrays get maxEntries + 1 slots.
                if(GameManager.unitsFirst[unitIndex].dialogLines != null && GameManager.unitsFirst[unitIndex].dialogLines.length > MainScreen.widgets[29].pageSize) {
                  GameManager.unitsFirst[unitIndex].deathFrames = new String[maxEntries + 1];
                  GameManager.unitsFirst[unitIndex].hitFrames = new String[maxEntries + 1];
                  GameManager.unitsFirst[unitIndex].frameFlags = new String[maxEntries + 1];
                  GameManager.unitsFirst[unitIndex].animFrames = new String[maxEntries + 1];
                  GameManager.unitsFirst[unitIndex].deathFrames[0] = "\u7ee7\u7eed";
                  int index = 0;
                  while(index < parts.length) {
                    GameManager.unitsFirst[unitIndex].deathFrames[index / 4 + 1] = parts[index];
                    GameManager.unitsFirst[unitIndex].hitFrames[index / 4 + 1] = parts[index + 1];
                    GameManager.unitsFirst[unitIndex].frameFlags[index / 4 + 1] = parts[index + 2];
                    GameManager.unitsFirst[unitIndex].animFrames[index / 4 + 1] = parts[index + 3];
                    if(GameManager.unitsFirst[unitIndex].animFrames[index / 4 + 1].equals("1")) {
                      switch(Integer.parseInt(GameManager.unitsFirst[unitIndex].frameFlags[index / 4 + 1])) {
                        case 0: {
                          GameManager.unitsFirst[unitIndex].deathFrames[index / 4 + 1] = new StringBuffer(GameManager.unitsFirst[unitIndex].deathFrames[index / 4 + 1]).append("(\u041f\u0440\u0438\u043d\u044f\u0442\u044c \u0437\u0430\u0434\u0430\u043d\u0438\u0435?)").toString();
                          break;
                        }
                        case 1: {
                          GameManager.unitsFirst[unitIndex].deathFrames[index / 4 + 1] = new StringBuffer(GameManager.unitsFirst[unitIndex].deathFrames[index / 4 + 1]).append("(\u0417\u0430\u0434\u0430\u043d\u0438\u0435 \u043f\u043e\u043b\u0443\u0447\u0435\u043d\u043e)").toString();
                          break;
                        }
                        case 2: {
                          GameManager.unitsFirst[unitIndex].deathFrames[index / 4 + 1] = new StringBuffer(GameManager.unitsFirst[unitIndex].deathFrames[index / 4 + 1]).append("  (\u0417\u0430\u0432\u0435\u0440\u0448\u0435\u043d\u043e)").toString();
                          break;
                        }
                      }
                    }

                    index += 4;
                  }
                }
                else {
                  GameManager.unitsFirst[unitIndex].deathFrames = new String[maxEntries];
                  GameManager.unitsFirst[unitIndex].hitFrames = new String[maxEntries];
                  GameManager.unitsFirst[unitIndex].frameFlags = new String[maxEntries];
                  GameManager.unitsFirst[unitIndex].animFrames = new String[maxEntries];
                  int index = 0;
                  while(index < parts.length) {
                    GameManager.unitsFirst[unitIndex].deathFrames[index / 4] = parts[index];
                    GameManager.unitsFirst[unitIndex].hitFrames[index / 4] = parts[index + 1];
                    GameManager.unitsFirst[unitIndex].frameFlags[index / 4] = parts[index + 2];
                    GameManager.unitsFirst[unitIndex].animFrames[index / 4] = parts[index + 3];
                    if(GameManager.unitsFirst[unitIndex].animFrames[index / 4].equals("1")) {
                      switch(Integer.parseInt(GameManager.unitsFirst[unitIndex].frameFlags[index / 4])) {
                        case 0: {
                          GameManager.unitsFirst[unitIndex].deathFrames[index / 4] = new StringBuffer(GameManager.unitsFirst[unitIndex].deathFrames[index / 4]).append("(\u041f\u0440\u0438\u043d\u044f\u0442\u044c \u0437\u0430\u0434\u0430\u043d\u0438\u0435?)").toString();
                          break;
                        }
                        case 1: {
                          GameManager.unitsFirst[unitIndex].deathFrames[index / 4] = new StringBuffer(GameManager.unitsFirst[unitIndex].deathFrames[index / 4]).append("(\u0417\u0430\u0434\u0430\u043d\u0438\u0435 \u043f\u043e\u043b\u0443\u0447\u0435\u043d\u043e)").toString();
                          break;
                        }
                        case 2: {
                          GameManager.unitsFirst[unitIndex].deathFrames[index / 4] = new StringBuffer(GameManager.unitsFirst[unitIndex].deathFrames[index / 4]).append("  (\u0417\u0430\u0432\u0435\u0440\u0448\u0435\u043d\u043e)").toString();
                          break;
                        }
                      }
                    }

                    index += 4;
                  }
                }
              }

              GameManager.unitsFirst[unitIndex].computeMarkLevel();
            }
            else if(!key.equals("MOVE") && !key.equals("DEL") && !key.equals("call") && !key.equals("H") && !key.equals("ACT")) {
              if(key.equals("FD")) {
                int[] state = GameUtil.parseIntArray(value, '|');
                if(flagHero) {
                  GameManager.heroes[unitIndex].loadState(state);
                }
                else if(flagChaser) {
                  GameManager.chasers[unitIndex].loadState(state);
                }
                else if(flagEnemy) {
                  GameManager.unitsFirst[unitIndex].loadState(state);
                  // A non-zero last element in the state array also updates linked positions, for
                  // these two arrays only.
                  if(state[state.length - 1] != 0) {
                    GameManager.unitsFirst[unitIndex].updateLinkedPositions();
                  }

                }
                else if(flagSecond) {
                  GameManager.unitsSecond[unitIndex].loadState(state);
                  if(state[state.length - 1] != 0) {
                    GameManager.unitsSecond[unitIndex].updateLinkedPositions();
                  }

                }
              }
              else if(!key.equals("DB")) {
                if(key.equals("BC")) {
                  int targetId = Integer.parseInt(value);
                  if(flagHero) {
                    BattleUnit2 found = targetId == GameManager.playerSprite.unitId ?
                        GameManager.playerSprite : findAltById(targetId);
                    // An unknown target id keeps the current target. tryActivate runs in both
                    // cases.
                    GameManager.heroes[unitIndex].target = found == null ? GameManager.heroes[unitIndex].target : found;
                    GameManager.heroes[unitIndex].tryActivate();
                  }
                  else if(flagChaser) {
                    BattleUnit2 found = targetId == GameManager.playerSprite.unitId ?
                        GameManager.playerSprite : findAltById(targetId);
                    GameManager.chasers[unitIndex].target = found == null ? GameManager.chasers[unitIndex].target : found;
                    GameManager.chasers[unitIndex].tryActivate();
                  }
                  else if(flagEnemy) {
                    BattleUnit2 found = targetId == GameManager.playerSprite.unitId ?
                        GameManager.playerSprite : findAltById(targetId);
                    GameManager.unitsFirst[unitIndex].target = found == null ? GameManager.unitsFirst[unitIndex].target : found;
                    GameManager.unitsFirst[unitIndex].tryActivate();
                  }
                  else if(flagSecond) {
                    BattleUnit2 found = targetId == GameManager.playerSprite.unitId ?
                        GameManager.playerSprite : findAltById(targetId);
                    GameManager.unitsSecond[unitIndex].target = found == null ? GameManager.unitsSecond[unitIndex].target : found;
                    GameManager.unitsSecond[unitIndex].tryActivate();
                  }
                }
                else if(key.equals("BSA")) {
                  if(flagHero) {
                    GameManager.heroes[unitIndex].startChase();
                  }
                  else if(flagChaser) {
                    GameManager.chasers[unitIndex].startChase();
                  }
                  else if(flagEnemy) {
                    GameManager.unitsFirst[unitIndex].startChase();
                  }
                  else if(flagSecond) {
                    GameManager.unitsSecond[unitIndex].startChase();
                  }
                }
                else if(key.equals("AT")) {
                  if(flagHero) {
                    GameManager.heroes[unitIndex].handleCommand(value);
                  }
                  else if(flagChaser) {
                    GameManager.chasers[unitIndex].handleCommand(value);
                  }
                  else if(flagEnemy) {
                    GameManager.unitsFirst[unitIndex].handleCommand(value);
                  }
                  else if(flagSecond) {
                    GameManager.unitsSecond[unitIndex].handleCommand(value);
                  }
                }
                else if(key.equals("NTB")) {
                  if(flagEnemy) {
                    GameManager.unitsFirst[unitIndex].updateLinkedPositions();
                  }
                  else if(flagSecond) {
                    GameManager.unitsSecond[unitIndex].updateLinkedPositions();
                  }
                }
                else if(key.equals("BTN")) {
                  if(flagEnemy) {
                    GameManager.unitsFirst[unitIndex].clearMoved();
                  }
                  else if(flagSecond) {
                    GameManager.unitsSecond[unitIndex].clearMoved();
                  }
                }
                else if(key.equals("ND")) {
                  if(flagHero) {
                    GameManager.heroes[unitIndex].setActionId(0x5B);
                    GameManager.heroes[unitIndex].visible = true;
                  }
                  else if(flagChaser) {
                    GameManager.chasers[unitIndex].setActionId(0x5B);
                    GameManager.chasers[unitIndex].visible = true;
                  }
                  else if(flagEnemy) {
                    GameManager.unitsFirst[unitIndex].setActionId(0x5B);
                    GameManager.unitsFirst[unitIndex].visible = true;
                  }
                  else if(flagSecond) {
                    GameManager.unitsSecond[unitIndex].setActionId(0x5B);
                    GameManager.unitsSecond[unitIndex].visible = true;
                  }
                }
                else if(key.equals("PR")) {
                  // "PR" is "a|b" or "a|b|sourceId". Without a source id, null is passed as the
                  // source.
                  int[] damage = GameUtil.parseIntArray(value, '|');
                  if(flagHero) {
                    GameManager.heroes[unitIndex].applyDamage(damage.length > 2 ?
                        damage[2] == GameManager.playerSprite.unitId ? GameManager.playerSprite : findAltById(damage[2]) : null, 0x5E, new int[]{damage[0], damage[1]});
                  }
                  else if(flagChaser) {
                    GameManager.chasers[unitIndex].applyDamage(damage.length > 2 ?
                        damage[2] == GameManager.playerSprite.unitId ? GameManager.playerSprite : findAltById(damage[2]) : null, 0x5E, new int[]{damage[0], damage[1]});
                  }
                  else if(flagEnemy) {
                    GameManager.unitsFirst[unitIndex].applyDamage(damage.length > 2 ?
                        damage[2] == GameManager.playerSprite.unitId ? GameManager.playerSprite : findAltById(damage[2]) : null, 0x5E, new int[]{damage[0], damage[1]});
                  }
                  else if(flagSecond) {
                    GameManager.unitsSecond[unitIndex].applyDamage(damage.length > 2 ?
                        damage[2] == GameManager.playerSprite.unitId ? GameManager.playerSprite : findAltById(damage[2]) : null, 0x5E, new int[]{damage[0], damage[1]});
                  }
                }
                else if(key.equals("OV")) {
                  GameManager.overlayShown = true;
                }
              }
            }
          }
        }
      }
      else {
        // The "ID" value is "unitId|group". Group 0 sets unitsFirst, 1 heroes, 2 unitsSecond and 3
        // chasers. A unitId of zero or below ends the whole parse at once, so the pairs after it
        // are never applied.
        int[] ids = GameUtil.parseIntArray(value, '|');
        int unitId = ids[0];
        if(unitId <= 0) {
          return;
        }
        // The flags are never reset. A second "ID" pair with another group leaves the earlier flag
        // set, and the if-chains below check heroes first, then chasers, then unitsFirst, then
        // unitsSecond, so that earlier flag still decides which array is written. A missing group
        // sets no flag and unitIndex stays -1.
        if(ids.length > 1 && ids[1] == 0) {
          flagEnemy = true;
        }
        else if(ids.length > 1 && ids[1] == 1) {
          flagHero = true;
        }
        else if(ids.length > 1 && ids[1] == 2) {
          flagSecond = true;
        }
        else if(ids.length > 1 && ids[1] == 3) {
          flagChaser = true;
        }

        // For heroes, an existing slot comes from findSlotByKind. Otherwise the first slot below
        // monsterCount with unitId 0 is claimed. If no slot is free, unitIndex stays at its
        // previous value.
        if(flagHero) {
          int found = GameManager.findSlotByKind(unitId);
          if(found == -1) {
            for(int index = 0; index < GameManager.monsterCount; ++index) {
              if(GameManager.heroes[index].unitId == 0) {
                unitIndex = index;
                if(index != -1) {
                  GameManager.heroes[unitIndex].unitId = unitId;
                }
                break;
              }
            }
          }
          else {
            unitIndex = found;
          }
        }
        else if(flagEnemy) {
          // A match on -unitId also counts, so a unit stored under a negated id is found again
          // under the same slot.
          for(int index = 0; index < GameManager.npcCount; ++index) {
            if(GameManager.unitsFirst[index].unitId == unitId || GameManager.unitsFirst[index].unitId == -unitId) {
              unitIndex = index;
              break;
            }
          }
          if(unitIndex == -1) {
            // When no slot matches, the first slot whose unitId is 0 is claimed and stamped with
            // the new id.
            for(int index = 0; index < GameManager.npcCount; ++index) {
              if(GameManager.unitsFirst[index].unitId == 0) {
                unitIndex = index;
                GameManager.unitsFirst[unitIndex].unitId = unitId;
                break;
              }
            }
          }
        }
        else if(flagSecond) {
          for(int index = 0; index < GameManager.unitsSecond.length; ++index) {
            if(GameManager.unitsSecond[index] != null && (GameManager.unitsSecond[index].unitId == unitId || GameManager.unitsSecond[index].unitId == -unitId)) {
              unitIndex = index;
              break;
            }
          }
          // A slot is reused when it holds a unit with currentHp at or below 0 that is not
          // isReady, or when it is null. A null slot gets a new BattleUnit. Each reuse sets
          // unitsChanged.
          if(unitIndex == -1) {
            for(int index = 0; index < GameManager.unitsSecond.length; ++index) {
              if(GameManager.unitsSecond[index] != null && GameManager.unitsSecond[index].currentHp <= 0 && !GameManager.unitsSecond[index].isReady) {
                unitIndex = index;
                GameManager.unitsSecond[unitIndex].unitId = unitId;
                GameManager.unitsChanged = true;
                break;
              }
              if(GameManager.unitsSecond[index] == null) {
                unitIndex = index;
                GameManager.unitsSecond[unitIndex] = new BattleUnit();
                GameManager.unitsSecond[unitIndex].unitId = unitId;
                GameManager.unitsChanged = true;
                break;
              }
            }
          }
        }
        else if(flagChaser) {
          for(int index = 0; index < GameManager.chasers.length; ++index) {
            if(GameManager.chasers[index] != null && (GameManager.chasers[index].unitId == unitId || GameManager.chasers[index].unitId == -unitId)) {
              unitIndex = index;
              break;
            }
          }
          if(unitIndex == -1) {
            // Same reuse rule as unitsSecond. A reused dead chaser sets unitsChanged, while a
            // newly created ChaseActor sets chasersChanged.
            for(int index = 0; index < GameManager.chasers.length; ++index) {
              if(GameManager.chasers[index] != null && GameManager.chasers[index].currentHp <= 0 && !GameManager.chasers[index].isReady) {
                unitIndex = index;
                GameManager.chasers[unitIndex].unitId = unitId;
                GameManager.unitsChanged = true;
                break;
              }
              if(GameManager.chasers[index] == null) {
                unitIndex = index;
                GameManager.chasers[unitIndex] = new ChaseActor();
                GameManager.chasers[unitIndex].unitId = unitId;
                GameManager.chasersChanged = true;
                break;
              }
            }
          }
        }
      }
    }
  }
}
