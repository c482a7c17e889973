package tortatro;

import java.util.Hashtable;
import java.util.Vector;

// Parses the fields of incoming server messages and applies them to the game state.
public final class ScriptParser 
{
	static Hashtable cache = new Hashtable( 16 );
	
	private static byte pendingMode;
	static byte mode;
	
	private static StringBuffer commandBuffer = new StringBuffer();
	private static StringBuffer inputBuffer = new StringBuffer();
	private static StringBuffer auxBuffer = new StringBuffer();
	static StringBuffer logBuffer = new StringBuffer();
		
	static StringBuffer lineBuffer = new StringBuffer();
	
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
	public static Hashtable index;
	
	private static int limit = 15;
	
	public static String[] slots = new String[ 10 ];
	public static String[] pendingParams = new String[ 10 ];
	public static int[] values = new int[ 10 ];
	public static String[] labels = new String[ 10 ];
	private static Ability pendingUnit = null;
	static String[] pageTexts = null;
	static String[] pendingValues = null;
	static String[] labelsAlt = null;
	static String[] names2 = null;
	
	public static String lastMessage = null;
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
                            	GameManager.pendingCommand = reader.getField( i );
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
                            	GameManager.chatTargets = GameUtil.parseByteArray( reader.getField( i ), '|' );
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
                    enterAdventureMap();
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
                    GameManager.refreshGame();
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
        		GameManager.gameSpeed = Byte.parseByte( data );
		    }
        }
		
		GameManager.timerEnabled = true;
		GameManager.redrawNeeded = true;
		
		// Sound is turned off on every call to this handler.
		GameManager.soundHandler.setEnabled( false );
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
        BattleUnit2 unit = null;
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
                BattleUnit2 found = null;
                if( hitBox != null && hitBox.length >= 2 )
                {
		        	// The player's own id wins before the group is checked. Groups 1 to 6 map to
		        	// the hero, tower, creature, summon, boss and trap arrays.
		        	if( hitBox[ 0 ] == GameManager.playerSprite.unitId ) 
		        	{
		        		found = GameManager.playerSprite;
		        	} 
		        	else if( hitBox[ 1 ] == 1 && GameManager.heroUnits != null ) 
		        	{
		        		// Only live units match: ready with hp above 0, or not dead for towers.
		        		// Each array is scanned from the end and the first match is taken.
		        		for( int j = GameManager.heroUnits.length - 1; j >= 0; j-- ) 
		        		{
					        if( GameManager.heroUnits[ j ] != null &&
					        	GameManager.heroUnits[ j ].isReady && 
					            GameManager.heroUnits[ j ].currentHp > 0 && 
					            GameManager.heroUnits[ j ].unitId == hitBox[ 0 ] ) 
					        {
					        	found = GameManager.heroUnits[ j ];
					        	break;
		        			}
		        		}
		        	}
		        	else if( hitBox[ 1 ] == 2 && GameManager.towerUnits != null ) 
		        	{
		        		for( int j = GameManager.towerUnits.length - 1; j >= 0; j-- ) 
		        		{
					        if( GameManager.towerUnits[ j ] != null && 
					            !GameManager.towerUnits[ j ].isDead() &&
					            GameManager.towerUnits[ j ].unitId == hitBox[ 0 ] ) 
					        {
					        	found = GameManager.towerUnits[ j ];
					        	break;
		        			}
		        		}
		        	}
		        	else if( hitBox[ 1 ] == 3 && GameManager.creatureUnits != null ) 
		        	{
		        		for( int j = GameManager.creatureUnits.length - 1; j >= 0; j-- ) 
		        		{
					        if( GameManager.creatureUnits[ j ] != null &&
					            GameManager.creatureUnits[ j ].isReady &&
					            GameManager.creatureUnits[ j ].currentHp > 0 && 
					            GameManager.creatureUnits[ j ].unitId == hitBox[ 0 ] ) 
					        {
					        	found = GameManager.creatureUnits[ j ];
					        	break;
		        			}
		        		}
		        	}
		        	else if( hitBox[ 1 ] == 4 && GameManager.summonUnits != null ) 
		        	{
		        		for( int j = GameManager.summonUnits.length - 1; j >= 0; j-- ) 
		        		{
					        if( GameManager.summonUnits[ j ] != null &&
					            GameManager.summonUnits[ j ].isReady && 
					            GameManager.summonUnits[ j ].currentHp > 0 && 
					            GameManager.summonUnits[ j ].unitId == hitBox[ 0 ] ) 
					        {
					        	found = GameManager.summonUnits[ j ];
					        	break;
		        			}
		        		}
		        	}
		        	else if( hitBox[ 1 ] == 5 && GameManager.bossUnits != null ) 
		        	{
		        		for( int j = GameManager.bossUnits.length - 1; j >= 0; j-- ) 
		        		{
					        if( GameManager.bossUnits[ j ] != null && 
					            GameManager.bossUnits[ j ].isReady &&
					            GameManager.bossUnits[ j ].currentHp > 0 && 
					            GameManager.bossUnits[ j ].unitId == hitBox[ 0 ] ) 
					        {
					        	found = GameManager.bossUnits[ j ];
					        	break;
		        			}
		        		}
		        	}
		        	else if( hitBox[ 1 ] == 6 && GameManager.trapUnits != null ) 
		        	{
		        		for( int j = GameManager.trapUnits.length - 1; j >= 0; j-- ) 
		        		{
					        if( GameManager.trapUnits[ j ] != null && 
					            GameManager.trapUnits[ j ].isReady &&
					            GameManager.trapUnits[ j ].currentHp > 0 && 
					            GameManager.trapUnits[ j ].unitId == hitBox[ 0 ] ) 
					        {
					        	found = GameManager.trapUnits[ j ];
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
            	if( GameManager.triggers[ GameManager.triggerIndex ] != null )
	        	{
		        	int count = MainScreen.countNonNull( GameManager.triggers[ GameManager.triggerIndex ].items );
		        	for( int j = 0; j < count; j++ )
		        	{
		                if( GameManager.triggers[ GameManager.triggerIndex ].items[ j ].name.equals( value ) )
		                {
		                	GameManager.triggers[ GameManager.triggerIndex ].items[ j ] = null;
		                    GameUtil.compactObjects( GameManager.triggers[ GameManager.triggerIndex ].items );
		                	
		                    // The cursor is pulled back when it pointed at or near the end of the
		                    // old list, so it stays within the shortened one. For example, with
		                    // count 5 a cursor of 3 or more becomes one less.
		                    if( MainScreen.itemCursor > 0 && MainScreen.itemCursor >= ( count - 2 ) )
		                    {
		                    	MainScreen.itemCursor--;
		                    }
		                	if( GameManager.triggers[ GameManager.triggerIndex ].items[ 0 ] == null )
		                	{
		                		GameManager.triggers[ GameManager.triggerIndex ] = null;
		                        GameUtil.compactObjects( GameManager.triggers );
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
                    GameManager.selectedKeys = GameUtil.splitString( value, '|' );
                    GameManager.selectedItems = new Ability[ GameManager.selectedKeys.length ];
                    int count = MainScreen.countNonNull( GameManager.triggers[ GameManager.triggerIndex ].items );
                	for( int j = 0; j < count; j++ )
                	{
                        for( int k = 0; k < GameManager.selectedKeys.length; k++ )
                        {
	                        if( GameManager.triggers[ GameManager.triggerIndex ].items[ j ].name.equals( GameManager.selectedKeys[ k ] ) )
	                        {
	                            for( int l = 0; l < GameManager.selectedItems.length; l++ )
		                        {
		                        	if( GameManager.selectedItems[ l ] == null )
		                            {
		                            	GameManager.selectedItems[ l ] = GameManager.triggers[ GameManager.triggerIndex ].items[ j ];
			                            break;
			                        }
		                        }
	                        	break;
	                        }
                        }
                	}
                	
                	MainScreen.widgets[ 9 ].setText( null );
                    MainScreen.widgets[ 9 ].setHeight( 30 );
                    
                    MainScreen.widgets[ 21 ].setLabel( "Спрос" );
                    MainScreen.widgets[ 22 ].setLabel( "Сдаваться" );

                    // The two buttons sit under widget 9: the first 5 px from its left edge, the
                    // second 5 px from its right edge.
                    MainScreen.widgets[ 21 ].setPosition(
                    		MainScreen.widgets[ 9 ].posX + 5,
                    		MainScreen.widgets[ 9 ].posY + MainScreen.widgets[ 9 ].getHeight() );

                    MainScreen.widgets[ 22 ].setPosition(
                    		MainScreen.widgets[ 9 ].posX + MainScreen.widgets[ 9 ].getWidth() - MainScreen.widgets[ 22 ].getWidth() - 5,
                    		MainScreen.widgets[ 9 ].posY + MainScreen.widgets[ 9 ].getHeight() );

                    GameManager.craftOpen = true;
                    MainScreen.mode = -31;
                	MainScreen.baseReward = 22;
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
                    	for( int j = 0; j < GameManager.triggers.length; j++ ) 
	                	{
	                		if( GameManager.triggers[ j ] == null )
	                		{
	                			GameManager.triggers[ j ] = new CollisionTrigger(
	                				x,
	                				y,
	                				id,
	                				GameManager.defaultAnimator
	                			);
	                			
	                			for( int k = 0; k < GameManager.triggers[ j ].items.length; k++ ) 
	                        	{
		                			if( GameManager.triggers[ j ].items[ k ] == null ) 
		                			{
		                				GameManager.triggers[ j ].items[ k ] = new Ability(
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
                		int count = MainScreen.countNonNull( GameManager.triggers );
	                	for( int j = 0; j < count; j++ ) 
	                	{
	                		if( GameManager.triggers[ j ].label.equals( id ) ) 
	                		{
	                			for( int k = 0; k < GameManager.triggers[ j ].items.length; k++ ) 
	                        	{
	                				if( GameManager.triggers[ j ].items[ k ] == null ) 
	                            	{
	                            		GameManager.triggers[ j ].items[ k ] = new Ability(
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
    		if( !GameManager.profileSent )
        	{
    			GameManager.sendCommand(
    				"FE",
    				"4",
    				"0",
    				null,
    				null
    			);
        		
        		GameManager.profileSent = true;
        	}
        }
	}
}
