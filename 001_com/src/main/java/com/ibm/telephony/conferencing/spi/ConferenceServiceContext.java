package com.ibm.telephony.conferencing.spi;

public interface ConferenceServiceContext {
	
	/**
	 * The logger name is used exactly as spelled, so any logging setup must use this string to
	 * find it.
	 */
	public static final String GLOBAL_LOGGER = "com.ibm.telephony.conferenceing.GlobalLogger";	
	 /**
	  * In some conferencing systems, leaders are able to unmute an audio user using a keyed entry of 
	  * a PIN.  To enable the lobby in this case, the user that the leader unmutes must have a known 
	  * userName prefix so that audio clients can designate users as those to be unmuted.
	  * @return the user name prefix of audio users
	  */
    public String getAudioUserNamePrefix();

}
