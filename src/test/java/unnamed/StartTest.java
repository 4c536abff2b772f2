/*
 * Starts the app, checks it opens in screen state 1 with a background image loaded, then waits
 * through states 2, 3 and 4 before reading the entry.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartTest
{
	@Test
	public void splashPagesThenTitleThenMenu() throws Exception
	{
		Phone.start();
		assertEquals( 1, MainCanvas.screenState );
		assertNotNull( GameEngine.backgroundImage );
		Phone.waitScreen( 2, 6000 );
		Phone.waitScreen( 3, 6000 );
		Phone.waitScreen( 4, 6000 );
		assertEquals( "NEW GAME", Phone.entry() );
	}
}
