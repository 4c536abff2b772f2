package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Starts the game: the one MainCanvas, made current, on its first screen, with its loop running.
 */
public class GameMidlet extends MIDlet
{
	protected void startApp()
	{
		if ( null == GameEngine.instance )
		{
			GameEngine.midlet = this;
			
			final MainCanvas canvas = new MainCanvas();
			Display.getDisplay( this ).setCurrent( canvas );
			MainCanvas.setScreen( 1 );
			new Thread( canvas ).start();
		}
	}
	
	protected void pauseApp() {}
	
	protected void destroyApp( final boolean unconditional )
	{
		GameEngine.configureScreen( ( short )128, ( short )128 );
	}
}
