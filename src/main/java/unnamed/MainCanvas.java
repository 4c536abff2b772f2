/*
 * Runs the game's screens, HUD, transitions and level loading on top of GameEngine. setScreen is
 * the one entry to every screen: it clears input, stores screenState and builds that screen's
 * text, timers and layout, while updateState and handleInput count down timers or read menu
 * choices and call setScreen again. Painting goes through paintScene, which scrolls, shakes and
 * wipes the world view, and paintStatusBar, which draws lives, ammo, score and health in one of
 * five HUD layouts chosen on screen 3. loadAssets picks a stage loader that reads level sections
 * in fixed order through loadObjects and bakes some tile layers into prerendered Emitter images.
 * All fields are static, so one game's state is shared by every method here.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class MainCanvas extends GameEngine
{
	/**
	 * Frame sequence given to the "/y" tile sets; it runs frames 0, 1, 2 and then 1 again.
	 */
	public static final int frameOrder[] = { 0, 1, 2, 1 };
	/**
	 * Cycles 0, 1, 2, 3, 4 and back to 0 in paintHud and paintAndClearKeys; animTick / 3 is 0 for
	 * the first three values and 1 for the last two, which bobs the arrow sprites by one pixel.
	 * Screen 8 reuses it as a tick counter to start its music once.
	 */
	public static int animTick			= 0;
	/**
	 * Actor that receives layers whose section flags have bit 4 set; each stage loader creates a
	 * new one, and the transitions toggle its layer.
	 */
	public static Actor player			= null;
	/**
	 * Holds the boolean returned when startTransition switches the player layer on; endTransition
	 * switches the layer back off only when this is false.
	 */
	public static boolean playerWasActive	= false;
	public static Bitmap titleBanner	= null;
	public static Bitmap wipeTile		= null;
	/**
	 * Wipe counter in steps of 34, started by startTransition and advanced by paintTransition.
	 */
	public static int wipeProgress		= 0;
	/**
	 * 0 when idle; 1 runs the tiled wipe over the world view; 2 hides the player layer as an
	 * overlay and damages kind-2 objects. Only startTransition sets it and only endTransition
	 * clears it.
	 */
	public static int transitionState	= 0;
	/**
	 * Frames of screen shake left; paintScene lowers it by one per painted frame.
	 */
	public static int shakeTicks		= 0;
	public static TileSet iconTiles		= null;
	public static TileSet frameTiles	= null;
	public static TileSet digitTiles	= null;
	/**
	 * Screen y of the top of the world view; the HUD strips are drawn above and below it.
	 */
	public static int hudOffsetY		= 0;
	/**
	 * 1 to 4 pick a framed HUD chosen from the screen size on screen 3; any other value draws the
	 * compact overlay HUD.
	 */
	public static int hudLayout			= 0;
	public static TileSet smallIconTiles	= null;
	public static Sprite arrowSprite	= null;
	public static Image hudBackground	= null;
	public static Image overlayImage	= null;
	public static Image splashImage		= null;
	/**
	 * lifeIcons and ammoIcons hold the counts drawn in the last status-bar paint, so a change in
	 * lives or ammo forces the HUD background to be redrawn.
	 */
	public static int lifeIcons			= 0;
	public static int ammoIcons			= 0;
	/**
	 * Health bar width currently shown, in the maxw units of drawBar, moved one step per frame
	 * towards its target.
	 */
	public static int barValue			= 0;
	/**
	 * Set on entering play (screen 7) and cleared on game over and the ending; it adds CONTINUE at
	 * the top of the menu.
	 */
	public static boolean continueAvailable = false;
	/**
	 * 0 reef, 1 city, 2 caves, matching the loaders in loadAssets; 3 means every stage is
	 * finished.
	 */
	public static int stage				= 0;
	/**
	 * Level within the stage, 0 to 2; setScreen(10) rolls it over into the next stage.
	 */
	public static int levelNumber		= 0;
	public static int progressPercent	= 0;
	
	/**
	 * Current screen number; starts at 1, the first splash screen.
	 */
	public static int screenState		= 1;
	
	private static int gameTimer	= 0;
	/**
	 * Countdown for timed screens; each timed case in updateState lowers it once per call.
	 */
	private static int stateTimer	= 0;
	
	/**
	 * Whether story and ending text creep upwards; cleared when the whole text fits on screen.
	 */
	private static boolean animateScroll = true;
	
	/**
	 * Kept sorted ascending: index 0 holds the lowest score, which a new score must beat, and
	 * index 4 the best.
	 */
	public static final int[] highScoreValues	= { 1000, 2000, 5000, 7500, 10000 };
	/**
	 * Names parallel to highScoreValues; both arrays are read and written as one record.
	 */
	public static final String[] highScoreNames = new String[]{ "SUB", "SEA", "FIN", "EEL", "RAY" };
	
	// tiles referenced by the loaded maps; unused ones are released after loading
	public static boolean usedTiles[] = null;
	
	/**
	 * Runs once when the class loads: builds the arrow sprite, the avatar with its tiles and its
	 * hit radius, and the wipe bitmaps. Any exception is swallowed, so fields it had not reached
	 * stay null.
	 */
	static
	{
		Diver.init();
		
		try
		{
			arrowSprite		= new Sprite( Gfx.loadPackedImage( "/t", 1 ) );
			GameEngine.avatar = new Submarine();
			GameEngine.avatar.setTileSet( new TileSet( Gfx.loadPackedImage( "/5", 5 ), 5, 1, 0 ) );
			
			// hitRadiusSq is 70 percent of the avatar's smaller side, squared: a 20 by 12 avatar
			// gives 12 * 70 / 100 = 8 and then 64. handleCollision passes it to Vec2.isNear.
			Submarine.hitRadiusSq = ( ( GameEngine.avatar.size.x > GameEngine.avatar.size.y ) ? GameEngine.avatar.size.y : GameEngine.avatar.size.x );
			Submarine.hitRadiusSq = ( 70 * Submarine.hitRadiusSq / 100 );
			Submarine.hitRadiusSq *= Submarine.hitRadiusSq;
			// Only the load-time tiles stay; loadAssets sets altTiles again for each level.
			GameEngine.avatar.altTiles = null;
			
			titleBanner	= new Bitmap( 108, 24, 0xAAAAAAAA, true );
			wipeTile	= new Bitmap( 64, 64, 0x33FFFFFF, true );
		}
		catch ( Exception e ) {}
	}

	public MainCanvas()
	{
		super( 8 );
		
		// The world view is at most 176 pixels wide even on wider screens; paintScene and
		// paintTransition centre it horizontally.
		if ( GameEngine.viewWidth > 176 ) {
			GameEngine.viewWidth = 176;
		}
		
		this.loadHighScores();
	}
	
	public void sizeChanged( int w, int h )
	{
		// The engine handles the new size first, then the 176-pixel cap is applied again so the
		// view stays within it after a resize.
		super.sizeChanged( w, h );
		
		if ( GameEngine.viewWidth > 176 ) {
			GameEngine.viewWidth = 176;
		}
	}
	
	public void hideNotify()
	{		
		// When stateFlags bit 2 is set, losing the display sends the game to the main menu before
		// the engine handles the hide.
		if ( ( GameEngine.stateFlags & ( 1 << 2 ) ) == ( 1 << 2 ) )
		{
			MainCanvas.setScreen( 4 );
		}
		
		super.hideNotify();
	}
	
	/**
	 * Loading bar drawn from progressPercent: two character heights tall, half the screen wide,
	 * centred, and placed two bar heights above the bottom. The fill is (w - 4) * percent / 100
	 * wide inside a 2-pixel margin, so with w 88 at 50 percent it is 42 pixels.
	 */
	public final void drawProgressBar( Graphics gfx )
	{
		final int h = 2 * Gfx.font.charSize.y;
		final int y = GameEngine.screenHeight - ( 2 * h );
		final int w = GameEngine.screenWidth / 2;
		final int x = ( GameEngine.screenWidth / 2 ) - ( w / 2 );
		
		gfx.setColor( 0x00436D77 );
		gfx.fillRoundRect( x, y, w, h, 2, 2 );
        
		gfx.setColor( 0x00CCCCCC );
		gfx.fillRoundRect( x + 2, y + 2, ( ( w - 4 ) * progressPercent / 100 ), h - 4, 2, 2 );
	}
	
	/**
	 * Frames the engine's HUD text with the banner and an arrow above it, then a second arrow
	 * drawn with transform 2 three character heights lower; both arrows move one pixel with
	 * animTick.
	 */
	public void paintHud( Graphics g )
	{
		final Vec2 font	= Gfx.font.charSize;
		final int y		= GameEngine.screenHeight - ( 3 * font.y ) - font.y;
		Gfx.drawBitmap( g, titleBanner, ( GameEngine.screenWidth / 2 ), y, Graphics.TOP | Graphics.HCENTER, 0 );
		// Advanced once per paint, so the bob repeats every five frames.
		animTick = ( ( animTick > 3 ) ? 0 : animTick + 1 );
		Gfx.drawSprite( g, arrowSprite, ( GameEngine.screenWidth / 2 ), y + 2 - ( animTick / 3 ), Graphics.HCENTER | Graphics.TOP, 0 );
		
		super.paintHud( g );
		
		final int by			= y + ( 3 * font.y );
		Gfx.drawSprite( g, arrowSprite, ( GameEngine.screenWidth / 2 ), by - 2 + ( animTick / 3 ), Graphics.HCENTER | Graphics.BOTTOM, 2 );
	}
	
	/**
	 * Draws lives, ammo, score and the health bar around the world view for hudLayout 1 to 4, or
	 * over the view for any other layout. Frames and black fills are redrawn only when updateBg is
	 * set, while score, icons and bar are drawn on every call and the drawn counts are stored for
	 * the next comparison.
	 */
	public final void paintStatusBar( Graphics g )
	{
		boolean updateBg	= false;
		// At most five icons of each kind; lives shows spares only, so 3 lives draw 2 icons.
		final int ammo			= ( ( Submarine.ammo < 5 ) ? Submarine.ammo : 5 );
		final int spareLives	= ( ( ( Submarine.lives - 1 ) < 5 ) ? ( Submarine.lives - 1 ) : 5 );
		// The background is redrawn when paint flag bit 2 is clear, a count changed, bit 4 is set,
		// or a wipe is running. ammoIcons and lifeIcons hold the counts drawn last frame.
		if ( 0 == ( 4 & GameEngine.paintFlags ) || ammoIcons != ammo || lifeIcons != spareLives || 0 != ( GameEngine.paintFlags & ( 1 << 4 ) ) || MainCanvas.transitionState == 1 )
		{
			updateBg = true;
		}
		
		// Layouts 2 and 4 draw lives and bar at the very top of the screen, inside this strip, so
		// the strip is cleared every frame even without updateBg.
		if ( updateBg || 2 == MainCanvas.hudLayout || 4 == MainCanvas.hudLayout )
		{
			g.setColor( 0x00000000 );
			
			g.fillRect( 0, 0, GameEngine.viewWidth, MainCanvas.hudOffsetY );
		}
		
		if ( updateBg )
		{
			g.setColor( 0x00000000 );
        
			// Clears everything below the world view, where layouts 1 to 4 draw score and ammo.
			g.fillRect( 0, MainCanvas.hudOffsetY + GameEngine.worldSize.y, GameEngine.screenWidth, GameEngine.screenHeight );
		}
		
		if ( 1 == MainCanvas.hudLayout )
		{
			if ( updateBg )
			{
				MainCanvas.frameTiles.drawFrame( g, GameEngine.screenWidth / 2, MainCanvas.hudOffsetY, 0, Graphics.BOTTOM | Graphics.HCENTER, 0 );
				MainCanvas.frameTiles.drawFrame( g, GameEngine.screenWidth / 2, MainCanvas.hudOffsetY + GameEngine.worldSize.y, 1, Graphics.TOP | Graphics.HCENTER, 0 );
			}
			MainCanvas.drawScore( g, ( GameEngine.screenWidth / 2 ) + 18, MainCanvas.hudOffsetY + GameEngine.worldSize.y + 15 );
            
			// Layout 1: ammo icons 11 pixels apart from 73 left of centre below the view, spare
			// lives one frame apart in the strip above it.
			int x = ( GameEngine.screenWidth / 2 ) - 73;
			int y = MainCanvas.hudOffsetY + GameEngine.worldSize.y + 14;
			MainCanvas.ammoIcons = ammo;
			for( int i = 0; i < MainCanvas.ammoIcons; i++ )
			{
				MainCanvas.iconTiles.drawFrame( g, x + ( i * 11 ), y, 0, Graphics.TOP | Graphics.LEFT, 0 );
			}
			
			x = ( GameEngine.screenWidth / 2 ) - 81;
			y = MainCanvas.hudOffsetY - 16;
			MainCanvas.lifeIcons = spareLives;
			for( int i = 0; i < MainCanvas.lifeIcons; i++ )
			{
				MainCanvas.iconTiles.drawFrame( g, x + ( i * MainCanvas.iconTiles.frameSize.x ), y, 1, Graphics.TOP | Graphics.LEFT, 0 );
			}
			
			// The bar is six character widths wide, but maxw 45 only sets the scale: full health
			// moves barValue to 45, which fills the whole width.
			MainCanvas.drawBar( g, ( GameEngine.screenWidth / 2 ) + 33, MainCanvas.hudOffsetY - 14, Gfx.font.charSize.x * 2 * ( 2 + 1 ), 6, 45, false );
		}
		else if (  2 == MainCanvas.hudLayout  )
		{
			if ( updateBg )
			{
				MainCanvas.frameTiles.drawFrame( g, GameEngine.screenWidth / 2, MainCanvas.hudOffsetY + GameEngine.worldSize.y, 1, Graphics.TOP | Graphics.HCENTER, 0 );
			}
			MainCanvas.drawScore( g, ( GameEngine.screenWidth / 2 ) + 18, MainCanvas.hudOffsetY + GameEngine.worldSize.y + 15 );
            
			int x = ( GameEngine.screenWidth / 2 ) - 73;
			int y = MainCanvas.hudOffsetY + GameEngine.worldSize.y + 14;
			MainCanvas.ammoIcons = ammo;
			for( int i = 0; i < MainCanvas.ammoIcons; i++ )
			{
				MainCanvas.iconTiles.drawFrame( g, x + ( i * 11 ), y, 0, Graphics.TOP | Graphics.LEFT, 0 );
			}
			
			// Layout 2 has no top frame; lives start at the top-left screen corner instead.
			x = 0;
			y = 0;
			MainCanvas.lifeIcons = spareLives;
			for( int i = 0; i < MainCanvas.lifeIcons; i++ )
			{
				MainCanvas.iconTiles.drawFrame( g, x + ( i * MainCanvas.iconTiles.frameSize.x ), y, 1, Graphics.TOP | Graphics.LEFT, 0 );
			}
			
			final int w = Gfx.font.charSize.x * 2 * ( 2 + 1 );
			// Here maxw equals w, so barValue counts pixels directly.
			MainCanvas.drawBar( g, GameEngine.screenWidth - 2 - w, 2, w, ( Gfx.font.charSize.y / 2 ) + 1, w, true );
		}
		else if (  3 == MainCanvas.hudLayout )
		{
			if ( updateBg )
			{
				// Layout 3 draws four frame pieces at the corners above and below the view.
				MainCanvas.frameTiles.drawFrame( g, 0, MainCanvas.hudOffsetY, 0, Graphics.BOTTOM | Graphics.LEFT, 0 );
				MainCanvas.frameTiles.drawFrame( g, GameEngine.screenWidth, MainCanvas.hudOffsetY, 1, Graphics.BOTTOM | Graphics.RIGHT, 0 );
				MainCanvas.frameTiles.drawFrame( g, 0, MainCanvas.hudOffsetY + GameEngine.worldSize.y, 2, Graphics.TOP | Graphics.LEFT, 0 );
				MainCanvas.frameTiles.drawFrame( g, GameEngine.screenWidth, MainCanvas.hudOffsetY + GameEngine.worldSize.y, 3, Graphics.TOP | Graphics.RIGHT, 0 );
			}
			// Score, ammo and lives sit closer to the view edges than in layouts 1 and 2, with
			// ammo 9 pixels apart.
			MainCanvas.drawScore( g, GameEngine.screenWidth - 56, MainCanvas.hudOffsetY + GameEngine.worldSize.y + 3 );
            
			int x = 5;
			int y = MainCanvas.hudOffsetY + GameEngine.worldSize.y + 4;
			MainCanvas.ammoIcons = ammo;
			for( int i = 0; i < MainCanvas.ammoIcons; i++ )
			{
				MainCanvas.iconTiles.drawFrame( g, x + ( i * 9 ), y, 1, Graphics.TOP | Graphics.LEFT, 0 );
			}
			
			x = 2;
			y = MainCanvas.hudOffsetY - 12;
			MainCanvas.lifeIcons = spareLives;
			for( int i = 0; i < MainCanvas.lifeIcons; i++ )
			{
				MainCanvas.iconTiles.drawFrame( g, x + ( i * MainCanvas.iconTiles.frameSize.x ), y, 0, Graphics.TOP | Graphics.LEFT, 0 );
			}
			
			MainCanvas.drawBar( g, GameEngine.screenWidth - 51, MainCanvas.hudOffsetY - 12, Gfx.font.charSize.x * 2 * ( 2 + 1 ), 6, 40, false );
		}
		else if (  4 == MainCanvas.hudLayout  )
		{
			if ( updateBg )
			{
				// Layout 4 draws only the two lower frame pieces; lives and the bar use the top
				// screen edge as in layout 2.
				MainCanvas.frameTiles.drawFrame( g, 0, MainCanvas.hudOffsetY + GameEngine.worldSize.y, 2, Graphics.TOP | Graphics.LEFT, 0 );
				MainCanvas.frameTiles.drawFrame( g, GameEngine.screenWidth, MainCanvas.hudOffsetY + GameEngine.worldSize.y, 3, Graphics.TOP | Graphics.RIGHT, 0 );
			}
			MainCanvas.drawScore( g, GameEngine.screenWidth - 56, MainCanvas.hudOffsetY + GameEngine.worldSize.y + 3 );
            
			int x = 5;
			int y = MainCanvas.hudOffsetY + GameEngine.worldSize.y + 4;
			MainCanvas.ammoIcons = ammo;
			for( int i = 0; i < MainCanvas.ammoIcons; i++ )
			{
				MainCanvas.iconTiles.drawFrame( g, x + ( i * 9 ), y, 1, Graphics.TOP | Graphics.LEFT, 0 );
			}
			
			x = 0;
			y = 0;
			MainCanvas.lifeIcons = spareLives;
			for( int i = 0; i < MainCanvas.lifeIcons; i++ )
			{
				MainCanvas.iconTiles.drawFrame( g, x + ( i * MainCanvas.iconTiles.frameSize.x ), y, 0, Graphics.TOP | Graphics.LEFT, 0 );
			}
			
			final int w = Gfx.font.charSize.x * 2 * ( 2 + 1 );
			// Width and height match layout 2 but maxw is 40, so full health fills the width at
			// barValue 40.
			MainCanvas.drawBar( g, GameEngine.screenWidth - 2 - w, 2, w, ( Gfx.font.charSize.y / 2 ) + 1, 40, true );
		}
		else
		{
			// Overlay HUD with no frames: the score is plain text in the bottom-right corner and
			// small icons sit in the left corners over the game view.
			Gfx.drawText( g, Integer.toString( Submarine.score ).toCharArray(), GameEngine.screenWidth - 2, GameEngine.screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT );
			
			int x = 2;
			int y = GameEngine.screenHeight - 2;
			MainCanvas.ammoIcons = ammo;
			for( int i = 0; i < MainCanvas.ammoIcons; i++ )
			{
				MainCanvas.smallIconTiles.drawFrame( g, x + ( i * MainCanvas.smallIconTiles.frameSize.x ), y, 1, Graphics.BOTTOM | Graphics.LEFT, 0 );
			}
			
			x = 2;
			y = 2;
			MainCanvas.lifeIcons = spareLives;
			for( int i = 0; i < MainCanvas.lifeIcons; i++ )
			{
				MainCanvas.smallIconTiles.drawFrame( g, x + ( i * MainCanvas.smallIconTiles.frameSize.x ), y, 0, Graphics.TOP | Graphics.LEFT, 0 );
			}
			
			final int w = Gfx.font.charSize.x * 2 * ( 2 + 1 );
			// The bar here has the same size and scale as in layout 2.
			MainCanvas.drawBar( g, GameEngine.screenWidth - 2 - w, 2, w, ( Gfx.font.charSize.y / 2 ) + 1, w, true );
		}
	}
	
	/**
	 * Draws the score with the digitTiles frames 0 to 9, each 9 pixels to the right of the last.
	 */
	public final static void drawScore( Graphics g, final int x, final int y )
	{
		final char scoreStr[] = Integer.toString( Submarine.score ).toCharArray();
		// always six digits, padded with zeros on the left
		for( int i = 0; i < 6; i++ )
		{
			int scoreDigit = 0;
			
			// Score 1234 gives 001234: for i 0 and 1, 6 - i exceeds length 4 and frame 0 is drawn;
			// for i 2 the index is 4 - 4 = 0, the '1'. A score of seven or more digits shows only
			// its last six.
			if ( 6 - i <= scoreStr.length )
			{
				switch ( scoreStr[ scoreStr.length - ( 6 - i ) ] )
				{
					case '0': scoreDigit = 0; break;
					case '1': scoreDigit = 1; break;
					case '2': scoreDigit = 2; break;
					case '3': scoreDigit = 3; break;
					case '4': scoreDigit = 4; break;
					case '5': scoreDigit = 5; break;
					case '6': scoreDigit = 6; break;
					case '7': scoreDigit = 7; break;
					case '8': scoreDigit = 8; break;
					case '9': scoreDigit = 9; break;
					// Any character that is not a digit, such as a minus sign, draws frame 0.
					default:  break;
				}
			}
			
			MainCanvas.digitTiles.drawFrame( g, x + ( i * 9 ), y, scoreDigit, Graphics.TOP | Graphics.LEFT, 0 );
		}
	}
	
	/**
	 * Draws the avatar's health as a bar that eases towards its target, split into two halves when
	 * a diver is present, with the diver's health in the lower half.
	 */
	public final static void drawBar( Graphics g, int x, int y, final int w, int h, final int maxw, boolean border )
	{
		// The height is made even so the diver split gives two equal halves: h 7 becomes 8, with
		// halves of 4.
		if ( 0 != ( h % 2 ) )
		{
			h++;
		}
		
		final int _y	= y;
		final int _h	= h;
		
		// Layouts 2 and 4 clear this area in paintStatusBar, so only the other layouts paint the
		// black track here.
		if ( ( MainCanvas.hudLayout != 2 ) && ( MainCanvas.hudLayout != 4 ) )
		{
			Gfx.setColor( g, 0xff000000 );
        
			g.fillRect( x, y, w, h );
		}
		
		final GameObject s	= GameEngine.avatar;
		// Target width in maxw units: health 0, 1 and 2 give one, two and three thirds, so with
		// maxw 45 that is 15, 30 and 45. The colour goes red, yellow and green to match.
		int c				= ( ( s.health + 1 ) * maxw / ( 2 + 1 ) );
		int color			= ( ( s.health == 0 ) ? 0xFFFF5555 : ( ( s.health == 1 ) ? 0xFFFFFF55 : 0xFF55FF55 ) );
		
		// Once a death cause is set the bar drains to empty in red.
		if ( null != Submarine.deathCause )
		{
			c		= 0;
			color	= 0xFFFF5555;
		}
		
		// the displayed value moves one step per frame towards the target
		if ( c > MainCanvas.barValue )
		{
			MainCanvas.barValue++;
		}
		if ( c < MainCanvas.barValue )
		{
			MainCanvas.barValue--;
		}
		
		if ( null != Diver.current )
		{
			h /= 2;
		}
		
		Gfx.setColor( g, color );
        
		// The fill is scaled from maxw units to w pixels: with w 30, maxw 45 and barValue 30 it is
		// 20 pixels.
		g.fillRect( x, y, w * MainCanvas.barValue / maxw, h );
		
		if ( null != Diver.current )
		{
			y += h;
			
			color = 0xFFE400E4;
			Gfx.setColor( g, color );
			
			// Diver health is scaled against 200, so a diver at 100 fills half the width.
			g.fillRect( x, y, w * Diver.current.health / 200, h );
		}
		
		if ( border )
		{
			Gfx.setColor( g, 0xffffffff );
			
			// The border uses the original y and the even height, so it frames both halves.
			g.drawRect( x, _y, w, _h );
		}
	}
	
	/**
	 * Draws the world view: clips to the centred view, shifts it by the vertical scroll and any
	 * shake, and lets the engine draw the scene. While a transition runs, paintTransition paints
	 * first and can stop the scene being drawn for that frame.
	 */
	public void paintScene( Graphics g )
	{
		int y		= MainCanvas.hudOffsetY;
		int ty		= y;
		int tx		= ( GameEngine.screenWidth / 2 ) - ( GameEngine.viewWidth / 2 );
		final int x	= tx;
		// ty starts at the view top, clamped to 0; when the world is taller than the screen it is
		// replaced by the scroll value below.
		if ( ty < 0 )
		{
			ty = 0;
		}
		
		final int minY		= 0;
		// Vertical scroll keeps the avatar centred, clamped to 0..maxTy. World 320 and screen 208
		// give maxTy 112; avatar y 100 gives -4, clamped to 0; avatar y 300 gives 196, clamped to
		// 112.
		final int maxTy		= GameEngine.worldSize.y - GameEngine.screenHeight;
		if ( maxTy > 0 )
		{
			int scrollY = GameEngine.avatar.position.y - ( GameEngine.screenHeight / 2 );
			
			if ( scrollY > maxTy )
			{
				scrollY = maxTy;
			}
			else if ( scrollY < minY )
			{
				scrollY = minY;
			}
			
			ty = -scrollY;
		}
		
		// The shake shrinks as shakeTicks falls. With shakeTicks 20 both amplitudes are 3; after
		// the decrement 19 / 3 is 6, even, so tx gains 19 % 3 = 1 and ty gains 3 - 1 = 2. Each
		// offset stays between 0 and its amplitude.
		if ( MainCanvas.shakeTicks > 0 )
		{
			final int xAmplitude = ( MainCanvas.shakeTicks / 10 ) + 1;
			final int yAmplitude = ( MainCanvas.shakeTicks / 9 ) + 1;
			
			MainCanvas.shakeTicks--;
			if ( ( MainCanvas.shakeTicks / yAmplitude ) % 2 == 0 )
			{
				tx += MainCanvas.shakeTicks % xAmplitude;
			}
			else
			{
				tx += xAmplitude - ( MainCanvas.shakeTicks % xAmplitude );
			}
			
			if ( ( MainCanvas.shakeTicks / xAmplitude ) % 2 == 0 )
			{
				ty += yAmplitude - ( MainCanvas.shakeTicks % yAmplitude );
			}
			else
			{
				ty += ( MainCanvas.shakeTicks % yAmplitude );
			}
		}

		if ( 0 != MainCanvas.transitionState )
		{
			// False means the wipe still covers the view or the state is unknown, so the scene is
			// not drawn this frame.
			if ( !MainCanvas.paintTransition( g ) )
			{
				return;
			}
		}

		// The clip uses the unclamped view top and the camera height; the translate is undone
		// afterwards so the HUD is drawn in screen coordinates.
		g.setClip( x, y, GameEngine.viewWidth, GameEngine.camera.size.y );
		g.translate( tx, ty );
		super.paintScene( g );
		g.translate( -tx, -ty );
		
		g.setClip( 0, 0, GameEngine.screenWidth, GameEngine.screenHeight );
	}
	
	/**
	 * Runs after painting: on name entry it draws arrows above and below the letter being edited,
	 * and on screens 7, 4, 17 and 19 it clears paintFlags bits 0 and 8.
	 */
	public void paintAndClearKeys( Graphics g ) 
	{
		if ( MainCanvas.screenState == 9 )
		{
			final char name[] = GameEngine.textLines[ 4 ];
			// idx is found as in editName, so it marks the last entered letter.
			int idx = name.length - 1;
			while ( idx > 0 && name[ idx ] == '.' )
			{
				idx--;
			}
		
			final int incr		= ( ( Gfx.font.charSize.y * 150 ) ) / 100;
			final int tx		= GameEngine.textPos.x - ( Gfx.font.charSize.y * ( 1 - idx ) );
			final int ty		= GameEngine.textPos.y + ( incr * 4 );
			MainCanvas.animTick = ( ( MainCanvas.animTick > 3 ) ? 0 : MainCanvas.animTick + 1 );
			
			Gfx.drawSprite( g, MainCanvas.arrowSprite, tx, ty - ( MainCanvas.animTick / 3 ) - Gfx.font.charSize.y, Graphics.BOTTOM | Graphics.HCENTER, 0 );
			Gfx.drawSprite( g, MainCanvas.arrowSprite, tx, ty + ( MainCanvas.animTick / 3 ) + Gfx.font.charSize.y, Graphics.TOP | Graphics.HCENTER, 2 );
		}

		if ( MainCanvas.screenState == 7 || MainCanvas.screenState == 4 || MainCanvas.screenState == 17 || MainCanvas.screenState == 19 )
		{
			GameEngine.paintFlags &= ~( ( 1 << 0 ) | ( 1 << 8 ) );
		}
	}
	
	/**
	 * Advances timed and waiting screens once per call; a finished screen calls setScreen with the
	 * next screen, which also resets the timer.
	 */
	public void updateState()
	{
		switch ( MainCanvas.screenState )
		{
			// Splash screens 1 and 2 each wait out their 48 ticks, then go to 2 and 3.
			case 1: case 2:
				stateTimer--;
        
				if ( 0 >= stateTimer )
				{
					MainCanvas.setScreen( MainCanvas.screenState + 1 );
				}
				
				break;
			
			// Screen 3 and credits pages 12 to 14 end on timeout or select and move to the next
			// number, so page 14 leads to 15.
			case 3: case 12: case 13: case 14:
				stateTimer--;
				if ( 0 >= stateTimer || GameEngine.selectPressed )
				{
					MainCanvas.setScreen( MainCanvas.screenState + 1 );
				}
				
				break;
				
			// Story text rises one pixel every fourth tick while scrolling is on; select or
			// timeout leads to screen 6, the level title.
			case 5:
				stateTimer--;
				if ( stateTimer > 0 && !GameEngine.selectPressed )
				{
					if ( stateTimer % 4 == 0 && animateScroll )
					{
						GameEngine.textPos.y--;
					}
				}
				else
				{
					MainCanvas.setScreen( MainCanvas.screenState + 1 );
				}
				
				break;
			
			case 8:
				// setScreen(8) zeroes animTick, so the post-increment matches 1 on the second call
				// and the game-over music starts once.
				if ( MainCanvas.animTick++ == 1 )
				{
					try
					{
						byte midi[] = Gfx.loadPackedData( "/s", 7 );
						Gfx.playMusic( midi, true );
					}
					catch ( Exception e ) {}
				}
				
				// Waits for a key; setScreen cleared keyStates on entry.
				if ( 0 == GameEngine.keyStates )
				{
					break;
				}
				
				// Only a score above the lowest table entry leads to name entry.
				if ( Submarine.score > MainCanvas.highScoreValues[ 0 ] )
				{
					MainCanvas.setScreen( 9 );
				}
				else
				{
					MainCanvas.setScreen( 4 );
				}
				return;
			
			case 9:
				// editName returns true once the name is stored; the progress is reset and the
				// high-score table shown.
				if ( editName() )
				{
					MainCanvas.stage		= 0;
					MainCanvas.levelNumber	= 0;
					MainCanvas.setScreen( 16 );
				}
				return;
			
			case 10:
				MainCanvas.stateTimer--;
				
				if ( 0 >= stateTimer )
				{
					// setScreen(10) has already advanced level and stage, so stage 3 here means
					// all three stages are done and the ending follows.
					if ( MainCanvas.stage == 3 )
					{
						MainCanvas.setScreen( 11 );
					}
					else
					{
						MainCanvas.setScreen( 6 );
					}
				}
				
				break;
			
			case 11:
				stateTimer--;
				// The ending text scrolls like the story; select or timeout leads to the first
				// credits page.
				if ( stateTimer > 0 && !GameEngine.selectPressed )
				{
					if ( stateTimer % 4 == 0 && animateScroll )
					{
						GameEngine.textPos.y--;
					}
				}
				else
				{
					MainCanvas.setScreen( 12 );
				}
				
				break;
				
			case 15:
				stateTimer--;
				if ( 0 >= stateTimer || GameEngine.selectPressed )
				{
					// The last credits page leads to name entry after the ending (stage 3) and
					// back to the menu otherwise.
					if ( MainCanvas.stage == 3 )
					{
						MainCanvas.setScreen( 9 );
					}
					else
					{
						MainCanvas.setScreen( 4 );
					}
				}
				
				break;
				
			case 16:
				// The high-score table stays until select.
				if ( GameEngine.selectPressed )
				{
					MainCanvas.setScreen( 4 );
				}
				break;
			
			default:
				break;
		}
	}

	/**
	 * Collision rule for a pair: divers use Diver.collide; the avatar hits only within hitRadiusSq
	 * of the other object; any other pair goes to the engine only when both lie inside the bounds
	 * set below. Returns whether a hit was handled.
	 */
	public boolean handleCollision( GameObject a, GameObject b )
	{
		if ( b instanceof Diver )
		{
			return Diver.collide( a, b );
		}
		
		if ( a instanceof Submarine )
		{
			if ( Vec2.isNear( b.position, a.position, Submarine.hitRadiusSq ) )
			{
				// Both damage values are taken before either is applied, so the second collideWith
				// sees neither object damaged yet.
				final int aw = a.collideWith( b );
				final int bw = b.collideWith( a );
				
				if ( aw > 0 )
				{
					a.applyDamage( aw );
				}
				if ( bw > 0 )
				{
					b.applyDamage( bw );
				}
				
				return true;
			}
			
			return false;
		}
	
		// only objects inside the visible part of the world collide
		Vec2.boundsMin.set( GameEngine.camera.position.x, 0 );
		Vec2.boundsMax.set( GameEngine.camera.size.x, GameEngine.worldSize.y );
		
		if ( Vec2.isInside( b.position, Vec2.boundsMin, Vec2.boundsMax ) &&
			Vec2.isInside( a.position, Vec2.boundsMin, Vec2.boundsMax ) )
		{
			return super.handleCollision( a, b );
		}
		
		return false;
	}
	
	public void onCreate() {}
	
	/**
	 * Game tick: once the avatar is inactive it switches to game over; otherwise the camera
	 * follows the avatar and the engine runs the simulation.
	 */
	public void updateSimulation()
	{
		final GameObject s = GameEngine.avatar;
		
		if ( !s.active )
		{
			MainCanvas.setScreen( 8 );
		}
		else
		{
			GameEngine.camera.follow( s.position );
			// The camera's vertical target is held at its current y, so vertical scrolling comes
			// only from paintScene.
			GameEngine.camera.scrollTarget.y = GameEngine.camera.position.y;
        
			super.updateSimulation();
		}
		
		// Select during play opens the menu; its CONTINUE entry returns to screen 7.
		if ( MainCanvas.screenState == 7 && GameEngine.selectPressed )
		{
			MainCanvas.setScreen( 4 );
		}
	}
	
	/**
	 * Messages up to 39 are object kinds to spawn at the Vec2 in obj; codes 101 to 104 and 128
	 * drive the avatar, screens and player layer; the rest go to the engine.
	 */
	public void handleMessage( int msg, Object obj )
	{
		if ( msg <= 39 )
		{
			// A null result from the factory spawns nothing.
			final GameObject go = ObjectFactory.create( msg, ( Vec2 )obj );
			if ( null != go )
			{
				GameEngine.addObject( go, 0 );
			}
			
			return;
		}
		
		switch ( msg )
		{
			case 101:
			{
				// 101 moves the avatar to the Vec2 in obj.
				GameEngine.avatar.position.setTo( ( Vec2 )obj );
			} break;
			
			case 102:
			{
				// 102 shows the level-complete screen, which advances level and stage.
				MainCanvas.setScreen( 10 );
			} break;
			
			case 103:
			{
				MainCanvas.setScreen( 8 );
			} break;
			
			case 104:
			{
				// 104 switches the player layer on.
				GameEngine.setLayerActive( true, MainCanvas.player );
			} break;
			
			case 128:
			{
				// Only a 128 message carrying the player actor ends the transition.
				if ( obj == MainCanvas.player )
				{
					MainCanvas.endTransition();
				}
			} break;
			
			default:
				super.handleMessage( msg, obj );
				break;
		}
	}
	
	/**
	 * Loads the level chosen by stage and levelNumber while showing progress, prepares the music
	 * players and switches to play. Returns false if anything outside the sound block throws;
	 * sound failures are ignored and loading continues.
	 */
	public boolean loadAssets()
	{
		try
		{
			this.setProgress( 0 );
			
			switch ( MainCanvas.stage )
			{
				case 0: MainCanvas.loadReefLevel( MainCanvas.levelNumber ); break;
				case 1: MainCanvas.loadCityLevel( MainCanvas.levelNumber ); break;
				case 2: MainCanvas.loadCavesLevel( MainCanvas.levelNumber ); break;
				// Stage 3 or more loads no level data.
				default: break;
			}
			this.setProgress( 97 );
			
			ObjectFactory.preload();
			
			try
			{
				// Players 2 to 7 are built from packed sound entries 1 to 6; each is waited on
				// until it is prefetched before the next is built.
				for ( int i = 2; i <= 7; i++ )
				{
					byte midi[]	= Gfx.loadPackedData( "/s", i - 1 );
					ByteArrayInputStream is = new ByteArrayInputStream( midi );
					Gfx.players[ i ] = Manager.createPlayer( is, "audio/midi" );
					Gfx.players[ i ].prefetch();
					
					// wait until the player reaches PREFETCHED
					while ( Player.PREFETCHED != Gfx.players[ i ].getState() )
					{
						Thread.yield();
					}
				}
				// Reapplies the stored sound level now that the players exist.
				Gfx.setSoundLevel( Gfx.soundLevel );
			}
			catch ( Exception e ) {}
			
			this.setProgress( 98 );
			// The small icon tiles serve the overlay HUD of layout 0; resetGame drops them again.
			MainCanvas.smallIconTiles = new TileSet( Gfx.loadPackedImage( "/5", 4 ), 2, 1, 0 );
			
			this.setProgress( 99 );
			GameEngine.avatar.altTiles = new TileSet( Gfx.loadPackedImage( "/5", 5 ), 5, 1, 0 );
			
			this.setProgress( 100 );
			
			// Screen 7 starts play, then player 7, built from sound entry 6, is started.
			MainCanvas.setScreen( 7 );
			Gfx.startPlayer( Gfx.players[ 7 ], true );
		}
		catch ( Exception e )
		{
			return false;
		}
		
		return true;
	}
	
	/**
	 * repaint followed by serviceRepaints makes the loading bar appear at once, because loading
	 * runs on the calling thread between calls; Gfx.cleanUp then runs between loading steps.
	 */
	public final void setProgress( final int p )
	{
		MainCanvas.progressPercent = p;
		
		this.repaint();
		this.serviceRepaints();
		
		Gfx.cleanUp();
	}
	
	/**
	 * Reads the high-score record into the two table arrays and the settings record into values,
	 * which starts as 1, 0, 1. The firing entry sets toggleFire and the sound entry the sound
	 * level.
	 */
	public void loadHighScores()
	{
		Gfx.readRecord( "HIGH SCORES", MainCanvas.highScoreNames, MainCanvas.highScoreValues );
		
		String keys[] = new String[]{ "firing", "hud", "sound" };
		int values[]	= new int[]{ 1, 0, 1 };
		Gfx.readRecord( "Settings", keys, values );
		Submarine.toggleFire	= ( 0 != values[ 0 ] );
		Gfx.setSoundLevel( values[ 2 ] );
	}
	
	public void saveHighScores()
	{
		Gfx.writeRecord( "HIGH SCORES", MainCanvas.highScoreNames, MainCanvas.highScoreValues );
		
		String keys[] = new String[]{ "firing", "hud", "sound" };
		// The settings record is written with the hud entry as 0 and the other two from the
		// current toggleFire and sound level.
		int values[] = new int[]{ Submarine.toggleFire ? 1 : 0, 0, Gfx.soundLevel };
		Gfx.writeRecord( "Settings", keys, values );
	}
	
	/**
	 * Returns to screen 0 and drops the level's HUD images, factory objects, divers and sound
	 * players before the engine resets; loadAssets builds players 2 to 7 again for the next level.
	 */
	public void resetGame()
	{
		MainCanvas.screenState	= 0;
		MainCanvas.gameTimer	= 0;
		MainCanvas.transitionState = 0;
		MainCanvas.smallIconTiles	= null;
		MainCanvas.hudBackground = null;
		MainCanvas.overlayImage	= null;
		MainCanvas.splashImage	= null;
		
		ObjectFactory.clear();
		Diver.clearAll();
		
		for ( int i = 0; i < Gfx.players.length; i++ )
		{
			Gfx.players[ i ] = null;
		}
		
		super.resetGame();
		
		Gfx.cleanUp();
	}
	
	public static void addHighScore( final String name, final int score )
	{
		// A score equal to the lowest does not enter; any score that passes makes the loop run at
		// least once, so idx - 1 is a valid slot.
		if ( score <= highScoreValues[ 0 ] )
		{
			return;
		}
		
		// the table is sorted ascending; lower entries shift down to make room
		int idx = 0;
		while ( idx < highScoreNames.length && score > highScoreValues[ idx ] )
		{
			if ( idx > 0 )
			{
				highScoreNames[ idx - 1 ]	= highScoreNames[ idx ];
				highScoreValues[ idx - 1 ]	= highScoreValues[ idx ];
			}
			
			idx++;
		}
		
		// Score 3000 against 1000, 2000, 5000, 7500, 10000: idx 0 passes, idx 1 moves 2000 into
		// slot 0, the loop stops at 5000 with idx 2, and 3000 goes into slot 1. The old lowest
		// entry falls out and the table is saved.
		highScoreValues[ idx - 1 ]	= score;
		highScoreNames[ idx - 1 ]	= name;
		
		GameEngine.instance.saveHighScores();
	}
	
	public void handleInput()
	{
		switch ( screenState )
		{
			case 4: if ( GameEngine.selectPressed )
			{
				// Without CONTINUE the index is shifted by one, so each case keeps one meaning: 0
				// CONTINUE, 1 NEW GAME, up to 6 EXIT. With no continue, index 0 gives case 1.
				switch ( continueAvailable ? GameEngine.menuIndex : GameEngine.menuIndex + 1 )
				{
					case 0:
						// CONTINUE returns to play without loading anything.
						MainCanvas.setScreen( 7 );
						break;
					
					case 1:
						// NEW GAME starts with the story screen; that screen resets stage and
						// level.
						MainCanvas.setScreen( 5 );
						break;
					
					case 2:
						MainCanvas.setScreen( 16 );
						break;
					
					case 3:
						MainCanvas.setScreen( 17 );
						break;
						
					case 4:
						MainCanvas.setScreen( 19 );
						break;
					
					case 5:
						MainCanvas.setScreen( 12 );
						break;
					
					case 6:
						GameEngine.configureScreen( ( short )128, ( short )128 );
						break;
					
					default: break;
				}
				
				return;
			} break;
			
			case 17: if ( GameEngine.selectPressed )
			{
				// Index 0 is TOGGLE and 1 is MANUAL; the choice is saved with the high scores.
				Submarine.toggleFire = ( 0 == GameEngine.menuIndex );
				MainCanvas.setScreen( 4 );
				
				GameEngine.instance.saveHighScores();
				return;
			} break;
			
			case 19: if ( GameEngine.selectPressed )
			{
				// Index 0, 1 and 2 are OFF, LOW and HIGH and become the sound level, which is then
				// saved.
				Gfx.setSoundLevel( GameEngine.menuIndex );
				MainCanvas.setScreen( 4 );
				
				GameEngine.instance.saveHighScores();
				return;
			} break;
			
			default: break;
		}
	
		// Other screens, and presses other than select, go to the engine's input handling.
		super.handleInput();
	}
	
	/**
	 * Edits the three-letter name in textLines[4], which setScreen(9) starts as "A..", where dots
	 * are empty slots. Select stores the name once three letters are set and otherwise adds an A;
	 * UP and DOWN change the last letter; LEFT clears it while at least two are set. Returns true
	 * only after the score is stored.
	 */
	private boolean editName()
	{
		final char name[] = GameEngine.textLines[ 4 ];
		int idx = name.length - 1;
		// idx lands on the last letter: "AB." gives idx 1. The loop stops at 0, so the first slot
		// always counts as a letter.
		while ( idx > 0 && name[ idx ] == '.' )
		{
			idx--;
		}
		
		if ( GameEngine.selectPressed )
		{
			if ( idx >= 2 )
			{
				MainCanvas.addHighScore( new String( name ), Submarine.score );
				return true;
			}
			else
			{
				// With "A.." select gives "AA."; a third press after two more letters stores the
				// name.
				name[ ++idx ] = 'A';
			}
		}
		else if ( ( GameCanvas.UP_PRESSED & GameEngine.keyStates ) == GameCanvas.UP_PRESSED )
		{
			// UP steps the letter forward and wraps from Z to A.
			if ( ++name[ idx ] > 'Z' )
			{
				name[ idx ] = 'A';
			}
		}
		else if ( ( GameCanvas.DOWN_PRESSED & GameEngine.keyStates ) == GameCanvas.DOWN_PRESSED )
		{
			// DOWN steps backward and wraps from A to Z.
			if ( --name[ idx ] < 'A' )
			{
				name[ idx ] = 'Z';
			}
		}
		else if ( ( GameCanvas.LEFT_PRESSED & GameEngine.keyStates ) == GameCanvas.LEFT_PRESSED && idx > 0 )
		{
			name[ idx ] = '.';
		}
		return false;
	}
	
	/**
	 * Starts a transition only when none is running and returns whether it did. Player control is
	 * frozen with controlState -2 until endTransition restores it.
	 */
	public final static boolean startTransition( final int state )
	{
		if ( 0 == MainCanvas.transitionState )
		{
			MainCanvas.transitionState	= state;
			
			Submarine.controlState		= -2;
			
			// The player layer is switched on for the transition; the result is kept so
			// endTransition can switch it back off.
			MainCanvas.playerWasActive = GameEngine.setLayerActive( true, MainCanvas.player );
			
			if ( MainCanvas.transitionState == 2 )
			{
				MainCanvas.player.setFixed( false );
				MainCanvas.player.setVisible( false );
				MainCanvas.player.setOverlay( true );
			}
			
			if ( MainCanvas.transitionState == 2 )
			{
				// State 2 calls collideWith(null) and then applies 16 damage on every object of
				// kind 2.
				for ( ListNode n = GameEngine.objects.head; null != n; n = n.next )
				{
					final GameObject go = ( GameObject )n.value;
					if ( go.kind == 2 )
					{
						go.collideWith( null );
						go.applyDamage( 16 );
					}
				}
			}
			else
			{
				// Other states clear paintFlags bit 3, start the wipe counter and deactivate every
				// object except the avatar and divers; endTransition sets bit 3 again.
				GameEngine.paintFlags &= ~( 1 << 3 );
			
				MainCanvas.wipeProgress = 34;
			
				for ( ListNode n = GameEngine.objects.head; null != n; n = n.next )
				{
					final GameObject go = ( GameObject )n.value;
					if ( go != GameEngine.avatar && !( go instanceof Diver ) )
					{
						go.active = false;
					}
				}
			}
			
			return true;
		}
		
		return false;
	}
	
	/**
	 * Called from paintScene while a transition runs. Returns true when the scene should be drawn
	 * this frame: always in state 2, and on the final wipe frame; false while the wipe is still
	 * running or for any other state.
	 */
	public final static boolean paintTransition( Graphics g )
	{
		if ( MainCanvas.transitionState == 1 )
		{
			MainCanvas.wipeProgress += 34;
		
			if ( null != MainCanvas.wipeTile )
			{
				int y		= MainCanvas.hudOffsetY;
				final int x	= ( GameEngine.screenWidth / 2 ) - ( GameEngine.viewWidth / 2 );
				if ( y < 0 )
				{
					y = 0;
				}
		
				g.setClip( x, y, GameEngine.viewWidth, GameEngine.camera.size.y );
		
				// The tiles cover the taller of screen and world; columns and rows round up, so a
				// 176-wide screen with 64-pixel tiles gets 176 / 64 = 2 plus 1, 3 columns.
				final int height	= ( ( GameEngine.screenHeight > GameEngine.worldSize.y ) ? GameEngine.screenHeight : GameEngine.worldSize.y );
				final int tw = MainCanvas.wipeTile.getSize();
				int columns	= ( ( GameEngine.screenWidth % tw == 0 ) ? GameEngine.screenWidth / tw : ( GameEngine.screenWidth / tw ) + 1 );
				int rows		= ( ( height % tw == 0 ) ? height / tw : ( height / tw ) + 1 );
				for( int x2 = 0; x2 < columns; x2++ )
				{
					for( int y2 = 0; y2 < rows; y2++ )
					{
						Gfx.drawBitmap( g, MainCanvas.wipeTile, x + ( x2 * tw ), y + ( y2 * tw ), Graphics.TOP | Graphics.LEFT, 0 );
					}
				}
			
				g.setClip( 0, 0, GameEngine.screenWidth, GameEngine.screenHeight );
			}
			
			// wipeProgress starts at 34 in startTransition and gains 34 per painted frame. 34 +
			// 11*34 = 408, so the wipe ends on its 11th frame.
			if ( MainCanvas.wipeProgress >= 400 )
			{
				MainCanvas.wipeProgress = 0;
				
				MainCanvas.endTransition();
				return true;
			}
		}
		else if ( MainCanvas.transitionState == 2 )
		{
			
			return true;
		}
		
		return false;
	}
	
	/**
	 * Undoes startTransition; does nothing when no transition runs.
	 */
	public final static void endTransition()
	{
		if ( 0 == MainCanvas.transitionState )
		{
			return;
		}
		
		// The player layer is switched back off only when the value stored at the start was false.
		if ( !MainCanvas.playerWasActive )
		{
			GameEngine.setLayerActive( MainCanvas.playerWasActive, MainCanvas.player );
		}
		
		if ( MainCanvas.transitionState == 2 )
		{
			MainCanvas.player.setFixed( false );
			MainCanvas.player.setVisible( true );
			MainCanvas.player.setOverlay( false );
		}
		else
		{
			GameEngine.paintFlags |= ( 1 << 3 );
		}
		
		Submarine.controlState = 0;
		// At the end of a wipe with score 0 and exactly 2 lives, a camera past x 400 grants 5000
		// points and power level 3. Past x 900 it also sets reef level 2 and sends 102, whose
		// setScreen(10) moves levelNumber to 3, wraps it to 0 and advances to the city stage.
		if ( MainCanvas.transitionState == 1 )
		{
			if ( 0 == Submarine.score )
			{
				if ( 2 == Submarine.lives )
				{
					if ( GameEngine.camera.position.x > 400 )
					{
						Submarine.score += 5000;
						Submarine.powerLevel = 3;
						
						if ( GameEngine.camera.position.x > 900 )
						{
							MainCanvas.stage		= 0;
							MainCanvas.levelNumber	= 2;
							GameEngine.instance.handleMessage( 102, null );
						}
					}
				}
			}
		}
		// Cleared last, so the checks above still see which transition ended.
		MainCanvas.transitionState	= 0;
	}
	
	/**
	 * Switches to screen nextState and sets up its text, timers, background and layout. Every
	 * switch clears key states, key repeat and select and resets the background colour, so a press
	 * on one screen is not read again by the next.
	 */
	public static void setScreen( final int nextState )
	{
		GameEngine.backgroundColor	= 0xFF55A1BA;
		GameEngine.keyStates		= 0;
		GameEngine.keyRepeat		= 0;
		GameEngine.selectPressed	= false;
		MainCanvas.screenState = nextState;
		
		switch ( MainCanvas.screenState )
		{
			case 1: case 2:
				GameEngine.backgroundColor = 0xFFFFFFFF;
				try
				{
					// Screen 1 and 2 show different images; a load failure returns before the
					// timer and text position are set.
					GameEngine.backgroundImage = Gfx.loadImage( ( 1 == MainCanvas.screenState ? "/lg.png" : "/smallfry.png" ) );
				}
				catch ( Exception e ) { return; }
				MainCanvas.stateTimer = 4 * 12;
				
				GameEngine.textPos.set( GameEngine.screenWidth / 2, GameEngine.screenHeight / 2 );
				GameEngine.textAnchor = Graphics.HCENTER | Graphics.VCENTER;
				GameEngine.configureScreen( ( short )256, ( short )321 );
				break;
				
			case 3:
				GameEngine.backgroundColor = 0xFFFFFFFF;
				
				try
				{
					// HUD layout by size for a 128-pixel-high world view. At width 175 or more,
					// layout 1 needs height 208 and centres the view, and layout 2 needs 168 and
					// leaves 40 pixels under the view. A 176 by 220 screen gives layout 1 with
					// hudOffsetY 110 - 64 = 46.
					int minH = 128;
					if ( GameEngine.screenWidth >= 175 )
					{
						if ( GameEngine.screenHeight >= minH + 80 )
						{
							MainCanvas.hudLayout	= 1;
							MainCanvas.hudOffsetY	= ( GameEngine.screenHeight / 2 ) - ( minH / 2 );
							MainCanvas.iconTiles	= new TileSet( Gfx.loadPackedImage( "/t", 8 ), 2, 1, 0 );
							MainCanvas.frameTiles	= new TileSet( Gfx.loadPackedImage( "/t", 7 ), 1, 2, 0 );
							MainCanvas.digitTiles	= new TileSet( Gfx.loadPackedImage( "/t", 6 ), 10, 1, 0 );
						}
						else if ( GameEngine.screenHeight >= minH + 40 )
						{
							MainCanvas.hudLayout	= 2;
							MainCanvas.hudOffsetY	= GameEngine.screenHeight - minH - 40;
							MainCanvas.iconTiles	= new TileSet( Gfx.loadPackedImage( "/t", 8 ), 2, 1, 0 );
							MainCanvas.frameTiles	= new TileSet( Gfx.loadPackedImage( "/t", 7 ), 1, 2, 0 );
							MainCanvas.digitTiles	= new TileSet( Gfx.loadPackedImage( "/t", 6 ), 10, 1, 0 );
						}
					}
					if ( MainCanvas.hudOffsetY == 0 )
					{
						// Otherwise the view is centred; at width 124 or more, layout 3 needs
						// height 160 and layout 4 needs 144 with 16 pixels under the view. With
						// smaller screens hudLayout keeps its earlier value.
						MainCanvas.hudOffsetY = ( GameEngine.screenHeight / 2 ) - ( minH / 2 );
						
						if ( GameEngine.screenWidth >= 124 )
						{
							if ( GameEngine.screenHeight >= minH + 32 )
							{
								MainCanvas.hudLayout	= 3;
								MainCanvas.iconTiles	= new TileSet( Gfx.loadPackedImage( "/t", 10 ), 2, 1, 0 );
								MainCanvas.frameTiles	= new TileSet( Gfx.loadPackedImage( "/t", 9 ), 2, 2, 0 );
								MainCanvas.digitTiles	= new TileSet( Gfx.loadPackedImage( "/t", 6 ), 10, 1, 0 );
								MainCanvas.hudOffsetY	= ( GameEngine.screenHeight / 2 ) - ( minH / 2 );
							}
							else if ( GameEngine.screenHeight >= minH + 16 )
							{
								MainCanvas.hudLayout	= 4;
								MainCanvas.iconTiles	= new TileSet( Gfx.loadPackedImage( "/t", 10 ), 2, 1, 0 );
								MainCanvas.frameTiles	= new TileSet( Gfx.loadPackedImage( "/t", 9 ), 2, 2, 0 );
								MainCanvas.digitTiles	= new TileSet( Gfx.loadPackedImage( "/t", 6 ), 10, 1, 0 );
								MainCanvas.hudOffsetY	= GameEngine.screenHeight - minH - 16;
							}
						}
					}
					
					GameEngine.backgroundImage	= Gfx.loadPackedImage( "/t", 2 );
					GameEngine.backgroundColor	= 0xFF1122AA;
				}
				catch ( Exception e ) { return; }
				
				MainCanvas.stateTimer = 4 * 12;
				try
				{
					// The title screen plays sound entry 0, as does the ending.
					Gfx.playMusic( Gfx.loadPackedData( "/s", 0 ), true );
				}
				catch ( Exception e ) {}
				break;
			
			case 4:
				int line = -1;
				
				GameEngine.menuIndex	= 0;
				
				// Six entries, plus CONTINUE first while a game is in progress; handleInput shifts
				// the index to match.
				GameEngine.textLines	= new char[ 5 + 1 + ( MainCanvas.continueAvailable ? 1 : 0 ) ][];
				if ( MainCanvas.continueAvailable )
				{
					GameEngine.textLines[ ++line ]	= "CONTINUE".toCharArray();
				}
				GameEngine.textLines[ ++line ]	= "NEW GAME".toCharArray();
				GameEngine.textLines[ ++line ]	= "HIGH SCORES".toCharArray();
				GameEngine.textLines[ ++line ]	= "FIRE MODE".toCharArray();
				GameEngine.textLines[ ++line ]	= "SOUND".toCharArray();
				GameEngine.textLines[ ++line ]	= "CREDITS".toCharArray();
				GameEngine.textLines[ ++line ]	= "EXIT".toCharArray();
				GameEngine.textPos.set( GameEngine.screenWidth / 2, GameEngine.screenHeight / 2 );
				GameEngine.textAnchor = Graphics.HCENTER | Graphics.VCENTER;
				
				GameEngine.backgroundColor = 0xFF000000;
				GameEngine.configureScreen( ( short )16, ( short )( 0x10 | ( ( null == GameEngine.backgroundImage ) ? 269 : 64 ) ) );
				break;
				
			case 5:
				GameEngine.textLines		= new char[ 4 + 16 ][];
				GameEngine.textLines[ 0 ]	= "".toCharArray();
				GameEngine.textLines[ 1 ]	= "IN 20000 LEAGUES".toCharArray();
				GameEngine.textLines[ 2 ]	= "UNDER THE SEA BY".toCharArray();
				GameEngine.textLines[ 3 ]	= "JULES VERNE,".toCharArray();
				GameEngine.textLines[ 4 ]	= "CAPTAIN NEMO AND".toCharArray();
				GameEngine.textLines[ 5 ]	= "HIS CREW VENTURE".toCharArray();
				GameEngine.textLines[ 6 ]	= "ABOARD A".toCharArray();
				GameEngine.textLines[ 7 ]	= "SUBMARINE SEA".toCharArray();
				GameEngine.textLines[ 8 ]	= "MONSTER, THE".toCharArray();
				GameEngine.textLines[ 9 ]	= "NAUTILUS. NEMO".toCharArray();
				GameEngine.textLines[ 10 ]	= "IS DRIVEN BY HIS".toCharArray();
				GameEngine.textLines[ 11 ]	= "THIRST FOR".toCharArray();
				GameEngine.textLines[ 12 ]	= "KNOWLEDGE AS".toCharArray();
				GameEngine.textLines[ 13 ]	= "WELL AS DISDAIN".toCharArray();
				GameEngine.textLines[ 14 ]	= "FOR WAR, WHILE".toCharArray();
				GameEngine.textLines[ 15 ]	= "UNDER ATTACK.".toCharArray();
				GameEngine.textLines[ 16 ]	= GameEngine.textLines[ 0 ];
				GameEngine.textLines[ 17 ]	= GameEngine.textLines[ 0 ];
				GameEngine.textLines[ 18 ]	= GameEngine.textLines[ 0 ];
				GameEngine.textLines[ 19 ]	= GameEngine.textLines[ 0 ];
				
				// no scrolling if the whole story fits on screen; the ending may have turned it off
				animateScroll = true;
				// With 10-pixel characters the 20 lines need 10 * 17 * 3 / 2 = 255 pixels,
				// counting 17 lines at 1.5 character heights; a screen that tall shows the story
				// without scrolling.
				if ( GameEngine.screenHeight >= Gfx.font.charSize.y * ( GameEngine.textLines.length - 3 ) * 3 / 2 )
				{
					animateScroll = false;
				}
				
				GameEngine.textPos.set( GameEngine.screenWidth / 2, Gfx.font.charSize.y );
				MainCanvas.stage		= 0;
				MainCanvas.levelNumber	= 0;
				// 384 ticks; at one pixel every fourth tick the text rises at most 96 pixels
				// before the level title.
				MainCanvas.stateTimer = 8 * 12 * 4;
				GameEngine.textAnchor = Graphics.TOP | Graphics.HCENTER;
				GameEngine.configureScreen( ( short )256, ( short )33 );
				break;
				
			case 6:
				GameEngine.textLines		= new char[ 4 ][];
				GameEngine.textPos.set( GameEngine.screenWidth / 2, Gfx.font.charSize.y );
				// No space is inserted: levelNumber 0 gives LEVEL1.
				GameEngine.textLines[ 1 ]	= new StringBuffer().append( "LEVEL" ).append( MainCanvas.levelNumber + 1 ).toString().toCharArray();
				GameEngine.textLines[ 3 ] = GameEngine.textLines[ 2 ] = "".toCharArray();
				switch ( MainCanvas.stage )
				{
					case 0:
						GameEngine.textLines[ 0 ] = "THE REEF".toCharArray();
						break;
					
					case 1:
						GameEngine.textLines[ 0 ] = "SUNKEN CITY".toCharArray();
						break;
						
					case 2:
						GameEngine.textLines[ 0 ] = "THE CAVES".toCharArray();
						break;
						
					default: break;
				}
				
				GameEngine.backgroundImage = null;
				GameEngine.configureScreen( ( short )2, ( short )35 );
				break;
			
			case 7:
				GameEngine.backgroundColor	= 0xFF000000;
				GameEngine.textLines		= null;
				
				// Entering play makes CONTINUE available in the menu.
				MainCanvas.continueAvailable = true;
				
				GameEngine.configureScreen( ( short )12, ( short )269 );
				
				// -1 normally differs from the spare-lives count, so the first status-bar paint
				// sees a change and redraws the HUD background.
				MainCanvas.lifeIcons	= -1;
				break;
				
			case 8:
				MainCanvas.animTick	= 0;
				
				MainCanvas.stateTimer = 4 * 12;
        
				MainCanvas.continueAvailable = false;
				
				GameEngine.textPos.set( GameEngine.screenWidth / 2, GameEngine.screenHeight / 2 );
				GameEngine.textLines		= new char[ 1 ][];
				GameEngine.textLines[ 0 ]	= "GAME OVER".toCharArray();
				
				// The avatar is marked inactive so updateSimulation treats the game as over.
				GameEngine.avatar.active	= false;
				
				// Progress is reset, so the next new game starts at the first reef level.
				MainCanvas.stage		= 0;
				MainCanvas.levelNumber	= 0;
				
				GameEngine.configureScreen( ( short )256, ( short )36 );
				break;
				
			case 9:
				GameEngine.textPos.set( GameEngine.screenWidth / 2, GameEngine.screenHeight / 2 - ( Gfx.font.charSize.y * 3 ) );
				GameEngine.textAnchor = Graphics.HCENTER | Graphics.VCENTER;
				
				GameEngine.textLines		= new char[ 6 ][];
				GameEngine.textLines[ 0 ]	= "HI SCORE!".toCharArray();
				GameEngine.textLines[ 1 ]	= "----------".toCharArray();
				GameEngine.textLines[ 2 ]	= "YOUR NAME".toCharArray();
				GameEngine.textLines[ 3 ] = GameEngine.textLines[ 5 ] = "".toCharArray();
				// Name entry starts with one letter; dots are the empty slots read by editName.
				GameEngine.textLines[ 4 ]	= "A..".toCharArray();
				GameEngine.configureScreen( ( short )256, ( short )289 );
				break;
				
			case 10:
				Submarine.controlState = -2;
				MainCanvas.stateTimer = 4 * 12;
				GameEngine.textLines		= new char[ 1 ][];
				
				GameEngine.textPos.set( GameEngine.screenWidth / 2, GameEngine.screenHeight / 2 );
				GameEngine.textLines[ 0 ] = "LEVEL COMPLETE".toCharArray();
				// Stage 0 level 2 becomes level 3, wraps to 0 and moves to stage 1; stage 2 level
				// 2 moves to stage 3 and shows WELL DONE, which updateState routes to the ending.
				if ( ++MainCanvas.levelNumber == 3 )
				{
					
					MainCanvas.levelNumber	= 0;
					if ( ++MainCanvas.stage == 3 )
					{
						GameEngine.textLines[ 0 ] = "WELL DONE".toCharArray();
					}
				}
				GameEngine.configureScreen( ( short )260, ( short )36 );
				break;
				
			case 11:
				try
				{
					Gfx.playMusic( Gfx.loadPackedData( "/s", 0 ), true );
				}
				catch ( Exception e ) {}
				MainCanvas.stateTimer = 8 * 12 * 4;
				
				GameEngine.textPos.set( GameEngine.screenWidth / 2, Gfx.font.charSize.y );
				GameEngine.textAnchor = Graphics.TOP | Graphics.HCENTER;
				GameEngine.textLines		= new char[ 11 ][];
				GameEngine.textLines[ 0 ]	= "".toCharArray();
				GameEngine.textLines[ 1 ]	= "WELL DONE,".toCharArray();
				GameEngine.textLines[ 2 ] = GameEngine.textLines[ 0 ];
				GameEngine.textLines[ 3 ]	= "YOU HAVE SAVED".toCharArray();
				GameEngine.textLines[ 4 ]	= "THE NAUTILUS".toCharArray();
				GameEngine.textLines[ 5 ]	= "AND ITS CREW".toCharArray();
				GameEngine.textLines[ 6 ]	= "TO CONTINUE".toCharArray();
				GameEngine.textLines[ 7 ]	= "ITS ADVENTURES!".toCharArray();
				GameEngine.textLines[ 8 ] = GameEngine.textLines[ 0 ];
				GameEngine.textLines[ 9 ] = GameEngine.textLines[ 0 ];
				GameEngine.textLines[ 10 ] = GameEngine.textLines[ 0 ];
				// The 11 lines at 1.5 character heights each; if they fit, the ending text stays
				// still.
				if ( GameEngine.screenHeight >= Gfx.font.charSize.y * GameEngine.textLines.length * 3 / 2 )
				{
					animateScroll = false;
				}
				GameEngine.configureScreen( ( short )256, ( short )33 );
				MainCanvas.continueAvailable = false;
				break;
				
			case 12:
				// The first credits page lasts 48 ticks; the later pages below last 96.
				MainCanvas.stateTimer = 4 * 12;
				
				GameEngine.textPos.set( GameEngine.screenWidth / 2, GameEngine.screenHeight / 2 - ( Gfx.font.charSize.y * 3 ) );
				GameEngine.textAnchor = Graphics.TOP | Graphics.HCENTER;
				GameEngine.textLines		= new char[ 6 ][];
				GameEngine.textLines[ 0 ]	= "----------".toCharArray();
				GameEngine.textLines[ 1 ]	= "20000 LEAGUES".toCharArray();
				GameEngine.textLines[ 2 ]	= "UNDER THE SEA".toCharArray();
				GameEngine.textLines[ 3 ]	= "c2007".toCharArray();
				GameEngine.textLines[ 4 ]	= "BLUEFIN GAMES".toCharArray();
				GameEngine.textLines[ 5 ]	= "----------".toCharArray();
				
				GameEngine.configureScreen( ( short )256, ( short )33 );
				break;
				
			case 13:
				MainCanvas.stateTimer = 8 * 12;
				GameEngine.textLines		= new char[ 5 ][];
				GameEngine.textLines[ 0 ]	= "".toCharArray();
				GameEngine.textLines[ 1 ]	= "ALEX SAMPLE".toCharArray();
				GameEngine.textLines[ 2 ]	= "----------".toCharArray();
				GameEngine.textLines[ 3 ] 	= "DESIGN,".toCharArray();
				GameEngine.textLines[ 4 ]	= "PROGRAMMING".toCharArray();
				break;
			
			case 14:
				MainCanvas.stateTimer = 8 * 12;
				GameEngine.textLines		= new char[ 5 ][];
				GameEngine.textLines[ 0 ]	= "JORDAN".toCharArray();
				GameEngine.textLines[ 1 ]	= "EXAMPLE".toCharArray();
				GameEngine.textLines[ 2 ]	= "----------".toCharArray();
				GameEngine.textLines[ 3 ] 	= "DESIGN,".toCharArray();
				GameEngine.textLines[ 4 ]	= "PROGRAMMING".toCharArray();
				break;
			
			case 15:
				MainCanvas.stateTimer = 8 * 12;
				GameEngine.textLines		= new char[ 5 ][];
				GameEngine.textLines[ 0 ]	= "TAYLOR".toCharArray();
				GameEngine.textLines[ 1 ]	= "PLACEHOLDER".toCharArray();
				GameEngine.textLines[ 2 ]	= "----------".toCharArray();
				GameEngine.textLines[ 3 ] 	= "CONCEPT ART,".toCharArray();
				GameEngine.textLines[ 4 ]	= "GAME ART".toCharArray();
				break;
			
			case 16:
				GameEngine.textPos.set( GameEngine.screenWidth / 2, GameEngine.screenHeight / 2 - ( Gfx.font.charSize.y * 5 ) );
				GameEngine.textAnchor = Graphics.TOP | Graphics.HCENTER;
				MainCanvas.stateTimer = 4 * 12;
				
				GameEngine.textLines		= new char[ 7 ][];
				GameEngine.textLines[ 0 ]	= "HIGH SCORES".toCharArray();
				GameEngine.textLines[ 1 ]	= "".toCharArray();
				// best score first
				for ( int i = 0; i < 5; i++ )
				{
					GameEngine.textLines[ 6 - i ]	= new StringBuffer().append( MainCanvas.highScoreNames[ i ] ).append( " - " ).append( MainCanvas.highScoreValues[ i ] ).toString().toCharArray();
				}
				
				GameEngine.configureScreen( ( short )256, ( short )33 );
				break;
			
			case 17:
				// The menu opens on the current fire mode.
				GameEngine.menuIndex	= Submarine.toggleFire ? 0 : 1;
				
				GameEngine.textLines		= new char[ 2 ][];
				GameEngine.textLines[ 0 ]	= "TOGGLE".toCharArray();
				GameEngine.textLines[ 1 ] 	= "MANUAL".toCharArray();
				
				GameEngine.backgroundColor = 0xFF000000;
				GameEngine.configureScreen( ( short )16, ( short )( 0x10 | ( ( null == GameEngine.backgroundImage ) ? 269 : 64 ) ) );
				break;
				
			case 19:
				// The menu opens on the current sound level, whose value 0 to 2 is also the menu
				// index.
				GameEngine.menuIndex	= Gfx.soundLevel;
				
				GameEngine.textLines		= new char[ 3 ][];
				GameEngine.textLines[ 0 ]	= "OFF".toCharArray();
				GameEngine.textLines[ 1 ] 	= "LOW".toCharArray();
				GameEngine.textLines[ 2 ]	= "HIGH".toCharArray();
				
				GameEngine.backgroundColor = 0xFF000000;
				GameEngine.configureScreen( ( short )16, ( short )( 0x10 | ( ( null == GameEngine.backgroundImage ) ? 269 : 64 ) ) );
				break;
			
			default:
				break;
		}
	}
	
	/**
	 * Skips a layer not used on this level: one byte, two ints whose product is the cell count,
	 * then two bytes per cell, so a 100 by 8 grid skips 1600 bytes. Each layer is consumed whether
	 * built or skipped, which keeps the next read aligned on the next layer.
	 */
	private final static void skipSection( DataInputStream dis ) throws Exception
	{
		dis.read();
		
		int size = dis.readInt() * dis.readInt() * 2;
		
		dis.skipBytes( size );
	}

	// reads one level section: an optional tile layer followed by an optional moving layer
	private final static Body[] loadObjects( DataInputStream dis, final int level, TileSet tileSet, final Vec2 tileSize, final Actor actors[] ) throws Exception
	{
		boolean objectCreated = false;
		Body objects[] = new Body[ 2 ];
		int flags, color, emitterFlags;
		byte levelMask, rowOffset, actorIndex;
		
		// Each layer starts with a presence byte of 1; any other value means the layer is absent
		// and nothing more is read for it.
		if ( 1 == dis.read() )
		{
			flags			= dis.readInt();
			levelMask		= dis.readByte();
			rowOffset		= dis.readByte();
			actorIndex		= dis.readByte();
			color			= dis.readInt();
			
			// A layer is built only if levelMask has the bit for this level: mask 5 builds it on
			// levels 0 and 2 and skips it on level 1.
			if ( ( levelMask & ( 1 << level ) ) != 0 )
			{
				objects[ 0 ] = new TileBody( dis, tileSet );
				// Flag bit 2 becomes bit 5 of the body's own flags.
				if ( ( flags & ( 1 << 2 ) ) == ( 1 << 2 ) )
				{
					objects[ 0 ].flags |= ( 1 << 5 );
				}
				( ( TileBody )objects[ 0 ] ).offset.y = tileSize.y * rowOffset;
				
				// With flag bit 9 the body is built and returned but attached to no actor, so only
				// the caller uses it.
				if ( ( flags & ( 1 << 9 ) ) != ( 1 << 9 ) )
				{
					// Bit 4 sends the layer to the player actor instead of the one selected by
					// actorIndex.
					if  ( ( flags & ( 1 << 4 ) ) == ( 1 << 4 ) )
					{
						// Marked tiles survive releaseUnused at the end of the level load.
						usedTiles = tileSet.markUsed( objects[ 0 ].tileMap, usedTiles );
						MainCanvas.player.tileLayers.add( objects[ 0 ].drawable );
					}
					else if ( ( flags & ( ( 1 << 5 ) | ( 1 << 6 ) | ( 1 << 7 ) | ( 1 << 8 ) ) ) != 0 &&
						( flags & ( 1 << 8 ) ) != ( 1 << 8 ) )
					{
						emitterFlags = 0;
						if ( ( flags & ( 1 << 5 ) ) == ( 1 << 5 ) )
						{
							emitterFlags |= 1;
						}
						if ( ( flags & ( 1 << 6 ) ) == ( 1 << 6 ) )
						{
							emitterFlags |= ( 1 << 4 );
						}
						if ( ( flags & ( 1 << 8 ) ) == ( 1 << 8 ) )
						{
							emitterFlags |= ( 1 << 2 );
						}
					
						// With bit 7 the tiles are not marked in usedTiles. They are released
						// once baked into the emitter output.
						if ( ( flags & ( 1 << 7 ) ) == ( 1 << 7 ) )
						{
							emitterFlags |= ( 1 << 3 );
						}
						else
						{
							usedTiles = tileSet.markUsed( objects[ 0 ].tileMap, usedTiles );
						}
						
						// cellColumns is half the view in tiles, rounded up; viewTiles is the whole
						// view in tiles, rounded up. View 176 with 16-pixel tiles gives viewTiles 11
						// and cellColumns 6.
						int viewTiles	= GameEngine.viewWidth / ( tileSet.frameSize.x * 2 );
						int cellColumns	= ( ( ( GameEngine.viewWidth % ( tileSet.frameSize.x * 2 ) ) == 0 ) ? viewTiles : viewTiles + 1 );
						viewTiles	= ( GameEngine.viewWidth / ( tileSet.frameSize.x ) );
						viewTiles	= ( ( ( GameEngine.viewWidth % ( tileSet.frameSize.x ) ) == 0 ) ? viewTiles : viewTiles + 1 );
						// The layer's vertical offset of rowOffset tiles goes to the emitter, and the
						// body's own offset is then zeroed so the shift is applied once.
						final Emitter e = new Emitter( new Vec2( tileSet.frameSize.x * viewTiles, ( tileSet.frameSize.y ) * objects[ 0 ].gridSize.y ),
							new Vec2( cellColumns, 1 ), new Vec2( 0, tileSize.y * rowOffset ), color, emitterFlags );
						
						( ( TileBody )objects[ 0 ] ).offset.y	= 0;
						e.sources.add( objects[ 0 ].drawable );
						Gfx.cleanUp();
						e.prerender();
						
						if ( ( flags & ( 1 << 7 ) ) == ( 1 << 7 ) )
						{
							tileSet.releaseTiles( objects[ 0 ].tileMap );
						}
						// actorIndex picks from the actors array passed in and must be below its length: 6
						// for the reef, 5 for the other stages.
						actors[ actorIndex ].tileLayers.add( e.output );
					}
					else
					{
						usedTiles = tileSet.markUsed( objects[ 0 ].tileMap, usedTiles );
						actors[ actorIndex ].tileLayers.add( objects[ 0 ].drawable );
					}
				}
				
				objectCreated = true;
			}
			else
			{
				MainCanvas.skipSection( dis );
			}
		}
		
		// The moving layer is read only after the tile layer, built or skipped, has been fully
		// consumed.
		if ( 1 == dis.read() )
		{
			flags			= dis.readInt();
			levelMask		= dis.readByte();
			rowOffset		= dis.readByte();
			actorIndex		= dis.readByte();
			
			if ( ( levelMask & ( 1 << level ) ) != 0 )
			{
				// The moving layer's header has no colour int, unlike the tile layer's.
				objects[ 1 ] = new MovingBody( dis, tileSize, new Vec2( 0, rowOffset * tileSize.y ) );
				// As with the tile layer, flag bit 2 becomes body flag bit 5.
				if ( ( flags & ( 1 << 2 ) ) == ( 1 << 2 ) )
				{
					objects[ 1 ].flags |= ( 1 << 5 );
				}
				objectCreated = true;
				
				if ( ( flags & ( 1 << 9 ) ) != ( 1 << 9 ) )
				{
					if ( ( flags & ( 1 << 4 ) ) == ( 1 << 4 ) )
					{
						MainCanvas.player.spriteLayers.add( objects[ 1 ].drawable );
					}
					else
					{
						// this layer defines the size of the world
						if ( ( flags & ( 1 << 3 ) ) == ( 1 << 3 ) )
						{
							// A 200 by 8 grid with 16-pixel tiles gives a 3200 by 128 world, and
							// the camera takes that height.
							GameEngine.worldSize.x	= objects[ 1 ].gridSize.x * tileSet.frameSize.x;
							GameEngine.worldSize.y	= objects[ 1 ].gridSize.y * tileSet.frameSize.y;
							GameEngine.camera.size.y = GameEngine.worldSize.y;
						}
						
						actors[ actorIndex ].spriteLayers.add( objects[ 1 ].drawable );
					}
				}
			}
			else
			{
				MainCanvas.skipSection( dis );
			}
		}
		
		// Either slot of the returned array may be null; null is returned only when neither layer
		// passed its level mask.
		if ( objectCreated )
		{
			return objects;
		}
		return null;
	}

	/**
	 * Builds a reef level: six parallax actors, a new player actor and the terrain tiles, then
	 * reads the sections of resource /a in order through loadObjects. The first section's tile
	 * layer is baked into an emitter image on actor 1; later sections attach themselves to actors
	 * by index. Unused tiles are then released, the avatar reset and placed, object images
	 * registered and the actors added as layers.
	 */
	public static void loadReefLevel( final int level ) throws Exception
	{
		
		( ( MainCanvas )GameEngine.instance ).setProgress( 2 );
		// Only this loader sets tickRate.
		GameEngine.tickRate = 15;
		
		final Actor aa[] = new Actor[ 5 + 1 ];
		aa[ 0 ] = new Actor();
		aa[ 0 ].scrollRate.set( Gfx.toFixed( 0, 5 * 5 ), 0 );
		aa[ 1 ] = new Actor();
		aa[ 1 ].scrollRate.set( Gfx.toFixed( 0, 5 * 1 ), 0 );
		// Actor 2 is the engine camera, so layers sent to index 2 move with it at rate
		// intToFixed(1).
		aa[ 2 ] = GameEngine.camera;
		aa[ 2 ].scrollRate.set( Gfx.intToFixed( 1 ), 0 );
		aa[ 3 ] = new Actor();
		aa[ 3 ].scrollRate.set( Gfx.toFixed( 2, 0 ), 0 );
		aa[ 4 ] = new Actor();
		aa[ 4 ].scrollRate.set( Gfx.toFixed( 2, 0 ), 0 );
		aa[ 5 ] = new Actor();
		aa[ 5 ].scrollRate.set( Gfx.toFixed( 0, 3 ), 0 );
		
		MainCanvas.player = new Actor();
		MainCanvas.player.scrollRate.set( Gfx.toFixed( 8, 0 ), 0 );
		MainCanvas.player.setVisible( true );
		MainCanvas.player.setOverlay( false );
		
		( ( MainCanvas )GameEngine.instance ).setProgress( 10 );
		
		// Level 2 cuts its terrain from a different packed image; both are 9 by 6 frames.
		final TileSet terrain = ( ( level == 2 ) ? new TileSet( Gfx.loadPackedImage( "/6", 4 ), 9, 6, 1 ) : new TileSet( Gfx.loadPackedImage( "/l", 0 ), 9, 6, 1 ) );
		// These seven frames are removed from the tile set on every reef level; level 2 removes
		// eight more.
		terrain.frames[ 21 ] = null;
		terrain.frames[ 22 ] = null;
		terrain.frames[ 30 ] = null;
		terrain.frames[ 31 ] = null;
		terrain.frames[ 52 ] = null;
		terrain.frames[ 53 ] = null;
		terrain.frames[ 54 ] = null;
		
		if ( level == 2 )
		{
			terrain.frames[ 1 ] = null;
			terrain.frames[ 2 ] = null;
			terrain.frames[ 3 ] = null;
			terrain.frames[ 4 ] = null;
			terrain.frames[ 28 ] = null;
			terrain.frames[ 29 ] = null;
			terrain.frames[ 32 ] = null;
			terrain.frames[ 33 ] = null;
		}
		
		( ( MainCanvas )GameEngine.instance ).setProgress( 15 );
		
		( ( MainCanvas )GameEngine.instance ).setProgress( 20 );
		DataInputStream dis			= new DataInputStream( MainCanvas.class.getResourceAsStream( "/a" ) );
		Body[] objects;
		Emitter e;
		final int dark				= 0xFF66BBCC;
	
		// Sections must be read in file order: seven for every level, two more from level 1 and
		// two more for level 2. Each call consumes exactly one section.
		objects						= MainCanvas.loadObjects( dis, level, terrain, new Vec2( terrain.frameSize.x, terrain.frameSize.y ), aa );
		// The first section must hold a tile layer for this level; it is prerendered with colour
		// dark and flags 25 onto actor 1, then its tiles are released.
		if ( null != objects )
		{
			// Columns round up unless the view is a whole multiple of three tiles. View 176 with
			// 16-pixel tiles gives 11, then 12, and cellColumns ceil(12/3) = 4.
			int numW			= GameEngine.viewWidth / ( terrain.frameSize.x );
			numW				= ( ( ( GameEngine.viewWidth % ( terrain.frameSize.x * 3 ) ) == 0 ) ? numW : numW + 1 );
			final int cellColumns = ( ( numW / 3 ) + ( ( numW % 3 == 0 ) ? 0 : 1 ) );
			Vec2 offset;
			Vec2 emitterSize;
			// Level 2 uses an x offset of 1 and rows 3 pixels shorter than a tile.
			if ( level == 2 )
			{
				offset	= new Vec2( 1, ( ( TileBody )objects[ 0 ] ).offset.y );
				emitterSize	= new Vec2( numW * terrain.frameSize.x, ( terrain.frameSize.y - 3 ) * objects[ 0 ].gridSize.y );
			}
			else
			{
				offset	= new Vec2( 0, ( ( TileBody )objects[ 0 ] ).offset.y );
				emitterSize	= new Vec2( numW * terrain.frameSize.x, terrain.frameSize.y * objects[ 0 ].gridSize.y );
			}
			e = new Emitter( emitterSize,
				new Vec2( cellColumns, 1 ), offset, dark, 25 );
			
			( ( TileBody )objects[ 0 ] ).offset.y = 0;
			e.sources.add( objects[ 0 ].drawable );
			e.prerender();
			aa[ 1 ].tileLayers.add( e.output );
			terrain.releaseTiles( objects[ 0 ].tileMap );
		}
		( ( MainCanvas )GameEngine.instance ).setProgress( 30 );
		objects						= MainCanvas.loadObjects( dis, level, terrain, new Vec2( terrain.frameSize.x, terrain.frameSize.y ), aa );
		
		( ( MainCanvas )GameEngine.instance ).setProgress( 40 );
		objects						= MainCanvas.loadObjects( dis, level, terrain, new Vec2( terrain.frameSize.x, terrain.frameSize.y ), aa );
		
		( ( MainCanvas )GameEngine.instance ).setProgress( 50 );
		objects						= MainCanvas.loadObjects( dis, level, terrain, new Vec2( terrain.frameSize.x, terrain.frameSize.y ), aa );
		
		( ( MainCanvas )GameEngine.instance ).setProgress( 60 );
		objects						= MainCanvas.loadObjects( dis, level, terrain, new Vec2( terrain.frameSize.x, terrain.frameSize.y ), aa );
		objects						= MainCanvas.loadObjects( dis, level, terrain, new Vec2( terrain.frameSize.x, terrain.frameSize.y ), aa );
		
		( ( MainCanvas )GameEngine.instance ).setProgress( 70 ); 
		objects						= MainCanvas.loadObjects( dis, level, terrain, new Vec2( terrain.frameSize.x, terrain.frameSize.y ), aa );
		
		( ( MainCanvas )GameEngine.instance ).setProgress( 71 );
		if ( level >= 1 )
		{
			objects					= MainCanvas.loadObjects( dis, level, terrain, new Vec2( terrain.frameSize.x, terrain.frameSize.y ), aa );
			
			( ( MainCanvas )GameEngine.instance ).setProgress( 73 );
			objects					= MainCanvas.loadObjects( dis, level, terrain, new Vec2( terrain.frameSize.x, terrain.frameSize.y ), aa );
			
			( ( MainCanvas )GameEngine.instance ).setProgress( 74 );
			if ( level >= 2 )
			{
				objects				= MainCanvas.loadObjects( dis, level, terrain, new Vec2( terrain.frameSize.x, terrain.frameSize.y ), aa );
				
				( ( MainCanvas )GameEngine.instance ).setProgress( 76 );
				objects				= MainCanvas.loadObjects( dis, level, terrain, new Vec2( terrain.frameSize.x, terrain.frameSize.y ), aa );
				
				( ( MainCanvas )GameEngine.instance ).setProgress( 77 );
			}
		}
		objects						= null;
		dis.close();
		
		( ( MainCanvas )GameEngine.instance ).setProgress( 80 );
		// Tiles no section marked are freed, and usedTiles is cleared for the next level.
		if ( null != MainCanvas.usedTiles )
		{
			terrain.releaseUnused( usedTiles );
			MainCanvas.usedTiles = null;
		}
		
	
		( ( MainCanvas )GameEngine.instance ).setProgress( 90 );
		final Submarine s			= ( Submarine )GameEngine.avatar;
		// The avatar is reset with true only on reef level 0.
		s.reset( level == 0 );
		
		// The avatar starts one avatar width from the left, at y 25, with speed 4 by 4.
		GameEngine.avatar.position.set( GameEngine.avatar.size.x, 25 );
		GameEngine.avatar.speed.set( 4, 4 );
		
		GameEngine.addObject( GameEngine.avatar, 0 );
		
		( ( MainCanvas )GameEngine.instance ).setProgress( 95 );
		// Images and tile sets are registered under keys; each level registers only the keys its
		// objects use.
		GameEngine.registerImage( "/m", Gfx.loadPackedImage( "/4", 5 ) );
		
		( ( MainCanvas )GameEngine.instance ).setProgress( 96 );
		final TileSet ti = new TileSet( Gfx.loadPackedImage( "/6", 3 ), 3, 1, 0 );
		ti.setSequence( frameOrder );
		GameEngine.registerTiles( "/y", ti );
		
		if ( level == 0 )
		{
			GameEngine.registerImage( "/l", Gfx.loadPackedImage( "/4", 4 ) );
		}
		
		if ( level >= 1 )
		{
			GameEngine.registerImage( "/l", Gfx.loadPackedImage( "/4", 4 ) );
			GameEngine.registerImage( "/g", Gfx.loadPackedImage( "/4", 2 ) );
		}
		
		// Actors are added as layers in this order: 5, 1, 0 and 4 with second argument 0, then 3
		// and the player with 1. Actor 2 is the camera and is not added here.
		GameEngine.addLayer( aa[ 5 ], 0 );
		
		GameEngine.addLayer( aa[ 1 ], 0 );
		GameEngine.addLayer( aa[ 0 ], 0 );
		
		GameEngine.addLayer( aa[ 4 ], 0 );
		
		GameEngine.addLayer( aa[ 3 ], 1 );
		GameEngine.addLayer( MainCanvas.player, 1 );
	}
	
	/**
	 * Builds a city level like the reef loader, with five actors and resource /b: six sections for
	 * every level, five more from level 1 and two more for level 2. The first section is baked
	 * onto actor 0 and, from level 1, the seventh onto actor 1; their tiles are not released here.
	 */
	public static void loadCityLevel( final int level ) throws Exception
	{
		( ( MainCanvas )GameEngine.instance ).setProgress( 2 );
		
		final Actor aa[]	= new Actor[ 5 ];
		aa[ 0 ] = new Actor();
		aa[ 0 ].scrollRate.set( Gfx.toFixed( 0, 5 * 5 ), 0 );
		aa[ 1 ] = new Actor();
		aa[ 1 ].scrollRate.set( Gfx.toFixed( 0, 5 * 1 ), 0 );
		aa[ 2 ] = GameEngine.camera;
		aa[ 2 ].scrollRate.set( Gfx.intToFixed( 1 ), 0 );
		aa[ 3 ] = new Actor();
		aa[ 3 ].scrollRate.set( Gfx.toFixed( 1, 2 ), 0 );
		aa[ 4 ] = new Actor();
		aa[ 4 ].scrollRate.set( Gfx.toFixed( 2, 0 ), 0 );
		
		( ( MainCanvas )GameEngine.instance ).setProgress( 10 );
		
		MainCanvas.player = new Actor();
		MainCanvas.player.scrollRate.set( Gfx.toFixed( 8, 0 ), 0 );
		MainCanvas.player.setVisible( true );
		MainCanvas.player.setOverlay( false );
		
		( ( MainCanvas )GameEngine.instance ).setProgress( 15 );
		
		// A 7 by 6 tile set; five frames are removed on every city level and four more on level 1.
		final TileSet terrain = new TileSet( Gfx.loadPackedImage( "/l", 1 ), 7, 6, 1 );
		terrain.frames[ 42 ] = null;
		terrain.frames[ 27 ] = null;
		terrain.frames[ 28 ] = null;
		terrain.frames[ 29 ] = null;
		terrain.frames[ 30 ] = null;
		
		if ( level == 1 )
		{
			terrain.frames[ 13 ] = null;
			terrain.frames[ 14 ] = null;
			terrain.frames[ 15 ] = null;
			terrain.frames[ 16 ] = null;
		}
		
		( ( MainCanvas )GameEngine.instance ).setProgress( 15 );
		
		( ( MainCanvas )GameEngine.instance ).setProgress( 20 );
		
		DataInputStream dis		= new DataInputStream( MainCanvas.class.getResourceAsStream( "/b" ) );
		Body[] objects;
		( ( MainCanvas )GameEngine.instance ).setProgress( 31 );
		
		final int dark			= 0xFF66BBCC;
		Emitter e;
		objects					= MainCanvas.loadObjects( dis, level, terrain, new Vec2( terrain.frameSize.x, terrain.frameSize.y ), aa );
		if ( null != objects )
		{
			// Here the rounding uses four tiles. View 176 with 16-pixel tiles gives 12 columns and
			// cellColumns 3.
			int numW			= GameEngine.viewWidth / ( terrain.frameSize.x );
			numW				= ( ( ( GameEngine.viewWidth % ( terrain.frameSize.x * 4 ) ) == 0 ) ? numW : numW + 1 );
			final int cellColumns = ( ( numW / 4 ) + ( ( numW % 4 == 0 ) ? 0 : 1 ) );
			e = new Emitter( new Vec2( numW * terrain.frameSize.x, ( terrain.frameSize.y ) * objects[ 0 ].gridSize.y ),
				new Vec2( cellColumns, 1 ), new Vec2( 0, ( ( TileBody )objects[ 0 ] ).offset.y ), dark,
				25 );
			
			( ( TileBody )objects[ 0 ] ).offset.y	= 0;
			e.sources.add( objects[ 0 ].drawable );
			e.prerender();
			aa[ 0 ].tileLayers.add( e.output );
		}
		
		( ( MainCanvas )GameEngine.instance ).setProgress( 40 );
		objects					= MainCanvas.loadObjects( dis, level, terrain, new Vec2( terrain.frameSize.x, terrain.frameSize.y ), aa );
		
		( ( MainCanvas )GameEngine.instance ).setProgress( 60 );
		objects					= MainCanvas.loadObjects( dis, level, terrain, new Vec2( terrain.frameSize.x, terrain.frameSize.y ), aa );
		
		( ( MainCanvas )GameEngine.instance ).setProgress( 70 ); 
		( ( MainCanvas )GameEngine.instance ).setProgress( 73 );
		objects					= MainCanvas.loadObjects( dis, level, terrain, new Vec2( terrain.frameSize.x, terrain.frameSize.y ), aa );
		
		( ( MainCanvas )GameEngine.instance ).setProgress( 75 );
		objects					= MainCanvas.loadObjects( dis, level, terrain, new Vec2( terrain.frameSize.x, terrain.frameSize.y ), aa );
		
		( ( MainCanvas )GameEngine.instance ).setProgress( 78 );
		objects					= MainCanvas.loadObjects( dis, level, terrain, new Vec2( terrain.frameSize.x, terrain.frameSize.y ), aa );
		( ( MainCanvas )GameEngine.instance ).setProgress( 80 ); 
		// From level 1 the seventh section holds a second baked tile layer; it goes onto actor 1
		// with the same four-tile rounding.
		if ( level >= 1 )
		{
			objects					= MainCanvas.loadObjects( dis, level, terrain, new Vec2( terrain.frameSize.x, terrain.frameSize.y ), aa );
			if ( null != objects )
			{
				int numW			= GameEngine.viewWidth / ( terrain.frameSize.x );
				numW				= ( ( ( GameEngine.viewWidth % ( terrain.frameSize.x * 4 ) ) == 0 ) ? numW : numW + 1 );
				final int cellColumns = ( ( numW / 4 ) + ( ( numW % 4 == 0 ) ? 0 : 1 ) );
				e = new Emitter( new Vec2( numW * terrain.frameSize.x, ( terrain.frameSize.y ) * objects[ 0 ].gridSize.y ),
					new Vec2( cellColumns, 1 ), new Vec2( 0, ( ( TileBody )objects[ 0 ] ).offset.y ), dark,
				25 );
				
				( ( TileBody )objects[ 0 ] ).offset.y	= 0;
				e.sources.add( objects[ 0 ].drawable );
				e.prerender();
				aa[ 1 ].tileLayers.add( e.output );
			}
			
			objects					= MainCanvas.loadObjects( dis, level, terrain, new Vec2( terrain.frameSize.x, terrain.frameSize.y ), aa );
			
			objects					= MainCanvas.loadObjects( dis, level, terrain, new Vec2( terrain.frameSize.x, terrain.frameSize.y ), aa );
			( ( MainCanvas )GameEngine.instance ).setProgress( 81 );
			
			objects					= MainCanvas.loadObjects( dis, level, terrain, new Vec2( terrain.frameSize.x, terrain.frameSize.y ), aa );
			( ( MainCanvas )GameEngine.instance ).setProgress( 82 );
			
			objects					= MainCanvas.loadObjects( dis, level, terrain, new Vec2( terrain.frameSize.x, terrain.frameSize.y ), aa );
			( ( MainCanvas )GameEngine.instance ).setProgress( 83 );
			if ( level >= 2 )
			{
				objects				= MainCanvas.loadObjects( dis, level, terrain, new Vec2( terrain.frameSize.x, terrain.frameSize.y ), aa );
				objects				= MainCanvas.loadObjects( dis, level, terrain, new Vec2( terrain.frameSize.x, terrain.frameSize.y ), aa );
			}
		}
		objects						= null;
		dis.close();
		
		if ( null != MainCanvas.usedTiles )
		{
			terrain.releaseUnused( usedTiles );
			MainCanvas.usedTiles = null;
		}
		
		( ( MainCanvas )GameEngine.instance ).setProgress( 85 );
		final Submarine s			= ( Submarine )GameEngine.avatar;
		// City levels always reset the avatar with false.
		s.reset( false );
		
		GameEngine.avatar.position.set( GameEngine.avatar.size.x, 25 );
		GameEngine.avatar.speed.set( 4, 4 );
		
		GameEngine.addObject( GameEngine.avatar, 0 );
        
		( ( MainCanvas )GameEngine.instance ).setProgress( 90 );
		
		if ( level >= 1 )
		{
			GameEngine.registerTiles( "/mm", 	new TileSet( Gfx.loadPackedImage( "/6", 0 ), 1, 1, 0 ) );
		}
		
		( ( MainCanvas )GameEngine.instance ).setProgress( 91 );
		GameEngine.registerImage( "/u",	Gfx.loadPackedImage( "/6", 2 ) );
		
		( ( MainCanvas )GameEngine.instance ).setProgress( 92 );
		if ( level >= 1 )
		{
			GameEngine.registerImage( "/t",	Gfx.loadPackedImage( "/6", 1 ) );
		}
		
		( ( MainCanvas )GameEngine.instance ).setProgress( 93 );
		GameEngine.registerImage( "/c",	Gfx.loadPackedImage( "/4", 1 ) );
		GameEngine.registerImage( "/m",	Gfx.loadPackedImage( "/4", 5 ) );
		
		( ( MainCanvas )GameEngine.instance ).setProgress( 94 );
		if ( level >= 1 )
		{
			GameEngine.registerImage( "/p",	Gfx.loadPackedImage( "/4", 6 ) );
		}
		
		// Actors 1 and 0 are added with second argument 0, then 4, 3 and the player with 1.
		GameEngine.addLayer( aa[ 1 ], 0 );
		GameEngine.addLayer( aa[ 0 ], 0 );
		GameEngine.addLayer( aa[ 4 ], 1 );
		GameEngine.addLayer( aa[ 3 ], 1 );
		GameEngine.addLayer( MainCanvas.player, 1 );
	}
	
	/**
	 * Builds a caves level with five actors and resource /c: six sections for every level, two
	 * more from level 1 and two more for level 2. The first section is baked into a four-row
	 * emitter with colour 0 on actor 0. Here the layers are added before the avatar is reset and
	 * placed.
	 */
	public static void loadCavesLevel( final int level ) throws Exception
	{
		( ( MainCanvas )GameEngine.instance ).setProgress( 2 );
		
		final Actor aa[] = new Actor[ 5 ];
		aa[ 0 ] = new Actor();
		aa[ 0 ].scrollRate.set( Gfx.toFixed( 0, 5 * 5 ), 0 );
		aa[ 1 ] = new Actor();
		aa[ 1 ].scrollRate.set( Gfx.toFixed( 0, 5 * 1 ), 0 );
		aa[ 2 ] = GameEngine.camera;
		aa[ 2 ].scrollRate.set( Gfx.intToFixed( 1 ), 0 );
		aa[ 3 ] = new Actor();
		aa[ 3 ].scrollRate.set( Gfx.toFixed( 1, 7 ), 0 );
		aa[ 4 ] = new Actor();
		aa[ 4 ].scrollRate.set( Gfx.toFixed( 1, 5 ), 0 );
		
		( ( MainCanvas )GameEngine.instance ).setProgress( 10 );
		
		MainCanvas.player = new Actor();
		MainCanvas.player.scrollRate.set( Gfx.toFixed( 8, 0 ), 0 );
		MainCanvas.player.setVisible( true );
		MainCanvas.player.setOverlay( false );
		
		( ( MainCanvas )GameEngine.instance ).setProgress( 15 );
		
		final TileSet terrain = new TileSet( Gfx.loadPackedImage( "/l", 2 ), 7, 6, 1 );
		// Levels 0 and 1 remove frames 14, 18 and 19; each level then removes its own further
		// frames.
		if ( level < 2 )
		{
			terrain.frames[ 14 ] = null;
			
			terrain.frames[ 18 ] = null;
			terrain.frames[ 19 ] = null;
		}
		
		if ( level == 0 )
		{
			terrain.frames[ 27 ] = null;
			terrain.frames[ 28 ] = null;
			terrain.frames[ 31 ] = null;
			terrain.frames[ 32 ] = null;
			terrain.frames[ 33 ] = null;
			terrain.frames[ 34 ] = null;
			terrain.frames[ 36 ] = null;
		}
		
		if ( level == 1 )
		{
			terrain.frames[ 8 ] = null;
			terrain.frames[ 9 ] = null;
			terrain.frames[ 12 ] = null;
			terrain.frames[ 13 ] = null;
			
			terrain.frames[ 15 ] = null;
			terrain.frames[ 16 ] = null;
			terrain.frames[ 17 ] = null;
		}
		
		if ( level == 2 )
		{
			terrain.frames[ 27 ] = null;
			terrain.frames[ 28 ] = null;
			terrain.frames[ 31 ] = null;
			terrain.frames[ 32 ] = null;
			terrain.frames[ 33 ] = null;
			terrain.frames[ 34 ] = null;
		}
		
		( ( MainCanvas )GameEngine.instance ).setProgress( 18 );
		
		
		( ( MainCanvas )GameEngine.instance ).setProgress( 20 );
		final DataInputStream dis			= new DataInputStream( MainCanvas.class.getResourceAsStream( "/c" ) );
		Body[] objects;
		
		( ( MainCanvas )GameEngine.instance ).setProgress( 25 );
		
		Emitter e;
		
		objects								= MainCanvas.loadObjects( dis, level, terrain, new Vec2( terrain.frameSize.x, terrain.frameSize.y ), aa );
		
		( ( MainCanvas )GameEngine.instance ).setProgress( 26 );
		if ( null != objects )
		{
			
			// Here the rounding uses two tiles. View 176 with 16-pixel tiles gives 12 columns and
			// cellColumns 6. The emitter is four grids tall.
			int numW	= GameEngine.viewWidth /  ( terrain.frameSize.x );
			numW		= ( ( ( GameEngine.viewWidth % ( terrain.frameSize.x * 2 ) ) == 0 ) ? numW : numW + 1 );
			final int cellColumns	= ( ( numW / 2 ) + ( ( numW % 2 == 0 ) ? 0 : 1 ) );
			e = new Emitter( new Vec2( numW * terrain.frameSize.x, ( terrain.frameSize.y ) * objects[ 0 ].gridSize.y * 4 ),
				new Vec2( cellColumns, 4 ), new Vec2( 0, ( ( TileBody )objects[ 0 ] ).offset.y ), 0,
				25 );
			
			( ( TileBody )objects[ 0 ] ).offset.y		= 0;
			e.sources.add( objects[ 0 ].drawable );
			e.prerender();
			aa[ 0 ].tileLayers.add( e.output );
		}
		( ( MainCanvas )GameEngine.instance ).setProgress( 30 );
		
		objects								= MainCanvas.loadObjects( dis, level, terrain, new Vec2( terrain.frameSize.x, terrain.frameSize.y ), aa );
		
		( ( MainCanvas )GameEngine.instance ).setProgress( 50 );
        
		objects								= MainCanvas.loadObjects( dis, level, terrain, new Vec2( terrain.frameSize.x, terrain.frameSize.y ), aa );
        
		( ( MainCanvas )GameEngine.instance ).setProgress( 60 );
        
		objects								= MainCanvas.loadObjects( dis, level, terrain, new Vec2( terrain.frameSize.x, terrain.frameSize.y ), aa );
        
		( ( MainCanvas )GameEngine.instance ).setProgress( 65 );
		
		objects								= MainCanvas.loadObjects( dis, level, terrain, new Vec2( terrain.frameSize.x, terrain.frameSize.y ), aa );
		
		( ( MainCanvas )GameEngine.instance ).setProgress( 70 );
		objects								= MainCanvas.loadObjects( dis, level, terrain, new Vec2( terrain.frameSize.x, terrain.frameSize.y ), aa );
        
		( ( MainCanvas )GameEngine.instance ).setProgress( 80 ); 
		if ( level >= 1 )
		{
			
			objects							= MainCanvas.loadObjects( dis, level, terrain, new Vec2( terrain.frameSize.x, terrain.frameSize.y ), aa );
			( ( MainCanvas )GameEngine.instance ).setProgress( 81 );
			
			objects							= MainCanvas.loadObjects( dis, level, terrain, new Vec2( terrain.frameSize.x, terrain.frameSize.y ), aa );
			( ( MainCanvas )GameEngine.instance ).setProgress( 82 );
			if ( level >= 2 )
			{
				
				objects						= MainCanvas.loadObjects( dis, level, terrain, new Vec2( terrain.frameSize.x, terrain.frameSize.y ), aa );
				( ( MainCanvas )GameEngine.instance ).setProgress( 83 );
				
				objects						= MainCanvas.loadObjects( dis, level, terrain, new Vec2( terrain.frameSize.x, terrain.frameSize.y ), aa );
				( ( MainCanvas )GameEngine.instance ).setProgress( 84 );
			}
		}
		
		( ( MainCanvas )GameEngine.instance ).setProgress( 85 );
		objects								= null;
		dis.close();
		
		( ( MainCanvas )GameEngine.instance ).setProgress( 86 );
		if ( null != MainCanvas.usedTiles )
		{
			terrain.releaseUnused( usedTiles );
			MainCanvas.usedTiles = null;
		}
		( ( MainCanvas )GameEngine.instance ).setProgress( 85 );
		( ( MainCanvas )GameEngine.instance ).setProgress( 87 );
		
		// Actors 1 and 0 are added with second argument 0, then 4, 3 and the player with 1, as in
		// the city loader.
		GameEngine.addLayer( aa[ 1 ], 0 );
		GameEngine.addLayer( aa[ 0 ], 0 );
		
		GameEngine.addLayer( aa[ 4 ], 1 );
		GameEngine.addLayer( aa[ 3 ], 1 );
		GameEngine.addLayer( MainCanvas.player, 1 );
		
		final Submarine s			= ( Submarine )GameEngine.avatar;
		s.reset( false );
		
		GameEngine.avatar.position.set( GameEngine.avatar.size.x, 25 );
		GameEngine.avatar.speed.set( 4, 4 );
		
		GameEngine.addObject( GameEngine.avatar, 0 );
		
		( ( MainCanvas )GameEngine.instance ).setProgress( 85 );
		
		// The "/y" tiles come from a different packed image than on the reef but use the same
		// frame sequence.
		final TileSet ti = new TileSet( Gfx.loadPackedImage( "/4", 10 ), 3, 1, 0 );
		ti.setSequence( frameOrder );
		GameEngine.registerTiles( "/y", ti );
		
		( ( MainCanvas )GameEngine.instance ).setProgress( 90 );
		
		GameEngine.registerImage( "/u",	Gfx.loadPackedImage( "/4", 8 ) );
		( ( MainCanvas )GameEngine.instance ).setProgress( 91 );
		
		if ( level == 0 )
		{
			GameEngine.registerImage( "/c",	Gfx.loadPackedImage( "/4", 1 ) );
			GameEngine.registerImage( "/w",	Gfx.loadPackedImage( "/4", 9 ) );
		}
        
		if ( level == 1 )
		{
			GameEngine.registerImage( "/t",	Gfx.loadPackedImage( "/4", 7 ) );
			GameEngine.registerImage( "/k",	Gfx.loadPackedImage( "/4", 3 ) );
		}
		
		( ( MainCanvas )GameEngine.instance ).setProgress( 92 );
		if ( level == 2 )
		{
			GameEngine.registerImage( "/w",	Gfx.loadPackedImage( "/4", 9 ) );
			GameEngine.registerImage( "/k",	Gfx.loadPackedImage( "/4", 3 ) );
		}
		
		( ( MainCanvas )GameEngine.instance ).setProgress( 93 );
		GameEngine.registerImage( "/a",	Gfx.loadPackedImage( "/4", 0 ) );
	}
}
