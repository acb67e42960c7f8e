/*
 * Holds one user's entry in the awareness tree and derives that entry's status text, colors and
 * font from the current status. The model builds each node, calls setStatus, fills the attribute
 * table read for columns, and later refreshes status as events arrive. Because m_status starts as
 * null, setStatus must run before getDescription, isOnline, getStatus or the color and font
 * getters, or they throw NullPointerException. The plain and bold fonts are static, so every node
 * shares them.
 */
package com.pelrara.sametime.awarenessui;

import com.pelrara.sametime.core.types.STUserStatus;
import com.pelrara.sametime.guiutils.tree.ModelNode;
import com.pelrara.sametime.resourceloader.STBundle;

import java.awt.Color;
import java.awt.Font;
import java.awt.Image;
import java.awt.SystemColor;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Model Node for Sametime AwarenessUI
 */
 
public class AwarenessNode extends ModelNode {
    
    private static final Color ACTIVE_BG_COLOR = SystemColor.window; 
    private static final Color ACTIVE_FG_COLOR = new Color(0,128,0);
    /**
     * Selection swaps the online pair, so a selected online node shows window-colored text on a
     * green background.
     */
    private static final Color ACTIVE_SELECTED_FG = ACTIVE_BG_COLOR;
    private static final Color ACTIVE_SELECTED_BG = ACTIVE_FG_COLOR;
    /**
     * Loaded once, from the bundle of whichever node is built first; later nodes reuse them and
     * never read their own bundle for fonts.
     */
    private static Font c_activeFont;
    private static Font c_font;
    private STUserStatus m_status;
    private String m_description;

    private String m_name;
    /**
     * Starts empty; AwarenessModel reads it, keyed entries holding STExtendedAttribute values, to
     * decide which column shows content and which shows the provider's empty content.
     */
    private Hashtable m_attributes = new Hashtable();
    protected STBundle m_res;
    
    private Logger m_logger = Logger.getLogger( "com.pelrara.sametime.awarenessui" );

    public AwarenessNode( Object key, String displayName, String internalName, Image icon, STBundle res){
        super(key, displayName, icon);
        m_name = internalName;
        m_res = res;
        updateFonts();
    }
    
    public AwarenessNode( Object key, String displayName, Image icon, STBundle res){
        super(key, displayName, icon);
        m_name = null;
        m_res = res;
        updateFonts();
    }
    
    public AwarenessNode( Object key, String displayName, String internalName, Image icon, Vector leftData, Vector rightData, STBundle res ){
        super( key, displayName, icon, leftData, rightData );
        m_name = internalName;
        m_res = res;
        updateFonts();
    }
    
    //updateFonts
    private void updateFonts() {
        // The null check makes font loading a one-time step, so later changes to the bundle's font
        // entries do not reach any node.
        if ( null == c_font ) {
	    	c_font = m_res.getFont("FONT_PLAIN_NAME", "FONT_PLAIN_STYLE", "FONT_PLAIN_SIZE");
	    	if ( m_logger.isLoggable ( Level.FINEST ) ) {
	    		m_logger.logp(
	    			Level.FINEST,
	    			getClass().getName(),
	    			"updateFonts",
	    			"Awareness Node Font Name: " + c_font.getName() );	
	    		m_logger.logp(
	    			Level.FINEST,
	    			getClass().getName(),
	    			"updateFonts",
	    			"Awareness Node Font Size: " + c_font.getSize() );	
	    	}
	    	// Online nodes use this bold copy of the plain font, with the same name and size.
	    	c_activeFont = new Font( c_font.getName(), Font.BOLD, c_font.getSize() );
        }
    }

    //setStatus
    public void setStatus( STUserStatus status ) {
        m_status = status;
        // The description is copied now, so getDescription reflects the status given here until
        // the next setStatus call.
        m_description = status.getStatusDescription();
    }

    protected short getStatus() {
        return m_status.getStatusType();
    }

    public String getDescription() {
        String desc = null;
        if ( null != m_description && m_description.trim().length() != 0 ) {
            // A non-blank status description wins over the status type, prefixed with the internal
            // name or, when the node was built without one, the display value, such as "jdoe: In a
            // meeting".
            String name = (m_name != null)? m_name: m_value;
            desc = name + ": " + m_description;
        }
        else {
        	// The type checks run in this order and the first match picks the bundle message; an
        	// unmatched type leaves the result null.
        	if ( m_status.isStatus( (short) 512 ) ) {
	        	desc = m_res.formatString("IS_MOBILE", m_name);
	        }
        	else if ( m_status.isStatus( (short) 32 ) ) {
	        	desc = m_res.formatString("IS_NOW_ACTIVE", m_name);
	        }
	        else if ( m_status.isStatus( (short) 96 ) ) {
	            desc = m_res.formatString("IS_NOW_AWAY", m_name);
	        }
	        else if (m_status.isStatus( (short) 128 )) {
	            desc = m_res.formatString("ASKED_NOT_TO_BE_DISTURBED", m_name); 
	        }
	        else if ( m_status.isStatus( (short) 64 ) ) {
	        	desc = m_res.formatString("IS_NOT_USING", m_name);
	        }
	        else if ( m_status.isStatus( (short) 0 ) ) {
	        	desc = m_res.formatString("IS_NOW_OFFLINE", m_name);
	        }
	        else {
	        	if ( m_logger.isLoggable ( Level.FINEST ) ) {
		        	m_logger.logp(
			        	Level.FINEST,
			        	getClass().getName(),
			        	"getDescription",
			        	"getDescription() : Unknown user status - returning description null" );
	        	}
	        }
        }
        return desc;
    }

    //getBackground
    protected Color getBackground() {
        // Online nodes get fixed green-on-window colors; offline nodes fall back to the base
        // node's colors.
        if( isOnline() ) {
            if( isSelected() ) {
            	return ACTIVE_SELECTED_BG;
            }
            return ACTIVE_BG_COLOR;
        } else {
            return super.getBackground();
        }
    }
    
    //getForeground
    protected Color getForeground() {
        if( isOnline() ) {
            if( isSelected() ) {
            	return ACTIVE_SELECTED_FG;
            }
            return ACTIVE_FG_COLOR;
        } else {
            return super.getForeground();
        }
    }
    
    protected Font getFont() {
        return isOnline() ? c_activeFont : c_font;
    }

    //isOnline
    public boolean isOnline() {
        // Any status other than type 0 counts as online, which also drives the bold font and green
        // colors.
        return !m_status.isStatus( (short) 0 );
    }

    public String getName() {
        return m_name;
    }
    
    public Hashtable getAttributes(){
        return m_attributes;
    }
    
}
