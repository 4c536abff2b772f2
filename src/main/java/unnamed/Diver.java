package unnamed;

/**
 * A diver: a tough opponent that keeps to the front part of the view, swimming up and down,
 * until the submarine's shots wear its health down. Touching it hurts the submarine. While one
 * is current, the status bar shows its health.
 */
public class Diver extends GameObject
{
	public static Diver current		= null;
	
	private static TileSet pictures	= null;
	
	public static void init()
	{
		try
		{
			Diver.pictures = new TileSet( Gfx.loadPackedImage( "/5", 6 ), 2, 1, 0 );
		}
		catch ( Exception e ) {}
	}
	
	public static void clearAll()
	{
		Diver.current = null;
	}
	
	/**
	 * A pair whose second is a diver: the submarine meets it within its hit radius, its shots
	 * where they overlap; nothing else touches it.
	 */
	public static boolean collide( final GameObject a, final GameObject b )
	{
		if ( a == GameEngine.avatar ? Vec2.isNear( a.position, b.position, Submarine.hitRadiusSq ) : ( 1 == a.kind && a.overlaps( b ) ) )
		{
			return GameObject.hit( a, b );
		}
		
		return false;
	}
	
	public Diver()
	{
		this.kind	= 4;
		this.health	= 200;
		this.value	= 2000;
		this.speed.set( -2, 1 );
		if ( null != Diver.pictures )
		{
			this.setTileSet( Diver.pictures );
		}
		
		Diver.current = this;
	}
	
	public void update()
	{
		// swims in, then keeps pace with the view two thirds of the way along it
		final int stop = GameEngine.camera.position.x + ( ( 2 * GameEngine.viewWidth ) / 3 );
		if ( this.position.x + this.speed.x < stop )
		{
			this.position.x = stop - this.speed.x;
		}
		
		super.update();
	}
	
	public int collideWith( final GameObject other )
	{
		return ( null != other && 1 == other.kind ) ? other.damage : 0;
	}
	
	public void applyDamage( final int d )
	{
		super.applyDamage( d );
		
		if ( !this.active && Diver.current == this )
		{
			Diver.current = null;
		}
	}
}
