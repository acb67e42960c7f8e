package com.ibm.commerce.collaboration.livehelp.st.gdk;

import com.ibm.commerce.collaboration.livehelp.st.diagnostics.STDiagnostics;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.image.FilteredImageSource;
import java.awt.image.RGBImageFilter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Holds icon image sets, each an Image array indexed by ENABLED, DISABLED and HOVERED, keyed by
 * the width of the set's ENABLED image.
 */
public class STIcon
{
	// Static attributes
	private static STDiagnostics Diagnostics	= null;

	static
	{
		Diagnostics = STDiagnostics.createDiagnostics("STIcon");
	}

	// Public attributes
	public static final int ENABLED		= 0;
	/**
	 * These values are also the array indexes into every image set, so ENABLED is slot 0.
	 */
	public static final int DISABLED	= 1;
	public static final int HOVERED		= 2;

	// Protected attributes
	protected Vector Image_Set_Vector					= null;
	/**
	 * Maps the Integer width of a set's first image to that set; it holds the same arrays as
	 * Image_Set_Vector.
	 */
	protected Hashtable Image_Set_Hashtable				= null;
	/**
	 * May be null when the no-argument constructor is used; paint(Graphics,int,int) then throws,
	 * while getWidth and getHeight return 0.
	 */
	protected Dimension Default_Dimension				= null;

	public STIcon()
	{
		this(null);
	}

	public STIcon(Dimension default_dimension)
	{
		Default_Dimension = default_dimension;
		Image_Set_Vector = new Vector();
		Image_Set_Hashtable = new Hashtable();
	}

	/**
	 * Flushes every image of every set; each slot must be non-null, or the loop throws on the
	 * first empty slot.
	 */
	protected void finalize()
		throws Throwable
	{
		super.finalize();

		if (Image_Set_Vector != null)
		{
			Image images[] = null;
			Enumeration iterator = null;

			iterator = Image_Set_Vector.elements();

			while (iterator.hasMoreElements() == true)
			{
				images = (Image[])iterator.nextElement();

				for (int index = 0; index < images.length; index++)
				{
					images[index].flush();
				}
			}
		}
	}

	// A set of images is a triplet of images that represent the
	// icon in the DISABLED, ENABLED and HOVERED states.
	public void addImageSet(Image image_set[])
	{
		Image image			= null;

		// Slot 0 is ENABLED, and its width is the key; a set whose ENABLED image is null is
		// ignored.
		image = image_set[0];

		if (image != null)
		{
			// Only the first set of a given width is kept, so a later set of the same width is
			// silently dropped. getWidth(null) returns -1 while the image is still loading, which
			// would key the set as -1.
			if (Image_Set_Hashtable.containsKey(new Integer(image.getWidth(null))) == false)
			{
				Image_Set_Hashtable.put(new Integer(image.getWidth(null)), image_set);
				Image_Set_Vector.addElement(image_set);
			}
		}
	}

	// Return the image based on the representation
	public Image getImage(int image_representation)
	{
		// Always reads the first set added; throws if no set has been added yet.
		return ((Image[])Image_Set_Vector.firstElement())[image_representation];
	}

	// Return the image based on the width and representation.
	// Falls back to the first image set if no set matches the width.
	public Image getImage(int width, int height, int image_representation)
	{
		Image image_set[] = (Image[])null;

		image_set = getBestFitImageSet(width, height);

		// getBestFitImageSet returns null when no set exists, so this throws instead of returning
		// null.
		return (image_set[image_representation]);
	}
	                                    
	public void applyFilter(int image_representation, RGBImageFilter image_filter, MediaTracker media_tracker)
	{
		Enumeration iterator		= null;
		Image image_set[]		= (Image[])null;
		Image filtered_image	= null;
		int image_count			= 0;

		switch(image_representation)
		{
			case DISABLED:
			case ENABLED:
			case HOVERED:
				break;

			default:
				// An out-of-range representation is treated as ENABLED, so the filter is never
				// applied outside the array.
				image_representation = ENABLED;
				break;
		}

		iterator = Image_Set_Vector.elements();

		// Apply the filter to all of the images in all of the sets.
		while (iterator.hasMoreElements() == true)
		{
			image_set = (Image[])iterator.nextElement();

			filtered_image = image_set[image_representation];

			if (filtered_image != null)
			{
				filtered_image = Toolkit.getDefaultToolkit().createImage(new FilteredImageSource(filtered_image.getSource(), image_filter));
				// Replaces the stored image in place, so the filter applies to the shared array
				// and to both collections at once, and repeated calls compound.
				image_set[image_representation] = filtered_image;

				// Give the image to the MediaTracker if there is one.
				if (media_tracker != null)
				{
					// Each image gets its own tracker ID, 0, 1, 2 and so on, but waitForAll
					// ignores the IDs.
					media_tracker.addImage(filtered_image, image_count++);
				}
			}
		}

		// Wait for the MediaTracker to finish loading all of the filtered
		// images.
		if (media_tracker != null)
		{
			try
			{
				media_tracker.waitForAll();
			}

			catch (java.lang.InterruptedException exception)
			{
				// On interrupt the images are left only partly loaded, and the interrupt is only
				// logged.
				Diagnostics.exceptionOutput("applyFilter(): ", exception);
			}
		}
	}

	// Paint with the default dimensions and using the enabled image
	// representation
	public void paint(Graphics graphics, int x, int y)
	{
		// Throws when Default_Dimension is null.
		paint(graphics, x, y, Default_Dimension.width, Default_Dimension.height, STIcon.ENABLED, false);
	}

	// Paint with the specified dimensional area and using the enabled 
	// image representation.
	public void paint(Graphics graphics, int x, int y, int width, int height)
	{
		paint(graphics, x, y, width, height, STIcon.ENABLED, false);
	}

	// Paint with the specified dimensional areas and representation 
	public void paint(Graphics graphics, int x, int y, int width, int height, int image_representation, boolean scale_to_fit)
	{
		Image image_set[]		= (Image[])null;
		Image image				= null;

		// Get the best fit image set for the specified dimensions.
		image_set = getBestFitImageSet(width, height);

		// With no image sets at all, nothing is painted.
		if (image_set != null)
		{
			switch (image_representation)
			{
				case (ENABLED):
					image = image_set[ENABLED];
					break;

				case (DISABLED):
				case (HOVERED):

					// If the requested image representation doesn't exist,
					// fall back to the enabled image.
					if (image_set[image_representation] == null)
					{
						// A missing DISABLED or HOVERED image falls back to ENABLED, which may
						// itself be null.
						image = image_set[ENABLED];
					}

					else
					{
						image = image_set[image_representation];
					}

					break;

				default:
					// An unknown representation draws ENABLED.
					image = image_set[ENABLED];
					break;
			}

			if (scale_to_fit == true)
			{
				graphics.drawImage(image, x, y, width, height, null);
			}

			else
			{
				// Centres the image at its natural size. Example: a 32-wide area and a 16-wide
				// image give x + 8. An image still loading reports -1 for its size.
				graphics.drawImage(image, x + (width - image.getWidth(null)) / 2, y + (height - image.getHeight(null)) / 2, image.getWidth(null), image.getHeight(null), null);
			}
		}
	}

	// Figure out which set of images best matches the requested
	// width and height.
	private Image[] getBestFitImageSet(int width, int height)
	{
		Image image_set[] = (Image[])null;

		// Only an exact width match counts; height is never used.
		image_set = (Image[])Image_Set_Hashtable.get(new Integer(width));

		if (image_set == null && Image_Set_Vector.size() > 0)
		{
			// Falls back to the first set added, whatever its size.
			image_set = (Image[])Image_Set_Vector.firstElement();
		}

		return image_set;
	}

	/**
	 * Returns 0 when no default dimension was given.
	 */
	public int getWidth()
	{
		int width = 0;

		if (Default_Dimension != null)
		{
			width = Default_Dimension.width;
		}

		return width;
	}

	public int getHeight()
	{
		int height = 0;

		if (Default_Dimension != null)
		{
			height = Default_Dimension.height;
		}

		return height;
	}

	public Dimension getSize()
	{
		return Default_Dimension;
	}
}
