package tortatro;
import java.util.Hashtable;
import java.util.Vector;

public final class ScriptParser
{
	static Hashtable cache = new Hashtable(16);

	private static byte commandCode;

	static byte mode;

	private static StringBuffer commandBuffer = new StringBuffer();

	private static StringBuffer inputBuffer = new StringBuffer();

	private static StringBuffer auxBuffer = new StringBuffer();

	static StringBuffer logBuffer = new StringBuffer();

	static StringBuffer lineBuffer = new StringBuffer();

	static MessageBuilder reader = new MessageBuilder();

	public static String[] names;

	public static String[] captions;

	public static String[] choiceArgs;

	public static Hashtable entriesByKey = new Hashtable(16);

	public static boolean[] flags;

	public static Hashtable index;

	public static String[] slots = new String[10];

	public static String[] pendingParams = new String[10];

	public static int[] values = new int[10];

	public static String[] labels = new String[10];

	static String[] pendingValues = null;

	static String[] names2 = null;

	public static String lastMessage = null;

	public static Vector eventQueue = new Vector(4);

	private static StringBuffer textBuffer = new StringBuffer();

	private static String location = null;

	/**
	 * Applies one unit message whose fields after index 1 are read as key/value pairs, so each
	 * pass of the loop consumes two fields. "ID" must come before the other keys, because every
	 * other key is ignored while unitIndex is still -1.
	 */
	private static void applyUnitCommands()
	{
		if (!GameManager.ready) {
			return;
		}
		// unitIndex stays -1 until an "ID" field resolves to a creature slot. dirty becomes true
		// only when this message reused or created that slot, never when it found an existing
		// unit.
		int unitIndex = -1;
		int fields = reader.fieldCount();
		boolean dirty = false;
		// Unit type defaults to 2. A second ID part starting with "mon" makes it 1, and a third ID
		// part sets it explicitly, overriding the prefix.
		int unitType = 2;
		for (int i = 2; i < fields; i++) {
			String key = reader.getField(i++);
			String value = reader.getField(i);
			if (key.equals("ID")) {
				String[] parts = GameUtil.splitString(value, '|');
				int unitId = Integer.parseInt(parts[0]);
				// An ID of 0 aborts the whole message, including any fields that follow it.
				if (unitId == 0) return;
				// The fallback type name is used only when the ID carries no '|' part.
				String typeName = parts.length > 1 ? parts[1]
						: "Сервер,тип монстра";
				if (parts.length > 2 || (parts.length > 1 && parts[1].startsWith("mon"))) {
					unitType = parts.length > 2 ? Integer.parseInt(parts[2])
							: parts[1].startsWith("mon") ? 1 : 2;
				}
				unitIndex = findUnitIndex(unitId);
				if (unitIndex == -1) {
					// a monster may take over a dead one of the same type on a nearby visited floor
					int reusable = -1;
					if (unitType == 1 && GameManager.creatures != null) {
						for (int j = GameManager.creatures.length - 1; j >= 0; j--) {
							if (GameManager.creatures[j] != null
									&& !GameManager.creatures[j].isReady
									&& GameManager.creatures[j].currentHp <= 0
									&& GameManager.creatures[j].typeName.equals(typeName)
									&& Player.currentFloor - 1 >= 0 && flags != null
									&& Player.currentFloor - 1 < flags.length
									&& flags[Player.currentFloor - 1]
									&& Math.abs(GameManager.slotOf(GameManager.creatures[j]
											.getFloorCode()) - Player.currentFloor) <= 1) {
								reusable = j;
								break;
							}
						}
					}
					unitIndex = reusable;
					if (unitIndex != -1) {
						GameManager.creatures[unitIndex].unitId = unitId;
						// lastDirection is set to the slot index, the same byte that load()
						// receives for a newly created creature.
						GameManager.creatures[unitIndex].lastDirection = (byte) unitIndex;
						dirty = true;
						// The result is discarded; this call has no effect on the slot chosen
						// here.
						reader.toString();
						if (GameManager.creatures[unitIndex].visible) {
							GameManager.creatures[unitIndex].visible = false;
						}
					} else if (unitType == 0
							|| (unitType == 1 && unitIndex == -1
									&& reader != null && isMatchingTurn(reader
										.toString()))) {
						// last empty slot, counted from the end
						int freeSlot = -1;
						if (GameManager.creatures != null) {
							for (int j = GameManager.creatures.length - 1; j >= 0; j--) {
								if (GameManager.creatures[j] == null) {
									freeSlot = j;
									break;
								}
							}
						}
						unitIndex = findSlot(freeSlot, unitType);
						if (unitIndex >= 0) {
							GameManager.creatures[unitIndex] = new Creature();
							GameManager.creatures[unitIndex].unitId = unitId;
							GameManager.creatures[unitIndex].typeName = String
									.valueOf(typeName);
							GameManager.creatures[unitIndex]
									.load((byte) unitIndex);
							dirty = true;
						}
					}
					// An ID that matched no existing, reusable or new slot ends processing of this
					// message.
					if (unitIndex == -1) {
						return;
					}
				}
			} else if (unitIndex != -1) {
				if (key.equals("HP")) {
					GameManager.creatures[unitIndex].currentHp = Integer
							.parseInt(value);
				} else if (key.equals("MC")) {
					int unitId = Integer.parseInt(value);
					GameManager.creatures[unitIndex].target = findAltById(unitId);
					GameManager.creatures[unitIndex].setControlled(true);
					GameManager.creatures[unitIndex].actionState = 1;
					GameManager.creatures[unitIndex].refreshState();
				} else if (key.equals("BA")) {
					if (GameManager.creatures[unitIndex].isReady) {
						if (GameManager.creatures[unitIndex].home != null) {
							GameManager.creatures[unitIndex].savedPos = new short[] {
								(short) GameManager.creatures[unitIndex].home[0],
								(short) GameManager.creatures[unitIndex].home[1] };
							GameManager.creatures[unitIndex].facing = false;
							GameManager.creatures[unitIndex].startChase();
						}
					}
				} else if (key.equals("CC")) {
					GameManager.creatures[unitIndex].setControlled(true);
				} else if (key.equals("POS")) {
					int[] home = GameUtil.parseIntArray(value, '|');
					if (GameManager.creatures[unitIndex].home != null) {
						if (GameManager.creatures[unitIndex].savedHome == null) {
							GameManager.creatures[unitIndex].savedHome = new int[home.length];
						}
						System.arraycopy(home, 0,
								GameManager.creatures[unitIndex].savedHome, 0,
								home.length);
					}
					GameManager.creatures[unitIndex].initHome(home);
					// Position and floor bookkeeping run only for units placed by this message.
					// Updates to units that already exist keep their current sprite position.
					if (dirty) {
						// home needs at least two entries here, and line 296 only acts when it has
						// more than four.
						GameManager.creatures[unitIndex].setPosition(home[0], home[1]);
						if (unitType == 0) {
							byte floorSlot;
							if (flags != null
									&& (floorSlot = GameManager
											.slotOf(GameManager.creatures[unitIndex]
													.getFloorCode())) > 0
									&& floorSlot - 1 < flags.length) {
								// flags is indexed by floor slot minus one, so slot 1 maps to
								// flags[0]. Slot 0 or a slot beyond flags is skipped.
								flags[floorSlot - 1] = true;
								if (GameManager.playerSprite != null) {
									GameManager.playerSprite.idleTicks = 0;
								}
							}
						}
						// level2 records the floor slot that findSlot later compares against when
						// it looks for a slot to evict.
						GameManager.creatures[unitIndex].level2 = GameManager
								.slotOf(GameManager.creatures[unitIndex]
										.getFloorCode());
					}
				} else if (key.equals("AT")) {
					GameManager.creatures[unitIndex].setAttackType(value);
				} else if (key.equals("PR")) {
					if (value != null) {
						GameManager.creatures[unitIndex].applyReward(value);
					}
				} else if (key.equals("BF")) {
				} else if (key.equals("CL")) {
					GameManager.creatures[unitIndex].targetSet = true;
					GameManager.creatures[unitIndex].setControlled(true);
					GameManager.creatures[unitIndex].sleepNow();
				} else if (key.equals("LE")) {
					if (GameManager.creatures[unitIndex].isReady) {
						GameManager.creatures[unitIndex].targetSet = true;
						GameManager.creatures[unitIndex].setControlled(false);
						GameManager.creatures[unitIndex].target = GameManager.playerSprite;
						GameManager.creatures[unitIndex].isDirty = false;
						GameManager.creatures[unitIndex].facing = false;
						GameManager.creatures[unitIndex].pauseAction();
						if (GameManager.creatures[unitIndex].savedPos == null) {
							if (GameManager.creatures[unitIndex].home != null) {
								GameManager.creatures[unitIndex].savedPos = new short[] {
									(short) GameManager.creatures[unitIndex].home[0],
									(short) GameManager.creatures[unitIndex].home[1] };
							}
						}
					}
				} else if (key.equals("MD")) {
					if (GameManager.creatures[unitIndex].actionState != 5) {
						GameManager.creatures[unitIndex].visible = true;
						GameManager.creatures[unitIndex].stateCode = 91;
						GameManager.creatures[unitIndex].dismiss();
						if (GameManager.playerSprite.target == GameManager.creatures[unitIndex]) {
							GameManager.playerSprite.clearTarget();
						}
					}
				} else if (key.equals("MD1")) {
					int monsterIndex = unitIndex;
					// Only the first countNonNull entries are scanned, so the loop relies on items
					// being packed from index 0.
					int itemCount = MainScreen.countNonNull(GameManager.items);
					for (int j = 0; j < itemCount; j++) {
						// A kill counts toward an item only when the item's category is "1", the
						// creature's label matches minLevel, and count is still below maxLevel.
						if (GameManager.items[j].category.equals("1")
								&& GameManager.creatures[monsterIndex].labelText
										.equals(GameManager.items[j].minLevel)
								&& GameManager.items[j].count < Integer
										.parseInt(GameManager.items[j].maxLevel)) {
							GameManager.items[j].count++;
							// Status is written as count/maxLevel. For example, count 3 becomes 4
							// and with maxLevel 5 this gives "4/5".
							GameManager.items[j].status = new StringBuffer()
									.append(String
											.valueOf(GameManager.items[j].count))
									.append("/")
									.append(GameManager.items[j].maxLevel)
									.toString();

							// Queues the progress numbers in the first free slot of the parallel
							// arrays. If all 10 slots are taken, nothing is queued.
							for (int k = 0; k < slots.length; k++) {
								if (slots[k] == null) {
									slots[k] = String
											.valueOf(GameManager.items[j].count);
									pendingParams[k] = String
											.valueOf(GameManager.items[j].maxLevel);
									labels[k] = GameManager.items[j].minLevel;
									values[k] = 90;
									break;
								}
							}
							if (GameManager.items[j].count >= Integer
									.parseInt(GameManager.items[j].maxLevel)) {
								GameManager.items[j].status = "Завершён";
								if (GameManager.npcIndexOf(Integer
										.parseInt(GameManager.items[j].extra)) != -1) {
									String[] monsterLabels = GameManager.npcs[GameManager
											.npcIndexOf(Integer
													.parseInt(GameManager.items[j].extra))].hitFrames;
									for (int k = 0; k < monsterLabels.length; k++) {
										if (monsterLabels[k] != null
												&& monsterLabels[k]
														.equals(GameManager.items[j].title)) {
											BattleUnit monster = GameManager.npcs[GameManager
													.npcIndexOf(Integer
															.parseInt(GameManager.items[j].extra))];
											monster.deathFrames[k] = "2";
											// Drops the last four characters of the idle label
											// before appending the completion suffix. A label
											// shorter than four characters makes substring throw.
											monster.idleFrames[k] = new StringBuffer()
													.append(monster.idleFrames[k]
															.substring(
																	0,
																	monster.idleFrames[k]
																			.length() - 4))
													.append("  (Завершено)")
													.toString();
											monster.computeMarkLevel();
										}
									}
								}
							}
						}
					}
				}
			}
		}
		// Units that were only updated are never re-placed. Only units created or reused in this
		// message reach placeUnit.
		if (!dirty) {
			unitIndex = -1;
		}

		if (unitIndex != -1) {
			if (GameManager.creatures != null) {
				if (GameManager.creatures[unitIndex] != null) {
					if (GameManager.creatures[unitIndex].home != null) {
						if (GameManager.creatures[unitIndex].home.length > 4) {
							GameManager.placeUnit(
									unitIndex,
									GameManager.creatures[unitIndex].home[2],
									GameManager.creatures[unitIndex].home[3]);
						}
					}
				}
			}
		}
	}

	/**
	 * Picks the slot for a new unit. A non-negative preferred index is returned unchanged. For
	 * type 1 the result stays -1 unless the message's floor equals the current floor.
	 */
	private static int findSlot(int unitIndex, int unitType) {
		if (unitIndex == -1) {
			if (GameManager.creatures != null) {
				if (reader != null) {
					if (unitType == 1) {
						int unitTurn = getTurnOf(reader.toString());
						if (unitTurn != Player.currentFloor) {
							return unitIndex;
						}
					}
					String currentMessage;
					String[] fields;
					if ((currentMessage = reader.toString()) != null
							&& (fields = GameUtil.splitString(currentMessage,
									'=')) != null
							&& fields.length >= (unitType == 0 ? 7 : 6)
							&& fields[(unitType == 0 ? 7 : 5)] != null) {
						String[] params = GameUtil.splitString(
								fields[(unitType == 0 ? 7 : 5)], '|');
						if (params != null && params.length > 0) {
							try {
								int floorCode = Integer.parseInt(params[0]);
								int j = GameManager.slotOf(floorCode);
								int k = GameManager.creatures.length;
								// Scans from the end. The first creature at least two floor slots
								// away is returned immediately. Otherwise the result is the
								// lowest-index creature on any different floor, or -1 if every
								// creature is on the same floor.
								while (--k >= 0) {
									if (GameManager.creatures[k] != null
											&& Math.abs(j
													- GameManager.creatures[k].level2) >= 2) {
										unitIndex = k;
										return unitIndex;
									}
									if (GameManager.creatures[k] != null
											&& Math.abs(j
													- GameManager.creatures[k].level2) > 0) {
										unitIndex = k;
									}
								}
							} catch (Exception e) {
								MenuForm.logException(null, e);
							}
							return unitIndex;
						}
					}
				}
			}
		}
		return unitIndex;
	}

	/**
	 * True when the message's floor slot is the current floor, or when the player's floorCode
	 * equals that slot as returned by getTurnOf.
	 */
	private static boolean isMatchingTurn(String text) {
		String[] fields;
		if (text != null && (fields = GameUtil.splitString(text, '=')) != null
				&& fields.length >= 6 && fields[5] != null) {
			String[] params = GameUtil.splitString(fields[5], '|');
			try {
				if (params != null && params.length > 0) {
					if (GameManager.playerSprite != null) {
						int floorCode = Integer.parseInt(params[0]);
						int playerFloor = GameManager.slotOf(floorCode);
						if (playerFloor == Player.currentFloor
								|| GameManager.playerSprite.floorCode == getTurnOf(text)) {
							return true;
						}
					}
				}
			} catch (Exception e) {
				MenuForm.logException(null, e);
			}
		}
		return false;
	}

	/**
	 * Returns the floor slot named in field 5 of the message, or 0 when the field is absent,
	 * unparsable or maps to a non-positive slot.
	 */
	private static int getTurnOf(String text) {
		String[] fields;
		if (text != null && (fields = GameUtil.splitString(text, '=')) != null
				&& fields.length >= 6 && fields[5] != null) {
			String[] params = GameUtil.splitString(fields[5], '|');
			try {
				if (params != null && params.length > 0) {
					int floorCode = Integer.parseInt(params[0]);
					int playerFloor = GameManager.slotOf(floorCode);
					if (playerFloor > 0) {
						return playerFloor;
					}
				}
			} catch (Exception e) {
				MenuForm.logException(null, e);
			}
			return 0;
		}
		return 0;
	}

	/**
	 * A leading 's' on text is dropped for the cache key and the file path, but the full text is
	 * the key into GameUtil.dataCache.
	 */
	public static void loadAndShowText(BattleUnit2 target, String text, String format, Hashtable cache) {
		if (!cache.containsKey(text.charAt(0) == 's' ? text.substring(1)
				: text)) {
			SpriteSheet data = SpriteSheet.fromFile("");

			// Preloaded bytes in dataCache are used once and removed, so the next miss falls back
			// to the file.
			if (GameUtil.dataCache.containsKey(text)) {
				data = SpriteSheet.fromBytes((byte[]) GameUtil.dataCache
						.remove(text));
			} else if (data == null) {
				StringBuffer path = new StringBuffer();
				path.append(BattleUnit2.A_SPRITE)
						.append(text.charAt(0) == 's' ? text
								.substring(1) : text).append(BattleUnit2.SPRITE2);
				data = SpriteSheet.fromFile(path.toString());
			}

			// For the shared cache, a failed load gives the target a fresh default sprite and
			// caches nothing, so the next call tries the load again.
			if (data == null && cache == ScriptParser.cache && target != null) {
				target.sprite = GameManager.spriteFactory.create();
				return;
			}

			if (target != null) {
				StreamUtil.loadImagesFor(data, BattleUnit2.A_SPRITE, format,
						BattleUnit2.MC_SPRITES, (target == GameManager.playerSprite || target.kind == 0) ? GameManager.sharedPalette
								: null, target);
			}

			cacheSheet(text.charAt(0) == 's' ? text.substring(1) : text,
					data, cache);
		}

		if (target != null) {
			target.loadSprite(getSheet(cache,
					text.charAt(0) == 's' ? text.substring(1) : text));
		}
	}

	public static SpriteSheet getSheet(Hashtable cache, String name) {
		return (SpriteSheet) cache.get(name);
	}

	private static int findUnitIndex(int unitId) {
		if (GameManager.creatures != null) {
			int i = GameManager.creatures.length;
			while (--i >= 0) {
				if (GameManager.creatures[i] != null
						&& GameManager.creatures[i].unitId == unitId) {
					return i;
				}
			}
		}
		return -1;
	}

	private static int findAltIndex(int unitId) {
		if (GameManager.allies == null) {
			return -1;
		}

		for (int i = 0; i < GameManager.allyCount; i++) {
			if (GameManager.allies[i] != null
					&& GameManager.allies[i].unitId == unitId) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Stops at the first null, so pool entries are expected to be packed below monsterCount.
	 */
	private static int findPoolIndex(int unitId) {
		for (int i = 0; i < GameManager.monsterCount; i++) {
			if (GameManager.pool[i] == null) {
				return -1;
			}
			if (GameManager.pool[i].unitId == unitId) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Parses a state message. "I" sets the name and "T" sets the section used by the keys that
	 * follow it, so both must come before the fields they qualify.
	 */
	private static void parseStateLines() {
		byte section = 0;
		String name = null;
		int lines = reader.fieldCount();

		for (int i = 2; i < lines; i++) {
			String key = reader.getField(i++);
			String value = reader.getField(i);

			if (key.equals("L")) {
				location = reader.getField(i);
			} else if (key.equals("O")) {
			} else if (key.equals("T")) {
				section = Byte.parseByte(reader.getField(i));
			} else if (key.equals("N")) {
				if (MainScreen.findByName(name, section) != null) {
					MainScreen.findByName(name, section).id = value;
				}
			} else if (key.equals("S")) {
				if (MainScreen.findByName(name, section) != null) {
					MainScreen.findByName(name, section);
				}
			} else if (key.equals("Y")) {
				if (MainScreen.findByName(name, section) != null) {
					MainScreen.findByName(name, section).category = value;
				}
			} else if (key.equals("F")) {
				if (MainScreen.findByName(name, section) != null) {
					MainScreen.findByName(name, section).status = value;
					if (value.indexOf("/") != -1) {
						int index = value.indexOf("/");
						// Only the part before the first '/' is parsed. For example, "2/5" sets
						// count to 2 while status keeps "2/5".
						MainScreen.findByName(name, section).count = Integer
								.parseInt(value.substring(0, index));
					}
				}
			} else if (key.equals("D")) {
				if (MainScreen.findByName(name, section) != null) {
					MainScreen.findByName(name, section).options = GameUtil
							.wrapColoredText(value,
									GameScreen.SCREENW - 20);
				}
			} else if (key.equals("P")) {
				if (!value.equals("")) {
					if (MainScreen.findByName(name, section) != null) {
						MainScreen.findByName(name, section).values = GameUtil
								.wrapColoredText(value,
										GameScreen.SCREENW - 20);
					}
				}
			} else if (key.equals("I")) {
				name = value;
			} else if (key.equals("E")) {
				int count = MainScreen.countNonNull(GameManager.items);
				for (int j = 0; j < count; j++) {
					if (value.equals(GameManager.items[j].title)) {
						GameManager.items[j] = null;
						GameUtil.compactObjects(GameManager.items);
						MainScreen.widgets[4].progress = 0;
						MainScreen.refreshTab(1);
						break;
					}
				}
			} else if (key.equals("M")) {
				// "M" records are collected with a trailing '&' each, until "EE" splits and
				// applies them and then empties the buffer.
				commandBuffer.append(value).append("&");
			} else if (key.equals("DE")) {
				int count = MainScreen.countNonNull(GameManager.items);
				for (int j = 0; j < count; j++) {
					if (GameManager.items[j].title.equals(value)) {
						GameManager.items[j] = null;
						GameUtil.compactObjects(GameManager.items);
						break;
					}
				}
			} else if (key.equals("EE")) {
				if (section == 0) {
					if (commandBuffer.length() > 0) {
						commandBuffer
								.deleteCharAt(commandBuffer.length() - 1);
					}

					String[] items = GameUtil
							.splitString(commandBuffer.toString(), '&');
					if (GameManager.items == null) {
						GameManager.items = new ItemInfo[20];
					}

					// Section 0 appends to items and needs seven '*'-separated values per record.
					// Section 1 rebuilds bagSlots from four values, padding the rest with "0".
					for (int m = 0; m < items.length; m++) {
						if (!items[m].equals("")) {
							String[] itemValues = GameUtil.splitString(
									items[m], '*');
							GameManager.addItemEntry(GameManager.items,
									itemValues[0], itemValues[1],
									itemValues[2], itemValues[3],
									itemValues[4], itemValues[5],
									itemValues[6]);
						}
					}

					if (MainScreen.mode == -20) {
						if (MainScreen.activeIndex == 0) {
							MainScreen.refreshTab(1);
						}
					}
				} else if (section == 1) {
					if (commandBuffer.length() > 0) {
						commandBuffer
								.deleteCharAt(commandBuffer.length() - 1);
					}

					String[] items = GameUtil
							.splitString(commandBuffer.toString(), '&');
					// Each "EE" in section 1 replaces the whole bag rather than merging into it.
					GameManager.bagSlots = new ItemInfo[20];

					for (int n = 0; n < items.length; n++) {
						if (!items[n].equals("")) {
							String[] itemValues = GameUtil.splitString(
									items[n], '*');
							GameManager.addItemEntry(GameManager.bagSlots,
									itemValues[0], itemValues[1],
									itemValues[2], "0", itemValues[3],
									"0", "0");
						}
					}

					if (MainScreen.mode == -20) {
						if (MainScreen.activeIndex == 1) {
							MainScreen.refreshTab(2);
						}
					}
				}
				commandBuffer.setLength(0);
			} else if (key.equals("MOVE")) {
				MainScreen.widgets[2].state = 0;
				lastMessage = value;
				String[] nav = GameUtil.splitString(value, '|');
				MainScreen.reset();
				GameManager.enterLevel(nav[0]);
				GameScreen.errorCode = 51;
				// nav needs at least two '|' parts, and a third when the flag is "1".
				if (nav[1].equals("1")) {
					MainScreen.currentTitle = nav[2];
				}
			} else if (key.equals("AP")) {
			}
		}

		MainScreen.stopWaiting();
	}

	/**
	 * Like findPoolIndex, the search stops at the first null below npcCount.
	 */
	public static int findUnitGroupIndex(int unitId) {
		for (int i = 0; i < GameManager.npcCount; i++) {
			if (GameManager.npcs[i] == null) {
				return -1;
			}
			if (GameManager.npcs[i].unitId == unitId) {
				return i;
			}
		}
		return -1;
	}

	public static BattleUnit2 findAltById(int unitId) {
		for (int i = 0; i < GameManager.allyCount; i++) {
			if (GameManager.allies != null) {
				if (GameManager.allies[i] != null) {
					if (GameManager.allies[i].unitId == unitId) {
						return GameManager.allies[i];
					}
				}
			}
		}
		return null;
	}

	private static ObjectLayout findBonusById(int bonusId) {
		if (GameManager.playerSprite.slotRecords == null) {
			return null;
		}
		for (int i = 0; i < GameManager.playerSprite.slotRecords.length; i++) {
			if (GameManager.playerSprite.slotRecords[i] != null
					&& GameManager.playerSprite.slotRecords[i].count == bonusId) {
				return GameManager.playerSprite.slotRecords[i];
			}
		}
		return null;
	}

	private static void clearBuffers() {
		commandBuffer.setLength(0);
		inputBuffer.setLength(0);
	}

	/**
	 * Applies one combat result. "TP" must come before "MID", since MID is resolved by the target
	 * kind last set by TP: 1 creatures, 2 player or allies, 3 pool, 4 NPCs, then map units, then
	 * event units.
	 */
	private static void applyUnitUpdates() {
		int fields = reader.fieldCount();
		BattleUnit2 target = null;
		BattleUnit2 source = null;
		int hpUpdate = 0;
		int targetLevel = -1;
		int shieldUpdate = 0;
		int attackType = -1;
		int[] reward = null;
		int targetHp = 0;
		int targetShield = 0;
		int sourceHp = 0;
		int sourceShield = 0;

		for (int i = 2; i < fields; i++) {
			String key = reader.getField(i++);
			String value = reader.getField(i);

			if (key.equals("ID")) {
				if (value != null && !value.equals("")
						&& !value.equals("null")) {
					int id = Integer.parseInt(value);
					if (id == GameManager.playerSprite.unitId)
						source = GameManager.playerSprite;
					else {
						int index = findAltIndex(id);
						if (index != -1)
							source = GameManager.allies[index];
					}
				}
			} else if (key.equals("TP")) {
				targetLevel = Integer.parseInt(value);
			} else if (key.equals("MID")) {
				if (value != null && !value.equals("")
						&& !value.equals("null")) {
					int id = Integer.parseInt(value);
					if (targetLevel == 1) {
						int j = findUnitIndex(id);
						// An unknown target id leaves the previous target in place and moves on to
						// the next field.
						if (j == -1)
							continue;
						target = GameManager.creatures[j];
					} else if (targetLevel == 2) {
						if (id == GameManager.playerSprite.unitId)
							target = GameManager.playerSprite;
						else {
							int index = findAltIndex(id);
							if (index == -1)
								continue;
							target = GameManager.allies[index];
						}
					} else if (targetLevel == 3) {
						int index2 = findPoolIndex(id);
						if (index2 == -1)
							continue;
						target = GameManager.pool[index2];
					} else if (targetLevel == 4) {
						int index4 = findUnitGroupIndex(id);
						if (index4 != -1) {
							target = GameManager.npcs[index4];
						} else {
							// searched from the end, map units before event units
							target = null;
							if (GameManager.mapUnits != null) {
								for (int j = GameManager.mapUnits.length - 1; j >= 0; j--) {
									if (GameManager.mapUnits[j] != null
											&& GameManager.mapUnits[j].unitId == id) {
										target = GameManager.mapUnits[j];
										break;
									}
								}
							}
							if (target == null && GameManager.eventUnits != null) {
								for (int j = GameManager.eventUnits.length - 1; j >= 0; j--) {
									if (GameManager.eventUnits[j] != null
											&& GameManager.eventUnits[j].unitId == id) {
										target = GameManager.eventUnits[j];
										break;
									}
								}
							}
						}
					}
				}
			} else if (key.equals("AT")) {
				if (value != null && !value.equals("")
						&& !value.equals("null")) {
					attackType = Integer.parseInt(value);
				}
			} else if (key.equals("PR")) {
				if (value != null && !value.equals("")
						&& !value.equals("null")) {
					reward = GameUtil.parseIntArray(reader.getField(i),
							'|');
				}
			} else if (key.equals("BF")) {
				if (value != null && !value.equals("")
						&& !value.equals("null")) {
					int flag = Integer.parseInt(value);
				}
			} else if (key.equals("HP")) {
				int[] hp = GameUtil.parseIntArray(reader.getField(i), '|');
				targetHp = hp[0];
				if (hp.length > 1) {
					targetShield = hp[1];
				}
			} else if (key.equals("AHP")) {
				int[] shield = GameUtil.parseIntArray(reader.getField(i),
						'|');
				sourceHp = shield[0];
				if (shield.length > 1) {
					sourceShield = shield[1];
				}
			}
		}

		// Nothing is applied unless "ID" named the player or an ally.
		if (source == null) {
			return;
		}

		// The player's damage is applied even when no target was resolved, while an ally's damage
		// needs a target.
		if (source.isPlayer()) {
			GameManager.playerSprite.applyDamage(target, attackType, reward);
		} else if (target != null) {
			source.applyDamage(target, attackType, reward);
		}

		// The "HP" pair always overwrites the source's values, defaulting to 0 when the message
		// has no "HP" field.
		source.currentHp = targetHp;
		source.shieldPoints = targetShield;
		// The "AHP" pair reaches the target only when both of its values are non-zero.
		if (target != null && sourceHp != 0 && sourceShield != 0) {
			target.currentHp = sourceHp;
			target.shieldPoints = sourceShield;
		}
	}

}
