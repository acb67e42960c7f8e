/*
 * Video player or recorder controller: it adds docking, a viewable component and format and
 * configuration dialogs, plus constants for picture sizes and codecs.
 */
package com.pelrara.sametime.streamedmedia;

import java.awt.Component;

public
interface VideoController extends MediaController {
		
// height values
public static final int IVIDEO_HEIGHT = 144;
/**
 * Each height pairs with the width of the same prefix: CIF 352x288, QCIF 176x144 and S_QCIF 88x72,
 * each half the one before.
 */
public static final int CIF_HEIGHT = 288;
public static final int QCIF_HEIGHT = 144;
public static final int S_QCIF_HEIGHT = 72;

// width values
public static final int IVIDEO_WIDTH = 768;
public static final int CIF_WIDTH = 352;
public static final int QCIF_WIDTH = 176;
public static final int S_QCIF_WIDTH = 88;

// Video format chart
public static final int IVIDEO_FORMAT = 4;
/**
 * Format codes run from 1 for S_QCIF up to 4 for IVIDEO.
 */
public static final int CIF_FORMAT = 3;
public static final int QCIF_FORMAT = 2;
public static final int S_QCIF_FORMAT = 1;

// Video codec chart
public static final int H263_FORMAT = 1;
public static final int H261_FORMAT = 0;

public void setVideoDocked(boolean docked);

public Component getViewableComponent();

public void showFormatDialog() throws StreamedMediaException;

public void showConfigDialog() throws StreamedMediaException;

}
