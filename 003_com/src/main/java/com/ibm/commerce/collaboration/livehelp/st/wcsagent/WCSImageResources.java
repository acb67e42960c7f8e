/*
 * Holds the agent's user-interface images as public static fields and fills them all in one pass
 * in init() from paths under /images. Every image field stays null until init() has run, so
 * callers must call it before reading any of them. getInstance() returns the private
 * imageResources object created when the class loads, while init() loads through
 * ImageResources.getInstance(). The private constructor keeps the class static-only, and its
 * ImageObserver callback returns false.
 */
package com.ibm.commerce.collaboration.livehelp.st.wcsagent;

import com.pelrara.sametime.core.util.ImageResources;

import java.awt.Image;
import java.awt.image.ImageObserver;

/*
 * This class is in charge of organizing the image resources
 * used by the WCS Agent application.
 */
public class WCSImageResources implements ImageObserver {

	public static final String COPYRIGHT = "(c) Copyright Example Systems Ltd. 1996,2006";

	/**
	 * Created once when the class loads; getInstance() hands out this same object on every call.
	 */
	private static ImageResources imageResources = new ImageResources();
	
	public static Image imgActive;
	public static Image imgAway;
	public static Image imgNotUsing;
	public static Image imgDND;
	public static Image imgDisConn;
	public static Image imgConnecting;
	
	public static Image addEnabledImg;
	public static Image addDisabledImg;
	public static Image addMouseImg;
	public static Image addPressedImg;

	public static Image msgEnabledImg;
	public static Image msgDisabledImg;
	public static Image msgMouseImg;
	public static Image msgPressedImg;
	
	public static Image logo;
	public static Image icon;
	public static Image aboutLogo;

	public static Image alertTriangle;
	public static Image personalGroup;
	public static Image folder;
	public static Image vMark;
	public static Image total;
	
	/*
	 * Private constructor for static usage.
	 */
	private WCSImageResources() {
	}
	
	/**
	 * Get the ImageResources object global instance.
     *
	 * @return ImageResources					The image resources object.
	 */
	public static ImageResources getInstance() {
		// This is the field created at class load, not the object init() uses to load the images.
		return imageResources;	
	}
	
	/**
	 * Initialize all the images used throughout the application.
	 */
	public static void init() {
		// Images are loaded through the library's static accessor, so they come from whatever
		// object ImageResources.getInstance() returns, which need not be the imageResources field.
		ImageResources img = ImageResources.getInstance();

		// Each button has four images: the _f, _d, _m and _s files feed the enabled, disabled,
		// mouse-over and pressed fields, in that order.
		addEnabledImg        = img.getImage("/images/Add_f.gif");
		addDisabledImg       = img.getImage("/images/Add_d.gif");
		addMouseImg          = img.getImage("/images/Add_m.gif");
		addPressedImg        = img.getImage("/images/Add_s.gif");

		msgEnabledImg        = img.getImage("/images/Message_f.gif");
		msgDisabledImg       = img.getImage("/images/Message_d.gif");
		msgMouseImg          = img.getImage("/images/Message_m.gif");
		msgPressedImg        = img.getImage("/images/Message_s.gif");

		imgActive    	     = img.getImage("/images/active.gif");
		imgAway      		 = img.getImage("/images/away.gif");
		// The not-using and disconnected states are both drawn from disconn.gif, so they look the
		// same.
		imgNotUsing  		 = img.getImage("/images/disconn.gif");
		imgDND       		 = img.getImage("/images/dnd.gif");
		imgDisConn   		 = img.getImage("/images/disconn.gif");
		imgConnecting        = img.getImage("/images/connecting.gif");
		
		logo				 = img.getImage("/images/logo.gif");
		icon                 = img.getImage("/images/connect.gif");
		aboutLogo		     = img.getImage("/images/about.gif");

		alertTriangle        = img.getImage("/images/alert.gif");
		personalGroup        = img.getImage("/images/base_gro.gif");
		folder               = img.getImage("/images/folder.gif");
		vMark                = img.getImage("/images/v_mark.gif");
		total                = img.getImage("/images/total.gif");
}
	
	/**
	 * Under the AWT ImageObserver contract, returning false tells the image producer that this
	 * observer wants no further updates.
	 */
	public boolean imageUpdate(Image img, int infoflags, int x, int y,
							   int width, int height) {
		return false;						   	
	}

}
