package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Something that moves in the world; position is its centre. Kinds: 0 the submarine, 1 its
 * shots, 2 enemies, 3 pickups, 4 divers. The submarine and its shots stand against enemies and
 * divers; pickups go to the submarine.
 */
public class GameObject
{
	public final Vec2 position	= new Vec2( 0, 0 );
	public final Vec2 size		= new Vec2( 8, 8 );
	/** Pixels an update. */
	public final Vec2 speed		= new Vec2( 0, 0 );
	public int health			= 1;
	public int kind				= 0;
	public boolean active		= true;
	public TileSet tiles		= null;
	public TileSet altTiles		= null;
	/** What it does to what it hits. */
	public int damage			= 1;
	/** Score for a kill; what a pickup raises: 1 ammo, 2 power. */
	public int value			= 0;
	/** Drawn in this colour when it has no tile set. */
	public int color			= 0xFFFFFFFF;
	
	protected int frame			= 0;
	
	public final void setTileSet( final TileSet t )
	{
		this.tiles = t;
		this.size.set( t.frameSize.x, t.frameSize.y );
	}
	
	public void update()
	{
		this.position.x += this.speed.x;
		this.position.y += this.speed.y;
		
		// vertical movers turn at the top and bottom of the world
		if ( ( this.position.y < 0 && this.speed.y < 0 ) || ( this.position.y > GameEngine.worldSize.y && this.speed.y > 0 ) )
		{
			this.speed.y = -this.speed.y;
		}
		this.frame++;
		
		// out of the view means gone
		final int x = this.position.x - GameEngine.camera.position.x;
		if ( x < -this.size.x || x > GameEngine.viewWidth + this.size.x )
		{
			this.active = false;
		}
	}
	
	/**
	 * The damage this object takes from touching other; null is no contact.
	 */
	public int collideWith( final GameObject other )
	{
		if ( null == other || 3 == other.kind )
		{
			return 0;
		}
		
		if ( 3 == this.kind )
		{
			if ( other == GameEngine.avatar )
			{
				this.active = false;
				if ( 1 == this.value )
				{
					Submarine.ammo++;
				}
				else if ( Submarine.powerLevel < 3 )
				{
					Submarine.powerLevel++;
				}
				Gfx.startPlayer( Gfx.players[ 6 ], false );
			}
			return 0;
		}
		
		return ( ( this.kind < 2 ) != ( other.kind < 2 ) ) ? other.damage : 0;
	}
	
	public void applyDamage( final int d )
	{
		this.health -= d;
		
		if ( this.health <= 0 && this.active )
		{
			this.active = false;
			if ( this.kind >= 2 )
			{
				Submarine.score += this.value;
				Gfx.startPlayer( Gfx.players[ 5 ], false );
			}
		}
	}
	
	public final boolean overlaps( final GameObject o )
	{
		return Math.abs( this.position.x - o.position.x ) * 2 < this.size.x + o.size.x && Math.abs( this.position.y - o.position.y ) * 2 < this.size.y + o.size.y;
	}
	
	/**
	 * Two objects touch: each takes what the other does to it, both worked out before either is
	 * hurt.
	 */
	public static boolean hit( final GameObject a, final GameObject b )
	{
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
	
	/**
	 * Draws the object centred on x, y.
	 */
	public void paint( Graphics g, final int x, final int y )
	{
		if ( null != this.tiles )
		{
			this.tiles.drawFrame( g, x, y, this.frame / 2, Graphics.HCENTER | Graphics.VCENTER, 0 );
		}
		else
		{
			Gfx.setColor( g, this.color );
			g.fillRect( x - ( this.size.x / 2 ), y - ( this.size.y / 2 ), this.size.x, this.size.y );
		}
	}
}
