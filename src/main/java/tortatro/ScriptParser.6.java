package tortatro;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class ScriptParser {
   static Hashtable cache = new Hashtable(16);
   private static byte commandCode;
   static byte mode;
   private static StringBuffer commandBuffer = new StringBuffer();
   private static StringBuffer inputBuffer = new StringBuffer();
   private static StringBuffer auxBuffer = new StringBuffer();
   static StringBuffer logBuffer = new StringBuffer();
   static MessageBuilder reader = new MessageBuilder();
   public static boolean[] flags;
   public static String[] slots = new String[10];
   static String[] labelsAlt = null;
   private static String[] items = null;

   private static void loadImageSet(AnimationPlayer player, boolean flipped, byte group, int[] frames) {
      if (frames != null) {
         for (int i = 0; i < frames.length; i++) {
            int frameId = frames[i];
            short[] frameIds;
            int frameIndex;
            if ((frameIndex = MoveUnit.findFrame(frameIds = GameManager.getFrameIds(group, flipped), frameId, player)) != -1) {
               String key = String.valueOf(frameId);
               StringBuffer path;
               (path = new StringBuffer()).append(BattleUnit2.spritePath).append(key).append(BattleUnit2.imageExt);
               Image image;
               if (GameManager.cache.containsKey(key)) {
                  image = (Image)GameManager.cache.get(key);
                  GameManager.markUsed(key, true);
               } else {
                  image = GameUtil.loadCachedImage(BattleUnit2.spritePath, key, 0, false);
                  GameManager.cacheImage(key, image);
               }

               if (player.frameIds == null) {
                  player.frameIds = new short[frameIds.length];
                  System.arraycopy(frameIds, 0, player.frameIds, 0, frameIds.length);
               }

               if (player.images == null) {
                  int length = player.frameIds.length;

                  for (int j = 0; j < length; j++) {
                     String frameKey = String.valueOf(player.frameIds[j]);
                     if (GameManager.cache != null && GameManager.cache.containsKey(frameKey)) {
                        GameManager.cache.get(frameKey);
                     } else {
                        GameManager.cacheImage(frameKey, GameUtil.loadCachedImage(BattleUnit2.spritePath, frameKey, 0, false));
                     }

                     player.setImage(frameIds[j], (Image)GameManager.cache.get(frameKey));
                  }
               }

               if (image != null) {
                  player.setImage(frameIndex, image);
                  player.replaceFrame((short)frameIndex, (short)frameId);
               }
            }
         }
      } else {
         short[] frameIds = GameManager.getFrameIds(group, flipped);
         if (player.frameIds == null) {
            player.frameIds = new short[frameIds.length];
            System.arraycopy(frameIds, 0, player.frameIds, 0, frameIds.length);
         }

         if (player.images == null) {
            int length = frameIds.length;

            for (int i = 0; i < length; i++) {
               String key = String.valueOf(frameIds[i]);
               if (GameManager.cache != null && GameManager.cache.containsKey(key)) {
                  GameManager.cache.get(key);
                  GameManager.markUsed(key, true);
               } else {
                  GameManager.cacheImage(key, GameUtil.loadCachedImage(BattleUnit2.spritePath, key, 0, false));
               }

               player.setImage(frameIds[i], (Image)GameManager.cache.get(key));
            }
         }
      }

      player.playSequence(4, -1);
      player.anchor = 2;
   }

   // Reads the received key/value pairs; a "T" field selects how the buffered data is applied when "E" arrives.
   private static void parseScript() {
      String name = null;
      String levelText = null;
      String valueText = null;
      String effects = null;
      String typeText = null;
      String idText = null;
      String extraText = null;
      int slotRow = 0;
      int slotColumn = 0;
      int count = reader.fieldCount();
      boolean menuMode = false;

      for (int i = 2; i < count; i++) {
         String key = reader.getField(i++);
         String value = reader.getField(i);
         if (key.equals("CT")) {
            (new String[1])[0] = value;
         } else if (key.equals("N")) {
            if (menuMode) {
               String[] choices;
               if ((choices = GameUtil.splitString(value, '|'))[0].charAt(0) == '$') {
                  choices[0] = choices[0].substring(1);
                  MainScreen.isSelecting = false;
               } else {
                  MainScreen.isSelecting = true;
               }

               MainScreen.choices = choices;
            } else {
               commandBuffer.append(value).append('&');
            }
         } else if (key.equals("M")) {
            menuMode = true;
         } else if (key.equals("O")) {
            if (menuMode) {
               MainScreen.clanTitle = value;
            } else {
               inputBuffer.append(value).append('&');
            }
         } else if (key.equals("VP")) {
            MainScreen.businessStates = GameUtil.parseByteArray(value, '|');
         } else if (key.equals("SS")) {
            String[] parts = GameUtil.splitString(value, '|');
            if (MainScreen.bagItems3 != null) {
               int index = 10 + Integer.parseInt(parts[0]);
               if (index >= 0 && index < MainScreen.bagItems3.length) {
                  MainScreen.bagItems3[index] = GameUtil.wrapText(parts[1], Config2.screenWidth - 20);
               }
            }
         } else if (key.equals("VN")) {
            String[] parts = GameUtil.splitString(value, '|');
            MainScreen.itemCodes = new String[MainScreen.itemNames3.length];
            MainScreen.itemLines = new String[MainScreen.itemNames3.length];
            MainScreen.itemCodes[MainScreen.widgets[4].selectedIndex()] = parts[0];
            MainScreen.itemLines[MainScreen.widgets[4].selectedIndex()] = parts[1];
            GameManager.registerKey((new StringBuffer()).append(parts[1]).append(parts[0]).append(61).toString());
         } else if (key.equals("T")) {
            commandCode = Byte.parseByte(value);
         } else if (key.equals("NT")) {
            auxBuffer.append(value).append('&');
         } else if (key.equals("AD")) {
            String[] parts;
            if (MainScreen.findIndex((parts = GameUtil.splitString(value, '_'))[0]) != -1) {
               MainScreen.catalogParts[MainScreen.findIndex(parts[0])][1] = parts[1];
            }
         } else if (key.equals("MC")) {
            MainScreen.memberCount = Integer.parseInt(value);
         } else if (key.equals("FC")) {
            MainScreen.friendCount = Integer.parseInt(value);
         } else if (key.equals("FE")) {
            MainScreen.isScrolling = true;
            MainScreen.isPlayerDead = true;
         } else if (key.equals("SN")) {
            String[] parts = GameUtil.splitString(value, '|');

            for (int j = 0; j < parts.length; j++) {
               if (j == 0) {
                  idText = parts[j];
               } else if (j == 1) {
                  name = parts[j];
               } else if (j == 2) {
                  levelText = parts[j];
               } else if (j == 3) {
                  valueText = parts[j];
               } else if (j == 4) {
                  effects = parts[j];
               } else if (j == 5) {
                  typeText = parts[j];
               } else if (j == 6) {
                  extraText = parts[j];
               }
            }

            findSlot(name).update(Integer.parseInt(typeText), Integer.parseInt(idText), GameUtil.splitString(effects, '*'), name, -1, Integer.parseInt(levelText), Integer.parseInt(valueText), Integer.parseInt(extraText));
         } else if (key.equals("E")) {
            int commandLength = commandBuffer.length();
            int inputLength = inputBuffer.length();
            // drop the trailing separator
            if (commandLength > 0) {
               commandBuffer.deleteCharAt(commandLength - 1);
            }

            if (inputLength > 0) {
               inputBuffer.deleteCharAt(inputLength - 1);
            }

            if (commandCode == 1) {
               items = GameUtil.splitString(commandBuffer.toString(), '&');
               GameManager.itemGroups[4] = new Ability[32];
               int itemCount = MainScreen.countNonNull((Object[])items);

               for (int j = 0; j < itemCount; j++) {
                  String[] parts = GameUtil.splitString(items[j], '|');

                  for (int k = 0; k < parts.length; k++) {
                     if (k == 0) {
                        idText = parts[k];
                     } else if (k == 1) {
                        name = parts[k];
                     } else if (k == 2) {
                        levelText = parts[k];
                     } else if (k == 3) {
                        valueText = parts[k];
                     } else if (k == 4) {
                        effects = parts[k];
                     } else if (k == 5) {
                        typeText = parts[k];
                     } else if (k == 6) {
                        extraText = parts[k];
                     }
                  }

                  for (int k = 0; k < GameManager.itemGroups[4].length; k++) {
                     if (GameManager.itemGroups[4][k] == null) {
                        GameManager.itemGroups[4][k] = new Ability(Integer.parseInt(typeText), Integer.parseInt(idText), GameUtil.splitString(effects, '*'), name, k, Integer.parseInt(levelText), Integer.parseInt(valueText), Integer.parseInt(extraText));
                        break;
                     }
                  }
               }

               MainScreen.stopWaiting();
               if (MainScreen.mode != -11) {
                  MainScreen.applyCommand(-11);
               }

               MainScreen.craftSkill = 1;
               commandBuffer.setLength(0);
            } else if (commandCode == 80) {
               items = GameUtil.splitString(commandBuffer.toString(), '&');
               GameManager.itemGroups[4] = new Ability[32];
               int itemCount = MainScreen.countNonNull((Object[])items);

               for (int j = 0; j < itemCount; j++) {
                  String[] parts = GameUtil.splitString(items[j], '|');

                  for (int k = 0; k < parts.length; k++) {
                     if (k == 0) {
                        idText = parts[k];
                     } else if (k == 1) {
                        name = parts[k];
                     } else if (k == 2) {
                        levelText = parts[k];
                     } else if (k == 3) {
                        effects = parts[k];
                     } else if (k == 4) {
                        slotRow = Integer.parseInt(parts[k]);
                     } else if (k == 5) {
                        slotColumn = Integer.parseInt(parts[k]);
                     }
                  }

                  for (int k = 0; k < GameManager.itemGroups[4].length; k++) {
                     if (GameManager.itemGroups[4][k] == null) {
                        GameManager.itemGroups[4][k] = new Ability(0, Integer.parseInt(idText), GameUtil.splitString(effects, '*'), name, k, Integer.parseInt(levelText), 0, 0);
                        GameManager.itemGroups[4][k].setSlot(slotRow, slotColumn);
                        break;
                     }
                  }
               }

               MainScreen.stopWaiting();
               if (MainScreen.mode != -11) {
                  MainScreen.applyCommand(-11);
               }

               MainScreen.craftSkill = 2;
               MainScreen.widgets[2].cursor = 0;
               commandBuffer.setLength(0);
            } else if (commandCode != 81 && commandCode != 85) {
               if (commandCode == 82) {
                  String[] parts;
                  MainScreen.bagItems3 = new String[(parts = GameUtil.splitString(commandBuffer.toString(), '|')).length][];

                  for (int j = 0; j < parts.length; j++) {
                     MainScreen.bagItems3[j] = GameUtil.wrapText(parts[j], Config2.screenWidth - 20);
                  }
               } else if (commandCode == 83) {
                  String[] parts;
                  if ((parts = GameUtil.splitString(commandBuffer.toString(), '|')) != null) {
                     for (int j = 0; j < parts.length; j++) {
                        if (j == 0) {
                           idText = parts[j];
                        } else if (j == 1) {
                           name = parts[j];
                        } else if (j == 2) {
                           levelText = parts[j];
                        } else if (j == 3) {
                           effects = parts[j];
                        } else if (j == 4) {
                           slotRow = Integer.parseInt(parts[j]);
                        } else if (j == 5) {
                           slotColumn = Integer.parseInt(parts[j]);
                        } else if (j == 6) {
                           MainScreen.actionLabel = parts[j];
                           MainScreen.actionLabel = formatDate(MainScreen.actionLabel);
                        }
                     }

                     MainScreen.activeFighter = new Ability(0, Integer.parseInt(idText), GameUtil.splitString(effects, '*'), name, 0, Integer.parseInt(levelText), 0, 0);
                     MainScreen.activeFighter.setSlot(slotRow, slotColumn);
                  }

                  MainScreen.bizState = 2;
               } else if (commandCode == 84) {
                  String[] parts;
                  if ((parts = GameUtil.splitString(commandBuffer.toString(), '&')) == null) {
                     MainScreen.craftIngredients = new String[10];
                     return;
                  }

                  String[] entries = new String[parts.length];

                  for (int j = 0; j < parts.length; j++) {
                     String[] fields = GameUtil.splitString(parts[j], '|');
                     entries[j] = (new StringBuffer()).append(fields[0]).append(" ").append(formatDate(fields[1])).append("Время ").append(fields[2]).toString();
                  }

                  int line = 0;

                  for (int j = 0; j < entries.length; j++) {
                     String[] wrapped = GameUtil.wrapText(entries[j], Config2.screenWidth - 20);

                     for (int k = 0; k < wrapped.length && line < MainScreen.craftIngredients.length; k++) {
                        MainScreen.craftIngredients[line++] = wrapped[k];
                     }
                  }
               } else if (commandCode == 2) {
                  items = GameUtil.splitString(commandBuffer.toString(), '&');
                  GameManager.itemGroups[4] = new Ability[MainScreen.rowHeight];
                  int itemCount = MainScreen.countNonNull((Object[])items);

                  for (int j = 0; j < itemCount; j++) {
                     String[] parts = GameUtil.splitString(items[j], '|');

                     for (int k = 0; k < parts.length; k++) {
                        if (k == 0) {
                           idText = parts[k];
                        } else if (k == 1) {
                           name = parts[k];
                        } else if (k == 2) {
                           levelText = parts[k];
                        } else if (k == 3) {
                           valueText = parts[k];
                        } else if (k == 4) {
                           effects = parts[k];
                        } else if (k == 5) {
                           typeText = parts[k];
                        } else if (k == 6) {
                           extraText = parts[k];
                        }
                     }

                     for (int k = 0; k < GameManager.itemGroups[4].length; k++) {
                        if (GameManager.itemGroups[4][k] == null) {
                           GameManager.itemGroups[4][k] = new Ability(Integer.parseInt(typeText), Integer.parseInt(idText), GameUtil.splitString(effects, '*'), name, k, Integer.parseInt(levelText), Integer.parseInt(valueText), Integer.parseInt(extraText));
                           break;
                        }
                     }
                  }

                  MainScreen.stopWaiting();
                  if (MainScreen.mode != -2) {
                     MainScreen.applyCommand(-2);
                  }

                  commandBuffer.setLength(0);
               } else if (commandCode == 5) {
                  if (commandBuffer.toString().length() <= 0) {
                     MainScreen.bagItems = new Ability[8];
                     return;
                  }

                  items = GameUtil.splitString(commandBuffer.toString(), '&');
                  MainScreen.bagItems = new Ability[8];
                  int itemCount = MainScreen.countNonNull((Object[])items);

                  for (int j = 0; j < itemCount; j++) {
                     String[] parts = GameUtil.splitString(items[j], '|');

                     for (int k = 0; k < parts.length; k++) {
                        if (k == 0) {
                           idText = parts[k];
                        } else if (k == 1) {
                           name = parts[k];
                        } else if (k == 2) {
                           levelText = parts[k];
                        } else if (k == 3) {
                           valueText = parts[k];
                        } else if (k == 4) {
                           effects = parts[k];
                        } else if (k == 5) {
                           typeText = parts[k];
                        } else if (k == 6) {
                           extraText = parts[k];
                        }
                     }

                     for (int k = 0; k < MainScreen.bagItems.length; k++) {
                        if (MainScreen.bagItems[k] == null) {
                           MainScreen.bagItems[k] = new Ability(Integer.parseInt(typeText), Integer.parseInt(idText), GameUtil.splitString(effects, '*'), name, k, Integer.parseInt(levelText), Integer.parseInt(valueText), Integer.parseInt(extraText));
                           break;
                        }
                     }
                  }

                  MainScreen.stopWaiting();
                  MainScreen.applyCommand(-7);
                  MainScreen.damageTotal = 1;
                  commandBuffer.setLength(0);
               } else if (commandCode == 11) {
                  MainScreen.bonusTable = null;
                  String[] parts;
                  if ((parts = GameUtil.splitString(commandBuffer.toString(), '&')) != null) {
                     MainScreen.itemFlags = new boolean[parts.length];
                     MainScreen.bonusTable = new String[parts.length][];

                     for (int j = 0; j < parts.length; j++) {
                        String[] fields;
                        if ((fields = GameUtil.splitString(parts[j], '|'))[0].charAt(0) == '$') {
                           fields[0] = fields[0].substring(1);
                           MainScreen.itemFlags[j] = false;
                        } else {
                           MainScreen.itemFlags[j] = true;
                        }

                        MainScreen.bonusTable[j] = fields;
                        MainScreen.bonusLabels = GameUtil.splitString(inputBuffer.toString(), '&');
                     }
                  }

                  if (MainScreen.actionIndex > (!MainScreen.choices.equals("Нет") ? 2 : 0) + (MainScreen.countNonNull(MainScreen.bonusTable) << 1)) {
                     MainScreen.actionIndex = 2 + (MainScreen.countNonNull(MainScreen.bonusTable) << 1);
                  }
               } else if (commandCode == 13) {
                  GameManager.nameListA = new String[Math.max(0, Integer.parseInt(MainScreen.adCount))];
                  if (commandBuffer.length() == 0) {
                     MainScreen.widgets[4].setItems(MainScreen.memberTexts());
                     continue;
                  }

                  String[] parts = GameUtil.splitString(commandBuffer.toString(), '&');
                  MainScreen.memberLabels = GameUtil.splitString(inputBuffer.toString(), '&');

                  for (int j = 0; j < GameManager.nameListA.length; j++) {
                     if (GameManager.nameListA[j] == null) {
                        System.arraycopy(parts, 0, GameManager.nameListA, j, Math.min(parts.length, GameManager.nameListA.length - j));
                        break;
                     }
                  }

                  MainScreen.widgets[4].setItems(MainScreen.memberTexts());
                  MainScreen.widgets[5].refresh();
                  commandBuffer.setLength(0);
                  inputBuffer.setLength(0);
               } else if (commandCode == 3) {
                  String[] parts;
                  MainScreen.clanMainName = (parts = GameUtil.splitString(commandBuffer.toString(), '|'))[0];
                  MainScreen.clanDeputy = parts[1];
                  MainScreen.clanInternet = parts[2];
                  MainScreen.clanNotes = GameUtil.wrapText(parts[3], Config2.screenWidth - 40);
                  MainScreen.adCount = parts[4];
                  MainScreen.clanName = parts[5];
                  MainScreen.clanPolicy = parts[6];
                  MainScreen.applyCommand(-25);
               } else if (commandCode == 14) {
                  MainScreen.catalogEntries = GameUtil.splitString(commandBuffer.toString(), '&');
                  MainScreen.applyCommand(-29);
               } else if (commandCode == 15) {
                  String[] parts;
                  MainScreen.commandLabels = new String[(parts = GameUtil.splitString(commandBuffer.toString(), '&')).length];
                  MainScreen.inputCodes = new String[parts.length];

                  for (int j = 0; j < parts.length; j++) {
                     String[] fields = GameUtil.splitString(parts[j], '*');
                     MainScreen.inputCodes[j] = fields[0];
                     MainScreen.commandLabels[j] = fields[1];
                  }

                  MainScreen.checkCopies();
                  MainScreen.stopWaiting();
               } else if (commandCode == 6) {
                  GameManager.nameListB = new String[50];
                  if (commandBuffer.length() == 0) {
                     MainScreen.widgets[4].setItems(MainScreen.partyTexts());
                     continue;
                  }

                  MainScreen.isScrolling = false;
                  String[] parts = GameUtil.splitString(commandBuffer.toString(), '&');
                  GameManager.nameListC = GameUtil.splitString(inputBuffer.toString(), '&');

                  for (int j = 0; j < GameManager.nameListB.length; j++) {
                     if (GameManager.nameListB[j] == null) {
                        System.arraycopy(parts, 0, GameManager.nameListB, j, Math.min(parts.length, GameManager.nameListB.length - j));
                        break;
                     }
                  }

                  MainScreen.widgets[4].setItems(MainScreen.partyTexts());
                  MainScreen.widgets[5].refresh();
                  commandBuffer.setLength(0);
                  inputBuffer.setLength(0);
               } else if (commandCode == 10) {
                  if (commandBuffer.length() > 1) {
                     GameManager.setLoadingFlag(false);
                     GameManager.unitNames = GameUtil.splitString(commandBuffer.toString(), '&');
                     GameManager.unitTypes = GameUtil.splitString(inputBuffer.toString(), '&');
                     refreshUnits();
                     int unitCount;
                     GameManager.unitHp = new byte[unitCount = GameManager.unitTypes.length];
                     GameManager.unitLevel = new byte[unitCount];
                  } else {
                     GameManager.setLoadingFlag(true);
                  }
               } else if (commandCode < 16 || commandCode > 18) {
                  if (commandCode == 51) {
                     GameUtil.splitString(commandBuffer.toString(), '&');
                     GameUtil.splitString(inputBuffer.toString(), '&');
                  } else if (commandCode == 52) {
                     GameUtil.splitString(commandBuffer.toString(), '&');
                     GameUtil.splitString(inputBuffer.toString(), '&');
                  } else if (commandCode == 53) {
                     GameUtil.splitString(commandBuffer.toString(), '&');
                     GameUtil.splitString(inputBuffer.toString(), '&');
                  } else if (commandCode == 54) {
                     GameUtil.splitString(commandBuffer.toString(), '&');
                     GameUtil.splitString(inputBuffer.toString(), '&');
                  } else if (commandCode == 55) {
                     MainScreen.armorNames = GameUtil.splitString(commandBuffer.toString(), '&');
                     MainScreen.widgets[34].setItems(MainScreen.armorNames);
                     MainScreen.contextMenuTop = GameUtil.splitString(inputBuffer.toString(), '&');
                     MainScreen.stopWaiting();
                  } else if (commandCode == 56) {
                     String[] parts = GameUtil.splitString(commandBuffer.toString(), '&');
                     MainScreen.stopWaiting();
                     MainScreen.contextMenuCenter = new String[parts.length * 3];
                     int position = 0;
                     int row = 0;

                     // each row takes three cells: running number, then its two fields
                     while (position < MainScreen.contextMenuCenter.length) {
                        String[] fields = GameUtil.splitString(parts[row], '|');
                        MainScreen.contextMenuCenter[position] = String.valueOf(MainScreen.pageSize * (MainScreen.widgets[15].page - 1) + (row + 1));
                        MainScreen.contextMenuCenter[position + 1] = fields[0];
                        MainScreen.contextMenuCenter[position + 2] = fields[1];
                        position += 3;
                        row++;
                     }

                     MainScreen.widgets[15].setItems(MainScreen.contextMenuCenter);
                  } else if (commandCode == 57) {
                     MainScreen.contextMenuRight = GameUtil.splitString(commandBuffer.toString(), '&');
                     MainScreen.widgets[43].setItems(MainScreen.contextMenuRight);
                     MainScreen.contextMenuBottom = GameUtil.splitString(inputBuffer.toString(), '&');
                     MainScreen.stopWaiting();
                  } else if (commandCode == 111) {
                     String[] rows;
                     if ((rows = GameUtil.splitString(commandBuffer.toString(), '&')) != null) {
                        GameManager.itemInfos = new ItemInfo[rows.length];
                        GameManager.itemStates = new byte[rows.length];
                        GameManager.itemLabels = new String[rows.length << 1];

                        for (int j = 0; j < rows.length; j++) {
                           String[] fields = GameUtil.splitString(rows[j], '|');
                           GameManager.itemInfos[j] = new ItemInfo();
                           GameManager.itemInfos[j].title = fields[0];
                           GameManager.itemInfos[j].id = "0";
                           GameManager.itemInfos[j].label = fields[1];
                           GameManager.itemLabels[j << 1] = (new StringBuffer()).append(fields[1]).append("[Пропущен]").toString();
                           int rating = Integer.parseInt(fields[2]);
                           // full star per two points, half star for a remaining point
                           String stars = "";

                           while (rating > 0) {
                              if (rating >= 2) {
                                 stars = (new StringBuffer()).append(stars).append("★").toString();
                                 rating -= 2;
                                 continue;
                              }

                              if (rating <= 0) {
                                 break;
                              }

                              stars = (new StringBuffer()).append(stars).append("☆").toString();
                              rating--;
                           }

                           GameManager.itemLabels[(j << 1) + 1] = stars;
                        }

                        if (MainScreen.mode == -47) {
                           MainScreen.applyCommand(-47);
                        }
                     }

                     MainScreen.stopWaiting();
                  } else {
                     GameUtil.splitString(commandBuffer.toString(), '&');
                     GameUtil.splitString(inputBuffer.toString(), '&');
                  }
               }
            } else {
               if (MainScreen.mode == -56) {
                  MainScreen.itemCodes = new String[(MainScreen.itemNames3 = GameUtil.splitString(commandBuffer.toString(), '|')).length];
                  MainScreen.itemLines = new String[MainScreen.itemNames3.length];
                  MainScreen.buildOpenedList();
                  commandBuffer.setLength(0);
                  return;
               }

               String[] names = GameUtil.splitString(commandBuffer.toString(), '|');
               MainScreen.widgets[4].setItems(names);
               MainScreen.widgets[4].setHeight(5 + (MainScreen.countNonNull((Object[])MainScreen.widgets[4].entries) > 5 ? 5 * GameUtil.lineHeight : MainScreen.countNonNull((Object[])MainScreen.widgets[4].entries) * GameUtil.lineHeight));
               MainScreen.widgets[4].cursor = 0;
               MainScreen.widgets[4].scrollOffset = 0;
               MainScreen.widgets[5].setHeight(MainScreen.widgets[4].getViewHeight() - 20);
               MainScreen.widgets[5].refresh();
               if (commandCode == 85) {
                  MainScreen.bizState = 3;
                  MainScreen.widgets[0].setTitle(MainScreen.businessStates[MainScreen.widgets[4].selectedIndex()] == 0 ? "Открыто" : "Модернизация");
               }

               commandBuffer.setLength(0);
            }

            endCommand();
            auxBuffer.setLength(0);
         } else if (value.equals("E")) {
            endCommand();
         }
      }
   }

   private static String formatDate(String var0) {
      if (var0 == null) {
         return null;
      } else {
         String var1 = var0.substring(0, 4);
         String var2 = var0.substring(4, 6);
         String var3 = var0.substring(6, 8);
         String var4 = var0.substring(8);
         return (new StringBuffer()).append(var1).append("-").append(var2).append("-").append(var3).append(" ").append(var4).toString();
      }
   }

}
