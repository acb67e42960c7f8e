package com.pelrara.sametime.gdk.tooltip;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Panel;
import java.awt.SystemColor;
import java.awt.Toolkit;

/**
 * Tip text panel that sizes itself to its text, the current label font and the fixed insets.
 */
public class TipLabel extends Panel {

    private static Font labelFont = new Font("Dialog", Font.PLAIN, 12);

    private String text = null;
    /**
     * Shared by all labels; nonzero only for styles other than BOLD and PLAIN, set in
     * setLabelFont.
     */
    private static int extraWidth = 0;

    private static Color background = SystemColor.info;
    private static Color foreground = SystemColor.infoText;

    private static final int textInset = 3;
    private static final int borderInset = 3;

    public void paint(Graphics g) {
        if(text != null) {
            FontMetrics fm = getFontMetrics(labelFont);
            // calculate width of the label
            int labelWidth = fm.stringWidth(text) + borderInset + textInset +
                    extraWidth;
            // calculate height of the label
            int labelHeight = fm.getHeight() + borderInset + textInset;

            // Resize on every paint so a font change made after setText still fits the text.
            setSize(labelWidth, labelHeight);

            // set font
            g.setFont(labelFont);
            // fill background
            g.setColor(background);
            g.fillRect(0, 0, labelWidth, labelHeight);
            // draw border
            g.setColor(foreground);
            // Minus one so the right and bottom edges of the border fall inside the component.
            g.drawRect(0, 0, labelWidth - 1, labelHeight - 1);

            // center drawing of the text
            int x = textInset;
            // Centers the text vertically: the spare height split in half, plus ascent to reach
            // the baseline.
            int y = ((labelHeight - fm.getHeight()) / 2) + fm.getAscent();

            g.drawString(text, x, y);
        }

    } // paint()


    public void update(Graphics g)
    {
        paint( g );
        // Painting automatically fills in background, so call paint.
    } // update()


    /**
     * Affects every label, since the font and extra width are static; existing labels pick it up
     * on their next paint.
     */
    public static void setLabelFont( Font font )
    {
        labelFont = font;

        // If the style equals Font.BOLD or Font.PLAIN then there
        // is no need to adjust the ToolTip's width, since the
        // default is for unbolded text.
        int style = font.getStyle();
        if ( style == Font.BOLD || style == Font.PLAIN )
            extraWidth = 0;
        else
        {
            // The rule of thumb is that if we are shifting styles,
            // at least add the maximum advance (as a minimum)
            // so that the entire string is seen. This isn't perfect,
            // but it helps.
            FontMetrics fm = Toolkit.getDefaultToolkit().getFontMetrics( font );
            // Example: a max advance of 14 adds 7 pixels of width.
            extraWidth = ( fm.getMaxAdvance() / 2 );
        }
    } // setLabelFont()


    /**
     * The size set by setText or paint serves as the minimum, so layout keeps the label at its
     * text size.
     */
    public Dimension getMinimumSize()
    {
        return getSize();
    } // getMinimumSize()


    public Dimension getPreferredSize()
    {
        return getMinimumSize();
    } // getPreferredSize()


    /**
     * A null text is ignored, so the previous text and size stay.
     */
    public void setText(String text) {
        if(text != null) {
            this.text = text;
            FontMetrics fm = getFontMetrics(labelFont);
            setSize(fm.stringWidth(this.text) + textInset +
                    borderInset + extraWidth, fm.getHeight() +
                    textInset + borderInset);
        }
    } // setText()

} // class TipLabel
