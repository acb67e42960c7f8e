package com.pelrara.sametime.post;

import com.pelrara.sametime.core.comparch.STEvent;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.core.util.Debug;

/**
 * Event generated for all Post events.
 * <p>A <code>PostEvent</code> is generated when a post is received, is
 * responded to, or fails to be sent to a user.
 * <code>PostEvent</code> also provides user-related information.
 *
 * @see PostService
 * @see PostListener
 */
public class PostEvent
        extends STEvent {

    /**
     * User Responded type of event.
     * <p>A <code>PostEvent</code> of this type is generated when the user 
     * responds to the post. The event contains the response code, the user message
     * and the responding user.
     * @see PostListener
     * @see #getResponseCode
     * @see #getResponseMessage
     * @see #getPostedUser
     */
    public static final int USER_RESPONDED = 1;

    /**
     * Send Failed type of event.
     * <p>A <code>PostEvent</code> of this type is generated when send to user
     * failed. The event contains the failure code and the user the post
     * was sent to.
     * @see PostListener
     * @see #getReason
     * @see #getPostedUser
     */
    public static final int SEND_FAILED = 2;

    /**
     * Posted type of event.
     * <p>A <code>PostEvent</code> of this type is generated when a new post 
     * request was received. The event contains the received 
     * <code>Post</code>.
     * @see PostServiceListener
     * @see #getPost
     */
    public static final int POSTED = 3;

    /**
     * Get the post relating to this event.
     * @return The <code>Post</code> of this event.
     */
    public Post getPost() {
        return post;
    }

    /**
     * Get the user associated with the event.
     * @return The <code>STUser</code> of this event.
     * @see STUser
     */
    public STUser getPostedUser() {
        return postedUser;
    }

    /**
     * Get the response message to the post
     * @return the response message sent by the user
     */
    public String getResponseMessage() {
        return responseMessage;
    }

    /**
     * Get the failure reason associated with the event.
     * @return The failure reason code, which will indicate the reason for the failure
     */
    public int getReason() {
        // Shares the code field with getResponseCode; the meaning depends on the event id.
        return code;
    }

    /**
     * Get the response code associated with the event.
     * @return The response code, which will indicate how the user responded
     */
    public int getResponseCode() {
        return code;
    }

    /**
     * For POSTED events; the source here is the service, not the post.
     */
    protected PostEvent(Object source, int id, Post post) {
        super(source, id);
        Debug.assert_(id == 3);
        this.post = post;
    }

    protected PostEvent(Object source, int id, STUser postedUser, int code) {
        super(source, id);
        Debug.assert_(id == 2);
        this.postedUser = postedUser;
        this.code = code;
        // For SEND_FAILED and USER_RESPONDED the source must be the Post itself, or this cast
        // fails.
        this.post = (Post) source;
    }

    protected PostEvent(Object source, int id, STUser postedUser,
            String responseMessage, int code) {
        super(source, id);
        Debug.assert_(id == 1);
        this.postedUser = postedUser;
        this.responseMessage = responseMessage;
        this.code = code;
        this.post = (Post) source;
    }

    /**
     * The post relating to this event
     */
    private Post post;
    /**
     * The user relating to this event
     */
    private STUser postedUser;
    /**
     * The response message received with the event
     */
    private String responseMessage;
    /**
     * Either the reason of the failure to send or the response code - depending
     * on the event
     */
    private int code;
}
