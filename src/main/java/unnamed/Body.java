package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * A grid read from a level file: a flag byte, two ints width and height, then width*height
 * two-byte cells.
 */
public abstract class Body
{
	public int flags				= 0;
	public final Body drawable		= this;
	public short tileMap[]			= null;
	public final Vec2 gridSize		= new Vec2( 0, 0 );
	/** Width in pixels. */
	public int width				= 0;
	
	protected final void read( final DataInputStream dis ) throws IOException
	{
		this.flags = dis.read();
		this.gridSize.set( dis.readInt(), dis.readInt() );
		
		this.tileMap = new short[ this.gridSize.x * this.gridSize.y ];
		for ( int i = 0; i < this.tileMap.length; i++ )
		{
			this.tileMap[ i ] = dis.readShort();
		}
	}
	
	/**
	 * Draws the body with its layer's origin at x, y.
	 */
	public abstract void paint( Graphics g, int x, int y );
	
	public void update( final Actor layer ) {}
}
