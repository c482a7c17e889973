package tortatro;

import java.io.IOException;
import java.util.Vector;

public final class ScriptParser {
    static MessageBuilder reader = new MessageBuilder();

    public static String[] captions;

    public static boolean[] flags;

    static byte mode;

    public static String[] names = new String[10];

	// Applies the key/value pairs of the message held in reader to the game state.
	private static void processCommands() {
		int i = -1;
		int l = reader.fieldCount();
	
		outer:
		for(int k = 2; k < l; k++) {
			String OB = reader.getField(k++); // 코드
			String IT = reader.getField(k); // 수치

			
			if (OB.equals("L")) {
				i = Integer.parseInt(IT);				
			} else if (OB.equals("CE")) {
				try {
					if (false) {
						throw (IOException) null;
					}
					String as1[] = GameUtil.splitString(IT, '|');
					if(GameClient.playerSprite != null) {
						if(as1 != null && as1.length == 1) {
							GameClient.playerSprite.showImage(Integer.parseInt(as1[0]), false, false);
						} else if(as1 != null && as1.length > 1) {
							GameClient.playerSprite.showImage(Integer.parseInt(as1[0]), false, false);
							GameClient.playerSprite.setImageKey(as1[0] + "+" + as1[1]);
						}
					}
				} catch(IOException ioexception) {
					MenuForm.logException("Одеть err", ioexception);
				}
			} else if (OB.equals("LC")) {
				int k1;
				
				if((k1 = Integer.parseInt(IT)) > 0) {
					MoveUnit sp1;
					if((sp1 = (MoveUnit)findAltById(k1)) != null) {
						GameClient.playerSprite.attachAuxB(sp1);
						Player.noUnitBelow = false;
					}
				} else if(k1 <= 0) {
					Player.noUnitBelow = true;
				}
				
			} else if (OB.equals("DE")) {
				if(GameClient.playerSprite != null && IT != null && !IT.equals("")) {
					GameClient.playerSprite.removeImage(new Integer(Integer.parseInt(IT)));
				}
			} else if (OB.equals("HU")) {
				int[] skillsToAdd;
								
				if((skillsToAdd = GameUtil.parseIntArray(IT, '|')) != null && skillsToAdd.length == 1 && skillsToAdd[0] == -1) {
					MainScreen.reset();
					GameClient.playerSprite.resetPending = true;
					GameScreen.useKeyboard = true;					
					GameClient.playerSprite.resetState();
                    GameClient.playerSprite.busy = false;
                    continue;
				}else if(skillsToAdd != null && skillsToAdd.length == 1 && skillsToAdd[0] == -2) {                
					GameClient.playerSprite.setActionState(0);
					continue;
                } else if(skillsToAdd != null) {
					if(MainScreen.equippedSkills == null) {
						MainScreen.equippedSkills = new Vector<>(4);
					}
						for(int i1 = 0; i1 < skillsToAdd.length; i1++) {
							if(!MainScreen.equippedSkills.contains(new Integer(skillsToAdd[i1]))) {
								MainScreen.equippedSkills.addElement(new Integer(skillsToAdd[i1]));
							}
						}
				} else {
					if(MainScreen.equippedSkills == null) {
						MainScreen.equippedSkills = new Vector<>(4);
					}
					MainScreen.equippedSkills.addElement(new Integer(94));
				}
			} else if (OB.equals("XY")) { // 좌표 싱크(...)
				int[] pos;
                pos = GameUtil.parseIntArray(IT, '|');                
                if(pos != null && pos.length >= 2) {
                    GameClient.playerSprite.stopMoving();
                    GameClient.playerSprite.setPosition(pos[0], pos[1]);
                    GameClient.centerView();
                    GameClient.refreshView();
                }
			} else if (OB.equals("+CR")) {
				if(GameClient.playerSprite != null) {
					int color = Integer.parseInt(IT, 16);
				}
			} else if (OB.equals("ID")) {
				GameClient.playerSprite.labelText = IT;
				int k3 = GameUtil.smallFont.stringWidth(IT);
				GameScreen.playerName = IT;
				for(int l1 = 0; l1 < GameClient.playerSlots.length; l1++) {
					if(GameClient.playerSlots[l1] != null && IT.equals(GameClient.playerSlots[l1].name)) {
						GameScreen.slotIndex = (byte)l1;
						MainScreen.activeForm = GameClient.playerSprite.sprite;
						break;
					}
				}
			} else if (OB.equals("MSHOP") || OB.equals("MSHOPID")) {
				// ignored
			} else if (OB.equals("V")) {
				GameClient.playerSprite.variant = Byte.parseByte(IT);
			} else if (OB.equals("BL")) {
				// ignored
			} else if (OB.equals("CL")) {
				if(i == 1) {
					GameClient.playerSprite.classId = Byte.parseByte(IT);
					GameClient.playerSprite.applyClass();
				} else {
					GameClient.playerSprite.classId = Byte.parseByte(IT);
					GameClient.playerSprite.applyClass();
				}
			} else if (OB.equals("CV")) {
				GameClient.playerSprite.alignmentValue = Integer.parseInt(IT);
				GameClient.playerSprite.barFill = GameClient.playerSprite.barWidth * GameClient.playerSprite.alignmentValue / GameClient.playerSprite.alignmentMax;
				
				if(GameClient.playerSprite.alignmentLabel.equals("Нейтральный")) {
					GameClient.playerSprite.primaryBonus = 100;
					GameClient.playerSprite.secondaryBonus = 100;
					GameClient.playerSprite.tertiaryBonus = 100;
				} else if (GameClient.playerSprite.alignmentLabel.equals("Небесный мир")) {
					if(GameUtil.percentOf(GameClient.playerSprite.alignmentValue, 20000) >= 55 && GameUtil.percentOf(GameClient.playerSprite.alignmentValue, 20000) < 60) {
						GameClient.playerSprite.primaryBonus = 110;
						GameClient.playerSprite.secondaryBonus = 110;
						GameClient.playerSprite.tertiaryBonus = 110;
					} else if (GameUtil.percentOf(GameClient.playerSprite.alignmentValue, 20000) >= 60 && GameUtil.percentOf(GameClient.playerSprite.alignmentValue, 20000) < 70) {
						GameClient.playerSprite.primaryBonus = 120;
						GameClient.playerSprite.secondaryBonus = 120;
						GameClient.playerSprite.tertiaryBonus = 120;
					} else if (GameUtil.percentOf(GameClient.playerSprite.alignmentValue, 20000) >= 70 && GameUtil.percentOf(GameClient.playerSprite.alignmentValue, 20000) < 80) {
						GameClient.playerSprite.primaryBonus = 130;
						GameClient.playerSprite.secondaryBonus = 130;
						GameClient.playerSprite.tertiaryBonus = 130;
					} else if (GameUtil.percentOf(GameClient.playerSprite.alignmentValue, 20000) >= 80 && GameUtil.percentOf(GameClient.playerSprite.alignmentValue, 20000) <= 100) {
						GameClient.playerSprite.primaryBonus = 140;
						GameClient.playerSprite.secondaryBonus = 140;
						GameClient.playerSprite.tertiaryBonus = 140;
					}
				} else if (GameClient.playerSprite.alignmentLabel.equals("Преисподня")) {
					if(GameUtil.percentOf(20000 - GameClient.playerSprite.alignmentValue, 20000) >= 55 && GameUtil.percentOf(20000 - GameClient.playerSprite.alignmentValue, 20000) < 60) {
						GameClient.playerSprite.primaryBonus = 110;
						GameClient.playerSprite.secondaryBonus = 110;
						GameClient.playerSprite.tertiaryBonus = 110;
					} else if (GameUtil.percentOf(20000 - GameClient.playerSprite.alignmentValue, 20000) >= 60 && GameUtil.percentOf(20000 - GameClient.playerSprite.alignmentValue, 20000) < 70) {
						GameClient.playerSprite.primaryBonus = 120;
						GameClient.playerSprite.secondaryBonus = 120;
						GameClient.playerSprite.tertiaryBonus = 120;
					} else if (GameUtil.percentOf(20000 - GameClient.playerSprite.alignmentValue, 20000) >= 70 && GameUtil.percentOf(20000 - GameClient.playerSprite.alignmentValue, 20000) < 80) {
						GameClient.playerSprite.primaryBonus = 130;
						GameClient.playerSprite.secondaryBonus = 130;
						GameClient.playerSprite.tertiaryBonus = 130;
					} else if (GameUtil.percentOf(20000 - GameClient.playerSprite.alignmentValue, 20000) >= 80 && GameUtil.percentOf(20000 - GameClient.playerSprite.alignmentValue, 20000) <= 100) {
						GameClient.playerSprite.primaryBonus = 140;
						GameClient.playerSprite.secondaryBonus = 140;
						GameClient.playerSprite.tertiaryBonus = 140;
					}
				}
			} else if (OB.equals("TS")) {
				String s35[] = GameUtil.splitString(IT, '|');
				for(int i9 = 0; i9 < s35.length && i9 < GameClient.playerSprite.baseCosts.length && i9 < GameClient.playerSprite.costTable.length; i9++) {
					GameClient.playerSprite.baseCosts[i9] = Integer.parseInt(s35[i9]);
					GameClient.playerSprite.costTable[i9] = Integer.parseInt(s35[i9]);
				}
			} else if (OB.equals("BC")) {
				Ability stancestr[] = GameClient.itemSlots[0];
				MainScreen.maxItems = Integer.parseInt(IT) + 1 < 32 ? 32 : Integer.parseInt(IT) + 1;
				GameClient.itemSlots[0] = new Ability[MainScreen.maxItems];
				System.arraycopy(stancestr, 0, GameClient.itemSlots[0], 0, Math.min(stancestr.length, MainScreen.maxItems));
			} else if (OB.equals("WC")) {
				Ability stancestr[] = GameClient.itemSlots[4];
				MainScreen.rowHeight = Math.max(0, Integer.parseInt(IT) + 1);
				GameClient.itemSlots[4] = new Ability[MainScreen.rowHeight];
				MainScreen.rowHeight2 = MainScreen.rowHeight;
				System.arraycopy(stancestr, 0, GameClient.itemSlots[4], 0, Math.min(stancestr.length, MainScreen.rowHeight));
			} else if (OB.equals("TSV")) {
				String as4[] = GameUtil.splitString(IT, '|');
				for(int j5 = 0; j5 < as4.length && j5 < GameClient.playerSprite.currentCosts.length && j5 < GameClient.playerSprite.costTable.length; j5++) {
					GameClient.playerSprite.currentCosts[j5] = Integer.parseInt(as4[j5]);
					if(GameClient.playerSprite.currentCosts[j5] > GameClient.playerSprite.costTable[j5]) {
						GameClient.playerSprite.currentCosts[j5] = GameClient.playerSprite.costTable[j5];
					}
				}
			} else if (OB.equals("PER")){
				GameClient.playerSprite.perception = Integer.parseInt(IT);
            } else if (OB.equals("AREA")){
                GameClient.worldName = IT;
            } else if (OB.equals("DAN")){
				GameClient.nightName = IT;
			} else if (OB.equals("RT")) {
				GameClient.playerSprite.skillNames = GameUtil.splitString(IT, '|');
            } else if (OB.equals("BT")) {
                		GameClient.playerSprite.clanName = MainScreen.clanTitle = IT;
			} else if (OB.equals("BG")) {
				GameClient.playerSprite.label = IT;
			} else if (OB.equals("CST")) {
				GameClient.playerSprite.castTime = Integer.parseInt(IT);
			} else if (OB.equals("I")) {
				int regen = Integer.parseInt(IT);
				GameClient.playerSprite.regen = Integer.parseInt(IT);
			} else if (OB.equals("D")) {
				int defPer = Integer.parseInt(IT);
				GameClient.playerSprite.defensePercent = Integer.parseInt(IT);
			} else if (OB.equals("S")) {
				int iDefAdd = Integer.parseInt(IT);
				GameClient.playerSprite.defenseAdd = Integer.parseInt(IT);
			} else if (OB.equals("FO")) {
				GameClient.playerSprite.force = Integer.parseInt(IT);
            } else if (OB.equals("SP")) {
               GameClient.playerSprite.speed = Integer.parseInt(IT);
			} else if (OB.equals("P")) {
				int percentage = Integer.parseInt(IT);
			} else if (OB.equals("OB")) { 
				GameClient.playerSprite.objectText = IT;
				GameClient.playerSprite.objectId = Integer.parseInt(IT);
                SmsSender.requestPoll();
			} else if (OB.equals("AA")) {
				GameClient.playerSprite.aaStat = Integer.parseInt(IT);
			} else if (OB.equals("DF")) {
				GameClient.playerSprite.dfStat = Integer.parseInt(IT);
			} else if (OB.equals("DM")) {
				GameClient.playerSprite.dmStat = Integer.parseInt(IT);
			} else if (OB.equals("LJ")) {
				GameClient.playerSprite.ljStat = Integer.parseInt(IT);
			} else if (OB.equals("BJ")) {
				GameClient.playerSprite.bjStat = Integer.parseInt(IT);
			} else if (OB.equals("SHJC")) {
				GameClient.playerSprite.shjcStat = Integer.parseInt(IT);
			} else if (OB.equals("MZ")) {
				GameClient.playerSprite.mzStat = Integer.parseInt(IT);
			} else if (OB.equals("SD")) {
				parseShortCapped(IT);
				GameClient.playerSprite.sdStat = Integer.parseInt(IT);
			} else if (OB.equals("GD")) {
				parseShortCapped(IT);
				int gdValue = Integer.parseInt(IT);
			} else if (OB.equals("HJ")) {
				parseShortCapped(IT);
				GameClient.playerSprite.hjStat = Integer.parseInt(IT);
			} else if (OB.equals("MB")) {
				parseShortCapped(IT);
				GameClient.playerSprite.mbStat = Integer.parseInt(IT);
			} else if (OB.equals("KMB")) {
				parseShortCapped(IT);
				int kmbValue = Integer.parseInt(IT);
			} else if (OB.equals("JS")) {
				parseShortCapped(IT);
				GameClient.playerSprite.jsStat = Integer.parseInt(IT);
			} else if (OB.equals("YD")) {
				GameClient.ydFlag = Integer.parseInt(IT) == 1;
			} else if (OB.equals("MHP")) {
				GameClient.playerSprite.maxHp = Integer.parseInt(IT);
			} else if (OB.equals("HP")) {
				int ispt = Integer.parseInt(IT);
                        GameClient.playerSprite.hp = ispt;
                        if(ispt <= 0) {
                            GameClient.playerSprite.hp = 0;
                            GameClient.playerSprite.die();
                        }
			} else if (OB.equals("MMP")) {
				GameClient.playerSprite.maxMp = Integer.parseInt(IT);
			} else if (OB.equals("MP")) {
				GameClient.playerSprite.mp = Integer.parseInt(IT);
				if(GameClient.playerSprite.mp > GameClient.playerSprite.maxMp) {
					GameClient.playerSprite.maxMp = GameClient.playerSprite.mp;
				}
			} else if (OB.equals("EX")) {
				int exmm[];
				if((exmm = GameUtil.parseIntArray(IT, '|')) != null && exmm.length >= 2) {
					GameClient.addExperience(exmm[0], exmm[1]);
				}
			} else if (OB.equals("LV")) {
				GameClient.playerSprite.level = Integer.parseInt(IT);
				GameClient.playerSlots[GameScreen.slotIndex].targetCode = (byte)Integer.parseInt(IT);
			} else if (OB.equals("RMB")) {
				GameClient.rmbValue = Integer.parseInt(IT);
			} else if (OB.equals("JB")) {
				GameClient.jbValue = Integer.parseInt(IT);
			} else if (OB.equals("YB")) {
				GameClient.ybValue = Integer.parseInt(IT);
			} else if (OB.equals("SK")) {
				GameClient.skValue = Integer.parseInt(IT);
			} else if (OB.equals("CUT")) {
				String arrstring11[] = GameUtil.splitString(IT, '|');
				for (int i31 = 0; i31 < arrstring11.length && i31 < Player.hotkeys.length; ++i31) {
					Player.hotkeys[i31] = Integer.parseInt(arrstring11[i31]);
				}
			} else if (OB.equals("CS")) {
				Integer.parseInt(IT);
				MainScreen.stopWaiting();
			} else if (OB.equals("YS")) {
				try {
					MainScreen.craftOutputs = GameUtil.splitString(IT, '|');
				} catch (Exception remove_exception) {
					MenuForm.logException("", remove_exception);
				}
			} else if (OB.equals("DA")) {
				try {
					String stanceString = GameClient.playerSprite.labelText + "|" + GameClient.playerSprite.level + "|" + MainScreen.labelsA[GameClient.playerSprite.classId - 1]
									+ "|" + GameClient.sessionTag + "|" + GameClient.sessionKey + "|" + IT;
					String subStrings[] = GameUtil.splitString(stanceString, '|');
					GameClient.playerSprite.alignmentLabel = subStrings[5];
					GameClient.playerSprite.clanName = subStrings[6];
					String pairs[] = new String[subStrings.length << 1];
					String elements[] = {"Имя", "Рейтинг", "Профи", "Опыт", "Нужно опыта", "Лагерь", "Клан", "Команда значение", "Подвиги", "Подвиги в неделю", "Подвиги текущие", "Слава", "Магия секс", "PK значение", "Состояние", "Спутник", "Мастер"};
					int i3 = 0;
					int i13 = 0;
					while (i3 < pairs.length) {
						pairs[i3] = elements[i13];
						pairs[i3 + 1] = subStrings[i13];
						i3 += 2;
						++i13;
					}
					MainScreen.widgets[4].setItems(pairs);
				} catch (Exception remove_exception) {
					MenuForm.logException("", remove_exception);
				}
			} else if (OB.equals("DW")) {
				String[] tokens;
				if((tokens = GameUtil.splitString(IT, '|')).length > 1 && GameClient.nameKeys != null) {
					int subcount = GameClient.nameKeys.length;
					for(int subIdx = 0; subIdx < tokens.length - 1; subIdx += 3) {
						for(int keyIdx = 0; keyIdx < subcount; keyIdx++) {
							if(!tokens[subIdx].equals(GameClient.nameKeys[keyIdx])) continue;
							int val = Integer.parseInt(tokens[subIdx + 1]) / 2;
							GameClient.valuesA[keyIdx] = (byte)(val > 50?50:val);
							int val2 = Integer.parseInt(tokens[subIdx + 2]) / 2;
							GameClient.valuesB[keyIdx] = (byte)(val2 > 50?50:val2);
						}
					}
				}
			} else if (OB.equals("DW1")) {
				String[] tokens;
				if((tokens = GameUtil.splitString(IT, '|')).length > 1 && GameClient.nameKeys != null) {
					int subcount = GameClient.nameKeys.length;
					for(int subIdx = 0; subIdx < tokens.length - 1; subIdx += 2) {
						for(int keyIdx = 0; keyIdx < subcount; keyIdx++) {
							if(!tokens[subIdx].equals(GameClient.nameKeys[keyIdx])) continue;
							GameClient.valueTexts[keyIdx] = tokens[subIdx + 1];
						}
					}
				}
			} else if (OB.equals("ST")) {
				switch(Byte.parseByte(IT)) {
					case 0:
						GameClient.playerSprite.markRegion(String.valueOf(GameClient.playerSprite.regionId), false);
						GameClient.playerSprite.leaveRegion();
					break;
					case 1:
						GameClient.playerSprite.markRegion(String.valueOf(GameClient.playerSprite.regionId), true);
						GameClient.playerSprite.enterRegion();
					break;
					case 2:
						GameClient.playerSprite.die();
					break;
				}
			} else if (OB.equals("RI")) {
				GameClient.playerSprite.markRegion(String.valueOf(GameClient.playerSprite.regionId), false);
				short rid = Short.parseShort(IT);
				GameClient.playerSprite.regionId = rid;
			} else if (OB.equals("SC")) {
				GameClient.setSceneChange(true);
			} else if (OB.equals("T")) {
				GameScreen.errorCode = Integer.parseInt(IT);
			} else if (OB.equals("Err")) {
				GameClient.showMessage(IT);
				NetworkClient.disconnect();
				GameClient.closeSession();
				MainScreen.stopWaiting();
				clearBuffers();
				if(IT.equals("删除角色成功")) {
					GameClient.showMessage(IT);
					GameScreen.screenId = 38;
					GameClient.playerSlots[GameScreen.slotIndex] = null;
					GameScreen.slotIndex = (byte)GameScreen.findSlotIndex();
					GameScreen.slotIndex = 0;
					GameScreen.playerName = "*";
				    GameScreen.refreshSlots();
					return;
				}
				if (IT.indexOf("创建角色成功") != -1) {
					GameScreen.screenId = 38;
					GameClient.playerSlots[GameScreen.slotIndex] = GameClient.newPlayer;
					GameClient.newPlayer = null;
					GameScreen.creatingCharacter = false;
					GameScreen.createFieldIndex = 0;
				    GameScreen.refreshSlots();
					if(MainScreen.countNonNull(GameClient.playerSlots) == 1) {
				    	   GameClient.autoSelectPlayer();
				    	   GameScreen.pendingAction = 8;
					} else {
						GameClient.showMessage(IT);
					}
					return;
	    				} else if(IT.indexOf("Ввели не существующий логин, повторно ввести?") != -1) {
					GameClient.showMessage(IT);
					GameScreen.showLogin();
					MainScreen.widgets[40].setTitle("Регистрация");
				} else if(IT.indexOf("Ваша учетная запись не проверяется, пожалуйста, войдите в систему снова!") != -1) {
					GameClient.showMessage(IT);
					GameScreen.showLogin();
					MainScreen.widgets[40].setTitle("Назад");
				} else if(IT.indexOf("Регистрация успешна!") != -1) {
					GameScreen.menuCursor = 2;
					return;
				} else if(IT.indexOf("Название можно(буквы,цифры,символ)") != -1 || 
						  IT.indexOf("Имя бойцы не более( 6 символ)") != -1 ||
						  IT.indexOf("Нельзя создать бойца,имя уже существует,введите новое!") != -1 ||
						  IT.indexOf("Имя Бойца нельзя использовать знаки препинания,личные местоимения.") != -1) {
					GameScreen.screenId = 38;
					MainScreen.widgets[0].setTitle("Да");
					GameClient.newPlayer.name = "";
					GameClient.showMessage(IT);
				} else if(IT.indexOf("Бойц не создан!") != -1) {
					GameClient.showMessage(IT);
					GameScreen.screenId = 38;
					GameScreen.mode = 1;
					GameScreen.playerName = "*";
					return;
				} else {
					GameClient.showMessage(IT);
					GameScreen.showLogin();
					GameScreen.waitingLogin = false;
				}
			} else if (OB.equals("IT")) {
			GameClient.itemsToggled = Integer.parseInt(IT) != 0;
			} else if (OB.equals("CTM")) {
				if(!GameClient.currentMapName.equals(IT)) {
					GameClient.mapMatched = false;
				} else if(GameClient.currentMapName.equals(IT)) {
					GameClient.mapMatched = true;
				}
			}
		}
		if(i == 1) {
			GameScreen.needReload = true;
		}
		if(MainScreen.mode == -18) {
			MainScreen.loadInfoLines(MainScreen.columnCount);
			MainScreen.widgets[27].setItems(MainScreen.actionLabels);
		}
	}
}
