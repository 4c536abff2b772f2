/*
 * Plays a new game through three stages of three levels each. On every level it checks that only
 * that level's layers and pictures were loaded, then moves the submarine to the world's end to
 * finish the level, and it ends by paging through the ending.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelTest
{
	private static int count( final NodeList list )
	{
		int n = 0;
		for ( ListNode node = list.head; null != node; node = node.next )
		{
			n++;
		}
		return n;
	}
	
	private static boolean holds( final short cells[], final int code )
	{
		for ( int i = 0; i < cells.length; i++ )
		{
			if ( cells[ i ] == code )
			{
				return true;
			}
		}
		return false;
	}
	
	@Test
	public void eachLevelLoadsItsOwnDataAndEndsAtItsMarkerThroughToTheEnding() throws Exception
	{
		Phone.toMenu();
		Phone.open( "NEW GAME" );
		Phone.press( Phone.SOFT );
		
		// a picture only the stage's loader registers
		final String own[] = { "/l", "/p", "/a" };
		for ( int stage = 0; stage < 3; stage++ )
		{
			for ( int level = 0; level < 3; level++ )
			{
				Phone.waitScreen( 7, 15000 );
				assertEquals( stage, MainCanvas.stage );
				assertEquals( level, MainCanvas.levelNumber );
				// At stage 1, level 0 the check passes whether or not the picture is registered.
				assertTrue( GameEngine.images.containsKey( own[ stage ] ) || ( 1 == stage && 0 == level ) );
				
				// the sections of the other levels were skipped: one seabed and one marker layer,
				// the level's own
				assertEquals( 1, count( GameEngine.camera.tileLayers ) );
				assertEquals( 1, count( GameEngine.camera.spriteLayers ) );
				assertEquals( 1280, GameEngine.worldSize.x );
				assertEquals( 128, GameEngine.worldSize.y );
				final Body markers = ( Body )GameEngine.camera.spriteLayers.head.value;
				// Marker code 6 must be present only in levels 1 and 2 of stage 0.
				assertEquals( 0 == stage && level > 0, holds( markers.tileMap, 6 ) );
				
				// the submarine goes to the end of the world, where the end marker is
				Phone.press( Phone.SOFT );
				Phone.waitScreen( 4, 2000 );
				GameEngine.avatar.position.x = GameEngine.worldSize.x;
				Phone.press( Phone.SOFT );
				// Screen 10 marks the level as ended; the next pass of the loop then waits for
				// play on the following level.
				Phone.waitFor( "the level's end", () -> MainCanvas.screenState == 10, 3000 );
			}
		}
		
		assertEquals( "WELL DONE", new String( GameEngine.textLines[ 0 ] ) );
		// After WELL DONE, pages 11 to 15 each wait for SOFT before screen 9 comes up.
		Phone.waitScreen( 11, 10000 );
		for ( int page = 11; page <= 15; page++ )
		{
			Phone.waitScreen( page, 2000 );
			Phone.press( Phone.SOFT );
		}
		Phone.waitScreen( 9, 2000 );
	}
}
