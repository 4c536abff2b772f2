package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Equal frames cut from one picture, row by row, after a number of empty slots. Levels null the
 * frames they do not use.
 */
public class TileSet
{
	public final Image frames[];
	public final Vec2 frameSize;
	
	private int sequence[] = null;
	
	public TileSet( final Image image, final int columns, final int rows, final int first )
	{
		this.frameSize	= new Vec2( image.getWidth() / columns, image.getHeight() / rows );
		this.frames		= new Image[ first + ( columns * rows ) ];
		
		for ( int i = 0; i < columns * rows; i++ )
		{
			this.frames[ first + i ] = Image.createImage( image, ( i % columns ) * this.frameSize.x, ( i / columns ) * this.frameSize.y, this.frameSize.x, this.frameSize.y, 0 );
		}
	}
	
	/**
	 * Draws a frame; a set with a sequence takes the frame as a step of its animation. Released
	 * frames draw nothing.
	 */
	public final void drawFrame( Graphics g, final int x, final int y, int frame, final int anchor, final int transform )
	{
		frame = ( ( null == this.sequence ) ? frame % this.frames.length : this.sequence[ frame % this.sequence.length ] );
		
		if ( null != this.frames[ frame ] )
		{
			g.drawRegion( this.frames[ frame ], 0, 0, this.frameSize.x, this.frameSize.y, Gfx.transform( transform ), x, y, anchor );
		}
	}
	
	public final void setSequence( final int order[] )
	{
		this.sequence = order;
	}
	
	/**
	 * Marks the frames a tile map refers to, in a mask made on first use.
	 */
	public final boolean[] markUsed( final short tileMap[], boolean mask[] )
	{
		if ( null == mask )
		{
			mask = new boolean[ this.frames.length ];
		}
		
		for ( int i = 0; i < tileMap.length; i++ )
		{
			if ( tileMap[ i ] > 0 && tileMap[ i ] < mask.length )
			{
				mask[ tileMap[ i ] ] = true;
			}
		}
		
		return mask;
	}
	
	public final void releaseUnused( final boolean mask[] )
	{
		for ( int i = 0; i < this.frames.length; i++ )
		{
			if ( !mask[ i ] )
			{
				this.frames[ i ] = null;
			}
		}
	}
	
	public final void releaseTiles( final short tileMap[] )
	{
		for ( int i = 0; i < tileMap.length; i++ )
		{
			if ( tileMap[ i ] > 0 && tileMap[ i ] < this.frames.length )
			{
				this.frames[ tileMap[ i ] ] = null;
			}
		}
	}
}
