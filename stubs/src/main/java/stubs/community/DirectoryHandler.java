// Stand-in for the community server: its directory service, which serves the directories of a
// directory file.
package stubs.community;

import com.pelrara.sametime.core.constants.STError;
import com.pelrara.sametime.core.util.NdrInputStream;
import com.pelrara.sametime.core.util.NdrOutputStream;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Serves the directory channel from a directory file. Each line of the file is an entry:
 * {@code directory title|user|id|name|nickname} or {@code directory title|group|id|name|description};
 * lines starting with # are skipped. The directories are listed (0: request id) in the order they
 * first appear, with their number and title; a directory is opened (1: request id, directory) and
 * closed (2: request id, handle) by handle, and its entries, in the file's order, are read (3:
 * request id, handle, chunk size, then 0 for the next chunk, 1 for the previous one or 8 and a text
 * for the chunk from the first entry whose name starts with it).
 */
public class DirectoryHandler implements ServiceHandler {
    public static final int SERVICE_TYPE = 26;
    private static final short GET_DIRECTORIES = 0;
    private static final short OPEN = 1;
    private static final short GET_ENTRIES = 3;
    private static final int PREVIOUS = 1;
    private static final int START_WITH = 8;
    private static final int AT_FIRST = 2;
    private static final int AT_LAST = 4;
    private static final short CHUNK_SIZE = 20;

    /** directory titles, in the file's order */
    private final Vector m_titles = new Vector();
    /** title -> Vector of String[] {kind, id, name, nickname or description} */
    private final Hashtable m_entries = new Hashtable();
    /** Integer handle -> int[] {directory number, start of the last chunk, its size} */
    private final Hashtable m_open = new Hashtable();
    private int m_nextHandle = 1;

    public DirectoryHandler(String directoryFile) throws IOException {
        BufferedReader reader = new BufferedReader(new FileReader(directoryFile));
        try {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                String[] f = line.trim().split("\\|", 5);
                if (f.length < 4 || f[0].startsWith("#")) {
                    continue;
                }
                Vector entries = (Vector) m_entries.get(f[0]);
                if (entries == null) {
                    entries = new Vector();
                    m_entries.put(f[0], entries);
                    m_titles.addElement(f[0]);
                }
                entries.addElement(new String[] { f[1], f[2], f[3], f.length > 4 ? f[4] : "" });
            }
        } finally {
            reader.close();
        }
    }

    public int channelCreated(ServiceChannel channel) {
        return 0;
    }

    public synchronized void received(ServiceChannel channel, short msgType, byte[] data) {
        try {
            NdrInputStream in = new NdrInputStream(data);
            NdrOutputStream out = new NdrOutputStream();
            out.writeInt(in.readInt());
            switch (msgType) {
            case GET_DIRECTORIES:
                out.writeInt(0);
                out.writeInt(m_titles.size());
                for (int i = 0; i < m_titles.size(); i++) {
                    out.writeInt(i);
                    out.writeUTF((String) m_titles.elementAt(i));
                }
                break;
            case OPEN:
                int number = in.readInt();
                if (number < 0 || number >= m_titles.size()) {
                    out.writeInt(STError.ST_INVALID_DATA);
                    break;
                }
                int handle = m_nextHandle++;
                m_open.put(new Integer(handle), new int[] { number, 0, 0 });
                out.writeInt(0);
                out.writeInt(handle);
                out.writeInt(entries(number).size());
                out.writeShort(CHUNK_SIZE);
                break;
            case GET_ENTRIES:
                int[] dir = (int[]) m_open.get(new Integer(in.readInt()));
                short chunkSize = in.readShort();
                int flags = in.readInt();
                if (dir == null) {
                    out.writeInt(STError.ST_INVALID_DATA);
                    break;
                }
                Vector entries = entries(dir[0]);
                int start = dir[1] + dir[2];
                if (flags == PREVIOUS) {
                    start = Math.max(0, dir[1] - chunkSize);
                } else if (flags == START_WITH) {
                    String text = in.readUTF().toLowerCase();
                    for (start = 0; start < entries.size(); start++) {
                        if (((String[]) entries.elementAt(start))[2].toLowerCase().startsWith(text)) {
                            break;
                        }
                    }
                }
                int end = Math.min(entries.size(), start + chunkSize);
                dir[1] = start;
                dir[2] = end - start;
                out.writeInt(0);
                out.writeInt(0);
                out.writeInt((start == 0 ? AT_FIRST : 0) | (end == entries.size() ? AT_LAST : 0));
                out.writeInt(end - start);
                for (int i = start; i < end; i++) {
                    String[] e = (String[]) entries.elementAt(i);
                    boolean group = e[0].equals("group");
                    out.writeShort(group ? 1 : 0);
                    out.writeUTF(e[1]);
                    out.writeUTF(e[2]);
                    out.writeUTF(e[3]);
                    if (!group) {
                        out.writeUTF("");
                    }
                }
                break;
            default:
                // a close needs no answer
                m_open.remove(new Integer(in.readInt()));
                return;
            }
            channel.send(msgType, out.toByteArray());
        } catch (IOException e) {
            // a malformed request gets no answer
        }
    }

    private Vector entries(int number) {
        return (Vector) m_entries.get(m_titles.elementAt(number));
    }

    public void channelClosed(ServiceChannel channel, int reason) {
    }
}
