package com.pelrara.sametime.gdk.colorpicker;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.image.MemoryImageSource;

/** <p>
   Provides a panel to interactively select colors using the 
   hue, saturation and brightness method.
 */
public class HuePicker
extends AbstractColorPicker {    


	/* some constants about the gradients */
	public static final byte GRADIENT_WIDTH = 10; // the width of the gray
	// gradient at the right of the image

	/** <p>
		Creates a hue, saturation, and brightness pallette image.
	@param width Width of the plane.
	@param height Height of the plane.
	@return An image.
	 */
	protected Image createColorImage(int width,int height) 
	{                
		Image img = null;
		MediaTracker tracker = new MediaTracker(this);

		int[] pix=getPixels();

		if ((width*height)==0)
		{
			return null;
		} // if

		// Fills both halves at once: row y in the top half and row height minus y in the bottom
		// half.
		for(int y=0; y <= height/2 ; y++) {
			int val;
			int valBlack = Color.HSBtoRGB(0,0, (float) y/ (float) height);
			int valWhite = Color.HSBtoRGB(0,0, 1- (float) y/ (float) height);
			for(int x=0; x<width ; x++) {
				// The last GRADIENT_WIDTH columns hold a gray ramp instead of hues.
				if (x >= width-GRADIENT_WIDTH){
					pix[(y*width)+x]=valBlack;
					// Index height times width plus x lies past width times height, so this relies
					// on the extra row in the pixel buffer.
					pix[((height-y)*width)+x]=valWhite;
				} else {
					// Hue runs across the colored width; the top half raises saturation at full
					// brightness, the bottom half raises brightness at full saturation.
					val=Color.HSBtoRGB((float) x/ (float) (width-GRADIENT_WIDTH),
							(float) y/ (float) (height/2) ,1);
					pix[(y*width)+x]=val;
					val=Color.HSBtoRGB((float) x/ (float) (width-GRADIENT_WIDTH),
							1,(float) y/ (float) (height/2) );
					pix[((height-y)*width)+x]=val;
				} // else
			} // for
		} // for

		// create the image from the pixel array
		img=createImage( new MemoryImageSource( width, height, pix, 0, width ));

		tracker.addImage(img,0);

		try {
			// Waits until the image is fully built so the first paint and later reads have
			// complete data.
			tracker.waitForID( 0 );
		} // try
		catch( InterruptedException e ) {
			// Returns null when interrupted, so paint draws no image.
			img = null;
		} // catch
		return img;
	} // createColorImage()

	/** <p>
		Implements cursor movement. It takes the new positions and
		stores them as the current cursor position.
		@param x New X position where the cursor will be moved.
		@param y New Y position where the cursor will be.
	 */
	protected void moveCursor(int x,int y) {
		Dimension d = getColorSize();
		int ny = y;
		int nx = x;

		if (ny < 0)
		{
			ny = 0;
		} // if
		else if (ny >= d.height - 1)
		{
			// Clamps to the last row and column, so the cursor index stays inside the image.
			ny = d.height - 1;
		} // else

		if (nx<0)
		{
			nx = 0;
		} // if
		else if (nx >= d.width - 1)
		{
			nx = d.width - 1;
		} // else
		setCursor(nx,ny);


	} // moveCursor()

	/** <p>
		Sets the cursor position given the color.
		@param color The color to use as the new curpoor position.
	 */
	public void setCursorFromColor(Color color) {
		float[] hsb;
		Point p = getCursorPosition();
		Dimension d = getColorSize();

		hsb = Color.RGBtoHSB(color.getRed(),
				color.getGreen(), color.getBlue(),null);

		// Grays go to the gray ramp; other colors go to the top half (saturation at full
		// brightness) or the bottom half (brightness at full saturation).
		if (hsb[1] == 0) {
			p.y=(int)(hsb[2]*d.height);
		} else if (hsb[2] >= hsb[1]) {
			p.y=(int)(hsb[1]*(d.height/2));
		} else {
			p.y=(int)(d.height - (hsb[2]*(d.height/2)));
		}
		// The cursor is changed in place without clearing the selected color or repainting.
		if (hsb[1] == 0) {
			p.x=d.width - GRADIENT_WIDTH/2;
		} else {
			p.x=(int)((d.width-GRADIENT_WIDTH)*hsb[0]);
		}

	} // setCursorFromColor()


	/** <p>
		Creates a new HueSaturationBrighness color picker.
		@param width Width of the color picker.
		@param height Height of the color picker.
	 */
	public HuePicker( int width, int height )
	{
		super( width, height );

	} // HuePicker()


} // HuePicker
