package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HudTest
{
	@Test
	public void eachScreenSizeGetsItsLayoutAndPlayPaintsItsHud() throws Exception
	{
		final int sizes[][] = { { 176, 220, 1, 46 }, { 176, 176, 2, 8 }, { 128, 160, 3, 16 }, { 128, 144, 4, 0 }, { 128, 128, 0, 0 } };
		Phone.toMenu();
		
		for ( int i = 0; i < sizes.length; i++ )
		{
			// the phone's screen changes; from the second splash page on the title picks the
			// layout as at a start
			MainCanvas.hudOffsetY	= 0;
			MainCanvas.hudLayout	= 0;
			GameEngine.instance.sizeChanged( sizes[ i ][ 0 ], sizes[ i ][ 1 ] );
			MainCanvas.setScreen( 2 );
			Phone.waitScreen( 3, 6000 );
			Phone.press( Phone.SOFT );
			Phone.waitScreen( 4, 2000 );
			assertEquals( sizes[ i ][ 2 ], MainCanvas.hudLayout );
			assertEquals( sizes[ i ][ 3 ], MainCanvas.hudOffsetY );
			
			Phone.open( "NEW GAME" );
			Phone.press( Phone.SOFT );
			Phone.waitScreen( 7, 10000 );
			// the status bar has drawn the spare lives and the ammo
			Phone.waitFor( "the status bar", () -> MainCanvas.lifeIcons == Submarine.lives - 1 && MainCanvas.ammoIcons == Submarine.ammo, 2000 );
			Phone.press( Phone.SOFT );
			Phone.waitScreen( 4, 2000 );
		}
	}
}
