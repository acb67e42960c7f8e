package com.pelrara.sametime.streamedmedia.recorder;

/**
* This class is a compressed frame and the compressor settings as well
*/

public class AudioCompressorSettings extends CompressedFrame
{
    /**
     * A repository for the Sensitivity factor
     */
    private int Sensitivity_Factor = 20;

    /**
     * A repository for the Voice_Detected flag
     */
    private boolean Voice_Detected;

    /**
     * A repository for the Silence sensitivity threshold
     */
    private int Silence_Sensitivity_Threshold;

    /**
     * A repository for the VU Levels
     */
    private int VU_Levels;

    /**
     * A repository for the VU Peak
     */
    private int VU_Peak;

    /**
     * A repository for the Silence Suppression flag
     */
    private boolean Silence_Suppression;

    /**
     * A repository for the Gain
     */
    private double Gain;

    /**
     * A repository for the ID
     */
    private int Compressor_Instance_Number;

    /**
     * The current running range for the silence suppression
     */
    private static final float SILENCE_SENSITIVITY_RANGE = 25000.0f;

    /**
     * This method returns the Voice_Detected flag
     */
    public boolean isVoiceDetected()
    {
        return Voice_Detected;
    }

    /**
     * This method sets the Voice_Detected flag
     */
    public void setVoiceDetected(boolean Voice_Detected)
    {
        this.Voice_Detected = Voice_Detected;
    }

    /**
     * This method returns the Sensitivity Factor
     */
    public int getSensitivityFactor()
    {
        return Sensitivity_Factor;
    }

    /**
     * This method sets the Silence_Sensitivity_Threshold and the Sensitivity Factor
     */
    public void setSensitivityFactor(int factor)
    {
        // The threshold is recomputed on each call; the factor is not limited to the 0-100 range.
        Sensitivity_Factor = factor;

        // The sensitivity is a percentage of the running range
        Silence_Sensitivity_Threshold = (int) (Sensitivity_Factor / 100.0f * SILENCE_SENSITIVITY_RANGE);
    }

    /**
     * This method sets the new Compressor ID
     */
    public void setCompressorInstanceNumber(int ID)
    {
        Compressor_Instance_Number = ID;
    }

    /**
     * This method retrieves the current Compressor ID
     */
    public int getCompressorInstanceNumber()
    {
        return Compressor_Instance_Number;
    }

    /**
     * This method sets the new Silence_Suppression value
     */
    public void setSilenceSuppression(boolean Silence_Suppression)
    {

        this.Silence_Suppression = Silence_Suppression;
    }

    /**
     * This method retrieves the current Silence_Suppression value
     */
    public boolean isSilenceSuppression()
    {
        return Silence_Suppression;
    }

    /**
     * This method sets the new Gain value
     */
    public void setGain(double Gain)
    {
        this.Gain = Gain;
    }

    /**
     * This method retrieves the current Gain value
     */
    public double getGain()
    {
        return Gain;
    }

    /**
     * This method sets the VU_Levels to the new value
     */
    public void setVuLevels(int vuLevels)
    {
        VU_Levels = vuLevels;
    }

    /**
     * This method retrieves the current VU_Levels
     */
    public int getVuLevels()
    {
        return VU_Levels;
    }

    /**
     * This method retrieves the current VU_Peak
     */
    public int getVuPeak()
    {
        return VU_Peak;
    }

    /**
     * This is the default constructor. It creates an instance of this object and initialises the status.
     */
    public AudioCompressorSettings()
    {
        super();

        // Default of 20% sensitivity as a percentage of the running range
        Silence_Sensitivity_Threshold = (int) (Sensitivity_Factor / 100.0f * SILENCE_SENSITIVITY_RANGE);

        VU_Levels = 10;
        Gain = 0.5;
        Silence_Suppression = true;
        Voice_Detected = false;

        // A value of -1 means no compressor instance has been assigned.
        Compressor_Instance_Number = -1;
    } // end of constructor
}
