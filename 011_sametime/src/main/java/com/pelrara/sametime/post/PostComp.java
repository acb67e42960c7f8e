package com.pelrara.sametime.post;

import com.pelrara.sametime.core.comparch.DuplicateObjectException;
import com.pelrara.sametime.core.comparch.STComp;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.core.util.Debug;
import com.pelrara.sametime.core.util.NdrInputStream;
import com.pelrara.sametime.im.Im;
import com.pelrara.sametime.im.ImEvent;
import com.pelrara.sametime.im.ImListener;
import com.pelrara.sametime.im.InstantMessagingService;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * A Post Service component. 
 * The component uses the Instant Messaging service of the session.
 * @see com.pelrara.sametime.im.InstantMessagingService
 */
public class PostComp
        extends STComp
        implements PostService {

    /**
     * Create an Post service comp.
     * @param session The current session  
     * @exception DuplicateObjectException
     */
    public PostComp(STSession session)
            throws DuplicateObjectException {

        // The name given here must match PostService.COMP_NAME.
        super("Post", session);

        postTypes = new Vector();
        openIms = new Vector();
        session.registerComponent(getName(), this);

        imService = (InstantMessagingService) session.getCompApi(
                "Instant Messaging");
        // Without the messaging component no listener is registered, so no incoming post is ever
        // seen.
        if (imService != null) {
            registerImServiceListener();
        }
        initImListener();
    }

    protected void start() {
        Debug.println(this + " Started");
    }

    protected void stop() {
        Debug.println(this + " Stopped");
    }

    /**
     * Create an outgoing post of a registered post type.
     *
     * @param type The type of the post service. This type specifies a unique
     * ID for this post type.
     *
     * @param title The title of the message
     * @param msg The body of the message.
     * @param detailsType The user specific attachment will be sent with this type.
     * @param details the user specific information to be sent within the post, in
     * it's natural form
     * @param users the list of users the post will be sent to
     * @return a new Post object, or null if the post type is not registered
     * @see PostListener
     * @see PostServiceListener
     */
    public Post createPost(int type, String title, String msg, int detailsType,
            byte[] details, STUser users[]) {
        // Outgoing posts are limited to types registered through registerPostType.
        if (!isPostTypeRegistered(type)) {
            return null;
        }
        return new Post(type, title, msg, detailsType, details, users, imService);
    }

    /**
     * Create an outgoing post of a registered post type. This is exactly
     * equivalent to calling createPost(type, "", "", -1, null, null).
     *
     * @param type The unique type ID of the post.
     * @return a new Post object, or null if the post type is not registered
     * @see PostListener
     * @see PostServiceListener
     * @see com.pelrara.sametime.im.InstantMessagingService
     */
    public Post createPost(int type) {
        return createPost(type, "", "", -1, null, null);
    }

    /**
     * Add a post service listener. The listener will be notified of new incoming
     * posts.
     * @param listener incoming posts will be received via this listener
     * @see PostServiceListener
     * @see PostListener
     * @see com.pelrara.sametime.im.InstantMessagingService
     */
    public synchronized void addPostServiceListener(PostServiceListener listener) {
        // Copy-on-write, so handlePostData can enumerate the old Vector while listeners change.
        Vector listeners = (Vector) postServiceListeners.clone();
        listeners.addElement(listener);
        postServiceListeners = listeners;
    }

    /**
     * Remove a post service listener
     * @param listener the listener to be removed
     * @see PostServiceListener
     * @see PostListener
     */
    public synchronized void removePostServiceListener(
            PostServiceListener listener) {
        Vector listeners = (Vector) postServiceListeners.clone();
        listeners.removeElement(listener);
        postServiceListeners = listeners;
    }

    /**
     * Register a post type. A post type declares the PostService's desire
     * to receive post requests of a certain type. You should register your
     * post types and be prepared to receive requests.
     * @param type the type to register.
     * @return "0" for success<br>
     * "-2147471356" if post type is already registered<br>
     * "Integer.MIN_VALUE" for other failures<br>
     * @see #unregisterPostType
     */
    public int registerPostType(int type) {
        // Checked locally first so the messaging service is not asked to register a type twice.
        if (postTypes.contains(new Integer(type))) {
            return -2147471356;
        }

        int rc = imService.registerImType(type);

        switch (rc) {
        case 0: // Success  
            // The type is only recorded once the messaging service accepts it, so postTypes
            // mirrors what that service holds.
            postTypes.addElement(new Integer(type));
            return rc;
        // The messaging service's "already registered" code is turned into the post service's own
        // code.
        case -2147475452: // Type already registered
            rc = -2147471356;
            return rc;
        default: // Failure
            return Integer.MIN_VALUE;
        }
    }

    /**
     * Unregister a post type
     * @param postType The post type to unregister
     * @return 0 for success<br>
     * -2147471355 if post type is not registered<br>
     * Integer.MIN_VALUE for failure
     * @see #registerPostType
     */
    public int unregisterPostType(int postType) {
        // The type is dropped locally before the messaging service answers, so a failure there
        // still leaves the type unregistered here.
        if (!postTypes.removeElement(new Integer(postType))) {
            return -2147471355;
        }
        int rc = imService.unregisterImType(postType);

        switch (rc) {
        case 0: // Success
            return rc;
        case -2147475451:
            return -2147471355;
        default: // Failure
            return Integer.MIN_VALUE;
        }
    }

    private void initImListener() {
        imListener = new PostCompImListener(this);
    }

    private boolean isPostTypeRegistered(int type) {
        return postTypes.contains(new Integer(type));
    }

    /**
     * Parses a new post and hands it to every service listener; data that cannot be read is logged
     * and dropped with no event.
     */
    private void handlePostData(Im im, byte data[]) {
        NdrInputStream input = new NdrInputStream(data);
        try {
            input.loadMark();
            String title = input.readUTF();
            String message = input.readUTF();
            int detailsType = input.readInt();
            byte[] details = input.readBytes();
            input.skipMarks();
            Post post = new Post(im, title, message, detailsType, details);

            Enumeration elems = postServiceListeners.elements();
            PostEvent pevent = new PostEvent(this, PostEvent.POSTED, post);
            while (elems.hasMoreElements()) {
                ((PostServiceListener) elems.nextElement()).posted(pevent);
            }

        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    private void registerImServiceListener() {
        imService.addImServiceListener(new PostImServiceListener(this));
    }

    /**
     * Only Ims of registered post types are listened to and tracked as waiting for a post.
     */
    void onImOpened(ImEvent e) {
        Im im = e.getIm();
        if (!isPostTypeRegistered(im.getType())) {
            return;
        }
        im.addImListener(imListener);
        openIms.addElement(im);
    }

    /**
     * Accepts only type 10, subtype 1, the tag written by Post.sendPost.
     */
    void onImDataReceived(ImEvent e) {
        if ((e.getDataType() != 10) ||
            (e.getDataSubType() != 1)) {
            return;
        }
        // Removing the Im first means each Im yields at most one incoming post; later post data on
        // it is ignored.
        if (openIms.removeElement(e.getIm())) {
            handlePostData(e.getIm(), e.getData());
        }
    }

    private ImListener imListener;
    private Vector postTypes;
    private Vector postServiceListeners = new Vector();

    /**
     * The Instant Messaging component API.
     * @see com.pelrara.sametime.im.InstantMessagingService
     */
    private InstantMessagingService imService;
    /**
     * Ims of registered types that have opened but not yet delivered their post.
     */
    private Vector openIms;
}
