/*
 * Shows an awareness list with mic, speaker and camera columns and acts as its own ContentProvider
 * for headers and cells. Each column is keyed on attribute 1 plus one of attributes 2, 3 or 4,
 * which the constructor adds to the awareness filter. getContent draws a check or a cross when
 * attribute 1 is present, and the question image otherwise. The list is given an AVController, so
 * its popup carries the AV commands.
 */
package com.pelrara.sametime.awarenessui.av;

import com.pelrara.sametime.awareness.AwarenessService;
import com.pelrara.sametime.awarenessui.list.AwarenessList;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.guiutils.tree.CellData;
import com.pelrara.sametime.guiutils.tree.ColumnAttributes;
import com.pelrara.sametime.guiutils.tree.ContentProvider;
import com.pelrara.sametime.resourceloader.ResourceLoaderService;
import com.pelrara.sametime.resourceloader.STBundle;

import java.awt.Image;
import java.util.Hashtable;

public class CapabilitiesList extends AwarenessList implements ContentProvider {

    private ResourceLoaderService m_loader;
    private STBundle m_res;
    private ColumnAttributes m_micColumn, m_speakerColumn, m_cameraColumn;

    /**
     * The loader and bundle must be set before addColumns, which reads the tooltips and the
     * name-column title from the bundle.
     */
    public CapabilitiesList( STSession session, boolean modifiable ) {
        super( session, modifiable, null );
        m_loader = ( ResourceLoaderService )session.getCompApi( "com.pelrara.sametime.resourceloader.ResourceLoaderComp" );      
        m_res = m_loader.getBundle( "properties/awarenessui" );
        addColumns();

        // Filter the community session to listen to the capability attributes
        AwarenessService awareSvc = ( ( AwarenessService )session.getCompApi( "com.pelrara.sametime.awareness.AwarenessComp" ) );
        awareSvc.addToAttrFilter( new int[] { 1,
                                              2,
                                              3,
                                              4
        } );        
        
        // Uses the list's model, so this runs after the superclass constructor.
        setController( new AVController( m_model ) );
    }


    private void addColumns() {
        
        // Add columns
        int[] keys = { 1,
                       2
        };
        m_micColumn = new ColumnAttributes( keys, 1, this );
        m_micColumn.setTooltipText( m_res.getString( "TOOLTIP_MIC_COL" ) );
        addColumn( m_micColumn );

        keys = new int[] { 1,
                           3
        };
        m_speakerColumn = new ColumnAttributes( keys, 2, this );
        m_speakerColumn.setTooltipText( m_res.getString( "TOOLTIP_SPEAKER_COL" ) );
        addColumn( m_speakerColumn );

        keys = new int[] { 1,
                           4
        };
        m_cameraColumn = new ColumnAttributes( keys, 3, this );
        m_cameraColumn.setTooltipText( m_res.getString( "TOOLTIP_CAMERA_COL" ) );
        addColumn( m_cameraColumn );

        setTooltipForNameColumn( m_res.getString( "TOOLTIP_NAME_COL" ) );
        
        setNameColData( new CellData( m_res.getString( "TITLE_NAME_COL" ) ) );
    }

    
    /**
     * Returns null for any column other than the three created in addColumns, such as the name
     * column.
     */
    public CellData getColumnHeader( ColumnAttributes ca ) {
        
        CellData cd = null;
        
        if( ca == m_micColumn ) {
            Image img = m_loader.getImage( "images/mike.gif" );
            cd = new CellData( img );
        }
        else if( ca == m_speakerColumn ) {
            Image img = m_loader.getImage( "images/speaker.gif" );
            cd = new CellData( img );
        }
        else if( ca == m_cameraColumn ) {
            Image img = m_loader.getImage( "images/video.gif" );
            cd = new CellData( img );
        }

        return cd;
    }

    
    /**
     * When attribute 1 is set, the column's own key decides the image. For example, a user with
     * keys 1 and 3 gets a cross under mic, a check under speaker and a cross under camera. Without
     * key 1, every column falls back to getEmptyContent. For any other column hasCapability stays
     * false, so the cross is shown.
     */
    public CellData getContent( ColumnAttributes ca, Hashtable att ) {
        
        Image img = null;
        boolean hasCapability = false;
        CellData cd = null;

        // Attribute 1 is present for every column whenever the user is online
        Object type = att.get( new Integer( 1 ) );
        if( null != type ) {
            Object attr;

            if( ca == m_micColumn ) {
                attr = att.get( new Integer( 2 ) );
                hasCapability = null != attr;
            }
            else if( ca == m_speakerColumn ) {
                attr = att.get( new Integer( 3 ) );
                hasCapability = null != attr;
            }
            else if( ca == m_cameraColumn ) {
                attr = att.get( new Integer( 4 ) );
                hasCapability = null != attr;
            }    

            if( hasCapability ) {
                img = m_loader.getImage( "images/check.gif" );
            }
            else {
                img = m_loader.getImage( "images/x.gif" );
            }

            cd = new CellData( img );
        }
        else {
            // The ST user is not logged in. Get the non logged in case image for the column.
            cd = getEmptyContent( ca );
        }

        return cd;
    }

    
    /**
     * Ignores which column is asked for and returns the question image for all of them.
     */
    public CellData getEmptyContent( ColumnAttributes ca ) {
        return new CellData( m_loader.getImage( "images/question.gif" ), 1 );
    }
}
