/*
 * Public text and icon pair that StLabel paints; either may be null.
 */
package com.pelrara.sametime.guiutils.sttable;

public class StLabelAndIcon
{
    public StLabelAndIcon(String s, StIcon icon1)
    {
	label = s;
	icon = icon1;
    }

    public String label;
    public StIcon icon;
}
