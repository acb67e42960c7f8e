/*
 * Builds the chat windows and the invitation, join, alert and error dialogs for a session, and
 * passes the dialogs' results back to the callers that opened them. Each open invite or join
 * dialog is a key in one of two Hashtables, mapped to the caller's listener or request. The
 * package-level dispatch, accept and decline methods take a dialog, look it up there and remove
 * the entry. Strings come from a resource bundle that loadBundle fetches on first use, so every
 * method that reads it calls loadBundle first. A cascade counter kept across calls staggers the
 * windows placed by position.
 */
package com.pelrara.sametime.chatui;

import com.pelrara.sametime.chatui.invitation.InviteDialog;
import com.pelrara.sametime.chatui.invitation.InviteDialogListener;
import com.pelrara.sametime.chatui.invitation.JoinDialog;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.constants.EncLevel;
import com.pelrara.sametime.core.constants.MeetingTypes;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.core.util.Debug;
import com.pelrara.sametime.guiutils.chat.ChatAreaEvent;
import com.pelrara.sametime.guiutils.misc.UbqDialog;
import com.pelrara.sametime.resourceloader.ResourceLoaderService;
import com.pelrara.sametime.resourceloader.STBundle;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.Panel;
import java.awt.Toolkit;
import java.awt.Window;
import java.text.DateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TooManyListenersException;
import java.util.Vector;

/**
 * Default ChatFactory that creates the chat views and the invite and join dialogs.
 */
public class DefaultChatFactory implements ChatFactory
{

    /**
     * Looks up the chatui property bundle through the resource loader component on the first call
     * and keeps it, so later calls return at once; the field starts null, so any code reading
     * bundle must run this first.
     */
    private void loadBundle()
    {
        if (bundle == null) {
             bundle = ((ResourceLoaderService)session.getCompApi("com.pelrara.sametime.resourceloader.ResourceLoaderComp")).getBundle("properties/chatui");
        }
    }



    /**
     * Chooses the conference-mode ChatFrame constructor when the model is in conference mode,
     * which ignores title and isVisible. It then attaches the shared chat-area handler and places
     * the frame with position, which also advances the cascade. chatModel and chatFrame are
     * overwritten on each call, so they refer only to the latest view.
     */
    public void createView(ChatModel model, String title, boolean isVisible)
    {


        //keep track of the model we are creating a view for
        chatModel = model;

        if (model.isInConfMode()) {
            chatFrame = new ChatFrame(model);
            
        } else {
            chatFrame = new ChatFrame(model, isVisible, title);
            
        }

        chatFrame.addChatAreaListener(chatAreaListener);
        
        position(chatFrame);
    }

    /**
     * Holds a single listener: a second registration throws TooManyListenersException until
     * removeAddToListListener clears the slot.
     */
    public void addAddToListListener(AddToListListener listener)
    throws TooManyListenersException
    {
        if (addToListListener != null) {
            throw new TooManyListenersException();
        }
        addToListListener = listener;
    }

    public void removeAddToListListener(AddToListListener listener)
    {
        // Debug.stAssert checks that the caller passes the listener now held before the slot is
        // cleared.
        Debug.stAssert(addToListListener == listener);
        addToListListener = null;
    }

    public AddToListListener getAddToListListener()
    {
        return addToListListener;
    }

    /**
     * The ChatUI component is looked up from the session argument, not from the factory's own
     * session field.
     */
    protected void openOneOnOneChat(STUser user, STSession session)
    {
        loadBundle();

        ChatUI chat = (ChatUI)session.getCompApi("com.pelrara.sametime.chatui.ChatUIComp");
        chat.create1On1ChatById(user);

    }

    /**
     * Override to provide your own text handling.
     * @return TextModifier if you want to provide your own text handling, null
     * if you do not.
     */
    public TextModifier getTextModifier(ChatFrame frame)
    {
        return null;
    }

    /**
     * Called when a message is received. Beeps for messages that were
     * not sent by this user.<br>
     * This gives you a hook to play sounds, flash the window, etc.<br>
     */
    public void messageReceived(ChatMessage message, boolean isVisible)
    {
        // Beeps only for text typed by another user and only while the view is visible; own
        // messages and hidden views make no sound.
        if (!message.isMyText() && isVisible == true) {
            Toolkit.getDefaultToolkit().beep();
        }
    }




    /**
     * Returns an additional Panel to insert into the chat view at the given
     * position (TOP_PANEL, CENTER_PANEL or BOTTOM_PANEL), or null if no
     * additional panel is needed.
     */
    public Panel getCustomizedPanels(int where, ChatFrame frame)
    {
        return null;
    }



    /**
     * Shows a dialog inviting the user to accept or decline a
     * meeting. The methods on the JoinMeetingListener will be called
     * when a user clicks accept or decline respectively
     */
    public void showJoinDialog(STSession session, MeetingInfo info, STUser user, String message,
                               JoinMeetingListener l)
    {
        loadBundle();

        // The title fills the INVITATION_FROM pattern with the inviter's display name and today's
        // date in the default locale's date format.
        Object[] params = {user.getDisplayName(), DateFormat.getDateInstance().format(new Date(System.currentTimeMillis()))};
        String title = bundle.formatString("INVITATION_FROM", params);
        // The dialog is flagged secure unless the meeting's encryption level is lower than
        // ENC_LEVEL_ALL.
        boolean isSecure = !info.getEncLevel().isLower(EncLevel.ENC_LEVEL_ALL);
        JoinDialog dialog =  new JoinDialog(getMainFrame(session), title, user.getName(),
                                            info.getType(), info.getDisplayName(), message,
                                            isSecure, session, joinDialogListener, user);

        // Records the meeting info, inviter and caller's listener under the dialog, so
        // startChatWithInviter, acceptJoin and declineJoin can find them; the entry stays until
        // accept or decline removes it.
        joinDialogs.put(dialog, new JoinRequest(info, user, l));

    }

    public void showMeetingInfoDialog(boolean hasChat)
    {
        // Passes no listener, so nothing is notified when the dialog closes.
        showMeetingInfoDialog(hasChat, null);
    }

    public void showMeetingInfoDialog(boolean hasChat, DialogListener l)
    {
        loadBundle();

        String title = bundle.getString("ALERT_TITLE");
        String text;
        if (hasChat) {
            text = "ALERT_TEXT";
        } else {
            text = "UPGRADE_TEXT";
        }

        // formatStringArray expands the chosen key into the lines of the dialog message.
        String[] message = bundle.formatStringArray(text);


        String[] buttons = {bundle.getString("BTN_LBL_OK")};

        // Same fallback as getMainFrame, but read from the factory's own session field rather than
        // a session argument.
        Frame owner = (Frame)session.getSessionProperty("mainFrame");
        if (owner == null) {
            // If there is no mainFrame, then create a frame as the
            // parent of the dialog.
            owner = new Frame();
        }
        UbqDialog dialog =  new UbqDialog(owner, title,
                                          message, buttons);


        // The caller's DialogListener is wrapped in an adapter and attached only when one was
        // given.
        if (l != null) {
            dialog.addListener(new DialogListenerAdapter(l));
        }

        dialog.setVisible(true);

    }

    /**
     * Shows an error alert dialog with the message matching the given reason.
     */
    public void displayErrorMessage(STSession session, int reason, boolean isConfAvailable)
    {
        loadBundle();
        UbqDialog dialog = null;
        Frame frame = getMainFrame(session);
        // Cases are tested in a fixed order, so isConfAvailable overrides every later reason:
        // reason -2147483642 with isConfAvailable true shows CONF_NOTAVAIL, not USER_NOT_ONLINE.
        // Any reason reaching the last branch gets the generic CREATE_OM_DENIED text.
        if (reason == -2147482363) {
            dialog = new UbqDialog(frame, (bundle.getString("FRM_TITLE_ALERT")),
                                                    (bundle.formatStringArray("MISSING_LISTENER")),
                                                    (bundle.formatStringArray("BTN_LBL_OK")));

        } else if (isConfAvailable == true) {
            dialog = new UbqDialog(frame, (bundle.getString("FRM_TITLE_ALERT")),
                                                    (bundle.formatStringArray("CONF_NOTAVAIL")),
                                                    (bundle.formatStringArray("BTN_LBL_OK")));

        } else if (reason == -2147483642) {
            dialog = new UbqDialog(frame, (bundle.getString("FRM_TITLE_ALERT")),
                                   (bundle.formatStringArray("USER_NOT_ONLINE")),
                                   (bundle.formatStringArray("BTN_LBL_OK")));
        } else if (reason == -2147475455) {
            dialog = new UbqDialog(frame, (bundle.getString("FRM_TITLE_ALERT")),
                                   (bundle.formatStringArray("USER_DND_OM")),
                                   (bundle.formatStringArray("BTN_LBL_OK")));
        } else if (reason != -2147483615) {

            // The reason is the only format argument, so the generic message shows the raw numeric
            // code.
            Object params[] = new Object[] {new Integer(reason)};
            dialog = new UbqDialog(frame, (bundle.getString("FRM_TITLE_ALERT")),
                                   (bundle.formatStringArray("CREATE_OM_DENIED", params)),
                                   (bundle.formatStringArray("BTN_LBL_OK")));

        }

        // no dialog is shown for reason -2147483615
        if (dialog != null) {
            dialog.setVisible(true);
        }
    }



    /**
     * Shows a dialog asking the user to send or cancel an invitation
     * to a meeting with a message describing the meeting. If cancel or
     * send is clicked, the appropriate method on the InviteDialogListener
     * is called.
     */
    public Dialog doInviteDialog(STSession session, MeetingTypes type, String message,
                                 String title, STUser[] users, boolean changeEnc, InviteDialogListener listener)
    {
        loadBundle();

        // Activities for the type are fetched with the second argument true, whereas
        // MeetingHandler.configurePlace fetches its defaults with false.
        Vector activities = ChatConstants.getActivities(type, true);
        InviteDialog dialog = new InviteDialog(getMainFrame(session), session, message,
                                               title,
                                               EncLevel.ENC_LEVEL_RC2_40,
                                               users,
                                               activities, changeEnc);

        // Every invite dialog reports to the one shared handler; the caller's own listener is kept
        // in inviteDialogListeners and reached through dispatchInviteSend or
        // dispatchInviteCanceled.
        dialog.setListener(inviteDialogListener);

        Toolkit.getDefaultToolkit().getScreenSize();

        // A dialog left at a negative x is moved to 200,200 before it is shown.
        if (dialog.getLocation().x < 0) {
            dialog.setLocation(200,200);
        }

        dialog.setVisible(true);
        dialog.toFront();
        dialog.requestFocus();

        // The mapping is stored only after setVisible returns; the first dispatch for this dialog
        // removes it again.
        inviteDialogListeners.put(dialog, listener);
        return dialog;
    }

    /**
     * Removes the listener under the factory lock but calls it outside the lock, so each dialog's
     * listener is reached at most once and runs without holding the factory's monitor.
     */
    void dispatchInviteSend(Dialog d, String message, String title, STUser[] invitees,
                                         EncLevel encLevel, Vector activities)
    {
        InviteDialogListener listener = null;
        synchronized(this) {
            listener = (InviteDialogListener)inviteDialogListeners.remove(d);
        }
        listener.inviteDlgSendClicked(d, message, title, invitees, encLevel, activities);
    }

    /**
     * Same remove-then-call order as dispatchInviteSend, for the cancel button.
     */
    void dispatchInviteCanceled(Dialog d)
    {
        InviteDialogListener listener = null;
        synchronized(this) {
            listener = (InviteDialogListener)inviteDialogListeners.remove(d);
        }
        listener.inviteDialogCanceled(d);
    }

    /**
     * Copy-on-write: a modified copy replaces the Vector under the lock, so fireUrlClicked can
     * loop over its snapshot without locking.
     */
    public synchronized void addUrlClickListener(UrlClickListener l)
    {
        Vector v = (Vector)urlClickListeners.clone();
        v.addElement(l);
        urlClickListeners = v;
    }

    public synchronized void removeUrlClickListener(UrlClickListener l)
    {
        Vector v = (Vector)urlClickListeners.clone();
        v.removeElement(l);
        urlClickListeners = v;
    }

    void fireUrlClicked(ChatAreaEvent e)
    {
        // Reads the field once, so listeners added or removed during delivery do not change this
        // loop; each listener gets its own UrlClickEvent carrying the clicked URL.
        Vector v = urlClickListeners;
        int count = v.size();
        for (int i = 0; i < count; i++) {
            UrlClickListener l = (UrlClickListener)v.elementAt(i);
            l.urlClicked(new UrlClickEvent(this, e.getURL()));
        }

    }

    /**
     * Each handler is given this factory; one instance of each is made and shared by every dialog
     * and chat frame the factory creates.
     */
    private void createListeners()
    {
        inviteDialogListener = new InviteDialogHandler(this);
        joinDialogListener = new JoinDialogHandler(this);
        chatAreaListener = new ChatAreaHandler(this);
    }

    /**
     * joinDialogs is initialised at its declaration; the handlers are built last, after session is
     * stored.
     */
    public DefaultChatFactory(STSession session)
    {
        inviteDialogListeners = new Hashtable();
        cascadeIndex = 0;
        cascadingDirection = 0;
        frameMenuItems = new Vector();
        urlClickListeners = new Vector();
        this.session = session;
        createListeners();
    }

    void startChatWithInviter(JoinDialog dialog)
    {
        // Reads without removing, so the entry is still there for a later accept or decline.
        JoinRequest request = (JoinRequest)joinDialogs.get(dialog);
        Debug.stAssert(request != null);
        openOneOnOneChat(request.user, session);
    }

    void declineJoin(JoinDialog dialog)
    {
        // The caller's listener runs before the entry is removed, and only the removal holds the
        // lock.
        JoinRequest request = (JoinRequest)joinDialogs.get(dialog);
        request.listener.declineMeeting(request.info);
        synchronized(this) {
            joinDialogs.remove(dialog);
        }
    }

    /**
     * Same order as declineJoin: notify first, then remove under the lock.
     */
    void acceptJoin(JoinDialog dialog)
    {
        JoinRequest request = (JoinRequest)joinDialogs.get(dialog);
        request.listener.acceptMeeting(request.info);
        synchronized(this) {
            joinDialogs.remove(dialog);
        }
    }



    public Dimension getFrameSize()
    {

        // Returns a Dimension of width and height zero.
        return new Dimension();
    }

    /**
     * Hides all open invite and join dialogs.
     */
    public void closeAllWindows()
    {
        // Clones both tables so the loops are not disturbed if hiding a dialog adds or removes
        // entries. Dialogs are only hidden; their entries stay in the tables.
        Hashtable invites = (Hashtable)inviteDialogListeners.clone();
        Hashtable joins = (Hashtable)joinDialogs.clone();
        Enumeration keys = invites.keys();
        while (keys.hasMoreElements()) {
            InviteDialog dlg = (InviteDialog)keys.nextElement();
            dlg.setVisible(false);
        }

        keys = joins.keys();
        while (keys.hasMoreElements()) {
            JoinDialog dlg = (JoinDialog)keys.nextElement();
            dlg.setVisible(false);
        }
    }

    Frame getMainFrame(STSession session)
    {
        // With no mainFrame session property, a new Frame, not shown, becomes the dialog owner.
        Frame frame = (Frame)session.getSessionProperty("mainFrame");
        if (frame == null) {
            frame = new Frame();
        }
        return frame;
    }

    public void addFrameMenuItem(MenuItem item)
    {
        // Kept in insertion order; duplicates are allowed, and removeFrameMenuItem drops only the
        // first match.
        frameMenuItems.addElement(item);
    }

    public void removeFrameMenuItem(MenuItem item)
    {
       frameMenuItems.removeElement(item);
    }

    public Enumeration getFrameMenuItems()
    {
        return frameMenuItems.elements();
    }

    public int getCascadingDirection()
    {
        return cascadingDirection;
    }

    /**
     * Shifts each window 24 pixels further down and across than the previous one, over ten steps,
     * so offsets run 0 to 216. With direction 1, x counts from the right screen edge: index 3, a
     * 1280-wide screen and a 400-wide window give x = 1280 - 72 - 400 = 808 and y = 72.
     */
    public void position(Window window)
    {
        int x = cascadeIndex * 24;
        int y = cascadeIndex * 24;
        // direction 1 cascades from the right edge of the screen
        if (cascadingDirection == 1) {
            Dimension screen  = Toolkit.getDefaultToolkit().getScreenSize();
            x = screen.width - x  - window.getSize().width;
        }
        window.setLocation(x, y);
        // Increments before the modulo, so after index 9 the next value is 10 % 10 = 0.
        cascadeIndex = ++cascadeIndex % 10;
    }


    public void setCascadingDirection(int dir)
    {
        // Only the value 1 changes placement; every other value cascades from the left edge.
        cascadingDirection = dir;
    }

    /**
     * Override to add a custom menu bar.
     */
    public void getCustomizedMenu(MenuBar menubar)
    {

    }

    /**
     * Position codes passed as the where argument of getCustomizedPanels.
     */
    public static final int BOTTOM_PANEL = 3;
    public static final int CENTER_PANEL = 2;
    public static final int TOP_PANEL = 1;
    
    private Vector frameMenuItems;
    private Vector urlClickListeners;

    private STSession session;

    private int cascadeIndex;
    private int cascadingDirection;

    /**
     * Maps each open InviteDialog to the caller's InviteDialogListener; closeAllWindows casts the
     * keys to InviteDialog.
     */
    private Hashtable inviteDialogListeners;

    /**
     * Maps each JoinDialog to a JoinRequest holding the meeting info, inviter and caller's
     * JoinMeetingListener.
     */
    private Hashtable joinDialogs = new Hashtable();

    private InviteDialogHandler inviteDialogListener;
    private JoinDialogHandler joinDialogListener;
    private ChatAreaHandler chatAreaListener;

    protected ChatModel chatModel;
    protected ChatFrame chatFrame;

    AddToListListener addToListListener;

    private STBundle bundle;

                    
}
