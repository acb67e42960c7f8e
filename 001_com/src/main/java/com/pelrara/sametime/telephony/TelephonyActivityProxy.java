package com.pelrara.sametime.telephony;

import com.ibm.telephony.conferencing.Conference;
import com.ibm.telephony.conferencing.Property;
import com.pelrara.sametime.placessa.PlaceMemberEvent;

import java.util.Properties;

/**
 * This interface defines the API for an activity proxy.
 *
 * Proxies represent a single activity maintained between two or more
 * clients using the appropriate metadata
 *
 */
public interface TelephonyActivityProxy {



    /**
     * Frees the proxy's resources when its activity ends.
     */
    public void processDispose();

    /**
     * This method will asynchronously fetch the configuration information
     * to use for the conference.  When the configuration is found is fact usable, The
     * method will update the place with the set of attributes
     */
    public void processGetConfiguration(Properties properties);

    /**
     * This will synchronize the user list and  the properties of the
     * conference.  It will also create a one to one mapping between
     * users on the conference and the place memebrs
     *
     * @param conference Conference
     */
    public void processStartConferenceControl(Conference conference);

    /**
     * Processes an attribute event of the place.
     *
     * @param placeMemberEvent PlaceMemberEvent
     */
    public void processPlaceAttribute(PlaceMemberEvent placeMemberEvent);

    /**
     * Offset gives the start position within data.
     */
    public void processDataReceived(Integer type, int offset, byte data[]);

    /**
     * Creates a conference for the given phone number and access code.
     */
    public void processCreateConference(String phoneNumber, String accessCode);

    /**
     * Called when a conference property changes, so the place can be updated.
     */
    public void processConferencePropertyChanged(Property property);
}
