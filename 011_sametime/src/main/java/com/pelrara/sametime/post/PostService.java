package com.pelrara.sametime.post;

import com.pelrara.sametime.core.comparch.STCompApi;
import com.pelrara.sametime.core.types.STUser;

/**
 * The PostService component allows you to send posts to another client.
 * A post is not a different Sametime product, but rather a container for user specific
 * information.
 * <p>To create a post, use the createPost method.
 * <p>To send a post, call <code>send()</code> on the created post. 
 * For both incoming and outgoing posts, you can register a listener with
 * {@link Post#addPostListener} on the Post object to be alerted to 
 * changes in the post's status.
 * <p>See {@link Post#send()} and {@link PostListener}.
 * <p>A <code>PostListener</code> of an outgoing post will be notified
 * when a user responds (see {@link Post#respond}) or when sending to a user fails.
 * <p>The PostService supports both sending and receiving Posts.
 * To receive posts you need to do two things:<ol>
 * <li> Implement a {@link PostServiceListener}. The 
 * {@link PostServiceListener#posted} method will be invoked when a new
 * post is received.
 * <li> Call registerPostType for every Post type you want to receive.
 * </ol>
 * The service name for this component is 
 * {@link PostService#COMP_NAME}
 */
public interface PostService
        extends STCompApi {

    /**
     * The Post service component name.
     */
    static final String COMP_NAME = "Post";

    /**
     * The Post service component version.
     */
    static final String COMP_VERSION = "2.0.0";

    /**
     * Create an outgoing post of a registered post type.
     *
     * @param type The type specifies the communication type of the post.
     * @param title The title for the post.
     * @param message The message of the Post.
     * @param detailsType the type of the embedded data.
     * @param details the details sent in <code>detailsType</code> format
     * @param users the users the post will be sent to
     * @return a new <code>Post</code> object, or null if the post type is not registered
     * @see com.pelrara.sametime.im.InstantMessagingService
     * @see PostListener
     * @see PostServiceListener
     */
    public abstract Post createPost(int type, String title, String message,
            int detailsType, byte details[], STUser users[]);

    public abstract Post createPost(int type, String title, String message,
            int detailsType, byte details[], STUser users[], boolean sendEncrypted);

    /**
     * Create an outgoing post of a registered post type. Has the same effect
     * as calling createPost(type, "", "", -1, null, null)
     *
     * @param type The type specifies the communication type of the post.
     * @return a new <code>Post</code> object, or null if the post type is not registered
     * @see com.pelrara.sametime.im.InstantMessagingService
     * @see PostListener
     * @see PostServiceListener
     */
    public abstract Post createPost(int type);

    /**
     * Add a post service listener. The listener will be notified of new incoming
     * posts.
     * @param l incoming posts will be received via this listener
     * @see PostServiceListener
     */
    public abstract void addPostServiceListener(PostServiceListener l);

    /**
     * Remove a post service listener
     * @param l listener to be removed
     * @see PostServiceListener
     */
    public abstract void removePostServiceListener(PostServiceListener l);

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
    public abstract int registerPostType(int type);

    /**
     * Unregister a post type
     * @param type the type to unregister
     * @return 0 for success<br>
     * -2147471355 if post type is not registered<br>
     * Integer.MIN_VALUE for failure
     * @see #registerPostType
     */
    public abstract int unregisterPostType(int type);
}
