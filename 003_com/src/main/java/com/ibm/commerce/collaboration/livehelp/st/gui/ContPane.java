/*
 * Shows one child card at a time, chosen by its label, and tells each registered TabListener which
 * label was just shown. It also reserves fixed insets around the cards and paints a beveled border
 * inside them. Cards go in through the inherited add with a label constraint, then setTab with
 * that label switches the CardLayout and notifies listeners in the order they were added.
 */
package com.ibm.commerce.collaboration.livehelp.st.gui;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Panel;
import java.util.Vector;

public final class ContPane extends Panel {
Vector listeners= new Vector();
TabService tabService= null;

    public ContPane() {
        setLayout(new CardLayout());
    }
    
    public ContPane( TabListener l ) {
         this();
         listeners.addElement(l);
    }
    
    public synchronized void addTabListener( TabListener l ) {
         listeners.addElement( l  );
    }

    public synchronized void removeTabListenerListener( TabListener l ) {
        listeners.removeElement( l  );
    }
       
     /**
      * Works on a clone so that setting the fixed 7-pixel sides and 20-pixel bottom leaves the
      * superclass's Insets object untouched.
      */
     public Insets getInsets() {
        Insets i = (Insets) super.getInsets().clone();
        i.top= 7;
        i.right= 7;
        i.left= 7;
        i.bottom= 20;
        return i;
     }
 
    /**
     * Draws two one-pixel rings in four color passes, outer lines first and then the lines one
     * pixel inside; the raised flag swaps which colors go to which edges.
     */
    public void draw3dRect(Graphics g, int x, int y, int width, int height, boolean raised) {
        g.setColor(raised ? Color.white : Color.gray);
        g.drawLine(x, y + height - 1, x + width - 1, y + height - 1);
        g.drawLine(x, y, x, (y + height) - 2);

        g.setColor(raised ? Color.black : Color.white);
        g.drawLine(x + width - 1, y, x + width - 1, y + height - 1);
        g.drawLine(x, y, x + width - 2, y);

        g.setColor(raised ? Color.lightGray : Color.black);
        g.drawLine(x + 1, y + height - 2, x + width - 2, y + height - 2);
        g.drawLine(x + 1, y + 1, x + 1, (y + height) - 3);

        g.setColor(raised ? Color.gray : Color.lightGray);
        g.drawLine(x + 1, y + 1, x + width - 3, y + 1);
        g.drawLine(x + width - 2, y + 1, x + width - 2, y + height - 2);
    }


    public void paint( Graphics g ) {
		draw3dRect(g, 0, 0, getSize().width - 1, getSize().height + 1, true);
    }

    /**
     * The card is switched before listeners run, so they see the new card already showing; a label
     * with no card leaves the display as it is but still notifies every listener.
     */
    public void setTab( String label ) {
        ((CardLayout)getLayout()).show(this,label);

           for( int i= 0; i < listeners.size(); i++ ) {
               TabListener l= (TabListener) listeners.elementAt(i);
               l.tabChanged( label );
           }
    }

}
