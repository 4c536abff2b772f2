package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Bakes its tile bodies once into pictures, so that a wide backdrop draws as a few images. The
 * sources repeat to fill size, which is cut into cells.x by cells.y pictures on a ground of one
 * colour. Flags: bit 0 the output repeats along the layer, bit 3 the sources' tiles are released
 * after baking.
 */
public class Emitter extends Body
{
	public final NodeList sources	= new NodeList();
	public final Body output		= this;
	
	private final Vec2 size;
	private final Vec2 cells;
	private final Vec2 offset;
	private final int color;
	private Image pictures[]		= null;
	
	public Emitter( final Vec2 size, final Vec2 cells, final Vec2 offset, final int argb, final int flags )
	{
		this.size	= size;
		this.cells	= cells;
		this.offset	= offset;
		this.color	= argb;
		this.flags	= flags;
		this.width	= size.x;
	}
	
	public final void prerender()
	{
		final int cw = this.size.x / this.cells.x;
		final int ch = this.size.y / this.cells.y;
		this.pictures = new Image[ this.cells.x * this.cells.y ];
		
		for ( int i = 0; i < this.pictures.length; i++ )
		{
			final int x0 = ( i % this.cells.x ) * cw;
			final int y0 = ( i / this.cells.x ) * ch;
			final int pixels[] = new int[ cw * ch ];
			for ( int p = 0; p < pixels.length; p++ )
			{
				pixels[ p ] = this.color;
			}
			
			for ( ListNode n = this.sources.head; null != n; n = n.next )
			{
				Emitter.bake( ( TileBody )n.value, pixels, x0, y0, cw, ch );
			}
			
			this.pictures[ i ] = Image.createRGBImage( pixels, cw, ch, true );
		}
		
		if ( 0 != ( this.flags & ( 1 << 3 ) ) )
		{
			for ( ListNode n = this.sources.head; null != n; n = n.next )
			{
				final TileBody t = ( TileBody )n.value;
				t.tileSet.releaseTiles( t.tileMap );
			}
		}
	}
	
	// draws the tiles of t, repeated, that fall in the cell at x0, y0 over its pixels
	private static void bake( final TileBody t, final int pixels[], final int x0, final int y0, final int cw, final int ch )
	{
		final Vec2 tile = t.tileSet.frameSize;
		final int rgb[] = new int[ tile.x * tile.y ];
		
		for ( int gy = y0 / tile.y; gy * tile.y < y0 + ch; gy++ )
		{
			for ( int gx = x0 / tile.x; gx * tile.x < x0 + cw; gx++ )
			{
				final int frame = t.tileMap[ ( ( gy % t.gridSize.y ) * t.gridSize.x ) + ( gx % t.gridSize.x ) ];
				if ( frame <= 0 || frame >= t.tileSet.frames.length || null == t.tileSet.frames[ frame ] )
				{
					continue;
				}
				
				t.tileSet.frames[ frame ].getRGB( rgb, 0, tile.x, 0, 0, tile.x, tile.y );
				for ( int y = 0; y < tile.y; y++ )
				{
					final int py = ( gy * tile.y ) + y - y0;
					for ( int x = 0; x < tile.x; x++ )
					{
						final int px = ( gx * tile.x ) + x - x0;
						if ( py >= 0 && py < ch && px >= 0 && px < cw && 0 != ( rgb[ ( y * tile.x ) + x ] >>> 24 ) )
						{
							pixels[ ( py * cw ) + px ] = rgb[ ( y * tile.x ) + x ];
						}
					}
				}
			}
		}
	}
	
	public void paint( Graphics g, int x, final int y )
	{
		final int cw = this.size.x / this.cells.x;
		final int ch = this.size.y / this.cells.y;
		x += this.offset.x;
		
		if ( 0 != ( this.flags & 1 ) )
		{
			x %= this.size.x;
			if ( x > 0 )
			{
				x -= this.size.x;
			}
		}
		
		do
		{
			for ( int i = 0; i < this.pictures.length; i++ )
			{
				g.drawImage( this.pictures[ i ], x + ( ( i % this.cells.x ) * cw ), y + this.offset.y + ( ( i / this.cells.x ) * ch ), Graphics.TOP | Graphics.LEFT );
			}
			x += this.size.x;
		}
		while ( 0 != ( this.flags & 1 ) && x < GameEngine.viewWidth );
	}
}
