package com.pelrara.sametime.post;

import com.pelrara.sametime.core.constants.EncLevel;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.core.types.STUserInstance;
import com.pelrara.sametime.core.util.NdrInputStream;
import com.pelrara.sametime.core.util.NdrOutputStream;
import com.pelrara.sametime.im.Im;
import com.pelrara.sametime.im.ImEvent;
import com.pelrara.sametime.im.ImListener;
import com.pelrara.sametime.im.InstantMessagingService;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The client end of a post communication.
 * @see PostService
 * @see PostListener
 */
public class Post {

    /**
     * Get the data sent with the post invitation
     * @return the post-specific information.
     */
    public byte[] getDetails() {
        return details;
    }

    /**
     * Set the details attached to the post object in plain.
     * Calling this method after <code>send()</code> will result in a no-op.
     *
     * @param details the details of the attached post.
     * @see #getDetails
     * @see #setDetailsType
     */
    public void setDetails(byte[] details) {
        if (!incoming && !sent) {
            this.details = details;
        }
    }

    /**
     * Handles replies on an outgoing post: only data type 10, subtype 2 is a response; other data
     * on the same Im is ignored.
     */
    void onResponseEvent(ImEvent event) {
        if(event.getDataType() != 10) {
            return;
        } else {
            if(event.getDataSubType() == 2) {
                // Only Ims created by send() are in imUsers, so a reply on any other Im is
                // dropped.
                STUser user = (STUser) this.imUsers.get(event.getIm());
                if(user != null) {
                    this.notifyUserResponded(user, event.getData());
                    // Each user answers once; the Im is closed right after listeners are told, so
                    // a later reply from that user is never seen.
                    event.getIm().close(0);
                }
            }
        }
    }

    /**
     * Respond to the invitation. Valid only if the post is an incoming one.
     * @param code the response code
     * @param msg the response message
     */
    public void respond(int code, String msg) {
        // An outgoing post has no Im of its own, so responding is only possible on an incoming
        // one.
        if(!this.incoming) {
            return;
        } else {
            NdrOutputStream output = new NdrOutputStream();

            try {
                // The code and message are wrapped in a mark so the reader's loadMark/skipMarks in
                // notifyUserResponded can bound them; the field order must match that reader.
                output.startMark();
                output.writeInt(code);
                output.writeUTF(msg);
                output.dumpMarks();
            } catch (IOException ex) {
                ex.printStackTrace();
                return;
            }

            // Type 10, subtype 2 is the response tag that onResponseEvent filters on.
            this.im.sendData(false, 10, 2, output.toByteArray());
        }
    }

    /**
     * Send the invitation. Valid only if the post is an outgoing one.<br>
     * Creates an {@link com.pelrara.sametime.im.Im} object
     * for each user added with {@link #addUser(STUser)} and opens it.
     */
    public void send() {
        // A post goes out at most once; a second call, or a call on an incoming post, does
        // nothing.
        if(!this.incoming && !this.sent) {
            // Iterates a copy of the user list so the loop is not disturbed if the list changes
            // meanwhile.
            Vector usersCopy = (Vector) this.users.clone();
            Enumeration elems = usersCopy.elements();

            while (elems.hasMoreElements()) {
                STUser user = (STUser) elems.nextElement();
                // The Im takes the post's own type, which onImReady checks before sending the post
                // body.
                Im userIm = this.imService.createIm(user, this.encrypted ? EncLevel.ENC_LEVEL_ALL : EncLevel.ENC_LEVEL_NONE, this.type);
                // The listener is added before open() so the ready event for this Im is not
                // missed.
                userIm.addImListener(this.imListener);
                userIm.open();
                // The map entry is what lets onImReady and onResponseEvent tell this Im apart from
                // others of the same type.
                this.imUsers.put(userIm, user);
            }

            // Once set, the setters and addUser become no-ops.
            this.sent = true;
        } else {
            return;
        }
    }

    /**
     * Adds a user to the invitation. Valid only in outgoing posts
     */
    public void addUser(STUser user) {
        // Users added after send() would never get an Im, so they are refused.
        if(!this.incoming && !this.sent) {
            this.users.addElement(user);
        }
    }

    /**
     * Copy-on-write: a new Vector replaces the old, so an Enumeration already running over
     * postListeners keeps its snapshot.
     */
    public synchronized void addPostListener(PostListener listener) {
        Vector listeners = (Vector) this.postListeners.clone();
        listeners.addElement(listener);
        this.postListeners = listeners;
    }

    private void sendPost(Im target) {
        NdrOutputStream output = new NdrOutputStream();

        try {
            // Field order is title, message, detailsType, details; PostComp.handlePostData reads
            // them back in this same order.
            output.startMark();
            output.writeUTF(this.title);
            output.writeUTF(this.message);
            output.writeInt(this.detailsType);
            output.writeBytes(this.details);
            output.dumpMarks();
        } catch (IOException ex) {
            // On a write failure the partly written buffer is still sent below.
            ex.printStackTrace();
        }

        // Type 10, subtype 1 marks a new post; PostComp.onImDataReceived accepts only this pair.
        target.sendData(this.encrypted, 10, 1, output.toByteArray());
    }

    public int getType() {
        return this.type;
    }

    public synchronized void removePostListener(PostListener listener) {
        Vector listeners = (Vector) this.postListeners.clone();
        listeners.removeElement(listener);
        this.postListeners = listeners;
    }

    public String getTitle() {
        return this.title;
    }

    /**
     * Set the title for the post message
     *
     * @param title the decorative title of the message. Can be anything
     */
    public void setTitle(String title) {
        if(!this.incoming && !this.sent) {
            this.title = title;
        }
    }

    public STUserInstance getSenderDetails() {
        // Only an incoming post has a partner to describe; an outgoing one returns null.
        return this.incoming?this.im.getPartnerDetails():null;
    }

    /**
     * Sends the post body once an Im opened by send() is ready.
     */
    void onImReady(ImEvent event) {
        Im openedIm = event.getIm();
        // Ready events from Ims of other types are ignored.
        if(openedIm.getType() != this.type) {
            return;
        } else {
            if(this.imUsers.get(openedIm) != null) {
                this.sendPost(openedIm);
            }
        }
    }

    /**
     * Reads the code and message in the order respond() wrote them; a malformed reply is logged
     * and no listener is told.
     */
    private void notifyUserResponded(STUser user, byte[] data) {
        NdrInputStream input = new NdrInputStream(data);

        int responseCode;
        String responseMessage;
        try {
            input.loadMark();
            responseCode = input.readInt();
            responseMessage = input.readUTF();
            input.skipMarks();
        } catch (IOException ex) {
            ex.printStackTrace();
            return;
        }

        Enumeration elems = this.postListeners.elements();
        // One event object is shared by all listeners.
        PostEvent postEvent = new PostEvent(this, PostEvent.USER_RESPONDED, user, responseMessage, responseCode);

        while (elems.hasMoreElements()) {
            ((PostListener) elems.nextElement()).userResponded(postEvent);
        }

    }

    public String getMessage() {
        return this.message;
    }

    /**
     * Set the message part of the post (the main text)
     *
     * @param message the text of the invitation message
     */
    public void setMessage(String message) {
        if(!this.incoming && !this.sent) {
            this.message = message;
        }
    }

    public int getDetailsType() {
        return this.detailsType;
    }

    /**
     * Set the type of the post-specific attachment data.
     *
     * @param detailsType the type of the post-specific information embedded in the
     *                    invitation.
     * @see #getDetailsType
     * @see #setDetails
     */
    public void setDetailsType(int detailsType) {
        if(!this.incoming && !this.sent) {
            this.detailsType = detailsType;
        }
    }

    /**
     * Builds an incoming post from received data; it is marked incoming, so all setters, addUser
     * and send do nothing on it.
     */
    protected Post(Im im, String title, String message, int detailsType, byte[] details) {
        this.users = new Vector();
        this.postListeners = new Vector();
        this.im = im;
        this.incoming = true;
        this.title = title;
        // The post type is taken from the Im it arrived on.
        this.type = im.getType();
        this.message = message;
        this.detailsType = detailsType;
        this.details = details;
    }

    /**
     * Builds an outgoing post; a null postUsers leaves the user list empty, to be filled with
     * addUser.
     */
    protected Post(int type, String title, String message, int detailsType, byte[] details, STUser[] postUsers, InstantMessagingService imService, boolean encrypted) {
        this.users = new Vector();
        this.postListeners = new Vector();
        this.imService = imService;
        this.encrypted = encrypted;
        this.title = title;
        this.message = message;
        this.type = type;
        this.detailsType = detailsType;
        this.details = details;
        if(postUsers != null) {
            for (int index = 0; index < postUsers.length; ++index) {
                this.users.addElement(postUsers[index]);
            }
        }

        this.incoming = false;
        // Only outgoing posts get a listener, since only they open Ims.
        this.initImListener();
    }

    /**
     * Reports a user the post could not reach and forgets that user's Im, so no later response
     * from it is handled.
     */
    void onSendFailed(ImEvent event) {
        int reason = event.getReason();
        // One failure code from the Im layer is reported to post listeners as a different code;
        // the same pair is mapped in PostComp.unregisterPostType.
        if(reason == -2147475451) {
            reason = -2147471355;
        }

        Im source = (Im) event.getSource();
        STUser partner = source.getPartner();
        this.imUsers.remove(source);
        Enumeration elems = this.postListeners.elements();
        PostEvent postEvent = new PostEvent(this, PostEvent.SEND_FAILED, partner, reason);

        while (elems.hasMoreElements()) {
            ((PostListener) elems.nextElement()).sendToUserFailed(postEvent);
        }

    }

    private void initImListener() {
        this.imListener = new PostImListener(this);
    }

    Hashtable imUsers = new Hashtable();
    InstantMessagingService imService;
    /**
     * Holds the post's embedded attached information in plain form.
     */
    byte[] details;
    /**
     * Holds the type of the post attachment.
     */
    int detailsType;
    /**
     * The Post communication type for this post.
     */
    final int type;
    /**
     * Holds the message text of this post.
     */
    String message;
    /**
     * Holds the title of this post.
     */
    String title;
    /**
     * Holds all the outgoing post's users.
     */
    Vector users;
    /**
     * Indicates if an outgoing post is sent encrypted.
     */
    boolean encrypted;
    /**
     * Indicates if the post has already been sent.
     */
    boolean sent;
    /**
     * Indicates whether the post is incoming or outgoing.
     */
    boolean incoming;
    /**
     * Holds the Im object through which the post data is being sent.
     */
    Im im;
    /**
     * Listens to information from the Im object.
     */
    private ImListener imListener;
    /**
     * Holds all the post's post listeners.
     */
    Vector postListeners;
}
