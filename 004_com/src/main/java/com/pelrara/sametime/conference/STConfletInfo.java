package com.pelrara.sametime.conference;

import com.pelrara.sametime.conference.event.STConferenceListener;
import com.pelrara.sametime.connection.MCSInterface;

/**
 * This class contains information about a conflet application registered with
 * this conference.
 */
public class STConfletInfo {
	//
	//  Instance Fields
	//
	//------------------------------------------------------------------------------
	private String                Conflet_Name       = null;
    private STConferenceListener  Conference_Listener = null;
    private MCSInterface          MCS_Interface      = null;
    /**
     * Instantiate a data structure representing a "registered conflet".
     */
	protected STConfletInfo(String conflet_name, STConferenceListener conference_listener, MCSInterface mcs_interface) {
		// The MCS interface is null for the NodeController entry.
		Conflet_Name       = conflet_name;
		Conference_Listener = conference_listener;
		MCS_Interface      = mcs_interface;
	}
	/**
	 * Return the name of this registered conflet.
	 *
	 * @return The name
	 */
	public String getConfletName() {
		// This name is the key into the core conflet table.
		return (Conflet_Name);
	}
	/**
	 * Return the MCSInterface associated with this registered conflet.
	 *
	 * @return The MCSInterface
	 */
	public MCSInterface getMCSInterface() {
		// This is null for the NodeController entry registered by initialize.
		return (MCS_Interface);
	}
	/**
	 * Return the STconferenceListener for this registered conflet.
	 *
	 * @return The STConferenceListener
	 */
	public STConferenceListener getConferenceListener() {
		return (Conference_Listener);
	}
}
