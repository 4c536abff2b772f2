/*
 * Reads a grid of frame numbers from a level stream and paints its cells, top-left aligned, with
 * one tile set shifted by its own offset; its pixel width is the column count times the frame
 * width.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * A grid of tiles; a cell holds a frame of the tile set, 0 for none.
 */
public class TileBody extends Body
{
	public final Vec2 offset = new Vec2( 0, 0 );
	public final TileSet tileSet;
	
	public TileBody( final DataInputStream dis, final TileSet tiles ) throws IOException
	{
		this.read( dis );
		this.tileSet	= tiles;
		this.width		= this.gridSize.x * tiles.frameSize.x;
	}
	
	public void paint( Graphics g, int x, int y )
	{
		final Vec2 tile = this.tileSet.frameSize;
		x += this.offset.x;
		y += this.offset.y;
		
		// only the columns inside the view
		final int first	= ( ( x < 0 ) ? -x / tile.x : 0 );
		// With x = -40 and 16-pixel frames in a 176-wide view, columns run from 40 / 16 = 2 up to
		// (176 + 40) / 16 + 1 = 14, capped at the grid's width.
		final int last	= Math.min( this.gridSize.x, ( ( GameEngine.viewWidth - x ) / tile.x ) + 1 );
		for ( int cx = first; cx < last; cx++ )
		{
			for ( int cy = 0; cy < this.gridSize.y; cy++ )
			{
				final int frame = this.tileMap[ ( cy * this.gridSize.x ) + cx ];
				if ( 0 != frame )
				{
					this.tileSet.drawFrame( g, x + ( cx * tile.x ), y + ( cy * tile.y ), frame, Graphics.TOP | Graphics.LEFT, 0 );
				}
			}
		}
	}
}
