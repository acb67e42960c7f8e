/*
 * Shows video frames in an AWT component. setFrame wraps 0xRRGGBB pixels in a MemoryImageSource
 * image and copies it into scrollImage, an offscreen image at video size; update draws scrollImage
 * into a component-sized back buffer, then copies that to the screen. Mode 1 draws unscaled, mode
 * 2 scales to fit, and any other mode, or a 768-wide video, draws a horizontally scrolling window
 * moved by mouse presses. A size change on either side clears cached sizes and the back buffer so
 * update rebuilds them.
 */
package com.pelrara.sametime.streamedmedia;

import com.pelrara.sametime.gdk.event.SizeableEvent;
import com.pelrara.sametime.gdk.RenderingComponent;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.DirectColorModel;
import java.awt.image.MemoryImageSource;

public class VideoRenderComponent extends RenderingComponent implements MouseListener 
{

	/**
	 * Last client size seen by update; setFrame zeroes it so the next update takes the resize
	 * path.
	 */
	private Dimension componentSize = null;
	/**
	 * A zero width or height means update must recompute it with scaleToFit.
	 */
	private Dimension scaledSize = null;
	private Dimension videoSize = null;
	private Image scrollImage = null;
	private Graphics scrollGraphics = null;
	private Image bufferImage2 = null;
	private Graphics bufferGraphics2 = null;
	private Image frameImage = null;
	private DirectColorModel colorModel = null;
	private MemoryImageSource imageSource = null;
	private int[] pixels = null;
	private int scrollSpeed = 0;
	private int scrollOffset = 0;
	private boolean autoSize = true;
	private boolean useVideoSize = true;

	public void setUseVideoSize(boolean b){
		useVideoSize = b;
	}

	public void setAutoSize(boolean b){
		autoSize = b;
	}

    public void useDirectMode() {
       setRenderingMode(1);
    }

	public void mouseExited(MouseEvent evt) {
	}

	public void mouseEntered(MouseEvent evt) {
		// Only a 768-wide video, which always takes the scrolling path, shows a resize cursor.
		if (videoSize.width == 768) {
			setCursor(new Cursor(Cursor.W_RESIZE_CURSOR));
		} else
			setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
	}

	public void mouseReleased(MouseEvent evt) {
		scrollSpeed = 0;
	}

	public void mousePressed(MouseEvent evt) {
		// The left half makes scrollOffset drop 15 per update and the right half makes it rise 15,
		// until release; it moves only when update runs.
		if (evt.getPoint().x < componentSize.width / 2)
			scrollSpeed = -15;
		else
			scrollSpeed = 15;

	}

	public void mouseClicked(MouseEvent evt) {
	}

	public void setRenderingMode (int mode) {
		super.setRenderingMode(mode);
		releaseBuffers ();
		repaint();
	}

	// Override the method
	public Dimension getMinimumSize() {
		return getPreferredSize();
	}

	public void checkDefaultSize() {
		Dimension newSize = new Dimension(176, 144);
		return;
	}

	// Override the method
	public Dimension getPreferredSize() {
		// Later rules override earlier ones: autoSize on, mode 2 and a super size of 0x0 give
		// 176x144, while autoSize off ignores the mode and uses the video size or 176x144.
		Dimension size = super.getPreferredSize();
		if ((1 == getRenderingMode())
				&& (videoSize.width != 768)) {
			size = new Dimension(videoSize);
		}
		if ((0 == size.width) && (0 == size.height)) {
			size = new Dimension(176, 144);
		}
		if ( false == autoSize) {
			if ( useVideoSize){
				size = new Dimension(videoSize);
			}
			else
			{
				size = new Dimension(176, 144);
			}
		}
		if ((autoSize) && (videoSize.width == 768))
			size = new Dimension(176, 144);
		return size;
	}

	public void paint(Graphics g) {
		update(g);
	}

	/**
	 * Both ratios use one pixel less than the target: a 353x289 target for a 176x144 video gives
	 * ratio 2.0 and 352x288; a target equal to the video size is returned unchanged.
	 */
	private Dimension scaleToFit(Dimension ref) {
		float ratioX = 0.0f;
		float ratioY = 0.0f;
		float ratio = 0.0f;
		Dimension newSize = new Dimension(ref.width, ref.height);
		if ((ref.width != videoSize.width) || (ref.height != videoSize.height)) {

			ratioX = ((float) (ref.width - 1)) / ((float) (videoSize.width));
			ratioY = ((float) (ref.height - 1)) / ((float) (videoSize.height));

			// choose the smallest ratio in order to fit the image
			if (ratioX < ratioY)
				ratio = ratioX;
			else
				ratio = ratioY;

			newSize.width = (int) (ratio * videoSize.width);
			newSize.height = (int) (ratio * videoSize.height);
		}
		return newSize;
	}

	public synchronized void update(Graphics g) {
		Dimension clientSize = getSize();
      //check for resize. 
		if ((componentSize.width != clientSize.width)
				|| (componentSize.height != clientSize.height)) {
			componentSize.width = clientSize.width;
			componentSize.height = clientSize.height;
			scaledSize.width = 0;
			scaledSize.height = 0;
			fireSizeableEvent(new SizeableEvent(1, this));
			releaseBuffers();
		}

		// createImage returns null while the component is not displayable, so these images may
		// stay null and get retried on later updates.
		if (null == scrollImage) {
			createVideoImage();
		}
		// The double buffer image should resize as the component resize
		// to fit the clientSize.
		// The Double buffer image might need to be released/create(when resize)
		if (null == bufferGraphics2) {
			if ((0 != componentSize.width) && (0 != componentSize.height))
				bufferImage2 = this.createImage(componentSize.width,
						componentSize.height);

			if (null != bufferImage2) {
				bufferGraphics2 = bufferImage2.getGraphics();
			}
		}

		if ((0 == scaledSize.width) || (0 == scaledSize.height)) {
			scaledSize = scaleToFit(componentSize);
		}

		if ((null != bufferGraphics2)) {

			if (null != scrollImage) {
				if ((1 == getRenderingMode())
						&& (videoSize.width != 768)) {
					bufferGraphics2.drawImage(scrollImage, 0, 0, null);
				} else if ((2 == getRenderingMode())
						&& (videoSize.width != 768)) {
					bufferGraphics2.drawImage(scrollImage, 0, 0,
							scaledSize.width, scaledSize.height, null);
				} else {
					// Scrolling path: the offset wraps around the video width, and a window
					// crossing the end of the video is drawn in two slices, each stretching the
					// full video height to the component height.
					scrollOffset += scrollSpeed;

					// With a 768-wide video and a 176-wide component, an offset of -176 becomes
					// 592.
					if (scrollOffset <= -1 * (componentSize.width))
						scrollOffset = videoSize.width + scrollOffset;

					if (scrollOffset >= videoSize.width)
						scrollOffset -= videoSize.width;

					if (scrollOffset < 0) {
						// Offset -50 with those sizes draws source 718 to 768 at 0 to 50, then
						// source 0 to 126 at 50 to 176.
						bufferGraphics2.drawImage(scrollImage, 0, 0, -1
								* scrollOffset, componentSize.height,
								videoSize.width + scrollOffset, 0,
								videoSize.width, videoSize.height, null);

						bufferGraphics2.drawImage(scrollImage, -1
								* scrollOffset, 0, componentSize.width,
								componentSize.height, 0, 0, componentSize.width
										+ scrollOffset, videoSize.height, null);
					} else if ((scrollOffset + componentSize.width) > videoSize.width) {
						// Offset 700 draws source 700 to 768 at 0 to 68, then source 0 to 108 at
						// 68 to 176.
						bufferGraphics2.drawImage(scrollImage, 0, 0,
								videoSize.width - scrollOffset,
								componentSize.height, scrollOffset, 0,
								videoSize.width, videoSize.height, null);

						bufferGraphics2.drawImage(scrollImage, videoSize.width
								- scrollOffset, 0, componentSize.width,
								componentSize.height, 0, 0, componentSize.width
										- (videoSize.width - scrollOffset),
								videoSize.height, null);

					} else {
						bufferGraphics2.drawImage(scrollImage, 0, 0,
								componentSize.width, componentSize.height,
								scrollOffset, 0,
								scrollOffset + componentSize.width,
								videoSize.height, null);
					}
				}
			}
			if (null != bufferImage2) {
				g.drawImage(bufferImage2, 0, 0, null);
			}
		}
	}

	public void createVideoImage() {

		if (null == scrollImage) {
			if ((0 != videoSize.width) && (0 != videoSize.height))
				scrollImage = this.createImage(videoSize.width, videoSize.height);

			if (null != scrollImage)
				scrollGraphics = scrollImage.getGraphics();
		}
	}

	/**
	 * Array identity counts as a change: a new array rebuilds every image, while reusing one array
	 * lets the flush below reread its current contents.
	 */
	public synchronized void setFrame(int width, int height, int[] pixels) {
		// set the size of the videoImage/scrollImage if changed...
		if ((videoSize.width != width) || (videoSize.height != height)
				|| (pixels != this.pixels)) {
			scaledSize.width = 0;
			scaledSize.height = 0;
			componentSize.width = 0;
			componentSize.height = 0;
			videoSize.width = width;
			videoSize.height = height;
			this.pixels = pixels;
			if (null != scrollImage) {
				scrollImage.flush();
				scrollImage = null;
			}
			if (null != scrollGraphics) {
				scrollGraphics.dispose();
				scrollGraphics = null;
			}
			if (null != frameImage) {
				frameImage.flush();
				frameImage = null;
			}
			createVideoImage();
			fireSizeableEvent(new SizeableEvent(
					1, new Dimension(videoSize),
					this));
			releaseBuffers();
		}

		// With null pixels the size bookkeeping still happens, but no frame is drawn and no
		// repaint is requested.
		if (null == pixels)
			return;
		// create image if necessary
		if (null == frameImage) {
			// Masks read each pixel as 0x00RRGGBB, for example 0x00FF0000 for pure red; with no
			// alpha mask the top byte is ignored.
			colorModel = new DirectColorModel(32, 0x00FF0000, 0x0000FF00,
					0x000000FF);

			imageSource = new MemoryImageSource(width, height, colorModel,
					pixels, 0, width);
			frameImage = Toolkit.getDefaultToolkit().createImage(imageSource);
		}

		// replace image
		if (null != frameImage) {
			frameImage.flush();
			// Draw new image on existing scroll graphics context
			if ((null != scrollGraphics) && (null != scrollImage)) {
				scrollGraphics.drawImage(frameImage, 0, 0, null);
			}
		}
		repaint();
	}

	public void releaseBuffers() {
		if (null != bufferGraphics2) {
			bufferGraphics2.dispose();
			bufferGraphics2 = null;
		}
		if (null != bufferImage2) {
			bufferImage2.flush();
			bufferImage2 = null;
		}
	}

	/**
	 * After this, this.pixels is null, so the next setFrame with any array rebuilds the images.
	 */
	public synchronized void releaseAll() {

		if (null != scrollGraphics) {
			scrollGraphics.dispose();
			scrollGraphics = null;
		}
		if (null != scrollImage) {
			scrollImage.flush();
			scrollImage = null;
		}
		if (null != frameImage) {
			frameImage.flush();
			frameImage = null;
		}

		pixels = null;
		releaseBuffers();
	}

	/**
	 * Docked at full scale draws frames unscaled; otherwise they are scaled to fit.
	 */
	public void setDocked(boolean fullScale) {
		setRenderingMode(fullScale ? 1 : 2);
	}

	/**
	 * A paused monitor hides the video.
	 */
	public void setActive(boolean active) {
		setVisible(active);
	}

	public VideoRenderComponent() {
		componentSize = null;
		scaledSize = null;
		scrollImage = null;
		scrollGraphics = null;
		bufferImage2 = null;
		bufferGraphics2 = null;
		frameImage = null;
		colorModel = null;
		imageSource = null;
		pixels = null;
		scrollSpeed = 0;
		scrollOffset = 0;

		autoSize = true;
		useVideoSize = true;

		// Default video size is 176x144 until setFrame reports another.
		videoSize = new Dimension(176, 144);
		componentSize = new Dimension(0, 0);
		scaledSize = new Dimension(0, 0);
		addMouseListener(this);
	}

}
