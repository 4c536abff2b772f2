package unnamed;

import javax.microedition.lcdui.Canvas;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the MIDlet on MicroEmulator's headless phone and presses its keys.
 */
final class Phone
{
	static final int SOFT = -6;
	static final int AMMO = Canvas.KEY_NUM0;
	
	static void start() throws Exception
	{
		Headless.main( new String[]{ "--rms", "memory", "--appclassloader", "system", "unnamed.GameMidlet" } );
		waitFor( "the canvas", () -> null != GameEngine.instance, 10000 );
	}
	
	/** Starts the phone and waits for the main menu after the splash pages, skipping the title. */
	static void toMenu() throws Exception
	{
		start();
		waitScreen( 3, 15000 );
		press( SOFT );
		waitScreen( 4, 5000 );
	}
	
	static DisplayAccess display()
	{
		return MIDletBridge.getMIDletAccess( GameEngine.midlet ).getDisplayAccess();
	}
	
	static int key( final int gameAction )
	{
		return GameEngine.instance.getKeyCode( gameAction );
	}
	
	/** Presses and lets go of a key, then waits for the game to take it in. */
	static void press( final int code ) throws Exception
	{
		display().keyPressed( code );
		display().keyReleased( code );
		Thread.sleep( 300 );
	}
	
	static void hold( final int code, final long ms ) throws Exception
	{
		display().keyPressed( code );
		Thread.sleep( ms );
		display().keyReleased( code );
	}
	
	static void waitScreen( final int screen, final long ms ) throws Exception
	{
		waitFor( "screen " + screen + " (at " + MainCanvas.screenState + ")", () -> MainCanvas.screenState == screen, ms );
	}
	
	interface Check
	{
		boolean holds();
	}
	
	static void waitFor( final String what, final Check c, final long ms ) throws Exception
	{
		final long end = System.currentTimeMillis() + ms;
		while ( !c.holds() )
		{
			if ( System.currentTimeMillis() > end )
			{
				throw new AssertionError( "timed out waiting for " + what );
			}
			Thread.sleep( 2 );
		}
	}
	
	/** The menu's current entry. */
	static String entry()
	{
		return new String( GameEngine.textLines[ GameEngine.menuIndex ] );
	}
	
	/** Moves through the main menu to an entry and opens it. */
	static void open( final String name ) throws Exception
	{
		for ( int i = 0; i < 8 && !name.equals( entry() ); i++ )
		{
			press( key( Canvas.DOWN ) );
		}
		press( SOFT );
	}
}
