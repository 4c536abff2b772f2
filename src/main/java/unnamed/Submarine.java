package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * The player's submarine. Health runs 2, 1, 0; a hit below 0 costs a life and runs the wipe.
 */
public class Submarine extends GameObject
{
	public static int score				= 0;
	public static int lives				= 0;
	public static int ammo				= 0;
	public static int powerLevel		= 0;
	/** 0 under the player's control, -2 not. */
	public static int controlState		= 0;
	/** What took the last life, while the submarine is dying. */
	public static Object deathCause		= null;
	public static boolean toggleFire	= true;
	public static int hitRadiusSq		= 0;
	
	private boolean firing		= false;
	private int reload			= 0;
	private int hurtTicks		= 0;
	private GameObject lastHit	= null;
	
	public Submarine()
	{
		this.kind	= 0;
		this.damage	= 100;
	}
	
	/**
	 * Readies the submarine for a level; a new game also resets score, lives, ammo and power.
	 */
	public final void reset( final boolean newGame )
	{
		if ( newGame )
		{
			Submarine.score			= 0;
			Submarine.lives			= 3;
			Submarine.ammo			= 2;
			Submarine.powerLevel	= 0;
		}
		
		this.health				= 2;
		this.active				= true;
		this.firing				= false;
		this.hurtTicks			= 0;
		Submarine.deathCause	= null;
		Submarine.controlState	= 0;
	}
	
	public void update()
	{
		this.frame++;
		if ( this.hurtTicks > 0 )
		{
			this.hurtTicks--;
		}
		
		if ( null != Submarine.deathCause )
		{
			// once the wipe is over, play goes on with the next life or the game ends
			if ( 0 == MainCanvas.transitionState )
			{
				if ( Submarine.lives > 0 )
				{
					this.health				= 2;
					this.hurtTicks			= 40;
					Submarine.deathCause	= null;
				}
				else
				{
					this.active = false;
				}
			}
			return;
		}
		
		if ( 0 != Submarine.controlState )
		{
			return;
		}
		
		final int keys = GameEngine.keysHeld | GameEngine.keyStates;
		if ( 0 != ( keys & GameCanvas.LEFT_PRESSED ) )
		{
			this.position.x -= this.speed.x;
		}
		if ( 0 != ( keys & GameCanvas.RIGHT_PRESSED ) )
		{
			this.position.x += this.speed.x;
		}
		if ( 0 != ( keys & GameCanvas.UP_PRESSED ) )
		{
			this.position.y -= this.speed.y;
		}
		if ( 0 != ( keys & GameCanvas.DOWN_PRESSED ) )
		{
			this.position.y += this.speed.y;
		}
		
		// inside the view
		final int left = GameEngine.camera.position.x + ( this.size.x / 2 );
		final int right = GameEngine.camera.position.x + GameEngine.viewWidth - ( this.size.x / 2 );
		this.position.x = Math.max( left, Math.min( right, this.position.x ) );
		this.position.y = Math.max( this.size.y / 2, Math.min( GameEngine.worldSize.y - ( this.size.y / 2 ), this.position.y ) );
		
		final boolean pressed = 0 != ( GameEngine.keyStates & GameCanvas.FIRE_PRESSED );
		if ( Submarine.toggleFire )
		{
			if ( pressed )
			{
				this.firing = !this.firing;
			}
			if ( this.reload > 0 )
			{
				this.reload--;
			}
			else if ( this.firing )
			{
				this.fire();
				this.reload = 5;
			}
		}
		else if ( pressed )
		{
			this.fire();
		}
		
		if ( 0 != ( GameEngine.keyStates & GameCanvas.GAME_A_PRESSED ) && Submarine.ammo > 0 && MainCanvas.startTransition( 2 ) )
		{
			Submarine.ammo--;
		}
	}
	
	private void fire()
	{
		final GameObject shot = new GameObject();
		shot.kind	= 1;
		shot.damage	= 10 + ( 5 * Submarine.powerLevel );
		shot.color	= 0xFFFFFF55;
		shot.size.set( 6, 2 );
		shot.speed.set( 8, 0 );
		shot.position.set( this.position.x + ( this.size.x / 2 ), this.position.y );
		
		GameEngine.addObject( shot, 0 );
		Gfx.startPlayer( Gfx.players[ 2 ], false );
	}
	
	public int collideWith( final GameObject other )
	{
		final int d = super.collideWith( other );
		if ( d > 0 )
		{
			this.lastHit = other;
		}
		
		return d;
	}
	
	/**
	 * A hit costs health and shakes the view; for a while after it nothing hurts.
	 */
	public void applyDamage( final int d )
	{
		if ( this.hurtTicks > 0 || null != Submarine.deathCause )
		{
			return;
		}
		
		this.health				-= d;
		this.hurtTicks			= 30;
		MainCanvas.shakeTicks	= 20;
		
		if ( this.health < 0 )
		{
			Submarine.deathCause = ( ( null != this.lastHit ) ? this.lastHit : this );
			Submarine.lives--;
			Gfx.startPlayer( Gfx.players[ 4 ], false );
			MainCanvas.startTransition( 1 );
		}
		else
		{
			Gfx.startPlayer( Gfx.players[ 3 ], false );
		}
	}
	
	/**
	 * Hurt or dying, the submarine blinks to its second tile set.
	 */
	public void paint( Graphics g, final int x, final int y )
	{
		final TileSet normal = this.tiles;
		if ( null != this.altTiles && ( null != Submarine.deathCause || 0 != ( this.hurtTicks & 2 ) ) )
		{
			this.tiles = this.altTiles;
		}
		
		super.paint( g, x, y );
		this.tiles = normal;
	}
}
