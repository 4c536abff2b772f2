package unnamed;

import javax.microedition.lcdui.Image;

/**
 * An image of one colour, translucent where the colour's alpha says so.
 */
public class Bitmap
{
	public final Image image;
	
	public Bitmap( final int w, final int h, final int argb, final boolean alpha )
	{
		final int pixels[] = new int[ w * h ];
		for ( int i = 0; i < pixels.length; i++ )
		{
			pixels[ i ] = argb;
		}
		
		this.image = Image.createRGBImage( pixels, w, h, alpha );
	}
	
	public final int getSize()
	{
		return this.image.getWidth();
	}
}
