/*
 * Audio player or recorder controller. It adds audio listeners, silence-suppression sensitivity,
 * VU meter rate and level count, and gain to the base media controller. It can also open a
 * configuration dialog, which may throw StreamedMediaException.
 */
package com.pelrara.sametime.streamedmedia;

import com.pelrara.sametime.streamedmedia.event.AudioControllerListener;

public
interface AudioController extends MediaController {

/**
 * The two audio format codes, 0 and 1; no method shown here takes or returns them.
 */
public static final int G723_FORMAT = 1;

public static final int G711_FORMAT = 0;

public void removeAudioControllerListener(AudioControllerListener listener);

public void addAudioControllerListener(AudioControllerListener listener);

public int getSilenceSuppressionSensitivity();

public void setSilenceSuppressionSensitivity(int sensitivity);

public void showConfigDialog() throws StreamedMediaException;

public int getVUUpdateRate();

public void setVUUpdateRate(int updateRate);

public int getNumberOfVULevels();

public void setNumberOfVULevels(int numberOfVULevels);

public double getGain();

public void setGain(double gain);

}
