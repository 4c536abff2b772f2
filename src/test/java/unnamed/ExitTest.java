/*
 * Choosing EXIT from the main menu must end the MIDlet within five seconds.
 */
package unnamed;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest
{
	@Test
	public void exitEndsTheMidlet() throws Exception
	{
		Phone.toMenu();
		Phone.open( "EXIT" );
		Phone.waitFor( "the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != GameEngine.midlet, 5000 );
	}
}
