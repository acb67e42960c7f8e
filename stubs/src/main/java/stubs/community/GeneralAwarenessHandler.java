// Stand-in for the community server: its general awareness service, through which server
// applications set attributes of their own (such as the availability of a service they offer).
package stubs.community;

import com.pelrara.sametime.core.types.STAttribute;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.util.NdrInputStream;
import com.pelrara.sametime.core.util.NdrOutputStream;

import java.io.IOException;

/**
 * Serves the general awareness channel: each change (-32766: request id, owner id, attribute) or
 * removal (-32767: request id, owner id, key) of an attribute of the owner, or of the channel's
 * user where the owner id is empty, is kept and passed to the owner's watchers through the
 * awareness service, and answered (-32765) with its request id and success.
 */
public class GeneralAwarenessHandler implements ServiceHandler {
    public static final int SERVICE_TYPE = 44;
    private static final short PUSH_RESPONSE = -32765;
    private static final short CHANGE_ATTR = -32766;
    private static final short REMOVE_ATTR = -32767;

    private final AwarenessHandler m_awareness;

    public GeneralAwarenessHandler(AwarenessHandler awareness) {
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
            int requestId = in.readInt();
            STId owner = new STId(in);
            if (owner.getId().length() == 0) {
                owner = channel.getUser().getId();
            }
            if (msgType == REMOVE_ATTR) {
                m_awareness.attributeRemoved(owner, in.readInt());
            } else {
                m_awareness.attributeChanged(owner, new STAttribute(in));
            }
            NdrOutputStream out = new NdrOutputStream();
            out.startMark();
            out.writeInt(requestId);
            out.writeBoolean(true);
            out.dumpMarks();
            channel.send(PUSH_RESPONSE, out.toByteArray());
        } catch (IOException e) {
            // a malformed request gets no answer
        }
    }

    public void channelClosed(ServiceChannel channel, int reason) {
    }
}
