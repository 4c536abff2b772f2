/*
 * Plays one game in name order, each method starting where the last one left off: steering, the
 * two fire modes, shooting an enemy, taking a hit, the ammo key, pausing, and game over both with
 * and without a high score. Enemies are planted beside the submarine while the game is paused.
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
public class PlayTest
{
	@BeforeClass
	public static void play() throws Exception
	{
		Phone.toMenu();
		newGame();
	}
	
	private static void newGame() throws Exception
	{
		Phone.open( "NEW GAME" );
		Phone.press( Phone.SOFT );
		Phone.waitScreen( 7, 10000 );
	}
	
	private static int count( final int kind )
	{
		int n = 0;
		for ( ListNode node = GameEngine.objects.head; null != node; node = node.next )
		{
			// Submarine.fire makes shots of kind 1 and ObjectFactory makes enemies of kind 2, so
			// the kind passed in picks which of them are counted.
			n += ( ( ( GameObject )node.value ).kind == kind ) ? 1 : 0;
		}
		return n;
	}
	
	/** Pauses, puts an enemy at x, y ahead of the submarine and plays on. */
	private static GameObject enemyAt( final int dx, final int dy ) throws Exception
	{
		Phone.press( Phone.SOFT );
		Phone.waitScreen( 4, 2000 );
		// Code 15 maps to the last picture, "/y", with speed -2, 0, health 10 and score 100; if
		// the level has not registered that picture, create returns null.
		final GameObject e = ObjectFactory.create( 15, new Vec2( GameEngine.avatar.position.x + dx, GameEngine.avatar.position.y + dy ) );
		GameEngine.addObject( e, 0 );
		Phone.press( Phone.SOFT );
		Phone.waitScreen( 7, 2000 );
		return e;
	}
	
	@Test
	public void a_arrowsSteerTheSubmarineAndTheViewFollows() throws Exception
	{
		final int x = GameEngine.avatar.position.x;
		final int y = GameEngine.avatar.position.y;
		// Holding RIGHT for 1.5 s moves the submarine far enough that the camera scrolls, while
		// update keeps it left of the view's right edge.
		Phone.hold( Phone.key( Canvas.RIGHT ), 1500 );
		Phone.hold( Phone.key( Canvas.DOWN ), 300 );
		assertTrue( GameEngine.avatar.position.x > x );
		assertTrue( GameEngine.avatar.position.y > y );
		assertTrue( GameEngine.camera.position.x > 0 );
		assertTrue( GameEngine.avatar.position.x < GameEngine.camera.position.x + GameEngine.viewWidth );
	}
	
	@Test
	public void b_fireShootsAsTheFireModeSays() throws Exception
	{
		// TOGGLE: a press starts firing, the next stops it
		Phone.press( Phone.key( Canvas.FIRE ) );
		// In TOGGLE mode, after each shot the reload counts down 5 updates and the sixth fires
		// again, so 700 ms yields at least two shots.
		Thread.sleep( 700 );
		assertTrue( count( 1 ) >= 2 );
		Phone.press( Phone.key( Canvas.FIRE ) );
		Phone.waitFor( "the shots to leave", () -> 0 == count( 1 ), 3000 );
		Thread.sleep( 500 );
		assertEquals( 0, count( 1 ) );
		
		// MANUAL: a shot a press
		Phone.press( Phone.SOFT );
		Phone.open( "FIRE MODE" );
		Phone.press( Phone.key( Canvas.DOWN ) );
		Phone.press( Phone.SOFT );
		Phone.waitScreen( 4, 2000 );
		Phone.press( Phone.SOFT );
		Phone.waitScreen( 7, 2000 );
		Phone.press( Phone.key( Canvas.FIRE ) );
		assertEquals( 1, count( 1 ) );
		Thread.sleep( 500 );
		assertTrue( count( 1 ) <= 1 );
	}
	
	@Test
	public void c_shotsDestroyEnemiesForScore() throws Exception
	{
		final int score = Submarine.score;
		// Shot damage is 10 plus 5 per power level, never below this enemy's 10 health, so one hit
		// is enough.
		final GameObject e = enemyAt( 40, 0 );
		Phone.press( Phone.key( Canvas.FIRE ) );
		Phone.waitFor( "the kill", () -> !e.active, 2000 );
		assertTrue( e.health <= 0 );
		assertTrue( Submarine.score >= score + e.value );
	}
	
	@Test
	public void d_aHitCostsHealthAndShakesTheView() throws Exception
	{
		final int health = GameEngine.avatar.health;
		// Planted on the submarine itself, the enemy overlaps it at once.
		enemyAt( 0, 0 );
		Phone.waitFor( "the hit", () -> GameEngine.avatar.health == health - 1, 2000 );
		assertTrue( MainCanvas.shakeTicks > 0 );
		// The pause outlasts the 30 updates after a hit in which applyDamage ignores further hits.
		Thread.sleep( 2500 );
	}
	
	@Test
	public void e_theAmmoKeyHitsEveryEnemy() throws Exception
	{
		final GameObject near = enemyAt( 60, -20 );
		final GameObject far = enemyAt( 120, 20 );
		final int ammo = Submarine.ammo;
		// One ammo press spends one ammo through transition 2, and both enemies are disabled, near
		// and far alike.
		Phone.press( Phone.AMMO );
		assertEquals( ammo - 1, Submarine.ammo );
		assertFalse( near.active );
		assertFalse( far.active );
		Phone.waitFor( "the transition's end", () -> 0 == MainCanvas.transitionState, 5000 );
		assertEquals( 0, Submarine.controlState );
	}
	
	@Test
	public void f_selectPausesAndContinueResumesTheSameGame() throws Exception
	{
		Phone.press( Phone.SOFT );
		Phone.waitScreen( 4, 2000 );
		assertEquals( "CONTINUE", Phone.entry() );
		final int x = GameEngine.camera.position.x;
		final int score = Submarine.score;
		Thread.sleep( 500 );
		// While the game is paused the camera holds still; resuming keeps the camera and the
		// score, so CONTINUE carries on the same game.
		assertEquals( x, GameEngine.camera.position.x );
		Phone.press( Phone.SOFT );
		Phone.waitScreen( 7, 2000 );
		assertEquals( x, GameEngine.camera.position.x );
		assertEquals( score, Submarine.score );
		
		// the phone hiding the game pauses it too
		GameEngine.instance.hideNotify();
		Phone.waitScreen( 4, 2000 );
		assertEquals( "CONTINUE", Phone.entry() );
		Phone.press( Phone.SOFT );
		Phone.waitScreen( 7, 2000 );
	}
	
	private static void loseTheLastLife( final int score ) throws Exception
	{
		Phone.press( Phone.SOFT );
		Phone.waitScreen( 4, 2000 );
		// With one life left and health 0, the planted enemy's hit takes health below 0 and costs
		// the last life, which leads to GAME OVER on screen 8; LEFT then leaves that page.
		Submarine.lives			= 1;
		Submarine.score			= score;
		GameEngine.avatar.health = 0;
		Phone.press( Phone.SOFT );
		enemyAt( 0, 0 );
		Phone.waitScreen( 8, 5000 );
		assertEquals( "GAME OVER", new String( GameEngine.textLines[ 0 ] ) );
		Thread.sleep( 300 );
		Phone.press( Phone.key( Canvas.LEFT ) );
	}
	
	@Test
	public void g_gameOverLeadsToTheMenuOrToNameEntryAndTheTable() throws Exception
	{
		Thread.sleep( 2500 );
		// A score of 0 ends at the menu, while 3000 reaches the table and opens name entry on
		// screen 9.
		loseTheLastLife( 0 );
		Phone.waitScreen( 4, 2000 );
		assertEquals( "NEW GAME", Phone.entry() );
		
		newGame();
		loseTheLastLife( 3000 );
		Phone.waitScreen( 9, 2000 );
		final int up = Phone.key( Canvas.UP );
		final int down = Phone.key( Canvas.DOWN );
		// UP turns the first letter to B, and SOFT moves on to an A; DOWN wraps A to Z, LEFT
		// blanks that letter, and each SOFT after it sets the next letter to A.
		final int keys[] = { up, Phone.SOFT, down, Phone.key( Canvas.LEFT ), Phone.SOFT, Phone.SOFT };
		final String names[] = { "B..", "BA.", "BZ.", "B..", "BA.", "BAA" };
		for ( int i = 0; i < keys.length; i++ )
		{
			Phone.press( keys[ i ] );
			assertEquals( names[ i ], new String( GameEngine.textLines[ 4 ] ) );
		}
		Phone.press( Phone.SOFT );
		Phone.waitScreen( 16, 2000 );
		assertEquals( "BAA - 3000", new String( GameEngine.textLines[ 5 ] ) );
		
		final String saved[] = new String[ 5 ];
		final int values[] = new int[ 5 ];
		Gfx.readRecord( "HIGH SCORES", saved, values );
		assertEquals( "BAA", saved[ 1 ] );
		assertEquals( 3000, values[ 1 ] );
	}
}
