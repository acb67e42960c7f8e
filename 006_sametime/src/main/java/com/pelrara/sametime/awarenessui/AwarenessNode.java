/*
 * Holds one watched user's row in the awareness tree. The key, display text, icon and column data
 * go to ModelNode, while this class keeps the user's status, its description, a second name and
 * the attribute table that AwarenessModel reads to fill columns. The status drives rendering:
 * online nodes get a bold font and green text, with colours swapped when selected, and offline
 * nodes use ModelNode's colours. setStatus must run before any rendering or description call,
 * because those read the status without a null check; AwarenessModel.createNode calls it right
 * after construction.
 */
package com.pelrara.sametime.awarenessui;

import com.pelrara.sametime.core.types.STUserStatus;
import com.pelrara.sametime.core.util.Debug;
import com.pelrara.sametime.guiutils.tree.ModelNode;
import com.pelrara.sametime.resourceloader.STBundle;

import java.awt.Color;
import java.awt.Font;
import java.awt.Image;
import java.awt.SystemColor;
import java.util.Hashtable;
import java.util.Vector;

public class AwarenessNode
    extends ModelNode
{

  protected STBundle bundle;

  // Track user attributes within Hashtable
  private Hashtable                  attributes = new Hashtable();

  private String                     name;
  private String                     statusDescription;

  private STUserStatus               status;

  /**
   * Shared by all nodes and loaded once by the first node built, so a later node's bundle does not
   * change the fonts.
   */
  private static Font                plainFont;
  private static Font                onlineFont;

  private static final Color         windowBackground     = SystemColor.window;
  private static final Color         onlineForeground     = new Color( 0 , 0x80 , 0x00 );
  /**
   * The selected colours reuse the normal ones, so getForeground and getBackground together draw a
   * selected online row with foreground and background swapped.
   */
  private static final Color         selectedBackground   = windowBackground;
  private static final Color         selectedForeground   = onlineForeground;

  /**
   * Return the foreground color for rendering
   *
   * @return a <code>Color</code> value
   */
  protected Color getForeground(){
      if ( isOnline() == true ){
          if ( isSelected() == true )
              return ( selectedBackground );
          else
              return ( onlineForeground );
      } else
         return ( super.getForeground() );
  }

  public String getName(){
    return this.name;
  }

  public void setStatus( STUserStatus status ){
     this.status = status;
     // Reads the description at once, so status must not be null; getDescription uses this cached
     // text.
     statusDescription = status.getStatusDescription();
  }

  /**
   * Return the font for rendering, bold when online
   *
   * @return a <code>Font</code> value
   */
  protected Font getFont(){
    if ( isOnline() == true )
        return ( onlineFont );
    else
        return( plainFont );
  }

  public Hashtable getAttributes(){
      return attributes;
  }

  /**
   * Load the font used by awareness node from the properties files - if
   * it has not already been loaded
   */
  private void loadFonts(){
    if ( plainFont == null ){
        plainFont = bundle.getFont( "FONT_PLAIN_NAME" ,
                "FONT_PLAIN_STYLE" , "FONT_PLAIN_SIZE" );

        Debug.println(4, "Awareness Node Font Name: " + plainFont.getName());
        Debug.println(4, "Awareness Node Font Size: " + plainFont.getSize());

        // The bold font keeps the plain font's name and size, so online and offline rows stay the
        // same height.
        onlineFont = new Font( plainFont.getName() , Font.BOLD , plainFont.getSize() );
    } 
  }

  public boolean isOnline(){
     // A status matching 0 is offline; any other status counts as online for the font and colours.
     if ( status.isStatus( (short) 0 ) )
        return ( false );
     else
        return ( true );
  }//end method

  public AwarenessNode( Object o , String name, String statusTxt , Image icon , Vector lData , Vector rData, STBundle bundle ){

    super( o , name , icon , lData , rData );
    // The second text is stored as name, returned by getName and used as the subject in
    // getDescription; AwarenessModel passes the user's name here.
    this.name = statusTxt;
    this.bundle = bundle;

    loadFonts();
  }//end method

  public AwarenessNode( Object k , String n , Image i, STBundle bundle) {
         
    super( k , n , i );
    // With no name, getDescription falls back to the node key when a status description is set.
    this.name = null;
    this.bundle = bundle;

    loadFonts();
  }

  /**
   * Constructor.
   */
  public AwarenessNode( Object k , String n , String name, Image i, STBundle bundle) {
         
    super( k , n , i );
    this.name = name;
    this.bundle = bundle;

    loadFonts();
  }

  /**
   * Return the background color for rendering
   */
  protected Color getBackground(){
    if ( isOnline() == true ){
        if ( isSelected() == true )
            return ( selectedForeground );
        else
            return ( windowBackground );
    } else {
        return ( super.getBackground() );
    }
  }

  /**
   * Describe the user's status, using the status description when one is set
   *
   * @return a <code>String</code> value
   */
  public String getDescription(){
      String retVal = null;

      // A null, empty or whitespace-only description picks a bundle message by status; the 512
      // check runs first, so a status matching both 512 and a later value gets the IS_MOBILE
      // message.
      if ( statusDescription == null || statusDescription.trim().length() == 0 ){
          if ( status.isStatus( (short) 512 )){
              retVal = bundle.formatString("IS_MOBILE", 
                                            name);
          } else if ( status.isStatus( (short) 32 )){
              retVal = bundle.formatString("IS_NOW_ACTIVE", 
                                            name);
          } else if ( status.isStatus( (short) 96 )){
              retVal = bundle.formatString("IS_NOW_AWAY", 
                                            name);
          } else if ( status.isStatus( (short) 128 )){
              retVal = bundle.formatString("ASKED_NOT_TO_BE_DISTURBED", 
                                            name);
          } else if ( status.isStatus( (short) 64 )){
              retVal = bundle.formatString("IS_NOT_USING", 
                                            name);
          } else 
              if ( status.isStatus( (short) 0 )){
              retVal = bundle.formatString("IS_NOW_OFFLINE", 
                                            name);
          } else 
              Debug.println("getDescription() : Unknown user status - returning description null");
              
      } else {
          // Example: name user1 and description "In a meeting" give "user1: In a meeting".
          String nameStr = (name == null) ? key : name;
          retVal = nameStr + ": " + statusDescription;
      }

      return retVal;
  }
}//end class
