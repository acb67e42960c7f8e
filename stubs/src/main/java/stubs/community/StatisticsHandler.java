// Stand-in for a server component that provides statistics: it answers each request with the
// names and values it is given.
package stubs.community;

import com.pelrara.sametime.core.util.NdrOutputStream;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

/** A request (0) is answered (1) with an int and the statistics as pairs of strings. */
public class StatisticsHandler implements ServiceHandler {
    public static final int SERVICE_TYPE = 52;
    private static final short REQUEST = 0;
    private static final short RESPONSE = 1;

    private final Map m_values;

    /** @param values statistic names to values (Strings) */
    public StatisticsHandler(Map values) {
        m_values = values;
    }

    public int channelCreated(ServiceChannel channel) {
        return 0;
    }

    public void received(ServiceChannel channel, short msgType, byte[] data) {
        if (msgType != REQUEST) {
            return;
        }
        try {
            NdrOutputStream out = new NdrOutputStream();
            out.writeInt(RESPONSE);
            for (Iterator i = m_values.entrySet().iterator(); i.hasNext();) {
                Map.Entry e = (Map.Entry) i.next();
                out.writeUTF((String) e.getKey());
                out.writeUTF((String) e.getValue());
            }
            channel.send(RESPONSE, out.toByteArray());
        } catch (IOException e) {
            // the user went away
        }
    }

    public void channelClosed(ServiceChannel channel, int reason) {
    }
}
