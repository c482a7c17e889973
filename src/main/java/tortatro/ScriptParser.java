package tortatro;

import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Image;
import java.io.IOException;

// Parses the fields of incoming server messages and applies them to the game state.
public final class ScriptParser 
{
	static Hashtable cache = new Hashtable( 16 );
	
	private static byte pendingMode;
	static byte sequence;
	
	private static StringBuffer commandBuffer = new StringBuffer();
	private static StringBuffer inputBuffer = new StringBuffer();
	private static StringBuffer auxBuffer = new StringBuffer();
	static StringBuffer alert = new StringBuffer();
		
	static StringBuffer notice = new StringBuffer();
	
	static MessageBuilder reader = new MessageBuilder();
	
	public static String[] choiceTexts;
	public static String[] names;
	public static String[] captions;
	public static String[] choiceArgs;
	public static String[] extraParams;
	public static String[][] conditionTokens;
	public static int choiceCursor;
	public static int[] conditionTypes;
	public static Hashtable entriesByKey = new Hashtable( 16 );
	public static boolean[] flags;
	public static Hashtable pendingCommands;
	
	private static int limit = 15;
	
	public static String[] damageValues = new String[ 10 ];
	public static String[] damageMax = new String[ 10 ];
	public static int[] damageY = new int[ 10 ];
	public static String[] damageLabels = new String[ 10 ];
	private static Ability pendingUnit = null;
	static String[] pageTexts = null;
	static String[] pendingValues = null;
	static String[] labelsAlt = null;
	static String[] names2 = null;
	
	public static String lastMessage = null;
	static int[] npcList;
	public static Vector changedIndices = new Vector( 40 );
	
	private static String[] items = null;
	
	public static Vector events = new Vector( 4 );
	
	private static StringBuffer buffer = new StringBuffer();
	private static StringBuffer optionCodes = new StringBuffer();	
	
	private static String location = null;
	private static String message = null;
	private static String[] categoryNames = { "Рейтинг", "Пол", "Лагерь", "Профи", "Клан", "Мастер", "Спутник", "Сила Атаки", "Анти-вирус", "Предупреждение" };

	/**
	 * Dispatches one parsed server message on its type in field 1. Fields from index 2 on are
	 * key/value pairs read two at a time. Any exception from a parse or a lookup is caught below,
	 * so one malformed message cannot escape this method.
	 */
	static void processCommand() 
	{
        try 
        {
            // Field 1 holds the message type
            switch( Integer.parseInt( reader.getField( 1 ) ) )
            {
                case 4:
                	{
                    	int count = reader.fieldCount();
                    	
                    	String command;
                    	
                    	String[] files;
                    	
                    	// The last field is either "ALL", which clears every record store, or a
                    	// '|'-separated list of store names to delete one by one.
                    	if( ( command = reader.getField( count - 1 ) ).equals( "ALL" ) ) 
                    	{
                        	GameUtil.clearRecordStores( true );
                        	
                        	// This break leaves the switch rather than returning. Nothing follows
                        	// the switch, so the effect is the same as a return.
                        	break;
                        }
                    	
                    	for( int i = ( files = GameUtil.splitString( command, '|' ) ).length - 1; i >= 0; i-- ) 
                    	{
		        			GameUtil.deleteRecordStore( files[ i ] );
		        		}
                    	
                    	return;
                	}
                case 5: 
                	{
                    	int count = reader.fieldCount();
                    	
                        // The key is read through i++ and the loop's own i++ then skips past the
                        // value, so each pass consumes exactly one key/value pair.
                        for( int i = 2; i < count; i++ ) 
                        {
                        	String code;
                        	
                            // Keys that are not listed here are skipped without any effect.
                            if( ( code = reader.getField( i++ ) ).equals( "CMD" ) )
                            {
                            	GameManager.serverTarget = reader.getField( i );
                            }
                        	else if( code.equals( "N0" ) ) 
                        	{
		        				// N0, N1 and N2 differ only in the form id passed to showForm,
		        				// which is 11, 12 and 13 in that order.
		        				GameMidlet.showForm( ( byte ) 11, GameUtil.splitString( reader.getField( i ), '|' ) );
		        			}
                        	else if( code.equals( "N1" ) ) 
                        	{
		        				GameMidlet.showForm( ( byte ) 12, GameUtil.splitString( reader.getField( i ), '|' ) );
		        			}
                        	else if( code.equals( "N2" ) ) 
                        	{
		        				GameMidlet.showForm( ( byte ) 13, GameUtil.splitString( reader.getField( i ), '|' ) );
		        			}
                            else if( code.equals( "NC" ) )
                            {
                            	GameManager.skillLevels = GameUtil.parseByteArray( reader.getField( i ), '|' );
                            }
                        }
                        return;
                    }
                case 6:
                case 7:
                case 15:
                case 66:
                case 67:
                case 69:
                case 76:
                case 78:
                case 80:
                	// These message types are accepted on purpose and ignored.
                	return;
                case 8:
                	{
                    	int count = reader.fieldCount();
                    	
                    	String code1;
                    	String code2;
                    	
                    	// Each pass reads a key and its value. An odd field count makes the last
                    	// getField read past the end, and the catch below handles that.
                    	for( int i = 2; i < count; ) 
	                    {
	                    	code1 = reader.getField( i++ );
	                    	code2 = reader.getField( i++ );
	                    	
	                    	// "NA" has to arrive before the other keys. It abandons the whole
	                    	// message when no clan is shown or when the name differs, so updates
	                    	// for a clan that is not displayed are dropped.
	                    	if( code1.equals( "NA" ) ) 
	                    	{
			            		if( MainScreen.currentClan == null ) 
			            		{
			            			return;
			            		}
			            		if( !code2.equals( MainScreen.currentClan.text4 ) ) 
			            		{
			            			return;
			            		}
			    			}
	                    	else if( code1.equals( "LV" ) ) 
	                    	{
		        				// Every key except NA dereferences currentClan without a null
		        				// check, so these keys rely on NA having been seen first.
		        				MainScreen.currentClan.id = Integer.parseInt( code2 );
		        			}
	                    	else if( code1.equals( "PL" ) ) 
	                    	{
		        				// "PL" is ignored
		        			}
	                    	else if( code1.equals( "SX" ) ) 
	                    	{
		        				MainScreen.currentClan.title = code2;
		        			}
	                    	else if( code1.equals( "RA" ) ) 
	                    	{
		        				MainScreen.currentClan.subtitle = code2;
		        			}
	                    	else if( code1.equals( "CL" ) ) 
	                    	{
		        				MainScreen.currentClan.rarity = ( byte ) Integer.parseInt( code2 );
		        			}
	                    	else if( code1.equals( "BP" ) ) 
	                    	{
		        				MainScreen.currentClan.text1 = code2;
		        			}
	                    	else if( code1.equals( "SF" ) ) 
	                    	{
	                    		MainScreen.currentClan.text2 = code2;
		        			}
	                    	else if( code1.equals( "WF" ) ) 
	                    	{
	                    		MainScreen.currentClan.text3 = code2;
		        			}
	                    	else if( code1.equals( "AT" ) ) 
	                    	{
	                    		MainScreen.currentClan.level = Integer.parseInt( code2 );
		        			}
	                    	else if( code1.equals( "DF" ) ) 
	                    	{
	                    		MainScreen.currentClan.count = Integer.parseInt( code2 );
		        			}
	                    	else if( code1.equals( "MF" ) ) 
	                    	{
	                    		MainScreen.currentClan.cost = Integer.parseInt( code2 );
		        			}
	                    	else if( code1.equals( "AR" ) ) 
	                    	{
	                    		String[] fields;
	                    		if( ( fields = GameUtil.splitString( code2, '_' ) ) != null )
								{
		                    		StringBuffer data = new StringBuffer();
		                    		for( int j = 0; j < fields.length; j++ ) 
		                    		{
		                    			String[] parts = GameUtil.splitString( fields[ j ], '|' );
		                    			byte slot = ( byte ) Integer.parseInt( parts[ 0 ] );
		                    			int category = Integer.parseInt( parts[ 1 ] );
		                    			String[] meta = { "2:" + parts[ 2 ] };
		                    			int price = Integer.parseInt( parts[ 3 ] );
		                    			String icon = parts[ 4 ];
		                    			int requirement = 0;
		                    			if( parts.length >= 6 ) 
		                    			{
		                    				requirement = Integer.parseInt( parts[ 5 ] );
		                    			}
		                    			// Slot 11 gets an item but adds no price, so the slots
		                    			// array only covers the other slots. Prices keep the order
		                    			// in which the records arrived.
		                    			if( slot != 11 ) 
		                    			{
		                    				data.append( price ).append( "|" );
		                    			}
		                    			MainScreen.currentClan.items[ slot ] = new Ability( slot, 1, meta, icon, slot, category, 1, requirement );
		                    		}
		                    		// The final '|' is stripped before parsing, so "50|70|"
		                    		// becomes "50|70". When no price was appended, the existing
		                    		// slots array is left untouched.
		                    		if( data.length() > 1 ) 
		                    		{
		                    			data.deleteCharAt( data.length() - 1 );
		                    			MainScreen.currentClan.slots = GameUtil.parseIntArray( data.toString(), '|' );
		                    		}
								}
	                    	}
	                    }
                    	// The title value "Муж" picks the male image set. Any other value,
                    	// including an empty one, loads the female set.
                    	boolean isMale = MainScreen.currentClan.title.equals( "Муж" );
                    	loadImageSet( MainScreen.currentClan.player, isMale, MainScreen.currentClan.rarity, MainScreen.currentClan.slots );
                    	
                    	showStats();
                    	MainScreen.applyCommand( -4 );
                    	MainScreen.stopWaiting();
                    	return;
                	}
                case 9:
                    startSession();
                    return;
                case 14:
                	parseEntries();
                	return;
                case 16:
                    applyProfileUpdate();
                    return;
                // For types 17, 34 and 62 the handler runs only when gameState is not 2. In state
                // 2 these messages are dropped through the break.
                case 17:
                    if( GameManager.gameState != 2 ) 
                    {
                    	applyObjectRecords();
                    	return;
		        	}
                    break;
                case 18:
                	loadData();
                	return;
                case 20:
                	parseScript();
                	return;
                case 28:
                	loadLevel();
                	return;
                case 29:
                	parseStateLines();
                	return;
                case 30:
                    loadStages();
                    return;
                case 34:
                    if( GameManager.gameState != 2 )
                    {
                    	loadUnits();
                    	return;
		        	}
                    break;
                case 35:
                    loadUnits();
                    return;
                case 37:
                    applyStateRecords();
                    return;
                case 40:
                	applyUnitRecords();
                	return;
                case 41:
                	buildMenuEntries();
                	return;
                case 43:
                	applyUnitUpdates();
                	return;
                case 44:
                	// This case reads fields 2 and 3 and compares a flag, but the results are
                	// never used, so it has no effect on state.
                	if( 2 < reader.fieldCount() ) 
                	{
                		String flag = reader.getField( 2 );
                		reader.getField( 3 );
                		flag.equals( "I" );
		        	}
                	return;
                case 60:
                    // Replies to the server with the player's current sprite coordinates.
                    GameManager.sendCommand( "mv", String.valueOf( GameManager.playerSprite.getX() ), String.valueOf( GameManager.playerSprite.getY() ), null, null );
                    return;
                case 62:
                    if( GameManager.gameState != 2 )
                    {
                    	applyUnitCommands();
                    	return;
		        	}
                    break;
                case 63:
                	processCommands();
                	return;
                case 65:
                    MainScreen.stopWaiting();
                    GameManager.resetCache();
                    return;
                case 77:
                	handleAdCommand();
                	return;
                case 79:
                	processCommands2();
                	return;
                case 81:
                    dispatchMessage();
                    return;
                case 82:
                    loadSlots();
                    return;
                case 83:
                	applySystemRecords();
                	return;
                case 84:
                	updateBuildQueue();
                	return;
                case 85:
                	applyBattleResult();
                	return;
                case 98:
                	applyStateRecords2();
                	return;
                case 99:
                	loadHelpText();
                	return;
                case 100:
                	setBattleFlags();
                	return;
                // Uses break instead of return, with the same effect, since nothing follows the
                // switch.
                case 101:
                	clearPendingState();
                	break;
                default:
                	break;
            }
        } catch( Exception ex ) {
            // Both buffers are emptied after a failed parse, so leftover partial input cannot be
            // mixed into the next message.
            commandBuffer.setLength( 0 );
            inputBuffer.setLength( 0 );
            MenuForm.logException( "Ошибка,разбора!", ex );
        }
    }
	
	/**
	 * Reads key "E" as the game speed as a byte, then always turns on the timer, asks for a redraw
	 * and turns sound off, whether or not "E" was present.
	 */
	private static void setBattleFlags() 
	{
		int count = reader.fieldCount();
    	
    	for( int i = 2; i < count; i++ ) 
    	{
        	String key = reader.getField( i++ );
        	String data = reader.getField( i );
        	if( key.equals( "E" ) ) 
        	{
        		GameManager.exitMode = Byte.parseByte( data );
		    }
        }
		
		GameManager.countdownActive = true;
		GameManager.exitFlag = true;
		
		// Sound is turned off on every call to this handler.
		GameManager.soundOn = false;
	}
	
	/**
	 * Clears the confirmation flag only when the id in "E" matches the player's current target.
	 * Other ids change nothing.
	 */
	private static void clearPendingState() 
	{
		int count = reader.fieldCount();
    	
    	for( int i = 2; i < count; i++ ) 
    	{
        	String key = reader.getField( i++ );
        	String data = reader.getField( i );
        	if( key.equals( "E" ) ) 
        	{
		    	int id = Integer.parseInt( data );
		    	if( GameManager.playerSprite.target != null && GameManager.playerSprite.target.unitId == id )
		    	{
		    		MainScreen.isConfirmed = false;
		    	}
		    }
        }
	}
	
	/**
	 * Applies one effect to one unit. ID, BH, NA, IC and SE are gathered, and the effect is added
	 * at the end only if BH resolved to a unit.
	 */
	private static void applyBattleResult() 
	{
		int id = -1;
        Actor unit = null;
        String name = null;
        short icon = -1;
        int slot = -1;
        byte effectLevel = -1;
        
        int fieldTotal = reader.fieldCount();
        for( int i = 2; i < fieldTotal; i++ ) 
        {
            String key = reader.getField( i++ );
            String value = reader.getField( i );

            if( key.equals( "ID" ) ) 
            {
                id = Integer.parseInt( value );
                // A negative ID makes the whole message a no-op.
                if( id < 0 ) 
                {
		        	return;
		        }
            }
            else if( key.equals( "BH" ) )  
            {
                // Target id followed by the group it belongs to
                int[] hitBox = GameUtil.parseIntArray( value, '|' );
                Actor found = null;
                if( hitBox != null && hitBox.length >= 2 )
                {
		        	// The player's own id wins before the group is checked. Groups 1 to 6 map to
		        	// mapNpcs, mapUnits, mapMonsters, mapMobs, auxMobs and auxSprites.
		        	if( hitBox[ 0 ] == GameManager.playerSprite.unitId ) 
		        	{
		        		found = GameManager.playerSprite;
		        	} 
		        	else if( hitBox[ 1 ] == 1 && GameManager.mapNpcs != null ) 
		        	{
		        		// Only live units match: ready with hp above 0, or not dead for towers.
		        		// Each array is scanned from the end and the first match is taken.
		        		for( int j = GameManager.mapNpcs.length - 1; j >= 0; j-- ) 
		        		{
					        if( GameManager.mapNpcs[ j ] != null &&
					        	GameManager.mapNpcs[ j ].isReady && 
					            GameManager.mapNpcs[ j ].currentHp > 0 && 
					            GameManager.mapNpcs[ j ].unitId == hitBox[ 0 ] ) 
					        {
					        	found = GameManager.mapNpcs[ j ];
					        	break;
		        			}
		        		}
		        	}
		        	else if( hitBox[ 1 ] == 2 && GameManager.mapUnits != null ) 
		        	{
		        		for( int j = GameManager.mapUnits.length - 1; j >= 0; j-- ) 
		        		{
					        if( GameManager.mapUnits[ j ] != null && 
					            !GameManager.mapUnits[ j ].isBusy() &&
					            GameManager.mapUnits[ j ].unitId == hitBox[ 0 ] ) 
					        {
					        	found = GameManager.mapUnits[ j ];
					        	break;
		        			}
		        		}
		        	}
		        	else if( hitBox[ 1 ] == 3 && GameManager.mapMonsters != null ) 
		        	{
		        		for( int j = GameManager.mapMonsters.length - 1; j >= 0; j-- ) 
		        		{
					        if( GameManager.mapMonsters[ j ] != null &&
					            GameManager.mapMonsters[ j ].isReady &&
					            GameManager.mapMonsters[ j ].currentHp > 0 && 
					            GameManager.mapMonsters[ j ].unitId == hitBox[ 0 ] ) 
					        {
					        	found = GameManager.mapMonsters[ j ];
					        	break;
		        			}
		        		}
		        	}
		        	else if( hitBox[ 1 ] == 4 && GameManager.mapMobs != null ) 
		        	{
		        		for( int j = GameManager.mapMobs.length - 1; j >= 0; j-- ) 
		        		{
					        if( GameManager.mapMobs[ j ] != null &&
					            GameManager.mapMobs[ j ].isReady && 
					            GameManager.mapMobs[ j ].currentHp > 0 && 
					            GameManager.mapMobs[ j ].unitId == hitBox[ 0 ] ) 
					        {
					        	found = GameManager.mapMobs[ j ];
					        	break;
		        			}
		        		}
		        	}
		        	else if( hitBox[ 1 ] == 5 && GameManager.auxMobs != null ) 
		        	{
		        		for( int j = GameManager.auxMobs.length - 1; j >= 0; j-- ) 
		        		{
					        if( GameManager.auxMobs[ j ] != null && 
					            GameManager.auxMobs[ j ].isReady &&
					            GameManager.auxMobs[ j ].currentHp > 0 && 
					            GameManager.auxMobs[ j ].unitId == hitBox[ 0 ] ) 
					        {
					        	found = GameManager.auxMobs[ j ];
					        	break;
		        			}
		        		}
		        	}
		        	else if( hitBox[ 1 ] == 6 && GameManager.auxSprites != null ) 
		        	{
		        		for( int j = GameManager.auxSprites.length - 1; j >= 0; j-- ) 
		        		{
					        if( GameManager.auxSprites[ j ] != null && 
					            GameManager.auxSprites[ j ].isReady &&
					            GameManager.auxSprites[ j ].currentHp > 0 && 
					            GameManager.auxSprites[ j ].unitId == hitBox[ 0 ] ) 
					        {
					        	found = GameManager.auxSprites[ j ];
					        	break;
		        			}
		        		}
		        	}
		        }
                unit = found;
		        // A BH value that matches no unit, or is malformed, drops the whole message,
		        // including any keys that follow.
		        if( unit == null )
                {
		        	return;
		        }
            }
            else if( key.equals( "NA" ) ) 
            {
                name = new String( value );
            }
            else if( key.equals( "IC" ) ) 
            {
                icon = Short.parseShort( value );
            }
            else if( key.equals( "SE" ) ) 
            {
                int[] parts = GameUtil.parseIntArray( value, '|' );
                slot = parts[ 0 ];
                if( parts.length > 1 ) 
                {
		        	effectLevel = ( byte ) parts[ 1 ];
		        }
            }
            else if( key.equals( "RT" ) ) 
            {
                // RT updates the effect right away, so it works only when BH came earlier in the
                // field order.
                if( unit != null && value != null && !value.equals( "" ) && !value.equals( "-1" ) ) 
                { 
		          	unit.hasEffect( id, Integer.parseInt( value ), ( short ) effectLevel );
                    // With two columns, the info lines are rebuilt and the line after the one
                    // containing "Душа" is copied into craftLabels[6]. If that label is the last
                    // line, j + 1 runs out of range and the outer catch handles it.
                    if( MainScreen.columnCount == 2 ) 
                    {
                    	MainScreen.loadInfoLines( MainScreen.columnCount );
                    	if( MainScreen.widgets[ 27 ] != null ) 
                    	{
                    		MainScreen.widgets[ 27 ].setLines( MainScreen.actionLabels );
                    	}
                    	for( int j = 0; j < MainScreen.actionLabels.length; j++ ) {
                    		if( MainScreen.actionLabels[ j ].indexOf( "Душа" ) != -1 ) 
                    		{
                    			MainScreen.craftLabels[ 6 ] = MainScreen.actionLabels[ j + 1 ];
                    			MainScreen.craftReady = true;
                    			break;
                    		}
                    	}
                    }
                }
            }
            else if( key.equals( "BD" ) && unit != null )  
            {
                unit.removeEffectById( id );
                return;
            }
        }
        if( unit != null ) unit.addEffect( id, slot, effectLevel, name, icon );
	}
	
	/**
	 * Gathers position and item fields, and Z then creates or extends a trigger from them. Z
	 * therefore has to come after ID, XY, N1, A, M, O, P, N and X, or the parse fails.
	 */
	private static void updateBuildQueue() 
	{
		String id = null;
		int x = 0;
        int y = 0;
        
		int fieldTotal = reader.fieldCount();
        String bonusX = null;
        int number = 0;
        String code1 = null;
        int posValue = 0;
        String meta = null;
        String owner = null;
        String attr = null;
        
        for( int i = 2; i < fieldTotal; i++ ) 
        {
            String key = reader.getField( i++ );
            String value = reader.getField( i );
            
            if( key.equals( "ID" ) ) 
            {
                id = value;
            }
            else if( key.equals( "XY" ) ) 
            {
                String[] fields = GameUtil.splitString( value, '_' );
                x = Integer.parseInt( fields[ 0 ] );
                y = Integer.parseInt( fields[ 1 ] );
            }
            else if( key.equals( "D" ) )
            {
            	// Removes the item named by the value from the current trigger and closes the gap.
            	// When the trigger becomes empty, the trigger itself is removed and the screen is
            	// reset.
            	if( GameManager.playerSlots[ GameManager.selectedSlot ] != null )
	        	{
		        	int count = MainScreen.countNonNull( GameManager.playerSlots[ GameManager.selectedSlot ].items );
		        	for( int j = 0; j < count; j++ )
		        	{
		                if( GameManager.playerSlots[ GameManager.selectedSlot ].items[ j ].label.equals( value ) )
		                {
		                	GameManager.playerSlots[ GameManager.selectedSlot ].items[ j ] = null;
		                    GameUtil.compactObjects( GameManager.playerSlots[ GameManager.selectedSlot ].items );
		                	
		                    // The cursor is pulled back when it pointed at or near the end of the
		                    // old list, so it stays within the shortened one. For example, with
		                    // count 5 a cursor of 3 or more becomes one less.
		                    if( MainScreen.cursor > 0 && MainScreen.cursor >= ( count - 2 ) )
		                    {
		                    	MainScreen.cursor--;
		                    }
		                	if( GameManager.playerSlots[ GameManager.selectedSlot ].items[ 0 ] == null )
		                	{
		                		GameManager.playerSlots[ GameManager.selectedSlot ] = null;
		                        GameUtil.compactObjects( GameManager.playerSlots );
		                	    MainScreen.reset();
		                	}
		                    break;
		                }
		        	}
	        	}
            }
            else if( !key.equals( "F" ) ) 
            {
                if( key.equals( "R" ) ) 
                {
                    // Matches each item of the current trigger against the requested names and
                    // fills selectedItems in trigger order. Names with no match leave null entries
                    // at the end.
                    GameManager.playerNames = GameUtil.splitString( value, '|' );
                    GameManager.playerList = new Ability[ GameManager.playerNames.length ];
                    int count = MainScreen.countNonNull( GameManager.playerSlots[ GameManager.selectedSlot ].items );
                	for( int j = 0; j < count; j++ )
                	{
                        for( int k = 0; k < GameManager.playerNames.length; k++ )
                        {
	                        if( GameManager.playerSlots[ GameManager.selectedSlot ].items[ j ].label.equals( GameManager.playerNames[ k ] ) )
	                        {
	                            for( int l = 0; l < GameManager.playerList.length; l++ )
		                        {
		                        	if( GameManager.playerList[ l ] == null )
		                            {
		                            	GameManager.playerList[ l ] = GameManager.playerSlots[ GameManager.selectedSlot ].items[ j ];
			                            break;
			                        }
		                        }
	                        	break;
	                        }
                        }
                	}
                	
                	MainScreen.widgets[ 9 ].setText( null );
                    MainScreen.widgets[ 9 ].setHeight( 30 );
                    
                    MainScreen.widgets[ 21 ].setText( "Спрос" );
                    MainScreen.widgets[ 22 ].setText( "Сдаваться" );

                    // The two buttons sit under widget 9: the first 5 px from its left edge, the
                    // second 5 px from its right edge.
                    MainScreen.widgets[ 21 ].setPosition(
                    		MainScreen.widgets[ 9 ].left + 5,
                    		MainScreen.widgets[ 9 ].top + MainScreen.widgets[ 9 ].getHeight() );

                    MainScreen.widgets[ 22 ].setPosition(
                    		MainScreen.widgets[ 9 ].left + MainScreen.widgets[ 9 ].getWidth() - MainScreen.widgets[ 22 ].getWidth() - 5,
                    		MainScreen.widgets[ 9 ].top + MainScreen.widgets[ 9 ].getHeight() );

                    GameManager.menuOpen = true;
                    MainScreen.mode = -31;
                	MainScreen.cellMenuMode = 22;
                }
                else if( key.equals( "X" ) ) 
                {
                	bonusX = value;
                }
                else if( key.equals( "N" ) ) 
                {
                    number = Integer.parseInt( value );
                }
                else if( key.equals( "N1" ) ) 
                {
                    code1 = value;
                }
                else if( key.equals( "P" ) ) 
                {
                    posValue = Integer.parseInt( value );
                }
                else if( key.equals( "M" ) ) 
                {
                    meta = value;
                }
                else if( key.equals( "O" ) ) 
                {
                    owner = value;
                }
                else if( key.equals( "A" ) ) 
                {
                	attr = value;
                }
	            else if( key.equals( "Z" ) ) 
                {
                    // "1" creates a new trigger holding the item, "2" adds the item to the trigger with this id
                    if( value.equals( "1" ) ) 
         			{
                    	// The new trigger takes the first free slot, and its item goes into the
                    	// trigger's first free item slot. When every trigger slot is taken,
                    	// nothing is created.
                    	for( int j = 0; j < GameManager.playerSlots.length; j++ ) 
	                	{
	                		if( GameManager.playerSlots[ j ] == null )
	                		{
	                			GameManager.playerSlots[ j ] = new CollisionTrigger(
	                				x,
	                				y,
	                				id,
	                				GameManager.uiSprite3
	                			);
	                			
	                			for( int k = 0; k < GameManager.playerSlots[ j ].items.length; k++ ) 
	                        	{
		                			if( GameManager.playerSlots[ j ].items[ k ] == null ) 
		                			{
		                				GameManager.playerSlots[ j ].items[ k ] = new Ability(
		                					Integer.parseInt( code1 ),
		                            		Integer.parseInt( attr ),
		                            		GameUtil.splitString( meta, '*' ),
		                            		owner,
		                            		Integer.parseInt( code1 ),
		                            		posValue,
		                            		number,
		                            		Integer.parseInt( bonusX )
		                				);
		                				break;
			                		}
	                			}
	                			break;
	                		}
	                	}
		             }
                	else if( value.equals( "2" ) )
                	{
                		// Only the leading non-null triggers are scanned, which assumes the
                		// triggers array is compact. Every trigger with this label gets a copy of
                		// the item.
                		int count = MainScreen.countNonNull( GameManager.playerSlots );
	                	for( int j = 0; j < count; j++ ) 
	                	{
	                		if( GameManager.playerSlots[ j ].label.equals( id ) ) 
	                		{
	                			for( int k = 0; k < GameManager.playerSlots[ j ].items.length; k++ ) 
	                        	{
	                				if( GameManager.playerSlots[ j ].items[ k ] == null ) 
	                            	{
	                            		GameManager.playerSlots[ j ].items[ k ] = new Ability(
	                            			Integer.parseInt( code1 ),
	                            			Integer.parseInt( attr ),
		                            		GameUtil.splitString( meta, '*' ),
		                            		owner,
		                            		Integer.parseInt( code1 ),
		                            		posValue,
		                            		number,
		                            		Integer.parseInt( bonusX )
	                            		);
	                            		break;
	                            	}
	                        	}
	                		}
	                	}
                	}
                }
            }
        }
		MainScreen.stopWaiting();
	}
	
	/**
	 * Values shorter than 11 characters are ignored. Every '(' is turned into '=' before the value
	 * is used.
	 */
	private static void handleAdCommand() 
	{
		int fieldTotal = reader.fieldCount();
    	
    	String text;
    	
    	for( int i = 2; i < fieldTotal; i++ ) 
    	{
        	String key = reader.getField( i++ );
        	if( ( text = reader.getField( i ).replace( '(', '=' ) ).length() > 10 ) 
        	{
        		if( key.equals( "SETUP" ) ) 
        		{
	    			GameMidlet.instance.openUrl( text );
	    		}
	    		else if( key.equals( "HELP" ) ) 
	    		{
        			GameMidlet.instance.openUrlAndResume( text );
	    		}
	    		else if( key.equals( "WAP" ) ) 
	    		{
		        	GameUtil.saveRecord( "AD", text.getBytes() );
	    		}
        	}
        }
	}
	
	private static void applyStateRecords2() 
	{
		int fieldTotal = reader.fieldCount();
    	
    	for( int i = 2; i < fieldTotal; i++ ) 
    	{
        	String key = reader.getField( i++ );
        	String value = reader.getField( i );
        	if( key.equals( "CP" ) ) 
        	{
        		GameScreen.userName = value;
        		GameScreen.saveUserRecord();
        	}
        }
	}
	
	/**
	 * SP=1 switches to the ride-skill table, and SP has to come before ID to take effect. Keys
	 * after ID change the entry found or created for that id, and a missing entry ends the message
	 * early.
	 */
	private static void applyProfileUpdate() 
	{
		int fieldTotal = reader.fieldCount();
        
        int spFlag = 0;
        ObjectLayout entry = null;
        
        String key;
        String value;
        
        for( int i = 2; i < fieldTotal; i++ ) 
        {
            key = reader.getField( i++ );
            value = reader.getField( i );
            if( key.equals( "SP" ) ) 
            {
                if( Integer.parseInt( value ) == 1 ) 
                {
		        	spFlag = 1;
		        }
            }
            else if( key.equals( "ID" ) ) 
            {
                int id = Integer.parseInt( value );
                if( spFlag != 0 )
                {
                	int slot;
                	if( ( slot = Player.findRideSlot( id ) ) == -1 ) 
                	{
                        if( ( entry = Player.allocRideSkill() ) == null )
                        {
		        			return;
		        		}
                        entry.count = id;
                        entry.data = SpriteTables.getEntry( id );
                        // The description starts as "title|". T1, MP, AH and LV each append their
                        // own "label:value|" part, so the text follows the order in which the keys
                        // arrive.
                        entry.data.description = new StringBuffer().append( entry.data.title ).append( "|" ).toString();
                        // This null check comes after the line above already dereferenced data, so
                        // a missing table entry fails on that line before the check is reached.
                        if( entry.data != null )
                        {
		        			entry.data.id = id;
		        		}
                	}
                }
                else
                {
                	entry = findBonusById( id );
                }
                if( entry == null )
        		{
	        		return;
	        	}
            }
            else if( key.equals( "N" ) )
            {
                if( entry != null && entry.data != null ) 
                {
		        	entry.data.title = value;
		        	entry.data.description = new StringBuffer().append( value ).append( "|" ).toString();
		        }
            }
            else if( key.equals( "T1" ) ) 
            {
                if( entry != null && entry.data != null ) 
                {
		        	entry.data.price = Integer.parseInt( value );
		        	entry.data.description = new StringBuffer( entry.data.description )
		        			.append( "Время охлаждения:" )
		        			.append( Integer.parseInt( value ) / 1000 )
		        			.append( "Сек|" )
		        			.toString();
		        }
            }
            else if( key.equals( "T2" ) ) 
            {
                if( entry != null && entry.data != null ) 
                {
		        	entry.data.cost = Integer.parseInt( value );
		        }
            }
            else if( key.equals( "MP" ) ) 
            {
            	if( entry == null ) 
            	{
    	        	return;
    	        }
				entry.info.count = ( short ) Integer.parseInt( value );
				if( entry.data != null )
				{
					entry.data.description = new StringBuffer( entry.data.description )
							.append( "Потребление магии:" )
							.append( value )
							.append( "|" )
							.toString();
				}
			}
            else if( key.equals( "AH" ) )
            {
                if( entry != null && entry.data != null )
                {
		        	entry.data.score = Integer.parseInt( value );
		        	entry.data.description = new StringBuffer( entry.data.description )
		        			.append( "Травмы:" )
		        			.append( value )
		        			.append( "|" )
		        			.toString();
                }
            }
            else if( key.equals( "LV" ) ) 
            {
            	if( entry == null ) 
            	{
    	        	return;
    	        }
				entry.info.kind = ( byte ) Integer.parseInt( value );
				if( entry.data != null )
				{
					entry.data.description = new StringBuffer( entry.data.description )
							.append( "Уров:" )
							.append( value )
							.append( "|" )
							.toString();
				}
			}
            else if( key.equals( "DS" ) ) 
            {
            	if( entry == null ) 
            	{
    	        	return;
    	        }

				entry.info.label = new String( value );
            }
            else if( key.equals( "LN" ) ) 
            {
            	GameUtil.parseIntArray( value, '|' );
            	if( entry == null ) 
            	{
    	        	return;
    	        }
            }
            else if( key.equals( "CC" ) )
            {
            	if( entry == null )
            	{
            		return;
            	}
            	
                // Restart the cooldown of the matching slot with the remaining time
                for( int j = 0; j < GameManager.playerSprite.slotRecords.length; j++ )
   				{
   					int parsed;
					if( ( parsed = Integer.parseInt( value ) ) > 0 && 
						GameManager.playerSprite.slotRecords != null &&
						GameManager.playerSprite.slotRecords[ j ] != null &&
	        			GameManager.playerSprite.slotRecords[ j ].count == entry.count ) 
					{
						GameManager.playerSprite.slotRecords[ j ].visible = true;
						int remaining = GameManager.playerSprite.slotRecords[ j ].data.price - Integer.parseInt( value );
						GameManager.playerSprite.slotRecords[ j ].timestamp = System.currentTimeMillis() - remaining;
					}
				}
            }
        }
        
        if( entry != null ) 
        {
        	if( spFlag == 0 && entry.data != null )
        	{
        		// Only non-ride entries are cached by their id.
        		SpriteTables.cache.put(
        			new Integer( entry.count ),
        			entry.data
        		);
        	}
    		// The "FE" request goes out once per session, after the first profile update that
    		// resolves an entry.
    		if( !GameManager.flagCn )
        	{
    			GameManager.sendCommand(
    				"FE",
    				"4",
    				"0",
    				null,
    				null
    			);
        		
        		GameManager.flagCn = true;
        	}
        }
	}


    // Reads the key/value fields of the current message (from field 2 on, in pairs)
    // and applies them to item slots, effects, the craft screen and quest progress.
    private static void parseEntries() {
        byte STATE = 0;

        int fields;
        int v_char;
        int m = 0;
        int gapeType = -1;
        short node = -1;
        String key;
        String value;
        String[] gap;
        String objName = null;
        int typea = -1;
        String msg = null;
        String amsg = null;
        String emsg = null;

        short dasd = -1;
        int dur = 0;


        String[] msg0 = null;
        String[] emsg0 = null;
        String gg1 = "-1";
        String gg2 = "-1";

        int f2 = -1;
        int amount = -1;
        int sync = 0;
        int p = 0;
        boolean ib = false;
        fields = reader.fieldCount();
        // Fields are read as key/value pairs starting at field 2: the key is taken at v_char and
        // the loop's own increment then skips past the value. With an odd number of trailing
        // fields, the last key has no value, and getField is asked for index fields.
        for (v_char = 2; v_char < fields; v_char++) {

            key = reader.getField(v_char++);
            value = reader.getField(v_char);

            if (key.equals("N")) {
                node = Short.parseShort(value);
            } else if (key.equals("N1")) {
                gg1 = value;
            } else if (key.equals("A")) {
                gg2 = value;
            } else if (key.equals("O")) {
                objName = value;
            } else if (key.equals("N2")) {
                // N2 arrives one-based and is stored zero-based. A value of 1 targets slot 0, and
                // a missing N2 stays at -1.
                f2 = (Integer.parseInt(value) - 1);
            } else if (key.equals("P")) {
                dasd = Short.parseShort(value);
            } else if (key.equals("M")) {
                msg = value;
            } else if (key.equals("X")) {
                amount = Integer.parseInt(value);
            } else if (key.equals("SR")) {
                sync = Integer.parseInt(value);
            } else if (key.equals("K")) {
                p = Integer.parseInt(value);
            } else if (key.equals("SL")) {
                m = Integer.parseInt(value);
            } else if (key.equals("ST")) {
                dur = Integer.parseInt(value);
            } else if (key.equals("BL")) {
                emsg0 = GameUtil.splitString(value, '|');
            } else if (key.equals("EST")) {
                msg0 = GameUtil.splitString(value, '|');
            } else if (key.equals("IB")) {
                ib = true;
            } else if (key.equals("M2")) {
                gap = GameUtil.splitString(value, '|');
                int textIndex = Integer.parseInt(gap[0]);
                if (gap.length > 1 && textIndex >= 0 && textIndex < GameManager.pendingNames.length) {
                    GameManager.pendingNames[textIndex] = gap[1];
                }
            } else if (key.equals("M1")) {
                gap = GameUtil.splitString(value, '*');
                MainScreen.currentSelectedItem().lines = gap;
                MainScreen.currentSelectedItem().parseLines(MainScreen.currentSelectedItem().lines);
                MainScreen.currentSelectedItem().count = amount;
                if (ib) {
                    MainScreen.currentSelectedItem().selected = ib;
                }
                return;

            } else if (key.equals("T")) {
                // Wire type codes are remapped to slot rows. 12 becomes 3, 22 stays 22 and any
                // other code has 16 subtracted, so 16 maps to row 0 and 20 maps to row 4
                // (effects). Unknown codes can come out negative, which addEntry rejects.
                typea = Byte.parseByte(value);
                if (typea == 12) {
                    typea = 3;
                } else if (typea == 22) {
                    typea = 22;
                } else {
                    typea -= 16;
                }
            } else if (key.equals("AA")) {
                amsg = value;
            } else if (key.equals("AB")) {
                emsg = value;
            } else if (key.equals("T0")) {
                // T0 uses the same remap as T but without the 22 case. It is only passed as the
                // type argument to findEntry and removeEntry when STATE is 4.
                gapeType = Byte.parseByte(value);
                if (gapeType == 12) {
                    gapeType = 3;
                } else {
                    gapeType -= 16;
                }
            } else if (key.equals("E")) {
                STATE = Byte.parseByte(value);
            } else if (key.equals("ZN")) {
                // ignored
            } else if (key.equals("NUM")) {
                Byte.parseByte(value);
            } else if (key.equals("ET")) {
                // ignored
            }
        }
        // This runs once every field has been read. It is not reached when M1 returns early.
        MainScreen.stopWaiting();
        // STATE 4 moves an entry between slot rows instead of adding one. It is handled before the
        // generic add/update path, so a message with E=4 never creates a new entry.
        if (STATE == 4) {
            if (typea == 3) {
                // Row 3 stores the entry at the index given by its own width. If no entry matches,
                // a copy of pendingUnit (the item saved by the last row-0 move) is put back into
                // its width slot.
                GameManager.itemSlots[typea][findEntry(objName, gapeType) != null ? findEntry(objName, gapeType).width : MainScreen.copyItem(pendingUnit).width] = findEntry(objName, gapeType) != null ? findEntry(objName, gapeType) : MainScreen.copyItem(pendingUnit);
                removeEntry(objName, gapeType);
            } else if (typea == 0) {
                if (gapeType == 4) {
                    removeEntry(objName, gapeType);
                } else if (findEntry(objName, gapeType) != null && f2 >= 0 && f2 < GameManager.itemSlots[typea].length) {
                    // The sprite image is swapped before the slot is overwritten, and the replaced
                    // item is kept in pendingUnit. A later row-3 move can then restore it.
                    loadItemImage(GameManager.playerSprite, findEntry(objName, gapeType).width);
                    pendingUnit = MainScreen.copyItem(GameManager.itemSlots[typea][f2]);
                    GameManager.itemSlots[typea][f2] = findEntry(objName, gapeType);
                    // priceMin records the slot the entry now sits in.
                    GameManager.itemSlots[typea][f2].priceMin = f2;
                    removeEntry(objName, gapeType);
                }
            }
        } else if (typea != -1) {
            // Types other than 4 and 22 go through addEntry when there is no STATE 4. STATE 2
            // means delete, except for row 3, where STATE 2 makes the message do nothing.
            if (typea == 5) {
                if (MainScreen.mode != -62) {
                    MainScreen.applyCommand(-62);
                }
                if (amsg != null) {
                    String[] gm = GameUtil.splitString(amsg, '*');

                    MainScreen.craftTitles = new String[gm.length];

                    System.arraycopy(gm, 0, MainScreen.craftTitles, 0, gm.length);
                    // Element 3 of the AA list must hold "current/max". For "3/10" this gives
                    // craftCounts {3, 10}. Fewer than four elements, or no slash, throws.
                    MainScreen.craftCounts[0] = Integer.parseInt(gm[3].substring(0, gm[3].indexOf("/")));
                    MainScreen.craftCounts[1] = Integer.parseInt(gm[3].substring(gm[3].indexOf("/") + 1));
                }
                if (emsg != null) {
                    // The literal "DE" clears the craft hints. Any other AB text becomes the hint
                    // list, placed after a fixed heading line.
                    if (!emsg.equals("DE")) {
                        String[] mm = GameUtil.splitString(emsg, '*');

                        MainScreen.craftHints = new String[mm.length + 1];
                        MainScreen.craftHints[0] = "Смешивание атрибутов:";
                        System.arraycopy(mm, 0, MainScreen.craftHints, 1, mm.length);
                        MainScreen.craftEnabled = true;
                    } else {
                        MainScreen.craftHints = null;
                        MainScreen.craftEnabled = false;
                    }
                } else {
                    MainScreen.craftEnabled = false;
                }
                MainScreen.widgets[4].setItems(MainScreen.craftTitles);
            } else if (typea == 3) {
                if (STATE != 2 && objName != null) {
                    String[] ss = GameUtil.splitString(msg, '*');
                    // Row 3 passes N1 as the preferred slot instead of N2. With no N1 the default
                    // "-1" makes addEntry take the first free slot.
                    int half = addEntry(typea, Integer.parseInt(gg1), Integer.parseInt(gg2), ss, objName, Integer.parseInt(gg1), dasd, node, amount, p, m, dur, sync, msg0, emsg0);
                    if (ib) {
                        GameManager.itemSlots[typea][half].selected = ib;
                    }
                }
            } else if (objName != null) {
                if (STATE == 2) {
                    removeEntry(objName, typea);
                } else {
                    String[] ss = GameUtil.splitString(msg, '*');
                    int half = -1;
                    // Effects (row 4) live in MainScreen.effectsA, not in itemSlots. A new effect
                    // takes the first null slot and its own index as position. If every slot is
                    // full, the effect is dropped without notice.
                    if (typea == 4) {
                        if (findEntry(objName, typea) == null) {
                            for (int uu = 0; uu < MainScreen.effectsA.length; uu++) {
                                if (MainScreen.effectsA[uu] == null) {
                                    MainScreen.effectsA[uu] = new Ability(Integer.parseInt(gg1), Integer.parseInt(gg2), ss, objName, uu, dasd, node, amount);
                                    if (ib) {
                                        MainScreen.effectsA[uu].selected = ib;
                                    }
                                    // This lookup finds the effect just stored, since it is
                                    // searched by the same label.
                                    if (findEntry(objName, typea).height == 1) {
                                        findEntry(objName, typea).index = p;
                                        findEntry(objName, typea).gold = sync;
                                        findEntry(objName, typea).extraLines = msg0;

                                    } else if ((findEntry(objName, typea).height == 2) || (findEntry(objName, typea).height == 3) || (findEntry(objName, typea).height == 10)) {

                                        findEntry(objName, typea).silver = m;
                                        findEntry(objName, typea).experience = dur;
                                        findEntry(objName, typea).descriptionLines = emsg0;

                                    }
                                    break;
                                }
                            }
                        } else {
                            // Passing -1 as position leaves the existing effect where it is while
                            // its data is refreshed.
                            findEntry(objName, typea).update(Integer.parseInt(gg1), Integer.parseInt(gg2), ss, objName, -1, dasd, node, amount);
                            if (ib) {
                                findEntry(objName, typea).selected = ib;
                            }
                            if (findEntry(objName, typea).height == 1) {
                                findEntry(objName, typea).index = p;
                                findEntry(objName, typea).gold = sync;
                                findEntry(objName, typea).extraLines = msg0;
                            } else if ((findEntry(objName, typea).height == 2) || (findEntry(objName, typea).height == 3) || (findEntry(objName, typea).height == 10)) {

                                findEntry(objName, typea).silver = m;
                                findEntry(objName, typea).experience = dur;
                                findEntry(objName, typea).descriptionLines = emsg0;
                            }
                        }
                        // Effects return before quest progress and the screen refresh below, so
                        // they never advance collection quests.
                        MainScreen.downloaded = true;
                        return;
                    } else {
                        // Type 22 only updates matching items of the shown player (currentClan), scanning a
                        // fixed 12 entries, and creates nothing. items holds 12
                        // elements.
                        if (typea == 22) {
                            if (MainScreen.currentClan != null) {
                                if (MainScreen.currentClan.items != null) {
                                    for (int uu = 0; uu < 12; uu++) {
                                        if (MainScreen.currentClan.items[uu] != null) {
                                            if (MainScreen.currentClan.items[uu].label.equals(objName)) {
                                                MainScreen.currentClan.items[uu].update(Integer.parseInt(gg1), Integer.parseInt(gg2), ss, objName, -1, dasd, node, amount);

                                            }
                                        }
                                    }
                                }
                            }
                            return;
                        }

                        half = addEntry(typea, Integer.parseInt(gg1), Integer.parseInt(gg2), ss, objName, f2, dasd, node, amount, p, m, dur, sync, msg0, emsg0);

                        if (ib) {
                            if (typea != -1) {
                                if (half != -1) {
                                    GameManager.itemSlots[typea][half].selected = ib;
                                }
                            }
                        }
                        // A failed add (-1) or an empty slot ends processing. This keeps the quest
                        // loop below from indexing itemSlots with -1.
                        if (half == -1) {
                            return;
                        }
                        if (GameManager.itemSlots[typea][half] == null) {
                            return;
                        }

                    }
                    // Update progress of collection quests that need this item.
                    int num = MainScreen.countNonNull(GameManager.items);
                    for (int uu = 0; uu < num; uu++) {
                        // Only quest kinds "2" and "3" count collected items. A quest matches on
                        // the first pair value of the item, and progress is recounted over the
                        // whole row rather than incremented.
                        if (GameManager.items[uu].category.equals("2") || GameManager.items[uu].category.equals("3")) {
                            if (GameManager.itemSlots[typea][half].pairs[0][1].equals(GameManager.items[uu].minLevel)) {
                                if (GameManager.items[uu].count < Integer.parseInt(GameManager.items[uu].maxLevel)) {
                                    GameManager.items[uu].count = MainScreen.sumItemCount(GameManager.items[uu].minLevel, typea);
                                    // Progress is clamped to target, so "12/10" is shown as
                                    // "10/10".
                                    if (GameManager.items[uu].count >= Integer.parseInt(GameManager.items[uu].maxLevel)) {
                                        GameManager.items[uu].count = Integer.parseInt(GameManager.items[uu].maxLevel);
                                    }
                                    GameManager.items[uu].status = new StringBuffer().append(String.valueOf(GameManager.items[uu].count)).append("/").append(GameManager.items[uu].maxLevel).toString();
                                    // A notification is queued in the first free of the 10 slots
                                    // with a value of 60. If all slots are taken, the update shows
                                    // no notification.
                                    for (int u0 = 0; u0 < damageValues.length; u0++) {
                                        if (damageValues[u0] == null) {
                                            damageValues[u0] = String.valueOf(GameManager.items[uu].count);
                                            damageMax[u0] = String.valueOf(GameManager.items[uu].maxLevel);
                                            damageLabels[u0] = GameManager.items[uu].minLevel;
                                            damageY[u0] = 60;
                                            break;
                                        }
                                    }
                                    if (GameManager.items[uu].count >= Integer.parseInt(GameManager.items[uu].maxLevel)) {
                                        GameManager.items[uu].status = "Завершён";
                                        if (GameManager.mapMobs != null) {
                                            int index = GameManager.findMobIndex(Integer.parseInt(GameManager.items[uu].extra));
                                            if (index != -1) {
                                                BattleUnit testa = GameManager.mapMobs[index];
                                                for (int u0 = 0; u0 < testa.hitFrames.length; u0++) {
                                                    if (testa.hitFrames[u0].equals(GameManager.items[uu].title)) {
                                                        testa.frameFlags[u0] = "2";
                                                        testa.computeMarkLevel();
                                                        // The last 4 characters of the idle frame text are
                                                        // cut off before the completed suffix is appended.
                                                        // The text is assumed to be at least 4 characters
                                                        // long.
                                                        testa.deathFrames[u0] = testa.deathFrames[u0].substring(0, testa.deathFrames[u0].length() - 4);
                                                        testa.deathFrames[u0] = new StringBuffer(testa.deathFrames[u0]).append("  (Завершено)").toString();
                                                        break;
                                                    }
                                                }
                                            }

                                        }

                                    }

                                }
                            }
                        }
                    }
                }
            }
        }

        // Action 136 with a download pending rebuilds the bag from rows 1, 6 and 2. It takes the
        // item named currentSlotName out of the list as the selection. Both branches do the same
        // lookup, and only the second one clears currentSlotName.
        if (MainScreen.downloadPending && (MainScreen.forgeType == 136)) {
            MainScreen.bagItems2 = MainScreen.buildItemsOfTypes(new int[]{1, 6, 2});
            if (MainScreen.selectedItem == null) {
                for (int ui = 0; ui < MainScreen.bagItems2.length; ui++) {
                    if (MainScreen.bagItems2[ui] != null) {
                        if (MainScreen.bagItems2[ui].label.equals(MainScreen.currentSlotName)) {

                            MainScreen.selectedItem = MainScreen.copyItem(MainScreen.bagItems2[ui]);
                            MainScreen.bagItems2[ui] = null;



                            break;
                        }
                    }
                }
                MainScreen.coordD = 133;
            } else {
                MainScreen.bagItems2 = MainScreen.buildItemsOfTypes(new int[]{1, 6, 2});
                for (int ui = 0; ui < MainScreen.bagItems2.length; ui++) {
                    if (MainScreen.bagItems2[ui] != null) {
                        if (MainScreen.bagItems2[ui].label.equals(MainScreen.currentSlotName)) {

                            MainScreen.selectedItem = MainScreen.copyItem(MainScreen.bagItems2[ui]);
                            MainScreen.bagItems2[ui] = null;



                            break;
                        }
                    }
                }
                MainScreen.currentSlotName = null;
                MainScreen.coordD = 133;
            }
            MainScreen.downloadPending = false;
            MainScreen.buildBonusLines();

        } else if (MainScreen.mode == -8) {
            for (int ui = 0; ui < MainScreen.bagItems2.length; ui++) {
                if (MainScreen.bagItems2[ui] != null) {
                    if (MainScreen.bagItems2[ui].label.equals(MainScreen.currentSlotName)) {

                        MainScreen.bagItems2[ui] = MainScreen.copyItem(findEntry(MainScreen.currentSlotName, 1));


                        break;
                    }
                }
            }
            MainScreen.currentSlotName = null;
            MainScreen.coordD = 133;
        }

    }

    /**
     * Maps an item row type to a sprite part and its frame table, then swaps the player's sprite
     * tile. Types other than 0, 1, 2, 5 and 9 leave tile at -1 and only log it.
     */
    private static void loadItemImage(MoveUnit playerSprite, int type) {
        int imageId = -1, tile = -1;
        switch (type) {
            case 0:
                imageId = GameManager.getHeadFrame(playerSprite, 5);
                tile = MoveUnit.findFrameIn(GameConfig.unitIdTier10, playerSprite.sprite.frameIds, imageId, null);
                break;
            case 1:
                imageId = GameManager.getHeadFrame(playerSprite, 3);
                tile = MoveUnit.findFrameIn(GameConfig.unitIdTier1, playerSprite.sprite.frameIds, imageId, null);
                break;
            case 2:
                imageId = GameManager.getHeadFrame(playerSprite, 4);
                tile = MoveUnit.findFrameIn(GameConfig.unitIdTier7, playerSprite.sprite.frameIds, imageId, null);
                break;
            case 5:
                imageId = GameManager.getHeadFrame(playerSprite, 7);
                tile = MoveUnit.findFrameIn(GameConfig.unitIdTier5, playerSprite.sprite.frameIds, imageId, null);
                break;
            case 9:
                imageId = GameManager.getHeadFrame(playerSprite, 2);
                tile = MoveUnit.findFrameIn(GameConfig.unitIdTier9, playerSprite.sprite.frameIds, imageId, null);
                break;
            default:
                break;
        }
        if (tile != -1) {
            String spriteId = String.valueOf(imageId);
            StringBuffer stringbuffer;

            (stringbuffer = new StringBuffer()).append(Actor.spritePath).append(spriteId).append(Actor.imageExt);
            Image sprite = null;
            // imageCache is checked before loading from spritePath. The built StringBuffer path is
            // not used for loading.
            if (GameManager.imageCache.containsKey(spriteId)) {
                sprite = (Image) GameManager.imageCache.get(spriteId);

            } else {
                sprite = GameUtil.loadCachedImage(Actor.spritePath, spriteId, 0, false);

            }
            playerSprite.sprite.setImage(tile, sprite);
            playerSprite.sprite.replaceFrame((short) tile, (short) imageId);
            GameManager.updateRefCount(String.valueOf(tile), false);

            playerSprite.removeSlot(new Integer(tile));

        } else {
            GameManager.updateRefCount(String.valueOf(tile), false);
        }
    }

    /**
     * Creates or updates the entry named objName in itemSlots[type] and returns its slot index, or
     * -1. The gapeType argument is the preferred slot. Row 1, or a preferred slot out of range,
     * always takes the first free slot. Otherwise the given slot is overwritten even if it is
     * occupied.
     */
    private static int addEntry(int type, int a, int b, String[] gap, String objName, int gapeType, int dasd, int anum, int f2, int p, int m, int dur, int sync, String[] msg0, String[] emsg0) {

        if ((type < 0) || (type >= GameManager.itemSlots.length)) {
            return -1;
        }
        if (findEntry(objName, type) == null) {
            // The type range checks repeat the guard above and are always false here; only type 1
            // and the slot range decide.
            if ((type == 1) || (type < 0) || (type >= GameManager.itemSlots.length) || (gapeType < 0) || (gapeType >= GameManager.itemSlots[type].length)) {
                for (int g = 0; g < GameManager.itemSlots[type].length; g++) {
                    if (GameManager.itemSlots[type][g] == null) {

                        GameManager.itemSlots[type][g] = new Ability(a, b, gap, objName, g, dasd, anum, f2);
                        if (GameManager.itemSlots[type][g].height == 1) {
                            GameManager.itemSlots[type][g].index = p;
                            GameManager.itemSlots[type][g].gold = sync;
                            GameManager.itemSlots[type][g].extraLines = msg0;
                        } else if ((GameManager.itemSlots[type][g].height == 2) || (GameManager.itemSlots[type][g].height == 3) || (GameManager.itemSlots[type][g].height == 10)) {
                            GameManager.itemSlots[type][g].silver = m;
                            GameManager.itemSlots[type][g].experience = dur;
                            GameManager.itemSlots[type][g].descriptionLines = emsg0;
                        }
                        return g;
                    }
                }
            } else {
                GameManager.itemSlots[type][gapeType] = new Ability(a, b, gap, objName, gapeType, dasd, anum, f2);
                if (GameManager.itemSlots[type][gapeType].height == 1) {
                    GameManager.itemSlots[type][gapeType].index = p;
                    GameManager.itemSlots[type][gapeType].gold = sync;
                    GameManager.itemSlots[type][gapeType].extraLines = msg0;
                } else if ((GameManager.itemSlots[type][gapeType].height == 2) || (GameManager.itemSlots[type][gapeType].height == 3) || (GameManager.itemSlots[type][gapeType].height == 10)) {
                    GameManager.itemSlots[type][gapeType].silver = m;
                    GameManager.itemSlots[type][gapeType].experience = dur;
                    GameManager.itemSlots[type][gapeType].descriptionLines = emsg0;
                }
                return gapeType;

            }

        } else if (findEntry(objName, type) != null) {

            // An update outside row 1 returns the requested index even when it is -1 or differs
            // from where the entry actually sits. Callers then index itemSlots with it.
            if (type != 1) {
                findEntry(objName, type).update(a, b, gap, objName, gapeType, dasd, anum, f2);
                if (findEntry(objName, type).height == 1) {
                    findEntry(objName, type).index = p;
                    findEntry(objName, type).gold = sync;
                    findEntry(objName, type).extraLines = msg0;
                } else if ((findEntry(objName, type).height == 2) || (findEntry(objName, type).height == 3) || (findEntry(objName, type).height == 10)) {
                    findEntry(objName, type).silver = m;
                    findEntry(objName, type).experience = dur;
                    findEntry(objName, type).descriptionLines = emsg0;
                }
                return gapeType;

            } else {
                // Row 1 looks up the actual slot of the entry so that its real index is returned.
                // Unlike other rows, gold and extraLines are not refreshed here.
                for (int g = 0; g < GameManager.itemSlots[type].length; g++) {
                    if (GameManager.itemSlots[type][g] != null) {
                        if (GameManager.itemSlots[type][g].label.equals(objName)) {
                            findEntry(objName, type).update(a, b, gap, objName, g, dasd, anum, f2);
                            if (GameManager.itemSlots[type][g].height == 1) {
                                GameManager.itemSlots[type][g].index = p;
                            } else if ((GameManager.itemSlots[type][g].height == 2) || (GameManager.itemSlots[type][g].height == 3) || (GameManager.itemSlots[type][g].height == 10)) {
                                GameManager.itemSlots[type][g].silver = m;
                                GameManager.itemSlots[type][g].experience = dur;
                                GameManager.itemSlots[type][g].descriptionLines = emsg0;
                            }
                            return g;
                        }
                    }
                }
            }

        }



        return -1;
    }

    /**
     * Deletes the first entry with this label from a slot row, or every matching effect for type
     * 4. Types above 4 are ignored, and negative types throw.
     */
    private static void removeEntry(String objName, int type) {
        if (type < 4) {
            if (type == 0) {
                // Removing a row-0 item clears each hotkey bound to it and saves all 16 hotkeys as
                // a '|'-joined string after each cleared key. Player.hotkeys needs at least 16
                // entries.
                int iitem = MainScreen.indexOfItem(objName);
                for (int gg = 0; gg < Player.hotkeys.length; gg++) {
                    if (Player.hotkeys[gg] == iitem) {
                        Player.hotkeys[gg] = 0;
                        StringBuffer mm = new StringBuffer();
                        for (int jj = 0; jj < 16; jj++) {
                            mm.append(Integer.toString(Player.hotkeys[jj])).append("|");
                        }
                        mm.deleteCharAt(mm.length() - 1);
                        GameManager.sendCommand("savekey", "0", mm.toString(), null, null);
                    }
                }

            }
            for (int g = 0; g < GameManager.itemSlots[type].length; g++) {
                if (GameManager.itemSlots[type][g] != null) {
                    if (GameManager.itemSlots[type][g].label.equals(objName)) {
                        GameManager.itemSlots[type][g] = null;
                        break;
                    }
                }
            }
        } else if (type == 4) {
            for (int g = 0; g < MainScreen.effectsA.length; g++) {
                if (MainScreen.effectsA[g] != null) {
                    if (MainScreen.effectsA[g].label.equals(objName)) {
                        MainScreen.effectsA[g] = null;
                        // The effect timers are compacted after each removal so that they stay
                        // packed.
                        GameUtil.compactObjects(MainScreen.effectTimers);
                    }
                }
            }
        }
    }

    /**
     * Returns the first entry with this label in row type (0–3) or in effects (4), otherwise null.
     * Negative types throw.
     */
    static Ability findEntry(String objName, int type) {
        if (type < 4) {
            for (int g = 0; g < GameManager.itemSlots[type].length; g++) {
                if (GameManager.itemSlots[type][g] != null) {
                    if (GameManager.itemSlots[type][g].label.equals(objName)) {
                        return GameManager.itemSlots[type][g];
                    }
                }
            }
        } else if (type == 4) {
            for (int g = 0; g < MainScreen.effectsA.length; g++) {
                if (MainScreen.effectsA[g] != null) {
                    if (MainScreen.effectsA[g].label.equals(objName)) {
                        return MainScreen.effectsA[g];
                    }
                }
            }
        }
        return null;
    }

    private static Ability findSlot(String objName) {
        for (int g = 0; g < MainScreen.bagItems.length; g++) {
            if (MainScreen.bagItems[g] != null) {
                if (MainScreen.bagItems[g].label.equals(objName)) {
                    return MainScreen.bagItems[g];
                }
            }
        }
        return null;
    }
  private static int maxEntries = 15;

  // Applies key/value pairs starting at index 2: "ID"/"I" selects the unit, the following keys update it.
  public static void parseScript(String[] tokens) {
    // Pending items on widget 30 are cleared before any pair is applied, even when the script
    // later returns early.
    MainScreen.widgets[30].items = null;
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
          // The "NY" value is '|'-separated. parts[0] is the kind. For kind 0x3E on mapMonsters and
          // auxSprites, parts[1..4] are slot, range, rarity and target id, so all five fields must be
          // present.
          String[] parts = GameUtil.splitString(value, '|');
          if(flagHero) {
            if(Byte.parseByte(parts[0]) == 0x3E) {
              GameManager.mapMonsters[unitIndex].type = (byte) 0x3E;
              GameManager.mapMonsters[unitIndex].isRendered = true;
              GameManager.mapMonsters[unitIndex].defaultSpell.data = new SkillData();
              GameManager.mapMonsters[unitIndex].defaultSpell.data.id = 0x5E;
              GameManager.mapMonsters[unitIndex].defaultSpell.data.minValue = SpriteTables.defaults[2];
              GameManager.mapMonsters[unitIndex].defaultSpell.data.cooldown = SpriteTables.defaults[4];
              GameManager.mapMonsters[unitIndex].defaultSpell.data.slot = Short.parseShort(parts[1]);
              // The parsed slot value is also copied into posY, posX and range, so these three
              // share one value.
              short spellSlot = GameManager.mapMonsters[unitIndex].defaultSpell.data.slot;
              GameManager.mapMonsters[unitIndex].posY2 = spellSlot;
              GameManager.mapMonsters[unitIndex].posX2 = spellSlot;
              GameManager.mapMonsters[unitIndex].range = spellSlot;
              GameManager.mapMonsters[unitIndex].defaultSpell.data.range = Short.parseShort(parts[2]);
              GameManager.mapMonsters[unitIndex].defaultSpell.data.rarity = Byte.parseByte(parts[3]);
              int targetId = Integer.parseInt(parts[4]);
              GameManager.mapMonsters[unitIndex].lastTarget = targetId;
              // The target is the player sprite when the id equals its unitId. Otherwise it is
              // looked up with findAltById.
              GameManager.mapMonsters[unitIndex].target = targetId == GameManager.playerSprite.unitId ?
                  GameManager.playerSprite : findAltById(targetId);
            }

            // For mapMonsters, currentSpell is set to defaultSpell even when the kind is not 0x3E. For
            // auxSprites it is set only inside the 0x3E branch.
            GameManager.mapMonsters[unitIndex].currentSpell = GameManager.mapMonsters[unitIndex].defaultSpell;
          }
          else if(flagChaser) {
            if(Byte.parseByte(parts[0]) == 0x3E) {
              GameManager.auxSprites[unitIndex].type = (byte) 0x3E;
              GameManager.auxSprites[unitIndex].isRendered = true;
              GameManager.auxSprites[unitIndex].defaultSpell.data = new SkillData();
              GameManager.auxSprites[unitIndex].defaultSpell.data.id = 0x5E;
              GameManager.auxSprites[unitIndex].defaultSpell.data.minValue = SpriteTables.defaults[2];
              GameManager.auxSprites[unitIndex].defaultSpell.data.cooldown = SpriteTables.defaults[4];
              GameManager.auxSprites[unitIndex].defaultSpell.data.slot = Short.parseShort(parts[1]);
              short spellSlot = GameManager.auxSprites[unitIndex].defaultSpell.data.slot;
              GameManager.auxSprites[unitIndex].posY2 = spellSlot;
              GameManager.auxSprites[unitIndex].posX = spellSlot;
              GameManager.auxSprites[unitIndex].range = spellSlot;
              GameManager.auxSprites[unitIndex].defaultSpell.data.range = Short.parseShort(parts[2]);
              GameManager.auxSprites[unitIndex].defaultSpell.data.rarity = Byte.parseByte(parts[3]);
              int targetId = Integer.parseInt(parts[4]);
              GameManager.auxSprites[unitIndex].lastTarget = targetId;
              GameManager.auxSprites[unitIndex].target = targetId == GameManager.playerSprite.unitId ?
                  GameManager.playerSprite : findAltById(targetId);
              GameManager.auxSprites[unitIndex].currentSpell = GameManager.auxSprites[unitIndex].defaultSpell;
            }
          }
          else if(flagEnemy) {
            GameManager.mapMobs[unitIndex].setKindBattle(Byte.parseByte(parts[0]));
            // Which extra fields are read depends on kind2 after setKind has run, so setKind must
            // come first. Kind 5 reads parts[1..2], kinds 12 and 13 read parts[1], and kind 0x3D
            // reads parts[1..4].
            if(parts.length > 1 && GameManager.mapMobs[unitIndex].kind2 == 5) {
              GameManager.mapMobs[unitIndex].posX2 = ((short)Byte.parseByte(parts[1]));
              GameManager.mapMobs[unitIndex].range = Byte.parseByte(parts[2]);
            }
            else if(parts.length > 1 && (GameManager.mapMobs[unitIndex].kind2 == 13 || GameManager.mapMobs[unitIndex].kind2 == 12)) {
              GameManager.mapMobs[unitIndex].experience = Integer.parseInt(parts[1]);
            }
            else if(parts.length > 1 && GameManager.mapMobs[unitIndex].kind2 == 0x3D) {
              GameManager.mapMobs[unitIndex].experience = Integer.parseInt(parts[1]);
              // The stored subKind is the parsed value plus 10. For example, "3" is stored as 13.
              GameManager.mapMobs[unitIndex].subKind = ((byte)(Byte.parseByte(parts[2]) + 10));
              GameManager.mapMobs[unitIndex].moveSpeed = Byte.parseByte(parts[3]);
              GameManager.mapMobs[unitIndex].posX2 = Short.parseShort(parts[4]);
              // The 4000 ms CooldownTimer is created only once. An existing timer is kept,
              // together with its state, on later updates.
              if(GameManager.mapMobs[unitIndex].actionTimer == null) {
                GameManager.mapMobs[unitIndex].actionTimer = new CooldownTimer(4000L);
              }
            }
            else if(GameManager.mapMobs[unitIndex].kind2 == 64 && GameManager.mapMobs[unitIndex].actionTimer == null) {
              GameManager.mapMobs[unitIndex].actionTimer = new CooldownTimer(4000L);
            }
          }
          else if(flagSecond) {
            GameManager.auxMobs[unitIndex].setKindBattle(Byte.parseByte(parts[0]));
            if(parts.length > 1 && GameManager.auxMobs[unitIndex].kind2 == 5) {
              GameManager.auxMobs[unitIndex].posX2 = ((short)Byte.parseByte(parts[1]));
              GameManager.auxMobs[unitIndex].range = Byte.parseByte(parts[2]);
            }
            else if(parts.length > 1 && (GameManager.auxMobs[unitIndex].kind2 == 13 || GameManager.auxMobs[unitIndex].kind2 == 12)) {
              GameManager.auxMobs[unitIndex].experience = Integer.parseInt(parts[1]);
              // Only on auxMobs, a kind-12 update also clears hitDone.
              if(GameManager.auxMobs[unitIndex].kind2 == 12 && GameManager.auxMobs[unitIndex].hitDone) {
                GameManager.auxMobs[unitIndex].hitDone = false;
              }
            }
            else if(parts.length > 1 && GameManager.auxMobs[unitIndex].kind2 == 0x3D) {
              GameManager.auxMobs[unitIndex].experience = Integer.parseInt(parts[1]);
              GameManager.auxMobs[unitIndex].subKind = ((byte)(Byte.parseByte(parts[2]) + 10));
              GameManager.auxMobs[unitIndex].moveSpeed = Byte.parseByte(parts[3]);
              GameManager.auxMobs[unitIndex].posX2 = Short.parseShort(parts[4]);
              if(GameManager.auxMobs[unitIndex].actionTimer == null) {
                GameManager.auxMobs[unitIndex].actionTimer = new CooldownTimer(4000L);
              }
            }
            else if(GameManager.auxMobs[unitIndex].kind2 == 64 && GameManager.auxMobs[unitIndex].actionTimer == null) {
              GameManager.auxMobs[unitIndex].actionTimer = new CooldownTimer(4000L);
            }
          }
        }
        else if(key.equals("N")) {
          // Names of one character or less are ignored. For mapMonsters and auxSprites the measured width
          // is thrown away.
          if(value.length() > 1) {
            if(flagHero) {
              GameManager.mapMonsters[unitIndex].labelText = value;
              GameUtil.smallFont.stringWidth(value);
            }
            else if(flagChaser) {
              GameManager.auxSprites[unitIndex].labelText = value;
              GameUtil.smallFont.stringWidth(value);
            }
            else if(flagEnemy) {
              GameManager.mapMobs[unitIndex].labelText = value;
              // animIndex is half the label width in the small font, cast to byte, so widths of
              // 256 or more wrap around.
              GameManager.mapMobs[unitIndex].animIndex = ((byte)(GameUtil.smallFont.stringWidth(value) >> 1));
              // 64 is '@'. When there is no '@', atIndex is -1 and charAt(0) is read instead, so
              // the label must not be empty. A label that ends in '@' throws. The shift by
              // stateFlag applies only when an '@' is followed by a digit.
              int atIndex = value.indexOf(64);
              char nextChar = value.charAt(atIndex + 1);
              if(atIndex != -1 && nextChar >= '0' && nextChar <= '9') {
                GameManager.mapMobs[unitIndex].animIndex = ((byte)(GameManager.mapMobs[unitIndex].animIndex - GameUtil.stateFlag));
              }
            }
            else if(flagSecond) {
              GameManager.auxMobs[unitIndex].labelText = value;
              GameManager.auxMobs[unitIndex].animIndex = ((byte)(GameUtil.smallFont.stringWidth(value) >> 1));
              int atIndex = value.indexOf(64);
              char nextChar = value.charAt(atIndex + 1);
              if(atIndex != -1 && nextChar >= '0' && nextChar <= '9') {
                GameManager.auxMobs[unitIndex].animIndex = ((byte)(GameManager.auxMobs[unitIndex].animIndex - GameUtil.stateFlag));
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
            GameManager.mapMonsters[unitIndex].setTarget(coords[0], coords[1]);
            GameManager.mapMonsters[unitIndex].setPosition(coords.length > 2 ? (int) coords[2] : (int) coords[0],
                coords.length > 2 ? (int) coords[3] : (int) coords[1]);
            GameManager.mapMonsters[unitIndex].initHitBox();
          }
          else if(flagChaser) {
            GameManager.auxSprites[unitIndex].setTarget(coords[0], coords[1]);
            GameManager.auxSprites[unitIndex].setPosition(coords.length > 2 ? (int) coords[2] : (int) coords[0],
                coords.length > 2 ? (int) coords[3] : (int) coords[1]);
            GameManager.auxSprites[unitIndex].initHitBox();
          }
          else if(flagEnemy) {
            if(coords.length > 2) {
              GameManager.mapMobs[unitIndex].setTarget(coords[0], coords[1]);
              GameManager.mapMobs[unitIndex].setPosition(coords[2], coords[3]);
            }
            else {
              // With only two coordinates the unit is placed and finished. Kind 0x3D also stops
              // attacking and targets that same point.
              GameManager.mapMobs[unitIndex].setPosition(coords[0], coords[1]);
              GameManager.mapMobs[unitIndex].finish();
              if(GameManager.mapMobs[unitIndex].kind2 == 0x3D) {
                GameManager.mapMobs[unitIndex].isAttacking = false;
                GameManager.mapMobs[unitIndex].setTarget(coords[0], coords[1]);
              }

              GameManager.mapMobs[unitIndex].initHitBox();
            }
          }
          else if(flagSecond) {
            if(coords.length > 2) {
              GameManager.auxMobs[unitIndex].setTarget(coords[0], coords[1]);
              GameManager.auxMobs[unitIndex].setPosition(coords[2], coords[3]);
            }
            else {
              GameManager.auxMobs[unitIndex].setPosition(coords[0], coords[1]);
              GameManager.auxMobs[unitIndex].finish();
              if(GameManager.auxMobs[unitIndex].kind2 == 0x3D) {
                GameManager.auxMobs[unitIndex].isAttacking = false;
                GameManager.auxMobs[unitIndex].setTarget(coords[0], coords[1]);
              }
            }

            // Unlike mapMobs, auxMobs rebuilds its hit box after both coordinate forms.
            GameManager.auxMobs[unitIndex].initHitBox();
          }
        }
        else if(key.equals("HP")) {
          if(flagHero) {
            GameManager.mapMonsters[unitIndex].currentHp = Integer.parseInt(value);
            // finish() runs whenever HP is at 0 or above. A negative value leaves the unit
            // unfinished.
            if(GameManager.mapMonsters[unitIndex].currentHp >= 0) {
              GameManager.mapMonsters[unitIndex].finish();
            }
          }
          else if(flagChaser) {
            GameManager.auxSprites[unitIndex].currentHp = Integer.parseInt(value);
            if(GameManager.auxSprites[unitIndex].currentHp >= 0) {
              GameManager.auxSprites[unitIndex].finish();
            }
          }
          else if(flagEnemy) {
            GameManager.mapMobs[unitIndex].currentHp = Integer.parseInt(value);
            if(GameManager.mapMobs[unitIndex].currentHp >= 0) {
              GameManager.mapMobs[unitIndex].finish();
            }
          }
          else if(flagSecond) {
            GameManager.auxMobs[unitIndex].currentHp = Integer.parseInt(value);
            if(GameManager.auxMobs[unitIndex].currentHp >= 0) {
              GameManager.auxMobs[unitIndex].finish();
            }
          }
        }
        else if(key.equals("MHP")) {
          if(flagHero) {
            GameManager.mapMonsters[unitIndex].maxHp = Integer.parseInt(value);
            // This check reads the current HP, not the new maximum, so an MHP update finishes the
            // unit under the same rule as HP.
            if(GameManager.mapMonsters[unitIndex].currentHp >= 0) {
              GameManager.mapMonsters[unitIndex].finish();
            }
          }
          else if(flagChaser) {
            GameManager.auxSprites[unitIndex].maxHp = Integer.parseInt(value);
            if(GameManager.auxSprites[unitIndex].currentHp >= 0) {
              GameManager.auxSprites[unitIndex].finish();
            }
          }
          else if(flagEnemy) {
            GameManager.mapMobs[unitIndex].maxHp = Integer.parseInt(value);
            if(GameManager.mapMobs[unitIndex].currentHp >= 0) {
              GameManager.mapMobs[unitIndex].finish();
            }
          }
          else if(flagSecond) {
            GameManager.auxMobs[unitIndex].maxHp = Integer.parseInt(value);
            if(GameManager.auxMobs[unitIndex].currentHp >= 0) {
              GameManager.auxMobs[unitIndex].finish();
            }
          }
        }
        else if(key.equals("MP")) {
          if(flagHero) {
            // "MP" is stored in shieldPoints and "MMP" in level. The keys do not match the field
            // names.
            GameManager.mapMonsters[unitIndex].shieldPoints = Integer.parseInt(value);
          }
          else if(flagChaser) {
            GameManager.auxSprites[unitIndex].shieldPoints = Integer.parseInt(value);
          }
          else if(flagEnemy) {
            GameManager.mapMobs[unitIndex].shieldPoints = Integer.parseInt(value);
          }
          else if(flagSecond) {
            GameManager.auxMobs[unitIndex].shieldPoints = Integer.parseInt(value);
          }
        }
        else if(key.equals("MMP")) {
          if(flagHero) {
            GameManager.mapMonsters[unitIndex].level = Integer.parseInt(value);
          }
          else if(flagChaser) {
            GameManager.auxSprites[unitIndex].level = Integer.parseInt(value);
          }
          else if(flagEnemy) {
            GameManager.mapMobs[unitIndex].level = Integer.parseInt(value);
          }
          else if(flagSecond) {
            GameManager.auxMobs[unitIndex].level = Integer.parseInt(value);
          }
        }
        else if(key.equals("LEVEL")) {

          if(flagHero) {
            GameManager.mapMonsters[unitIndex].pathIndex = Integer.parseInt(value);
          }
          else if(flagChaser) {
            GameManager.auxSprites[unitIndex].pathIndex = Integer.parseInt(value);
          }
          else if(flagEnemy) {
            GameManager.mapMobs[unitIndex].pathIndex = Integer.parseInt(value);
          }
          else if(flagSecond) {
            GameManager.auxMobs[unitIndex].pathIndex = Integer.parseInt(value);
          }

        }
        else if(!key.equals("CW")) {
          if(key.equals("NP")) {
            if(flagHero) {
              // The "NP" value is passed whole to loadAndShowText, but statusText drops its first
              // character, so the value must not be empty.
              loadAndShowText(GameManager.mapMonsters[unitIndex], value, "", cache);

              GameManager.mapMonsters[unitIndex].setSpriteSet(GameManager.skillRes);
              GameManager.mapMonsters[unitIndex].statusText = value.substring(1, value.length());
              GameManager.mapMonsters[unitIndex].updateScaling();
            }
            else if(flagChaser) {
              loadAndShowText(GameManager.auxSprites[unitIndex], value, "", cache);

              GameManager.auxSprites[unitIndex].setSpriteSet(GameManager.skillRes);
              GameManager.auxSprites[unitIndex].statusText = value.substring(1, value.length());
              GameManager.auxSprites[unitIndex].updateScaling();
            }
            else if(flagSecond) {
              loadAndShowText(GameManager.auxMobs[unitIndex], value, "", cache);

              GameManager.auxMobs[unitIndex].setSpriteSet(GameManager.skillRes);
              GameManager.auxMobs[unitIndex].statusText = value.substring(1, value.length());
              GameManager.auxMobs[unitIndex].updateScaling();
            }
            else if(flagEnemy) {
              loadAndShowText(GameManager.mapMobs[unitIndex], value, "", cache);

              GameManager.mapMobs[unitIndex].setSpriteSet(GameManager.skillRes);
              GameManager.mapMobs[unitIndex].statusText = value.substring(1, value.length());
              GameManager.mapMobs[unitIndex].updateScaling();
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
                MainScreen.widgets[29].setLines(conditionTokens[0]);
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
                    conditionTokens[index] = GameUtil.wrapColoredText(parts[index].substring(1), GameScreen.screenWidth - 40);
                  }
                  else if(parts[index].charAt(0) == 'P') {
                    conditionTypes[index] = 1;
                    conditionTokens[index] = GameUtil.wrapColoredText(parts[index].substring(1), GameScreen.screenWidth - 40);
                  }
                  else if(parts[index].charAt(0) == 'X') {
                    parts[index] = GameUtil.fillPlaceholders(parts[index], '$', new String[]{GameManager.playerSprite.labelText});
                    conditionTypes[index] = 0;
                    conditionTokens[index] = GameUtil.wrapColoredText(parts[index].substring(1), GameScreen.screenWidth - 40);
                  }
                  else if(parts[index].charAt(0) == 'Y') {
                    parts[index] = GameUtil.fillPlaceholders(parts[index], '$', new String[]{GameManager.playerSprite.labelText});
                    conditionTypes[index] = 1;
                    conditionTokens[index] = GameUtil.wrapColoredText(parts[index].substring(1), GameScreen.screenWidth - 40);
                  }
                  else {
                    conditionTypes[index] = 2;
                    conditionTokens[index] = GameUtil.wrapColoredText(parts[index], GameScreen.screenWidth - 40);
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
                MainScreen.widgets[29].setLines(conditionTokens[0]);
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
              if((parts = GameUtil.splitString(value, '|')) == null && MainScreen.widgets[29].getLines().length > MainScreen.widgets[29].visibleRows) {
                choiceTexts = new String[maxEntries + 1];
                choiceTexts[0] = "\u7ee7\u7eed";

                MainScreen.widgets[30].setItems(choiceTexts);
                return;
              }

              // Since && binds tighter than ||, this is: the text overflows one page, or there is
              // more than one condition part.
              if(MainScreen.widgets[29].getLines() != null && MainScreen.widgets[29].getLines().length > MainScreen.widgets[29].visibleRows || conditionTokens.length > 1) {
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
              MainScreen.widgets[20].setY((GameScreen.screenHeight - MainScreen.widgets[20].getHeight()) / 2);
              MainScreen.widgets[29].setY(MainScreen.widgets[20].top + 5);
              MainScreen.widgets[30].setY(MainScreen.widgets[29].top + MainScreen.widgets[29].getHeight() + 5);

              MainScreen.widgets[32].setPosition(8, MainScreen.widgets[20].top - MainScreen.widgets[32].getHeight() - 2);
              MainScreen.widgets[30].setItems(choiceTexts);
              MainScreen.widgets[30].selected = 0;
              MainScreen.widgets[30].rowOffset = 0;
              GameManager.dialogOpen = true;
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
                if(GameManager.mapMobs[unitIndex].deathFrames == null) {
                  GameManager.mapMobs[unitIndex].deathFrames = new String[maxEntries];
                  GameManager.mapMobs[unitIndex].hitFrames = new String[maxEntries];
                  GameManager.mapMobs[unitIndex].frameFlags = new String[maxEntries];
                  GameManager.mapMobs[unitIndex].animFrames = new String[maxEntries];
                }

                // An entry whose fourth field is not "1" fills the first free slot and is dropped
                // when all slots are full. An entry whose fourth field is "1" is pushed to the
                // front.
                if(!parts[3].equals("1")) {
                  for(int index = 0; index < GameManager.mapMobs[unitIndex].deathFrames.length; ++index) {
                    if(GameManager.mapMobs[unitIndex].deathFrames[index] == null) {
                      GameManager.mapMobs[unitIndex].deathFrames[index] = parts[0];
                      GameManager.mapMobs[unitIndex].hitFrames[index] = parts[1];
                      GameManager.mapMobs[unitIndex].frameFlags[index] = parts[2];
                      GameManager.mapMobs[unitIndex].animFrames[index] = parts[3];
                      break;
                    }
                  }
                }
                else {
                  GameUtil.pushFront(parts[0], GameManager.mapMobs[unitIndex].deathFrames, 0);
                  GameUtil.pushFront(parts[1], GameManager.mapMobs[unitIndex].hitFrames, 0);
                  GameUtil.pushFront(parts[2], GameManager.mapMobs[unitIndex].frameFlags, 0);
                  GameUtil.pushFront(parts[3], GameManager.mapMobs[unitIndex].animFrames, 0);
                  if(parts[3].equals("1")) {
                    // The third field chooses the suffix appended to the text: 0, 1 or 2. Any
                    // other value leaves the text unchanged.
                    switch(Integer.parseInt(parts[2])) {
                      case 0: {
                        GameManager.mapMobs[unitIndex].deathFrames[0] = new StringBuffer(GameManager.mapMobs[unitIndex].deathFrames[0]).append("(\u041f\u0440\u0438\u043d\u044f\u0442\u044c \u0437\u0430\u0434\u0430\u043d\u0438\u0435?)").toString();
                        break;
                      }
                      case 1: {
                        GameManager.mapMobs[unitIndex].deathFrames[0] = new StringBuffer(GameManager.mapMobs[unitIndex].deathFrames[0]).append("(\u0417\u0430\u0434\u0430\u043d\u0438\u0435 \u043f\u043e\u043b\u0443\u0447\u0435\u043d\u043e)").toString();
                        break;
                      }
                      case 2: {
                        GameManager.mapMobs[unitIndex].deathFrames[0] = new StringBuffer(GameManager.mapMobs[unitIndex].deathFrames[0]).append("  (\u0417\u0430\u0432\u0435\u0440\u0448\u0435\u043d\u043e)").toString();
                        break;
                      }
                    }
                  }
                }

                GameManager.mapMobs[unitIndex].computeMarkLevel();
                // If the player is targeting this unit, the unit is selected again and command -12
                // is applied.
                if(GameManager.playerSprite.getTarget().unitId == GameManager.mapMobs[unitIndex].unitId) {
                  GameManager.openNpcDialog(((byte)unitIndex));
                  MainScreen.applyCommand(-12);
                }
              }
              else if(updateType.equals("2")) {
                // Type 2 replaces the entry whose second field matches. Only the first match is
                // changed.
                for(int index = 0; index < GameManager.mapMobs[unitIndex].deathFrames.length; ++index) {
                  if(parts[1].equals(GameManager.mapMobs[unitIndex].hitFrames[index])) {
                    GameManager.mapMobs[unitIndex].deathFrames[index] = parts[0];
                    GameManager.mapMobs[unitIndex].hitFrames[index] = parts[1];
                    GameManager.mapMobs[unitIndex].frameFlags[index] = parts[2];
                    GameManager.mapMobs[unitIndex].animFrames[index] = parts[3];
                    if(GameManager.mapMobs[unitIndex].animFrames[index].equals("1")) {
                      switch(Integer.parseInt(GameManager.mapMobs[unitIndex].frameFlags[index])) {
                        case 0: {
                          GameManager.mapMobs[unitIndex].deathFrames[index] = new StringBuffer(GameManager.mapMobs[unitIndex].deathFrames[index]).append("(\u041f\u0440\u0438\u043d\u044f\u0442\u044c \u0437\u0430\u0434\u0430\u043d\u0438\u0435?)").toString();
                          break;
                        }
                        case 1: {
                          GameManager.mapMobs[unitIndex].deathFrames[index] = new StringBuffer(GameManager.mapMobs[unitIndex].deathFrames[index]).append("(\u0417\u0430\u0434\u0430\u043d\u0438\u0435 \u043f\u043e\u043b\u0443\u0447\u0435\u043d\u043e)").toString();
                          break;
                        }
                        case 2: {
                          GameManager.mapMobs[unitIndex].deathFrames[index] = new StringBuffer(GameManager.mapMobs[unitIndex].deathFrames[index]).append("  (\u0417\u0430\u0432\u0435\u0440\u0448\u0435\u043d\u043e)").toString();
                          break;
                        }
                      }
                    }

                    break;
                  }
                }

                GameManager.mapMobs[unitIndex].computeMarkLevel();
              }
              else if(updateType.equals("3")) {
                // Type 3 removes the first entry whose second field matches, then compacts all
                // four arrays together so they stay aligned.
                if(GameManager.mapMobs[unitIndex].deathFrames != null) {
                  int index = 0;
                  while(index < GameManager.mapMobs[unitIndex].deathFrames.length) {
                    if(GameManager.mapMobs[unitIndex].hitFrames[index] != null && GameManager.mapMobs[unitIndex].hitFrames[index].equals(parts[0])) {
                      GameManager.mapMobs[unitIndex].deathFrames[index] = null;
                      GameManager.mapMobs[unitIndex].hitFrames[index] = null;
                      GameManager.mapMobs[unitIndex].frameFlags[index] = null;
                      GameManager.mapMobs[unitIndex].animFrames[index] = null;
                      GameUtil.compactObjects(GameManager.mapMobs[unitIndex].deathFrames);
                      GameUtil.compactObjects(GameManager.mapMobs[unitIndex].hitFrames);
                      GameUtil.compactObjects(GameManager.mapMobs[unitIndex].frameFlags);
                      GameUtil.compactObjects(GameManager.mapMobs[unitIndex].animFrames);
                      break;
                    }

                    ++index;
                  }

                  GameManager.mapMobs[unitIndex].computeMarkLevel();
                }

                // When no entries are left, the fallback entry is put in slot 0. With null arrays
                // this throws.
                if(MainScreen.countNonNull(GameManager.mapMobs[unitIndex].deathFrames) <= 0) {
                  String[] fallback = GameUtil.splitString("\u041e\u0441\u0442\u0430\u0432\u0438\u0442\u044c |none|0|0", '|');
                  GameManager.mapMobs[unitIndex].deathFrames[0] = fallback[0];
                  GameManager.mapMobs[unitIndex].hitFrames[0] = fallback[1];
                  GameManager.mapMobs[unitIndex].frameFlags[0] = fallback[2];
                  GameManager.mapMobs[unitIndex].animFrames[0] = fallback[3];
                  GameManager.mapMobs[unitIndex].computeMarkLevel();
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
                if(MainScreen.widgets[29].getLines() != null && MainScreen.widgets[29].getLines().length > MainScreen.widgets[29].visibleRows || conditionTokens.length > 1) {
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
              GameManager.mapMobs[unitIndex].dialogLines = null;
              if(value.length() > 2) {
                GameManager.mapMobs[unitIndex].dialogLines = GameUtil.wrapText(value, GameScreen.screenWidth - 40);
              }
            }
            else if(key.equals("s")) {
              // "s" always rebuilds the entry arrays, so it replaces everything added earlier with
              // "U".
              GameManager.mapMobs[unitIndex].deathFrames = null;
              GameManager.mapMobs[unitIndex].hitFrames = null;
              GameManager.mapMobs[unitIndex].frameFlags = null;
              GameManager.mapMobs[unitIndex].animFrames = null;
              if(value.equals("")) {
                value = "\u041e\u0441\u0442\u0430\u0432\u0438\u0442\u044c |none|0|0";
              }

              // Values of 3 characters or fewer leave the arrays null.
              if(value.length() > 3) {
                String[] parts = GameUtil.splitString(value, '|');

                // When the dialog runs past one page, slot 0 holds the continue entry and the
                // parsed entries start at slot 1, so the arrays get maxEntries + 1 slots.
                if(GameManager.mapMobs[unitIndex].dialogLines != null && GameManager.mapMobs[unitIndex].dialogLines.length > MainScreen.widgets[29].visibleRows) {
                  GameManager.mapMobs[unitIndex].deathFrames = new String[maxEntries + 1];
                  GameManager.mapMobs[unitIndex].hitFrames = new String[maxEntries + 1];
                  GameManager.mapMobs[unitIndex].frameFlags = new String[maxEntries + 1];
                  GameManager.mapMobs[unitIndex].animFrames = new String[maxEntries + 1];
                  GameManager.mapMobs[unitIndex].deathFrames[0] = "\u7ee7\u7eed";
                  int index = 0;
                  while(index < parts.length) {
                    GameManager.mapMobs[unitIndex].deathFrames[index / 4 + 1] = parts[index];
                    GameManager.mapMobs[unitIndex].hitFrames[index / 4 + 1] = parts[index + 1];
                    GameManager.mapMobs[unitIndex].frameFlags[index / 4 + 1] = parts[index + 2];
                    GameManager.mapMobs[unitIndex].animFrames[index / 4 + 1] = parts[index + 3];
                    if(GameManager.mapMobs[unitIndex].animFrames[index / 4 + 1].equals("1")) {
                      switch(Integer.parseInt(GameManager.mapMobs[unitIndex].frameFlags[index / 4 + 1])) {
                        case 0: {
                          GameManager.mapMobs[unitIndex].deathFrames[index / 4 + 1] = new StringBuffer(GameManager.mapMobs[unitIndex].deathFrames[index / 4 + 1]).append("(\u041f\u0440\u0438\u043d\u044f\u0442\u044c \u0437\u0430\u0434\u0430\u043d\u0438\u0435?)").toString();
                          break;
                        }
                        case 1: {
                          GameManager.mapMobs[unitIndex].deathFrames[index / 4 + 1] = new StringBuffer(GameManager.mapMobs[unitIndex].deathFrames[index / 4 + 1]).append("(\u0417\u0430\u0434\u0430\u043d\u0438\u0435 \u043f\u043e\u043b\u0443\u0447\u0435\u043d\u043e)").toString();
                          break;
                        }
                        case 2: {
                          GameManager.mapMobs[unitIndex].deathFrames[index / 4 + 1] = new StringBuffer(GameManager.mapMobs[unitIndex].deathFrames[index / 4 + 1]).append("  (\u0417\u0430\u0432\u0435\u0440\u0448\u0435\u043d\u043e)").toString();
                          break;
                        }
                      }
                    }

                    index += 4;
                  }
                }
                else {
                  GameManager.mapMobs[unitIndex].deathFrames = new String[maxEntries];
                  GameManager.mapMobs[unitIndex].hitFrames = new String[maxEntries];
                  GameManager.mapMobs[unitIndex].frameFlags = new String[maxEntries];
                  GameManager.mapMobs[unitIndex].animFrames = new String[maxEntries];
                  int index = 0;
                  while(index < parts.length) {
                    GameManager.mapMobs[unitIndex].deathFrames[index / 4] = parts[index];
                    GameManager.mapMobs[unitIndex].hitFrames[index / 4] = parts[index + 1];
                    GameManager.mapMobs[unitIndex].frameFlags[index / 4] = parts[index + 2];
                    GameManager.mapMobs[unitIndex].animFrames[index / 4] = parts[index + 3];
                    if(GameManager.mapMobs[unitIndex].animFrames[index / 4].equals("1")) {
                      switch(Integer.parseInt(GameManager.mapMobs[unitIndex].frameFlags[index / 4])) {
                        case 0: {
                          GameManager.mapMobs[unitIndex].deathFrames[index / 4] = new StringBuffer(GameManager.mapMobs[unitIndex].deathFrames[index / 4]).append("(\u041f\u0440\u0438\u043d\u044f\u0442\u044c \u0437\u0430\u0434\u0430\u043d\u0438\u0435?)").toString();
                          break;
                        }
                        case 1: {
                          GameManager.mapMobs[unitIndex].deathFrames[index / 4] = new StringBuffer(GameManager.mapMobs[unitIndex].deathFrames[index / 4]).append("(\u0417\u0430\u0434\u0430\u043d\u0438\u0435 \u043f\u043e\u043b\u0443\u0447\u0435\u043d\u043e)").toString();
                          break;
                        }
                        case 2: {
                          GameManager.mapMobs[unitIndex].deathFrames[index / 4] = new StringBuffer(GameManager.mapMobs[unitIndex].deathFrames[index / 4]).append("  (\u0417\u0430\u0432\u0435\u0440\u0448\u0435\u043d\u043e)").toString();
                          break;
                        }
                      }
                    }

                    index += 4;
                  }
                }
              }

              GameManager.mapMobs[unitIndex].computeMarkLevel();
            }
            else if(!key.equals("MOVE") && !key.equals("DEL") && !key.equals("call") && !key.equals("H") && !key.equals("ACT")) {
              if(key.equals("FD")) {
                int[] state = GameUtil.parseIntArray(value, '|');
                if(flagHero) {
                  GameManager.mapMonsters[unitIndex].loadState(state);
                }
                else if(flagChaser) {
                  GameManager.auxSprites[unitIndex].loadState(state);
                }
                else if(flagEnemy) {
                  GameManager.mapMobs[unitIndex].loadState(state);
                  // A non-zero last element in the state array also updates linked positions, for
                  // these two arrays only.
                  if(state[state.length - 1] != 0) {
                    GameManager.mapMobs[unitIndex].updateLinkedPositions();
                  }

                }
                else if(flagSecond) {
                  GameManager.auxMobs[unitIndex].loadState(state);
                  if(state[state.length - 1] != 0) {
                    GameManager.auxMobs[unitIndex].updateLinkedPositions();
                  }

                }
              }
              else if(!key.equals("DB")) {
                if(key.equals("BC")) {
                  int targetId = Integer.parseInt(value);
                  if(flagHero) {
                    Actor found = targetId == GameManager.playerSprite.unitId ?
                        GameManager.playerSprite : findAltById(targetId);
                    // An unknown target id keeps the current target. tryActivate runs in both
                    // cases.
                    GameManager.mapMonsters[unitIndex].target = found == null ? GameManager.mapMonsters[unitIndex].target : found;
                    GameManager.mapMonsters[unitIndex].tryActivate();
                  }
                  else if(flagChaser) {
                    Actor found = targetId == GameManager.playerSprite.unitId ?
                        GameManager.playerSprite : findAltById(targetId);
                    GameManager.auxSprites[unitIndex].target = found == null ? GameManager.auxSprites[unitIndex].target : found;
                    GameManager.auxSprites[unitIndex].tryActivate();
                  }
                  else if(flagEnemy) {
                    Actor found = targetId == GameManager.playerSprite.unitId ?
                        GameManager.playerSprite : findAltById(targetId);
                    GameManager.mapMobs[unitIndex].target = found == null ? GameManager.mapMobs[unitIndex].target : found;
                    GameManager.mapMobs[unitIndex].tryActivate();
                  }
                  else if(flagSecond) {
                    Actor found = targetId == GameManager.playerSprite.unitId ?
                        GameManager.playerSprite : findAltById(targetId);
                    GameManager.auxMobs[unitIndex].target = found == null ? GameManager.auxMobs[unitIndex].target : found;
                    GameManager.auxMobs[unitIndex].tryActivate();
                  }
                }
                else if(key.equals("BSA")) {
                  if(flagHero) {
                    GameManager.mapMonsters[unitIndex].startChase();
                  }
                  else if(flagChaser) {
                    GameManager.auxSprites[unitIndex].startChase();
                  }
                  else if(flagEnemy) {
                    GameManager.mapMobs[unitIndex].startChase();
                  }
                  else if(flagSecond) {
                    GameManager.auxMobs[unitIndex].startChase();
                  }
                }
                else if(key.equals("AT")) {
                  if(flagHero) {
                    GameManager.mapMonsters[unitIndex].handleCommand(value);
                  }
                  else if(flagChaser) {
                    GameManager.auxSprites[unitIndex].handleCommand(value);
                  }
                  else if(flagEnemy) {
                    GameManager.mapMobs[unitIndex].handleCommand(value);
                  }
                  else if(flagSecond) {
                    GameManager.auxMobs[unitIndex].handleCommand(value);
                  }
                }
                else if(key.equals("NTB")) {
                  if(flagEnemy) {
                    GameManager.mapMobs[unitIndex].updateLinkedPositions();
                  }
                  else if(flagSecond) {
                    GameManager.auxMobs[unitIndex].updateLinkedPositions();
                  }
                }
                else if(key.equals("BTN")) {
                  if(flagEnemy) {
                    GameManager.mapMobs[unitIndex].clearMoved();
                  }
                  else if(flagSecond) {
                    GameManager.auxMobs[unitIndex].clearMoved();
                  }
                }
                else if(key.equals("ND")) {
                  if(flagHero) {
                    GameManager.mapMonsters[unitIndex].setActionId(0x5B);
                    GameManager.mapMonsters[unitIndex].visible = true;
                  }
                  else if(flagChaser) {
                    GameManager.auxSprites[unitIndex].setActionId(0x5B);
                    GameManager.auxSprites[unitIndex].visible = true;
                  }
                  else if(flagEnemy) {
                    GameManager.mapMobs[unitIndex].setActionId(0x5B);
                    GameManager.mapMobs[unitIndex].visible = true;
                  }
                  else if(flagSecond) {
                    GameManager.auxMobs[unitIndex].setActionId(0x5B);
                    GameManager.auxMobs[unitIndex].visible = true;
                  }
                }
                else if(key.equals("PR")) {
                  // "PR" is "a|b" or "a|b|sourceId". Without a source id, null is passed as the
                  // source.
                  int[] damage = GameUtil.parseIntArray(value, '|');
                  if(flagHero) {
                    GameManager.mapMonsters[unitIndex].applyDamage(damage.length > 2 ?
                        damage[2] == GameManager.playerSprite.unitId ? GameManager.playerSprite : findAltById(damage[2]) : null, 0x5E, new int[]{damage[0], damage[1]});
                  }
                  else if(flagChaser) {
                    GameManager.auxSprites[unitIndex].applyDamage(damage.length > 2 ?
                        damage[2] == GameManager.playerSprite.unitId ? GameManager.playerSprite : findAltById(damage[2]) : null, 0x5E, new int[]{damage[0], damage[1]});
                  }
                  else if(flagEnemy) {
                    GameManager.mapMobs[unitIndex].applyDamage(damage.length > 2 ?
                        damage[2] == GameManager.playerSprite.unitId ? GameManager.playerSprite : findAltById(damage[2]) : null, 0x5E, new int[]{damage[0], damage[1]});
                  }
                  else if(flagSecond) {
                    GameManager.auxMobs[unitIndex].applyDamage(damage.length > 2 ?
                        damage[2] == GameManager.playerSprite.unitId ? GameManager.playerSprite : findAltById(damage[2]) : null, 0x5E, new int[]{damage[0], damage[1]});
                  }
                }
                else if(key.equals("OV")) {
                  GameManager.gameOver = true;
                }
              }
            }
          }
        }
      }
      else {
        // The "ID" value is "unitId|group". Group 0 sets mapMobs, 1 mapMonsters, 2 auxMobs and 3
        // auxSprites. A unitId of zero or below ends the whole parse at once, so the pairs after it
        // are never applied.
        int[] ids = GameUtil.parseIntArray(value, '|');
        int unitId = ids[0];
        if(unitId <= 0) {
          return;
        }
        // The flags are never reset. A second "ID" pair with another group leaves the earlier flag
        // set, and the if-chains below check mapMonsters first, then auxSprites, then mapMobs, then
        // auxMobs, so that earlier flag still decides which array is written. A missing group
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

        // For mapMonsters, an existing slot comes from findSlotByKind. Otherwise the first slot below
        // monsterCount with unitId 0 is claimed. If no slot is free, unitIndex stays at its
        // previous value.
        if(flagHero) {
          int found = GameManager.findMonsterIndex(unitId);
          if(found == -1) {
            for(int index = 0; index < GameManager.monsterCount; ++index) {
              if(GameManager.mapMonsters[index].unitId == 0) {
                unitIndex = index;
                if(index != -1) {
                  GameManager.mapMonsters[unitIndex].unitId = unitId;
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
            if(GameManager.mapMobs[index].unitId == unitId || GameManager.mapMobs[index].unitId == -unitId) {
              unitIndex = index;
              break;
            }
          }
          if(unitIndex == -1) {
            // When no slot matches, the first slot whose unitId is 0 is claimed and stamped with
            // the new id.
            for(int index = 0; index < GameManager.npcCount; ++index) {
              if(GameManager.mapMobs[index].unitId == 0) {
                unitIndex = index;
                GameManager.mapMobs[unitIndex].unitId = unitId;
                break;
              }
            }
          }
        }
        else if(flagSecond) {
          for(int index = 0; index < GameManager.auxMobs.length; ++index) {
            if(GameManager.auxMobs[index] != null && (GameManager.auxMobs[index].unitId == unitId || GameManager.auxMobs[index].unitId == -unitId)) {
              unitIndex = index;
              break;
            }
          }
          // A slot is reused when it holds a unit with currentHp at or below 0 that is not
          // isReady, or when it is null. A null slot gets a new BattleUnit. Each reuse sets
          // auxActive.
          if(unitIndex == -1) {
            for(int index = 0; index < GameManager.auxMobs.length; ++index) {
              if(GameManager.auxMobs[index] != null && GameManager.auxMobs[index].currentHp <= 0 && !GameManager.auxMobs[index].isReady) {
                unitIndex = index;
                GameManager.auxMobs[unitIndex].unitId = unitId;
                GameManager.auxActive = true;
                break;
              }
              if(GameManager.auxMobs[index] == null) {
                unitIndex = index;
                GameManager.auxMobs[unitIndex] = new BattleUnit();
                GameManager.auxMobs[unitIndex].unitId = unitId;
                GameManager.auxActive = true;
                break;
              }
            }
          }
        }
        else if(flagChaser) {
          for(int index = 0; index < GameManager.auxSprites.length; ++index) {
            if(GameManager.auxSprites[index] != null && (GameManager.auxSprites[index].unitId == unitId || GameManager.auxSprites[index].unitId == -unitId)) {
              unitIndex = index;
              break;
            }
          }
          if(unitIndex == -1) {
            // Same reuse rule as auxMobs. A reused dead chaser sets auxActive, while a
            // newly created ChaseActor sets auxFlag.
            for(int index = 0; index < GameManager.auxSprites.length; ++index) {
              if(GameManager.auxSprites[index] != null && GameManager.auxSprites[index].currentHp <= 0 && !GameManager.auxSprites[index].isReady) {
                unitIndex = index;
                GameManager.auxSprites[unitIndex].unitId = unitId;
                GameManager.auxActive = true;
                break;
              }
              if(GameManager.auxSprites[index] == null) {
                unitIndex = index;
                GameManager.auxSprites[unitIndex] = new ChaseActor();
                GameManager.auxSprites[unitIndex].unitId = unitId;
                GameManager.auxFlag = true;
                break;
              }
            }
          }
        }
      }
    }
  }

	private static byte commandCode;

	public static Vector eventQueue = new Vector(4);

	private static StringBuffer textBuffer = new StringBuffer();

	/**
	 * Applies one unit message whose fields after index 1 are read as key/value pairs, so each
	 * pass of the loop consumes two fields. "ID" must come before the other keys, because every
	 * other key is ignored while unitIndex is still -1.
	 */
	private static void applyUnitCommands()
	{
		if (!GameManager.mapReady) {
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
					if (unitType == 1 && GameManager.mapNpcs != null) {
						for (int j = GameManager.mapNpcs.length - 1; j >= 0; j--) {
							if (GameManager.mapNpcs[j] != null
									&& !GameManager.mapNpcs[j].isReady
									&& GameManager.mapNpcs[j].currentHp <= 0
									&& GameManager.mapNpcs[j].typeName.equals(typeName)
									&& Player.currentFloor - 1 >= 0 && flags != null
									&& Player.currentFloor - 1 < flags.length
									&& flags[Player.currentFloor - 1]
									&& Math.abs(GameManager.zoneOf(GameManager.mapNpcs[j]
											.getX()) - Player.currentFloor) <= 1) {
								reusable = j;
								break;
							}
						}
					}
					unitIndex = reusable;
					if (unitIndex != -1) {
						GameManager.mapNpcs[unitIndex].unitId = unitId;
						// lastDirection is set to the slot index, the same byte that load()
						// receives for a newly created creature.
						GameManager.mapNpcs[unitIndex].lastDirection = (byte) unitIndex;
						dirty = true;
						// The result is discarded; this call has no effect on the slot chosen
						// here.
						reader.toString();
						if (GameManager.mapNpcs[unitIndex].visible) {
							GameManager.mapNpcs[unitIndex].visible = false;
						}
					} else if (unitType == 0
							|| (unitType == 1 && unitIndex == -1
									&& reader != null && isMatchingTurn(reader
										.toString()))) {
						// last empty slot, counted from the end
						int freeSlot = -1;
						if (GameManager.mapNpcs != null) {
							for (int j = GameManager.mapNpcs.length - 1; j >= 0; j--) {
								if (GameManager.mapNpcs[j] == null) {
									freeSlot = j;
									break;
								}
							}
						}
						unitIndex = findSlot(freeSlot, unitType);
						if (unitIndex >= 0) {
							GameManager.mapNpcs[unitIndex] = new Creature();
							GameManager.mapNpcs[unitIndex].unitId = unitId;
							GameManager.mapNpcs[unitIndex].typeName = String
									.valueOf(typeName);
							GameManager.mapNpcs[unitIndex]
									.loadDefinition((byte) unitIndex);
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
					GameManager.mapNpcs[unitIndex].currentHp = Integer
							.parseInt(value);
				} else if (key.equals("MC")) {
					int unitId = Integer.parseInt(value);
					GameManager.mapNpcs[unitIndex].target = findAltById(unitId);
					GameManager.mapNpcs[unitIndex].setControlled(true);
					GameManager.mapNpcs[unitIndex].actionState = 1;
					GameManager.mapNpcs[unitIndex].tryActivate();
				} else if (key.equals("BA")) {
					if (GameManager.mapNpcs[unitIndex].isReady) {
						if (GameManager.mapNpcs[unitIndex].home != null) {
							GameManager.mapNpcs[unitIndex].savedPos = new short[] {
								(short) GameManager.mapNpcs[unitIndex].home[0],
								(short) GameManager.mapNpcs[unitIndex].home[1] };
							GameManager.mapNpcs[unitIndex].stunned = false;
							GameManager.mapNpcs[unitIndex].startChase();
						}
					}
				} else if (key.equals("CC")) {
					GameManager.mapNpcs[unitIndex].setControlled(true);
				} else if (key.equals("POS")) {
					int[] home = GameUtil.parseIntArray(value, '|');
					if (GameManager.mapNpcs[unitIndex].home != null) {
						if (GameManager.mapNpcs[unitIndex].savedHome == null) {
							GameManager.mapNpcs[unitIndex].savedHome = new int[home.length];
						}
						System.arraycopy(home, 0,
								GameManager.mapNpcs[unitIndex].savedHome, 0,
								home.length);
					}
					GameManager.mapNpcs[unitIndex].setHome(home);
					// Position and floor bookkeeping run only for units placed by this message.
					// Updates to units that already exist keep their current sprite position.
					if (dirty) {
						// home needs at least two entries here, and line 296 only acts when it has
						// more than four.
						GameManager.mapNpcs[unitIndex].setPosition(home[0], home[1]);
						if (unitType == 0) {
							byte floorSlot;
							if (flags != null
									&& (floorSlot = GameManager
											.zoneOf(GameManager.mapNpcs[unitIndex]
													.getX())) > 0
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
						GameManager.mapNpcs[unitIndex].level2 = GameManager
								.zoneOf(GameManager.mapNpcs[unitIndex]
										.getX());
					}
				} else if (key.equals("AT")) {
					GameManager.mapNpcs[unitIndex].handleCommand(value);
				} else if (key.equals("PR")) {
					if (value != null) {
						GameManager.mapNpcs[unitIndex].applyReward(value);
					}
				} else if (key.equals("BF")) {
				} else if (key.equals("CL")) {
					GameManager.mapNpcs[unitIndex].targetSet = true;
					GameManager.mapNpcs[unitIndex].setControlled(true);
					GameManager.mapNpcs[unitIndex].respawn();
				} else if (key.equals("LE")) {
					if (GameManager.mapNpcs[unitIndex].isReady) {
						GameManager.mapNpcs[unitIndex].targetSet = true;
						GameManager.mapNpcs[unitIndex].setControlled(false);
						GameManager.mapNpcs[unitIndex].target = GameManager.playerSprite;
						GameManager.mapNpcs[unitIndex].isDirty = false;
						GameManager.mapNpcs[unitIndex].stunned = false;
						GameManager.mapNpcs[unitIndex].pauseAction();
						if (GameManager.mapNpcs[unitIndex].savedPos == null) {
							if (GameManager.mapNpcs[unitIndex].home != null) {
								GameManager.mapNpcs[unitIndex].savedPos = new short[] {
									(short) GameManager.mapNpcs[unitIndex].home[0],
									(short) GameManager.mapNpcs[unitIndex].home[1] };
							}
						}
					}
				} else if (key.equals("MD")) {
					if (GameManager.mapNpcs[unitIndex].actionState != 5) {
						GameManager.mapNpcs[unitIndex].visible = true;
						GameManager.mapNpcs[unitIndex].actionId = 91;
						GameManager.mapNpcs[unitIndex].dismiss();
						if (GameManager.playerSprite.target == GameManager.mapNpcs[unitIndex]) {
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
								&& GameManager.mapNpcs[monsterIndex].labelText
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
							for (int k = 0; k < damageValues.length; k++) {
								if (damageValues[k] == null) {
									damageValues[k] = String
											.valueOf(GameManager.items[j].count);
									damageMax[k] = String
											.valueOf(GameManager.items[j].maxLevel);
									damageLabels[k] = GameManager.items[j].minLevel;
									damageY[k] = 90;
									break;
								}
							}
							if (GameManager.items[j].count >= Integer
									.parseInt(GameManager.items[j].maxLevel)) {
								GameManager.items[j].status = "Завершён";
								if (GameManager.findMobIndex(Integer
										.parseInt(GameManager.items[j].extra)) != -1) {
									String[] monsterLabels = GameManager.mapMobs[GameManager
											.findMobIndex(Integer
													.parseInt(GameManager.items[j].extra))].hitFrames;
									for (int k = 0; k < monsterLabels.length; k++) {
										if (monsterLabels[k] != null
												&& monsterLabels[k]
														.equals(GameManager.items[j].title)) {
											BattleUnit monster = GameManager.mapMobs[GameManager
													.findMobIndex(Integer
															.parseInt(GameManager.items[j].extra))];
											monster.frameFlags[k] = "2";
											// Drops the last four characters of the idle label
											// before appending the completion suffix. A label
											// shorter than four characters makes substring throw.
											monster.deathFrames[k] = new StringBuffer()
													.append(monster.deathFrames[k]
															.substring(
																	0,
																	monster.deathFrames[k]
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
			if (GameManager.mapNpcs != null) {
				if (GameManager.mapNpcs[unitIndex] != null) {
					if (GameManager.mapNpcs[unitIndex].home != null) {
						if (GameManager.mapNpcs[unitIndex].home.length > 4) {
							GameManager.placeUnit(
									unitIndex,
									GameManager.mapNpcs[unitIndex].home[2],
									GameManager.mapNpcs[unitIndex].home[3]);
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
			if (GameManager.mapNpcs != null) {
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
								int j = GameManager.zoneOf(floorCode);
								int k = GameManager.mapNpcs.length;
								// Scans from the end. The first creature at least two floor slots
								// away is returned immediately. Otherwise the result is the
								// lowest-index creature on any different floor, or -1 if every
								// creature is on the same floor.
								while (--k >= 0) {
									if (GameManager.mapNpcs[k] != null
											&& Math.abs(j
													- GameManager.mapNpcs[k].level2) >= 2) {
										unitIndex = k;
										return unitIndex;
									}
									if (GameManager.mapNpcs[k] != null
											&& Math.abs(j
													- GameManager.mapNpcs[k].level2) > 0) {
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
						int playerFloor = GameManager.zoneOf(floorCode);
						if (playerFloor == Player.currentFloor
								|| GameManager.playerSprite.previousFloor == getTurnOf(text)) {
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
					int playerFloor = GameManager.zoneOf(floorCode);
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
	public static void loadAndShowText(Actor target, String text, String format, Hashtable cache) {
		if (!cache.containsKey(text.charAt(0) == 's' ? text.substring(1)
				: text)) {
			AnimationData data = AnimationData.loadFromPath("");

			// Preloaded bytes in dataCache are used once and removed, so the next miss falls back
			// to the file.
			if (GameUtil.dataCache.containsKey(text)) {
				data = AnimationData.loadFromBytes((byte[]) GameUtil.dataCache
						.remove(text));
			} else if (data == null) {
				StringBuffer path = new StringBuffer();
				path.append(Actor.spritePath)
						.append(text.charAt(0) == 's' ? text
								.substring(1) : text).append(Actor.spriteExt);
				data = AnimationData.loadFromPath(path.toString());
			}

			// For the shared cache, a failed load gives the target a fresh default sprite and
			// caches nothing, so the next call tries the load again.
			if (data == null && cache == ScriptParser.cache && target != null) {
				target.sprite = GameManager.mapBundle.createState();
				return;
			}

			if (target != null) {
				StreamUtil.loadImagesFor(data, Actor.spritePath, format,
						Actor.imageExt, (target == GameManager.playerSprite || target.kind == 0) ? GameManager.imageCache
								: null, target);
			}

			register(text.charAt(0) == 's' ? text.substring(1) : text,
					data, cache);
		}

		if (target != null) {
			target.loadSprite(getSheet(cache,
					text.charAt(0) == 's' ? text.substring(1) : text));
		}
	}

	public static AnimationData getSheet(Hashtable cache, String name) {
		return (AnimationData) cache.get(name);
	}

	private static int findUnitIndex(int unitId) {
		if (GameManager.mapNpcs != null) {
			int i = GameManager.mapNpcs.length;
			while (--i >= 0) {
				if (GameManager.mapNpcs[i] != null
						&& GameManager.mapNpcs[i].unitId == unitId) {
					return i;
				}
			}
		}
		return -1;
	}

	private static int findAltIndex(int unitId) {
		if (GameManager.mapUnits == null) {
			return -1;
		}

		for (int i = 0; i < GameManager.slotCount; i++) {
			if (GameManager.mapUnits[i] != null
					&& GameManager.mapUnits[i].unitId == unitId) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Stops at the first null, so mapMonsters entries are expected to be packed below monsterCount.
	 */
	private static int findPoolIndex(int unitId) {
		for (int i = 0; i < GameManager.monsterCount; i++) {
			if (GameManager.mapMonsters[i] == null) {
				return -1;
			}
			if (GameManager.mapMonsters[i].unitId == unitId) {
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
									GameScreen.screenWidth - 20);
				}
			} else if (key.equals("P")) {
				if (!value.equals("")) {
					if (MainScreen.findByName(name, section) != null) {
						MainScreen.findByName(name, section).values = GameUtil
								.wrapColoredText(value,
										GameScreen.screenWidth - 20);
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
							GameManager.addItemInfo(GameManager.items,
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
							GameManager.addItemInfo(GameManager.bagSlots,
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
				MainScreen.widgets[2].selected = 0;
				lastMessage = value;
				String[] nav = GameUtil.splitString(value, '|');
				MainScreen.reset();
				GameManager.showDialog(nav[0]);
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
			if (GameManager.mapMobs[i] == null) {
				return -1;
			}
			if (GameManager.mapMobs[i].unitId == unitId) {
				return i;
			}
		}
		return -1;
	}

	public static Actor findAltById(int unitId) {
		for (int i = 0; i < GameManager.slotCount; i++) {
			if (GameManager.mapUnits != null) {
				if (GameManager.mapUnits[i] != null) {
					if (GameManager.mapUnits[i].unitId == unitId) {
						return GameManager.mapUnits[i];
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
	 * kind last set by TP: 1 mapNpcs, 2 player or mapUnits, 3 mapMonsters, 4 mapMobs, then auxMobs, then
	 * auxSprites.
	 */
	private static void applyUnitUpdates() {
		int fields = reader.fieldCount();
		Actor target = null;
		Actor source = null;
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
							source = GameManager.mapUnits[index];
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
						target = GameManager.mapNpcs[j];
					} else if (targetLevel == 2) {
						if (id == GameManager.playerSprite.unitId)
							target = GameManager.playerSprite;
						else {
							int index = findAltIndex(id);
							if (index == -1)
								continue;
							target = GameManager.mapUnits[index];
						}
					} else if (targetLevel == 3) {
						int index2 = findPoolIndex(id);
						if (index2 == -1)
							continue;
						target = GameManager.mapMonsters[index2];
					} else if (targetLevel == 4) {
						int index4 = findUnitGroupIndex(id);
						if (index4 != -1) {
							target = GameManager.mapMobs[index4];
						} else {
							// searched from the end, map units before event units
							target = null;
							if (GameManager.auxMobs != null) {
								for (int j = GameManager.auxMobs.length - 1; j >= 0; j--) {
									if (GameManager.auxMobs[j] != null
											&& GameManager.auxMobs[j].unitId == id) {
										target = GameManager.auxMobs[j];
										break;
									}
								}
							}
							if (target == null && GameManager.auxSprites != null) {
								for (int j = GameManager.auxSprites.length - 1; j >= 0; j--) {
									if (GameManager.auxSprites[j] != null
											&& GameManager.auxSprites[j].unitId == id) {
										target = GameManager.auxSprites[j];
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
    public static String[] lines;
    public static Hashtable properties;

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
                    // sy[0] is the message type. Type 6 goes through showMessage and every other
                    // type through queueNoticeNoGap, but both are logged with the same entry.
                    int enumValue = Integer.parseInt(sy[0]);
                    if (enumValue == 6) {
                        showMessage(sy[1]);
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
        Actor target = null;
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
                            sprite = GameManager.mapUnits[monId];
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
                                target = GameManager.mapNpcs[targetId];
                            }
                            break;
                        case 2:
                            if (mid == GameManager.playerSprite.unitId) {
                                target = GameManager.playerSprite;
                            } else {
                                int enumValue = findAltIndex(mid);
                                if (enumValue != -1) {
                                    target = GameManager.mapUnits[enumValue];
                                }
                            }
                            break;
                        case 3:
                            int npcId = findPoolIndex(mid);
                            if (npcId != -1) {
                                target = GameManager.mapMonsters[npcId];
                            }
                            break;
                        case 4:
                            npcId = findUnitGroupIndex(mid);
                            if (npcId != -1) {
                                target = GameManager.mapMobs[npcId];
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
                int ibIndex = GameManager.findMonsterIndex(Integer.parseInt(objName));
                if (field.equals("IB")) {
                    if (ibIndex != -1) {
                        // The script value is halved, but never below one, before it is stored.
                        int enumValue = halfAtLeastOne(Integer.parseInt(reader.getField(i)));
                        GameManager.mapMonsters[ibIndex].currentHp = enumValue;
                    }
                } else {
                    if (ibIndex != -1) {
                        int enumValue = halfAtLeastOne(Integer.parseInt(reader.getField(i)));
                        GameManager.mapMonsters[ibIndex].currentHp = enumValue;
                    }
                }
            } else if (field.equals("IM") || field.equals("IM1")) {
                int imIndex = GameManager.findMonsterIndex(Integer.parseInt(objName));
                if (field.equals("IM")) {
                    if (imIndex != -1) {
                        int enumValue = halfAtLeastOne(Integer.parseInt(reader.getField(i)));
                        GameManager.mapMonsters[imIndex].shieldPoints = enumValue;
                    }
                } else {
                    if (imIndex != -1) {
                        int enumValue = halfAtLeastOne(Integer.parseInt(reader.getField(i)));
                        GameManager.mapMonsters[imIndex].shieldPoints = enumValue;
                    }
                }
            } else if (field.equals("BS")) {
                GameUtil.parseIntArray(reader.getField(i), '|');
            }
        }
        // Moving the player sprite also refreshes the view and resets the main screen.
        if (objName.equals(GameManager.playerSprite.label2)) {
            GameManager.playerSprite.setPosition(xM, yM);

            GameManager.updateView();
            MainScreen.reset();
        }
        int monId = GameManager.findUnitIndex(objName);

        if (monId != -1) {
            if (xM != -1 && yM != -1) {
                // A packedPos of -1 marks a unit not yet placed. Only then are its row, position
                // and hit box set. Later records only update packedPos.
                if (GameManager.mapUnits[monId].targetCode == -1) {
                    // Row height is worldHeight / rowCount. With 640 and 10 that gives 64, so y =
                    // 200 gives row 3.
                    GameManager.mapUnits[monId].tileRow = (byte) (yM / (GameManager.tileSizeY / GameManager.tileStepX));
                    GameManager.mapUnits[monId].setPosition(xM, yM);
                    GameManager.mapUnits[monId].initHitBox();
                }
                //Packed coordinate to 1 value.
                GameManager.mapUnits[monId].targetCode = xM;
                // x sits in the low 15 bits and y above them. For x = 100 and y = 3 this gives 100
                // | 98304 = 98404. An x of 32768 or more would spill into y's bits.
                GameManager.mapUnits[monId].targetCode |= (yM << 15); //Store X,Y in packedPos
            }
            // The player follows the new position only while following the unit whose number
            // equals Player.counter.
            if (Integer.parseInt(objName) == Player.counter && Player.isFollowing) {
                GameManager.playerSprite.moveTo(xM, yM);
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
                monID = GameManager.findUnitIndex(value);
            } else {
                if (monID != -1 && !key.equals("BG")) {
                    if (key.equals("N")) {
                        GameManager.mapUnits[monID].labelText = value;
                        GameUtil.smallFont.stringWidth(value);
                    } else if (key.equals("RI")) {
                        //Remove old sprite image
                        GameManager.mapUnits[monID].loadSpriteByName(String.valueOf(GameManager.mapUnits[monID].spriteId), false);
                        GameManager.mapUnits[monID].spriteId = Short.parseShort(value);
                    } else if (key.equals("ST")) {
                        int state = Integer.parseInt(value);
                        // State 0 despawns the unit. A casting unit also has its sprite released
                        // in between.
                        if (state == 0) {
                            if (GameManager.mapUnits[monID].isCasting) {
                                GameManager.mapUnits[monID].exitFollowMode();
                                GameManager.mapUnits[monID].loadSpriteByName(String.valueOf(GameManager.mapUnits[monID].spriteId), false);
                            }
                            GameManager.mapUnits[monID].exitFollowMode();
                        } else if (state == 1) {
                            GameManager.mapUnits[monID].loadSpriteByName(String.valueOf(GameManager.mapUnits[monID].spriteId), true);
                            GameManager.mapUnits[monID].onSpawn();
                        } else if (state == 2) {
                            GameManager.mapUnits[monID].playAnimation(80, 1);
                            if (GameManager.mapUnits[monID].isCasting) {
                                GameManager.mapUnits[monID].loadSpriteByName(String.valueOf(GameManager.mapUnits[monID].spriteId), false);
                                GameManager.mapUnits[monID].isCasting = false;
                            }
                        }
                    } else if (key.equals("CR")) {
                        Integer.parseInt(value, 16);
                    }
                }
            }
        }
    }

   private static void loadImageSet(AnimationPlayer player, boolean flipped, byte group, int[] frames) {
      if (frames != null) {
         for (int i = 0; i < frames.length; i++) {
            int frameId = frames[i];
            short[] frameIds;
            int frameIndex;
            if ((frameIndex = MoveUnit.findFrame(frameIds = GameManager.getHeadFrames(group, flipped), frameId, player)) != -1) {
               String key = String.valueOf(frameId);
               StringBuffer path;
               (path = new StringBuffer()).append(Actor.spritePath).append(key).append(Actor.imageExt);
               Image image;
               if (GameManager.imageTable.containsKey(key)) {
                  image = (Image)GameManager.imageTable.get(key);
                  GameManager.updateRefCount(key, true);
               } else {
                  image = GameUtil.loadCachedImage(Actor.spritePath, key, 0, false);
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
                     if (GameManager.imageTable != null && GameManager.imageTable.containsKey(frameKey)) {
                        GameManager.imageTable.get(frameKey);
                     } else {
                        GameManager.cacheImage(frameKey, GameUtil.loadCachedImage(Actor.spritePath, frameKey, 0, false));
                     }

                     player.setImage(frameIds[j], (Image)GameManager.imageTable.get(frameKey));
                  }
               }

               if (image != null) {
                  player.setImage(frameIndex, image);
                  player.replaceFrame((short)frameIndex, (short)frameId);
               }
            }
         }
      } else {
         short[] frameIds = GameManager.getHeadFrames(group, flipped);
         if (player.frameIds == null) {
            player.frameIds = new short[frameIds.length];
            System.arraycopy(frameIds, 0, player.frameIds, 0, frameIds.length);
         }

         if (player.images == null) {
            int length = frameIds.length;

            for (int i = 0; i < length; i++) {
               String key = String.valueOf(frameIds[i]);
               if (GameManager.imageTable != null && GameManager.imageTable.containsKey(key)) {
                  GameManager.imageTable.get(key);
                  GameManager.updateRefCount(key, true);
               } else {
                  GameManager.cacheImage(key, GameUtil.loadCachedImage(Actor.spritePath, key, 0, false));
               }

               player.setImage(frameIds[i], (Image)GameManager.imageTable.get(key));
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
                  MainScreen.bagItems3[index] = GameUtil.wrapText(parts[1], GameScreen.screenWidth - 20);
               }
            }
         } else if (key.equals("VN")) {
            String[] parts = GameUtil.splitString(value, '|');
            MainScreen.itemCodes = new String[MainScreen.itemNames3.length];
            MainScreen.itemLines = new String[MainScreen.itemNames3.length];
            MainScreen.itemCodes[MainScreen.widgets[4].getIndex()] = parts[0];
            MainScreen.itemLines[MainScreen.widgets[4].getIndex()] = parts[1];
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
               GameManager.itemSlots[4] = new Ability[32];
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

                  for (int k = 0; k < GameManager.itemSlots[4].length; k++) {
                     if (GameManager.itemSlots[4][k] == null) {
                        GameManager.itemSlots[4][k] = new Ability(Integer.parseInt(typeText), Integer.parseInt(idText), GameUtil.splitString(effects, '*'), name, k, Integer.parseInt(levelText), Integer.parseInt(valueText), Integer.parseInt(extraText));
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
               GameManager.itemSlots[4] = new Ability[32];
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

                  for (int k = 0; k < GameManager.itemSlots[4].length; k++) {
                     if (GameManager.itemSlots[4][k] == null) {
                        GameManager.itemSlots[4][k] = new Ability(0, Integer.parseInt(idText), GameUtil.splitString(effects, '*'), name, k, Integer.parseInt(levelText), 0, 0);
                        GameManager.itemSlots[4][k].setSlot(slotRow, slotColumn);
                        break;
                     }
                  }
               }

               MainScreen.stopWaiting();
               if (MainScreen.mode != -11) {
                  MainScreen.applyCommand(-11);
               }

               MainScreen.craftSkill = 2;
               MainScreen.widgets[2].rowOffset = 0;
               commandBuffer.setLength(0);
            } else if (commandCode != 81 && commandCode != 85) {
               if (commandCode == 82) {
                  String[] parts;
                  MainScreen.bagItems3 = new String[(parts = GameUtil.splitString(commandBuffer.toString(), '|')).length][];

                  for (int j = 0; j < parts.length; j++) {
                     MainScreen.bagItems3[j] = GameUtil.wrapText(parts[j], GameScreen.screenWidth - 20);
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
                     String[] wrapped = GameUtil.wrapText(entries[j], GameScreen.screenWidth - 20);

                     for (int k = 0; k < wrapped.length && line < MainScreen.craftIngredients.length; k++) {
                        MainScreen.craftIngredients[line++] = wrapped[k];
                     }
                  }
               } else if (commandCode == 2) {
                  items = GameUtil.splitString(commandBuffer.toString(), '&');
                  GameManager.itemSlots[4] = new Ability[MainScreen.rowHeight];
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

                     for (int k = 0; k < GameManager.itemSlots[4].length; k++) {
                        if (GameManager.itemSlots[4][k] == null) {
                           GameManager.itemSlots[4][k] = new Ability(Integer.parseInt(typeText), Integer.parseInt(idText), GameUtil.splitString(effects, '*'), name, k, Integer.parseInt(levelText), Integer.parseInt(valueText), Integer.parseInt(extraText));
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
                  GameManager.nameTableA = new String[Math.max(0, Integer.parseInt(MainScreen.adCount))];
                  if (commandBuffer.length() == 0) {
                     MainScreen.widgets[4].setItems(MainScreen.memberTexts());
                     continue;
                  }

                  String[] parts = GameUtil.splitString(commandBuffer.toString(), '&');
                  MainScreen.memberLabels = GameUtil.splitString(inputBuffer.toString(), '&');

                  for (int j = 0; j < GameManager.nameTableA.length; j++) {
                     if (GameManager.nameTableA[j] == null) {
                        System.arraycopy(parts, 0, GameManager.nameTableA, j, Math.min(parts.length, GameManager.nameTableA.length - j));
                        break;
                     }
                  }

                  MainScreen.widgets[4].setItems(MainScreen.memberTexts());
                  MainScreen.widgets[5].updateScrollBar();
                  commandBuffer.setLength(0);
                  inputBuffer.setLength(0);
               } else if (commandCode == 3) {
                  String[] parts;
                  MainScreen.clanMainName = (parts = GameUtil.splitString(commandBuffer.toString(), '|'))[0];
                  MainScreen.clanDeputy = parts[1];
                  MainScreen.clanInternet = parts[2];
                  MainScreen.clanNotes = GameUtil.wrapText(parts[3], GameScreen.screenWidth - 40);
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
                  GameManager.nameTableB = new String[50];
                  if (commandBuffer.length() == 0) {
                     MainScreen.widgets[4].setItems(MainScreen.partyTexts());
                     continue;
                  }

                  MainScreen.isScrolling = false;
                  String[] parts = GameUtil.splitString(commandBuffer.toString(), '&');
                  GameManager.nameTableC = GameUtil.splitString(inputBuffer.toString(), '&');

                  for (int j = 0; j < GameManager.nameTableB.length; j++) {
                     if (GameManager.nameTableB[j] == null) {
                        System.arraycopy(parts, 0, GameManager.nameTableB, j, Math.min(parts.length, GameManager.nameTableB.length - j));
                        break;
                     }
                  }

                  MainScreen.widgets[4].setItems(MainScreen.partyTexts());
                  MainScreen.widgets[5].updateScrollBar();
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
               MainScreen.widgets[4].setHeight(5 + (MainScreen.countNonNull((Object[])MainScreen.widgets[4].items) > 5 ? 5 * GameUtil.lineHeight : MainScreen.countNonNull((Object[])MainScreen.widgets[4].items) * GameUtil.lineHeight));
               MainScreen.widgets[4].rowOffset = 0;
               MainScreen.widgets[4].selected = 0;
               MainScreen.widgets[5].setHeight(MainScreen.widgets[4].getHeight() - 20);
               MainScreen.widgets[5].updateScrollBar();
               if (commandCode == 85) {
                  MainScreen.bizState = 3;
                  MainScreen.widgets[0].setText(MainScreen.businessStates[MainScreen.widgets[4].getIndex()] == 0 ? "Открыто" : "Модернизация");
               }

               commandBuffer.setLength(0);
            }

            clearBuffers();
            auxBuffer.setLength(0);
         } else if (value.equals("E")) {
            clearBuffers();
         }
      }
   }

   // Gap: called once the unit list of type 10 is stored; what it refreshes is not in the sources.
   private static void refreshUnits() {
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
							GameManager.playerSprite.parseSkillSlots(as1[0] + "+" + as1[1]);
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
						GameManager.playerSprite.setCurrentTarget(sp1);
						Player.canAct = false;
					}
				} else if(k1 <= 0) {
					Player.canAct = true;
				}
				
			} else if (OB.equals("DE")) {
				if(GameManager.playerSprite != null && IT != null && !IT.equals("")) {
					GameManager.playerSprite.removeSlot(new Integer(Integer.parseInt(IT)));
				}
			} else if (OB.equals("HU")) {
				int[] skillsToAdd;
								
				if((skillsToAdd = GameUtil.parseIntArray(IT, '|')) != null && skillsToAdd.length == 1 && skillsToAdd[0] == -1) {
					MainScreen.reset();
					GameManager.playerSprite.needsRetarget = true;
					GameScreen.useKeyboard = true;					
					GameManager.playerSprite.resetState();
                    GameManager.playerSprite.hanging = false;
                    continue;
				}else if(skillsToAdd != null && skillsToAdd.length == 1 && skillsToAdd[0] == -2) {                
					GameManager.playerSprite.setAction(0);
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
                    GameManager.updateCamera();
                    GameManager.updateView();
                }
			} else if (OB.equals("+CR")) {
				if(GameManager.playerSprite != null) {
					int color = Integer.parseInt(IT, 16);
				}
			} else if (OB.equals("ID")) {
				GameManager.playerSprite.labelText = IT;
				int k3 = GameUtil.smallFont.stringWidth(IT);
				GameScreen.playerName = IT;
				for(int l1 = 0; l1 < GameManager.heroSlots.length; l1++) {
					if(GameManager.heroSlots[l1] != null && IT.equals(GameManager.heroSlots[l1].name)) {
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
					GameManager.playerSprite.kindId = Byte.parseByte(IT);
					GameManager.playerSprite.initSkills();
				} else {
					GameManager.playerSprite.kindId = Byte.parseByte(IT);
					GameManager.playerSprite.initSkills();
				}
			} else if (OB.equals("CV")) {
				GameManager.playerSprite.baseRange = Integer.parseInt(IT);
				GameManager.playerSprite.rangeScale = GameManager.playerSprite.rangeFactor * GameManager.playerSprite.baseRange / GameManager.playerSprite.maxRange;
				
				if(GameManager.playerSprite.alignmentLabel.equals("Нейтральный")) {
					GameManager.playerSprite.pendingAction2 = 100;
					GameManager.playerSprite.phase = 100;
					GameManager.playerSprite.tickCount = 100;
				} else if (GameManager.playerSprite.alignmentLabel.equals("Небесный мир")) {
					if(GameUtil.percentOf(GameManager.playerSprite.baseRange, 20000) >= 55 && GameUtil.percentOf(GameManager.playerSprite.baseRange, 20000) < 60) {
						GameManager.playerSprite.pendingAction2 = 110;
						GameManager.playerSprite.phase = 110;
						GameManager.playerSprite.tickCount = 110;
					} else if (GameUtil.percentOf(GameManager.playerSprite.baseRange, 20000) >= 60 && GameUtil.percentOf(GameManager.playerSprite.baseRange, 20000) < 70) {
						GameManager.playerSprite.pendingAction2 = 120;
						GameManager.playerSprite.phase = 120;
						GameManager.playerSprite.tickCount = 120;
					} else if (GameUtil.percentOf(GameManager.playerSprite.baseRange, 20000) >= 70 && GameUtil.percentOf(GameManager.playerSprite.baseRange, 20000) < 80) {
						GameManager.playerSprite.pendingAction2 = 130;
						GameManager.playerSprite.phase = 130;
						GameManager.playerSprite.tickCount = 130;
					} else if (GameUtil.percentOf(GameManager.playerSprite.baseRange, 20000) >= 80 && GameUtil.percentOf(GameManager.playerSprite.baseRange, 20000) <= 100) {
						GameManager.playerSprite.pendingAction2 = 140;
						GameManager.playerSprite.phase = 140;
						GameManager.playerSprite.tickCount = 140;
					}
				} else if (GameManager.playerSprite.alignmentLabel.equals("Преисподня")) {
					if(GameUtil.percentOf(20000 - GameManager.playerSprite.baseRange, 20000) >= 55 && GameUtil.percentOf(20000 - GameManager.playerSprite.baseRange, 20000) < 60) {
						GameManager.playerSprite.pendingAction2 = 110;
						GameManager.playerSprite.phase = 110;
						GameManager.playerSprite.tickCount = 110;
					} else if (GameUtil.percentOf(20000 - GameManager.playerSprite.baseRange, 20000) >= 60 && GameUtil.percentOf(20000 - GameManager.playerSprite.baseRange, 20000) < 70) {
						GameManager.playerSprite.pendingAction2 = 120;
						GameManager.playerSprite.phase = 120;
						GameManager.playerSprite.tickCount = 120;
					} else if (GameUtil.percentOf(20000 - GameManager.playerSprite.baseRange, 20000) >= 70 && GameUtil.percentOf(20000 - GameManager.playerSprite.baseRange, 20000) < 80) {
						GameManager.playerSprite.pendingAction2 = 130;
						GameManager.playerSprite.phase = 130;
						GameManager.playerSprite.tickCount = 130;
					} else if (GameUtil.percentOf(20000 - GameManager.playerSprite.baseRange, 20000) >= 80 && GameUtil.percentOf(20000 - GameManager.playerSprite.baseRange, 20000) <= 100) {
						GameManager.playerSprite.pendingAction2 = 140;
						GameManager.playerSprite.phase = 140;
						GameManager.playerSprite.tickCount = 140;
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
				for(int j5 = 0; j5 < as4.length && j5 < GameManager.playerSprite.costResults.length && j5 < GameManager.playerSprite.costTable.length; j5++) {
					GameManager.playerSprite.costResults[j5] = Integer.parseInt(as4[j5]);
					if(GameManager.playerSprite.costResults[j5] > GameManager.playerSprite.costTable[j5]) {
						GameManager.playerSprite.costResults[j5] = GameManager.playerSprite.costTable[j5];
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
                		GameManager.playerSprite.subLabel = MainScreen.clanTitle = IT;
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
				GameManager.playerSprite.label2 = IT;
				GameManager.playerSprite.unitId = Integer.parseInt(IT);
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
                        GameManager.playerSprite.currentHp = ispt;
                        if(ispt <= 0) {
                            GameManager.playerSprite.currentHp = 0;
                            GameManager.playerSprite.die();
                        }
			} else if (OB.equals("MMP")) {
				GameManager.playerSprite.maxMana = Integer.parseInt(IT);
			} else if (OB.equals("MP")) {
				GameManager.playerSprite.shieldPoints = Integer.parseInt(IT);
				if(GameManager.playerSprite.shieldPoints > GameManager.playerSprite.maxMana) {
					GameManager.playerSprite.maxMana = GameManager.playerSprite.shieldPoints;
				}
			} else if (OB.equals("EX")) {
				int exmm[];
				if((exmm = GameUtil.parseIntArray(IT, '|')) != null && exmm.length >= 2) {
					GameManager.setProgress(exmm[0], exmm[1]);
				}
			} else if (OB.equals("LV")) {
				GameManager.playerSprite.level = Integer.parseInt(IT);
				GameManager.heroSlots[GameScreen.slotIndex].level = (byte)Integer.parseInt(IT);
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
					String stanceString = GameManager.playerSprite.labelText + "|" + GameManager.playerSprite.level + "|" + MainScreen.classNames[GameManager.playerSprite.kindId - 1]
									+ "|" + GameManager.lastX + "|" + GameManager.lastY + "|" + IT;
					String subStrings[] = GameUtil.splitString(stanceString, '|');
					GameManager.playerSprite.alignmentLabel = subStrings[5];
					GameManager.playerSprite.subLabel = subStrings[6];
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
				if((tokens = GameUtil.splitString(IT, '|')).length > 1 && GameManager.chatCache != null) {
					int subcount = GameManager.chatCache.length;
					for(int subIdx = 0; subIdx < tokens.length - 1; subIdx += 3) {
						for(int keyIdx = 0; keyIdx < subcount; keyIdx++) {
							if(!tokens[subIdx].equals(GameManager.chatCache[keyIdx])) continue;
							int val = Integer.parseInt(tokens[subIdx + 1]) / 2;
							GameManager.dataA[keyIdx] = (byte)(val > 50?50:val);
							int val2 = Integer.parseInt(tokens[subIdx + 2]) / 2;
							GameManager.dataB[keyIdx] = (byte)(val2 > 50?50:val2);
						}
					}
				}
			} else if (OB.equals("DW1")) {
				String[] tokens;
				if((tokens = GameUtil.splitString(IT, '|')).length > 1 && GameManager.chatCache != null) {
					int subcount = GameManager.chatCache.length;
					for(int subIdx = 0; subIdx < tokens.length - 1; subIdx += 2) {
						for(int keyIdx = 0; keyIdx < subcount; keyIdx++) {
							if(!tokens[subIdx].equals(GameManager.chatCache[keyIdx])) continue;
							GameManager.valueTexts[keyIdx] = tokens[subIdx + 1];
						}
					}
				}
			} else if (OB.equals("ST")) {
				switch(Byte.parseByte(IT)) {
					case 0:
						GameManager.playerSprite.loadSpriteByName(String.valueOf(GameManager.playerSprite.spriteId), false);
						GameManager.playerSprite.exitFollowMode();
					break;
					case 1:
						GameManager.playerSprite.loadSpriteByName(String.valueOf(GameManager.playerSprite.spriteId), true);
						GameManager.playerSprite.onSpawn();
					break;
					case 2:
						GameManager.playerSprite.die();
					break;
				}
			} else if (OB.equals("RI")) {
				GameManager.playerSprite.loadSpriteByName(String.valueOf(GameManager.playerSprite.spriteId), false);
				short rid = Short.parseShort(IT);
				GameManager.playerSprite.spriteId = rid;
			} else if (OB.equals("SC")) {
				GameManager.setSceneChange(true);
			} else if (OB.equals("T")) {
				GameScreen.errorCode = Integer.parseInt(IT);
			} else if (OB.equals("Err")) {
				GameManager.showDialog(IT);
				NetworkClient.disconnect();
				GameManager.resetPlayer();
				MainScreen.stopWaiting();
				clearBuffers();
				if(IT.equals("删除角色成功")) {
					GameManager.showDialog(IT);
					GameScreen.screenId = 38;
					GameManager.heroSlots[GameScreen.slotIndex] = null;
					GameScreen.slotIndex = (byte)GameScreen.findFirstNamedSlot();
					GameScreen.slotIndex = 0;
					GameScreen.playerName = "*";
				    GameScreen.refreshSlots();
					return;
				}
				if (IT.indexOf("创建角色成功") != -1) {
					GameScreen.screenId = 38;
					GameManager.heroSlots[GameScreen.slotIndex] = GameManager.draftHero;
					GameManager.draftHero = null;
					GameScreen.creatingCharacter = false;
					GameScreen.createFieldIndex = 0;
				    GameScreen.refreshSlots();
					if(MainScreen.countNonNull(GameManager.heroSlots) == 1) {
				    	   GameManager.autoSelectPlayer();
				    	   GameScreen.pendingAction = 8;
					} else {
						GameManager.showDialog(IT);
					}
					return;
	    				} else if(IT.indexOf("Ввели не существующий логин, повторно ввести?") != -1) {
					GameManager.showDialog(IT);
					GameScreen.showLogin();
					MainScreen.widgets[40].setText("Регистрация");
				} else if(IT.indexOf("Ваша учетная запись не проверяется, пожалуйста, войдите в систему снова!") != -1) {
					GameManager.showDialog(IT);
					GameScreen.showLogin();
					MainScreen.widgets[40].setText("Назад");
				} else if(IT.indexOf("Регистрация успешна!") != -1) {
					GameScreen.menuCursor = 2;
					return;
				} else if(IT.indexOf("Название можно(буквы,цифры,символ)") != -1 || 
						  IT.indexOf("Имя бойцы не более( 6 символ)") != -1 ||
						  IT.indexOf("Нельзя создать бойца,имя уже существует,введите новое!") != -1 ||
						  IT.indexOf("Имя Бойца нельзя использовать знаки препинания,личные местоимения.") != -1) {
					GameScreen.screenId = 38;
					MainScreen.widgets[0].setText("Да");
					GameManager.draftHero.name = "";
					GameManager.showDialog(IT);
				} else if(IT.indexOf("Бойц не создан!") != -1) {
					GameManager.showDialog(IT);
					GameScreen.screenId = 38;
					GameScreen.mode = 1;
					GameScreen.playerName = "*";
					return;
				} else {
					GameManager.showDialog(IT);
					GameScreen.showLogin();
					GameScreen.retried = false;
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
                queueNotice(value);
                addEntry(5, "Система", value, null);
                GameManager.refreshScreen();
                MainScreen.stopWaiting();
            }else if (key.equals("FL") || key.equals("LG")){
                // these keys are ignored
            }else if (key.equals("UP")){
                GameScreen.getTimeStamp();
                queueNotice(value);
                addEntry(5, "Система", value, null);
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
					MainScreen.forgeFocus = 131;
				}else if(value.equals("2")){
					MainScreen.bagItems2 = MainScreen.buildItemsOfTypes(new int[]{1, 9});
					MainScreen.selectedItem = null;
                   	MainScreen.dragItem = null;
                    MainScreen.scrollOffset2 = 0;
					MainScreen.forgeFocus = 131;
				}else if(value.equals("3")){
					MainScreen.bagItems2 = MainScreen.buildItemsOfTypes(new int[]{1, 6, 2, 8});
					MainScreen.selectedItem = null;
                   	MainScreen.dragItem = null;
                   	MainScreen.dragMosaic = null;
                   	MainScreen.itemLabels = new String[4];
                    MainScreen.scrollOffset2 = 0;
					MainScreen.forgeFocus = 131;
				}else if(value.equals("4")){
					MainScreen.bagItems2 = MainScreen.buildItemsOfTypes(new int[]{2, 3, 10});
					MainScreen.selectedItem = null;
                   	MainScreen.dragItem = null;
                   	MainScreen.dragMosaic = null;
                   	MainScreen.itemLabels = new String[4];
                   	MainScreen.slotItems = new Ability[4];
                    MainScreen.scrollOffset2 = 0;
					MainScreen.forgeFocus = 131;
				}else if(value.equals("5")){
					MainScreen.bagItems2 = MainScreen.buildItemsOfTypes(new int[]{2});
					MainScreen.selectedItem = null;
                   	MainScreen.dragItem = null;
                   	MainScreen.dragMosaic = null;
                   	MainScreen.itemLabels = new String[4];
                   	MainScreen.slotItems = new Ability[4];
                    MainScreen.scrollOffset2 = 0;
					MainScreen.forgeFocus = 131;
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
					GameManager.sendCommand("party", "4", String.valueOf(MainScreen.widgets[4].selected + MainScreen.widgets[4].rowOffset), String.valueOf(MainScreen.widgets[4].visibleRows), null);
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
					queueNotice(value);
					addEntry(5, "Система", value, null);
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
					GameManager.logout(0);
				}
           	}else if (key.equals("RG")){
            }else if (key.equals("WN")){
				GameManager.playerName = value;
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
					if ((GameManager.zoomLevel = maxLevel) == 0) {
                        GameManager.zoomLevel = 1;
                    }

                	flags = new boolean[GameManager.zoomLevel];
                    for(int idx2 = flags.length - 1; idx2 >= 0; idx2--){
                    	flags[idx2] = false;
                    }
					
                    GameManager.playerSprite.currentFloor = GameManager.zoneOf(GameManager.playerSprite.getX());

                } else if (key.equals("Y")) {

                	String[] fields = GameUtil.splitString(value, '|');
                	GameManager.playerName = fields[0];
						
					// Coordinates are updated only when both are present, so a position with only
					// one of them keeps the old map position.
					if (!fields[1].equals("") && !fields[2].equals("")) {
                        GameManager.startX = Short.parseShort(fields[1]);
                        GameManager.startY = Short.parseShort(fields[2]);
                    }

                } else if (key.equals("IN")) {
                	
                } else if (key.equals("F")) { // map name

					GameManager.gameState = 2;
					if(GameScreen.loginType !=5)
						GameManager.mapState = 1;
					else{
						GameManager.mapState = 2;
					}
                	
                	partialLoad = true;
					SmsSender.clearBuffer();
					
                	// A value of length 0 or 1 carries no map name. It keeps the current map and
                	// only returns to state 1 if a hero exists; without a hero the whole parse
                	// stops there.
                	if (value.length() > 1) {

                		String[] mapFields = GameUtil.splitString(value, '|');
						
						GameManager.hasItems = false;
					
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
                    				if (!GameManager.imageSet.containsKey(shortKey))
                    					GameManager.imageSet.put(shortKey, shortKey);
                    			}
                        	}
                    		
                    		GameManager.mapLoading = false;
                    		GameManager.clearMap();
                    		
                    	}

                		GameManager.currentMapName = mapFields[0];
						GameManager.layerMode = 1;
						// The layer defaults to 1 when the value has no second '|' field.
						if (mapFields.length > 1) {
                    		GameManager.layerMode = Byte.parseByte(mapFields[1]);
                    	}
                	} else {
						if (GameManager.playerSprite == null) {
                            return;
                        }

                		GameManager.gameState = 1;
                	}
				} else if (key.equals("RD")) {
					
					// dirtyFlag stays false while the item arrays are being replaced. If a row
					// fails to parse, the exception leaves it false with partly filled arrays.
					GameManager.hasItems = false;					
					String[] taskEntries = GameUtil.splitString(value, ',');
					
					int size = taskEntries.length;
					
					GameManager.itemNames = new String[size];
					GameManager.tileXs = new short[size];
					GameManager.tileYs = new short[size];
					GameManager.tileAttrs = new short[size];
					GameManager.tileIds = new int[size];
					
					GameManager.roomNames = new String[size];
					GameManager.roomFlags = new byte[size];
					
					for(int idx2 = 0; idx2 < size; idx2++){

						String[] taskFields = GameUtil.splitString(taskEntries[idx2], '|');
						
        				GameManager.itemNames[idx2] = taskFields[0];
						GameManager.tileXs[idx2] = Short.parseShort(taskFields[1]);
						GameManager.tileYs[idx2] = Short.parseShort(taskFields[2]);
						GameManager.tileAttrs[idx2] = Short.parseShort(taskFields[3]);
						// The value is parsed as a short, so the range is -32768..32767 even
						// though it is stored in an int.
						GameManager.tileIds[idx2] = (int)Short.parseShort(taskFields[4]);
						
						// texts and flags are stored by id (1-based)
						GameManager.roomNames[Short.parseShort(taskFields[1])-1] = taskFields[5];
						GameManager.roomFlags[Short.parseShort(taskFields[1])-1] = Byte.parseByte(taskFields[6]);
					}
					
					GameManager.hasItems = true;
	                
				} else if (key.equals("SJ")) {
					
					GameManager.hasItems = false;					
					GameManager.itemNames = GameUtil.splitString(value, '|');
				} else if (key.equals("B")||key.equals("PB")) {
                	
                	commandBuffer.append('|').append(value);
                	
                } else if (key.equals("VI")) {

				}else if (key.equals("NPC")) {
                	
					GameUtil.parseIntArray(value, '|');
                    
                } else if (key.equals("NM")) {

                	byte count1 = Byte.parseByte(value);
                	GameManager.mapMobs = null;
                	// A count of 0 or less leaves mapMobs null, but npcCount still takes the
                	// raw value.
                	if (count1 > 0) {
                		GameManager.mapMobs = new BattleUnit[count1];
						for (int idx2 = 0; idx2 < count1; idx2++) {
                			GameManager.mapMobs[idx2] = new BattleUnit();
                		}
                	}
                	GameManager.npcCount = count1;
                	
                	// maxObjectSlots only grows, to the largest count seen across mapMobs, mapNpcs
                	// and mapMonsters.
                	if (GameManager.maxObjectSlots < count1) {
                		GameManager.maxObjectSlots = count1;
                	}
                	
                } else if (key.equals("MM")) {
                	
                	byte count4 = Byte.parseByte(value);
                	GameManager.partyCount = count4;
                	GameManager.mapNpcs = null;
                	if (count4 > 0) {
                		// The mapNpcs array is created empty; no Creature objects are filled in here.
                		GameManager.mapNpcs = new Creature[count4];
                		GameManager.partyCount = count4;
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
                	GameManager.worldIndex = (byte)Integer.parseInt(areaFields[1]);

                } else if (key.equals("CS")) {

					byte flag = Byte.parseByte(value);
                    if (flag == 0) {
                        GameScreen.getTimeStamp();
                    }

					if (pendingCommands == null) {
                        pendingCommands = new Hashtable();
                    }
                } else if (key.equals("BM")) {
                	
                	byte count6 = Byte.parseByte(value);
                	GameManager.mapMonsters = null;
                	if (count6 > 0) {
                		GameManager.mapMonsters = new ChaseActor[count6];
                		for (int idx2 = 0; idx2 < count6; idx2++) {
                			GameManager.mapMonsters[idx2] = new ChaseActor();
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
            	GameManager.mapState = 3;
            	if(GameManager.gameState != 2 && !GameManager.stateLocked && !GameManager.modeLocked)
					GameManager.gameState = 2;
				if(GameScreen.mode != 3 && !GameManager.stateLocked && !GameManager.modeLocked)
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
                if (message != null &&GameUtil.wrapText(message, MainScreen.widgets[35].getWidth() - 20).length > MainScreen.widgets[35].visibleRows) {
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
                    data[(idx<<1)+1] = MainScreen.currentClan.title;
                    break;
                case 2:
                    data[(idx<<1)+1] = MainScreen.currentClan.subtitle;
                    break;
                case 3:
                    data[(idx<<1)+1] = MainScreen.getRaceName(MainScreen.currentClan.rarity);
                    break;
                case 4:
                    data[(idx<<1)+1] = MainScreen.currentClan.text1;
                    break;
                case 5:
                    data[(idx<<1)+1] = MainScreen.currentClan.text2;
                    break;
                case 6:
                    data[(idx<<1)+1] = MainScreen.currentClan.text3;
                    break;
                case 7:
                    data[(idx<<1)+1] = String.valueOf(MainScreen.currentClan.level);
                    break;
                case 8:
                    data[(idx<<1)+1] = String.valueOf(MainScreen.currentClan.count);
                    break;
                case 9:
                    data[(idx<<1)+1] = String.valueOf(MainScreen.currentClan.cost);
                    break;
                default:
                    break;

            }
        }
        MainScreen.widgets[27].setItems(data);
        MainScreen.widgets[28].updateScrollBar();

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

    public static void register(String name, AnimationData sprite, Hashtable table) {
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
			GameManager.resetPlayer();
			GameScreen.applyGameSettings();
			GameManager.clearTiles();
			
			GameManager.gameState = 2;
			GameManager.clearMap();
			GameManager.logout(1);
			try{
				// Blocks the calling thread for one second between setting up the map and choosing
				// the server.
				Thread.sleep(1000);
			}catch(InterruptedException e){
			
			}
			GameScreen.selectedIndex = (byte)MainScreen.widgets[2].getIndex();
			// The index from widget 2 must lie inside both address tables, or the lookup throws.
			NetworkClient.zoneName = NetworkClient.zoneNames[GameScreen.selectedIndex];
			NetworkClient.zoneAddress = NetworkClient.zoneAddresses[GameScreen.selectedIndex];
			GameScreen.enterGame();
			GameManager.pendingClose = false;	
            GameManager.awaitingReply = false;
		}			
            
        }
}

    /**
     * Adds the alt index of each member found, other than the player, to events without
     * duplicates, walking the list from the end. Returns the events size, which includes earlier
     * entries, or -1 when there is no member list.
     */
    public static int collectSelected() {
        if (GameManager.chatCache != null) {
            for (int index = GameManager.chatCache.length; --index >= 0;) {
                int altIndex = findAltIndex(Integer.parseInt(GameManager.chatCache[index]));
                if (altIndex != -1) {
                    Integer boxed = new Integer(altIndex);
                    if (Integer.parseInt(GameManager.chatCache[index]) != GameManager.playerSprite.unitId && !events.contains(boxed)) {
                        events.addElement(boxed);
                    }
                }
            }

            return events.size();
        } else {
            return -1;
        }
    }

    private static void dispatchMessage() {
        String sender = null;
        String text = null;
        int channel = 0;
        String id = null;
        String chatName = null;
        int count = reader.fieldCount();

        // Key/value pairs start at field 2.
        byte keyIndex;
        // Fields come in key/value pairs; with the increment after the reassignment below, each
        // pass advances by two. An odd field count reads one index past the last field for its
        // value.
        for (keyIndex = 2; keyIndex < count; keyIndex = (byte) (keyIndex + 1)) {
            byte valueIndex = (byte) (keyIndex + 1);
            String key = reader.getField(keyIndex);
            String value = reader.getField(valueIndex);
            if (key.equals("N")) {
                sender = value;
            } else if (key.equals("CT")) {
                text = value;
            } else if (key.equals("MD")) {
                channel = Integer.parseInt(value);
            } else if (key.equals("ID")) {
                id = value;
            } else if (key.equals("CH")) {
                chatName = value;
            }

            // Moves to the value index so the loop step lands on the next key; without it every
            // value would also be tested as a key.
            keyIndex = valueIndex;
        }

        if (chatName != null && !chatName.equals("")) {
            // A non-empty chat name is put in front of the text with a colour marker; an empty or
            // missing name leaves the text as it is.
            text = "@9★" + chatName + "★" + text;
        }

        // Channel 6 messages are both shown as a popup message and stored under channel 5, so they
        // never enter a channel 6 list directly.
        if (channel == 6) {
            showMessage(text);
            addEntry(5, sender, text, id);
        } else {
            addEntry(channel, sender, text, id);
        }

    }

    static void showMessage(String message) {
        if (GameManager.alertMessage != null && message != null) {
            // Drops a message identical to the one on screen so it is not shown twice in a row.
            if (GameManager.alertMessage.equals(message)) {
                return;
            }

            GameManager.dialogDirty = true;
            alert.append(message).append("   ");
        }

        GameManager.showAlert(message);
    }

    static void queueNotice(String notice) {
        if (GameManager.toastMessage != null) {
            if (GameManager.toastMessage.equals(notice)) {
                return;
            }

            // Unlike queueNoticeNoGap, a notice already waiting in ScriptParser.notice is not queued again.
            if (ScriptParser.notice.toString().indexOf(notice) != -1) {
                return;
            }

            GameManager.messageDirty = true;
            ScriptParser.notice.append(notice).append("   ");
            return;
        }

        GameManager.showToast(notice);
    }

    static void queueNoticeNoGap(String notice) {
        if (GameManager.toastMessage != null) {
            GameManager.messageDirty = true;
            ScriptParser.notice.append(notice).append("  ");
        } else {
            GameManager.showToast(notice);
        }

    }

    /**
     * Only acts when GameScreen.mode is 3. Stores the entry in its channel list, then, unless the
     * channel is 5, also in the combined list 6 with a coloured channel tag.
     */
    public static void addEntry(int channel, String sender, String text, String id) {
        int slot;
        if (GameScreen.mode == 3) {
            if (channel != 5) {
                GameManager.chatTimer = 0;
            }

            for (int index = 0; index < MainScreen.cardLabels[channel].length; ++index) {
                if (MainScreen.cardLabels[channel][index] == null) {
                    MainScreen.cardLabels[channel][index] = text;
                    MainScreen.cardHints[channel][index] = sender;
                    MainScreen.cardCosts[channel][index] = id;
                    MainScreen.buildReversedLines();
                    break;
                }

                // The list is full: drop the oldest entry, compact the three parallel arrays
                // together so text, sender and id stay aligned, and put the new entry in the last
                // slot.
                if (index == MainScreen.cardLabels[channel].length - 1) {
                    MainScreen.cardLabels[channel][0] = null;
                    MainScreen.cardHints[channel][0] = null;
                    MainScreen.cardCosts[channel][0] = null;
                    GameUtil.compactObjects(MainScreen.cardLabels[channel]);
                    GameUtil.compactObjects(MainScreen.cardHints[channel]);
                    GameUtil.compactObjects(MainScreen.cardCosts[channel]);
                    MainScreen.cardLabels[channel][index] = text;
                    MainScreen.cardHints[channel][index] = sender;
                    MainScreen.cardCosts[channel][index] = id;
                    MainScreen.buildReversedLines();
                }
            }

            // Channel 5 entries stay out of the combined list and do not reset the chat timer.
            if (channel == 5) {
                return;
            }

            boolean full = false;
            int filled = 0;

            for (int index = 0; index < MainScreen.cardLabels[6].length; ++index) {
                if (MainScreen.cardLabels[6][index] != null) {
                    ++filled;
                }

                if (filled >= MainScreen.cardLabels[6].length) {
                    full = true;
                    break;
                }
            }

            // When list 6 is full the oldest label is shifted out. Only labels move here, not the
            // hints and costs arrays.
            if (full) {
                MainScreen.cardLabels[6][0] = null;
                slot = 6;

                for (int index = 1; index < MainScreen.cardLabels[6].length; ++index) {
                    MainScreen.cardLabels[6][index - 1] = MainScreen.cardLabels[6][index];
                }

                MainScreen.cardLabels[6][MainScreen.cardLabels[6].length - 1] = null;
            }

            for (slot = 0; slot < MainScreen.cardLabels[6].length; ++slot) {
                if (MainScreen.cardLabels[6][slot] == null) {
                    switch (channel) {
                        case 0:
                            MainScreen.cardLabels[6][slot] = new StringBuffer().append("@3[Мир]").append(text).toString();
                            break;
                        case 1:
                            MainScreen.cardLabels[6][slot] = new StringBuffer().append("@1[Лагерь]").append(text).toString();
                            break;
                        case 2:
                            MainScreen.cardLabels[6][slot] = new StringBuffer().append("@8[Личка]").append(text).toString();
                            break;
                        case 3:
                            MainScreen.cardLabels[6][slot] = new StringBuffer().append("@2[Клан]").append(text).toString();
                            break;
                        case 4:
                            MainScreen.cardLabels[6][slot] = new StringBuffer().append("@5[Команда]").append(text).toString();
                            break;
                        case 5:
                            MainScreen.cardLabels[6][slot] = new StringBuffer().append("@7[Система]").append(text).toString();
                    }

                    MainScreen.cardHints[6][slot] = sender;
                    MainScreen.cardCosts[6][slot] = id;
                    MainScreen.buildReversedLines();
                    break;
                }
            }

            MainScreen.buildDescLines();
            if (MainScreen.mode == -30) {
                if (MainScreen.activeTab == channel) {
                    // While the open tab matches this channel, coins counts the lines added. Below
                    // 20 with the selection included, wrapped lines go to lineOffset until the
                    // page height, (screenHeight - 88) / lineHeight, would be passed, and to
                    // pageIndex after that.
                    if (MainScreen.coins != 0 && MainScreen.coins + MainScreen.getSelectedItemLength() < 20) {
                        slot = GameUtil.wrapColoredText(text, GameScreen.screenWidth - 15).length;
                        if (MainScreen.lineOffset + MainScreen.getSelectedItemLength() + slot > (GameScreen.screenHeight - 88) / GameUtil.lineHeight) {
                            MainScreen.pageIndex += slot;
                        } else {
                            MainScreen.lineOffset += slot;
                        }
                    } else if (MainScreen.coins != 0) {
                        MainScreen.pageIndex += GameUtil.wrapColoredText(text, GameScreen.screenWidth - 15).length;
                    }

                    if (MainScreen.coins != 0 && MainScreen.coins < 19) {
                        ++MainScreen.coins;
                    }

                    // At 19 the counters are reset, so the view returns to its start position.
                    if (MainScreen.coins >= 19) {
                        MainScreen.pageIndex = 0;
                        MainScreen.lineOffset = 0;
                        MainScreen.coins = 0;
                    }

                    MainScreen.updateScrollBar((byte) 2);
                }
            }


        }
    }

    /**
     * Removes the first entry of list 6 and shifts the remaining non-null labels down by one. This
     * relies on the filled entries being packed at the front of the list.
     */
    public static void dropOldestEntry() {
        if (MainScreen.cardLabels[6][0] != null) {
            int count = MainScreen.countNonNull((Object[]) MainScreen.cardLabels[6]);
            GameUtil.wrapColoredText(MainScreen.cardLabels[6][0], GameScreen.screenWidth - 10);
            MainScreen.cardLabels[6][0] = null;
            if (count > 1) {
                for (int index = 1; index < count; ++index) {
                    MainScreen.cardLabels[6][index - 1] = MainScreen.cardLabels[6][index];
                }

                MainScreen.cardLabels[6][count - 1] = null;
            }
        }

    }

    private static void loadUnits() {
        if(!GameManager.mapReady)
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
        int count = ScriptParser.reader.fieldCount();
        String field = null;
        String temp = null;
        // Index 0 and 1 are skipped; each pass reads a name at i and its value at i+1, so with a
        // fieldCount of 6 the pairs read are (2,3) and (4,5).
        int kk = 2;
        // fields come in name/value pairs
        for (int i = kk; i < count; ++i) {
            // The post-increment here plus the loop's ++i moves two fields per pass; an odd count
            // leaves a last name read with its value taken from index count.
            field = ScriptParser.reader.getField(i++);
            temp = ScriptParser.reader.getField(i);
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
                        if(GameManager.playerSprite.target == GameManager.mapUnits[k])
                            GameManager.playerSprite.clearTarget();

                        // Frame and sprite images are marked unused so the image cache may release
                        // them once the unit is gone.
                        int fSize = GameManager.mapUnits[k].sprite.frameIds.length;
                        for(int f1 = 0; f1 < fSize; ++f1)
                            GameManager.updateRefCount(String.valueOf(GameManager.mapUnits[k].sprite.frameIds[f1]), false);

                        GameManager.updateRefCount(String.valueOf(GameManager.mapUnits[k].spriteId), false);

                        Actor removed = GameManager.mapUnits[k];
                        if(GameManager.mapNpcs != null && GameManager.mapNpcs.length > 0) {
                            for (int j2 = GameManager.mapNpcs.length; --j2 >= 0; ) {
                                // Creatures tied to the removed unit get state 100 and lose the
                                // link, so none keeps a reference to it.
                                if (GameManager.mapNpcs[j2] != null
                                        && GameManager.mapNpcs[j2].target != null
                                        && GameManager.mapNpcs[j2].target == removed) {
                                    Actor creature = GameManager.mapNpcs[j2];
                                    creature.actionId = 100;
                                    GameManager.mapNpcs[j2].target = null;
                                }
                            }
                        }

                        // The slot is nulled last, making it free for the search in the creation
                        // pass of a later message.
                        GameManager.mapUnits[k].sprite.animData = null;
                        GameManager.mapUnits[k].sprite = null;
                        GameManager.mapUnits[k] = null;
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
                if(GameManager.mapUnits != null)
                    for(int z = 0; z < GameManager.slotCount; ++z)
                    {
                        if(GameManager.mapUnits[z] == null)
                        {
                            free = z;
                            break;
                        }
                    }

                k = free;
                if(k != -1){
                    // create a new unit and fill it
                    GameManager.mapUnits[k] = new MoveUnit();

                    // Returning here ends processing for all remaining ids, and the unit just
                    // placed at k keeps its default fields.
                    if(sides == null)
                     return;
                    // The sign of the side value sets visibility and its absolute value is the
                    // class, so -3 makes a hidden class 3 unit.
                    myLevel = Integer.parseInt(sides[i]);
                    GameManager.mapUnits[k].getFrame(
                            Math.abs(myLevel));

                    if(myLevel >=0)
                        GameManager.mapUnits[k].isVisible = true;
                    else
                        GameManager.mapUnits[k].isVisible = false;
                    // initialize runs after setUnitClass and before the fields below, so values
                    // read from the message override whatever initialize sets.
                    GameManager.mapUnits[k].spawn();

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
                                                                GameManager.mapUnits[k].showImage(Integer.parseInt(g2[0]), true, false);
                                                            else if(g2.length > 1) {
                                                                GameManager.mapUnits[k].showImage(Integer.parseInt(g2[0]), true, false);
                                                                GameManager.mapUnits[k].parseSkillSlots(g2[0] + "+" + g2[1]);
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
                            GameManager.mapUnits[k].label = bg[i].equals("-1")
                                    ? "" : bg[i];
                        }
                    }
                    if(bt != null) {
                        if(bt[i] != null) {
                            GameManager.mapUnits[k].subLabel = bt[i].equals("-1") ? "" : bt[i];
                        }
                    }
                    if(et != null) {
                        if(et[i] != null) {
                            // Both "-1" and "" mean no effect, so applyEffect is called only for a
                            // real value.
                            if(!(et[i].equals("-1") || et[i].equals("")))
                                GameManager.mapUnits[k].parseSkillSlots(et[i]);
                        }
                    }

                    if(sprites != null) {
                        if(sprites[i] != null) {
                            GameManager.mapUnits[k].labelText = sprites[i];
                        }
                    }
                    if(levels != null) {
                        if(levels[i] != null) {
                            GameManager.mapUnits[k].pathIndex = Integer.parseInt(levels[i]);
                        }
                    }
                    if(data[i] != null)
                        GameManager.mapUnits[k].unitId = Integer.parseInt(data[i]);
                    if(weapons != null) {
                        if(weapons[i] != null) {
                            loadItemImage(GameManager.mapUnits[k], Integer.parseInt(weapons[i]));
                        }
                    }
                    if(synons != null) {
                        if(synons[i] != null) {
                            GameManager.mapUnits[k].alignmentLabel = synons[i];
                            // A unit opposed to a non neutral player, itself not neutral, is put
                            // on the right side and its index is recorded once in changedIndices;
                            // every other case sets the left side.
                            Integer kk2 = new Integer(k);
                            if(!GameManager.playerSprite.alignmentLabel.equals("Нейтральный")
                                    && !GameManager.playerSprite.alignmentLabel.equals(GameManager.mapUnits[k].alignmentLabel)
                                    && !GameManager.mapUnits[k].alignmentLabel.equals("Нейтральный")
                                    && !changedIndices.contains(kk2)) {
                                changedIndices.addElement(kk2);
                                GameManager.mapUnits[k].isRightSide = true;
                            } else {
                                GameManager.mapUnits[k].isRightSide = false;
                            }
                        }
                    }

                    if(myHPs != null)
                    {
                        if(myHPs[i] != null)
                            GameManager.mapUnits[k].currentHp = Integer.parseInt(myHPs[i]);
                    }
                    if(myMPs != null)
                    {
                        if(myMPs[i] != null)
                            GameManager.mapUnits[k].shieldPoints = Integer.parseInt(myMPs[i]);
                    }
                    if(myMaxHPs != null)
                    {
                        if(myMaxHPs[i] != null)
                            GameManager.mapUnits[k].maxHp = Integer.parseInt(myMaxHPs[i]);
                    }
                    if(myMaxMPs != null)
                    {
                        if(myMaxMPs[i] != null)
                            GameManager.mapUnits[k].level = Integer.parseInt(myMaxMPs[i]);
                    }
                    if(tags != null) {
                        if(tags[i] != null) {
                            // The old sprite id is handed to loadSpriteByName with false before
                            // the new id is stored, so the order of these two lines matters.
                            short id = Short.parseShort(tags[i]);
                            GameManager.mapUnits[k].loadSpriteByName(String.valueOf(GameManager.mapUnits[k].spriteId), false);
                            GameManager.mapUnits[k].spriteId = id;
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
                                if(GameManager.mapUnits[k].isCasting) {
                                    GameManager.mapUnits[k].loadSpriteByName(String.valueOf(GameManager.mapUnits[k].spriteId), false);
                                    GameManager.mapUnits[k].exitFollowMode();
                                }
                            }
                            else if(st == 1)
                            {
                                GameManager.mapUnits[k].loadSpriteByName(String.valueOf(GameManager.mapUnits[k].spriteId), true);
                                GameManager.mapUnits[k].onSpawn();
                            }
                            else if(st == 2)
                            {
                                GameManager.mapUnits[k].playAnimation(80, 1);
                                if(GameManager.mapUnits[k].isCasting)
                                    GameManager.mapUnits[k].isCasting = false;
                            }

                        }

                    // Links run after unitId is set above, since they match objects by that id.
                    attachAuxA(GameManager.mapUnits[k]);
                    attachAuxB(GameManager.mapUnits[k]);
                    attachLinkedSprites(GameManager.mapUnits[k]);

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
                            GameManager.mapUnits[k].labelText = sprites[i];
                    }
                }
                if(bg != null) {
                    if(bg[i] != null) {
                        GameManager.mapUnits[k].label = bg[i].equals("-1")
                                ? "" : bg[i];
                    }
                }
                if(bt != null) {
                    if(bt[i] != null) {
                        GameManager.mapUnits[k].subLabel = bt[i].equals("-1") ? "" : bt[i];
                    }
                }
                if(et != null) {
                    if(et[i] != null) {
                        if(!(et[i].equals("-1") || et[i].equals("")))
                            GameManager.mapUnits[k].parseSkillSlots(et[i]);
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
                                        GameManager.mapUnits[k].removeSlot(
                                                new Integer(Integer.parseInt(g[ii]))
                                        );
                            }
                        }
                    }
                }

                if(levels != null) {
                    if(levels[i] != null) {
                        GameManager.mapUnits[k].pathIndex = Integer.parseInt(levels[i]);
                    }
                }
                if(data[i] != null)
                    GameManager.mapUnits[k].unitId = Integer.parseInt(data[i]);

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
                                        GameManager.mapUnits[k].showImage(Integer.parseInt(g[0]), true, false);
                                    else if(g != null && g.length > 1) {
                                        GameManager.mapUnits[k].showImage(Integer.parseInt(g[0]), true, false);
                                        GameManager.mapUnits[k].parseSkillSlots(g[0] + "+" + g[1]);
                                    }

                                }
                            }
                        }
                    }
                }

                if (weapons != null) {
                    if(weapons[i] != null)
                        loadItemImage(GameManager.mapUnits[k], Integer.parseInt(weapons[i]));
                }

                if (myHPs != null) {
                    if (myHPs[i] != null)
                        GameManager.mapUnits[k].currentHp = Integer.parseInt(myHPs[i]);

                }
                if (myMPs != null) {
                    if (myMPs[i] != null)
                        GameManager.mapUnits[k].shieldPoints = Integer.parseInt(myMPs[i]);

                }
                if (myMaxHPs != null) {
                    if (myMaxHPs[i] != null)
                        GameManager.mapUnits[k].maxHp = Integer.parseInt(myMaxHPs[i]);

                }
                if (myMaxMPs != null) {
                    if (myMaxMPs[i] != null)
                        GameManager.mapUnits[k].level = Integer.parseInt(myMaxMPs[i]);

                }
                if (tags != null) {
                    if (tags[i] != null) {
                        // Unlike the creation pass, an existing unit takes the new sprite id
                        // without reloading the old sprite.
                        GameManager.mapUnits[k].spriteId = Short.parseShort(tags[i]);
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

                    GameManager.mapUnits[k].addEffect(a, b, (byte)-1,
                            null, drtn);
                }
            }
        }
    }

    /**
     * Binds mapMobs objects waiting for this unit's id; linkId is reset to 0 so the same object is
     * not bound again.
     */
    private static void attachAuxA(Actor what) {
        if(GameManager.mapMobs != null) {
            for (int j = GameManager.mapMobs.length; --j >= 0; ) {
                if (GameManager.mapMobs[j] != null) {
                    if (GameManager.mapMobs[j].lastTarget ==
                        what.unitId) {
                        GameManager.mapMobs[j].target = what;
                        GameManager.mapMobs[j].lastTarget = 0;
                    }
                }
            }
        }
    }

    private static void attachAuxB(Actor what) {
        if(GameManager.auxMobs != null) {
            for (int j = GameManager.auxMobs.length; --j >= 0; ) {
                if (GameManager.auxMobs[j] != null) {
                    if (GameManager.auxMobs[j].lastTarget ==
                        what.unitId) {
                        GameManager.auxMobs[j].target = what;
                        GameManager.auxMobs[j].lastTarget = 0;
                    }
                }
            }
        }
    }

    /**
     * A creature matching by homeMap or spawnMap is bound to the unit, and both fields are reset
     * to 0 once it is bound.
     */
    private static void attachLinkedSprites(Actor what) {
        if(GameManager.mapNpcs != null) {
            for (int j = GameManager.mapNpcs.length;
                 --j >= 0; ) {
                if (GameManager.mapNpcs[j] != null) {
                    if (GameManager.mapNpcs[j].homeMap ==
                        what.unitId
                        || GameManager.mapNpcs[j].spawnMap ==
                        what.unitId) {
                        GameManager.mapNpcs[j].target = what;
                        Creature creature = GameManager.mapNpcs[j];
                        GameManager.mapNpcs[j].spawnMap = 0;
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

        int count = ScriptParser.reader.fieldCount();
        String field = null;
        String temp = null;
        int kk = 2;
        // fields come in name/value pairs
        for(int i = kk; i < count; ++i) {
            field = ScriptParser.reader.getField(i++);
            temp = ScriptParser.reader.getField(i);
            if(field.equals("PROXY")) {

                // Play time adds the elapsed milliseconds divided by 100, so 25,000 ms adds 250.
                GameMidlet.sessionA += (System.currentTimeMillis() - GameScreen.startTime) / 100L;

                String[] parts = GameUtil.splitString(temp, '#');
                int l = parts.length;
                NetworkClient.zoneNames = new String[l];
                NetworkClient.zoneAddresses = new String[l];
                for(int j = 0; j < l; ++j){
                    // Each server entry is split on the letter 's'; an entry without it gets no
                    // port, leaving a null in ports.
                    String[] p = GameUtil.splitString(parts[j], 's');
                    NetworkClient.zoneNames[j] = p[0];
                    if(p.length > 1)
                        NetworkClient.zoneAddresses[j] = p[1];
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

                    NetworkClient.lastLogin = NetworkClient.textLabels[GameScreen.selectedServer];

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
                GameManager.heroSlots = new ResourceEntry[3];
                // Without RN data no entries are built and pending action 8 is set instead.
                if(states != null) {
                    int[] resolution = sc;
                    String[] bufer = extras;
                    short[] s1 = levels;
                    String[] st = states;

                    for (int h = 0; h < st.length; ++h) {
                        GameManager.heroSlots[h] = new ResourceEntry();
                        GameManager.heroSlots[h].name = st[h];
                        GameManager.heroSlots[h].level = (byte) s1[h];
                        String[] p2;
                        // A one character entry is taken whole; a longer one is split on '|', with
                        // the first part as the class and the rest as frame overrides.
                        if (bufer[h].length() > 1) {
                            p2 = GameUtil.splitString(bufer[h], '|');
                        } else
                            p2 = new String[]{bufer[h]};

                        // The first value's sign decides male, positive being true, and its
                        // absolute value becomes the classId.
                        GameManager.heroSlots[h].classId = (byte) Math.abs(Integer.
                                parseInt(p2[0]));
                        GameManager.heroSlots[h].male = (Integer.parseInt(p2[0]) > 0)
                                ? true : false;

                        AnimationPlayer ag = GameManager.spriteSheet.createState();
                        GameManager.heroSlots[h].sprite = ag;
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
                                    ag.cache.sprite = ag;
                                }
                                String[] p3;
                                if((p3 = GameUtil.splitString(p2[f], '+')) !=
                                   null) {
                                    if (p3.length > 1) {
                                        GameManager.loadRes89();
                                        ag.cache.
                                                parseSkillSlots(
                                                        p3[0] +
                                                        String.
                                                        valueOf('+') + p3[1]);

                                    }

                                    int frame = Integer.parseInt(p3[0]);

                                    byte clss = Byte.parseByte(p2[0]);

                                    ag.animIndex = Actor.getTypeRank((byte) Math.
                                            abs(clss)) - 1;

                                    short[] frms = GameManager.getHeadFrames((byte)Math.
                                    abs(clss), clss > 0);

                                    int findr = MoveUnit.findFrame(frms, frame, ag);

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
                                                GameManager.cacheMapImage(n,
                                                        GameUtil.
                                                        loadCachedImage(Actor.spritePath,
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
                                        st1.append(Actor.spritePath).append(
                                                path).append(Actor.imageExt);
                                        if(GameManager.imageCache.containsKey(path)) {
                                            temporar = (Image)GameManager.imageCache.get(path);
                                            GameManager.updateRefCount(path, true);
                                        } else {
                                            temporar =
                                                GameUtil.
                                                loadCachedImage(Actor.
                                            spritePath, path, 0, false);
                                            GameManager.cacheMapImage(path, temporar);
                                        }
                                        if (temporar != null) {
                                            ag.setImage(findr, temporar);
                                            ag.replaceFrame((short)findr, (short) frame);
                                            // The replaced frame's old image is marked unused once
                                            // the new image takes its place.
                                            GameManager.updateRefCount(String.valueOf(findr), false);
                                        }
                                    }
                                }
                            }
                        }
                        else {
                            // single class value

                            byte clss = Byte.parseByte(p2[0]);

                            ag.animIndex = Actor.getTypeRank((byte) Math.
                                    abs(clss)) - 1;

                            short[] frms = GameManager.getHeadFrames((byte)Math.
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
                                        GameManager.updateRefCount(n, true);
                                    } else {
                                        ln = GameUtil.loadCachedImage(Actor.spritePath,
                                                    n, 0, false);
                                        GameManager.cacheMapImage(n,
                                                ln);
                                    }
                                    ag.setImage(frms[kk1],
                                                ln);

                                }
                            }
                        }

                        GameManager.heroSlots[h].sprite = ag;
                        // Starts the animation with 4 and -1 once all frames are set.
                        GameManager.heroSlots[h].sprite.playSequence(4, -1);
                    }
                } else {
                    GameScreen.pendingAction = 8;
                }
            }
        }
    }

	// Applies the key/value fields of the current message to the scene's players, NPCs, units and monsters.
	private static void loadLevel()
	{
		int length;
		// While updates are blocked, the whole message is dropped, not deferred.
		if (GameManager.updatesBlocked)
		{
			return;
		}

		// When pendingCommands is set, messages are queued instead of applied. Each one is stored under its
		// arrival number ("0", "1", ...), taken from the current map size. A key is never
		// overwritten, so a message whose key already exists falls through and is applied
		// immediately.
		if (pendingCommands != null)
		{
			length = pendingCommands.size();
			if (!pendingCommands.containsKey(length + ""))
			{
				pendingCommands.put(length + "", reader.toString());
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
					if ((checkStop = GameManager.findMonsterIndex(checkStop)) == -1)
					{
						// unknown player: take the first free slot
						for (int k = 0; k < GameManager.monsterCount; k++)
						{
							if (GameManager.mapMonsters[k].unitId == 0)
							{
								defIndex = k;
								if (defIndex != -1)
									GameManager.mapMonsters[defIndex].unitId = intParams[0];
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
						if (GameManager.mapMobs[checkStop].unitId == intParams[0] || GameManager.mapMobs[checkStop].unitId == -intParams[0])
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
							if (GameManager.mapMobs[checkStop].unitId == 0)
							{
								defIndex = checkStop;
								GameManager.mapMobs[defIndex].unitId = intParams[0];
								break;
							}
						}

					}

				}
				else if (action)
				{
					for (checkStop = 0; checkStop < GameManager.auxMobs.length; checkStop++)
					{
						if (GameManager.auxMobs[checkStop] != null && (GameManager.auxMobs[checkStop].unitId == intParams[0] || GameManager.auxMobs[checkStop].unitId == -intParams[0]))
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
						for (checkStop = 0; checkStop < GameManager.auxMobs.length; checkStop++)
						{
							if (GameManager.auxMobs[checkStop] != null && GameManager.auxMobs[checkStop].currentHp <= 0 && !GameManager.auxMobs[checkStop].isReady)
							{
								defIndex = checkStop;
								GameManager.auxMobs[defIndex].unitId = intParams[0];
								GameManager.auxActive = true;

								break;
							}
							else if (GameManager.auxMobs[checkStop] == null)
							{
								defIndex = checkStop;
								GameManager.auxMobs[defIndex] = new BattleUnit();
								GameManager.auxMobs[defIndex].unitId = intParams[0];
								GameManager.auxActive = true;

								break;
							}
						}

					}

				}
				else if (monster)
				{
					for (checkStop = 0; checkStop < GameManager.auxSprites.length; checkStop++)
					{
						if (GameManager.auxSprites[checkStop] != null && (GameManager.auxSprites[checkStop].unitId == intParams[0] || GameManager.auxSprites[checkStop].unitId == -intParams[0]))
						{
							defIndex = checkStop;
							break;
						}
					}

					if (defIndex == -1)
					{

						// Same reuse rule as battle units. Reusing a dead monster raises
						// auxActive, while creating one raises auxFlag.
						for (checkStop = 0; checkStop < GameManager.auxSprites.length; checkStop++)
						{
							if (GameManager.auxSprites[checkStop] != null && GameManager.auxSprites[checkStop].currentHp <= 0 && !GameManager.auxSprites[checkStop].isReady)
							{
								defIndex = checkStop;
								GameManager.auxSprites[defIndex].unitId = intParams[0];
								GameManager.auxActive = true;

								break;
							}
							else if (GameManager.auxSprites[checkStop] == null)
							{
								defIndex = checkStop;
								GameManager.auxSprites[defIndex] = new ChaseActor();
								GameManager.auxSprites[defIndex].unitId = intParams[0];
								GameManager.auxFlag = true;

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
							GameManager.mapMonsters[defIndex].type = 62;

							GameManager.mapMonsters[defIndex].isRendered = true;
							GameManager.mapMonsters[defIndex].defaultSpell.data = new SkillData();
							GameManager.mapMonsters[defIndex].defaultSpell.data.id = 94;
							GameManager.mapMonsters[defIndex].defaultSpell.data.minValue = SpriteTables.defaults[2];
							GameManager.mapMonsters[defIndex].defaultSpell.data.cooldown = SpriteTables.defaults[4];
							// The parsed value is also copied into range, posY2 and posX2. For
							// example, NY "62|7|300|2|55" gives value 7, duration 300, level 2 and
							// target 55.
							GameManager.mapMonsters[defIndex].defaultSpell.data.slot = Short.parseShort(params[k++]);

							GameManager.mapMonsters[defIndex].range = GameManager.mapMonsters[defIndex].posY2 = GameManager.mapMonsters[defIndex].posX2 = GameManager.mapMonsters[defIndex].defaultSpell.data.slot;

							GameManager.mapMonsters[defIndex].defaultSpell.data.range = Short.parseShort(params[k++]);
							GameManager.mapMonsters[defIndex].defaultSpell.data.rarity = Byte.parseByte(params[k++]);
							GameManager.mapMonsters[defIndex].lastTarget = Integer.parseInt(params[k++]);
							// The target resolves to the local player sprite when the ids match,
							// and otherwise through findAltById.
							GameManager.mapMonsters[defIndex].target = (GameManager.mapMonsters[defIndex].lastTarget == GameManager.playerSprite.unitId ? GameManager.playerSprite : findAltById(GameManager.mapMonsters[defIndex].lastTarget));
						}

						// For players, the next action becomes current even when the status is not
						// 62. For monsters, this only happens inside the status 62 branch.
						GameManager.mapMonsters[defIndex].currentSpell = GameManager.mapMonsters[defIndex].defaultSpell;
					}else if( monster )
					{
						if (Byte.parseByte(params[k++]) == 62)
						{
							GameManager.auxSprites[defIndex].type = 62;

							GameManager.auxSprites[defIndex].isRendered = true;
							GameManager.auxSprites[defIndex].defaultSpell.data = new SkillData();
							GameManager.auxSprites[defIndex].defaultSpell.data.id = 94;
							GameManager.auxSprites[defIndex].defaultSpell.data.minValue = SpriteTables.defaults[2];
							GameManager.auxSprites[defIndex].defaultSpell.data.cooldown = SpriteTables.defaults[4];
							GameManager.auxSprites[defIndex].defaultSpell.data.slot = Short.parseShort(params[k++]);
							GameManager.auxSprites[defIndex].range = GameManager.auxSprites[defIndex].posY2 = GameManager.auxSprites[defIndex].posX2 = GameManager.auxSprites[defIndex].defaultSpell.data.slot;
							GameManager.auxSprites[defIndex].defaultSpell.data.range = Short.parseShort(params[k++]);
							GameManager.auxSprites[defIndex].defaultSpell.data.rarity = Byte.parseByte(params[k++]);
							GameManager.auxSprites[defIndex].lastTarget = Integer.parseInt(params[k++]);
							GameManager.auxSprites[defIndex].target = (GameManager.auxSprites[defIndex].lastTarget == GameManager.playerSprite.unitId ? GameManager.playerSprite : findAltById(GameManager.auxSprites[defIndex].lastTarget));
							GameManager.auxSprites[defIndex].currentSpell = GameManager.auxSprites[defIndex].defaultSpell;

						}

					}else if (trigger)
					{
						// For NPCs and units, the first element is the kind. The extra elements
						// that follow depend on it: kind 5 reads param and code, kinds 12 and 13
						// read linkId, and kind 61 reads linkId, subKind, rank and param.
						GameManager.mapMobs[defIndex].setKindBattle(Byte.parseByte(params[k++]));

						if (params.length > 1 && GameManager.mapMobs[defIndex].kind2 == 5)
						{
							GameManager.mapMobs[defIndex].posX2 = Byte.parseByte(params[k++]);
							GameManager.mapMobs[defIndex].range = Byte.parseByte(params[k++]);
						}
						else if (params.length > 1 && (GameManager.mapMobs[defIndex].kind2 == 13 || GameManager.mapMobs[defIndex].kind2 == 12))
						{
							GameManager.mapMobs[defIndex].experience = Integer.parseInt(params[k++]);
						}
						else if (params.length > 1 && GameManager.mapMobs[defIndex].kind2 == 61)
						{
							GameManager.mapMobs[defIndex].experience = Integer.parseInt(params[k++]);
							// The subKind read from the message is shifted by 10 before storage,
							// so 3 is stored as 13.
							GameManager.mapMobs[defIndex].subKind = (byte)(Byte.parseByte(params[k++]) + 10);
							GameManager.mapMobs[defIndex].moveSpeed = Byte.parseByte(params[k++]);
							GameManager.mapMobs[defIndex].posX2 = Short.parseShort(params[k++]);

							// The 4000 ms cooldown timer is created only once, so a repeated NY
							// keeps the running timer.
							if (GameManager.mapMobs[defIndex].actionTimer == null)
								GameManager.mapMobs[defIndex].actionTimer = new CooldownTimer(4000L);
						}
						else if (GameManager.mapMobs[defIndex].kind2 == 64)
						{
							if (GameManager.mapMobs[defIndex].actionTimer == null)
								GameManager.mapMobs[defIndex].actionTimer = new CooldownTimer(4000L);
						}
					}
					else if (action)
					{
						GameManager.auxMobs[defIndex].setKindBattle(Byte.parseByte(params[k++]));

						if (params.length > 1 && GameManager.auxMobs[defIndex].kind2 == 5)
						{
							GameManager.auxMobs[defIndex].posX2 = Byte.parseByte(params[k++]);
							GameManager.auxMobs[defIndex].range = Byte.parseByte(params[k++]);
						}
						else if (params.length > 1 && (GameManager.auxMobs[defIndex].kind2 == 13 || GameManager.auxMobs[defIndex].kind2 == 12))
						{
							GameManager.auxMobs[defIndex].experience = Integer.parseInt(params[k++]);

							// Re-linking a kind 12 unit clears its hit-done flag so it can hit
							// again.
							if (GameManager.auxMobs[defIndex].kind2 == 12)
							{
								if (GameManager.auxMobs[defIndex].hitDone)
									GameManager.auxMobs[defIndex].hitDone = false;
							}

						}
						else if (params.length > 1 && GameManager.auxMobs[defIndex].kind2 == 61)
						{
							GameManager.auxMobs[defIndex].experience = Integer.parseInt(params[k++]);
							GameManager.auxMobs[defIndex].subKind = (byte)(Byte.parseByte(params[k++]) + 10);
							GameManager.auxMobs[defIndex].moveSpeed = Byte.parseByte(params[k++]);
							GameManager.auxMobs[defIndex].posX2 = Short.parseShort(params[k++]);

							if (GameManager.auxMobs[defIndex].actionTimer == null)
								GameManager.auxMobs[defIndex].actionTimer = new CooldownTimer(4000L);
						}
						else if (GameManager.auxMobs[defIndex].kind2 == 64)
						{
							if (GameManager.auxMobs[defIndex].actionTimer == null)
								GameManager.auxMobs[defIndex].actionTimer = new CooldownTimer(4000L);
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
							GameManager.mapMonsters[defIndex].labelText = field;
							GameUtil.smallFont.stringWidth(field);
						}
						else if (monster)
						{
							GameManager.auxSprites[defIndex].labelText = field;
							GameUtil.smallFont.stringWidth(field);
						}
						else if (trigger)
						{
							GameManager.mapMobs[defIndex].labelText = field;
							// The name offset is half the text width in the small font, which
							// centers the name over the sprite. The result is truncated to a byte.
							GameManager.mapMobs[defIndex].animIndex = (byte)(GameUtil.smallFont.stringWidth(field) >> 1);
							int splitIndex = field.indexOf('@');
							// With no '@', this reads the first character. The test below still
							// rejects that case because splitIndex is -1.
							char nextChar = field.charAt(splitIndex + 1);

							// When '@' is followed by a digit, the offset is reduced by stateFlag.
							if (splitIndex != -1 && (nextChar >= '0' && nextChar <= '9'))
								GameManager.mapMobs[defIndex].animIndex -= GameUtil.stateFlag;

						}
						else if (action)
						{
							GameManager.auxMobs[defIndex].labelText = field;
							GameManager.auxMobs[defIndex].animIndex = (byte)(GameUtil.smallFont.stringWidth(field) >> 1);
							int splitIndex = field.indexOf('@');
							char nextChar = field.charAt(splitIndex + 1);

							if (splitIndex != -1 && (nextChar >= '0' && nextChar <= '9'))
								GameManager.auxMobs[defIndex].animIndex -= GameUtil.stateFlag;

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
						// The first pair is the anchor the unit returns to, the second its position.
						// With only two values both are the same point.
						GameManager.mapMonsters[defIndex].setTarget(params2[0], params2[1]);

						GameManager.mapMonsters[defIndex].setPosition(((params2.length > 2) ? params2[2] : params2[0]), (params2.length > 2) ? params2[3] : params2[1]);
						GameManager.mapMonsters[defIndex].initHitBox();
					}
					else if (monster)
					{
						GameManager.auxSprites[defIndex].setTarget(params2[0], params2[1]);

						GameManager.auxSprites[defIndex].setPosition(((params2.length > 2) ? params2[2] : params2[0]), (params2.length > 2) ? params2[3] : params2[1]);
						GameManager.auxSprites[defIndex].initHitBox();
					}
					else if (trigger)
					{
						// For NPCs and units, four values set the anchor and the position. Two
						// values place the unit and finish it at once.
						if (params2.length > 2)
						{
							GameManager.mapMobs[defIndex].setTarget(params2[0], params2[1]);
							GameManager.mapMobs[defIndex].setPosition(params2[2], params2[3]);
						}
						else
						{
							GameManager.mapMobs[defIndex].setPosition(params2[0], params2[1]);
							GameManager.mapMobs[defIndex].finish();
							// Kind 61 also stops attacking and takes the point as its anchor.
							if (GameManager.mapMobs[defIndex].kind2 == 61)
							{
								GameManager.mapMobs[defIndex].isAttacking = false;
								GameManager.mapMobs[defIndex].setTarget(params2[0], params2[1]);
							}

						}

						GameManager.mapMobs[defIndex].initHitBox();
					}
					else if (action)
					{
						if (params2.length > 2)
						{
							GameManager.auxMobs[defIndex].setTarget(params2[0], params2[1]);
							GameManager.auxMobs[defIndex].setPosition(params2[2], params2[3]);
						}
						else
						{
							GameManager.auxMobs[defIndex].setPosition(params2[0], params2[1]);
							GameManager.auxMobs[defIndex].finish();
							if (GameManager.auxMobs[defIndex].kind2 == 61)
							{
								GameManager.auxMobs[defIndex].isAttacking = false;
								GameManager.auxMobs[defIndex].setTarget(params2[0], params2[1]);
							}

						}

						GameManager.auxMobs[defIndex].initHitBox();
					}
				}
				else if (fieldName.equals("HP"))
				{
					if (newPlayer)
					{
						// Any non-negative hp stops the entity's current motion or action. A
						// negative hp leaves it running.
						if ((GameManager.mapMonsters[defIndex].currentHp = Integer.parseInt(field)) >= 0)
							GameManager.mapMonsters[defIndex].finish();
					}
					else if (monster)
					{
						if ((GameManager.auxSprites[defIndex].currentHp = Integer.parseInt(field)) >= 0)
							GameManager.auxSprites[defIndex].finish();
					}
					else if (trigger)
					{
						if ((GameManager.mapMobs[defIndex].currentHp = Integer.parseInt(field)) >= 0)
							GameManager.mapMobs[defIndex].finish();
					}
					else if (action)
					{
						if ((GameManager.auxMobs[defIndex].currentHp = Integer.parseInt(field)) >= 0)
							GameManager.auxMobs[defIndex].finish();
					}
				}
				else if (fieldName.equals("MHP"))
				{
					if (newPlayer)
					{
						GameManager.mapMonsters[defIndex].maxHp = Integer.parseInt(field);
						// Changing max hp applies the same stop rule based on the current hp.
						if (GameManager.mapMonsters[defIndex].currentHp >= 0)
							GameManager.mapMonsters[defIndex].finish();
					}
					else if (monster)
					{
						GameManager.auxSprites[defIndex].maxHp = Integer.parseInt(field);
						if (GameManager.auxSprites[defIndex].currentHp >= 0)
							GameManager.auxSprites[defIndex].finish();
					}
					else if (trigger)
					{
						GameManager.mapMobs[defIndex].maxHp = Integer.parseInt(field);
						if (GameManager.mapMobs[defIndex].currentHp >= 0)
							GameManager.mapMobs[defIndex].finish();
					}
					else if (action)
					{
						GameManager.auxMobs[defIndex].maxHp = Integer.parseInt(field);
						if (GameManager.auxMobs[defIndex].currentHp >= 0)
							GameManager.auxMobs[defIndex].finish();
					}
				}
				else if (fieldName.equals("MP"))
				{
					if (newPlayer)
					{
						GameManager.mapMonsters[defIndex].shieldPoints = Integer.parseInt(field);
					}
					else if (monster)
					{
						GameManager.auxSprites[defIndex].shieldPoints = Integer.parseInt(field);
					}
					else if (trigger)
					{
						GameManager.mapMobs[defIndex].shieldPoints = Integer.parseInt(field);
					}
					else if (action)
					{
						GameManager.auxMobs[defIndex].shieldPoints = Integer.parseInt(field);
					}
				}
				else if (fieldName.equals("MMP"))
				{
					if (newPlayer)
					{
						GameManager.mapMonsters[defIndex].level = Integer.parseInt(field);
					}
					else if (monster)
					{
						GameManager.auxSprites[defIndex].level = Integer.parseInt(field);
					}
					else if (trigger)
					{
						GameManager.mapMobs[defIndex].level = Integer.parseInt(field);
					}
					else if (action)
					{
						GameManager.auxMobs[defIndex].level = Integer.parseInt(field);
					}
				}
				else if (fieldName.equals("LEVEL"))
				{
					if (newPlayer)
					{
						GameManager.mapMonsters[defIndex].pathIndex = Integer.parseInt(field);
					}
					else if (monster)
					{
						GameManager.auxSprites[defIndex].pathIndex = Integer.parseInt(field);
					}
					else if (trigger)
					{
						GameManager.mapMobs[defIndex].pathIndex = Integer.parseInt(field);
					}
					else if (action)
					{
						GameManager.auxMobs[defIndex].pathIndex = Integer.parseInt(field);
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
						loadAndShowText(GameManager.mapMonsters[defIndex], field, "", cache);
						GameManager.mapMonsters[defIndex].setSpriteSet(GameManager.skillRes);
						GameManager.mapMonsters[defIndex].statusText = field.substring(1, field.length());
						GameManager.mapMonsters[defIndex].updateScaling();
					}
					else if (monster)
					{
						loadAndShowText(GameManager.auxSprites[defIndex], field, "", cache);
						GameManager.auxSprites[defIndex].setSpriteSet(GameManager.skillRes);
						GameManager.auxSprites[defIndex].statusText = field.substring(1, field.length());
						GameManager.auxSprites[defIndex].updateScaling();
					}
					else if (action)
					{
						loadAndShowText(GameManager.auxMobs[defIndex], field, "", cache);
						GameManager.auxMobs[defIndex].setSpriteSet(GameManager.skillRes);
						GameManager.auxMobs[defIndex].statusText = field.substring(1, field.length());
						GameManager.auxMobs[defIndex].updateScaling();
					}
					else if (trigger)
					{
						loadAndShowText(GameManager.mapMobs[defIndex], field, "", cache);
						GameManager.mapMobs[defIndex].setSpriteSet(GameManager.skillRes);
						GameManager.mapMobs[defIndex].statusText = field.substring(1, field.length());
						GameManager.mapMobs[defIndex].updateScaling();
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
								p[k] = GameUtil.fillPlaceholders(p[k], '$', new String[]{GameManager.playerSprite.labelText});
								conditionTypes[k] = 0;
								conditionTokens[k] = GameUtil.wrapColoredText(p[k].substring(1), (GameScreen.screenWidth - 40));
							}
							else if (p[k].charAt(0) == 'Y')
							{
								p[k] = GameUtil.fillPlaceholders(p[k], '$', new String[]{GameManager.playerSprite.labelText});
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

					if (params == null && MainScreen.widgets[29].getLines().length > MainScreen.widgets[29].visibleRows)
					{
						choiceTexts = new String[limit + 1];
						choiceTexts[0] = "\u7ee7\u7eed";

						MainScreen.widgets[30].setItems(choiceTexts);
						return;
					}
					else if ((MainScreen.widgets[29].getLines() != null && MainScreen.widgets[29].getLines().length > MainScreen.widgets[29].visibleRows || conditionTokens.length > 1))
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
					MainScreen.widgets[29].setY((MainScreen.widgets[20].top + 5));
					MainScreen.widgets[30].setY(MainScreen.widgets[29].top + MainScreen.widgets[29].getHeight() + 5);
					MainScreen.widgets[32].setPosition(8, MainScreen.widgets[20].top - MainScreen.widgets[32].getHeight() - 2);

					MainScreen.widgets[30].setItems(choiceTexts);
					// The list restarts at the top with the first entry selected.
					MainScreen.widgets[30].selected = 0;
					MainScreen.widgets[30].rowOffset = 0;
					GameManager.dialogOpen = true;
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

							if (GameManager.mapMobs[defIndex].deathFrames == null)
							{
								GameManager.mapMobs[defIndex].deathFrames = new String[limit];
								GameManager.mapMobs[defIndex].hitFrames = new String[limit];
								GameManager.mapMobs[defIndex].frameFlags = new String[limit];
								GameManager.mapMobs[defIndex].animFrames = new String[limit];
							}

							// A quest whose flag is not "1" takes the first free slot and is
							// dropped if all slots are full. A flag of "1" is pushed to the front.
							if (!params[3].equals("1"))
							{

								for (int k = 0; k < GameManager.mapMobs[defIndex].deathFrames.length; k++)
								{
									if (GameManager.mapMobs[defIndex].deathFrames[k] == null)
									{
										GameManager.mapMobs[defIndex].deathFrames[k] = params[0];
										GameManager.mapMobs[defIndex].hitFrames[k] = params[1];
										GameManager.mapMobs[defIndex].frameFlags[k] = params[2];
										GameManager.mapMobs[defIndex].animFrames[k] = params[3];
										break;
									}

								}

							}
							else
							{

								GameUtil.pushFront(params[0], GameManager.mapMobs[defIndex].deathFrames, 0);
								GameUtil.pushFront(params[1], GameManager.mapMobs[defIndex].hitFrames, 0);
								GameUtil.pushFront(params[2], GameManager.mapMobs[defIndex].frameFlags, 0);
								GameUtil.pushFront(params[3], GameManager.mapMobs[defIndex].animFrames, 0);

								if (params[3].equals("1"))
								{//1已接受0可接取2已完成
									// The state 0, 1 or 2 selects a status suffix appended to the
									// shown quest name. Any other state leaves the name unchanged.
									switch (Integer.parseInt(params[2]))
									{
										case 0:
											GameManager.mapMobs[defIndex].deathFrames[0] = new StringBuffer(GameManager.mapMobs[defIndex].deathFrames[0]).append("(Принять задание?)").toString();
											break;
										case 1:
											GameManager.mapMobs[defIndex].deathFrames[0] = new StringBuffer(GameManager.mapMobs[defIndex].deathFrames[0]).append("(Задание получено)").toString();
											break;
										case 2:
											GameManager.mapMobs[defIndex].deathFrames[0] = new StringBuffer(GameManager.mapMobs[defIndex].deathFrames[0]).append("  (Завершено)").toString();
											break;
									}

								}

							}

							GameManager.mapMobs[defIndex].computeMarkLevel();

							// If the player is focused on this NPC, its quest list is refreshed
							// again, the NPC is refocused and the GUI is told to update the open
							// view.
							if (GameManager.playerSprite.getTarget().unitId == GameManager.mapMobs[defIndex].unitId)
							{
								GameManager.mapMobs[defIndex].computeMarkLevel();
								GameManager.openNpcDialog((byte)defIndex);
								MainScreen.applyCommand(-12);
							}

						}
						else if (uteam.equals("2"))
						{

							// Only the first quest whose id matches is replaced, with its suffix
							// recomputed. If the id is not found, nothing changes.
							for (int i2 = 0; i2 < GameManager.mapMobs[defIndex].deathFrames.length; i2++)
							{

								if (params[1].equals(GameManager.mapMobs[defIndex].hitFrames[i2]))
								{

									GameManager.mapMobs[defIndex].deathFrames[i2] = params[0];
									GameManager.mapMobs[defIndex].hitFrames[i2] = params[1];
									GameManager.mapMobs[defIndex].frameFlags[i2] = params[2];
									GameManager.mapMobs[defIndex].animFrames[i2] = params[3];

									if (GameManager.mapMobs[defIndex].animFrames[i2].equals("1"))
									{

										switch (Integer.parseInt(GameManager.mapMobs[defIndex].frameFlags[i2]))
										{
											case 0:
												GameManager.mapMobs[defIndex].deathFrames[i2] = new StringBuffer(GameManager.mapMobs[defIndex].deathFrames[i2]).append("(Принять задание?)").toString();
												break;
											case 1:
												GameManager.mapMobs[defIndex].deathFrames[i2] = new StringBuffer(GameManager.mapMobs[defIndex].deathFrames[i2]).append("(Задание получено)").toString();
												break;
											case 2:
												GameManager.mapMobs[defIndex].deathFrames[i2] = new StringBuffer(GameManager.mapMobs[defIndex].deathFrames[i2]).append("  (Завершено)").toString();
												break;
										}

									}

									break;
								}

							}

							GameManager.mapMobs[defIndex].computeMarkLevel();

						}
						else if (uteam.equals("3"))
						{

							if (GameManager.mapMobs[defIndex].deathFrames != null)
							{
								for (int i2 = 0; i2 < GameManager.mapMobs[defIndex].deathFrames.length; i2++)
								{
									if (GameManager.mapMobs[defIndex].hitFrames[i2] != null && GameManager.mapMobs[defIndex].hitFrames[i2].equals(params[0]))
									{

										GameManager.mapMobs[defIndex].deathFrames[i2] = null;
										GameManager.mapMobs[defIndex].hitFrames[i2] = null;
										GameManager.mapMobs[defIndex].frameFlags[i2] = null;
										GameManager.mapMobs[defIndex].animFrames[i2] = null;
										// Each of the four parallel arrays is compacted after the
										// removal, so their slots stay aligned.
										GameUtil.compactObjects(GameManager.mapMobs[defIndex].deathFrames);
										GameUtil.compactObjects(GameManager.mapMobs[defIndex].hitFrames);
										GameUtil.compactObjects(GameManager.mapMobs[defIndex].frameFlags);
										GameUtil.compactObjects(GameManager.mapMobs[defIndex].animFrames);

										break;
									}

								}

								GameManager.mapMobs[defIndex].computeMarkLevel();
							}
							// When no quest is left, one default entry is written into slot 0 so
							// the list is not empty.
							if (MainScreen.countNonNull(GameManager.mapMobs[defIndex].deathFrames) <= 0)
							{
								String defMission = "\u041e\u0441\u0442\u0430\u0432\u0438\u0442\u044c |none|0|0";
								String[] splitDemission = GameUtil.splitString(defMission, '|');
								GameManager.mapMobs[defIndex].deathFrames[0] = splitDemission[0];
								GameManager.mapMobs[defIndex].hitFrames[0] = splitDemission[1];
								GameManager.mapMobs[defIndex].frameFlags[0] = splitDemission[2];
								GameManager.mapMobs[defIndex].animFrames[0] = splitDemission[3];
								GameManager.mapMobs[defIndex].computeMarkLevel();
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
							if ((MainScreen.widgets[29].getLines() != null && MainScreen.widgets[29].getLines().length > MainScreen.widgets[29].visibleRows || conditionTokens.length > 1))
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
										MainScreen.widgets[29].setY((MainScreen.widgets[20].top + 5));
										MainScreen.widgets[30].setY(MainScreen.widgets[29].top + MainScreen.widgets[29].getHeight() + 5);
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
					GameManager.mapMobs[defIndex].dialogLines = null;

					// A value of two characters or fewer clears the NPC's dialog lines.
					if (field.length() > 2)
					{
						GameManager.mapMobs[defIndex].dialogLines = GameUtil.wrapText(field, GameScreen.screenWidth - 40);
					}

				}
				else if (fieldName.equals("s"))
				{
					// An s field always replaces the quest list. A value of three characters or
					// fewer leaves it empty.
					GameManager.mapMobs[defIndex].deathFrames = null;
					GameManager.mapMobs[defIndex].hitFrames = null;
					GameManager.mapMobs[defIndex].frameFlags = null;
					GameManager.mapMobs[defIndex].animFrames = null;

					if (field.length() > 3)
					{
						params = GameUtil.splitString(field, '|');

						// When the NPC's dialog overflows the text widget, slot 0 is reserved for
						// the continue label and quests start at slot 1.
						if ( GameManager.mapMobs[defIndex].dialogLines != null && GameManager.mapMobs[defIndex].dialogLines.length > MainScreen.widgets[29].visibleRows)
						{
							GameManager.mapMobs[defIndex].deathFrames = new String[limit + 1];
							GameManager.mapMobs[defIndex].hitFrames = new String[limit + 1];
							GameManager.mapMobs[defIndex].frameFlags = new String[limit + 1];
							GameManager.mapMobs[defIndex].animFrames = new String[limit + 1];
							GameManager.mapMobs[defIndex].deathFrames[0] = "\u7ee7\u7eed";

							for (int k = 0; k + 3 < params.length && k / 4 + 1 < GameManager.mapMobs[defIndex].deathFrames.length; k += 4)
							{

								GameManager.mapMobs[defIndex].deathFrames[k / 4 + 1] = params[k];
								GameManager.mapMobs[defIndex].hitFrames[k / 4 + 1] = params[k + 1];
								GameManager.mapMobs[defIndex].frameFlags[k / 4 + 1] = params[k + 2];
								GameManager.mapMobs[defIndex].animFrames[k / 4 + 1] = params[k + 3];

								if (GameManager.mapMobs[defIndex].animFrames[k / 4 + 1].equals("1"))
								{//1已接受0可接取2已完成
									switch (Integer.parseInt(GameManager.mapMobs[defIndex].frameFlags[k / 4 + 1]))
									{
										case 0:
											GameManager.mapMobs[defIndex].deathFrames[k / 4 + 1] = new StringBuffer(GameManager.mapMobs[defIndex].deathFrames[k / 4 + 1]).append("(Принять задание?)").toString();
											break;
										case 1:
											GameManager.mapMobs[defIndex].deathFrames[k / 4 + 1] = new StringBuffer(GameManager.mapMobs[defIndex].deathFrames[k / 4 + 1]).append("(Задание получено)").toString();
											break;
										case 2:
											GameManager.mapMobs[defIndex].deathFrames[k / 4 + 1] = new StringBuffer(GameManager.mapMobs[defIndex].deathFrames[k / 4 + 1]).append("  (Завершено)").toString();
											break;
									}

								}

							}

						}
						else
						{

							GameManager.mapMobs[defIndex].deathFrames = new String[limit];
							GameManager.mapMobs[defIndex].hitFrames = new String[limit];
							GameManager.mapMobs[defIndex].frameFlags = new String[limit];
							GameManager.mapMobs[defIndex].animFrames = new String[limit];

							for (int k = 0; k + 3 < params.length && k / 4 < GameManager.mapMobs[defIndex].deathFrames.length; k += 4)
							{

								GameManager.mapMobs[defIndex].deathFrames[k / 4] = params[k];
								GameManager.mapMobs[defIndex].hitFrames[k / 4] = params[k + 1];
								GameManager.mapMobs[defIndex].frameFlags[k / 4] = params[k + 2];
								GameManager.mapMobs[defIndex].animFrames[k / 4] = params[k + 3];

								if (GameManager.mapMobs[defIndex].animFrames[k / 4].equals("1"))
								{//1已接受0可接取2已完成
									switch (Integer.parseInt(GameManager.mapMobs[defIndex].frameFlags[k / 4]))
									{
										case 0:
											GameManager.mapMobs[defIndex].deathFrames[k / 4] = new StringBuffer(GameManager.mapMobs[defIndex].deathFrames[k / 4]).append("(Принять задание?)").toString();
											break;
										case 1:
											GameManager.mapMobs[defIndex].deathFrames[k / 4] = new StringBuffer(GameManager.mapMobs[defIndex].deathFrames[k / 4]).append("(Задание получено)").toString();
											break;
										case 2:
											GameManager.mapMobs[defIndex].deathFrames[k / 4] = new StringBuffer(GameManager.mapMobs[defIndex].deathFrames[k / 4]).append("  (Завершено)").toString();
											break;
									}

								}

							}

						}

					}

					GameManager.mapMobs[defIndex].computeMarkLevel();

				}
				else if (fieldName.equals("MOVE"))
				{

				}
				else if (fieldName.equals("DEL"))
				{
					// The player stops if it was targeting the removed NPC.
					if (GameManager.playerSprite.target == GameManager.mapMobs[defIndex])
						GameManager.playerSprite.clearTarget();

					GameManager.mapMobs[defIndex].displayState = 0;
					// Setting id 0 frees the slot for the free-slot search in ID handling.
					GameManager.mapMobs[defIndex].unitId = 0;
					GameManager.mapMobs[defIndex].spriteData = null;
				}
				else if (fieldName.equals("call"))
				{

				}
				else if (fieldName.equals("H"))
				{
					boolean state = Integer.parseInt(field) == 1 ? true : false;

					// H can only hide an NPC. A value of 1 does not make it visible again.
					if (state == false)
						GameManager.mapMobs[defIndex].displayState = -1;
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
						GameManager.mapMonsters[defIndex].loadState(params2);
					}
					else if (monster)
					{
						GameManager.auxSprites[defIndex].loadState(params2);
					}
					else if (trigger)
					{
						GameManager.mapMobs[defIndex].loadState(params2);

						// A non-zero last frame value starts the animation as soon as the frames
						// are set.
						if (params2[params2.length - 1] != 0)
						{
							GameManager.mapMobs[defIndex].updateLinkedPositions();
						}

					}
					else if (action)
					{
						GameManager.auxMobs[defIndex].loadState(params2);

						if (params2[params2.length - 1] != 0)
						{
							GameManager.auxMobs[defIndex].updateLinkedPositions();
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
						GameManager.mapMonsters[defIndex].spriteData = null;

						GameManager.mapMonsters[defIndex].unitId = 0;
					}

					GameManager.mapMonsters[defIndex].currentHp = 0;
					GameManager.mapMonsters[defIndex].displayState = 0;

				}
				else if (fieldName.equals("BC"))
				{
					int key = Integer.parseInt(field);
					// The current target is kept when the new id cannot be resolved.
					Actor ch = null;

					// keep the current target when the new one is unknown
					if (newPlayer)
					{
						GameManager.mapMonsters[defIndex].target = (ch = ((key == GameManager.playerSprite.unitId) ? GameManager.playerSprite : findAltById(key))) == null ? GameManager.mapMonsters[defIndex].target : ch;
						GameManager.mapMonsters[defIndex].tryActivate();
					}
					else if (monster)
					{
						GameManager.auxSprites[defIndex].target = (ch = ((key == GameManager.playerSprite.unitId) ? GameManager.playerSprite : findAltById(key))) == null ? GameManager.auxSprites[defIndex].target : ch;
						GameManager.auxSprites[defIndex].tryActivate();
					}
					else if (trigger)
					{
						GameManager.mapMobs[defIndex].target = (ch = ((key == GameManager.playerSprite.unitId) ? GameManager.playerSprite : findAltById(key))) == null ? GameManager.mapMobs[defIndex].target : ch;
						GameManager.mapMobs[defIndex].tryActivate();
					}
					else if (action)
					{
						GameManager.auxMobs[defIndex].target = (ch = ((key == GameManager.playerSprite.unitId) ? GameManager.playerSprite : findAltById(key))) == null ? GameManager.auxMobs[defIndex].target : ch;
						GameManager.auxMobs[defIndex].tryActivate();
					}
				}
				else if (fieldName.equals("BSA"))
				{
					if (newPlayer)
					{
						GameManager.mapMonsters[defIndex].startChase();
					}
					else if (monster)
					{
						GameManager.auxSprites[defIndex].startChase();
					}
					else if (trigger)
					{
						GameManager.mapMobs[defIndex].startChase();
					}
					else if (action)
					{
						GameManager.auxMobs[defIndex].startChase();
					}
				}
				else if (fieldName.equals("AT"))
				{
					if (newPlayer)
					{
						GameManager.mapMonsters[defIndex].handleCommand(field);
					}
					else if (monster)
					{
						GameManager.auxSprites[defIndex].handleCommand(field);
					}
					else if (trigger)
					{
						GameManager.mapMobs[defIndex].handleCommand(field);
					}
					else if (action)
					{
						GameManager.auxMobs[defIndex].handleCommand(field);
					}
				}
				else if (fieldName.equals("NTB"))
				{
					if (trigger)
					{
						GameManager.mapMobs[defIndex].updateLinkedPositions();
					}
					else if (action)
					{
						GameManager.auxMobs[defIndex].updateLinkedPositions();
					}
				}
				else if (fieldName.equals("BTN"))
				{
					if (trigger)
					{
						GameManager.mapMobs[defIndex].clearMoved();
					}
					else if (action)
					{
						GameManager.auxMobs[defIndex].clearMoved();
					}
				}
				else if (fieldName.equals("ND"))
				{
					if (newPlayer)
					{
						GameManager.mapMonsters[defIndex].visible = true;
						GameManager.mapMonsters[defIndex].setActionId(91);
					}
					else if (monster)
					{
						GameManager.auxSprites[defIndex].visible = true;
						GameManager.auxSprites[defIndex].setActionId(91);
					}
					else if (trigger)
					{
						GameManager.mapMobs[defIndex].visible = true;
						GameManager.mapMobs[defIndex].setActionId(91);
					}
					else if (action)
					{
						GameManager.auxMobs[defIndex].visible = true;
						GameManager.auxMobs[defIndex].setActionId(91);
					}
				}
				else if (fieldName.equals("PR"))
				{
					int[] params2 = GameUtil.parseIntArray(field, '|');

					if (newPlayer)
					{
						// The optional third value is the target id. Without it, the projectile
						// gets a null target. The first two values are always passed on.
						GameManager.mapMonsters[defIndex].applyDamage(params2.length > 2 ? (params2[2] == GameManager.playerSprite.unitId ? GameManager.playerSprite : findAltById(params2[2])) : null, 94, new int[]{params2[0], params2[1]});
					}
					else if (monster)
					{
						GameManager.auxSprites[defIndex].applyDamage(params2.length > 2 ? (params2[2] == GameManager.playerSprite.unitId ? GameManager.playerSprite : findAltById(params2[2])) : null, 94, new int[]{params2[0], params2[1]});
					}
					else if (trigger)
					{
						GameManager.mapMobs[defIndex].applyDamage(params2.length > 2 ? (params2[2] == GameManager.playerSprite.unitId ? GameManager.playerSprite : findAltById(params2[2])) : null, 94, new int[]{params2[0], params2[1]});
					}
					else if (action)
					{
						GameManager.auxMobs[defIndex].applyDamage(params2.length > 2 ? (params2[2] == GameManager.playerSprite.unitId ? GameManager.playerSprite : findAltById(params2[2])) : null, 94, new int[]{params2[0], params2[1]});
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
