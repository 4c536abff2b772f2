package unnamed;

/**
 * A point or a size in whole pixels, with the bounds tests that collisions use.
 */
public class Vec2
{
	public static final Vec2 boundsMin	= new Vec2( 0, 0 );
	public static final Vec2 boundsMax	= new Vec2( 0, 0 );
	
	public int x;
	public int y;
	
	public Vec2( final int x, final int y )
	{
		this.x = x;
		this.y = y;
	}
	
	public final void set( final int x, final int y )
	{
		this.x = x;
		this.y = y;
	}
	
	public final void setTo( final Vec2 v )
	{
		this.x = v.x;
		this.y = v.y;
	}
	
	/**
	 * True when p lies in the rectangle that starts at min and is extent wide and high.
	 */
	public static boolean isInside( final Vec2 p, final Vec2 min, final Vec2 extent )
	{
		return p.x >= min.x && p.x < min.x + extent.x && p.y >= min.y && p.y < min.y + extent.y;
	}
	
	/**
	 * True when the squared distance from a to b is below rSq.
	 */
	public static boolean isNear( final Vec2 a, final Vec2 b, final int rSq )
	{
		final int dx = a.x - b.x;
		final int dy = a.y - b.y;
		
		return ( dx * dx ) + ( dy * dy ) < rSq;
	}
}
