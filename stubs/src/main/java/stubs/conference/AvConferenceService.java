// Stand-in for the internal audio/video conference service adapter (the conference bridge's
// adapter) that the deployment installs as ConferenceServiceClass in
// sametime_internal_av/ConferenceManager.properties. It keeps the conferences it is asked to
// create, with their documents, users and properties, and answers each request from that state;
// the SIP signalling of a SIP controlled conference stays with the focus.
package stubs.conference;

import com.ibm.telephony.conferencing.ConferenceException;
import com.ibm.telephony.conferencing.Login;
import com.ibm.telephony.conferencing.Property;
import com.ibm.telephony.conferencing.event.ConferenceResponseHandler;
import com.ibm.telephony.conferencing.spi.AbstractSipConferenceService;
import com.ibm.telephony.conferencing.spi.DefaultConference;
import com.ibm.telephony.conferencing.spi.DefaultUser;

import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class AvConferenceService extends AbstractSipConferenceService {
    private final AtomicInteger ids = new AtomicInteger();
    private final Map<String, String> documents = new ConcurrentHashMap<String, String>();

    public void start() {
        super.start();
        setAvailable(true);
    }

    public Properties getConfiguration() {
        return getProperties();
    }

    protected void disposeConference(DefaultConference conference) {
        documents.remove(conference.getId());
    }

    protected void populateDefaultConferenceProperties(DefaultConference conference) {
    }

    protected void populateDefaultUserProperties(DefaultUser user) {
    }

    public void processValidateConference(Login login, String id, ConferenceResponseHandler h) throws ConferenceException {
        if (!documents.containsKey(id)) {
            throw new ConferenceException("No conference " + id);
        }
        deliverValidateConferenceResponse(id, h);
    }

    public void processCreateConference(Login login, String document, ConferenceResponseHandler h) {
        String id = "conf" + ids.incrementAndGet();
        documents.put(id, document);
        deliverCreateConferenceResponse(id, document, h);
    }

    public void processEditConference(Login login, String id, String document, ConferenceResponseHandler h) {
        documents.put(id, document);
        deliverEditConferenceResponse(id, document, h);
    }

    public void processDeleteConference(Login login, String id, ConferenceResponseHandler h) {
        documents.remove(id);
        deliverDeleteConferenceResponse(id, h);
    }

    public void processRegisterUser(Login login, String id, String name, String role, String pin, ConferenceResponseHandler h) throws ConferenceException {
        registerUser(name, role, pin, null, conference(id));
        deliverRegisterUserResponse(id, name, role, pin, h);
    }

    public void processRegisterUserSip(Login login, String id, String name, String role, String pin, String uri, ConferenceResponseHandler h) throws ConferenceException {
        registerUser(name, role, pin, uri, null, conference(id));
        deliverRegisterUserSipResponse(id, name, role, pin, uri, h);
    }

    public void processUnregisterUser(Login login, String id, String name, ConferenceResponseHandler h) throws ConferenceException {
        DefaultUser user = conference(id).getUserWithName(name);
        if (user != null) {
            unregisterUser(user);
        }
        deliverUnregisterUserResponse(id, name, h);
    }

    public void processStartConferenceControl(Login login, String id, List properties, ConferenceResponseHandler h) throws ConferenceException {
        DefaultConference conference = getConferenceWithId(id);
        if (conference == null) {
            if (!documents.containsKey(id)) {
                throw new ConferenceException("No conference " + id);
            }
            conference = createConference(login, id, properties, null);
        }
        deliverStartConferenceControlResponse(conference, h);
    }

    public void processStopConferenceControl(DefaultConference conference, ConferenceResponseHandler h) {
        deliverStopConferenceControlResponse(conference, h);
    }

    public void processSetConferenceProperty(DefaultConference conference, Property property, ConferenceResponseHandler h) {
        conference.setProperty(property);
        deliverSetPropertyResponse(conference, property, h);
    }

    public void processDial(DefaultUser user, String endPoint, String dialMode, ConferenceResponseHandler h) {
        deliverDialResponse(user, endPoint, dialMode, h);
    }

    public void processDialExtended(DefaultUser user, String endPoint, String dialMode, int mediaFlags, ConferenceResponseHandler h) {
        deliverDialExtendedResponse(user, endPoint, dialMode, mediaFlags, h);
    }

    public void processAssociate(DefaultUser user, DefaultUser associated, ConferenceResponseHandler h) {
        associateUsers(user, associated);
        deliverAssociateResponse(user, associated, h);
    }

    public void processDisconnectUser(DefaultUser user, ConferenceResponseHandler h) {
        unregisterUser(user);
        deliverDisconnectUserResponse(user, h);
    }

    public void processSetUserProperty(DefaultUser user, Property property, ConferenceResponseHandler h) {
        user.setProperty(property);
        deliverSetPropertyResponse(user, property, h);
    }

    public void processMediaControl(DefaultUser user, int control, int media, ConferenceResponseHandler h) {
        deliverMediaControlResponse(user, control, media, h);
    }

    public void processTimeoutError(ConferenceResponseHandler h) {
        deliverFailureResponse("com.ibm.telephony.conferencing.error.Timeout", "Request timed out", h);
    }

    private DefaultConference conference(String id) throws ConferenceException {
        DefaultConference conference = getConferenceWithId(id);
        if (conference == null) {
            throw new ConferenceException("No conference " + id);
        }
        return conference;
    }
}
