// Stand-in for the rich meeting client's SWT helpers (not served by Maven Central): tells whether
// the user interface runs right to left, from the JVM's default locale.
package com.ibm.collaboration.realtime.ui.util;

import java.awt.ComponentOrientation;
import java.util.Locale;

public class SwtUtils
{
	public static boolean isRunningBidiUI()
	{
		return !ComponentOrientation.getOrientation(Locale.getDefault()).isLeftToRight();
	}
}
