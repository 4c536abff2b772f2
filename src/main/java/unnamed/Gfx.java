package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Drawing, resource, sound and record helpers. A packed resource file holds numbered entries one
 * after the other, each an int length and that many bytes.
 */
public final class Gfx
{
	/** The text font: every character takes a cell of charSize. */
	public static final Gfx font		= new Gfx();
	
	public static Player players[]		= new Player[ 8 ];
	public static int soundLevel		= 1;
	
	// the looping player that is playing now; a new one stops it
	private static Player music			= null;
	private static final Font face		= Font.getFont( Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL );
	private static final int transforms[] = { Sprite.TRANS_NONE, Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_ROT180 };
	
	public final Vec2 charSize			= new Vec2( 8, 8 );
	
	/**
	 * The game's transform codes: bit 0 mirrors left to right, bit 1 top to bottom.
	 */
	public static int transform( final int t )
	{
		return Gfx.transforms[ t & 3 ];
	}
	
	public static void drawText( Graphics g, final char text[], int x, int y, final int anchor )
	{
		final Vec2 cell = Gfx.font.charSize;
		x = Gfx.align( x, text.length * cell.x, anchor, Graphics.HCENTER, Graphics.RIGHT );
		y = Gfx.align( y, cell.y, anchor, Graphics.VCENTER, Graphics.BOTTOM );
		
		g.setFont( Gfx.face );
		for ( int i = 0; i < text.length; i++ )
		{
			g.drawChar( text[ i ], x + ( i * cell.x ) + ( cell.x / 2 ), y + cell.y, Graphics.BASELINE | Graphics.HCENTER );
		}
	}
	
	/**
	 * Where something of the given size starts along one axis when anchored at pos: back half its
	 * size for the centre anchor, all of it for the far one.
	 */
	private static int align( final int pos, final int size, final int anchor, final int centre, final int far )
	{
		if ( 0 != ( anchor & centre ) )
		{
			return pos - ( size / 2 );
		}
		
		return ( 0 != ( anchor & far ) ) ? pos - size : pos;
	}
	
	public static Image loadImage( final String path ) throws IOException
	{
		return Image.createImage( path );
	}
	
	public static byte[] loadPackedData( final String file, final int index ) throws IOException
	{
		final DataInputStream dis = new DataInputStream( Gfx.class.getResourceAsStream( file ) );
		
		try
		{
			for ( int i = 0; i < index; i++ )
			{
				dis.skipBytes( dis.readInt() );
			}
			
			final byte data[] = new byte[ dis.readInt() ];
			dis.readFully( data );
			return data;
		}
		finally
		{
			dis.close();
		}
	}
	
	public static Image loadPackedImage( final String file, final int index ) throws IOException
	{
		final byte data[] = Gfx.loadPackedData( file, index );
		
		return Image.createImage( data, 0, data.length );
	}
	
	public static void drawBitmap( Graphics g, final Bitmap b, final int x, final int y, final int anchor, final int transform )
	{
		g.drawRegion( b.image, 0, 0, b.image.getWidth(), b.image.getHeight(), Gfx.transform( transform ), x, y, anchor );
	}
	
	public static void drawSprite( Graphics g, final Sprite s, final int x, final int y, final int anchor, final int transform )
	{
		s.setTransform( Gfx.transform( transform ) );
		s.setPosition( Gfx.align( x, s.getWidth(), anchor, Graphics.HCENTER, Graphics.RIGHT ), Gfx.align( y, s.getHeight(), anchor, Graphics.VCENTER, Graphics.BOTTOM ) );
		s.paint( g );
	}
	
	public static void setColor( Graphics g, final int argb )
	{
		g.setColor( argb & 0xFFFFFF );
	}
	
	/**
	 * Fixed point with 16 fraction bits: toFixed( 1, 5 ) is 1.05.
	 */
	public static int toFixed( final int whole, final int hundredths )
	{
		return ( whole << 16 ) + ( ( hundredths << 16 ) / 100 );
	}
	
	public static int intToFixed( final int n )
	{
		return n << 16;
	}
	
	/**
	 * Plays a MIDI tune on player 0 in place of the music that plays now.
	 */
	public static void playMusic( final byte midi[], final boolean loop ) throws Exception
	{
		Gfx.players[ 0 ] = Manager.createPlayer( new ByteArrayInputStream( midi ), "audio/midi" );
		Gfx.players[ 0 ].prefetch();
		Gfx.startPlayer( Gfx.players[ 0 ], loop );
	}
	
	/**
	 * Starts a player from its beginning. A looping player is music and stops the music before it;
	 * the others are sound effects. Nothing plays while the sound is OFF.
	 */
	public static void startPlayer( final Player p, final boolean loop )
	{
		if ( null == p )
		{
			return;
		}
		
		try
		{
			if ( loop )
			{
				if ( null != Gfx.music && p != Gfx.music )
				{
					Gfx.music.stop();
				}
				Gfx.music = p;
			}
			
			p.stop();
			p.setLoopCount( loop ? -1 : 1 );
			p.setMediaTime( 0 );
			Gfx.setVolume( p );
			if ( Gfx.soundLevel > 0 )
			{
				p.start();
			}
		}
		catch ( Exception e ) {}
	}
	
	/**
	 * 0 OFF, 1 LOW, 2 HIGH.
	 */
	public static void setSoundLevel( final int level )
	{
		Gfx.soundLevel = level;
		
		for ( int i = 0; i < Gfx.players.length; i++ )
		{
			Gfx.setVolume( Gfx.players[ i ] );
		}
		
		try
		{
			if ( null != Gfx.music )
			{
				if ( 0 == level )
				{
					Gfx.music.stop();
				}
				else
				{
					Gfx.music.start();
				}
			}
		}
		catch ( Exception e ) {}
	}
	
	private static void setVolume( final Player p )
	{
		if ( null != p )
		{
			final VolumeControl volume = ( VolumeControl )p.getControl( "VolumeControl" );
			if ( null != volume )
			{
				volume.setLevel( Gfx.soundLevel * 50 );
			}
		}
	}
	
	/**
	 * Reads a record store written by writeRecord into names and values; a missing store leaves
	 * them as they are.
	 */
	public static void readRecord( final String store, final String names[], final int values[] )
	{
		try
		{
			final RecordStore rs = RecordStore.openRecordStore( store, false );
			try
			{
				final DataInputStream dis = new DataInputStream( new ByteArrayInputStream( rs.getRecord( 1 ) ) );
				for ( int i = 0; i < names.length; i++ )
				{
					names[ i ]	= dis.readUTF();
					values[ i ]	= dis.readInt();
				}
			}
			finally
			{
				rs.closeRecordStore();
			}
		}
		catch ( Exception e ) {}
	}
	
	public static void writeRecord( final String store, final String names[], final int values[] )
	{
		try
		{
			final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			final DataOutputStream dos = new DataOutputStream( bytes );
			for ( int i = 0; i < names.length; i++ )
			{
				dos.writeUTF( names[ i ] );
				dos.writeInt( values[ i ] );
			}
			final byte data[] = bytes.toByteArray();
			
			final RecordStore rs = RecordStore.openRecordStore( store, true );
			if ( 0 == rs.getNumRecords() )
			{
				rs.addRecord( data, 0, data.length );
			}
			else
			{
				rs.setRecord( 1, data, 0, data.length );
			}
			rs.closeRecordStore();
		}
		catch ( Exception e ) {}
	}
	
	public static void cleanUp()
	{
		System.gc();
	}
}
