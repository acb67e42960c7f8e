/*
 * Shows a remote shared screen in an AWT component and forwards local key, mouse and focus input
 * to an AppShareController. A ViewerEventAdapter registered with the controller writes the overlay
 * image source, offsets and sharing state through the package-level static accessors. It also
 * draws incoming regions into an offscreen image sized to the remote screen. paint copies that
 * buffer to the screen, either 1:1 or scaled to fit, then draws the overlay image and a text
 * label. Mouse adapters pass events through scaleEvent, which maps them back to remote pixels
 * using the scale factors last computed by paint.
 */
package com.pelrara.sametime.appshare.channel;

import com.pelrara.sametime.diagnostics.Diagnostic;
import com.pelrara.sametime.core.util.StaticProps;
import com.pelrara.sametime.gdk.event.SizeableEvent;
import com.pelrara.sametime.gdk.RenderingComponent;
import com.rallarex.ResourceResolver;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.image.MemoryImageSource;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public class AppShareViewer extends RenderingComponent implements FocusListener, KeyListener  {

	private static Diagnostic viewerLog = null;
	private static Diagnostic debugLog = null;

	/**
	 * Reflection handles for the keyboard adapter loaded in the constructor when
	 * StaticProps.m_bAIXOS or m_bSunOS is set; invokeArgs holds just this viewer, and both methods
	 * are null if loading failed.
	 */
	private String keyboardAdapterName;
	private Object[] invokeArgs;
	private Method removeKeyMethod;
	private Method addKeyMethod;
	private Object keyAdapter;//STKeyboardFocusBugAdapter
	/**
	 * Changed only under the m_bAIXOS or m_bSunOS flags, by focus events and by enableKeyAdapter
	 * and disableKeyAdapter; dispatchKeyEvent reads it to decide whether to handle key events
	 * itself.
	 */
	private boolean focusOwner;
	/**
	 * Static, so once any viewer's constructor completes the reflective focus setup, every viewer
	 * defers isFocusTraversable to the superclass.
	 */
	static private boolean traversalSupported = false;



	private AppShareController inputHandler = null;
	private ViewerEventAdapter eventHandler = null;
	/**
	 * The offscreen buffer is always the remote size; it is built lazily by
	 * createOffscreenGraphics and discarded when the remote size changes.
	 */
	private Image offscreenImage = null;
	private Graphics offscreenGraphics = null;
	/**
	 * Tells the next paint to clear the whole component once, after a size or rendering mode
	 * change.
	 */
	private boolean needsRepaint = false;
	private Dimension remoteSize = null;


	/**
	 * Written by computeScale on every paint and equal to each other afterwards; they stay zero
	 * until the first paint.
	 */
	private float scaleX = 0;
	private float scaleY = 0;
	/**
	 * Rendering mode 2 scales the remote screen to fit; paint and frameHidden treat mode 1 as
	 * unscaled drawing.
	 */
	private static final int SCALED_MODE = 2;

	/**
	 * renderedImage is created lazily from imageSource in paint and reused until
	 * ViewerEventAdapter flushes it on a source change.
	 */
	private Image renderedImage = null;
	private MemoryImageSource imageSource = null;
	/**
	 * A nonzero sharingState, set from the frame data length, enables drawing of the overlay
	 * image.
	 */
	private int status = 0;
	private int sharingState = 0;
	private int offsetX = 0, offsetY = 0;
	private String overlayText = "";
	static {
		viewerLog	= Diagnostic.getDiagnostic( "AppShareViewer1" );
		debugLog	= Diagnostic.getDiagnostic( "AppShareViewer2" );
		debugLog.setEnabledIfUnfiltered( false );
	}
	/**
	 * Package-level static accessors that let the adapter classes read and write this viewer's
	 * private state; each setter returns the value it stored.
	 */
	static int setOffsetY( AppShareViewer ass, int iY )
		{return ass.offsetY = iY;}
	static int setOffsetX( AppShareViewer ass, int iX )
		{return ass.offsetX = iX;}
	static int setSharingState( AppShareViewer ass, int iS )
		{return ass.sharingState = iS;}
	static Image setRenderedImage( AppShareViewer ass, Image theI )
		{return ass.renderedImage = theI;}
	static Image getRenderedImage( AppShareViewer ass )
		{return ass.renderedImage;}
	static MemoryImageSource setImageSource( AppShareViewer ass, MemoryImageSource theI )
		{return ass.imageSource = theI;}
	static MemoryImageSource getImageSource( AppShareViewer ass )
		{return ass.imageSource;}
	static float getScaleY( AppShareViewer ass )
		{return ass.scaleY;}
	static float getScaleX( AppShareViewer ass )
		{return ass.scaleX;}
	static Diagnostic getViewerLog(  )
		{return viewerLog;}
	/**
	 * Creates the buffer on demand, so it returns null while the remote size has a zero side or no
	 * image can be created.
	 */
	static Graphics getOffscreenGraphics( AppShareViewer avs )
		{return avs.createOffscreenGraphics();}
	static AppShareController getInputHandler( AppShareViewer avs )
		{return avs.inputHandler;}
	/**
	 * In scaled mode the same event object is modified in place and returned.
	 */
	static MouseEvent translateEvent( AppShareViewer avs, MouseEvent agi )
		{return avs.scaleEvent( agi );}


	/**
	 * Nothing in this class sets it false, so the overlay is drawn whenever sharing is active.
	 */
	private boolean showLabel = true;

	/**
	 * A null text suppresses only the label string, because paint checks for null before drawing
	 * it.
	 */
	public void setOverlayText( String text ) {
		overlayText = text;
		repaint();
	}

	public boolean isFocusTraversable() {
		boolean traversable = false; 
		if( traversalSupported )
			traversable = super.isFocusTraversable();
		return( traversable);
	}

	/**
	 * Returns a copy, so callers cannot resize the Dimension that setRemoteSize updates in place.
	 */
	public Dimension getRemoteSize() {
		Dimension dcpv = null;
		dcpv = new Dimension( remoteSize );
		return dcpv;	
	}


	/**
	 * Flushes both images, disposes the buffer's graphics and detaches this viewer from the
	 * controller; eventHandler is removed before it is cleared, so the controller no longer calls
	 * back.
	 */
	public synchronized void releaseResources() {
		if( renderedImage!=null ){
			renderedImage.flush();
			renderedImage = null;
		}
		if( null != offscreenImage ) {
			offscreenImage.flush();
			offscreenImage = null;
		}
		if( offscreenGraphics != null ) {
			offscreenGraphics.dispose();
			offscreenGraphics = null;
		}
		removeFocusListener( this );
		removeKeyListener( this );
		if( null != inputHandler ) {
			inputHandler.removeListener( eventHandler );
			eventHandler = null;
		}
	}

	/**
	 * Acts only on a real change: it resizes remoteSize in place and drops the buffer so it is
	 * rebuilt at the new size on the next draw. It then forces a full clear and fires a
	 * SizeableEvent with code 1; setRenderingMode fires code 2.
	 */
	protected synchronized void setRemoteSize( Dimension newSize ) {
		if( !remoteSize.equals( newSize ) ) {
			remoteSize.setSize( newSize );
			if( null != offscreenImage ){
				offscreenImage.flush();
				offscreenImage=null;
			}
			if( offscreenGraphics != null ) {
				offscreenGraphics.dispose();
				offscreenGraphics=null;
			}
			needsRepaint = true;
			repaint();
			fireSizeableEvent( new SizeableEvent( 1, this ));
		}
	}


	/**
	 * The controller is activated only once the component has a peer.
	 */
	public void addNotify() {
		super.addNotify();
		inputHandler.setActive( true );
	}

	public void focusLost( FocusEvent fe ) {
		if ((StaticProps.m_bAIXOS || StaticProps.m_bSunOS)) {
			focusOwner = false;
		}
		// Modifier keys are resent on every focus loss, whatever the platform flags.
		inputHandler.resendModifierKeys();
	}

	public void focusGained( FocusEvent fe ) {
		if ((StaticProps.m_bAIXOS || StaticProps.m_bSunOS)) { 
			focusOwner = true;
		}
	}

	/**
	 * Under the platform flags, isFocusOwner is called reflectively. If it reports false, or the
	 * lookup fails and leaves FALSE, while focusOwner is true, the event goes to the matching key
	 * handler and true is returned. For example, a KEY_PRESSED event in that state reaches
	 * keyPressed. In every other case the method returns false and does nothing.
	 */
	public boolean dispatchKeyEvent( KeyEvent ge ){
		boolean dop = false;
	    if ( (StaticProps.m_bAIXOS || StaticProps.m_bSunOS) ) {
			Object boo = Boolean.FALSE;
	 	    try {
		  		final Method m1 = ResourceResolver.findMethod(this.getClass(), "isFocusOwner", null);
		  		boo = m1.invoke(this, null);
	 	    } catch (Exception e) {
	 	    	viewerLog.debug("This VM is not 1.4 or greater.");
	 	    }
			if (boo.equals(Boolean.FALSE) && focusOwner) {	
				switch (ge.getID()) {
					case KeyEvent.KEY_PRESSED:
						keyPressed(ge);
						break;
					case KeyEvent.KEY_RELEASED:
						keyReleased(ge);
						break;
					case KeyEvent.KEY_TYPED:
						keyTyped(ge);
						break;
					default:
						break;
				}
				dop = true;
			}
	    }
		return dop;
	}

	/**
	 * Exceptions are swallowed; focusOwner is cleared only after the remove call succeeds.
	 */
	protected void disableKeyAdapter() {
		if ((StaticProps.m_bAIXOS || StaticProps.m_bSunOS)) {
			try {
				if (removeKeyMethod != null) {
					removeKeyMethod.invoke(keyAdapter, invokeArgs);
					focusOwner = false;
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * focusOwner becomes true only if the add call succeeds, and false if it throws.
	 */
	protected void enableKeyAdapter() {
		if ((StaticProps.m_bAIXOS || StaticProps.m_bSunOS)) {
			try {
				if (addKeyMethod != null) {
					addKeyMethod.invoke(keyAdapter, invokeArgs);
					focusOwner = true;
				}
			} catch (Exception e) {
				focusOwner = false;
			}
		}
	}

	/**
	 * Each key handler forwards to the controller and then consumes the event, so later listeners
	 * see it as already handled.
	 */
	public void keyPressed( KeyEvent ke ) {
		inputHandler.keyPressed( ke );
		ke.consume();
	}

	public void keyReleased( KeyEvent ke ) {
		inputHandler.keyReleased(ke);
		ke.consume();
	}

	public void keyTyped(KeyEvent arg0) {
		inputHandler.keyTyped(arg0);
		arg0.consume();
	}

	/**
	 * Calls paint directly and skips AWT's default background clear; paint clears only the areas
	 * it needs.
	 */
	public void update(Graphics gi) {paint(gi);}
	
	private Graphics createOffscreenGraphics() {
		// Returns null when the remote width or height is zero, or when createImage returns null
		// because the component is not yet displayable.
		if( offscreenGraphics==null && 0!=remoteSize.width && 0!=remoteSize.height ) {
			offscreenImage = this.createImage( remoteSize.width, remoteSize.height );
			if( offscreenImage != null ) {
				offscreenGraphics = offscreenImage.getGraphics();
			}
		}
		return offscreenGraphics;
	}
	public synchronized void paint( Graphics gi ) {
		Image	offImage = null;
		Dimension scale = null;
		Dimension aSize = getSize();
		// Scale factors are recomputed on every paint from the current component size; scaleEvent
		// and frameHidden read them afterwards.
		scale = computeScale( aSize );

		offImage = getOffscreenImage();

		// The whole area is cleared when there is no buffer yet or after a size or mode change.
		if( ( null==offImage ) || ( true==needsRepaint ) ) {
			gi.clearRect( 0,0, aSize.width, aSize.height );
			needsRepaint = false;
		}

		int w = 0;
		int h = 0;
		if( null!=offImage ) {
			if(getRenderingMode() == 1){
				gi.drawImage(offImage, 0, 0, null);
				w = offImage.getWidth(null);
				h = offImage.getHeight(null);
			} else {
				gi.drawImage(offImage, 0, 0, scale.width, scale.height, null);
				w = scale.width;
				h = scale.height;
			}
			// Clears the strips to the right of and below the drawn image, so pixels from an
			// earlier, larger image do not remain.
			if( w < aSize.width )
				gi.clearRect( w, 0, aSize.width - w, aSize.height );
			if( h < aSize.height )    
				gi.clearRect( 0, h, aSize.width, aSize.height - h );
		}
	    // The overlay image is created once from imageSource and reused until the adapter flushes
	    // it.
	    if( 0!=sharingState && null != imageSource ){
			if(renderedImage==null)
				renderedImage = this.createImage( imageSource );
			if( true==showLabel ) {
				int x = 0;
				int y=0;
				if(getRenderingMode() == 1){
					// In unscaled mode the label sits at the overlay's bottom-right corner: an
					// offset of (10,20) with a 30x15 image puts the text at (40,35).
					gi.setClip( 0,0, remoteSize.width,remoteSize.height );
					x = offsetX + renderedImage.getWidth( null );
					y = offsetY + renderedImage.getHeight( null );
					gi.drawImage(renderedImage, offsetX ,offsetY, null);
				} else {
					// In scaled mode the same corner is scaled: with a scale of 0.5, (10,20) and
					// 30x15 give (20,17) after truncation.
					x = (int)((offsetX * scaleX)+(renderedImage.getWidth( null ) * scaleX));
					y = (int)((offsetY * scaleY)+(renderedImage.getHeight( null ) * scaleY)) ;
					gi.drawImage(renderedImage,(int)(offsetX * scaleX) ,(int)(offsetY * scaleY), (int)(renderedImage.getWidth( null ) * scaleX), (int)(renderedImage.getHeight( null )* scaleY), null);
				}
				if( null != overlayText) { // put text in white, then black (drop shadow)
					gi.setColor( Color.white );
					gi.drawString( overlayText, x, y );
					gi.setColor( Color.black );
					gi.drawString( overlayText, x + 1, y + 1 );
				}
			}
	    }
	}

	private Image getOffscreenImage() {
		return offscreenImage;
	}

	private Dimension computeScale( Dimension spec ) {
	// one scale factor for both axes, so the remote aspect ratio is kept
		Dimension prev = new Dimension();
		scaleX = (float)(spec.width - 1) / remoteSize.width;
		scaleY = (float)(spec.height - 1) / remoteSize.height;
		if  (scaleX < scaleY)
			scaleY = scaleX;
		else
			scaleX = scaleY;
		prev.width = (int) (scaleX * remoteSize.width);
		prev.height = (int) (scaleY * remoteSize.height);

		return prev; 
	}

	 /**
	  * Scaled mode takes the superclass size; otherwise the remote size is used, unless both its
	  * sides are zero.
	  */
	 public Dimension getPreferredSize() {
			Dimension defSize = null;
			if(getRenderingMode() == AppShareViewer.SCALED_MODE){
				defSize = super.getPreferredSize();
			} else {
				if( 0==remoteSize.width && 0==remoteSize.height )
					defSize = super.getPreferredSize();
				else
					defSize = new Dimension( remoteSize );
			}
			return defSize;
	 }

	/**
	 * Forces a full clear and tells size listeners about the change before repainting.
	 */
	public void setRenderingMode( int newMode ) {
		super.setRenderingMode( newMode );
		needsRepaint = true;
		fireSizeableEvent( new SizeableEvent( 2, this ) );
		repaint();
	}

	/**
	 * Dividing by the scale maps view pixels to remote pixels. At scale 0.5, a click at (100,40)
	 * becomes (200,80), applied through translatePoint by (100,40). Unscaled events pass through
	 * unchanged.
	 */
	private MouseEvent scaleEvent( MouseEvent me ) {
		int x = 0, y = 0;
		if(getRenderingMode() == AppShareViewer.SCALED_MODE){
			x = (int) (me.getX() / scaleX);
			y = (int) (me.getY() / scaleY);
			debugLog.detail("SFX: "+scaleX+" SFY: "+scaleY+" MX: "+me.getX()+" MY: "+me.getY()+" MSX: "+x+" MSY: "+y);
			me.translatePoint(x - me.getX(),y - me.getY());
			debugLog.detail("TMX: "+me.getX()+" TMY: "+me.getY() );
		}
		return me;
	}


	public AppShareViewer(AppShareController ash) {
		// remoteSize must exist before any listener fires, because setRemoteSize and paint read it
		// without null checks.
		remoteSize = new Dimension( 0, 0 );
		inputHandler = ash;
		eventHandler = new ViewerEventAdapter( this, this );
		inputHandler.addListener( eventHandler );
		addKeyListener( this );
		addMouseListener( new ViewerMouseAdapter( this ));
		addMouseMotionListener( new ViewerMouseMotionAdapter( this ));
		addFocusListener( this );
		setCursor( Cursor.getPredefinedCursor( Cursor.DEFAULT_CURSOR ));
 
 	    try {
			// Java 1.4 only
			Class[] paramTypes = new Class[1];
			// Focus traversal keys are disabled first, so Tab reaches the key listeners.
			// traversalSupported is set only if both reflective calls succeed.
			paramTypes[0] = boolean.class;
			Object[] params = new Object[1];
			params[0] = Boolean.FALSE;
			Method m1 = ResourceResolver.findMethod(this.getClass(), "setFocusTraversalKeysEnabled", paramTypes);
			m1.invoke(this, params);
			params[0] = Boolean.TRUE;
			m1 = ResourceResolver.findMethod(this.getClass(), "setFocusable", paramTypes);
			m1.invoke(this, params);
			traversalSupported = true;
		} catch (Exception e) {
			debugLog.debug("This VM is not 1.4 or greater.");
		}

	    // The keyboard adapter is loaded by class name and built with its first public constructor
	    // and no arguments; any failure leaves both methods null, so enableKeyAdapter and
	    // disableKeyAdapter do nothing.
	    if ( (StaticProps.m_bAIXOS || StaticProps.m_bSunOS) ) {
			keyboardAdapterName = "com.pelrara.sametime.util.STKeyboardFocusBugAdapter";
			try {
				Class k = ResourceResolver.findClass(keyboardAdapterName);
				Class objectClass = Class.forName("java.lang.Object");
	     		Constructor[] constructors = k.getConstructors();
				keyAdapter = constructors[0].newInstance(new Object[]{});
				Class[] addParams = new Class[1];
				addParams[0] = objectClass;
				addKeyMethod = ResourceResolver.findMethod(k, "addKeyEventListener", addParams);
				removeKeyMethod = ResourceResolver.findMethod(k, "removeKeyEventListener", addParams);
				invokeArgs = new Object[1];
				invokeArgs[0] = this;
			} catch (Exception e) {
				addKeyMethod = removeKeyMethod = null;
			}
	    }

	}


}
