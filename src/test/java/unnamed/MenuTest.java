/*
 * Works the main menu of a started phone: the entries wrap at both ends, then come the high-score
 * page, the fire mode and sound choices, the credits and the start of a new game. The methods run
 * in name order, and each one returns to the menu on screen 4 for the next.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class MenuTest
{
	@BeforeClass
	public static void menu() throws Exception
	{
		Phone.toMenu();
	}
	
	@Test
	public void a_upAndDownMoveThroughTheEntries() throws Exception
	{
		assertEquals( "NEW GAME", Phone.entry() );
		Phone.press( Phone.key( Canvas.DOWN ) );
		assertEquals( "HIGH SCORES", Phone.entry() );
		Phone.press( Phone.key( Canvas.UP ) );
		// Two UPs from the second entry wrap past the top to EXIT, and one DOWN from there wraps
		// back to NEW GAME.
		Phone.press( Phone.key( Canvas.UP ) );
		assertEquals( "EXIT", Phone.entry() );
		Phone.press( Phone.key( Canvas.DOWN ) );
		assertEquals( "NEW GAME", Phone.entry() );
	}
	
	@Test
	public void b_highScoresListTheTableBestFirst() throws Exception
	{
		Phone.open( "HIGH SCORES" );
		Phone.waitScreen( 16, 2000 );
		assertEquals( "RAY - 10000", new String( GameEngine.textLines[ 2 ] ) );
		assertEquals( "SUB - 1000", new String( GameEngine.textLines[ 6 ] ) );
		Phone.press( Phone.SOFT );
		Phone.waitScreen( 4, 2000 );
	}
	
	@Test
	public void c_fireModeOpensOnTheChoiceAndKeepsIt() throws Exception
	{
		Phone.open( "FIRE MODE" );
		Phone.waitScreen( 17, 2000 );
		assertEquals( "TOGGLE", Phone.entry() );
		Phone.press( Phone.key( Canvas.DOWN ) );
		Phone.press( Phone.SOFT );
		Phone.waitScreen( 4, 2000 );
		assertFalse( Submarine.toggleFire );
		
		// what a restart reads back
		Submarine.toggleFire = true;
		// Reloading after setting the flag back shows that the choice was stored, since
		// loadHighScores restores it to false.
		GameEngine.instance.loadHighScores();
		assertFalse( Submarine.toggleFire );
		Phone.open( "FIRE MODE" );
		assertEquals( "MANUAL", Phone.entry() );
		Phone.press( Phone.key( Canvas.UP ) );
		// FIRE confirms a choice just as SOFT does.
		Phone.press( Phone.key( Canvas.FIRE ) );
		Phone.waitScreen( 4, 2000 );
		assertTrue( Submarine.toggleFire );
	}
	
	@Test
	public void d_soundOpensOnTheChoiceAndKeepsIt() throws Exception
	{
		Phone.open( "SOUND" );
		Phone.waitScreen( 19, 2000 );
		// The page opens on the current level, LOW; UP selects OFF, which is stored as 0, and a
		// later DOWN from OFF gives 1.
		assertEquals( "LOW", Phone.entry() );
		Phone.press( Phone.key( Canvas.UP ) );
		Phone.press( Phone.SOFT );
		Phone.waitScreen( 4, 2000 );
		assertEquals( 0, Gfx.soundLevel );
		
		Gfx.soundLevel = 2;
		GameEngine.instance.loadHighScores();
		assertEquals( 0, Gfx.soundLevel );
		Phone.open( "SOUND" );
		assertEquals( "OFF", Phone.entry() );
		Phone.press( Phone.key( Canvas.DOWN ) );
		Phone.press( Phone.SOFT );
		assertEquals( 1, Gfx.soundLevel );
	}
	
	@Test
	public void e_creditsRunFourPagesBackToTheMenu() throws Exception
	{
		Phone.open( "CREDITS" );
		// Screens 12 to 15 are each left with SOFT; the second run presses nothing and waits up to
		// 40 seconds for the pages to time out back to the menu.
		for ( int page = 12; page <= 15; page++ )
		{
			Phone.waitScreen( page, 2000 );
			Phone.press( Phone.SOFT );
		}
		Phone.waitScreen( 4, 2000 );
		
		// on their timers too
		Phone.open( "CREDITS" );
		Phone.waitScreen( 4, 40000 );
	}
	
	@Test
	public void f_newGameShowsTheStoryThenTheLevelPageThenPlay() throws Exception
	{
		Phone.open( "NEW GAME" );
		Phone.waitScreen( 5, 2000 );
		// the story's sixteen lines and the four blank ones after them, its first words on line 1
		assertEquals( 4 + 16, GameEngine.textLines.length );
		assertTrue( GameEngine.textLines[ 1 ].length > 0 );
		// A bare key press, without the release and the 300 ms pause that Phone.press adds.
		Phone.display().keyPressed( Phone.SOFT );
		// the level page stays up while the level loads
		Phone.waitFor( "the level page", () -> MainCanvas.screenState != 5, 2000 );
		final char page[][] = GameEngine.textLines;
		assertEquals( "THE REEF", new String( page[ 0 ] ) );
		assertEquals( "LEVEL1", new String( page[ 1 ] ) );
		Phone.waitScreen( 7, 10000 );
		// Play on screen 7 starts with loading at 100 percent, on stage 0, level 0.
		assertEquals( 100, MainCanvas.progressPercent );
		assertEquals( 0, MainCanvas.stage );
		assertEquals( 0, MainCanvas.levelNumber );
	}
}
