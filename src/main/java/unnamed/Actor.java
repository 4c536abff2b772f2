package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A scrolling layer of tile bodies (drawn) and sprite bodies (markers). A layer scrolls with the
 * camera by its fixed-point scroll rate; switched active, it runs by itself instead, its rate in
 * pixels an update, and when it has run through it switches off and posts message 128 with
 * itself. The camera is a layer too: it follows its scroll target inside the world.
 */
public class Actor
{
	public final Vec2 scrollRate	= new Vec2( 0, 0 );
	public final Vec2 position		= new Vec2( 0, 0 );
	public final Vec2 size			= new Vec2( 0, 0 );
	public final Vec2 scrollTarget	= new Vec2( 0, 0 );
	public final NodeList tileLayers	= new NodeList();
	public final NodeList spriteLayers	= new NodeList();
	
	public boolean active	= false;
	public boolean overlay	= false;
	
	private boolean visible	= true;
	private boolean fixed	= false;
	
	public final void setVisible( final boolean on )
	{
		this.visible = on;
	}
	
	/**
	 * An overlay layer is drawn over the objects and all other layers.
	 */
	public final void setOverlay( final boolean on )
	{
		this.overlay = on;
	}
	
	/**
	 * A fixed layer holds still during its run.
	 */
	public final void setFixed( final boolean on )
	{
		this.fixed = on;
	}
	
	/**
	 * Aims the camera so that p stands a third into the view, inside the world.
	 */
	public final void follow( final Vec2 p )
	{
		int x = p.x - ( this.size.x / 3 );
		if ( x > GameEngine.worldSize.x - this.size.x )
		{
			x = GameEngine.worldSize.x - this.size.x;
		}
		if ( x < 0 )
		{
			x = 0;
		}
		
		this.scrollTarget.set( x, p.y - ( this.size.y / 2 ) );
	}
	
	public final void update()
	{
		if ( this == GameEngine.camera )
		{
			this.position.setTo( this.scrollTarget );
		}
		else if ( this.active )
		{
			if ( !this.fixed )
			{
				this.position.x += this.scrollRate.x >> 16;
			}
		}
		else
		{
			this.position.set( ( GameEngine.camera.position.x * this.scrollRate.x ) >> 16, ( GameEngine.camera.position.y * this.scrollRate.y ) >> 16 );
			return;
		}
		
		int width = 0;
		for ( ListNode n = this.spriteLayers.head; null != n; n = n.next )
		{
			( ( Body )n.value ).update( this );
			width = Math.max( width, ( ( Body )n.value ).width );
		}
		
		// only a running layer has an end to reach
		if ( this.active )
		{
			for ( ListNode n = this.tileLayers.head; null != n; n = n.next )
			{
				width = Math.max( width, ( ( Body )n.value ).width );
			}
			
			if ( this.position.x >= width )
			{
				this.active = false;
				GameEngine.instance.handleMessage( 128, this );
			}
		}
	}
	
	public final void paint( Graphics g )
	{
		if ( this.visible )
		{
			for ( ListNode n = this.tileLayers.head; null != n; n = n.next )
			{
				( ( Body )n.value ).paint( g, -this.position.x, -this.position.y );
			}
		}
	}
}
