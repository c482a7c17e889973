package tortatro;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Parses key/value fields from the shared MessageBuilder into global game and screen state. All
 * state is static, so calls must not overlap or each one overwrites the previous message's
 * results.
 */
public final class ScriptParser {
    static Hashtable cache = new Hashtable(16);
    private static byte commandCode;
    
    private static StringBuffer commandBuffer = new StringBuffer();
    private static StringBuffer inputBuffer = new StringBuffer();
    private static StringBuffer auxBuffer = new StringBuffer();
    static MessageBuilder reader = new MessageBuilder();

    public static String[] names;
    public static String[] captions;

    public static Hashtable entriesByKey = new Hashtable(16);
    
    public static boolean[] flags;
    public static Hashtable index;

    private static int limit = 15;
    public static String[] slots = new String[10];

    public static Vector events = new Vector(4);

    private static StringBuffer buffer = new StringBuffer();
    private static StringBuffer optionCodes = new StringBuffer();

    private static String location = null;
    private static String message = null;

    private static void processCommands2(){
        // Set by an "L" value of 1 so that a later "Err" in the same message shows no notice. It
        // resets per call and only works when "L" comes before "Err".
        boolean refreshFlag = false;
        int count = reader.fieldCount();

        // Fields 0 and 1 are skipped; from index 2 on, fields come in key/value pairs, and the
        // loop advances idx1 twice per pair. An odd field count leaves the last key unpaired, and
        // the read of its value goes one past the count.
        for (int idx1 = 2; idx1 < count; idx1++) {

            String key = reader.getField(idx1++);
            String value = reader.getField(idx1);
            
            if (key.equals("SH")){
                showNotice(value);
                setPlayerState(5, "Система", value, null);
                GameManager.refreshScreen();
                MainScreen.stopWaiting();
            }else if (key.equals("FL") || key.equals("LG")){
                // these keys are ignored
            }else if (key.equals("UP")){
                GameScreen.getTimeStamp();
                showNotice(value);
                setPlayerState(5, "Система", value, null);
                GameManager.playerSprite.setActionId(101);
            }else if (key.equals("MO")){
				// Values 1 to 5 rebuild the bag list from different item type sets and all end in
				// action state 131. Values 3 to 5 also clear the drag mosaic and the labels, and 4
				// and 5 clear the ability slots as well. Unknown values are ignored.
				if(value.equals("1")){
					MainScreen.bagItems2 = MainScreen.buildItemsOfTypes(new int[]{1, 7});
					MainScreen.selectedItem = null;
                   	MainScreen.dragItem = null;
                    MainScreen.scrollOffset2 = 0;
					MainScreen.actionState = 131;
				}else if(value.equals("2")){
					MainScreen.bagItems2 = MainScreen.buildItemsOfTypes(new int[]{1, 9});
					MainScreen.selectedItem = null;
                   	MainScreen.dragItem = null;
                    MainScreen.scrollOffset2 = 0;
					MainScreen.actionState = 131;
				}else if(value.equals("3")){
					MainScreen.bagItems2 = MainScreen.buildItemsOfTypes(new int[]{1, 6, 2, 8});
					MainScreen.selectedItem = null;
                   	MainScreen.dragItem = null;
                   	MainScreen.dragMosaic = null;
                   	MainScreen.itemLabels = new String[4];
                    MainScreen.scrollOffset2 = 0;
					MainScreen.actionState = 131;
				}else if(value.equals("4")){
					MainScreen.bagItems2 = MainScreen.buildItemsOfTypes(new int[]{2, 3, 10});
					MainScreen.selectedItem = null;
                   	MainScreen.dragItem = null;
                   	MainScreen.dragMosaic = null;
                   	MainScreen.itemLabels = new String[4];
                   	MainScreen.slotItems = new Ability[4];
                    MainScreen.scrollOffset2 = 0;
					MainScreen.actionState = 131;
				}else if(value.equals("5")){
					MainScreen.bagItems2 = MainScreen.buildItemsOfTypes(new int[]{2});
					MainScreen.selectedItem = null;
                   	MainScreen.dragItem = null;
                   	MainScreen.dragMosaic = null;
                   	MainScreen.itemLabels = new String[4];
                   	MainScreen.slotItems = new Ability[4];
                    MainScreen.scrollOffset2 = 0;
					MainScreen.actionState = 131;
				}else if(value.equals("6")){
					MainScreen.initMenuOne();
				}else if(value.equals("7")){
					MainScreen.initMenuTwo();
				}else if(value.equals("8")){
					MainScreen.initMenuThree();
				}else if(value.equals("9")){
					MainScreen.initMenuFive();
				}else if(value.equals("10")){
					MainScreen.initMenuFour();
				}
			}else if (key.equals("BM")){
				if(value.equals("1")){
					// The party request sends the absolute row of widget 4, the scroll top plus
					// the cursor. For example, scrollTop 6 and cursor 2 send "8".
					GameManager.setPartyInfo("party", "4", String.valueOf(MainScreen.widgets[4].scrollTop + MainScreen.widgets[4].cursor), String.valueOf(MainScreen.widgets[4].value), null);
				}else if(value.equals("2")){
					if(GameManager.awaitingReply && MainScreen.mode == -25){
						MainScreen.reset();
					}
				}
            }else if (key.equals("Err")){
			    MainScreen.stopWaiting();
				// Outside mode 3 an error drops the connection and the fields still unread in this
				// message are not processed.
				if(GameScreen.mode != 3){
					NetworkClient.disconnect();
					return;
				}else if(refreshFlag){
					refreshFlag = false;
				}else if(GameManager.alertMessage == null || GameManager.alertMessage != null && !GameManager.alertMessage.equals(value)){
					showNotice(value);
					setPlayerState(5, "Система", value, null);
				}
            }else if (key.equals("L")){
				// A non-numeric value throws NumberFormatException out of this method, since
				// nothing here catches it.
				int temp = Integer.parseInt(value);
				if(temp == 2){
					GameManager.resetRound();
					GameManager.advance();
				}else if(temp == 1){
					refreshFlag = true;
				}else if(temp == 3){
					GameManager.setMenuMode(0);
				}
           	}else if (key.equals("RG")){
            }else if (key.equals("WN")){
				GameManager.windowName = value;
            }

        }

    }

    /**
     * Any exception from a malformed field ends the parse at that field and is only logged. State
     * set by earlier fields in the same message is kept.
     */
    private static void loadData() {
    	try {
            boolean partialLoad = false;
            int count = reader.fieldCount();
        	commandBuffer.setLength(0);
            for (int idx1 = 2; idx1 < count; idx1++) {
                String key = reader.getField(idx1++);
                String value = reader.getField(idx1);

				if (key.equals("FA")) {

                	String[] friendEntries = GameUtil.splitString(value, ',');

                    for(int idx2 = 0; idx2 < friendEntries.length; idx2++){
						
						String[] fields = GameUtil.splitString(friendEntries[idx2], '|');
						String name = fields[1];
                        // The second '|' field is the key, and the first entry seen for a name
                        // wins. Later duplicates do not replace it.
                        if (!entriesByKey.containsKey(name)) {
                            entriesByKey.put(name, friendEntries[idx2]);
                        }
                    }
                    
                } else if (key.equals("PY")) {
                	
					byte maxLevel = Byte.parseByte(value);
					// A page count of 0 is raised to 1 so the flags array always has at least one
					// element. A negative byte would make the array allocation throw.
					if ((GameManager.pageCount = maxLevel) == 0) {
                        GameManager.pageCount = 1;
                    }

                	flags = new boolean[GameManager.pageCount];
                    for(int idx2 = flags.length - 1; idx2 >= 0; idx2--){
                    	flags[idx2] = false;
                    }
					
                    GameManager.playerSprite.layout = GameManager.fitLayout(GameManager.playerSprite.computeLayout());

                } else if (key.equals("Y")) {

                	String[] fields = GameUtil.splitString(value, '|');
                	GameManager.windowName = fields[0];
						
					// Coordinates are updated only when both are present, so a position with only
					// one of them keeps the old map position.
					if (!fields[1].equals("") && !fields[2].equals("")) {
                        GameManager.mapX = Short.parseShort(fields[1]);
                        GameManager.mapY = Short.parseShort(fields[2]);
                    }

                } else if (key.equals("IN")) {
                	
                } else if (key.equals("F")) { // map name

					GameManager.gameState = 2;
					if(GameScreen.loginType !=5)
						GameManager.viewMode = 1;
					else{
						GameManager.viewMode = 2;
					}
                	
                	partialLoad = true;
					SmsSender.clearBuffer();
					
                	// A value of length 0 or 1 carries no map name. It keeps the current map and
                	// only returns to state 1 if a hero exists; without a hero the whole parse
                	// stops there.
                	if (value.length() > 1) {

                		String[] mapFields = GameUtil.splitString(value, '|');
						
						GameManager.dirtyFlag = false;
					
						String mapName;
                		// The map is rebuilt only when a map was loaded before and the value
                		// differs from it. The first map load skips the rebuild. The comparison
                		// uses the whole value, layer suffix included, against the stored name
                		// alone.
                		if (GameManager.currentMapName != null && !value.equals(GameManager.currentMapName)) {

                    		mapName = mapFields[0];
							short[] tmpData;
                    		if ((tmpData = (short[])GameManager.mapIdTable.get(mapName)) != null) {
                    			
								tmpData = (short[])GameManager.mapIdTable.get(mapName);
								
                    			// Every id of the new map is added to sharedNames once, keyed and
                    			// valued by the same Short.
                    			for (int i = tmpData.length - 1; i >= 0; i--) {
                    				short mapId = tmpData[i];
                    				Short shortKey = new Short(mapId);
                    				if (!GameManager.sharedNames.containsKey(shortKey))
                    					GameManager.sharedNames.put(shortKey, shortKey);
                    			}
                        	}
                    		
                    		GameManager.loadingMap = false;
                    		GameManager.rebuildMap();
                    		
                    	}

                		GameManager.currentMapName = mapFields[0];
						GameManager.mapLayer = 1;
						// The layer defaults to 1 when the value has no second '|' field.
						if (mapFields.length > 1) {
                    		GameManager.mapLayer = Byte.parseByte(mapFields[1]);
                    	}
                	} else {
						if (GameManager.heroRef == null) {
                            return;
                        }

                		GameManager.gameState = 1;
                	}
				} else if (key.equals("RD")) {
					
					// dirtyFlag stays false while the item arrays are being replaced. If a row
					// fails to parse, the exception leaves it false with partly filled arrays.
					GameManager.dirtyFlag = false;					
					String[] taskEntries = GameUtil.splitString(value, ',');
					
					int size = taskEntries.length;
					
					GameManager.itemNames = new String[size];
					GameManager.itemIds = new short[size];
					GameManager.itemX = new short[size];
					GameManager.itemY = new short[size];
					GameManager.itemValues = new int[size];
					
					GameManager.itemTexts = new String[size];
					GameManager.itemFlags = new byte[size];
					
					for(int idx2 = 0; idx2 < size; idx2++){

						String[] taskFields = GameUtil.splitString(taskEntries[idx2], '|');
						
        				GameManager.itemNames[idx2] = taskFields[0];
						GameManager.itemIds[idx2] = Short.parseShort(taskFields[1]);
						GameManager.itemX[idx2] = Short.parseShort(taskFields[2]);
						GameManager.itemY[idx2] = Short.parseShort(taskFields[3]);
						// The value is parsed as a short, so the range is -32768..32767 even
						// though it is stored in an int.
						GameManager.itemValues[idx2] = (int)Short.parseShort(taskFields[4]);
						
						// texts and flags are stored by id (1-based)
						GameManager.itemTexts[Short.parseShort(taskFields[1])-1] = taskFields[5];
						GameManager.itemFlags[Short.parseShort(taskFields[1])-1] = Byte.parseByte(taskFields[6]);
					}
					
					GameManager.dirtyFlag = true;
	                
				} else if (key.equals("SJ")) {
					
					GameManager.dirtyFlag = false;					
					GameManager.itemNames = GameUtil.splitString(value, '|');
				} else if (key.equals("B")||key.equals("PB")) {
                	
                	commandBuffer.append('|').append(value);
                	
                } else if (key.equals("VI")) {

				}else if (key.equals("NPC")) {
                	
					GameUtil.parseIntArray(value, '|');
                    
                } else if (key.equals("NM")) {

                	byte count1 = Byte.parseByte(value);
                	GameManager.elements = null;
                	// A count of 0 or less leaves elements null, but elementCount still takes the
                	// raw value.
                	if (count1 > 0) {
                		GameManager.elements = new Element[count1];
						for (int idx2 = 0; idx2 < count1; idx2++) {
                			GameManager.elements[idx2] = new Element();
                		}
                	}
                	GameManager.elementCount = count1;
                	
                	// maxObjectSlots only grows, to the largest count seen across elements, mates
                	// and boss battles.
                	if (GameManager.maxObjectSlots < count1) {
                		GameManager.maxObjectSlots = count1;
                	}
                	
                } else if (key.equals("MM")) {
                	
                	byte count4 = Byte.parseByte(value);
                	GameManager.mateCount = count4;
                	GameManager.mates = null;
                	if (count4 > 0) {
                		// The mate array is created empty; no Mate objects are filled in here.
                		GameManager.mates = new Mate[count4];
                		GameManager.mateCount = count4;
                		if (GameManager.maxObjectSlots < count4) {
                			GameManager.maxObjectSlots = count4;
                		}
					}
                	
                } else if (key.equals("AM")) {
					
                	String[] areaFields = GameUtil.splitString(value, '_');
					
                	GameManager.worldName = areaFields[0];
					
					if (GameManager.worldName.equals("Небесный мир")) {
                        GameManager.worldType = (byte) 0;
                    } else if (GameManager.worldName.equals("Человеческий мир")) {
                        GameManager.worldType = (byte) 1;
                    } else if (GameManager.worldName.equals("Преисподняя")) {
                        GameManager.worldType = (byte) 2;
                    } else {
                        GameManager.worldType = (byte) 3;
                    }
					
                	// The level after '_' is cut down to a byte, so values above 127 wrap to
                	// negative.
                	GameManager.worldLevel = (byte)Integer.parseInt(areaFields[1]);

                } else if (key.equals("CS")) {

					byte flag = Byte.parseByte(value);
                    if (flag == 0) {
                        GameScreen.getTimeStamp();
                    }

					if (index == null) {
                        index = new Hashtable();
                    }
                } else if (key.equals("BM")) {
                	
                	byte count6 = Byte.parseByte(value);
                	GameManager.bossBattles = null;
                	if (count6 > 0) {
                		GameManager.bossBattles = new ChaseActor[count6];
                		for (int idx2 = 0; idx2 < count6; idx2++) {
                			GameManager.bossBattles[idx2] = new ChaseActor();
                		}
                		GameManager.monsterCount = count6;
                		if (GameManager.maxObjectSlots < count6) {
                			GameManager.maxObjectSlots = count6;
                		}
                	}
                	
                }
                
            }
	
	        // Accumulated B/PB values are dropped; clearing the buffer already discards the
	        // leading separator that was deleted.
	        if (commandBuffer.length() > 0) {
	        	commandBuffer.deleteCharAt(0);
	        	commandBuffer.setLength(0);
	        }
            
	        // A map change in a message not yet complete switches to view mode 3 and forces game
	        // state and screen mode 3, unless the game is hidden or frozen.
	        if (!NetworkClient.messageComplete && partialLoad) {
            	GameManager.viewMode = 3;
            	if(GameManager.gameState != 2 && !GameManager.hidden && !GameManager.frozen)
					GameManager.gameState = 2;
				if(GameScreen.mode != 3 && !GameManager.hidden && !GameManager.frozen)
                	GameScreen.mode = 3;
            }
		} catch (Exception e) {
		   MenuForm.logException("prase load err", e);
       }
	}
    
    /**
     * Gathers one dialog across fields. n, m and i set its title, text and icon, while s and c add
     * option labels and codes. An "e" field queues the dialog and clears it for the next one, so
     * one message can hold several.
     */
    private static void buildMenuEntries() {
        int count = reader.fieldCount();
        String iconId = "0";
        byte msgType = -1;
        for (int idx1 = 2; idx1 < count; idx1++) {
            String key = reader.getField(idx1++);
            String value = reader.getField(idx1);
        	if (key.equals("n")) {
                location = new String(value);
            } else if (key.equals("MT1")) {
                // Dialogs of type 2 while names are shown, or type 1 while PvP is off, are
                // dropped. The pending options are cleared and the rest of the message is skipped.
                if ((msgType = Byte.parseByte(value)) == 2 && !GameScreen.hideNames || msgType == 1 && !GameScreen.pvpEnabled) {
                    buffer.delete(0, buffer.length());
                    optionCodes.delete(0, optionCodes.length());
                    return;
                }
            } else if (key.equals("i")) {
                iconId = value;
            } else if (key.equals("m")) {
                message = new String(value);
            } else if (key.equals("s")) {
                buffer.append(value).append("|");
            } else if (key.equals("c")) {
                optionCodes.append(value).append("|");
            } else if (key.equals("e")) {

                if (msgType == 2 && !GameScreen.hideNames || msgType == 1 && !GameScreen.pvpEnabled) {
                    buffer.delete(0, buffer.length());
                    optionCodes.delete(0, optionCodes.length());
                    return;
                }

                ServerConfig config = new ServerConfig();
				config.title = location;
				config.url = message;
                config.text = iconId;

                // A dialog with no labels or no codes gets a single default option, so the split
                // below never yields an empty list.
                if (buffer.length() <= 0 || optionCodes.length() <= 0) {
					buffer.append("Продолжать").append("|");
					optionCodes.append("none").append("|");
                }

                // long text gets an extra leading option
                if (message != null &&GameUtil.wrapText(message, MainScreen.widgets[35].getWidth() - 20).length > MainScreen.widgets[35].value) {
                buffer.insert(0, "继续|");
                optionCodes.insert(0, "goon|");
                }

                // Removes the trailing '|' that every append leaves behind.
                buffer.deleteCharAt(buffer.length() - 1);
                optionCodes.deleteCharAt(optionCodes.length() - 1);

                config.names = GameUtil.splitString(buffer.toString(), '|');
                config.values = GameUtil.splitString(optionCodes.toString(), '|');

                MainScreen.enqueueMessage(config);
                location = null;
                message = null;
                buffer.delete(0, buffer.length());
                optionCodes.delete(0, optionCodes.length());

                GameManager.refreshScreen();

            }
        }
    }

    private static void loadHelpText() {
        int count = reader.fieldCount();
        for (int idx1 = 2; idx1 < count; idx1++) {
            String key = reader.getField(idx1++);
            String value = reader.getField(idx1);
        	if (key.equals("T")) {
				MainScreen.infoLines = GameUtil.wrapText(value, GameScreen.screenWidth - 60);
            }  else{

                String[] help_items;
            	if (key.equals("H") && (help_items = GameUtil.splitString(value, '*')) != null) {
					MainScreen.counter = Integer.parseInt(help_items[0]);
                    if (MainScreen.itemNames == null) {
                    	// Two rows per help item, a title and a status. For example, "2*a*b*c"
                    	// gives 6 rows, and items 0..2 are marked received while counter >=
                    	// 2*index, here items 0 and 1. The list is built only once and later H
                    	// fields only re-set it on the widget.
                    	MainScreen.itemNames = new String[(help_items.length - 1)<<1];
                        for (int idx2 = help_items.length - 2; idx2 >= 0; idx2--) {
							MainScreen.itemNames[idx2<<1] = new StringBuffer().append(MainScreen.counter>=idx2<<1?"@7":"@1").append(help_items[idx2 + 1]).toString();
							if(MainScreen.counter>=idx2<<1)
                            	MainScreen.itemNames[(idx2<<1) + 1] = "@7уже получил";
							else
								MainScreen.itemNames[(idx2<<1) + 1] = "@1не получил";
						}
                    }
                    MainScreen.widgets[42].setItems(MainScreen.itemNames);
                }
            
            }
        }
        MainScreen.stopWaiting();
       }

   private static void showStats(){
        // Ten label/value pairs in alternating rows: the label at even index 2*i and the clan
        // value at odd index 2*i+1.
        String [] data = new String[20];
        for(int idx = 0; idx< 10; idx++){
            data[idx<<1] = categoryNames[idx];
            switch(idx){
                case 0:
                    data[(idx<<1)+1] = String.valueOf(MainScreen.currentClan.id);
                    break;
                case 1:
                    data[(idx<<1)+1] = MainScreen.currentClan.name;
                    break;
                case 2:
                    data[(idx<<1)+1] = MainScreen.currentClan.leader;
                    break;
                case 3:
                    data[(idx<<1)+1] = MainScreen.getRaceName(MainScreen.currentClan.race);
                    break;
                case 4:
                    data[(idx<<1)+1] = MainScreen.currentClan.region;
                    break;
                case 5:
                    data[(idx<<1)+1] = MainScreen.currentClan.motto;
                    break;
                case 6:
                    data[(idx<<1)+1] = MainScreen.currentClan.slogan;
                    break;
                case 7:
                    data[(idx<<1)+1] = String.valueOf(MainScreen.currentClan.members);
                    break;
                case 8:
                    data[(idx<<1)+1] = String.valueOf(MainScreen.currentClan.points);
                    break;
                case 9:
                    data[(idx<<1)+1] = String.valueOf(MainScreen.currentClan.rank);
                    break;
                default:
                    break;

            }
        }
        MainScreen.widgets[27].setItems(data);
        MainScreen.widgets[28].refresh();

   }
    private static void loadSlots() {
        int count = reader.fieldCount();
    	for (int idx1 = 2; idx1 < count; idx1++) {
            String key = reader.getField(idx1++);
            String value = reader.getField(idx1);
            if (key.equals("m")) {
            	if (!value.equals("")) {
            		String[] entries = GameUtil.splitString(value, '*');
                    // Fills the first of three empty dialog slots. When all three are taken, the
                    // entries are dropped.
                    for (int idx2 = 0; idx2 < 3; idx2++) {
                    	if (MainScreen.dialogData[idx2] == null) {
                    		MainScreen.dialogData[idx2] = new String[entries.length][2];
                    		MainScreen.dialogTexts2[idx2] = entries;
                    		
                    		for (int idx3 = 0; idx3 < entries.length; idx3++) {
                        		String[] dialogFields = GameUtil.splitString(entries[idx3], ':');
                    			MainScreen.dialogData[idx2][idx3][0] = dialogFields[0];
                    			MainScreen.dialogData[idx2][idx3][1] = dialogFields[1];
                        		// A '|' inside the text is turned into a space. Each entry needs a
                        		// ':' or reading the second field fails.
                        		MainScreen.dialogData[idx2][idx3][1] = MainScreen.dialogData[idx2][idx3][1].replace('|', ' ');

                        	}
                    		break;
                    	}
                    }
                }
            } else if (key.equals("e")) {
                if (MainScreen.dialogData != null) {
                	// Switches to screen 66 if at least one dialog slot is filled.
                	for (int idx2 = MainScreen.dialogData.length; --idx2 >= 0;) {
						if (MainScreen.dialogData[idx2] != null) {
                			MainScreen.nextScreen = 66;
                			break;
                		}
                	
                	}
				}
			}else if (key.equals("MO")) {
            	
            } else if (key.equals("P")) {
				for (int idx2 = 0; idx2 < 3; idx2++) {
                	// -1 marks a free cursor slot; a fourth P value is ignored.
                	if (MainScreen.cursorPositions[idx2] == -1) {
                		MainScreen.cursorPositions[idx2] = Integer.parseInt(value);
                		break;
                	}
                }
            } else if (key.equals("X")) {
				for (int idx2 = 0; idx2 < 3; idx2++) {
                	// 0 marks a free offset slot, so an offset value of 0 is stored but never
                	// counts as taken.
                	if (MainScreen.cursorOffsets[idx2] == 0) {
                		MainScreen.cursorOffsets[idx2] = Integer.parseInt(value);
                		break;
                	}
                }
            } else if (key.equals("EM")) {
            	
            } 
            
        }
    }

    public static void register(String name, SpriteSheet2 sprite, Hashtable table) {
        if (name != null && sprite != null && !table.containsKey(name))
            table.put(name, sprite);
    }

    /**
     * Halves with a floor of 1 for positive input. For example, 1 gives 1 and 5 gives 2, while 0
     * and negative values are halved as usual.
     */
    private static int halfAtLeastOne(int value) {
        int result = value / 2;
        if (value > 0 && result <= 0)
            result = 1;
        return result;
    }

    /**
     * Values over 32767 are held at 32700. Values below -32768 are not clamped and wrap when cast.
     */
    private static short parseShortCapped(String value) {
        int num = Integer.parseInt(value);
        if (num > 32767)
            return (short) 32700;
        return (short) num;
    }

    private static void startSession(){
    	final int count = reader.fieldCount();
        for (int idx1 = 2; idx1 < count; idx1++){
            String key;
           // Only the key is checked; the SID value is skipped unread.
           if((key = reader.getField(idx1++)).equals("SID")){
			MainScreen.isMapLoaded = true;
			GameManager.resetLevel();
			GameScreen.applyGameSettings();
			GameManager.prepareMap();
			
			GameManager.gameState = 2;
			GameManager.rebuildMap();
			GameManager.setMenuMode(1);
			try{
				// Blocks the calling thread for one second between setting up the map and choosing
				// the server.
				Thread.sleep(1000);
			}catch(InterruptedException e){
			
			}
			GameScreen.selectedIndex = (byte)MainScreen.widgets[2].getValue();
			// The index from widget 2 must lie inside both address tables, or the lookup throws.
			NetworkClient.radioStatus = NetworkClient.pendingUrls[GameScreen.selectedIndex];
			NetworkClient.networkStatus = NetworkClient.fallbackAddresses[GameScreen.selectedIndex];
			GameScreen.enterGame();
			GameManager.pendingClose = false;	
            GameManager.awaitingReply = false;
		}			
            
        }
}
}
