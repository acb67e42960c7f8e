/*
 * Shows one conversation as an AWT panel and serves as the view side of an ImModel: it registers
 * as a model listener, turns send-field submissions and typing start and stop into model calls,
 * and writes each delivered message into a chat area. Controls are not created in the constructor;
 * the first setVisible(true) builds them, and several methods do nothing until then. With
 * partnerAway the panel starts with only the send area, plus the partner's away text when the
 * status calls for it, and the first message swaps in the chat layout. Focus and selection events
 * feed refreshEditStatus, which tells edit listeners whether cut, copy, paste and clear apply.
 */
package com.pelrara.sametime.chatui.im;

import com.pelrara.sametime.chatui.ChatEditEvent;
import com.pelrara.sametime.chatui.ChatEditListener;
import com.pelrara.sametime.chatui.ChatMessage;
import com.pelrara.sametime.chatui.TextModifier;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.core.types.STUserInstance;
import com.pelrara.sametime.core.types.STUserStatus;
import com.pelrara.sametime.core.util.Debug;
import com.pelrara.sametime.core.util.StaticProps;
import com.pelrara.sametime.guiutils.chat.ChatArea;
import com.pelrara.sametime.guiutils.chat.ChatAreaEvent;
import com.pelrara.sametime.guiutils.chat.ChatAreaListener;
import com.pelrara.sametime.guiutils.chat.ChatSendField;
import com.pelrara.sametime.guiutils.chat.ChatSendFieldEvent;
import com.pelrara.sametime.guiutils.chat.ChatSendFieldListener;
import com.pelrara.sametime.resourceloader.ResourceLoaderService;
import com.pelrara.sametime.resourceloader.STBundle;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.Label;
import java.awt.Panel;
import java.awt.SystemColor;
import java.awt.TextArea;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.Enumeration;
import java.util.Vector;

public class ImPanel extends Panel
    implements ChatAreaListener, FocusListener, ChatSendFieldListener, ImModelListener
{

    public void dataReceived(STUserInstance partner, int dataType, int dataSubType, byte data[])
    {

    }

    /**
     * Records which control holds focus; 1 is the value of modeChatArea. Focus landing on the
     * read-only away text is passed on to the next component and recorded as the send field.
     */
    public void focusGained(FocusEvent focusevent)
    {
        if(focusevent.getSource().equals(sendField))
            focusOwner = modeSendField;
        else
        if(focusevent.getSource().equals(chatArea.getEventSource()))
            focusOwner = 1;
        else
        if(focusevent.getSource().equals(awayArea))
        {
            awayArea.nextFocus();
            focusOwner = modeSendField;
        }
        refreshEditStatus();
    }

    public void sendFailed(int reason)
    {
    }

    public void responseCleared(STUser partner)
    {
    }

    /**
     * Runs once, from the first setVisible(true). Falls back to the first installed font at size
     * 10 when the bundle has none.
     */
    private void buildUi()
    {
        font = resourceBundle.getFont("FONT_PLAIN_NAME", "FONT_PLAIN_STYLE", "FONT_PLAIN_SIZE");
        if(font == null)
        {
            String fontNames[] = Toolkit.getDefaultToolkit().getFontList();
            font = new Font(fontNames[0], 0, 10);
        }
        try
        {
            clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        }
        catch(SecurityException e)
        {
            Debug.println("Security violation on getSystemClipboard");
        }
        setLayout(new BorderLayout());
        chatArea = new ChatArea(resourceBundle.getInt("CHATAREA_MAX_PARAGRAPH_NUM"), font, resourceBundle.getInt("CHATTRANS_NAME_MAXWIDTH"), resourceBundle);
        chatArea.addChatAreaListener(this);
        chatArea.addFocusListener(this);
        ChatAreaListener listener;
        // Attaches chat-area listeners registered before the build, then empties the pending list.
        for(Enumeration e = pendingAreaListeners.elements(); e.hasMoreElements(); chatArea.addChatAreaListener(listener))
            listener = (ChatAreaListener)e.nextElement();

        pendingAreaListeners.removeAllElements();
        bottomPanel = new Panel();
        bottomPanel.setLayout(new BorderLayout());
        statusLabel = new Label();
        statusLabel.setBackground(SystemColor.control);
        bottomPanel.add("North", statusLabel);
        int height = resourceBundle.getInt("INPUT_HEIGHT");
        // When StaticProps.m_bMacOSX is set the input gets one extra row of height.
        if(StaticProps.m_bMacOSX)
            height++;
        sendField = new ChatSendField(height, resourceBundle.getInt("INPUT_WIDTH"), font, resourceBundle);
        sendField.addFocusListener(this);
        bottomPanel.add("Center", sendField);
        boolean statusAway = false;
        String statusText = null;
        // The away view is chosen only when partnerAway was passed and the model's partner status
        // matches either checked code; the status description becomes the away text.
        if(partnerAway)
        {
            STUserStatus status = model.getPartnerStatus();
            if(status != null)
            {
                statusAway = status.isStatus((short)96) || status.isStatus((short)64);
                statusText = status.getStatusDescription();
            }
        }
        if(statusAway)
        {
            // After the first send to an away partner the chat is closed, see textSubmitted.
            closeAfterSend = true;
            buildAwayView(statusText);
        } else
        {
            layoutDefault();
        }
        sendField.addSendFieldListener(this);
        // enableSendMessage ignores calls made before the build, so a model already disabled gets
        // its send field disabled here.
        if(!model.isViewEnabled())
            enableSendMessage(false);
    }

    public void addChatEditListener(ChatEditListener l)
    {
        editListeners.addElement(l);
    }

    /**
     * Ignored until the controls exist.
     */
    public void sendAllText()
    {
        if(built)
            sendField.submitText();
    }

    /**
     * Acts on the control that last gained focus; nothing happens when focus is elsewhere.
     */
    public void copy()
    {
        if(focusOwner == 1)
            chatArea.copy();
        else
        if(focusOwner == modeSendField)
            sendField.copy();
    }

    private void buildAwayView(String statusText)
    {
        String statusMessage = resourceBundle.formatString("LBL_NOT_USING_MESSAGE", partnerName);
        // The trailing 1 is AWT's vertical-scrollbar-only setting; the label names the partner
        // while the area holds the partner's own status text.
        awayArea = new TextArea(statusText, resourceBundle.getInt("AWAY_MESSAGE_HEIGHT"), resourceBundle.getInt("AWAY_MESSAGE_WIDTH"), 1);
        awayArea.setEditable(false);
        awayArea.addFocusListener(this);
        Container awayPanel = new Panel();
        awayPanel.setLayout(new BorderLayout());
        awayPanel.add("North", new Label(statusMessage));
        awayPanel.add("Center", awayArea);
        Container temp = new Panel();
        temp.setLayout(new BorderLayout());
        temp.add("Center", awayPanel);
        statusLabel.setText(resourceBundle.getString("LBL_LEAVE_MESSAGE"));
        add("Center", temp);
        add("South", bottomPanel);
    }

    public void chatURLClicked(ChatAreaEvent chatareaevent)
    {
    }

    /**
     * Tracks whether the send field holds text, which decides whether Clear is offered there.
     */
    public void contentChanged(ChatSendFieldEvent chatsendfieldevent)
    {
        hasText = !chatsendfieldevent.getIsEmpty();
        refreshEditStatus();
    }

    public void selectionChanged(ChatSendFieldEvent chatsendfieldevent)
    {
        hasSelection = chatsendfieldevent.getIsSelected();
        refreshEditStatus();
    }

    public void toFront()
    {
    }

    /**
     * Resets the owner so copy, cut, paste and clear do nothing until a control regains focus; the
     * send-field selection is removed too.
     */
    public void focusLost(FocusEvent focusevent)
    {
        if(focusevent.getSource().equals(sendField))
        {
            focusOwner = modeNone;
            sendField.removeSelection();
        } else
        if(focusevent.getSource().equals(chatArea.getEventSource()))
            focusOwner = modeNone;
    }

    public void removeChatEditListener(ChatEditListener l)
    {
        editListeners.removeElement(l);
    }

    public void setTextModifier(TextModifier filter)
    {
        textModifier = filter;
    }

    /**
     * Overrides Component.setVisible so the first show builds the controls and validates the
     * layout; every show then moves focus to the send field.
     */
    public void setVisible(boolean flag)
    {
        if(flag)
        {
            if(!built)
            {
                built = true;
                buildUi();
                validate();
            }
            super.setVisible(true);
            if(sendField != null)
                sendField.requestFocus();
        } else
        {
            super.setVisible(false);
        }
    }

    /**
     * firstMessage starts equal to partnerAway. Registering with the model lets messages arrive
     * before the panel is ever shown, which messageReceived handles by building it.
     */
    public ImPanel(ImModel model, boolean partnerAway, String partnerName)
    {
        active = false;
        textModifier = null;
        closeAfterSend = false;
        built = false;
        selectionStatus = false;
        hasSelection = false;
        contentStatus = false;
        pendingAreaListeners = new Vector();
        hasText = false;
        focusOwner = 0;
        editListeners = new Vector();
        this.model = model;
        resourceBundle = ((ResourceLoaderService)model.getSession().getCompApi("com.pelrara.sametime.resourceloader.ResourceLoaderComp")).getBundle("properties/chatui");
        this.partnerName = partnerName;
        this.partnerAway = partnerAway;
        firstMessage = partnerAway;
        this.model.addImModelListener(this);
    }

    public void requestFocus()
    {
        if(built)
            sendField.requestFocus();
    }

    /**
     * Returns a new Vector with the current listeners, so a caller changing it does not affect
     * this panel.
     */
    public Vector getChatEditListeners()
    {
        Vector v = new Vector();
        for(int i = 0; i < editListeners.size(); i++)
            v.addElement(editListeners.elementAt(i));

        return v;
    }

    public void removeAllChatEditListeners()
    {
        editListeners.removeAllElements();
    }

    public void chatAreaContentChanged(ChatAreaEvent chatareaevent)
    {
        contentStatus = chatareaevent.getContentStatus();
        refreshEditStatus();
    }

    public void chatAreaStatusChanged(ChatAreaEvent chatareaevent)
    {
        selectionStatus = chatareaevent.getSelectionStatus();
        refreshEditStatus();
    }

    /**
     * Only the send field can be cut, and only with a non-empty selection.
     */
    public void cut()
    {
        if(focusOwner != modeSendField || sendField.getSelectedText().length() == 0)
            return;
        sendField.cut();
    }

    public void removeChatAreaListener(ChatAreaListener chatAreaListener)
    {
        if(chatArea != null)
            chatArea.removeChatAreaListener(chatAreaListener);
    }

    public void stoppedResponse(ChatSendFieldEvent chatsendfieldevent)
    {
        model.sendResponseCleared();
    }

    /**
     * Calls before the build are dropped; buildUi rechecks model.isViewEnabled to catch up.
     */
    public void enableSendMessage(boolean enable)
    {
        if(built)
            sendField.setEnabled(enable);
    }

    public void clearAll()
    {
        if(focusOwner == 1)
            chatArea.clear();
        else
        if(focusOwner == modeSendField)
            sendField.clear();
    }

    public ChatSendField getChatSendField()
    {
        return sendField;
    }

    /**
     * An installed TextModifier may rewrite the text first; the model both sends it and echoes it
     * back through messageReceived. With closeAfterSend the chat then closes, which by default
     * hides this view.
     */
    public void textSubmitted(ChatSendFieldEvent chatsendfieldevent)
    {
        String msg = chatsendfieldevent.getMsg();
        if(textModifier != null)
            msg = textModifier.TextSubmitted(msg);
        model.sendMessage(msg);
        if(closeAfterSend)
            model.closeChat();
    }

    public void responseStarted(STUser partner)
    {
    }

    /**
     * A received message for a panel not yet built shows and builds it first.
     */
    public void messageReceived(ChatMessage chatmessage)
    {
        if(!chatmessage.isMyText() && !built)
            setVisible(true);
        // The first message after an away or send-only start rebuilds the layout with the chat
        // area above the send area, hiding both during the swap.
        if(firstMessage)
        {
            chatArea.setVisible(false);
            bottomPanel.setVisible(false);
            removeAll();
            add("Center", chatArea);
            add("South", bottomPanel);
            statusLabel.setText(resourceBundle.getString("LBL_TYPEHERE"));
            chatArea.setVisible(true);
            bottomPanel.setVisible(true);
            firstMessage = false;
            chatArea.validate();
        }
        // Own text is written in blue, the partner's in black.
        chatArea.write(chatmessage.getName(), chatmessage.getText(), chatmessage.isMyText() ? colorBlue : colorBlack);
    }

    /**
     * Ignored until the controls exist.
     */
    public void sendMessage()
    {
        if(built)
            sendField.submitText();
    }

    public void startedResponse(ChatSendFieldEvent chatsendfieldevent)
    {
        model.sendResponseStarted();
    }

    public void encryptionModeChanged(boolean encrypted)
    {
    }

    public void paste()
    {
        if(focusOwner == modeSendField)
            sendField.paste();
    }

    /**
     * With firstMessage set only the send area is shown, labeled with the partner's name, until
     * messageReceived swaps in the chat area.
     */
    private void layoutDefault()
    {
        if(firstMessage)
        {
            add("Center", bottomPanel);
            statusLabel.setText(resourceBundle.formatString("LBL_TO", partnerName));
        } else
        {
            add("Center", chatArea);
            add("South", bottomPanel);
            statusLabel.setText(resourceBundle.getString("LBL_TYPEHERE"));
        }
    }

    /**
     * Cut, copy and paste are offered only when the send field reports clipboard access, and paste
     * also needs clipboard contents. Copy needs a selection in the focused control, clear any
     * content there. E.g. focus in the send field with text but no selection gives cut false, copy
     * false, clear true, and paste true only if the clipboard holds something.
     */
    protected void refreshEditStatus()
    {
        boolean canCut = false;
        boolean canCopy = false;
        boolean canPaste = false;
        boolean canClear = false;
        if(sendField.hasClipboardAccess())
        {
            boolean clipboardEmpty = clipboard == null || (clipboard.getContents(this) == null);
            canCopy = focusOwner == modeSendField & hasSelection || focusOwner == 1 & selectionStatus;
            canCut = focusOwner == modeSendField & hasSelection;
            canPaste = focusOwner == modeSendField & !clipboardEmpty;
        }
        canClear = focusOwner == modeSendField & hasText || focusOwner == 1 & contentStatus;
        ChatEditEvent e = new ChatEditEvent(this, canCut, canCopy, canPaste, canClear);
        for(int i = 0; i < editListeners.size(); i++)
            ((ChatEditListener)editListeners.elementAt(i)).editStatusChanged(e);

    }

    /**
     * Before the build, listeners are queued and buildUi attaches them.
     */
    public void addChatAreaListener(ChatAreaListener chatareaListener)
    {
        if(chatArea != null)
            chatArea.addChatAreaListener(chatareaListener);
        else
            pendingAreaListeners.addElement(chatareaListener);
    }

    private boolean active;
    private Panel bottomPanel;
    private Label statusLabel;
    private ChatSendField sendField;
    private ChatArea chatArea;
    private TextModifier textModifier;
    private boolean closeAfterSend;
    private boolean built;
    private TextArea awayArea;
    /**
     * Selection state of the chat area; hasSelection is the send field's.
     */
    private boolean selectionStatus;
    private boolean hasSelection;
    /**
     * Whether the chat area has content; hasText is the send field's.
     */
    private boolean contentStatus;
    private Vector pendingAreaListeners;
    private boolean hasText;
    private ImModel model;
    private final int modeNone = 0;
    private final int modeChatArea = 1;
    private final int modeSendField = 2;
    /**
     * Holds modeNone, modeChatArea or modeSendField; several methods compare it with the literal 1
     * for the chat area.
     */
    private int focusOwner;
    private Vector editListeners;
    private Font font;
    private STBundle resourceBundle;
    /**
     * True while the chat area is not in the layout; set from partnerAway and cleared by the first
     * message.
     */
    private boolean firstMessage;
    private boolean partnerAway;
    private String partnerName;
    private Clipboard clipboard;
    private static final Integer ZERO = new Integer(0);
    private static final Integer ONE = new Integer(1);
    private static final Color colorBlue = Color.blue;
    private static final Color colorBlack = Color.black;

}
