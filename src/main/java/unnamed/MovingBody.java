package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * A grid of markers. When its layer brings a column into view, each marker in it goes once to
 * the game as a message with the marker's place in the world.
 */
public class MovingBody extends Body
{
	private final Vec2 tileSize;
	private final Vec2 offset;
	private int nextColumn = 0;
	
	public MovingBody( final DataInputStream dis, final Vec2 tileSize, final Vec2 offset ) throws IOException
	{
		this.read( dis );
		this.tileSize	= tileSize;
		this.offset		= offset;
		this.width		= this.gridSize.x * tileSize.x;
	}
	
	public void paint( Graphics g, final int x, final int y ) {}
	
	public void update( final Actor layer )
	{
		while ( this.nextColumn < this.gridSize.x && this.offset.x + ( this.nextColumn * this.tileSize.x ) - layer.position.x < GameEngine.viewWidth )
		{
			final int cx = this.nextColumn++;
			for ( int cy = 0; cy < this.gridSize.y; cy++ )
			{
				final int code = this.tileMap[ ( cy * this.gridSize.x ) + cx ];
				if ( 0 != code )
				{
					final int x = this.offset.x + ( cx * this.tileSize.x ) + ( this.tileSize.x / 2 ) - layer.position.x + GameEngine.camera.position.x;
					GameEngine.instance.handleMessage( code, new Vec2( x, this.offset.y + ( cy * this.tileSize.y ) + ( this.tileSize.y / 2 ) ) );
				}
			}
		}
	}
}
