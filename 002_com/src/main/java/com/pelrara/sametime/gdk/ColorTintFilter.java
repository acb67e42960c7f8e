package com.pelrara.sametime.gdk;

import java.awt.Color;
import java.awt.image.RGBImageFilter;

public class ColorTintFilter extends RGBImageFilter {
	private Color tintColor = null;
	private float hue = 0.0f;
	private float saturation = 0.0f;

	/*
	 * A simple filter to tint an image at the RGB level.  We divide the source
	 * pixels into their HSB components, and then transform by setting the hue
	 * and saturation to those of the filter color, while preserving the
	 * brightness of the source pixel.  Fully transparent pixels are left
	 * untouched.
	 */

	/**
	 * No argument, no interest in more than defaults.  Note that we override
	 * the canFilterIndexColorModel member to allow for the use of this filter
	 * on indexed images as well.
	 */
	public ColorTintFilter() {
		super();
		// Lets RGBImageFilter filter the palette of indexed images once instead of every pixel.
		// This is valid because filterRGB ignores x and y.
		canFilterIndexColorModel = true;
	}

	/**
	 * Determine what the current pixel should appear as.
	 */
	public int filterRGB(int x, int y, int argb) {
		int red = (argb >> 16) & 0xFF;
		int green = (argb >> 8) & 0xFF;
		int blue = (argb >> 0) & 0xFF;
		int alpha = 0;
		float[] hsb = new float[3];
		int returnValue = argb;

		// Only pixels with alpha 0 pass unchanged. Every other pixel keeps its own alpha over
		// the tinted color.
		alpha = argb & 0xFF000000;
		if (alpha != 0) {
			// With a red tint, 0xFF404040 has brightness 0.25 and becomes 0xFF400000.
			Color.RGBtoHSB(red, green, blue, hsb);

			// Preserve brightness
			returnValue = alpha | (Color.HSBtoRGB(hue, saturation, hsb[2]) & 0x00FFFFFF);
		}
		return returnValue;
	}

	/**
	 * This method will reduce whatever input the client fed in to HSB values for
	 * use when doctoring RGB data.  The values will remain valid until clients
	 * call this method again.
	 * @param newTint The source for the tinting data.
	 */
	public void setTintColor(Color newTint) {
		// newTint must not be null. Only its hue and saturation are kept. Until this is called
		// both are 0, and pixels become gray at their own brightness.
		float[] hsb = null;

		tintColor = newTint;

		hsb = new float[3];
		Color.RGBtoHSB(tintColor.getRed(), tintColor.getGreen(), tintColor.getBlue(), hsb);
		hue = hsb[0];
		saturation = hsb[1];
	}
}
