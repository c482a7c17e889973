package tortatro;
import java.util.Hashtable;

/**
 * Static holder for the message currently in reader and for the choice, page and condition lists
 * built from it for the dialog widgets.
 */
public final class MessageHandler
{
	static byte mode;
	static 	MessageBuilder reader=new MessageBuilder(); 
	public static String[] choiceTexts;
	public static String[] names;
	public static String[] captions;
	public static String[] choiceArgs;
	public static String[] extraParams;
	public static int choiceCursor;
	public static int[] conditionTypes;
	public static String[][]conditionTokens;
	public static Hashtable index;
	/**
	 * Capacity of every choice, page and quest array built here. Layouts that reserve slot 0 for a
	 * continue entry use limit + 1 so they still hold 15 real entries.
	 */
	private static int limit=15;
	static String[] pageTexts;
	static String[] pendingValues;
	static String[] labelsAlt;
	static String[] names2;
	public static String[] slots=new String[10];
	
	static Hashtable cache = new Hashtable(16);

	// Applies the key/value fields of the current message to the scene's players, NPCs, units and monsters.
	private static void loadLevel()
	{
		int length;
		// While updates are blocked, the whole message is dropped, not deferred.
		if (GameManager.updatesBlocked)
		{
			return;
		}

		// When index is set, messages are queued instead of applied. Each one is stored under its
		// arrival number ("0", "1", ...), taken from the current map size. A key is never
		// overwritten, so a message whose key already exists falls through and is applied
		// immediately.
		if (index != null)
		{
			length = index.size();
			if (!index.containsKey(length + ""))
			{
				index.put(length + "", reader.toString());
				return;
			}
		}

		String[] params;
		length = reader.fieldCount();
		String field;

		String fieldName;
		int defIndex = -1, checkStop;
		boolean newPlayer, action, monster, trigger;
		newPlayer = action = monster = trigger = false;
		String uteam = null;

		// i is advanced once inside the body and once by the loop, so each pass consumes one
		// name/value pair. With an odd field count, the final lone name is still read.
		for (int i = 2; i < length; i++)
		{
			fieldName = reader.getField(i++);
			field = reader.getField(i);

			// The ID value is id|kind. Kind 0 selects an NPC, 1 a player, 2 a battle unit and 3 a
			// monster; any other kind sets no flag. The flags are only ever set to true within one
			// call, and defIndex keeps the slot found for an earlier ID.
			if (fieldName.equals("ID") || fieldName.equals("I"))
			{
				int[] intParams;

				intParams = GameUtil.parseIntArray(field, '|');
				checkStop = intParams[0];

				// A non-positive id ends processing of the whole message, so no field after it is
				// applied.
				if (checkStop <= 0)
					break;

				if (intParams.length > 1 && intParams[1] == 0)
				{
					trigger = true;
				}
				else if (intParams.length > 1 && intParams[1] == 1)
				{
					newPlayer = true;
				}
				else if (intParams.length > 1 && intParams[1] == 2)
				{
					action = true;
				}
				else if (intParams.length > 1 && intParams[1] == 3)
				{
					monster = true;
				}

				if (newPlayer)
				{

					// A known player reuses its slot. An unknown one claims the first slot whose
					// id is 0. If none is free, defIndex is left as it was.
					if ((checkStop = GameManager.findPlayerIndex(checkStop)) == -1)
					{
						// unknown player: take the first free slot
						for (int k = 0; k < GameManager.playerCount; k++)
						{
							if (GameManager.players[k].id == 0)
							{
								defIndex = k;
								if (defIndex != -1)
									GameManager.players[defIndex].id = intParams[0];
								break;
							}
						}
						continue;
					}
					else
					{
						defIndex = checkStop;
						continue;
					}

				}
				else if (trigger)
				{
					// An entity matches on its id or on the negated id, so a stored negative id
					// still resolves to the same slot.
					for (checkStop = 0; checkStop < GameManager.npcCount; checkStop++)
					{
						if (GameManager.npcs[checkStop].id == intParams[0] || GameManager.npcs[checkStop].id == -intParams[0])
						{
							defIndex = checkStop;
							break;
						}
					}

					// Only when no slot matched does the search take a free NPC slot (id 0) and
					// stamp the new id on it. If every slot is taken, defIndex stays -1 and the
					// following fields are skipped.
					if (defIndex == -1)
					{
						for (checkStop = 0; checkStop < GameManager.npcCount; checkStop++)
						{
							if (GameManager.npcs[checkStop].id == 0)
							{
								defIndex = checkStop;
								GameManager.npcs[defIndex].id = intParams[0];
								break;
							}
						}

					}

				}
				else if (action)
				{
					for (checkStop = 0; checkStop < GameManager.battleUnits.length; checkStop++)
					{
						if (GameManager.battleUnits[checkStop] != null && (GameManager.battleUnits[checkStop].id == intParams[0] || GameManager.battleUnits[checkStop].id == -intParams[0]))
						{
							defIndex = checkStop;
							break;
						}
					}

					if (defIndex == -1)
					{

						// A slot is reusable if it holds a unit with hp <= 0 that is not in use,
						// or if it is empty. Empty slots get a fresh BattleUnit. Either way the
						// changed flag is raised so the unit list is rebuilt.
						for (checkStop = 0; checkStop < GameManager.battleUnits.length; checkStop++)
						{
							if (GameManager.battleUnits[checkStop] != null && GameManager.battleUnits[checkStop].hp <= 0 && !GameManager.battleUnits[checkStop].inUse)
							{
								defIndex = checkStop;
								GameManager.battleUnits[defIndex].id = intParams[0];
								GameManager.battleUnitsChanged = true;

								break;
							}
							else if (GameManager.battleUnits[checkStop] == null)
							{
								defIndex = checkStop;
								GameManager.battleUnits[defIndex] = new BattleUnit();
								GameManager.battleUnits[defIndex].id = intParams[0];
								GameManager.battleUnitsChanged = true;

								break;
							}
						}

					}

				}
				else if (monster)
				{
					for (checkStop = 0; checkStop < GameManager.monsters.length; checkStop++)
					{
						if (GameManager.monsters[checkStop] != null && (GameManager.monsters[checkStop].id == intParams[0] || GameManager.monsters[checkStop].id == -intParams[0]))
						{
							defIndex = checkStop;
							break;
						}
					}

					if (defIndex == -1)
					{

						// Same reuse rule as battle units. Reusing a dead monster raises
						// battleUnitsChanged, while creating one raises monstersChanged.
						for (checkStop = 0; checkStop < GameManager.monsters.length; checkStop++)
						{
							if (GameManager.monsters[checkStop] != null && GameManager.monsters[checkStop].hp <= 0 && !GameManager.monsters[checkStop].inUse)
							{
								defIndex = checkStop;
								GameManager.monsters[defIndex].id = intParams[0];
								GameManager.battleUnitsChanged = true;

								break;
							}
							else if (GameManager.monsters[checkStop] == null)
							{
								defIndex = checkStop;
								GameManager.monsters[defIndex] = new ChaseActor();
								GameManager.monsters[defIndex].id = intParams[0];
								GameManager.monstersChanged = true;

								break;
							}
						}

					}
				}

			}
			else if (defIndex != -1)
			{
				// The NY value is |-separated. Its first element is a status. For players and
				// monsters, status 62 is followed by value|duration|level|targetId, and each
				// element is consumed in that order by k.
				if (fieldName.equals("NY") )
				{
					int k=0;
					params = GameUtil.splitString(field, '|');
					if (newPlayer )
					{
						if (Byte.parseByte(params[k++]) == 62)
						{
							GameManager.players[defIndex].status = 62;

							GameManager.players[defIndex].actionPending = true;
							GameManager.players[defIndex].nextAction.data = new ItemInfo2();
							GameManager.players[defIndex].nextAction.data.kind = 94;
							GameManager.players[defIndex].nextAction.data.minValue = SpriteTables.defaults[2];
							GameManager.players[defIndex].nextAction.data.maxValue = SpriteTables.defaults[4];
							// The parsed value is also copied into code, prevCode and param. For
							// example, NY "62|7|300|2|55" gives value 7, duration 300, level 2 and
							// target 55.
							GameManager.players[defIndex].nextAction.data.value = Short.parseShort(params[k++]);

							GameManager.players[defIndex].code = GameManager.players[defIndex].prevCode = GameManager.players[defIndex].param = GameManager.players[defIndex].nextAction.data.value;

							GameManager.players[defIndex].nextAction.data.duration = Short.parseShort(params[k++]);
							GameManager.players[defIndex].nextAction.data.level = Byte.parseByte(params[k++]);
							GameManager.players[defIndex].targetId = Integer.parseInt(params[k++]);
							// The target resolves to the local player sprite when the ids match,
							// and otherwise through findAltById.
							GameManager.players[defIndex].target = (GameManager.players[defIndex].targetId == GameManager.playerSprite.id ? GameManager.playerSprite : findAltById(GameManager.players[defIndex].targetId));
						}

						// For players, the next action becomes current even when the status is not
						// 62. For monsters, this only happens inside the status 62 branch.
						GameManager.players[defIndex].currentAction = GameManager.players[defIndex].nextAction;
					}else if( monster )
					{
						if (Byte.parseByte(params[k++]) == 62)
						{
							GameManager.monsters[defIndex].status = 62;

							GameManager.monsters[defIndex].actionPending = true;
							GameManager.monsters[defIndex].nextAction.data = new ItemInfo2();
							GameManager.monsters[defIndex].nextAction.data.kind = 94;
							GameManager.monsters[defIndex].nextAction.data.minValue = SpriteTables.defaults[2];
							GameManager.monsters[defIndex].nextAction.data.maxValue = SpriteTables.defaults[4];
							GameManager.monsters[defIndex].nextAction.data.value = Short.parseShort(params[k++]);
							GameManager.monsters[defIndex].code = GameManager.monsters[defIndex].prevCode = GameManager.monsters[defIndex].param = GameManager.monsters[defIndex].nextAction.data.value;
							GameManager.monsters[defIndex].nextAction.data.duration = Short.parseShort(params[k++]);
							GameManager.monsters[defIndex].nextAction.data.level = Byte.parseByte(params[k++]);
							GameManager.monsters[defIndex].targetId = Integer.parseInt(params[k++]);
							GameManager.monsters[defIndex].target = (GameManager.monsters[defIndex].targetId == GameManager.playerSprite.id ? GameManager.playerSprite : findAltById(GameManager.monsters[defIndex].targetId));
							GameManager.monsters[defIndex].currentAction = GameManager.monsters[defIndex].nextAction;

						}

					}else if (trigger)
					{
						// For NPCs and units, the first element is the kind. The extra elements
						// that follow depend on it: kind 5 reads param and code, kinds 12 and 13
						// read linkId, and kind 61 reads linkId, subKind, rank and param.
						GameManager.npcs[defIndex].setKind(Byte.parseByte(params[k++]));

						if (params.length > 1 && GameManager.npcs[defIndex].kind == 5)
						{
							GameManager.npcs[defIndex].param = Byte.parseByte(params[k++]);
							GameManager.npcs[defIndex].code = Byte.parseByte(params[k++]);
						}
						else if (params.length > 1 && (GameManager.npcs[defIndex].kind == 13 || GameManager.npcs[defIndex].kind == 12))
						{
							GameManager.npcs[defIndex].linkId = Integer.parseInt(params[k++]);
						}
						else if (params.length > 1 && GameManager.npcs[defIndex].kind == 61)
						{
							GameManager.npcs[defIndex].linkId = Integer.parseInt(params[k++]);
							// The subKind read from the message is shifted by 10 before storage,
							// so 3 is stored as 13.
							GameManager.npcs[defIndex].subKind = (byte)(Byte.parseByte(params[k++]) + 10);
							GameManager.npcs[defIndex].rank = Byte.parseByte(params[k++]);
							GameManager.npcs[defIndex].param = Short.parseShort(params[k++]);

							// The 4000 ms cooldown timer is created only once, so a repeated NY
							// keeps the running timer.
							if (GameManager.npcs[defIndex].actionTimer == null)
								GameManager.npcs[defIndex].actionTimer = new CooldownTimer(4000L);
						}
						else if (GameManager.npcs[defIndex].kind == 64)
						{
							if (GameManager.npcs[defIndex].actionTimer == null)
								GameManager.npcs[defIndex].actionTimer = new CooldownTimer(4000L);
						}
					}
					else if (action)
					{
						GameManager.battleUnits[defIndex].setKind(Byte.parseByte(params[k++]));

						if (params.length > 1 && GameManager.battleUnits[defIndex].kind == 5)
						{
							GameManager.battleUnits[defIndex].param = Byte.parseByte(params[k++]);
							GameManager.battleUnits[defIndex].code = Byte.parseByte(params[k++]);
						}
						else if (params.length > 1 && (GameManager.battleUnits[defIndex].kind == 13 || GameManager.battleUnits[defIndex].kind == 12))
						{
							GameManager.battleUnits[defIndex].linkId = Integer.parseInt(params[k++]);

							// Re-linking a kind 12 unit clears its hit-done flag so it can hit
							// again.
							if (GameManager.battleUnits[defIndex].kind == 12)
							{
								if (GameManager.battleUnits[defIndex].hitDone)
									GameManager.battleUnits[defIndex].hitDone = false;
							}

						}
						else if (params.length > 1 && GameManager.battleUnits[defIndex].kind == 61)
						{
							GameManager.battleUnits[defIndex].linkId = Integer.parseInt(params[k++]);
							GameManager.battleUnits[defIndex].subKind = (byte)(Byte.parseByte(params[k++]) + 10);
							GameManager.battleUnits[defIndex].rank = Byte.parseByte(params[k++]);
							GameManager.battleUnits[defIndex].param = Short.parseShort(params[k++]);

							if (GameManager.battleUnits[defIndex].actionTimer == null)
								GameManager.battleUnits[defIndex].actionTimer = new CooldownTimer(4000L);
						}
						else if (GameManager.battleUnits[defIndex].kind == 64)
						{
							if (GameManager.battleUnits[defIndex].actionTimer == null)
								GameManager.battleUnits[defIndex].actionTimer = new CooldownTimer(4000L);
						}
					}

				}
				else if (fieldName.equals("N"))
				{
					// A name of length 0 or 1 is ignored and the old name stays.
					if (field.length() > 1)
					{
						if (newPlayer)
						{
							GameManager.players[defIndex].displayName = field;
							GameUtil.smallFont.stringWidth(field);
						}
						else if (monster)
						{
							GameManager.monsters[defIndex].displayName = field;
							GameUtil.smallFont.stringWidth(field);
						}
						else if (trigger)
						{
							GameManager.npcs[defIndex].displayName = field;
							// The name offset is half the text width in the small font, which
							// centers the name over the sprite. The result is truncated to a byte.
							GameManager.npcs[defIndex].nameOffset = (byte)(GameUtil.smallFont.stringWidth(field) >> 1);
							int splitIndex = field.indexOf('@');
							// With no '@', this reads the first character. The test below still
							// rejects that case because splitIndex is -1.
							char nextChar = field.charAt(splitIndex + 1);

							// When '@' is followed by a digit, the offset is reduced by stateFlag.
							if (splitIndex != -1 && (nextChar >= '0' && nextChar <= '9'))
								GameManager.npcs[defIndex].nameOffset -= GameUtil.stateFlag;

						}
						else if (action)
						{
							GameManager.battleUnits[defIndex].displayName = field;
							GameManager.battleUnits[defIndex].nameOffset = (byte)(GameUtil.smallFont.stringWidth(field) >> 1);
							int splitIndex = field.indexOf('@');
							char nextChar = field.charAt(splitIndex + 1);

							if (splitIndex != -1 && (nextChar >= '0' && nextChar <= '9'))
								GameManager.battleUnits[defIndex].nameOffset -= GameUtil.stateFlag;

						}
					}
				}
				else if (fieldName.equals("TS"))
				{
					if (trigger && !field.equals(""))
					{
						Integer.parseInt(field);

					}

				}
				else if (fieldName.equals("XY"))
				{
					// XY holds either x|y or x|y|destX|destY.
					short[] params2 = GameUtil.parseShortArray(field, '|');

					if (newPlayer)
					{
						// Players and monsters are placed at the first pair and then sent to the
						// second pair. With only two values, they are sent to the same point.
						GameManager.players[defIndex].setPosition(params2[0], params2[1]);

						GameManager.players[defIndex].moveTo(((params2.length > 2) ? params2[2] : params2[0]), (params2.length > 2) ? params2[3] : params2[1]);
						GameManager.players[defIndex].refreshPosition();
					}
					else if (monster)
					{
						GameManager.monsters[defIndex].setPosition(params2[0], params2[1]);

						GameManager.monsters[defIndex].moveTo(((params2.length > 2) ? params2[2] : params2[0]), (params2.length > 2) ? params2[3] : params2[1]);
						GameManager.monsters[defIndex].refreshPosition();
					}
					else if (trigger)
					{
						// For NPCs and units, four values place the entity and start a move. Two
						// values set the move target and stop at once.
						if (params2.length > 2)
						{
							GameManager.npcs[defIndex].setPosition(params2[0], params2[1]);
							GameManager.npcs[defIndex].moveTo(params2[2], params2[3]);
						}
						else
						{
							GameManager.npcs[defIndex].moveTo(params2[0], params2[1]);
							GameManager.npcs[defIndex].stop();
							// Kind 61 also disables automatic movement and snaps its drawn
							// position to the point.
							if (GameManager.npcs[defIndex].kind == 61)
							{
								GameManager.npcs[defIndex].autoMove = false;
								GameManager.npcs[defIndex].setPosition(params2[0], params2[1]);
							}

						}

						GameManager.npcs[defIndex].refreshPosition();
					}
					else if (action)
					{
						if (params2.length > 2)
						{
							GameManager.battleUnits[defIndex].setPosition(params2[0], params2[1]);
							GameManager.battleUnits[defIndex].moveTo(params2[2], params2[3]);
						}
						else
						{
							GameManager.battleUnits[defIndex].moveTo(params2[0], params2[1]);
							GameManager.battleUnits[defIndex].stop();
							if (GameManager.battleUnits[defIndex].kind == 61)
							{
								GameManager.battleUnits[defIndex].autoMove = false;
								GameManager.battleUnits[defIndex].setPosition(params2[0], params2[1]);
							}

						}

						GameManager.battleUnits[defIndex].refreshPosition();
					}
				}
				else if (fieldName.equals("HP"))
				{
					if (newPlayer)
					{
						// Any non-negative hp stops the entity's current motion or action. A
						// negative hp leaves it running.
						if ((GameManager.players[defIndex].hp = Integer.parseInt(field)) >= 0)
							GameManager.players[defIndex].stop();
					}
					else if (monster)
					{
						if ((GameManager.monsters[defIndex].hp = Integer.parseInt(field)) >= 0)
							GameManager.monsters[defIndex].stop();
					}
					else if (trigger)
					{
						if ((GameManager.npcs[defIndex].hp = Integer.parseInt(field)) >= 0)
							GameManager.npcs[defIndex].stop();
					}
					else if (action)
					{
						if ((GameManager.battleUnits[defIndex].hp = Integer.parseInt(field)) >= 0)
							GameManager.battleUnits[defIndex].stop();
					}
				}
				else if (fieldName.equals("MHP"))
				{
					if (newPlayer)
					{
						GameManager.players[defIndex].maxHp = Integer.parseInt(field);
						// Changing max hp applies the same stop rule based on the current hp.
						if (GameManager.players[defIndex].hp >= 0)
							GameManager.players[defIndex].stop();
					}
					else if (monster)
					{
						GameManager.monsters[defIndex].maxHp = Integer.parseInt(field);
						if (GameManager.monsters[defIndex].hp >= 0)
							GameManager.monsters[defIndex].stop();
					}
					else if (trigger)
					{
						GameManager.npcs[defIndex].maxHp = Integer.parseInt(field);
						if (GameManager.npcs[defIndex].hp >= 0)
							GameManager.npcs[defIndex].stop();
					}
					else if (action)
					{
						GameManager.battleUnits[defIndex].maxHp = Integer.parseInt(field);
						if (GameManager.battleUnits[defIndex].hp >= 0)
							GameManager.battleUnits[defIndex].stop();
					}
				}
				else if (fieldName.equals("MP"))
				{
					if (newPlayer)
					{
						GameManager.players[defIndex].mp = Integer.parseInt(field);
					}
					else if (monster)
					{
						GameManager.monsters[defIndex].mp = Integer.parseInt(field);
					}
					else if (trigger)
					{
						GameManager.npcs[defIndex].mp = Integer.parseInt(field);
					}
					else if (action)
					{
						GameManager.battleUnits[defIndex].mp = Integer.parseInt(field);
					}
				}
				else if (fieldName.equals("MMP"))
				{
					if (newPlayer)
					{
						GameManager.players[defIndex].maxMp = Integer.parseInt(field);
					}
					else if (monster)
					{
						GameManager.monsters[defIndex].maxMp = Integer.parseInt(field);
					}
					else if (trigger)
					{
						GameManager.npcs[defIndex].maxMp = Integer.parseInt(field);
					}
					else if (action)
					{
						GameManager.battleUnits[defIndex].maxMp = Integer.parseInt(field);
					}
				}
				else if (fieldName.equals("LEVEL"))
				{
					if (newPlayer)
					{
						GameManager.players[defIndex].level = Integer.parseInt(field);
					}
					else if (monster)
					{
						GameManager.monsters[defIndex].level = Integer.parseInt(field);
					}
					else if (trigger)
					{
						GameManager.npcs[defIndex].level = Integer.parseInt(field);
					}
					else if (action)
					{
						GameManager.battleUnits[defIndex].level = Integer.parseInt(field);
					}
				}
				else if (fieldName.equals("CW"))
				{
				}
				else if (fieldName.equals("NP"))
				{
					if (newPlayer)
					{
						// The first character of the NP value is not part of the status text, so
						// it is cut off. An empty value makes substring throw.
						loadAndShowText(GameManager.players[defIndex], field, "", cache);
						GameManager.players[defIndex].setTextWidth(GameManager.viewWidth);
						GameManager.players[defIndex].statusText = field.substring(1, field.length());
						GameManager.players[defIndex].updateStatus();
					}
					else if (monster)
					{
						loadAndShowText(GameManager.monsters[defIndex], field, "", cache);
						GameManager.monsters[defIndex].setTextWidth(GameManager.viewWidth);
						GameManager.monsters[defIndex].statusText = field.substring(1, field.length());
						GameManager.monsters[defIndex].updateStatus();
					}
					else if (action)
					{
						loadAndShowText(GameManager.battleUnits[defIndex], field, "", cache);
						GameManager.battleUnits[defIndex].setTextWidth(GameManager.viewWidth);
						GameManager.battleUnits[defIndex].statusText = field.substring(1, field.length());
						GameManager.battleUnits[defIndex].updateStatus();
					}
					else if (trigger)
					{
						loadAndShowText(GameManager.npcs[defIndex], field, "", cache);
						GameManager.npcs[defIndex].setTextWidth(GameManager.viewWidth);
						GameManager.npcs[defIndex].statusText = field.substring(1, field.length());
						GameManager.npcs[defIndex].updateStatus();
					}
				}
				else if (fieldName.equals("CA"))
				{

				}
				else if (fieldName.equals("C"))
				{
					Integer.parseInt(field);
				}
				else if (fieldName.equals("P"))
				{
					// P is split on the full-width comma. The pieces are appended to the lines of
					// the last M entry, so P has to come before M in the message to take effect.
					extraParams = GameUtil.splitString(field, '，');
				}
				else if (fieldName.equals("IM"))
				{
					String[] p, p1;

					// The IM layout is groups separated by '|', entries within a group separated
					// by '*', and each entry written as key:value. Every entry needs a ':'.
					if (!field.equals(""))
					{
						p = GameUtil.splitString(field, '|');

						MainScreen.dialogTexts = new String[p.length][][];

						for (int k = 0; k < MainScreen.dialogTexts.length; k++)
						{
							p1 = GameUtil.splitString(p[k], '*');
							MainScreen.dialogTexts[k] = new String[p1.length][2];

							for (int l = 0; l < MainScreen.dialogTexts[k].length; l++)
							{
								String[] p2 = GameUtil.splitString(p1[l], ':');
								MainScreen.dialogTexts[k][l][0] = p2[0];
								MainScreen.dialogTexts[k][l][1] = p2[1];
							}

						}
					}

				}
				else if (fieldName.equals("M"))
				{
					// An empty M gives a single page with one null line.
					if (field.equals(""))
					{
						conditionTokens = new String[1][1];
						MainScreen.widgets[29].setLines(conditionTokens[0]);
					}
					else
					{
						String[] p = GameUtil.splitString(field, '|');
						conditionTokens = new String[p.length][];
						conditionTypes = new int[p.length];

						// Each page starts with a one-letter prefix. N and X give type 0, P and Y
						// give type 1, and the prefix is removed. Any other first letter gives
						// type 2 and the text is kept whole.
						for (int k = 0; k < p.length; k++)
						{
							if (p[k].charAt(0) == 'N')
							{
								conditionTypes[k] = 0;
								// Text is wrapped to the screen width minus 40 pixels of margin.
								conditionTokens[k] = GameUtil.wrapColoredText(p[k].substring(1), (GameScreen.screenWidth - 40));
							}
							else if (p[k].charAt(0) == 'P')
							{
								conditionTypes[k] = 1;
								conditionTokens[k] = GameUtil.wrapColoredText(p[k].substring(1), (GameScreen.screenWidth - 40));
							}
							else if (p[k].charAt(0) == 'X')
							{
								// X and Y pages replace '$' with the player's display name before
								// wrapping.
								p[k] = GameUtil.fillPlaceholders(p[k], '$', new String[]{GameManager.playerSprite.displayName});
								conditionTypes[k] = 0;
								conditionTokens[k] = GameUtil.wrapColoredText(p[k].substring(1), (GameScreen.screenWidth - 40));
							}
							else if (p[k].charAt(0) == 'Y')
							{
								p[k] = GameUtil.fillPlaceholders(p[k], '$', new String[]{GameManager.playerSprite.displayName});
								conditionTypes[k] = 1;
								conditionTokens[k] = GameUtil.wrapColoredText(p[k].substring(1), (GameScreen.screenWidth - 40));
							}
							else
							{
								conditionTypes[k] = 2;
								conditionTokens[k] = GameUtil.wrapColoredText(p[k], (GameScreen.screenWidth - 40));
							}


							// extraParams are appended only to the last page's lines, after its
							// wrapped text.
							if (extraParams != null && k == p.length - 1)
							{
								String[] combined = new String[conditionTokens[k].length + extraParams.length];
								System.arraycopy(conditionTokens[k], 0, combined, 0, conditionTokens[k].length);
								System.arraycopy(extraParams, 0, combined, conditionTokens[k].length, extraParams.length);
								conditionTokens[k] = combined;
							}
						}

						// Only the first page is shown now. The rest stay in conditionTokens.
						MainScreen.widgets[29].setLines(conditionTokens[0]);
					}
				}
				else if (fieldName.equals("S"))
				{

					// Every S field resets the choice lists before rebuilding them.
					choiceTexts = null;
					names = null;
					captions = null;
					choiceArgs = null;
					int count;

					if (field.equals(""))
					{
						// An empty S value is replaced by one default four-part entry, so the list
						// is never empty.
						field = "\u041e\u0441\u0442\u0430\u0432\u0438\u0442\u044c |none|0|0";
					}

					params = GameUtil.splitString(field, '|');

					if (params == null && MainScreen.widgets[29].getLines().length > MainScreen.widgets[29].visibleLines)
					{
						choiceTexts = new String[limit + 1];
						choiceTexts[0] = "\u7ee7\u7eed";

						MainScreen.widgets[30].setItems(choiceTexts);
						return;
					}
					else if ((MainScreen.widgets[29].getLines() != null && MainScreen.widgets[29].getLines().length > MainScreen.widgets[29].visibleLines || conditionTokens.length > 1))
					{
						choiceTexts = new String[limit + 1];
						names = new String[limit + 1];
						captions = new String[limit + 1];
						choiceArgs = new String[limit + 1];
						pageTexts = new String[limit];
						pendingValues = new String[limit];
						labelsAlt = new String[limit];
						names2 = new String[limit];
						
						choiceTexts[0] = "\u7ee7\u7eed";

						if (params == null)
						{
							return;
						}

						// Choices come in groups of four: text|name|caption|arg. A trailing group
						// with fewer than four parts is dropped, and at most limit groups are
						// kept.
						for (int k = 0; k + 3 < params.length && k / 4 < pageTexts.length; k += 4)
						{
							pageTexts[k / 4] = params[k];
							pendingValues[k / 4] = params[k + 1];
							labelsAlt[k / 4] = params[k + 2];
							names2[k / 4] = params[k + 3];
						}
					}
					else if (params != null)
					{

						choiceTexts = new String[limit];
						names = new String[limit];
						captions = new String[limit];
						choiceArgs = new String[limit];

						for (int k = 0; k + 3 < params.length && k / 4 < choiceTexts.length; k += 4)
						{

							choiceTexts[k / 4] = params[k];
							names[k / 4] = params[k + 1];
							captions[k / 4] = params[k + 2];
							choiceArgs[k / 4] = params[k + 3];

						}

					}
					
					count = MainScreen.countNonNull(choiceTexts);
					// The list shows at most 5 rows. Fonts under 20 px get 10 px of padding,
					// others get 3. For example, lineHeight 16 with 3 choices gives 10 + 48 = 58.
					MainScreen.widgets[30].setHeight((((GameUtil.lineHeight < 20) ? 10 + GameUtil.lineHeight * ((count <= 5) ? count : 5) : (GameUtil.lineHeight * ((count <= 5) ? count : 5) + 3))));
					// The frame height is the text height plus the list height plus three 5 px
					// gaps. The frame is then centered vertically, and the text and list are
					// stacked inside it.
					MainScreen.widgets[20].setHeight((MainScreen.widgets[29].getHeight() + MainScreen.widgets[30].getHeight() + 5 * 3));
					MainScreen.widgets[20].setY((GameScreen.screenHeight - MainScreen.widgets[20].getHeight()) / 2);
					MainScreen.widgets[29].setY((MainScreen.widgets[20].y + 5));
					MainScreen.widgets[30].setY(MainScreen.widgets[29].y + MainScreen.widgets[29].getHeight() + 5);
					MainScreen.widgets[32].setPosition(8, MainScreen.widgets[20].y - MainScreen.widgets[32].getHeight() - 2);

					MainScreen.widgets[30].setItems(choiceTexts);
					// The list restarts at the top with the first entry selected.
					MainScreen.widgets[30].scrollOffset = 0;
					MainScreen.widgets[30].selectedIndex = 0;
					GameManager.choiceVisible = true;
					choiceCursor = 0;
					MainScreen.offsetY = 6 * 2;
				}
				else if (fieldName.equals("UT"))
				{
					// UT sets how later U fields are applied in this message: 1 adds a quest, 2
					// updates one by id, 3 removes one by id, and 4 appends a choice. A U field
					// without an earlier UT is ignored.
					uteam = field;
				}
				else if (fieldName.equals("U"))
				{
					// Every U mode expects at least four |-separated parts, except mode 3, which
					// reads only the id in part 0.
					params = GameUtil.splitString(field, '|');

					if (uteam != null)
					{
						if (uteam.equals("1"))
						{

							if (GameManager.npcs[defIndex].questNames == null)
							{
								GameManager.npcs[defIndex].questNames = new String[limit];
								GameManager.npcs[defIndex].questIds = new String[limit];
								GameManager.npcs[defIndex].questStates = new String[limit];
								GameManager.npcs[defIndex].questFlags = new String[limit];
							}

							// A quest whose flag is not "1" takes the first free slot and is
							// dropped if all slots are full. A flag of "1" is pushed to the front.
							if (!params[3].equals("1"))
							{

								for (int k = 0; k < GameManager.npcs[defIndex].questNames.length; k++)
								{
									if (GameManager.npcs[defIndex].questNames[k] == null)
									{
										GameManager.npcs[defIndex].questNames[k] = params[0];
										GameManager.npcs[defIndex].questIds[k] = params[1];
										GameManager.npcs[defIndex].questStates[k] = params[2];
										GameManager.npcs[defIndex].questFlags[k] = params[3];
										break;
									}

								}

							}
							else
							{

								GameUtil.pushFront(params[0], GameManager.npcs[defIndex].questNames, 0);
								GameUtil.pushFront(params[1], GameManager.npcs[defIndex].questIds, 0);
								GameUtil.pushFront(params[2], GameManager.npcs[defIndex].questStates, 0);
								GameUtil.pushFront(params[3], GameManager.npcs[defIndex].questFlags, 0);

								if (params[3].equals("1"))
								{//1已接受0可接取2已完成
									// The state 0, 1 or 2 selects a status suffix appended to the
									// shown quest name. Any other state leaves the name unchanged.
									switch (Integer.parseInt(params[2]))
									{
										case 0:
											GameManager.npcs[defIndex].questNames[0] = new StringBuffer(GameManager.npcs[defIndex].questNames[0]).append("(Принять задание?)").toString();
											break;
										case 1:
											GameManager.npcs[defIndex].questNames[0] = new StringBuffer(GameManager.npcs[defIndex].questNames[0]).append("(Задание получено)").toString();
											break;
										case 2:
											GameManager.npcs[defIndex].questNames[0] = new StringBuffer(GameManager.npcs[defIndex].questNames[0]).append("  (Завершено)").toString();
											break;
									}

								}

							}

							GameManager.npcs[defIndex].refreshQuests();

							// If the player is focused on this NPC, its quest list is refreshed
							// again, the NPC is refocused and the GUI is told to update the open
							// view.
							if (GameManager.playerSprite.focusTarget().id == GameManager.npcs[defIndex].id)
							{
								GameManager.npcs[defIndex].refreshQuests();
								GameManager.focusNpc((byte)defIndex);
								MainScreen.applyCommand(-12);
							}

						}
						else if (uteam.equals("2"))
						{

							// Only the first quest whose id matches is replaced, with its suffix
							// recomputed. If the id is not found, nothing changes.
							for (int i2 = 0; i2 < GameManager.npcs[defIndex].questNames.length; i2++)
							{

								if (params[1].equals(GameManager.npcs[defIndex].questIds[i2]))
								{

									GameManager.npcs[defIndex].questNames[i2] = params[0];
									GameManager.npcs[defIndex].questIds[i2] = params[1];
									GameManager.npcs[defIndex].questStates[i2] = params[2];
									GameManager.npcs[defIndex].questFlags[i2] = params[3];

									if (GameManager.npcs[defIndex].questFlags[i2].equals("1"))
									{

										switch (Integer.parseInt(GameManager.npcs[defIndex].questStates[i2]))
										{
											case 0:
												GameManager.npcs[defIndex].questNames[i2] = new StringBuffer(GameManager.npcs[defIndex].questNames[i2]).append("(Принять задание?)").toString();
												break;
											case 1:
												GameManager.npcs[defIndex].questNames[i2] = new StringBuffer(GameManager.npcs[defIndex].questNames[i2]).append("(Задание получено)").toString();
												break;
											case 2:
												GameManager.npcs[defIndex].questNames[i2] = new StringBuffer(GameManager.npcs[defIndex].questNames[i2]).append("  (Завершено)").toString();
												break;
										}

									}

									break;
								}

							}

							GameManager.npcs[defIndex].refreshQuests();

						}
						else if (uteam.equals("3"))
						{

							if (GameManager.npcs[defIndex].questNames != null)
							{
								for (int i2 = 0; i2 < GameManager.npcs[defIndex].questNames.length; i2++)
								{
									if (GameManager.npcs[defIndex].questIds[i2] != null && GameManager.npcs[defIndex].questIds[i2].equals(params[0]))
									{

										GameManager.npcs[defIndex].questNames[i2] = null;
										GameManager.npcs[defIndex].questIds[i2] = null;
										GameManager.npcs[defIndex].questStates[i2] = null;
										GameManager.npcs[defIndex].questFlags[i2] = null;
										// Each of the four parallel arrays is compacted after the
										// removal, so their slots stay aligned.
										GameUtil.compactObjects(GameManager.npcs[defIndex].questNames);
										GameUtil.compactObjects(GameManager.npcs[defIndex].questIds);
										GameUtil.compactObjects(GameManager.npcs[defIndex].questStates);
										GameUtil.compactObjects(GameManager.npcs[defIndex].questFlags);

										break;
									}

								}

								GameManager.npcs[defIndex].refreshQuests();
							}
							// When no quest is left, one default entry is written into slot 0 so
							// the list is not empty.
							if (MainScreen.countNonNull(GameManager.npcs[defIndex].questNames) <= 0)
							{
								String defMission = "\u041e\u0441\u0442\u0430\u0432\u0438\u0442\u044c |none|0|0";
								String[] splitDemission = GameUtil.splitString(defMission, '|');
								GameManager.npcs[defIndex].questNames[0] = splitDemission[0];
								GameManager.npcs[defIndex].questIds[0] = splitDemission[1];
								GameManager.npcs[defIndex].questStates[0] = splitDemission[2];
								GameManager.npcs[defIndex].questFlags[0] = splitDemission[3];
								GameManager.npcs[defIndex].refreshQuests();
							}

						}
						else if (uteam.equals("4"))
						{

							// A list holding only the continue entry is discarded before the first
							// appended choice.
							if (MainScreen.countNonNull(choiceTexts) == 1 && choiceTexts[0].equals("Продолжить"))
							{
								choiceTexts = new String[limit + 1];
								names = new String[limit + 1];
								captions = new String[limit + 1];
								choiceArgs = new String[limit + 1];
							}

							// This uses the same overflow test as S. While the text overflows,
							// appended choices go to the page arrays instead of the visible list.
							if ((MainScreen.widgets[29].getLines() != null && MainScreen.widgets[29].getLines().length > MainScreen.widgets[29].visibleLines || conditionTokens.length > 1))
							{
								if (pageTexts[0].equals("Продолжить"))
								{
									pageTexts = new String[limit];
									pendingValues = new String[limit];
									labelsAlt = new String[limit];
									names2 = new String[limit];
								}

								for (int k = 0; k < pageTexts.length; k++)
								{
									if (pageTexts[k] == null)
									{
										pageTexts[k] = params[0];
										pendingValues[k] = params[1];
										labelsAlt[k] = params[2];
										names2[k] = params[3];
										break;
									}
								}
							}
							else
							{
								// The choice goes into the first free slot and the list layout is
								// recomputed, capped at 5 visible rows. When all slots are full,
								// the choice is dropped.
								for (int k = 0; k < choiceTexts.length; k++)
								{
									if (choiceTexts[k] == null)
									{
										choiceTexts[k] = params[0];
										names[k] = params[1];
										captions[k] = params[2];
										choiceArgs[k] = params[3];
										int count = MainScreen.countNonNull(choiceTexts);
										MainScreen.widgets[30].setHeight((((GameUtil.lineHeight < 20) ? 10 + GameUtil.lineHeight * ((count <= 5) ? count : 5) : (GameUtil.lineHeight * ((count <= 5) ? count : 5) + 3))));
										MainScreen.widgets[20].setHeight((MainScreen.widgets[29].getHeight() + MainScreen.widgets[30].getHeight() + 5 * 3));
										MainScreen.widgets[20].setY((GameScreen.screenHeight - MainScreen.widgets[20].getHeight()) / 2);
										MainScreen.widgets[29].setY((MainScreen.widgets[20].y + 5));
										MainScreen.widgets[30].setY(MainScreen.widgets[29].y + MainScreen.widgets[29].getHeight() + 5);
										MainScreen.widgets[30].setItems(choiceTexts);
										break;
									}
								}
							}

						}
					}
				}
				else if (fieldName.equals("m"))
				{
					GameManager.npcs[defIndex].dialogLines = null;

					// A value of two characters or fewer clears the NPC's dialog lines.
					if (field.length() > 2)
					{
						GameManager.npcs[defIndex].dialogLines = GameUtil.parseByteArray(field, GameScreen.screenWidth - 40);
					}

				}
				else if (fieldName.equals("s"))
				{
					// An s field always replaces the quest list. A value of three characters or
					// fewer leaves it empty.
					GameManager.npcs[defIndex].questNames = null;
					GameManager.npcs[defIndex].questIds = null;
					GameManager.npcs[defIndex].questStates = null;
					GameManager.npcs[defIndex].questFlags = null;

					if (field.length() > 3)
					{
						params = GameUtil.splitString(field, '|');

						// When the NPC's dialog overflows the text widget, slot 0 is reserved for
						// the continue label and quests start at slot 1.
						if ( GameManager.npcs[defIndex].dialogLines != null && GameManager.npcs[defIndex].dialogLines.length > MainScreen.widgets[29].visibleLines)
						{
							GameManager.npcs[defIndex].questNames = new String[limit + 1];
							GameManager.npcs[defIndex].questIds = new String[limit + 1];
							GameManager.npcs[defIndex].questStates = new String[limit + 1];
							GameManager.npcs[defIndex].questFlags = new String[limit + 1];
							GameManager.npcs[defIndex].questNames[0] = "\u7ee7\u7eed";

							for (int k = 0; k + 3 < params.length && k / 4 + 1 < GameManager.npcs[defIndex].questNames.length; k += 4)
							{

								GameManager.npcs[defIndex].questNames[k / 4 + 1] = params[k];
								GameManager.npcs[defIndex].questIds[k / 4 + 1] = params[k + 1];
								GameManager.npcs[defIndex].questStates[k / 4 + 1] = params[k + 2];
								GameManager.npcs[defIndex].questFlags[k / 4 + 1] = params[k + 3];

								if (GameManager.npcs[defIndex].questFlags[k / 4 + 1].equals("1"))
								{//1已接受0可接取2已完成
									switch (Integer.parseInt(GameManager.npcs[defIndex].questStates[k / 4 + 1]))
									{
										case 0:
											GameManager.npcs[defIndex].questNames[k / 4 + 1] = new StringBuffer(GameManager.npcs[defIndex].questNames[k / 4 + 1]).append("(Принять задание?)").toString();
											break;
										case 1:
											GameManager.npcs[defIndex].questNames[k / 4 + 1] = new StringBuffer(GameManager.npcs[defIndex].questNames[k / 4 + 1]).append("(Задание получено)").toString();
											break;
										case 2:
											GameManager.npcs[defIndex].questNames[k / 4 + 1] = new StringBuffer(GameManager.npcs[defIndex].questNames[k / 4 + 1]).append("  (Завершено)").toString();
											break;
									}

								}

							}

						}
						else
						{

							GameManager.npcs[defIndex].questNames = new String[limit];
							GameManager.npcs[defIndex].questIds = new String[limit];
							GameManager.npcs[defIndex].questStates = new String[limit];
							GameManager.npcs[defIndex].questFlags = new String[limit];

							for (int k = 0; k + 3 < params.length && k / 4 < GameManager.npcs[defIndex].questNames.length; k += 4)
							{

								GameManager.npcs[defIndex].questNames[k / 4] = params[k];
								GameManager.npcs[defIndex].questIds[k / 4] = params[k + 1];
								GameManager.npcs[defIndex].questStates[k / 4] = params[k + 2];
								GameManager.npcs[defIndex].questFlags[k / 4] = params[k + 3];

								if (GameManager.npcs[defIndex].questFlags[k / 4].equals("1"))
								{//1已接受0可接取2已完成
									switch (Integer.parseInt(GameManager.npcs[defIndex].questStates[k / 4]))
									{
										case 0:
											GameManager.npcs[defIndex].questNames[k / 4] = new StringBuffer(GameManager.npcs[defIndex].questNames[k / 4]).append("(Принять задание?)").toString();
											break;
										case 1:
											GameManager.npcs[defIndex].questNames[k / 4] = new StringBuffer(GameManager.npcs[defIndex].questNames[k / 4]).append("(Задание получено)").toString();
											break;
										case 2:
											GameManager.npcs[defIndex].questNames[k / 4] = new StringBuffer(GameManager.npcs[defIndex].questNames[k / 4]).append("  (Завершено)").toString();
											break;
									}

								}

							}

						}

					}

					GameManager.npcs[defIndex].refreshQuests();

				}
				else if (fieldName.equals("MOVE"))
				{

				}
				else if (fieldName.equals("DEL"))
				{
					// The player stops if it was targeting the removed NPC.
					if (GameManager.playerSprite.target == GameManager.npcs[defIndex])
						GameManager.playerSprite.stop();

					GameManager.npcs[defIndex].displayState = 0;
					// Setting id 0 frees the slot for the free-slot search in ID handling.
					GameManager.npcs[defIndex].id = 0;
					GameManager.npcs[defIndex].spriteData = null;
				}
				else if (fieldName.equals("call"))
				{

				}
				else if (fieldName.equals("H"))
				{
					boolean state = Integer.parseInt(field) == 1 ? true : false;

					// H can only hide an NPC. A value of 1 does not make it visible again.
					if (state == false)
						GameManager.npcs[defIndex].displayState = -1;
				}
				else if (fieldName.equals("ACT"))
				{

				}
				else if (fieldName.equals("FD"))
				{
					int[] params2;
					params2 = GameUtil.parseIntArray(field, '|');

					if (newPlayer)
					{
						GameManager.players[defIndex].setFrameData(params2);
					}
					else if (monster)
					{
						GameManager.monsters[defIndex].setFrameData(params2);
					}
					else if (trigger)
					{
						GameManager.npcs[defIndex].setFrameData(params2);

						// A non-zero last frame value starts the animation as soon as the frames
						// are set.
						if (params2[params2.length - 1] != 0)
						{
							GameManager.npcs[defIndex].beginAnimation();
						}

					}
					else if (action)
					{
						GameManager.battleUnits[defIndex].setFrameData(params2);

						if (params2[params2.length - 1] != 0)
						{
							GameManager.battleUnits[defIndex].beginAnimation();
						}

					}
				}
				else if (fieldName.equals("DB"))
				{
					// DB always addresses the players array. It zeroes hp and display state, and a
					// value of 0 also frees the slot.
					int value = Integer.parseInt(field);

					if (value == 0)
					{
						GameManager.players[defIndex].spriteData = null;

						GameManager.players[defIndex].id = 0;
					}

					GameManager.players[defIndex].hp = 0;
					GameManager.players[defIndex].displayState = 0;

				}
				else if (fieldName.equals("BC"))
				{
					int key = Integer.parseInt(field);
					// The current target is kept when the new id cannot be resolved.
					BattleUnit2 ch = null;

					// keep the current target when the new one is unknown
					if (newPlayer)
					{
						GameManager.players[defIndex].target = (ch = ((key == GameManager.playerSprite.id) ? GameManager.playerSprite : findAltById(key))) == null ? GameManager.players[defIndex].target : ch;
						GameManager.players[defIndex].faceTarget();
					}
					else if (monster)
					{
						GameManager.monsters[defIndex].target = (ch = ((key == GameManager.playerSprite.id) ? GameManager.playerSprite : findAltById(key))) == null ? GameManager.monsters[defIndex].target : ch;
						GameManager.monsters[defIndex].faceTarget();
					}
					else if (trigger)
					{
						GameManager.npcs[defIndex].target = (ch = ((key == GameManager.playerSprite.id) ? GameManager.playerSprite : findAltById(key))) == null ? GameManager.npcs[defIndex].target : ch;
						GameManager.npcs[defIndex].faceTarget();
					}
					else if (action)
					{
						GameManager.battleUnits[defIndex].target = (ch = ((key == GameManager.playerSprite.id) ? GameManager.playerSprite : findAltById(key))) == null ? GameManager.battleUnits[defIndex].target : ch;
						GameManager.battleUnits[defIndex].faceTarget();
					}
				}
				else if (fieldName.equals("BSA"))
				{
					if (newPlayer)
					{
						GameManager.players[defIndex].startAttack();
					}
					else if (monster)
					{
						GameManager.monsters[defIndex].startAttack();
					}
					else if (trigger)
					{
						GameManager.npcs[defIndex].startAttack();
					}
					else if (action)
					{
						GameManager.battleUnits[defIndex].startAttack();
					}
				}
				else if (fieldName.equals("AT"))
				{
					if (newPlayer)
					{
						GameManager.players[defIndex].playAction(field);
					}
					else if (monster)
					{
						GameManager.monsters[defIndex].playAction(field);
					}
					else if (trigger)
					{
						GameManager.npcs[defIndex].playAction(field);
					}
					else if (action)
					{
						GameManager.battleUnits[defIndex].playAction(field);
					}
				}
				else if (fieldName.equals("NTB"))
				{
					if (trigger)
					{
						GameManager.npcs[defIndex].beginAnimation();
					}
					else if (action)
					{
						GameManager.battleUnits[defIndex].beginAnimation();
					}
				}
				else if (fieldName.equals("BTN"))
				{
					if (trigger)
					{
						GameManager.npcs[defIndex].endAnimation();
					}
					else if (action)
					{
						GameManager.battleUnits[defIndex].endAnimation();
					}
				}
				else if (fieldName.equals("ND"))
				{
					if (newPlayer)
					{
						GameManager.players[defIndex].dying = true;
						GameManager.players[defIndex].setAction(91);
					}
					else if (monster)
					{
						GameManager.monsters[defIndex].dying = true;
						GameManager.monsters[defIndex].setAction(91);
					}
					else if (trigger)
					{
						GameManager.npcs[defIndex].dying = true;
						GameManager.npcs[defIndex].setAction(91);
					}
					else if (action)
					{
						GameManager.battleUnits[defIndex].dying = true;
						GameManager.battleUnits[defIndex].setAction(91);
					}
				}
				else if (fieldName.equals("PR"))
				{
					int[] params2 = GameUtil.parseIntArray(field, '|');

					if (newPlayer)
					{
						// The optional third value is the target id. Without it, the projectile
						// gets a null target. The first two values are always passed on.
						GameManager.players[defIndex].launchProjectile(params2.length > 2 ? (params2[2] == GameManager.playerSprite.id ? GameManager.playerSprite : findAltById(params2[2])) : null, 94, new int[]{params2[0], params2[1]});
					}
					else if (monster)
					{
						GameManager.monsters[defIndex].launchProjectile(params2.length > 2 ? (params2[2] == GameManager.playerSprite.id ? GameManager.playerSprite : findAltById(params2[2])) : null, 94, new int[]{params2[0], params2[1]});
					}
					else if (trigger)
					{
						GameManager.npcs[defIndex].launchProjectile(params2.length > 2 ? (params2[2] == GameManager.playerSprite.id ? GameManager.playerSprite : findAltById(params2[2])) : null, 94, new int[]{params2[0], params2[1]});
					}
					else if (action)
					{
						GameManager.battleUnits[defIndex].launchProjectile(params2.length > 2 ? (params2[2] == GameManager.playerSprite.id ? GameManager.playerSprite : findAltById(params2[2])) : null, 94, new int[]{params2[0], params2[1]});
					}
				}
				else if (fieldName.equals("OV"))
				{
					// OV sets the game-over flag. Later fields in the message are still applied.
					GameManager.gameOver = true;
				}

			}

		}

	}

}
