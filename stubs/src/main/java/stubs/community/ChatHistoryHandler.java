// Stand-in for the community server: its chat history service, which serves the messages of a
// history file and the IM text users send each other through the server.
package stubs.community;

import com.pelrara.sametime.chat.history.protocol.ChatHistoryMessage;
import com.pelrara.sametime.chat.history.protocol.ChatHistoryNWayQueryRequest;
import com.pelrara.sametime.chat.history.protocol.ChatHistoryNWayQueryRequestWithSequenceNumber;
import com.pelrara.sametime.chat.history.protocol.ChatHistoryProtocol;
import com.pelrara.sametime.chat.history.protocol.ChatHistoryQueryRequest;
import com.pelrara.sametime.chat.history.protocol.ChatHistoryTextMessage;
import com.pelrara.sametime.chat.history.protocol.QueryTwoWayMessagesRequest;
import com.pelrara.sametime.chat.history.protocol.QueryTwoWayMessagesRequestWithSequenceNumber;
import com.pelrara.sametime.core.constants.STError;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.util.NdrInputStream;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Vector;

/**
 * Serves the chat history channel from a history file, whose lines are text messages:
 * {@code time|sender|receiver|text}, the receiver being a user id for a two-way chat or the id of
 * an n-way chat; lines starting with # are skipped. The server adds the plain text of the IMs that
 * users send each other (see {@link #imSent}). A query for the two-way chat with a partner
 * (0, or 5 by sequence numbers) gets the messages between the user and the partner; a query for
 * an n-way chat (2, or 6) gets the messages to the chat. The answer (1, 4, 3 or 7) holds at most
 * as many messages as the query's filter asks for, the latest ones, oldest first.
 */
public class ChatHistoryHandler implements ServiceHandler {
    public static final int SERVICE_TYPE = 80;

    /** String[] {time, sender, receiver, text}, in the file's order */
    private final Vector m_messages = new Vector();

    public ChatHistoryHandler(String historyFile) throws IOException {
        BufferedReader reader = new BufferedReader(new FileReader(historyFile));
        try {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                String[] f = line.trim().split("\\|", 4);
                if (f.length == 4 && !f[0].startsWith("#")) {
                    m_messages.addElement(f);
                }
            }
        } finally {
            reader.close();
        }
    }

    /** Records a message sent on an IM channel, if it is text: type 0x64, the int 1, then the text. */
    void imSent(String sender, String receiver, short msgType, byte[] data) {
        try {
            NdrInputStream in = new NdrInputStream(data);
            if (msgType == 0x64 && in.readInt() == 1) {
                m_messages.addElement(new String[] { "" + System.currentTimeMillis(), sender, receiver, in.readUTF() });
            }
        } catch (IOException e) {
            // not text
        }
    }

    public int channelCreated(ServiceChannel channel) {
        return 0;
    }

    public void received(ServiceChannel channel, short msgType, byte[] data) {
        String me = channel.getUser().getId().getId();
        ChatHistoryQueryRequest request;
        String partner = null;
        String chat = null;
        switch (msgType) {
        case ChatHistoryProtocol.GET_TWO_WAY_MESSAGES_REQUEST:
            QueryTwoWayMessagesRequest twoWay = ChatHistoryProtocol.decodeQueryTwoWayMessagesRequest(data);
            request = twoWay;
            partner = twoWay == null ? null : twoWay.getPartner().getId();
            break;
        case ChatHistoryProtocol.GET_TWO_WAY_MESSAGES_REQUEST_WITH_PSN:
            QueryTwoWayMessagesRequestWithSequenceNumber twoWayPsn =
                    ChatHistoryProtocol.decodeQueryTwoWayMessagesRequestWithSequenceNumber(data);
            request = twoWayPsn;
            partner = twoWayPsn == null ? null : twoWayPsn.getPartner().getId();
            break;
        case ChatHistoryProtocol.GET_N_WAY_MESSAGES_REQUEST:
            ChatHistoryNWayQueryRequest nWay = ChatHistoryProtocol.decodeQueryNWayMessagesRequest(data);
            request = nWay;
            chat = nWay == null ? null : nWay.getSid();
            break;
        case ChatHistoryProtocol.GET_N_WAY_MESSAGES_REQUEST_WITH_PSN:
            ChatHistoryNWayQueryRequestWithSequenceNumber nWayPsn =
                    ChatHistoryProtocol.decodeQueryNWayMessagesRequestWithSequenceNumber(data);
            request = nWayPsn;
            chat = nWayPsn == null ? null : nWayPsn.getSid();
            break;
        default:
            return;
        }
        // each request type is answered by the type after it, but for the PSN requests
        short answer = (short) (msgType == 5 ? 4 : msgType == 6 ? 7 : msgType + 1);
        try {
            if (request == null) {
                channel.send(answer, ChatHistoryProtocol.encodeQueryTwoWayAndNWayMessagesResponse(-1,
                        STError.ST_INVALID_DATA, null));
                return;
            }
            ArrayList<ChatHistoryMessage> found = new ArrayList<ChatHistoryMessage>();
            for (int i = 0; i < m_messages.size(); i++) {
                String[] m = (String[]) m_messages.elementAt(i);
                boolean match = chat != null ? m[2].equals(chat)
                        : (m[1].equals(me) && m[2].equals(partner)) || (m[1].equals(partner) && m[2].equals(me));
                if (match) {
                    String session = chat != null ? chat : m[1].compareTo(m[2]) < 0 ? m[1] + "," + m[2] : m[2] + "," + m[1];
                    found.add(new ChatHistoryTextMessage(session, i, i, Long.parseLong(m[0]), new STId(m[1], ""), true, m[3]));
                }
            }
            int size = request.getMessageFilter().getSize();
            if (size > 0 && found.size() > size) {
                found = new ArrayList<ChatHistoryMessage>(found.subList(found.size() - size, found.size()));
            }
            channel.send(answer, ChatHistoryProtocol.encodeQueryTwoWayAndNWayMessagesResponse(request.getRequestId(),
                    0, found));
        } catch (IOException e) {
            // the user went away
        }
    }

    public void channelClosed(ServiceChannel channel, int reason) {
    }
}
