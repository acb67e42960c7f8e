// Stand-in for the community server: its user attributes service, through which server
// applications set attributes of the users they log in, for the users' watchers to see.
package stubs.community;

import com.pelrara.sametime.core.types.STAttribute;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.util.NdrInputStream;

import java.io.IOException;

/**
 * Serves the manage-attributes channel: each change (-32766) of an attribute, a marked block of
 * request id, user id and attribute, and each removal (-32767: request id, user id and key) goes to
 * the watchers of the user through the awareness service.
 */
public class UserAttributeHandler implements ServiceHandler {
    public static final int SERVICE_TYPE = 0x44;
    private static final short CHANGE_ATTR = -32766;
    private static final short REMOVE_ATTR = -32767;

    private final AwarenessHandler m_awareness;

    public UserAttributeHandler(AwarenessHandler awareness) {
        m_awareness = awareness;
    }

    public int channelCreated(ServiceChannel channel) {
        return 0;
    }

    public void received(ServiceChannel channel, short msgType, byte[] data) {
        if (msgType != CHANGE_ATTR && msgType != REMOVE_ATTR) {
            return;
        }
        try {
            NdrInputStream in = new NdrInputStream(data);
            in.loadMark();
            in.readInt();
            STId user = new STId(in);
            if (msgType == REMOVE_ATTR) {
                m_awareness.attributeRemoved(user, in.readInt());
            } else {
                m_awareness.attributeChanged(user, new STAttribute(in));
            }
        } catch (IOException e) {
            // a malformed request is dropped
        }
    }

    public void channelClosed(ServiceChannel channel, int reason) {
    }
}
