package com.pelrara.sametime.gdk;

import com.pelrara.sametime.diagnostics.Diagnostic;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.image.FilteredImageSource;
import java.awt.image.RGBImageFilter;
import java.util.Enumeration;
import java.util.Vector;

/**
 * This class holds groups of images, one group per size. Each group
 * contains an image for the normal, hover and pressed states; the group
 * used for drawing is selected by the requested size.<P>
 *
 * The applyFilter2 method can be used to modify the images of one state
 * in all groups. The images are accessed by the <em>get</em> methods or
 * by the <em>drawState</em> method.<P>
 *
 */
public class ImageSource
{
	/**
	 * imageGroups and sizes are parallel: element i of sizes is the normal-state size of group i.
	 * dispose sets both to null, so most methods then throw NullPointerException.
	 */
	protected Vector imageGroups = null;
	protected Vector sizes;

    /** An identifier for an image in a pressed state. */
	static public final int STATE_PRESSED = 2;

    /** An identifier for an image in a hover state. */
	static public final int STATE_HOVER = 1;

    /** An identifier for an image in a normal state. */
	static public final int STATE_NORMAL = 0;

	protected Dimension baseSize = null;

	public Dimension getBaseSize()
	{
		return baseSize;
	}

	/**
	 * This method retrieves the height of the base image.
	 *
	 * @return The height of the base image or 0
	 */
	public int getHeight()
	{
		int height = 0;

		if (null != baseSize)
			height = baseSize.height;
		return height;
	}

	/**
	 * This method retrieves the width of the base image.
	 *
	 * @return The width of the base image or 0
	 */
	public int getWidth()
	{
		int width = 0;

		if (null != baseSize)
			width = baseSize.width;
		return width;
	}

	/**
	 * This method selects the proper set of images for the requested size.
	 * If the size is not found, the last stored size not larger than the
	 * requested size is used.
	 */
	private Image[] selectImages(Dimension size)
	{
		Dimension candidate;
		Image[] imageGroup = null;

		if (this.sizes.size() > 0) {
			// indexOf uses Dimension.equals, so only an exact width and height match selects a
			// group directly.
			if (sizes.indexOf(size) >= 0) {
				imageGroup = (Image[]) imageGroups.elementAt(sizes.indexOf(size));
			}

			if (imageGroup == null) {
				/*
				 * Use the last stored size not larger than the requested size.
				 * If all sizes are larger than the requested size, use the
				 * last stored group.
				 */
				for (int cur = 0; cur < sizes.size(); cur++) {
					// Each fitting candidate overwrites the last, so the last fitting group in
					// insertion order wins, not the largest. For example, with 32x32 added before
					// 16x16, a 40x40 request gets the 16x16 group.
					candidate = (Dimension) sizes.elementAt(cur);
					if ((candidate.width <= size.width) &&
							(candidate.height <= size.height)) {
						imageGroup = (Image[]) imageGroups.elementAt(cur);
					}
				}

				if (imageGroup == null) {
					// Reached only when every stored size is larger than the request in width or
					// height.
					imageGroup = (Image[]) imageGroups.lastElement();
				}
			}
		}
		// Null only when no group has been added.
		return imageGroup;
	}


	/**
	 * This method draws the supplied image at the given location
	 * and of the given dimensions.
	 *
	 * @param graphics The place to draw
	 * @param x The x location to draw
	 * @param y The y location to draw
	 * @param width The width to draw
	 * @param height The height to draw
	 * @param state The state at which to draw
	 * @param stretch If true, stretch the image to fit the requested size,
	 * otherwise, center the image.
	 */
	public void drawState(Graphics graphics, int x, int y, int width,
			int height, int state, boolean stretch)
	{
		Image image = null;
		Image[] imageGroup = null;
		Dimension size;

		size = new Dimension(width, height);

		imageGroup = selectImages(size);

		if (null != imageGroup) {
	        switch (state) {
	          case STATE_NORMAL:
			     image = imageGroup[STATE_NORMAL];
			     break;
	          case STATE_HOVER:
	          case STATE_PRESSED:
	        	 // Hover and pressed fall back to the normal image when their slot is empty.
	        	 // addImages only stores groups whose normal image is non-null.
	        	 image = (imageGroup[state]!=null)?imageGroup[state]:imageGroup[STATE_NORMAL];
	        	 break;
	          default:
	 			 image = imageGroup[STATE_NORMAL];
	        }

            if (stretch) {
		      graphics.drawImage(image,x,y,width,height,null);
            }
            else {
	          // Centering offset is (area - image) / 2, so a 20 wide area with a 16 wide image
	          // draws at x + 2. A larger image gets a negative offset and overflows the area on
	          // both sides.
	          graphics.drawImage(image, x + (width - image.getWidth(null)) / 2,
			     y +(height - image.getHeight(null)) / 2, image.getWidth(null),
				 image.getHeight(null),null);
            }
        }
	}

	/**
	 * This method calls drawState with the given origin and dimensions
	 * in the normal state, centering the image.
	 */
	public void draw(Graphics graphics, int x, int y, int width, int height)
	{
		drawState(graphics, x, y, width, height, 0, false);
	}

	/**
	 * This method calls drawState with the base dimensions
	 * of this ImageSource at a given position
	 */
	public void drawAt(Graphics graphics, int x, int y)
	{
		// baseSize is null after the no-argument constructor, so this then throws
		// NullPointerException.
		drawState(graphics, x, y, baseSize.width, baseSize.height, 0, false);
	}

    /**
	 * This method alters the images of the given state in this
	 * ImageSource with the supplied filter.
	 */
	public void applyFilter2(int state, RGBImageFilter filter, MediaTracker tracker)
	{
		Image source = null;
		Image targetImage = null;
		Image[] imageGroup = null;
		int trackId = 0;

	    switch(state)
		{
		  case STATE_NORMAL:
		  case STATE_HOVER:
		  case STATE_PRESSED:
			 break;
		  default:
		   	// Unknown states are treated as the normal state, so the normal images get filtered.
		   	state = STATE_NORMAL;
		}

		for (Enumeration groups = imageGroups.elements(); groups.hasMoreElements(); ) {
			imageGroup = (Image[]) groups.nextElement();
			source = imageGroup[state];
			if (source != null) {
				// The filtered image replaces the source in its group, so later draws and gets see
				// only the filtered image.
				targetImage = Toolkit.getDefaultToolkit().createImage(
					new FilteredImageSource(source.getSource(), filter));
				imageGroup[state] = targetImage;
				if (tracker != null) {
					// Each image gets its own ID so that waitForAll blocks until every filtered
					// image is ready.
					tracker.addImage(targetImage, trackId++);
				}
			}
		}

		if (tracker != null) {
			try {
				tracker.waitForAll();
			} catch (InterruptedException ie) {
				// An interrupt is only logged, so the filtered images may still be incomplete on
				// return.
				logger.error("applyFilter(): ", ie);
			}
		}
	}

	/**
	 * This method gets the image of the given state from the group
	 * selected for the supplied size.
	 *
	 */
	public Image getImage(int width, int height, int state)
	{
		Image[] imageGroup = null;
		Image image = null;

		imageGroup = selectImages(new Dimension(width, height));

		if (null != imageGroup)
			image = imageGroup[state];
		return image;
	}

	/**
	 * This method returns the image of the given state in the first
	 * image group.
	 *
	 */
	public Image getFirstImage(int state)
	{
		Image image = null;
		Image[] imageGroup = null;

		if (imageGroups.size() > 0) {
			imageGroup = (Image[]) imageGroups.firstElement();
			image = imageGroup[state];
		}
		return image;
	}

	/**
	 * This method adds the supplied array of Images to this ImageSource.
	 *
	 */
	public void addImages(Image[] imageGroup)
	{
		Image image = null;
		Dimension size = null;

		image = imageGroup[STATE_NORMAL];
		if (image != null) {
			size = new Dimension(image.getWidth(null), image.getHeight(null));
			// A group whose normal image has an already stored size is dropped, so the first group
			// of each size wins.
			if (!sizes.contains(size)) {
				sizes.addElement(size);
				imageGroups.addElement(imageGroup);
			}
		}
	}

    /**
    *  This method disposes all images contained by this imageSource.
    *
    */
	public void dispose() {
        if (null != imageGroups) {
            Image [] imageGroup = null;
            Enumeration groups = imageGroups.elements();
            while (true == groups.hasMoreElements()) {
                imageGroup = (Image[])groups.nextElement();
                for (int i = 0; i < imageGroup.length; i++) {
                    if (null != imageGroup[i])
                        imageGroup[i].flush();
                }
            }

            // imageGroups becomes null, so a second call, including the one from finalize, does
            // nothing.
            imageGroups.removeAllElements();
            imageGroups = null;
            sizes.removeAllElements();
            sizes = null;
        }
	}

    /**
	 * Override the "finalize()" method to ensure that the ImageSource's resources
	 * are released.
	 *
	 */
    protected void finalize() throws Throwable {
        super.finalize();
        dispose();
	}

    /** Logging/Tracing */
	static private Diagnostic logger = null;

    static
    {
        logger = Diagnostic.getDiagnostic("STIcon");
    }

	/**
	 * This constructor initializes the vectors of sizes and images as
	 * well as the basesize of this ImageSource.
	 *
	 */
	public ImageSource(Dimension baseSize)
	{
        this.baseSize = baseSize;
		imageGroups = new Vector();
		sizes = new Vector();
	}

    public ImageSource ()
	{
	   this(null);
	}
}
