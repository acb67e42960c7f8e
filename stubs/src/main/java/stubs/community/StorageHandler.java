// Stand-in for the community server: its storage service, which keeps each user's attributes in
// memory for the life of the server.
package stubs.community;

import com.pelrara.sametime.core.constants.STError;
import com.pelrara.sametime.core.types.STAttribute;
import com.pelrara.sametime.core.util.NdrInputStream;
import com.pelrara.sametime.core.util.NdrOutputStream;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Serves the storage channel: a query (4: request id, count, then attribute keys, or attributes
 * whose value is a checksum) is answered (5) with the request id, a result and the stored
 * attributes found; a store (6: request id, count, attributes) is answered (7) with the request
 * id and a result. A query that misses a key has the result STORAGE_ATTRIB_NOT_EXIST.
 */
public class StorageHandler implements ServiceHandler {
    public static final int SERVICE_TYPE = 24;
    private static final short QUERY = 4;
    private static final short QUERY_REPLY = 5;
    private static final short STORE = 6;
    private static final short STORE_REPLY = 7;

    /** user id -> Hashtable (Integer key -> byte[] value) */
    private final Hashtable m_store = new Hashtable();

    public int channelCreated(ServiceChannel channel) {
        return 0;
    }

    public void received(ServiceChannel channel, short msgType, byte[] data) {
        if (msgType != QUERY && msgType != STORE) {
            return;
        }
        String user = channel.getUser().getId().getId();
        Hashtable attrs;
        synchronized (m_store) {
            attrs = (Hashtable) m_store.get(user);
            if (attrs == null) {
                attrs = new Hashtable();
                m_store.put(user, attrs);
            }
        }
        try {
            NdrInputStream in = new NdrInputStream(data);
            int requestId = in.readInt();
            int n = in.readInt();
            NdrOutputStream out = new NdrOutputStream();
            out.writeInt(requestId);
            if (msgType == STORE) {
                for (int i = 0; i < n; i++) {
                    STAttribute a = new STAttribute(in);
                    attrs.put(new Integer(a.getKey()), a.getValue());
                }
                out.writeInt(0);
                channel.send(STORE_REPLY, out.toByteArray());
                return;
            }
            // plain keys take four bytes each; anything longer is a list of attributes
            boolean plainKeys = data.length == 8 + 4 * n;
            Vector found = new Vector();
            for (int i = 0; i < n; i++) {
                int key = plainKeys ? in.readInt() : new STAttribute(in).getKey();
                byte[] value = (byte[]) attrs.get(new Integer(key));
                if (value != null) {
                    found.addElement(new STAttribute(key, value));
                }
            }
            out.writeInt(found.size() == n ? 0 : STError.STORAGE_ATTRIB_NOT_EXIST);
            out.writeInt(found.size());
            for (int i = 0; i < found.size(); i++) {
                ((STAttribute) found.elementAt(i)).dump(out);
            }
            channel.send(QUERY_REPLY, out.toByteArray());
        } catch (IOException e) {
            // a malformed request gets no answer
        }
    }

    public void channelClosed(ServiceChannel channel, int reason) {
    }
}
