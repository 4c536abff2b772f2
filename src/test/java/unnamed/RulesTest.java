/*
 * Calls the rule code directly: damage and lives, the wipe and ammo transitions, the release of
 * markers, the diver's bar, the high-score table and the change of stage. The methods run in name
 * order. Tests a, c and d end by replacing GameEngine.objects, and several set MainCanvas.player
 * to a fresh Actor first. The Graphics of a 176 by 220 image serves only as the target that
 * paintTransition draws on.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The rules play and loading rest on, worked on the running game's own objects while it waits in
 * its menu.
 */
@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class RulesTest
{
	private static Graphics g = null;
	
	@BeforeClass
	public static void menu() throws Exception
	{
		Phone.toMenu();
		g = Image.createImage( 176, 220 ).getGraphics();
	}
	
	/** A marker grid of a level file: w columns of h cells, code at the given cells. */
	private static MovingBody markers( final int w, final int h, final int cells[] ) throws Exception
	{
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final DataOutputStream dos = new DataOutputStream( bytes );
		// Writes one zero byte, the column and row counts, then each cell as a short, row after
		// row, matching the tileMap index cy * w + cx that MovingBody reads.
		dos.write( 0 );
		dos.writeInt( w );
		dos.writeInt( h );
		for ( int i = 0; i < w * h; i++ )
		{
			dos.writeShort( cells[ i ] );
		}
		// The tiles are 16 pixels and there is no offset, so column cx starts at world x 16 * cx
		// and its markers sit 8 pixels further in.
		return new MovingBody( new DataInputStream( new ByteArrayInputStream( bytes.toByteArray() ) ), new Vec2( 16, 16 ), new Vec2( 0, 0 ) );
	}
	
	private static GameObject enemy( final int health )
	{
		final GameObject e = new GameObject();
		e.kind		= 2;
		e.health	= health;
		GameEngine.addObject( e, 0 );
		return e;
	}
	
	private static void wipe( final Submarine s, final int frames )
	{
		for ( int i = 0; i < frames; i++ )
		{
			// Each call draws one frame of the current transition; the update that follows lets
			// the submarine react if the transition has ended.
			MainCanvas.paintTransition( g );
		}
		s.update();
	}
	
	@Test
	public void a_hitsCostHealthThenALifeAndTheLastLifeEndsPlay()
	{
		MainCanvas.player = new Actor();
		final Submarine s = new Submarine();
		s.reset( true );
		assertEquals( 3, Submarine.lives );
		
		// The submarine starts at health 2, so the first hit leaves it at 1 and sets hurtTicks to
		// 30.
		assertTrue( GameObject.hit( s, enemy( 1 ) ) );
		assertEquals( 1, s.health );
		assertEquals( 20, MainCanvas.shakeTicks );
		// no second hit while the first is fresh
		GameObject.hit( s, enemy( 1 ) );
		assertEquals( 1, s.health );
		
		for ( int health = 0; health >= -1; health-- )
		{
			// Thirty updates run hurtTicks from 30 down to 0, so the next hit counts: health goes
			// from 1 to 0, then from 0 to -1, which is below 0 and costs a life.
			for ( int i = 0; i < 30; i++ )
			{
				s.update();
			}
			GameObject.hit( s, enemy( 1 ) );
			assertEquals( health, s.health );
		}
		assertTrue( null != Submarine.deathCause );
		assertEquals( 2, Submarine.lives );
		// applyDamage has started transition 1, and control stays withdrawn, at -2, while the wipe
		// runs.
		assertEquals( 1, MainCanvas.transitionState );
		assertEquals( -2, Submarine.controlState );
		
		// Once 11 frames have ended the wipe, update refills health to 2 and clears deathCause,
		// with 40 ticks in which hits are ignored.
		wipe( s, 11 );
		assertEquals( 0, MainCanvas.transitionState );
		assertEquals( 0, Submarine.controlState );
		assertNull( Submarine.deathCause );
		assertEquals( 2, s.health );
		assertTrue( s.active );
		
		Submarine.lives = 1;
		s.health = 0;
		// Forty updates use up those 40 ticks exactly; the hit then takes health from 0 to -1 and
		// lives to 0, so after the wipe update deactivates the submarine.
		for ( int i = 0; i < 40; i++ )
		{
			s.update();
		}
		GameObject.hit( s, enemy( 1 ) );
		wipe( s, 11 );
		assertEquals( 0, Submarine.lives );
		assertFalse( s.active );
		// Replacing the list drops the enemies that enemy() added.
		GameEngine.objects = new NodeList();
	}
	
	@Test
	public void b_theWipeEndsOnItsEleventhFrameAndPaysOutPastX400()
	{
		final Submarine s = ( Submarine )GameEngine.avatar;
		// A wipe that ends with the camera at 400 pays nothing, while at 401 it adds 5000 to the
		// score and sets power to 3, which matches 5000 * i and 3 * i.
		final int x[] = { 400, 401 };
		for ( int i = 0; i < x.length; i++ )
		{
			MainCanvas.player			= new Actor();
			GameEngine.camera.position.x = x[ i ];
			Submarine.score				= 0;
			Submarine.lives				= 2;
			Submarine.powerLevel		= 0;
			assertTrue( MainCanvas.startTransition( 1 ) );
			// While a wipe is running, a second transition is refused.
			assertFalse( MainCanvas.startTransition( 2 ) );
			wipe( s, 10 );
			assertEquals( 1, MainCanvas.transitionState );
			wipe( s, 1 );
			assertEquals( 0, MainCanvas.transitionState );
			assertEquals( 5000 * i, Submarine.score );
			assertEquals( 3 * i, Submarine.powerLevel );
		}
	}
	
	@Test
	public void c_theAmmoTransitionHitsEveryEnemyAndEndsOnlyOnThePlayerLayersMessage() throws Exception
	{
		MainCanvas.player = new Actor();
		// Four columns of 16 pixels with no codes make a 64-pixel layer that scrolls 8 pixels an
		// update, with the rate given in fixed point.
		MainCanvas.player.spriteLayers.add( markers( 4, 1, new int[ 4 ] ) );
		MainCanvas.player.scrollRate.set( Gfx.toFixed( 8, 0 ), 0 );
		final GameObject tough = enemy( 20 );
		final GameObject pickup = ObjectFactory.create( 1, new Vec2( 0, 0 ) );
		GameEngine.addObject( pickup, 0 );
		
		assertTrue( MainCanvas.startTransition( 2 ) );
		// Starting the ammo transition hits every object at once: the enemy drops from 20 to 4
		// health.
		assertEquals( 4, tough.health );
		assertEquals( 1, pickup.health );
		assertTrue( MainCanvas.paintTransition( g ) );
		// Message code 128 moves the transition into state 2.
		GameEngine.instance.handleMessage( 128, new Actor() );
		assertEquals( 2, MainCanvas.transitionState );
		
		// the player layer runs 64 pixels at 8 an update
		for ( int i = 0; i < 7; i++ )
		{
			MainCanvas.player.update();
		}
		assertEquals( 2, MainCanvas.transitionState );
		// Seven updates reach 56 pixels and keep state 2; the eighth reaches 64, which ends the
		// transition, gives control back and deactivates the layer.
		MainCanvas.player.update();
		assertEquals( 0, MainCanvas.transitionState );
		assertEquals( 0, Submarine.controlState );
		assertFalse( MainCanvas.player.active );
		GameEngine.objects = new NodeList();
	}
	
	@Test
	public void d_markersGoOutOnceEachAsTheirColumnComesIntoView() throws Exception
	{
		final int cells[] = new int[ 40 ];
		// Cell 32 is row 1, column 12, holding code 1, an ammo pickup; cell 15 is row 0, column
		// 15, holding code 2, a power pickup.
		cells[ 20 + 12 ] = 1;
		cells[ 15 ] = 2;
		final MovingBody body = markers( 20, 2, cells );
		final Actor layer = new Actor();
		
		// Column 12 starts at x 192, so it comes into view at layer x 17 but not at 16, where 192
		// - 16 = 176 equals the view width. Column 15, at 240, enters at 65. Going back to 0 or on
		// to 300 sends nothing again, because nextColumn only grows.
		final int at[] = { 16, 17, 17, 0, 64, 65, 300 };
		final int made[] = { 0, 1, 1, 1, 1, 2, 2 };
		for ( int i = 0; i < at.length; i++ )
		{
			layer.position.x = at[ i ];
			body.update( layer );
			int n = 0;
			for ( ListNode node = GameEngine.objects.head; null != node; node = node.next )
			{
				n++;
			}
			assertEquals( made[ i ], n );
		}
		final GameObject first = ( GameObject )GameEngine.objects.head.value;
		// The x is the column start 192, plus half a tile 8, minus the layer's 17, plus the
		// camera's x; the y is row 1's 16 plus 8.
		assertEquals( ( 12 * 16 ) + 8 - 17 + GameEngine.camera.position.x, first.position.x );
		assertEquals( 24, first.position.y );
		GameEngine.objects = new NodeList();
	}
	
	private static int[] bar( final int y )
	{
		final Image image = Image.createImage( 60, 6 );
		MainCanvas.drawBar( image.getGraphics(), 0, 0, 60, 6, 60, false );
		final int row[] = new int[ 60 ];
		image.getRGB( row, 0, 60, 0, y, 60, 1 );
		for ( int i = 0; i < row.length; i++ )
		{
			row[ i ] = ( 0xE400E4 == ( row[ i ] & 0xFFFFFF ) ) ? 1 : 0;
		}
		return row;
	}
	
	@Test
	public void e_aDiversHealthFillsTheLowerHalfOfTheBarUntilItIsGone()
	{
		// Code 3 makes a Diver, and making one sets it as Diver.current.
		final Diver d = ( Diver )ObjectFactory.create( 3, new Vec2( 0, 0 ) );
		assertTrue( Diver.current == d );
		final GameObject shot = new GameObject();
		shot.kind	= 1;
		shot.damage	= 100;
		final GameObject bump = new GameObject();
		bump.kind	= 2;
		
		// bar(y) marks the pixels of one row of a 60 by 6 bar that carry the fill colour; a
		// diver's health fills row 4 but leaves row 1 empty.
		assertEquals( 0, bar( 1 )[ 59 ] );
		assertEquals( 1, bar( 4 )[ 59 ] );
		GameObject.hit( bump, d );
		assertEquals( 200, d.health );
		// After the bump its health is 200; one shot of 100 then leaves a fill that covers pixel
		// 29 but not 31, about half of 60.
		GameObject.hit( shot, d );
		assertEquals( 1, bar( 4 )[ 29 ] );
		assertEquals( 0, bar( 4 )[ 31 ] );
		
		final int score = Submarine.score;
		// A second shot of 100 kills it, clears Diver.current, adds 2000 to the score and empties
		// the bar.
		GameObject.hit( shot, d );
		assertFalse( d.active );
		assertNull( Diver.current );
		assertEquals( score + 2000, Submarine.score );
		assertEquals( 0, bar( 4 )[ 0 ] );
	}
	
	@Test
	public void f_aHighScoreShiftsTheLowerOnesDownAndAnEqualOneGoesBelow()
	{
		// The table is kept lowest first with the best last. Each entry that goes in drops the
		// lowest, LOW's 2000 does not appear in the end, and TOP's 10000 ties RAY's and lands
		// below it.
		MainCanvas.addHighScore( "NEW", 6000 );
		MainCanvas.addHighScore( "LOW", 2000 );
		MainCanvas.addHighScore( "TOP", 10000 );
		assertArrayEquals( new int[]{ 5000, 6000, 7500, 10000, 10000 }, MainCanvas.highScoreValues );
		assertArrayEquals( new String[]{ "FIN", "NEW", "EEL", "TOP", "RAY" }, MainCanvas.highScoreNames );
		
		final String names[] = new String[ 5 ];
		final int values[] = new int[ 5 ];
		// The record store holds the same table, so it is what a restart reads back.
		Gfx.readRecord( "HIGH SCORES", names, values );
		assertArrayEquals( MainCanvas.highScoreNames, names );
		assertArrayEquals( MainCanvas.highScoreValues, values );
	}
	
	@Test
	public void g_aWipePastX900EndsTheReefAndGoesToTheCity()
	{
		MainCanvas.player			= new Actor();
		// A wipe that ends with the camera at 901 on stage 0 moves play to screen 10 with stage 1
		// and level 0.
		GameEngine.camera.position.x = 901;
		Submarine.score				= 0;
		Submarine.lives				= 2;
		MainCanvas.startTransition( 1 );
		wipe( ( Submarine )GameEngine.avatar, 11 );
		assertEquals( 10, MainCanvas.screenState );
		assertEquals( 1, MainCanvas.stage );
		assertEquals( 0, MainCanvas.levelNumber );
	}
}
