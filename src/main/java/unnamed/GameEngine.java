package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * The game's canvas: runs the update loop on its own thread, turns keys into key-state bits,
 * paints each screen as its paint flags say and holds the level's layers and objects.
 *
 * State flags: 2 load the level once the screen has been painted, 4 a game is on, 8 run the
 * simulation, 16 menu input, 128 exit, 256 screen updates.
 * Paint flags: 1 fill the screen with the background colour, 2 the progress bar, 4 the play view
 * (scene and status bar), 8 clear the view before the scene, 16 the menu, 32 the text lines, 64
 * the background picture, 256 start the frame from the whole screen (clip and origin).
 */
public abstract class GameEngine extends Canvas implements Runnable
{
	public static GameEngine instance	= null;
	public static MIDlet midlet			= null;
	public static GameObject avatar		= null;
	public static Actor camera			= new Actor();
	public static NodeList objects		= new NodeList();
	public static final Vec2 worldSize	= new Vec2( 0, 0 );
	public static final Vec2 textPos	= new Vec2( 0, 0 );
	public static int screenWidth		= 0;
	public static int screenHeight		= 0;
	public static int viewWidth			= 0;
	public static int backgroundColor	= 0xFFFFFFFF;
	public static Image backgroundImage	= null;
	public static char textLines[][]	= null;
	public static int textAnchor		= Graphics.HCENTER | Graphics.VCENTER;
	public static int menuIndex			= 0;
	/** Keys pressed since the last paint, and held keys again as keyRepeat paces them. */
	public static int keyStates			= 0;
	public static int keysHeld			= 0;
	public static int keyRepeat			= 0;
	public static boolean selectPressed	= false;
	public static int stateFlags		= 0;
	public static int paintFlags		= 0;
	public static int tickRate			= 12;
	/** Pictures and tile sets of the level, by name. */
	public static final Hashtable images = new Hashtable();
	
	private static final NodeList layers[]	= { new NodeList(), new NodeList() };
	private static int pendingKeys			= 0;
	private static boolean pendingSelect	= false;
	private static boolean painted			= false;
	
	private Image buffer		= null;
	private Graphics bufferGfx	= null;
	
	public GameEngine( final int playerCount )
	{
		GameEngine.instance = this;
		Gfx.players			= new Player[ playerCount ];
		
		this.setFullScreenMode( true );
		GameEngine.screenWidth	= this.getWidth();
		GameEngine.screenHeight	= this.getHeight();
		GameEngine.viewWidth	= GameEngine.screenWidth;
	}
	
	public static void configureScreen( final short state, final short paint )
	{
		GameEngine.stateFlags	= state;
		GameEngine.paintFlags	= paint;
		GameEngine.painted		= false;
	}
	
	public static void addLayer( final Actor a, final int group )
	{
		GameEngine.layers[ group ].add( a );
	}
	
	/**
	 * Objects keep one list, updated and drawn in the order added; the group is the caller's.
	 */
	public static void addObject( final GameObject o, final int group )
	{
		GameEngine.objects.add( o );
	}
	
	public static void registerImage( final String name, final Image image )
	{
		GameEngine.images.put( name, image );
	}
	
	public static void registerTiles( final String name, final TileSet tiles )
	{
		GameEngine.images.put( name, tiles );
	}
	
	/**
	 * Switches a layer's own run on or off and returns whether it was on. A layer switched on
	 * starts its run from its beginning.
	 */
	public static boolean setLayerActive( final boolean on, final Actor a )
	{
		final boolean was = a.active;
		a.active = on;
		
		if ( on && !was )
		{
			a.position.x = 0;
		}
		
		return was;
	}
	
	public void run()
	{
		this.onCreate();
		
		while ( 0 == ( GameEngine.stateFlags & 128 ) )
		{
			final long start = System.currentTimeMillis();
			
			this.tick();
			this.repaint();
			this.serviceRepaints();
			
			final long rest = ( 1000 / GameEngine.tickRate ) - ( System.currentTimeMillis() - start );
			try
			{
				Thread.sleep( ( rest > 1 ) ? rest : 1 );
			}
			catch ( InterruptedException e ) {}
		}
		
		GameEngine.midlet.notifyDestroyed();
	}
	
	private void tick()
	{
		GameEngine.keyStates	|= GameEngine.pendingKeys;
		GameEngine.pendingKeys	= 0;
		if ( GameEngine.pendingSelect )
		{
			GameEngine.selectPressed	= true;
			GameEngine.pendingSelect	= false;
		}
		
		// a held key comes back as a press after six updates, then every third
		if ( 0 != GameEngine.keysHeld && ++GameEngine.keyRepeat > 6 && 0 == ( GameEngine.keyRepeat % 3 ) )
		{
			GameEngine.keyStates |= GameEngine.keysHeld;
		}
		
		if ( 0 != ( GameEngine.stateFlags & 2 ) && GameEngine.painted )
		{
			GameEngine.stateFlags &= ~2;
			this.resetGame();
			this.loadAssets();
		}
		if ( 0 != ( GameEngine.stateFlags & 16 ) )
		{
			this.handleInput();
		}
		if ( 0 != ( GameEngine.stateFlags & 256 ) )
		{
			this.updateState();
		}
		if ( 0 != ( GameEngine.stateFlags & 8 ) )
		{
			this.updateSimulation();
		}
	}
	
	protected void keyPressed( final int code )
	{
		final int bit = this.keyBit( code );
		
		GameEngine.keysHeld		|= bit;
		GameEngine.pendingKeys	|= bit;
		GameEngine.keyRepeat	= 0;
		
		// the soft keys select; FIRE selects where it does not fire
		if ( -6 == code || -7 == code || ( GameCanvas.FIRE_PRESSED == bit && 0 == ( GameEngine.stateFlags & 8 ) ) )
		{
			GameEngine.pendingSelect = true;
		}
	}
	
	protected void keyReleased( final int code )
	{
		GameEngine.keysHeld &= ~this.keyBit( code );
	}
	
	/**
	 * The GameCanvas key-state bit of a key; 0 is the ammo key, and a key with no game action
	 * gives bit 0.
	 */
	private int keyBit( final int code )
	{
		if ( Canvas.KEY_NUM0 == code )
		{
			return 1 << Canvas.GAME_A;
		}
		
		int action = 0;
		try
		{
			action = this.getGameAction( code );
		}
		catch ( Exception e ) {}
		
		return 1 << action;
	}
	
	protected void paint( Graphics screen )
	{
		if ( null == this.buffer || this.buffer.getWidth() != GameEngine.screenWidth || this.buffer.getHeight() != GameEngine.screenHeight )
		{
			this.buffer		= Image.createImage( GameEngine.screenWidth, GameEngine.screenHeight );
			this.bufferGfx	= this.buffer.getGraphics();
		}
		
		this.paintFrame( this.bufferGfx );
		screen.drawImage( this.buffer, 0, 0, Graphics.TOP | Graphics.LEFT );
	}
	
	private void paintFrame( Graphics g )
	{
		final int flags = GameEngine.paintFlags;
		
		if ( 0 != ( flags & 256 ) )
		{
			g.translate( -g.getTranslateX(), -g.getTranslateY() );
			g.setClip( 0, 0, GameEngine.screenWidth, GameEngine.screenHeight );
		}
		
		if ( 0 != ( flags & 1 ) )
		{
			Gfx.setColor( g, GameEngine.backgroundColor );
			g.fillRect( 0, 0, GameEngine.screenWidth, GameEngine.screenHeight );
		}
		
		if ( 0 != ( flags & 64 ) && null != GameEngine.backgroundImage )
		{
			g.drawImage( GameEngine.backgroundImage, GameEngine.screenWidth / 2, GameEngine.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER );
		}
		
		if ( 0 != ( flags & 4 ) && null != GameEngine.avatar )
		{
			this.paintScene( g );
			g.setColor( 0xFFFFFF );
			this.paintStatusBar( g );
		}
		
		g.setColor( 0xFFFFFF );
		if ( 0 != ( flags & 32 ) && null != GameEngine.textLines )
		{
			final int spacing = ( Gfx.font.charSize.y * 150 ) / 100;
			for ( int i = 0; i < GameEngine.textLines.length; i++ )
			{
				Gfx.drawText( g, GameEngine.textLines[ i ], GameEngine.textPos.x, GameEngine.textPos.y + ( i * spacing ), GameEngine.textAnchor );
			}
		}
		
		if ( 0 != ( flags & 2 ) )
		{
			this.drawProgressBar( g );
		}
		
		if ( 0 != ( flags & 16 ) && null != GameEngine.textLines )
		{
			this.paintHud( g );
		}
		
		this.paintAndClearKeys( g );
		
		GameEngine.keyStates		= 0;
		GameEngine.selectPressed	= false;
		GameEngine.painted			= true;
	}
	
	/**
	 * The layers behind, the camera's own layers, the objects and the layers in front, moved by
	 * the camera; Graphics comes in with its origin on the view.
	 */
	public void paintScene( Graphics g )
	{
		if ( 0 != ( GameEngine.paintFlags & 8 ) )
		{
			Gfx.setColor( g, GameEngine.backgroundColor );
			g.fillRect( g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight() );
		}
		
		GameEngine.paintLayers( g, GameEngine.layers[ 0 ], false );
		GameEngine.camera.paint( g );
		for ( ListNode n = GameEngine.objects.head; null != n; n = n.next )
		{
			final GameObject o = ( GameObject )n.value;
			o.paint( g, o.position.x - GameEngine.camera.position.x, o.position.y - GameEngine.camera.position.y );
		}
		GameEngine.paintLayers( g, GameEngine.layers[ 1 ], false );
		
		// overlay layers go over everything else
		GameEngine.paintLayers( g, GameEngine.layers[ 0 ], true );
		GameEngine.paintLayers( g, GameEngine.layers[ 1 ], true );
	}
	
	private static void paintLayers( Graphics g, final NodeList list, final boolean overlay )
	{
		for ( ListNode n = list.head; null != n; n = n.next )
		{
			final Actor a = ( Actor )n.value;
			if ( a.overlay == overlay )
			{
				a.paint( g );
			}
		}
	}
	
	/**
	 * The menu's current line, in the banner between the arrows.
	 */
	public void paintHud( Graphics g )
	{
		final Vec2 font = Gfx.font.charSize;
		
		g.setColor( 0xFFFFFF );
		Gfx.drawText( g, GameEngine.textLines[ GameEngine.menuIndex ], GameEngine.screenWidth / 2, GameEngine.screenHeight - ( 4 * font.y ) + ( ( 3 * font.y ) / 2 ), Graphics.HCENTER | Graphics.VCENTER );
	}
	
	/**
	 * UP and DOWN move through the menu's lines, round from the last to the first.
	 */
	public void handleInput()
	{
		final int count = GameEngine.textLines.length;
		
		if ( 0 != ( GameEngine.keyStates & GameCanvas.UP_PRESSED ) )
		{
			GameEngine.menuIndex = ( GameEngine.menuIndex + count - 1 ) % count;
		}
		else if ( 0 != ( GameEngine.keyStates & GameCanvas.DOWN_PRESSED ) )
		{
			GameEngine.menuIndex = ( GameEngine.menuIndex + 1 ) % count;
		}
	}
	
	/**
	 * Moves the camera, the layers and the objects, lets each pair of objects meet and drops the
	 * inactive ones.
	 */
	public void updateSimulation()
	{
		GameEngine.camera.update();
		for ( int i = 0; i < GameEngine.layers.length; i++ )
		{
			for ( ListNode n = GameEngine.layers[ i ].head; null != n; n = n.next )
			{
				( ( Actor )n.value ).update();
			}
		}
		
		for ( ListNode n = GameEngine.objects.head; null != n; n = n.next )
		{
			( ( GameObject )n.value ).update();
		}
		
		for ( ListNode a = GameEngine.objects.head; null != a; a = a.next )
		{
			for ( ListNode b = a.next; null != b; b = b.next )
			{
				final GameObject oa = ( GameObject )a.value;
				final GameObject ob = ( GameObject )b.value;
				if ( oa.active && ob.active )
				{
					this.handleCollision( oa, ob );
				}
			}
		}
		
		ListNode last = null;
		for ( ListNode n = GameEngine.objects.head; null != n; n = n.next )
		{
			if ( ( ( GameObject )n.value ).active )
			{
				last = n;
			}
			else if ( null == last )
			{
				GameEngine.objects.head = n.next;
			}
			else
			{
				last.next = n.next;
			}
		}
	}
	
	public boolean handleCollision( final GameObject a, final GameObject b )
	{
		return a.overlaps( b ) && GameObject.hit( a, b );
	}
	
	public void handleMessage( final int msg, final Object obj ) {}
	
	/**
	 * Empties the level: objects, layers, registered pictures, camera and world.
	 */
	public void resetGame()
	{
		GameEngine.objects		= new NodeList();
		GameEngine.layers[ 0 ]	= new NodeList();
		GameEngine.layers[ 1 ]	= new NodeList();
		GameEngine.images.clear();
		GameEngine.worldSize.set( 0, 0 );
		GameEngine.camera		= new Actor();
		GameEngine.camera.size.set( GameEngine.viewWidth, 0 );
	}
	
	protected void sizeChanged( final int w, final int h )
	{
		GameEngine.screenWidth	= w;
		GameEngine.screenHeight	= h;
		GameEngine.viewWidth	= w;
	}
	
	protected void hideNotify() {}
	
	public abstract void updateState();
	
	public abstract boolean loadAssets();
	
	public abstract void loadHighScores();
	
	public abstract void saveHighScores();
	
	public abstract void onCreate();
	
	public abstract void paintStatusBar( Graphics g );
	
	public abstract void drawProgressBar( Graphics g );
	
	public abstract void paintAndClearKeys( Graphics g );
}
