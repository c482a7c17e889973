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
					if(GameManager.playerSprite != null) {
						if(as1 != null && as1.length == 1) {
							GameManager.playerSprite.showImage(Integer.parseInt(as1[0]), false, false);
						} else if(as1 != null && as1.length > 1) {
							GameManager.playerSprite.showImage(Integer.parseInt(as1[0]), false, false);
							GameManager.playerSprite.setImageKey(as1[0] + "+" + as1[1]);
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
						GameManager.playerSprite.attachAuxB(sp1);
						Player.noUnitBelow = false;
					}
				} else if(k1 <= 0) {
					Player.noUnitBelow = true;
				}
				
			} else if (OB.equals("DE")) {
				if(GameManager.playerSprite != null && IT != null && !IT.equals("")) {
					GameManager.playerSprite.removeImage(new Integer(Integer.parseInt(IT)));
				}
			} else if (OB.equals("HU")) {
				int[] skillsToAdd;
								
				if((skillsToAdd = GameUtil.parseIntArray(IT, '|')) != null && skillsToAdd.length == 1 && skillsToAdd[0] == -1) {
					MainScreen.reset();
					GameManager.playerSprite.resetPending = true;
					GameScreen.useKeyboard = true;					
					GameManager.playerSprite.resetState();
                    GameManager.playerSprite.busy = false;
                    continue;
				}else if(skillsToAdd != null && skillsToAdd.length == 1 && skillsToAdd[0] == -2) {                
					GameManager.playerSprite.setActionState(0);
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
                    GameManager.playerSprite.stopMoving();
                    GameManager.playerSprite.setPosition(pos[0], pos[1]);
                    GameManager.centerView();
                    GameManager.refreshView();
                }
			} else if (OB.equals("+CR")) {
				if(GameManager.playerSprite != null) {
					int color = Integer.parseInt(IT, 16);
				}
			} else if (OB.equals("ID")) {
				GameManager.playerSprite.labelText = IT;
				int k3 = GameUtil.smallFont.stringWidth(IT);
				GameScreen.playerName = IT;
				for(int l1 = 0; l1 < GameManager.playerSlots.length; l1++) {
					if(GameManager.playerSlots[l1] != null && IT.equals(GameManager.playerSlots[l1].name)) {
						GameScreen.slotIndex = (byte)l1;
						MainScreen.activeForm = GameManager.playerSprite.sprite;
						break;
					}
				}
			} else if (OB.equals("MSHOP") || OB.equals("MSHOPID")) {
				// ignored
			} else if (OB.equals("V")) {
				GameManager.playerSprite.variant = Byte.parseByte(IT);
			} else if (OB.equals("BL")) {
				// ignored
			} else if (OB.equals("CL")) {
				if(i == 1) {
					GameManager.playerSprite.classId = Byte.parseByte(IT);
					GameManager.playerSprite.applyClass();
				} else {
					GameManager.playerSprite.classId = Byte.parseByte(IT);
					GameManager.playerSprite.applyClass();
				}
			} else if (OB.equals("CV")) {
				GameManager.playerSprite.alignmentValue = Integer.parseInt(IT);
				GameManager.playerSprite.barFill = GameManager.playerSprite.barWidth * GameManager.playerSprite.alignmentValue / GameManager.playerSprite.alignmentMax;
				
				if(GameManager.playerSprite.alignmentLabel.equals("Нейтральный")) {
					GameManager.playerSprite.primaryBonus = 100;
					GameManager.playerSprite.secondaryBonus = 100;
					GameManager.playerSprite.tertiaryBonus = 100;
				} else if (GameManager.playerSprite.alignmentLabel.equals("Небесный мир")) {
					if(GameUtil.percentOf(GameManager.playerSprite.alignmentValue, 20000) >= 55 && GameUtil.percentOf(GameManager.playerSprite.alignmentValue, 20000) < 60) {
						GameManager.playerSprite.primaryBonus = 110;
						GameManager.playerSprite.secondaryBonus = 110;
						GameManager.playerSprite.tertiaryBonus = 110;
					} else if (GameUtil.percentOf(GameManager.playerSprite.alignmentValue, 20000) >= 60 && GameUtil.percentOf(GameManager.playerSprite.alignmentValue, 20000) < 70) {
						GameManager.playerSprite.primaryBonus = 120;
						GameManager.playerSprite.secondaryBonus = 120;
						GameManager.playerSprite.tertiaryBonus = 120;
					} else if (GameUtil.percentOf(GameManager.playerSprite.alignmentValue, 20000) >= 70 && GameUtil.percentOf(GameManager.playerSprite.alignmentValue, 20000) < 80) {
						GameManager.playerSprite.primaryBonus = 130;
						GameManager.playerSprite.secondaryBonus = 130;
						GameManager.playerSprite.tertiaryBonus = 130;
					} else if (GameUtil.percentOf(GameManager.playerSprite.alignmentValue, 20000) >= 80 && GameUtil.percentOf(GameManager.playerSprite.alignmentValue, 20000) <= 100) {
						GameManager.playerSprite.primaryBonus = 140;
						GameManager.playerSprite.secondaryBonus = 140;
						GameManager.playerSprite.tertiaryBonus = 140;
					}
				} else if (GameManager.playerSprite.alignmentLabel.equals("Преисподня")) {
					if(GameUtil.percentOf(20000 - GameManager.playerSprite.alignmentValue, 20000) >= 55 && GameUtil.percentOf(20000 - GameManager.playerSprite.alignmentValue, 20000) < 60) {
						GameManager.playerSprite.primaryBonus = 110;
						GameManager.playerSprite.secondaryBonus = 110;
						GameManager.playerSprite.tertiaryBonus = 110;
					} else if (GameUtil.percentOf(20000 - GameManager.playerSprite.alignmentValue, 20000) >= 60 && GameUtil.percentOf(20000 - GameManager.playerSprite.alignmentValue, 20000) < 70) {
						GameManager.playerSprite.primaryBonus = 120;
						GameManager.playerSprite.secondaryBonus = 120;
						GameManager.playerSprite.tertiaryBonus = 120;
					} else if (GameUtil.percentOf(20000 - GameManager.playerSprite.alignmentValue, 20000) >= 70 && GameUtil.percentOf(20000 - GameManager.playerSprite.alignmentValue, 20000) < 80) {
						GameManager.playerSprite.primaryBonus = 130;
						GameManager.playerSprite.secondaryBonus = 130;
						GameManager.playerSprite.tertiaryBonus = 130;
					} else if (GameUtil.percentOf(20000 - GameManager.playerSprite.alignmentValue, 20000) >= 80 && GameUtil.percentOf(20000 - GameManager.playerSprite.alignmentValue, 20000) <= 100) {
						GameManager.playerSprite.primaryBonus = 140;
						GameManager.playerSprite.secondaryBonus = 140;
						GameManager.playerSprite.tertiaryBonus = 140;
					}
				}
			} else if (OB.equals("TS")) {
				String s35[] = GameUtil.splitString(IT, '|');
				for(int i9 = 0; i9 < s35.length && i9 < GameManager.playerSprite.baseCosts.length && i9 < GameManager.playerSprite.costTable.length; i9++) {
					GameManager.playerSprite.baseCosts[i9] = Integer.parseInt(s35[i9]);
					GameManager.playerSprite.costTable[i9] = Integer.parseInt(s35[i9]);
				}
			} else if (OB.equals("BC")) {
				Ability stancestr[] = GameManager.itemSlots[0];
				MainScreen.maxItems = Integer.parseInt(IT) + 1 < 32 ? 32 : Integer.parseInt(IT) + 1;
				GameManager.itemSlots[0] = new Ability[MainScreen.maxItems];
				System.arraycopy(stancestr, 0, GameManager.itemSlots[0], 0, Math.min(stancestr.length, MainScreen.maxItems));
			} else if (OB.equals("WC")) {
				Ability stancestr[] = GameManager.itemSlots[4];
				MainScreen.rowHeight = Math.max(0, Integer.parseInt(IT) + 1);
				GameManager.itemSlots[4] = new Ability[MainScreen.rowHeight];
				MainScreen.rowHeight2 = MainScreen.rowHeight;
				System.arraycopy(stancestr, 0, GameManager.itemSlots[4], 0, Math.min(stancestr.length, MainScreen.rowHeight));
			} else if (OB.equals("TSV")) {
				String as4[] = GameUtil.splitString(IT, '|');
				for(int j5 = 0; j5 < as4.length && j5 < GameManager.playerSprite.currentCosts.length && j5 < GameManager.playerSprite.costTable.length; j5++) {
					GameManager.playerSprite.currentCosts[j5] = Integer.parseInt(as4[j5]);
					if(GameManager.playerSprite.currentCosts[j5] > GameManager.playerSprite.costTable[j5]) {
						GameManager.playerSprite.currentCosts[j5] = GameManager.playerSprite.costTable[j5];
					}
				}
			} else if (OB.equals("PER")){
				GameManager.playerSprite.perception = Integer.parseInt(IT);
            } else if (OB.equals("AREA")){
                GameManager.worldName = IT;
            } else if (OB.equals("DAN")){
				GameManager.nightName = IT;
			} else if (OB.equals("RT")) {
				GameManager.playerSprite.skillNames = GameUtil.splitString(IT, '|');
            } else if (OB.equals("BT")) {
                		GameManager.playerSprite.clanName = MainScreen.clanTitle = IT;
			} else if (OB.equals("BG")) {
				GameManager.playerSprite.label = IT;
			} else if (OB.equals("CST")) {
				GameManager.playerSprite.castTime = Integer.parseInt(IT);
			} else if (OB.equals("I")) {
				int regen = Integer.parseInt(IT);
				GameManager.playerSprite.regen = Integer.parseInt(IT);
			} else if (OB.equals("D")) {
				int defPer = Integer.parseInt(IT);
				GameManager.playerSprite.defensePercent = Integer.parseInt(IT);
			} else if (OB.equals("S")) {
				int iDefAdd = Integer.parseInt(IT);
				GameManager.playerSprite.defenseAdd = Integer.parseInt(IT);
			} else if (OB.equals("FO")) {
				GameManager.playerSprite.force = Integer.parseInt(IT);
            } else if (OB.equals("SP")) {
               GameManager.playerSprite.speed = Integer.parseInt(IT);
			} else if (OB.equals("P")) {
				int percentage = Integer.parseInt(IT);
			} else if (OB.equals("OB")) { 
				GameManager.playerSprite.objectText = IT;
				GameManager.playerSprite.objectId = Integer.parseInt(IT);
                SmsSender.requestPoll();
			} else if (OB.equals("AA")) {
				GameManager.playerSprite.aaStat = Integer.parseInt(IT);
			} else if (OB.equals("DF")) {
				GameManager.playerSprite.dfStat = Integer.parseInt(IT);
			} else if (OB.equals("DM")) {
				GameManager.playerSprite.dmStat = Integer.parseInt(IT);
			} else if (OB.equals("LJ")) {
				GameManager.playerSprite.ljStat = Integer.parseInt(IT);
			} else if (OB.equals("BJ")) {
				GameManager.playerSprite.bjStat = Integer.parseInt(IT);
			} else if (OB.equals("SHJC")) {
				GameManager.playerSprite.shjcStat = Integer.parseInt(IT);
			} else if (OB.equals("MZ")) {
				GameManager.playerSprite.mzStat = Integer.parseInt(IT);
			} else if (OB.equals("SD")) {
				parseShortCapped(IT);
				GameManager.playerSprite.sdStat = Integer.parseInt(IT);
			} else if (OB.equals("GD")) {
				parseShortCapped(IT);
				int gdValue = Integer.parseInt(IT);
			} else if (OB.equals("HJ")) {
				parseShortCapped(IT);
				GameManager.playerSprite.hjStat = Integer.parseInt(IT);
			} else if (OB.equals("MB")) {
				parseShortCapped(IT);
				GameManager.playerSprite.mbStat = Integer.parseInt(IT);
			} else if (OB.equals("KMB")) {
				parseShortCapped(IT);
				int kmbValue = Integer.parseInt(IT);
			} else if (OB.equals("JS")) {
				parseShortCapped(IT);
				GameManager.playerSprite.jsStat = Integer.parseInt(IT);
			} else if (OB.equals("YD")) {
				GameManager.ydFlag = Integer.parseInt(IT) == 1;
			} else if (OB.equals("MHP")) {
				GameManager.playerSprite.maxHp = Integer.parseInt(IT);
			} else if (OB.equals("HP")) {
				int ispt = Integer.parseInt(IT);
                        GameManager.playerSprite.hp = ispt;
                        if(ispt <= 0) {
                            GameManager.playerSprite.hp = 0;
                            GameManager.playerSprite.die();
                        }
			} else if (OB.equals("MMP")) {
				GameManager.playerSprite.maxMp = Integer.parseInt(IT);
			} else if (OB.equals("MP")) {
				GameManager.playerSprite.mp = Integer.parseInt(IT);
				if(GameManager.playerSprite.mp > GameManager.playerSprite.maxMp) {
					GameManager.playerSprite.maxMp = GameManager.playerSprite.mp;
				}
			} else if (OB.equals("EX")) {
				int exmm[];
				if((exmm = GameUtil.parseIntArray(IT, '|')) != null && exmm.length >= 2) {
					GameManager.addExperience(exmm[0], exmm[1]);
				}
			} else if (OB.equals("LV")) {
				GameManager.playerSprite.level = Integer.parseInt(IT);
				GameManager.playerSlots[GameScreen.slotIndex].targetCode = (byte)Integer.parseInt(IT);
			} else if (OB.equals("RMB")) {
				GameManager.rmbValue = Integer.parseInt(IT);
			} else if (OB.equals("JB")) {
				GameManager.jbValue = Integer.parseInt(IT);
			} else if (OB.equals("YB")) {
				GameManager.ybValue = Integer.parseInt(IT);
			} else if (OB.equals("SK")) {
				GameManager.skValue = Integer.parseInt(IT);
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
					String stanceString = GameManager.playerSprite.labelText + "|" + GameManager.playerSprite.level + "|" + MainScreen.labelsA[GameManager.playerSprite.classId - 1]
									+ "|" + GameManager.sessionTag + "|" + GameManager.sessionKey + "|" + IT;
					String subStrings[] = GameUtil.splitString(stanceString, '|');
					GameManager.playerSprite.alignmentLabel = subStrings[5];
					GameManager.playerSprite.clanName = subStrings[6];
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
				if((tokens = GameUtil.splitString(IT, '|')).length > 1 && GameManager.nameKeys != null) {
					int subcount = GameManager.nameKeys.length;
					for(int subIdx = 0; subIdx < tokens.length - 1; subIdx += 3) {
						for(int keyIdx = 0; keyIdx < subcount; keyIdx++) {
							if(!tokens[subIdx].equals(GameManager.nameKeys[keyIdx])) continue;
							int val = Integer.parseInt(tokens[subIdx + 1]) / 2;
							GameManager.valuesA[keyIdx] = (byte)(val > 50?50:val);
							int val2 = Integer.parseInt(tokens[subIdx + 2]) / 2;
							GameManager.valuesB[keyIdx] = (byte)(val2 > 50?50:val2);
						}
					}
				}
			} else if (OB.equals("DW1")) {
				String[] tokens;
				if((tokens = GameUtil.splitString(IT, '|')).length > 1 && GameManager.nameKeys != null) {
					int subcount = GameManager.nameKeys.length;
					for(int subIdx = 0; subIdx < tokens.length - 1; subIdx += 2) {
						for(int keyIdx = 0; keyIdx < subcount; keyIdx++) {
							if(!tokens[subIdx].equals(GameManager.nameKeys[keyIdx])) continue;
							GameManager.valueTexts[keyIdx] = tokens[subIdx + 1];
						}
					}
				}
			} else if (OB.equals("ST")) {
				switch(Byte.parseByte(IT)) {
					case 0:
						GameManager.playerSprite.markRegion(String.valueOf(GameManager.playerSprite.regionId), false);
						GameManager.playerSprite.leaveRegion();
					break;
					case 1:
						GameManager.playerSprite.markRegion(String.valueOf(GameManager.playerSprite.regionId), true);
						GameManager.playerSprite.enterRegion();
					break;
					case 2:
						GameManager.playerSprite.die();
					break;
				}
			} else if (OB.equals("RI")) {
				GameManager.playerSprite.markRegion(String.valueOf(GameManager.playerSprite.regionId), false);
				short rid = Short.parseShort(IT);
				GameManager.playerSprite.regionId = rid;
			} else if (OB.equals("SC")) {
				GameManager.setSceneChange(true);
			} else if (OB.equals("T")) {
				GameScreen.errorCode = Integer.parseInt(IT);
			} else if (OB.equals("Err")) {
				GameManager.showMessage(IT);
				NetworkClient.disconnect();
				GameManager.closeSession();
				MainScreen.stopWaiting();
				clearBuffers();
				if(IT.equals("删除角色成功")) {
					GameManager.showMessage(IT);
					GameScreen.screenId = 38;
					GameManager.playerSlots[GameScreen.slotIndex] = null;
					GameScreen.slotIndex = (byte)GameScreen.findSlotIndex();
					GameScreen.slotIndex = 0;
					GameScreen.playerName = "*";
				    GameScreen.refreshSlots();
					return;
				}
				if (IT.indexOf("创建角色成功") != -1) {
					GameScreen.screenId = 38;
					GameManager.playerSlots[GameScreen.slotIndex] = GameManager.newPlayer;
					GameManager.newPlayer = null;
					GameScreen.creatingCharacter = false;
					GameScreen.createFieldIndex = 0;
				    GameScreen.refreshSlots();
					if(MainScreen.countNonNull(GameManager.playerSlots) == 1) {
				    	   GameManager.autoSelectPlayer();
				    	   GameScreen.pendingAction = 8;
					} else {
						GameManager.showMessage(IT);
					}
					return;
	    				} else if(IT.indexOf("Ввели не существующий логин, повторно ввести?") != -1) {
					GameManager.showMessage(IT);
					GameScreen.showLogin();
					MainScreen.widgets[40].setTitle("Регистрация");
				} else if(IT.indexOf("Ваша учетная запись не проверяется, пожалуйста, войдите в систему снова!") != -1) {
					GameManager.showMessage(IT);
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
					GameManager.newPlayer.name = "";
					GameManager.showMessage(IT);
				} else if(IT.indexOf("Бойц не создан!") != -1) {
					GameManager.showMessage(IT);
					GameScreen.screenId = 38;
					GameScreen.mode = 1;
					GameScreen.playerName = "*";
					return;
				} else {
					GameManager.showMessage(IT);
					GameScreen.showLogin();
					GameScreen.waitingLogin = false;
				}
			} else if (OB.equals("IT")) {
			GameManager.itemsToggled = Integer.parseInt(IT) != 0;
			} else if (OB.equals("CTM")) {
				if(!GameManager.currentMapName.equals(IT)) {
					GameManager.mapMatched = false;
				} else if(GameManager.currentMapName.equals(IT)) {
					GameManager.mapMatched = true;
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
