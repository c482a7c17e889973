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
            if ((frameIndex = MoveUnit.findFrame(frameIds = GameClient.getFrameIds(group, flipped), frameId, player)) != -1) {
               String key = String.valueOf(frameId);
               StringBuffer path;
               (path = new StringBuffer()).append(BattleUnit2.spritePath).append(key).append(BattleUnit2.imageExt);
               Image image;
               if (GameClient.cache.containsKey(key)) {
                  image = (Image)GameClient.cache.get(key);
                  GameClient.markUsed(key, true);
               } else {
                  image = GameUtil.loadCachedImage(BattleUnit2.spritePath, key, 0, false);
                  GameClient.cacheImage(key, image);
               }

               if (player.frameIds == null) {
                  player.frameIds = new short[frameIds.length];
                  System.arraycopy(frameIds, 0, player.frameIds, 0, frameIds.length);
               }

               if (player.images == null) {
                  int length = player.frameIds.length;

                  for (int j = 0; j < length; j++) {
                     String frameKey = String.valueOf(player.frameIds[j]);
                     if (GameClient.cache != null && GameClient.cache.containsKey(frameKey)) {
                        GameClient.cache.get(frameKey);
                     } else {
                        GameClient.cacheImage(frameKey, GameUtil.loadCachedImage(BattleUnit2.spritePath, frameKey, 0, false));
                     }

                     player.setImage(frameIds[j], (Image)GameClient.cache.get(frameKey));
                  }
               }

               if (image != null) {
                  player.setImage(frameIndex, image);
                  player.replaceFrame((short)frameIndex, (short)frameId);
               }
            }
         }
      } else {
         short[] frameIds = GameClient.getFrameIds(group, flipped);
         if (player.frameIds == null) {
            player.frameIds = new short[frameIds.length];
            System.arraycopy(frameIds, 0, player.frameIds, 0, frameIds.length);
         }

         if (player.images == null) {
            int length = frameIds.length;

            for (int i = 0; i < length; i++) {
               String key = String.valueOf(frameIds[i]);
               if (GameClient.cache != null && GameClient.cache.containsKey(key)) {
                  GameClient.cache.get(key);
                  GameClient.markUsed(key, true);
               } else {
                  GameClient.cacheImage(key, GameUtil.loadCachedImage(BattleUnit2.spritePath, key, 0, false));
               }

               player.setImage(frameIds[i], (Image)GameClient.cache.get(key));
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
                  Records.isSelecting = false;
               } else {
                  Records.isSelecting = true;
               }

               Records.choices = choices;
            } else {
               commandBuffer.append(value).append('&');
            }
         } else if (key.equals("M")) {
            menuMode = true;
         } else if (key.equals("O")) {
            if (menuMode) {
               Records.clanTitle = value;
            } else {
               inputBuffer.append(value).append('&');
            }
         } else if (key.equals("VP")) {
            Records.businessStates = GameUtil.parseByteArray(value, '|');
         } else if (key.equals("SS")) {
            String[] parts = GameUtil.splitString(value, '|');
            if (Records.bagItems3 != null) {
               int index = 10 + Integer.parseInt(parts[0]);
               if (index >= 0 && index < Records.bagItems3.length) {
                  Records.bagItems3[index] = GameUtil.wrapText(parts[1], Config2.screenWidth - 20);
               }
            }
         } else if (key.equals("VN")) {
            String[] parts = GameUtil.splitString(value, '|');
            Records.itemCodes = new String[Records.itemNames3.length];
            Records.itemLines = new String[Records.itemNames3.length];
            Records.itemCodes[Records.widgets[4].selectedIndex()] = parts[0];
            Records.itemLines[Records.widgets[4].selectedIndex()] = parts[1];
            GameClient.registerKey((new StringBuffer()).append(parts[1]).append(parts[0]).append(61).toString());
         } else if (key.equals("T")) {
            commandCode = Byte.parseByte(value);
         } else if (key.equals("NT")) {
            auxBuffer.append(value).append('&');
         } else if (key.equals("AD")) {
            String[] parts;
            if (Records.findIndex((parts = GameUtil.splitString(value, '_'))[0]) != -1) {
               Records.catalogParts[Records.findIndex(parts[0])][1] = parts[1];
            }
         } else if (key.equals("MC")) {
            Records.memberCount = Integer.parseInt(value);
         } else if (key.equals("FC")) {
            Records.friendCount = Integer.parseInt(value);
         } else if (key.equals("FE")) {
            Records.isScrolling = true;
            Records.isPlayerDead = true;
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
               GameClient.itemGroups[4] = new Ability[32];
               int itemCount = Records.countNonNull((Object[])items);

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

                  for (int k = 0; k < GameClient.itemGroups[4].length; k++) {
                     if (GameClient.itemGroups[4][k] == null) {
                        GameClient.itemGroups[4][k] = new Ability(Integer.parseInt(typeText), Integer.parseInt(idText), GameUtil.splitString(effects, '*'), name, k, Integer.parseInt(levelText), Integer.parseInt(valueText), Integer.parseInt(extraText));
                        break;
                     }
                  }
               }

               Records.stopWaiting();
               if (Records.mode != -11) {
                  Records.applyCommand(-11);
               }

               Records.craftSkill = 1;
               commandBuffer.setLength(0);
            } else if (commandCode == 80) {
               items = GameUtil.splitString(commandBuffer.toString(), '&');
               GameClient.itemGroups[4] = new Ability[32];
               int itemCount = Records.countNonNull((Object[])items);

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

                  for (int k = 0; k < GameClient.itemGroups[4].length; k++) {
                     if (GameClient.itemGroups[4][k] == null) {
                        GameClient.itemGroups[4][k] = new Ability(0, Integer.parseInt(idText), GameUtil.splitString(effects, '*'), name, k, Integer.parseInt(levelText), 0, 0);
                        GameClient.itemGroups[4][k].setSlot(slotRow, slotColumn);
                        break;
                     }
                  }
               }

               Records.stopWaiting();
               if (Records.mode != -11) {
                  Records.applyCommand(-11);
               }

               Records.craftSkill = 2;
               Records.widgets[2].cursor = 0;
               commandBuffer.setLength(0);
            } else if (commandCode != 81 && commandCode != 85) {
               if (commandCode == 82) {
                  String[] parts;
                  Records.bagItems3 = new String[(parts = GameUtil.splitString(commandBuffer.toString(), '|')).length][];

                  for (int j = 0; j < parts.length; j++) {
                     Records.bagItems3[j] = GameUtil.wrapText(parts[j], Config2.screenWidth - 20);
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
                           Records.actionLabel = parts[j];
                           Records.actionLabel = formatDate(Records.actionLabel);
                        }
                     }

                     Records.activeFighter = new Ability(0, Integer.parseInt(idText), GameUtil.splitString(effects, '*'), name, 0, Integer.parseInt(levelText), 0, 0);
                     Records.activeFighter.setSlot(slotRow, slotColumn);
                  }

                  Records.bizState = 2;
               } else if (commandCode == 84) {
                  String[] parts;
                  if ((parts = GameUtil.splitString(commandBuffer.toString(), '&')) == null) {
                     Records.craftIngredients = new String[10];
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

                     for (int k = 0; k < wrapped.length && line < Records.craftIngredients.length; k++) {
                        Records.craftIngredients[line++] = wrapped[k];
                     }
                  }
               } else if (commandCode == 2) {
                  items = GameUtil.splitString(commandBuffer.toString(), '&');
                  GameClient.itemGroups[4] = new Ability[Records.rowHeight];
                  int itemCount = Records.countNonNull((Object[])items);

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

                     for (int k = 0; k < GameClient.itemGroups[4].length; k++) {
                        if (GameClient.itemGroups[4][k] == null) {
                           GameClient.itemGroups[4][k] = new Ability(Integer.parseInt(typeText), Integer.parseInt(idText), GameUtil.splitString(effects, '*'), name, k, Integer.parseInt(levelText), Integer.parseInt(valueText), Integer.parseInt(extraText));
                           break;
                        }
                     }
                  }

                  Records.stopWaiting();
                  if (Records.mode != -2) {
                     Records.applyCommand(-2);
                  }

                  commandBuffer.setLength(0);
               } else if (commandCode == 5) {
                  if (commandBuffer.toString().length() <= 0) {
                     Records.bagItems = new Ability[8];
                     return;
                  }

                  items = GameUtil.splitString(commandBuffer.toString(), '&');
                  Records.bagItems = new Ability[8];
                  int itemCount = Records.countNonNull((Object[])items);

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

                     for (int k = 0; k < Records.bagItems.length; k++) {
                        if (Records.bagItems[k] == null) {
                           Records.bagItems[k] = new Ability(Integer.parseInt(typeText), Integer.parseInt(idText), GameUtil.splitString(effects, '*'), name, k, Integer.parseInt(levelText), Integer.parseInt(valueText), Integer.parseInt(extraText));
                           break;
                        }
                     }
                  }

                  Records.stopWaiting();
                  Records.applyCommand(-7);
                  Records.damageTotal = 1;
                  commandBuffer.setLength(0);
               } else if (commandCode == 11) {
                  Records.bonusTable = null;
                  String[] parts;
                  if ((parts = GameUtil.splitString(commandBuffer.toString(), '&')) != null) {
                     Records.itemFlags = new boolean[parts.length];
                     Records.bonusTable = new String[parts.length][];

                     for (int j = 0; j < parts.length; j++) {
                        String[] fields;
                        if ((fields = GameUtil.splitString(parts[j], '|'))[0].charAt(0) == '$') {
                           fields[0] = fields[0].substring(1);
                           Records.itemFlags[j] = false;
                        } else {
                           Records.itemFlags[j] = true;
                        }

                        Records.bonusTable[j] = fields;
                        Records.bonusLabels = GameUtil.splitString(inputBuffer.toString(), '&');
                     }
                  }

                  if (Records.actionIndex > (!Records.choices.equals("Нет") ? 2 : 0) + (Records.countNonNull(Records.bonusTable) << 1)) {
                     Records.actionIndex = 2 + (Records.countNonNull(Records.bonusTable) << 1);
                  }
               } else if (commandCode == 13) {
                  GameClient.nameListA = new String[Math.max(0, Integer.parseInt(Records.adCount))];
                  if (commandBuffer.length() == 0) {
                     Records.widgets[4].setItems(Records.memberTexts());
                     continue;
                  }

                  String[] parts = GameUtil.splitString(commandBuffer.toString(), '&');
                  Records.memberLabels = GameUtil.splitString(inputBuffer.toString(), '&');

                  for (int j = 0; j < GameClient.nameListA.length; j++) {
                     if (GameClient.nameListA[j] == null) {
                        System.arraycopy(parts, 0, GameClient.nameListA, j, Math.min(parts.length, GameClient.nameListA.length - j));
                        break;
                     }
                  }

                  Records.widgets[4].setItems(Records.memberTexts());
                  Records.widgets[5].refresh();
                  commandBuffer.setLength(0);
                  inputBuffer.setLength(0);
               } else if (commandCode == 3) {
                  String[] parts;
                  Records.clanMainName = (parts = GameUtil.splitString(commandBuffer.toString(), '|'))[0];
                  Records.clanDeputy = parts[1];
                  Records.clanInternet = parts[2];
                  Records.clanNotes = GameUtil.wrapText(parts[3], Config2.screenWidth - 40);
                  Records.adCount = parts[4];
                  Records.clanName = parts[5];
                  Records.clanPolicy = parts[6];
                  Records.applyCommand(-25);
               } else if (commandCode == 14) {
                  Records.catalogEntries = GameUtil.splitString(commandBuffer.toString(), '&');
                  Records.applyCommand(-29);
               } else if (commandCode == 15) {
                  String[] parts;
                  Records.commandLabels = new String[(parts = GameUtil.splitString(commandBuffer.toString(), '&')).length];
                  Records.inputCodes = new String[parts.length];

                  for (int j = 0; j < parts.length; j++) {
                     String[] fields = GameUtil.splitString(parts[j], '*');
                     Records.inputCodes[j] = fields[0];
                     Records.commandLabels[j] = fields[1];
                  }

                  Records.checkCopies();
                  Records.stopWaiting();
               } else if (commandCode == 6) {
                  GameClient.nameListB = new String[50];
                  if (commandBuffer.length() == 0) {
                     Records.widgets[4].setItems(Records.partyTexts());
                     continue;
                  }

                  Records.isScrolling = false;
                  String[] parts = GameUtil.splitString(commandBuffer.toString(), '&');
                  GameClient.nameListC = GameUtil.splitString(inputBuffer.toString(), '&');

                  for (int j = 0; j < GameClient.nameListB.length; j++) {
                     if (GameClient.nameListB[j] == null) {
                        System.arraycopy(parts, 0, GameClient.nameListB, j, Math.min(parts.length, GameClient.nameListB.length - j));
                        break;
                     }
                  }

                  Records.widgets[4].setItems(Records.partyTexts());
                  Records.widgets[5].refresh();
                  commandBuffer.setLength(0);
                  inputBuffer.setLength(0);
               } else if (commandCode == 10) {
                  if (commandBuffer.length() > 1) {
                     GameClient.setLoadingFlag(false);
                     GameClient.unitNames = GameUtil.splitString(commandBuffer.toString(), '&');
                     GameClient.unitTypes = GameUtil.splitString(inputBuffer.toString(), '&');
                     refreshUnits();
                     int unitCount;
                     GameClient.unitHp = new byte[unitCount = GameClient.unitTypes.length];
                     GameClient.unitLevel = new byte[unitCount];
                  } else {
                     GameClient.setLoadingFlag(true);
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
                     Records.armorNames = GameUtil.splitString(commandBuffer.toString(), '&');
                     Records.widgets[34].setItems(Records.armorNames);
                     Records.contextMenuTop = GameUtil.splitString(inputBuffer.toString(), '&');
                     Records.stopWaiting();
                  } else if (commandCode == 56) {
                     String[] parts = GameUtil.splitString(commandBuffer.toString(), '&');
                     Records.stopWaiting();
                     Records.contextMenuCenter = new String[parts.length * 3];
                     int position = 0;
                     int row = 0;

                     // each row takes three cells: running number, then its two fields
                     while (position < Records.contextMenuCenter.length) {
                        String[] fields = GameUtil.splitString(parts[row], '|');
                        Records.contextMenuCenter[position] = String.valueOf(Records.pageSize * (Records.widgets[15].page - 1) + (row + 1));
                        Records.contextMenuCenter[position + 1] = fields[0];
                        Records.contextMenuCenter[position + 2] = fields[1];
                        position += 3;
                        row++;
                     }

                     Records.widgets[15].setItems(Records.contextMenuCenter);
                  } else if (commandCode == 57) {
                     Records.contextMenuRight = GameUtil.splitString(commandBuffer.toString(), '&');
                     Records.widgets[43].setItems(Records.contextMenuRight);
                     Records.contextMenuBottom = GameUtil.splitString(inputBuffer.toString(), '&');
                     Records.stopWaiting();
                  } else if (commandCode == 111) {
                     String[] rows;
                     if ((rows = GameUtil.splitString(commandBuffer.toString(), '&')) != null) {
                        GameClient.itemInfos = new ItemInfo[rows.length];
                        GameClient.itemStates = new byte[rows.length];
                        GameClient.itemLabels = new String[rows.length << 1];

                        for (int j = 0; j < rows.length; j++) {
                           String[] fields = GameUtil.splitString(rows[j], '|');
                           GameClient.itemInfos[j] = new ItemInfo();
                           GameClient.itemInfos[j].title = fields[0];
                           GameClient.itemInfos[j].id = "0";
                           GameClient.itemInfos[j].label = fields[1];
                           GameClient.itemLabels[j << 1] = (new StringBuffer()).append(fields[1]).append("[Пропущен]").toString();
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

                           GameClient.itemLabels[(j << 1) + 1] = stars;
                        }

                        if (Records.mode == -47) {
                           Records.applyCommand(-47);
                        }
                     }

                     Records.stopWaiting();
                  } else {
                     GameUtil.splitString(commandBuffer.toString(), '&');
                     GameUtil.splitString(inputBuffer.toString(), '&');
                  }
               }
            } else {
               if (Records.mode == -56) {
                  Records.itemCodes = new String[(Records.itemNames3 = GameUtil.splitString(commandBuffer.toString(), '|')).length];
                  Records.itemLines = new String[Records.itemNames3.length];
                  Records.buildOpenedList();
                  commandBuffer.setLength(0);
                  return;
               }

               String[] names = GameUtil.splitString(commandBuffer.toString(), '|');
               Records.widgets[4].setItems(names);
               Records.widgets[4].setHeight(5 + (Records.countNonNull((Object[])Records.widgets[4].entries) > 5 ? 5 * GameUtil.lineHeight : Records.countNonNull((Object[])Records.widgets[4].entries) * GameUtil.lineHeight));
               Records.widgets[4].cursor = 0;
               Records.widgets[4].scrollOffset = 0;
               Records.widgets[5].setHeight(Records.widgets[4].getViewHeight() - 20);
               Records.widgets[5].refresh();
               if (commandCode == 85) {
                  Records.bizState = 3;
                  Records.widgets[0].setTitle(Records.businessStates[Records.widgets[4].selectedIndex()] == 0 ? "Открыто" : "Модернизация");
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
