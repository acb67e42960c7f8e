package com.pelrara.sametime.telephony;

import com.ibm.telephony.conferencing.event.ConferenceResponse;
import com.ibm.telephony.conferencing.event.ConferenceResponseAdapter;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Response Adapter.  This class will deliver response information to user
 * when error conditions = specific to a particular activity occur.
 */
public class TelephonyActivityResponseAdapter  extends ConferenceResponseAdapter {


    /**
     * Logs only I/O failures while encoding the error payload.
     */
    private static Logger logger = Logger.getLogger(TelephonyActivityResponseAdapter.class.getName());

    // The user who can accept this response.
    private UserBinding user;

    //
    // CONSTRUCTOR //
    //

    public TelephonyActivityResponseAdapter(UserBinding user) {
        super();
        setUser(user);
        // Without a user, the locale stays at the adapter's default.
        if (user != null)
            setLocale(user.getLocale());
    }

    /**
     * Request failed.
     *
     * Sends data to the user on a specific Place Attribute type
     */
    public void requestFailed(ConferenceResponse response) {
        // inform super class of error.
          super.requestFailed(response);

        // Obtain the Error code and text for the response event
        String errorText = response.getErrorText();
        // Null becomes an empty string, because writeUTF throws on null.
        if (errorText == null || errorText.length() == 0) {
            errorText = "";
        }

        // without a user there is nobody to send the error to
        if (getUser() == null) {
            // The superclass has already been told about the failure before this return.
            return;
        }

        try {
            // Create ByteArrayOutputStream to write data to.  A
            // DataOutputStream is used to write the data
            ByteArrayOutputStream boas = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(boas);

            // Now write Error Code and Error Text
            dos.writeUTF(response.getErrorCode());
            dos.writeUTF(errorText);

            // Send the data to the PlaceUser.
            getUser().getPlaceUser().sendData(PlacesIds.RESPONSE_ERROR_MESSAGE, boas.toByteArray());
        }
        catch (IOException ex) {
            if (logger.isLoggable(Level.SEVERE))
                logger.log(Level.SEVERE, ex.getMessage(), ex);
        }
    }

    //
    // PRIVATE'S //
    //

    private UserBinding getUser() { return user; }
    private void setUser(UserBinding user) { this.user = user; }
}
