/*
 * An AWT drawing surface that holds a set of whiteboard documents and their pages, shows one
 * current page, and acts as the document manager that tells listeners of changes. Records read
 * from a DataInputStream go through handleRecord to document creation, page creation, page
 * activation, page updates, or the page they name, so each handler must read its fields in order.
 * Mouse and key input is clamped and passed to the current page. The drawing settings (tool,
 * colors, font, line width, fill style) are held here and reapplied to each page that becomes
 * current. Activation requests carry integer tags from a shared sequence counter, and those tags
 * are echoed back in the activation event.
 */
package com.pelrara.sametime.whiteboard;

import com.rallarex.ResourceResolver;
import com.pelrara.sametime.diagnostics.Diagnostic;
import com.pelrara.sametime.core.util.StaticProps;
import com.pelrara.sametime.gdk.event.SizeableEvent;
import com.pelrara.sametime.gdk.RenderingComponent;
import com.pelrara.sametime.gdk.GdkDrawing;
import com.pelrara.sametime.gdk.ImageSource;
import com.pelrara.sametime.util.STResourceBundle;
import com.pelrara.sametime.util.SizedImage;
import com.pelrara.sametime.util.BaseImageResource;
import com.pelrara.sametime.util.IndexedImageFrame;
import com.pelrara.sametime.whiteboard.event.WhiteboardDocumentManagerEvent;
import com.pelrara.sametime.whiteboard.event.WhiteboardDocumentManagerListener;
import com.pelrara.sametime.whiteboard.event.WhiteboardPageListener;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.DataInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class WhiteboardPanel extends RenderingComponent
    implements FocusListener, KeyListener, MouseMotionListener, MouseListener, ResourceKeys,
               WhiteboardHost, WhiteboardDocumentManager, WhiteboardPageListener, PanelStateListener
{
	  private String keyboardAdapterClassName;
      private Object[] adapterArguments;
      private Method removeKeyListenerMethod;
      private Method addKeyListenerMethod;
      private Object keyboardAdapter;
      /**
       * Set by focus gain, a mouse click, or a successful adapter attach on mouse entry, and
       * cleared by focus loss or mouse exit. Keys are forwarded by forwardKeyEventIfNoFocus only
       * while it is true.
       */
      private boolean keyboardFocusBugActive;
      private boolean pageLocked;
	  private boolean contentLocked;
	  private int fillStyle;
	  /**
	   * Parallel to imageSources: entry i is the first image of source i, and addImage adds both
	   * together.
	   */
	  private Vector images;
	  private Vector imageSources;
	  private boolean dataPermitted;
	  /**
	   * Preferred size in rendering mode 1; it is set to the current page's dimensions when that
	   * page is sized.
	   */
	  private Dimension panelSize;
	  private WhiteboardController owner;
	  private String pageNamePrefix;
	  private String title;
	  private Vector listeners;
      private static boolean initialized;
	  private Font titleFont;
	  private boolean titleShown;
	  private Color backgroundColor;
	  private boolean enabled;
	  private byte previousTool;
	  private Image offscreenImage;
	  private int lineWidth;
	  private Font labelFont;
	  private Color strokeColor;
	  private Color fillColor;
	  private byte tool;
	  /**
	   * Source of event tags for activation requests. It is null until setPageSettings runs, and
	   * while it is null untagged requests keep tag 0.
	   */
	  private SequenceCounter pageSettings;
	  /**
	   * documents keeps insertion order and documentsById maps Integer ids to the same objects;
	   * registerDocument and clearDocuments change them together.
	   */
	  private Vector documents;
	  private Hashtable documentsById;
	  /**
	   * Set when the compatibility property is present and not disabled. The panel then registers
	   * no AWT listeners and uses SizedImage and IndexedImageFrame instead of component images and
	   * BaseImageResource.
	   */
	  private boolean compatibilityMode;
	  /**
	   * Painted in place of the current page until that page reports that it is sized.
	   */
	  private PageModel previousPage;
	  private PageModel currentPage;
      private WhiteboardDocumentImpl activeDocument = null;
	  public static final int TOOL_SELECT = 0;
	  public static final int TOOL_TEXT = 3;
	  public static final byte TOOL_ERASE = 5;
      public static String defaultDocumentName;
	  public static String defaultPageTitle;
	  private static Diagnostic log;

	static
	{
		log=null;
		defaultPageTitle=null;
		defaultDocumentName=null;
		initialized=false;

		log=Diagnostic.getDiagnostic("WBDocumentPanel1");
	}

	public FontMetrics getFontMetrics2(Font font)
	{
		// Needs the component to be displayable, because getGraphics returns null otherwise.
		return getGraphics().getFontMetrics(font);
	}

    public Image getImage(int width, int height)
	{
		if (compatibilityMode)
		{
			return new SizedImage(width, height);
		}
		else
		{
			return createImage(width, height);
		}
	}

	protected void fireDocumentManagerEvent(WhiteboardDocumentManagerEvent event)
	{
		// Delivery runs over a copy, so a listener may add or remove listeners during delivery. An
		// exception from one listener is logged and the remaining listeners still get the event.
		Enumeration enumeration = ((Vector)listeners.clone()).elements();

		while (true == enumeration.hasMoreElements())
		{
			try
			{
				event.deliver((WhiteboardDocumentManagerListener)enumeration.nextElement());
			}
			catch (Exception e)
			{
				log.error("fireDocumentManagerEvent ", e);
			}
		}
	}

	/**
	 * Replays state to one listener: a type-5 event per document followed by a type-1 event per
	 * page, then the content-lock and page-lock flags. It is synchronized on the panel, so the
	 * synchronized creation methods here cannot run during the replay.
	 */
	protected synchronized void sendStateTo(WhiteboardDocumentManagerListener listener)
	{
		Enumeration enumeration = documents.elements();

		WhiteboardDocumentImpl document = null;
		Enumeration pageElements = null;

		while (true == enumeration.hasMoreElements())
		{
			document = (WhiteboardDocumentImpl)enumeration.nextElement();
            new WhiteboardDocumentManagerEvent(5, document, 0, this).deliver(listener);

            Vector pages = document.getPages();

            pageElements = pages.elements();
            while (true == pageElements.hasMoreElements())
            {
                new WhiteboardDocumentManagerEvent(1, (PageModel)pageElements.nextElement(), 0, this).deliver(listener);
            }
		}

        new WhiteboardDocumentManagerEvent(6, contentLocked, this).deliver(listener);
        new WhiteboardDocumentManagerEvent(8, pageLocked, this).deliver(listener);
    }

    public void removeListener(WhiteboardDocumentManagerListener listener)
    {
        listeners.removeElement(listener);
    }

    public void addListener(WhiteboardDocumentManagerListener listener)
    {
        listeners.addElement(listener);
        // A new listener first gets the full state replay, so it starts in step with the existing
        // documents and pages.
        sendStateTo(listener);
    }

	public void setContentLocked(boolean contentLocked)
	{
		this.contentLocked = contentLocked;
		fireDocumentManagerEvent(new WhiteboardDocumentManagerEvent(6, this.contentLocked, this));
	}

	public boolean isContentLocked()
	{
	    return contentLocked;
	}

	public void setPageLocked(boolean pageLocked)
	{
		this.pageLocked = pageLocked;

		// Changing the page lock while tool 8 is selected drops back to the select tool before the
		// lock event is fired.
		if (getTool() == 8)
		{
			setTool((byte) TOOL_SELECT);
		}
		fireDocumentManagerEvent(new WhiteboardDocumentManagerEvent(8, this.pageLocked, this));
	}

	public boolean isPageLocked()
	{
	    return pageLocked;
	}

    public void setCursor(Cursor cursor)
    {
        Component component = null;

        // Walks up the parent chain to the enclosing Frame and sets the cursor there; with no
        // Frame ancestor the cursor is left unchanged.
        for (component = getParent(); !(component instanceof Frame) && component!=null; component = component.getParent());

        if (component!=null)
        {
            ((Frame)component).getCursor();
            ((Frame)component).setCursor(cursor);
        }
    }

    public void setPageSettings(int sequence)
    {
        // Replacing the counter makes later tags from both request methods continue from this
        // sequence, and each known document is handed the new counter.
        pageSettings = new SequenceCounter(sequence);

        Enumeration enumeration = documentsById.elements();

        WhiteboardDocumentImpl doc = null;
        while (enumeration.hasMoreElements())
        {
            doc = (WhiteboardDocumentImpl)enumeration.nextElement();
            doc.dispatchPageEvent(pageSettings);
        }
    }

	public Font getLabelFont()
	{
		return labelFont;
	}

	public void setLabelFont(Font font)
	{
		labelFont = font;
		// The setting is kept even with no current page, and setCurrentPage pushes it to each page
		// that becomes current.
		if (currentPage!=null)
		{
			currentPage.setLabelFont(labelFont);
		}
	}

    public int getLineWidth()
    {
        return lineWidth;
    }

	public void setLineWidth(int width, boolean generate)
	{
		lineWidth = width;

		if (currentPage!=null)
		{
			// generate is passed through unchanged; setCurrentPage itself always passes false.
			currentPage.setLineWidth(lineWidth, generate);
		}
	}

	public Color getStrokeColor()
	{
		return strokeColor;
	}

	public void setStrokeColor(Color color, boolean generate)
	{
		strokeColor = color;

		if (currentPage!=null)
		{
			currentPage.setStrokeColor(strokeColor, generate);
		}
	}

	public Color getFillColor()
	{
		return fillColor;
	}

	public void setFillColor(Color color, boolean generate)
	{
		fillColor = color;

		if (currentPage!=null)
		{
			currentPage.setFillColor(fillColor, generate);
		}
	}

	public Vector getImages()
	{
		// Returns a copy of the list, but the Image objects themselves are shared.
		return (Vector)images.clone();
	}

	public Image getThumbnail(int index)
	{
		// index must be within images, or Vector throws ArrayIndexOutOfBoundsException.
		return (Image)images.elementAt(index);
	}

	protected void addImage(ImageSource source)
	{
		imageSources.addElement(source);
		images.addElement(source.getFirstImage(0));
	}

	public int getFillStyle()
	{
		return fillStyle;
	}

	public void setFillStyle(int style, boolean generate)
	{
		fillStyle = style;

		if (currentPage!=null)
		{
            requestFocus();
			currentPage.setFillStyle(fillStyle, generate);
		}
	}

	public byte getTool()
	{
		return tool;
	}

	public void setTool(byte tool)
	{
		// previousTool keeps the replaced tool and is updated even when no page is current.
		this.previousTool = this.tool;
		this.tool = tool;

		if (currentPage!=null)
		{
            requestFocus();
			currentPage.setTool(this.tool);
		}
	}

	public void keyReleased(KeyEvent keyevent)
	{
		// The event is consumed only when the page says it consumes keys, so other keys still
		// reach other listeners.
		if (currentPage != null && currentPage.consumesKeys())
		{
			keyevent.consume();
		}
	}

	public void keyPressed(KeyEvent keyevent)
	{
		if (currentPage!=null)
		{
            switch (keyevent.getKeyCode())
            {
                // Only Delete and Escape are acted on here; characters reach the page through
                // keyTyped.
                case KeyEvent.VK_DELETE:
                    currentPage.deleteSelection();
                    break;

                case KeyEvent.VK_ESCAPE:
                    currentPage.cancelAction();
                    break;
            }

			if (currentPage.consumesKeys())
			{
				keyevent.consume();
			}
		}
	}

	public void keyTyped(KeyEvent keyevent)
	{
		if (currentPage!=null)
		{
			char character = '\0';

			character = keyevent.getKeyChar();

			// char is unsigned, so this skips only the '\0' character.
			if (character > 0)
			{
				currentPage.typeCharacter(character);
			}

			if(currentPage.consumesKeys())
			{
				keyevent.consume();
			}
		}
	}

	public void printKeyEvent(AWTEvent event)
	{
		System.out.println("Got key event "+event);
	}

    public boolean forwardKeyEventIfNoFocus(KeyEvent event)
    {
        boolean isForwarding = false;

        // Key events are forwarded only on AIX and Solaris, where the keyboard focus bug may occur.
        if (StaticProps.m_bAIXOS || StaticProps.m_bSunOS)
          {
            // Defaults to FALSE, so when the reflective call fails, forwarding depends only on
            // keyboardFocusBugActive.
            Object isFocusOwner = Boolean.FALSE;
            try
            {
                Method isFocusOwnerMethod = ResourceResolver.findMethod(getClass(), "isFocusOwner", null);
                // isFocusOwner only exists from 1.4 on, so it is looked up by reflection.
                isFocusOwner = isFocusOwnerMethod.invoke(this, null);
            }
            catch (Exception e)
            {
                // Older VM: assume the workaround is needed.
                log.debug("This VM is not 1.4 or greater.");
            }

            if (isFocusOwner.equals(Boolean.FALSE) && keyboardFocusBugActive)
            {
                switch (event.getID())
                {
                    case KeyEvent.KEY_PRESSED:
                        keyPressed(event);
                        break;

                    case KeyEvent.KEY_RELEASED:
                        keyReleased(event);
                        break;

                    case KeyEvent.KEY_TYPED:
                        keyTyped(event);
                        break;
                }

                // The event went through the same handler used when the panel has focus, and true
                // tells the caller it was forwarded.
                isForwarding = true;
            }
        }

        return isForwarding;
    }

	public void mouseMoved(MouseEvent mouseevent)
	{
		if (currentPage!=null)
		{
			Point point = null;

			// Clamped so the page never gets coordinates closer than 5 pixels to its view edge.
			point = clampToBounds(mouseevent.getX(), mouseevent.getY());
			currentPage.onMouseMove(point.x, point.y);
		}
	}

	public void mouseDragged(MouseEvent mouseevent)
	{
		if (currentPage != null)
		{
			Point point = null;

			point = clampToBounds(mouseevent.getX(), mouseevent.getY());
			currentPage.onMouseDrag(point.x, point.y);
		}
	}


    public void mouseExited(MouseEvent mouseevent)
    {
        // Remove Java listener when mouse exits window.
        if (StaticProps.m_bAIXOS || StaticProps.m_bSunOS)
        {
            try
            {
                // Detaches only if the constructor found the adapter methods; a failed invoke is
                // logged and leaves the flag as it was.
                if (removeKeyListenerMethod != null)
                {
                    removeKeyListenerMethod.invoke(keyboardAdapter, adapterArguments);
                    keyboardFocusBugActive = false;
                    log.detail("STKeyboardFocusBugAdapter removed listener");
                }
            }
            catch (Exception e)
            {
                log.detail("STKeyboardFocusBugAdapter remove listener exception " + e);
            }
        }

        setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    }

	public void mouseEntered(MouseEvent mouseevent)
	{
        // Install Java listener when mouse enters window.
        if (StaticProps.m_bAIXOS || StaticProps.m_bSunOS)
        {
            try
            {
                // Attaches the panel to the adapter on entry, matching the detach in mouseExited;
                // a failed invoke clears the flag.
                if (addKeyListenerMethod != null)
                {
                    addKeyListenerMethod.invoke(keyboardAdapter, adapterArguments);
                    log.detail("STKeyboardFocusBugAdapter added listener");
                    keyboardFocusBugActive = true;
                }
            }
            catch (Exception e)
            {
                log.detail("STKeyboardFocusBugAdapter add listener exception " + e);
                keyboardFocusBugActive = false;
            }
        }

        // Default cursor for the select tool, tool 7 or a disabled panel; text cursor for
        // TOOL_ERASE; crosshair for all other tools.
        if (TOOL_SELECT == tool || 7 == tool || false == enabled)
        {
            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }
        else if (TOOL_ERASE == tool)
        {
            setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
        }
        else
        {
            setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
        }
    }

	public void mouseReleased(MouseEvent mouseevent)
	{
		Point point = null;

		// Releases with the middle or right button are ignored, as are all releases while disabled
		// or with no current page; the modifiers are passed on to the page.
		if (true == enabled && null != currentPage && (mouseevent.getModifiers() & MouseEvent.BUTTON3_MASK) != MouseEvent.BUTTON3_MASK && (mouseevent.getModifiers() & MouseEvent.BUTTON2_MASK) != MouseEvent.BUTTON2_MASK)
		{
			point = clampToBounds(mouseevent.getX(), mouseevent.getY());
			currentPage.onMouseRelease(point.x, point.y, mouseevent.getModifiers());
		}
	}

	public void mousePressed(MouseEvent mouseevent)
	{
		Point point = null;

		if (true == enabled && null != currentPage && (mouseevent.getModifiers() & MouseEvent.BUTTON3_MASK) != MouseEvent.BUTTON3_MASK && (mouseevent.getModifiers() & MouseEvent.BUTTON2_MASK) != MouseEvent.BUTTON2_MASK)
		{
			point = clampToBounds(mouseevent.getX(), mouseevent.getY());
			currentPage.onMousePress(point.x, point.y);
		}

        // Focus is requested on every press, including ignored ones.
        requestFocus();
	}

	public void mouseClicked(MouseEvent mouseevent)
	{
	    if (StaticProps.m_bAIXOS || StaticProps.m_bSunOS)
	    {
            keyboardFocusBugActive = true;
	    }
	}

	public void focusLost(FocusEvent focusevent)
    {
        if(StaticProps.m_bAIXOS || StaticProps.m_bSunOS)
        {
            keyboardFocusBugActive = false;
        }
    }

	public void focusGained(FocusEvent focusevent)
    {
        if(StaticProps.m_bAIXOS || StaticProps.m_bSunOS)
        {
            keyboardFocusBugActive = true;
        }
    }

	/**
	 * Keeps a point at least 5 pixels inside the page's view. On a 400x300 view, (2, 310) becomes
	 * (5, 295) and (200, 100) is unchanged. With no current page the point is returned as is.
	 */
	protected Point clampToBounds(int x, int y)
	{
		Point point = null;
		int pageWidth = 0;
		int pageHeight = 0;

		point = new Point(x, y);

		if (null != currentPage)
		{
            pageWidth = currentPage.getViewWidth();
            pageHeight = currentPage.getViewHeight();

            if (point.x < 5)
			{
                point.x = 5;
			}
            else if (point.x > pageWidth - 5)
			{
                point.x = pageWidth - 5;
			}

            if (point.y < 5)
			{
                point.y = 5;
			}
            else if (point.y > pageHeight - 5)
			{
                point.y = pageHeight - 5;
			}
		}

        return point;
	}

    public Dimension getPreferredSize()
    {
        Dimension dimension = super.getPreferredSize();

        // In rendering mode 1 the result is a copy of panelSize, so callers cannot change
        // panelSize through it; other modes use the inherited size.
        if (1 == getRenderingMode())
        {
            dimension = new Dimension(panelSize);
        }

        return dimension;
    }

    public void setPanelSize(int width, int height)
    {
        panelSize.setSize(width, height);
        // Listeners get a type-1 SizeableEvent after the new size is stored.
        fireSizeableEvent(new SizeableEvent(1, this));
    }

	public void setRenderingMode(int mode)
	{
		super.setRenderingMode(mode);
		repaint();
	}

    public void setEnabled(boolean enabled)
    {
        // Stores the flag read by the mouse press, release and cursor logic. Disabling also clears
        // any interaction in progress on the current page.
        this.enabled = enabled;

        if (false == this.enabled && null != currentPage)
        {
            currentPage.clearInteraction();
        }
    }

	protected void setDataPermitted(boolean isPermitted)
	{
		dataPermitted = isPermitted;
		// Data permission drives the enabled state, and both activation request methods throw
		// while it is false.
		setEnabled(dataPermitted);
	}

	protected void paintTitle(Graphics graphics)
	{
	    FontMetrics metrics = null;
	    metrics = graphics.getFontMetrics(titleFont);
	    // The baseline sits 10 pixels plus the title font height below the top, and 5 pixels in
	    // from the left.
	    GdkDrawing.drawEmbossedText(graphics, title, titleFont, Color.lightGray, 5, 10 + metrics.getHeight(), 1);
	}

	protected void paintPage(Graphics graphics, PageModel pageModel)
	{
		if (null != pageModel)
		{
			// In rendering mode 2 the page is given the component's size; otherwise its view size
			// is reset with null.
			if (2 == getRenderingMode())
			{
				pageModel.setViewSize(getSize());
			}
			else
			{
				pageModel.setViewSize((Dimension)null);
			}

			pageModel.paintTo(graphics, 0, 0);
        }
        else
        {
            Dimension dimension = getSize();

            // With no page to show, the whole area is cleared.
            graphics.clearRect(0, 0, dimension.width, dimension.height);
        }
    }

    public void paint(Graphics graphics)
	{
		if (null != currentPage)
		{
			// An unsized new page is not drawn, so the previous page stays on screen until the new
			// one is sized.
			if (currentPage.isSized())
			{
				paintPage(graphics, currentPage);
			}
			else
			{
				paintPage(graphics, previousPage);
			}
		}
        else
        {
            paintPage(graphics, previousPage);
        }

		// The title is drawn over the page after showTitle sets titleShown, or whenever no page is
		// current.
		if (true == titleShown || null == currentPage)
		{
			paintTitle(graphics);
		}
	}

    public void update(Graphics graphics)
	{
		// paint is called directly instead of going through the inherited update.
		paint(graphics);
	}

    protected synchronized void readAndActivatePage(DataInputStream stream)
        throws IOException
    {
        PageModel pageModel = null;
        int sequence = 0;
        boolean activate = false;

        // Record layout is document id and page id (read by readPage), then the int tag and the
        // activate flag. All four are read even when the page is unknown.
        pageModel = readPage(stream);
        sequence = stream.readInt();
        activate = stream.readBoolean();
        // Any activation record hides the title again.
        titleShown = false;

        if (null != pageModel && true == activate)
        {
            activatePage(pageModel, sequence);
        }
        else
        {
            // A missing page or a false flag still fires an event with a null page and the tag, so
            // a listener waiting on that tag, such as PanelEventAdapter, is released.
            fireDocumentManagerEvent(new WhiteboardDocumentManagerEvent(4, (PageModel)null, sequence, this));
        }
    }

    protected synchronized void handleRecord(byte recordType, DataInputStream stream, boolean isLive)
        throws IOException
    {
        // Each case reads its own fields from the stream; a type not listed is ignored without
        // reading anything.
        switch(recordType)
        {
            case 21:
            {
                handleCreatePage(stream, isLive);
                break;
            }

            case 33:
            {
                readPageUpdate(stream);
                break;
            }

            case 20:
            {
                handleCreateDocument(stream, isLive);
                break;
            }

            case 26:
            {
                readAndActivatePage(stream);
                break;
            }

            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 8:
            case 13:
            case 14:
            case 15:
            case 17:
            case 25:
            case 30:
            {
                // These types all start with a document id and page id and are applied by the page
                // itself.
                dispatchPageRecord(recordType, stream, isLive);
            }
        }
    }

    protected void dispatchPageRecord(byte recordType, DataInputStream stream, boolean isLive)
        throws IOException
    {
        PageModel pageModel = null;

        pageModel = readPage(stream);

        if (null != pageModel)
        {
            // The record is applied only when the ids name a known page.
            pageModel.applyRecord(recordType, stream, isLive);
        }
    }

	protected void readPageUpdate(DataInputStream stream)
        throws IOException
    {
        WhiteboardDocumentImpl document = null;
        int sequence = 0;
        int state = 0;

        // Field order is document id, tag, state. An unknown id gives a null document, and the
        // event is still fired.
        document = getDocumentById(stream.readInt());
        sequence = stream.readInt();
        state = stream.readInt();

        fireDocumentManagerEvent(new WhiteboardDocumentManagerEvent(7, document, sequence, state, this));
    }

	protected PageModel readPage(DataInputStream stream)
        throws IOException
    {
        int documentId = 0;
        int pageId = 0;
        PageModel pageModel = null;

        documentId = stream.readInt();
        pageId = stream.readInt();
        pageModel = findPage(documentId, pageId);
        return pageModel;
    }

	public void pageAdded(PageModel pageModel)
	{
	    return; // not needed, the document manager fires its own page added event
	}

	public void pageRemoved(PageModel page)
	{
		// If the removed page is the current one, the panel is resized to that page's dimensions
		// and repainted.
		if (page == currentPage)
		{
			setPanelSize(currentPage.getPageWidth(),currentPage.getPageHeight());
			repaint();
		}
	}

	public void regionUpdated(PageModel pageModel, Rectangle rectangle)
	{
		repaint();
	}

    public void pageImageUpdated(PageModel pageModel, byte[] rawImage)
    {
        // The raw image bytes go to the owning controller unchanged.
        owner.sendObjectMessage(rawImage);
    }

	public int requestPageActivation(WhiteboardPage pageModel, int eventTag)
		throws SecurityException
	{
		// A tag of 0 means no tag was given, and a new one is taken from the sequence counter.
		// This happens before the permission check, so a refused request still uses up a number.
		// While pageSettings is not yet set, the tag stays 0, as in requestDocumentActivation.
		if (eventTag == 0)
		{
			if (null!=pageSettings)
			{
				eventTag = pageSettings.next();
			}
		}

		if (false == dataPermitted)
		{
			throw new SecurityException("Data Permission Disabled");
		}

		if (null != pageModel)
		{
			fireDocumentManagerEvent(new WhiteboardDocumentManagerEvent(3, pageModel, eventTag, this));
		}

		return eventTag;

	}

	public int requestDocumentActivation(WhiteboardDocument document, int eventTag)
		throws SecurityException
	{
		// Same tag handling and permission check as requestPageActivation; the request targets the
		// document's active page.
		if (eventTag == 0)
		{
			if (null!=pageSettings)
			{
				eventTag = pageSettings.next();
			}
		}

		if (false == dataPermitted)
		{
			throw new SecurityException("Data Permission Disabled");
		}

        if (null != document)
        {
			fireDocumentManagerEvent(new WhiteboardDocumentManagerEvent(3, document.getActivePage(), eventTag, this));
        }

        return eventTag;
    }

    protected void activatePage(PageModel pageModel, int eventTag)
    {
        if (null != pageModel)
        {
            // The document switch comes first, so the old document's onClose and the new one's
            // onOpen run before the page changes.
            setActiveDocument((WhiteboardDocumentImpl)pageModel.getDocument());
            setCurrentPage(pageModel, eventTag);
        }
    }

	protected synchronized void setCurrentPage(PageModel pageModel, int eventTag)
	{
		// Re-activating the current page skips release and setup, but still repaints and fires the
		// activation event with the new tag.
		if (currentPage != pageModel)
		{
			if (null != currentPage)
			{
				// The old page is released and detached so it stops reporting to this panel, then
				// kept as previousPage for painting.
				currentPage.release();
				currentPage.removePageListener(this);
			}

			previousPage = currentPage;
			currentPage = pageModel;

			if (null != currentPage)
			{
				currentPage.addPageListener(this);

				if (currentPage.isSized())
				{
					setPanelSize(currentPage.getPageWidth(), currentPage.getPageHeight());
				}

				currentPage.activate();
				currentPage.setTool(tool);

				// The panel's settings are pushed with generate false.
				currentPage.setFillColor(fillColor, false);
				currentPage.setStrokeColor(strokeColor, false);
				currentPage.setLabelFont(labelFont);
				currentPage.setLineWidth(lineWidth, false);
				currentPage.setFillStyle(fillStyle, false);
			}
		}

		repaint();

        fireDocumentManagerEvent(new WhiteboardDocumentManagerEvent(4, currentPage, eventTag, this));
    }

    protected void setActiveDocument(WhiteboardDocumentImpl document)
    {
        // Closes the old document before opening the new one; passing the document that is already
        // active does nothing.
        if (activeDocument != document)
        {
            if (activeDocument!=null)
            {
                activeDocument.onClose();
            }

            activeDocument = document;

            if (activeDocument!=null)
            {
                activeDocument.onOpen();
            }
        }
    }

    public WhiteboardDocument getActiveDocument()
	{
        return activeDocument;
    }

    public WhiteboardPage getActivePage()
	{
		return currentPage;
	}

	protected synchronized PageModel createPage(int documentID, int pageType, String name, BaseImageResource baseImageResource)
	{
		WhiteboardDocumentImpl document = null;
		PageModel pageModel = null;
		String pageTitle = null;

		log.detail("createDocument "+documentID+" "+pageType+" "+name);

		document = getDocumentById(documentID);
		pageModel = null;

		// The page number is the document's page count plus one: with prefix Page and two existing
		// pages the title is Page 3. The name argument only appears in the log.
		int nPage = (null != document ? document.getPageCount() : 0) + 1;

		pageTitle = pageNamePrefix + " " + nPage;

		if (null != document)
		{
			pageModel = document.createPage(pageTitle, pageType, baseImageResource, pageSettings);
			// The new page is announced with tag 0. An unknown document id creates nothing and
			// returns null.
			fireDocumentManagerEvent(new WhiteboardDocumentManagerEvent(1, pageModel, 0, this));
		}

		return pageModel;
	}

	protected PageModel findPage(int documentID, int pageID)
	{
		WhiteboardDocumentImpl document = null;
		PageModel pageModel = null;

		document = getDocumentById(documentID);
		pageModel = null;

		if (null != document)
		{
			pageModel = document.getPageById(pageID);
		}

		return pageModel;
	}

	public Vector getDocuments()
	{
        Vector vector = null;

		synchronized (documents)
		{
			vector = null;
			// Returns null rather than an empty Vector when there are no documents; otherwise it
			// returns a copy made under the documents lock.
			if (documents.size() > 0)
			{
				vector = (Vector)documents.clone();
			}
        }

        return vector;
    }

	public WhiteboardDocumentImpl getDocumentById(int documentID)
	{
		// Returns null for an unknown id.
		return (WhiteboardDocumentImpl)documentsById.get(new Integer(documentID));
	}

	protected void handleCreatePage(DataInputStream stream, boolean isLive)
        throws IOException
    {
        int documentID = 0;
        int pageType = 0;
        String title = null;
        boolean isBackground = false;
        BaseImageResource baseImage = null;

        // All four fields are read for live and non-live records alike, but a page is created only
        // when isLive is false.
        documentID = stream.readInt();
        pageType = stream.readInt();
        title = stream.readUTF();
        isBackground = stream.readBoolean();

        if (!isLive)
        {
            baseImage = null;

            // For a background page, the title doubles as the image resource name.
            if (isBackground)
            {
                if (compatibilityMode)
                {
                    baseImage = new IndexedImageFrame(title);
                }
                else
                {
                    baseImage = new BaseImageResource(title);
                }
            }

            createPage(documentID, pageType, title, baseImage);
        }
    }

	protected void handleCreateDocument(DataInputStream stream, boolean isLive)
		throws IOException
	{
		int documentId = 0;
		String title = null;

		documentId = stream.readInt();
		title = stream.readUTF();

		// The id and title are always read; a document is looked up or created only for non-live
		// records.
		if (false == isLive)
		{
			getOrCreateDocument(title, documentId);
		}
    }

	protected void registerDocument(WhiteboardDocumentImpl document)
	{
		// There is no duplicate check here: a repeated id would be added to documents again and
		// would replace the map entry. getOrCreateDocument looks the id up first.
		if (null != document)
		{
			synchronized (documents)
			{
				documents.addElement(document);
				documentsById.put(new Integer(document.getId()), document);
			}
		}
	}

	protected synchronized WhiteboardDocumentImpl getOrCreateDocument(String title, int docId)
	{
		WhiteboardDocumentImpl document = null;

		log.detail("createDocument: " + docId+" "+title);

		document = getDocumentById(docId);

		// An existing document with this id is returned as is, with its title unchanged; only a
		// newly created document fires an event.
		if (document == null)
		{
			log.detail("Document not found creating...");

			document = new WhiteboardDocumentImpl(title, docId, this);
			registerDocument(document);
			fireDocumentManagerEvent(new WhiteboardDocumentManagerEvent(5, document, 0, this));
		}

		return document;
	}

	protected void showTitle()
	{
		titleShown = true;
		repaint();
	}

	protected void clearDocuments()
	{
		Enumeration enumeration = null;

		synchronized (documents)
		{
			// Each document's pages are destroyed before the lists are emptied. Registered
			// listeners are dropped too, so they must be added again to get events.
			if (documents.size() > 0)
			{
				enumeration = documents.elements();

				while (enumeration.hasMoreElements())
				{
					((WhiteboardDocumentImpl)enumeration.nextElement()).destroyPages();
				}

				documents.removeAllElements();
			}
		}

		documentsById.clear();
		listeners.removeAllElements();
    }

    /**
     * Retrieve all setup variables from the resource bundle.
     */
    protected void loadResources(STResourceBundle resourceBundle)
    {
        // These fields are static, so each panel that loads resources overwrites the defaults seen
        // by all panels. A missing key gives DISABLED_VALUE.
        defaultPageTitle = resourceBundle.getProperty(ResourceKeys.DEFAULT_PAGE_TITLE_KEY, ResourceKeys.DISABLED_VALUE);
        defaultDocumentName = resourceBundle.getProperty(ResourceKeys.DEFAULT_DOCUMENT_NAME_KEY, ResourceKeys.DISABLED_VALUE);
        title = resourceBundle.getProperty(ResourceKeys.TITLE_KEY, ResourceKeys.DISABLED_VALUE);
        pageNamePrefix = resourceBundle.getProperty(ResourceKeys.PAGE_NAME_PREFIX_KEY, ResourceKeys.DISABLED_VALUE);
    }

	protected WhiteboardPanel(WhiteboardController owner, STResourceBundle bundle)
	{
		super();

	    currentPage = null;
		previousPage = null;
	    compatibilityMode = false;
		documentsById = new Hashtable();
		documents = new Vector();
		pageSettings = null;
		// Starts with tool 1, black fill, no stroke color, 3-pixel lines and a 400x150 preferred
		// size.
		tool = 1;
		fillColor = Color.black;
		strokeColor = null;
		labelFont = new Font("Dialog", Font.PLAIN, 14);
		lineWidth = 3;
		offscreenImage = null;
		previousTool = tool;
        enabled = false;
		backgroundColor = SystemColor.control;
		titleShown = false;
		titleFont = new Font("Dialog", Font.ITALIC, 32);
		listeners = new Vector();
		this.owner = null;
		panelSize = new Dimension(400, 150);
		dataPermitted = false;
		imageSources = new Vector();
		images = new Vector();
		fillStyle = 0;
		contentLocked = false;
		pageLocked = false;

		this.keyboardFocusBugActive = false;
		this.keyboardAdapter = null;
		this.addKeyListenerMethod = null;
		this.removeKeyListenerMethod = null;
		this.adapterArguments = null;
		this.keyboardAdapterClassName = "com.pelrara.sametime.util.STKeyboardFocusBugAdapter";

		// Resources are loaded before the default document and page are created, because those use
		// defaultDocumentName, defaultPageTitle and pageNamePrefix.
		loadResources(bundle);
        this.owner = owner;
		String compat = bundle.getProperty(ResourceKeys.COMPATIBILITY_MODE_KEY);

		// A missing or disabled compatibility property means normal mode, with this panel as its
		// own key, mouse, motion and focus listener; otherwise no AWT listeners are added.
		if (compat == null || compat.equals(ResourceKeys.DISABLED_VALUE))
		{
			addKeyListener(this);

			addMouseListener(this);
			addMouseMotionListener(this);
			addFocusListener(this);
		}
		else
		{
			compatibilityMode = true;
		}

		setBackground(backgroundColor);
		// Document 1 and its first page exist after construction. pageSettings is still null at
		// this point, so the page gets a null counter.
		getOrCreateDocument(defaultDocumentName, 1);
		createPage(1, 1, defaultPageTitle, null);
		setRenderingMode(1);

        // Look up the keyboard focus bug adapter by reflection.
        if (StaticProps.m_bAIXOS || StaticProps.m_bSunOS)
        {
            try
            {
                Class adapterClass = ResourceResolver.findClass(this.keyboardAdapterClassName);
                Class objectClass = Class.forName("java.lang.Object");

				// The adapter's first public constructor is called with no arguments. Both
				// listener methods take one Object, and the panel itself is passed as that
				// argument.
				this.keyboardAdapter = adapterClass.getConstructors()[0].newInstance(null);
				Class[] params = new Class[] {objectClass};
				this.addKeyListenerMethod = ResourceResolver.findMethod(adapterClass, "addKeyEventListener", params);
				this.removeKeyListenerMethod = ResourceResolver.findMethod(adapterClass, "removeKeyEventListener", params);
				this.adapterArguments = new Object[] {this};

				if (this.addKeyListenerMethod!=null && this.removeKeyListenerMethod!=null)
				{
					log.detail(this.keyboardAdapterClassName+" found");
				}
				else
                {
                	log.detail(this.keyboardAdapterClassName+" not found");
                }
            }
            catch (Exception e)
			{
                log.detail("Keyboard Focus Bug Adapter exception " + e);
				// Nulling both methods makes mouseEntered and mouseExited skip the adapter.
				this.addKeyListenerMethod = null;
				this.removeKeyListenerMethod = null;
			}
        }
    }
}
