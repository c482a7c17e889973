/*
 * Builds the login request string from static state in GameScreen and GameMidlet. As side effects
 * it restarts the main timer, records loginType, sets gameState to 2 and clears
 * GameManager.frameCounter. The type decides which five fields follow "login" and whether the
 * finish carries backup-cache data. After those comes a shared tail of type, network mode,
 * platform code, version and settings.
 */
package tortatro;

public final class LoginRequest extends Thread
{

	protected static String buildRequest( int type )

	{

		MainScreen.restartTimer();

		GameScreen.loginType = ( byte )type;
		
		if( type == 4 || type == 16 || type == 13 )

		{

			GameMidlet.flagC++;

		}

		MessageBuilder message = new MessageBuilder();

		GameManager.gameState = 2;
		
		message.append( "login" );

		// Each listed type appends exactly five fields, padding with "*"; any other type appends
		// none here, which shortens the message.
		if( type == 13 )

		{
			message.append( "*" );
			message.append( "*" );
			message.append( "*" );
			message.append( "*" );
			message.append( "*" );

		}

		else if( type == 15 )

		{
			message.append( GameScreen.loginName );
			message.append( GameScreen.password );
			message.append( "*" );
			message.append( "*" );
			message.append( "*" );

		}

		else if( type == 1 || type == 5 || type == 6 )

		{

			message.append( GameScreen.loginName );

			message.append( GameScreen.password );
			message.append( "*" );
			message.append( "*" );
			message.append( "*" );

		}

		else if( type == 2 )

		{

			message.append( GameScreen.userId );
			message.append( GameScreen.userName );

			message.append( GameScreen.playerName );
			message.append( GameScreen.levelText );
			message.append( GameScreen.genderText );

		}

		else if( type == 3 )

		{

			message.append( GameScreen.userId );
			message.append( GameScreen.userName );
			message.append( GameScreen.playerName );
			message.append( "*" );
			message.append( "*" );

		}

		else if( type == 16 )

		{

			message.append( GameScreen.userId );

			message.append( GameScreen.userName );

			message.append( GameScreen.playerName );
			message.append( "*" );
			message.append( "*" );

		}

		else if( type == 4 )

		{

			message.append( GameScreen.userId );

			message.append( GameScreen.userName );

			message.append( GameScreen.playerName );
			message.append( "*" );
			message.append( "*" );

		}

		message.append( String.valueOf( type ) );

		if( NetworkClient.networkMode == 99 )

		{
			message.append( "0" );

		}

		else

		{
			message.append( "3" );
		}

		// The codes are checked in this order, so a code containing both "B" and "S" yields "S60".
		if( GameMidlet.jxCode.indexOf( "D." ) != -1 )

		{
			message.append( "S61" );

		}

		else if( GameMidlet.jxCode.indexOf( "B" ) != -1 )

		{
			message.append( "S60" );

		}

		else if( GameMidlet.jxCode.indexOf( "S" ) != -1 )

		{
			message.append( "S20" );

		}

		else

		{
			message.append( "S40" );

		}

		message.append( GameMidlet.version );
		message.append( GameMidlet.spCode );
		message.append( "0" );
		message.append( String.valueOf( GameScreen.gameSettings[ 0 ] ) );

		StringBuffer extra = new StringBuffer();

		if( type == 4 )

		{

			message.append( GameMidlet.jxCode );

			// Type 4 replaces the phone number, IMEI and IMSI block with counters joined by "|",
			// ending in two fixed zeros.
			extra.append( GameMidlet.startCount ).append( "|" );
			extra.append( GameMidlet.flagA ).append( "|" );
			extra.append( String.valueOf( GameMidlet.flagB ) ).append( "|" );
			extra.append( String.valueOf( GameMidlet.flagC ) ).append( "|" );
			extra.append( String.valueOf( GameMidlet.sessionB ) ).append( "|" );
			extra.append( String.valueOf( GameMidlet.sessionA ) ).append( "|" );

			extra.append( "0|0" );

		}

		else

		{

			extra.append( GameMidlet.phoneNumber ).append( "|" );

			extra.append( GameMidlet.imei ).append( "|" ).append( GameMidlet.imsi );

		}

		message.append( extra.toString() );
		// A blank statText is sent as "0", and after sending it is set back to "0" so the next
		// request does not repeat it.
		if(GameScreen.statText == null || GameScreen.statText.equals("") )

		{

			GameScreen.statText="0";

		}
		message.append( GameScreen.savedServer );
		message.append( GameScreen.statText );
		GameScreen.statText="0";

		if( type == 2 )

		{
			message.append( "0" );
			message.append( "*" );
		}

		String request;
		
		// Only type 4 finishes with the backup cache joined by GameUtil.joinTableValues; every
		// other type finishes with an empty string.
		if( type == 4 )

		{

			request = message.finish( GameUtil.joinTableValues( GameUtil.backupCache, false, true ) );

		}
		else

		{

			request = message.finish( "" );

		}

		GameScreen.getTimeStamp();
		
		GameManager.frameCounter = 0;

		return request;

	}

}
