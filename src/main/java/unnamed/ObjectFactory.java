package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Makes the objects that level markers call for. Codes: 1 an ammo pickup, 2 a power pickup, 3 a
 * diver, 4 and on the enemies drawn with the level's registered pictures, in the order of
 * PICTURES. A code whose picture the level has not registered makes nothing.
 */
public final class ObjectFactory
{
	private static final String PICTURES[] = { "/a", "/c", "/g", "/k", "/l", "/m", "/mm", "/p", "/t", "/u", "/w", "/y" };
	// per picture: speed along x, speed along y, health, score
	private static final int ENEMIES[] = {
		-1, 0, 20, 150,
		-1, 0, 10, 100,
		-2, 1, 10, 100,
		-3, 0, 10, 150,
		-1, 1, 10, 100,
		-2, 0, 20, 200,
		0, 1, 20, 150,
		-3, 1, 10, 150,
		-1, 0, 20, 200,
		0, 0, 10, 50,
		-1, 1, 20, 250,
		-2, 0, 10, 100 };
	
	private static final Hashtable tiles = new Hashtable();
	
	/**
	 * Takes the level's registered pictures as tile sets, a picture cut into square frames.
	 */
	public static void preload()
	{
		for ( Enumeration e = GameEngine.images.keys(); e.hasMoreElements(); )
		{
			final Object name	= e.nextElement();
			final Object art	= GameEngine.images.get( name );
			if ( art instanceof Image )
			{
				final Image image = ( Image )art;
				ObjectFactory.tiles.put( name, new TileSet( image, Math.max( 1, image.getWidth() / image.getHeight() ), 1, 0 ) );
			}
			else
			{
				ObjectFactory.tiles.put( name, art );
			}
		}
	}
	
	public static void clear()
	{
		ObjectFactory.tiles.clear();
	}
	
	public static GameObject create( final int code, final Vec2 p )
	{
		GameObject o = null;
		
		if ( 1 == code || 2 == code )
		{
			o			= new GameObject();
			o.kind		= 3;
			o.value		= code;
			o.color		= ( ( 1 == code ) ? 0xFFFFCC00 : 0xFF33FF66 );
			o.size.set( 10, 10 );
			o.speed.set( -1, 0 );
		}
		else if ( 3 == code )
		{
			o = new Diver();
		}
		else if ( code >= 4 && code < 4 + ObjectFactory.PICTURES.length && null != ObjectFactory.tiles.get( ObjectFactory.PICTURES[ code - 4 ] ) )
		{
			final int i	= 4 * ( code - 4 );
			o			= new GameObject();
			o.kind		= 2;
			o.setTileSet( ( TileSet )ObjectFactory.tiles.get( ObjectFactory.PICTURES[ code - 4 ] ) );
			o.speed.set( ObjectFactory.ENEMIES[ i ], ObjectFactory.ENEMIES[ i + 1 ] );
			o.health	= ObjectFactory.ENEMIES[ i + 2 ];
			o.value		= ObjectFactory.ENEMIES[ i + 3 ];
		}
		else
		{
			return null;
		}
		
		o.position.setTo( p );
		return o;
	}
}
