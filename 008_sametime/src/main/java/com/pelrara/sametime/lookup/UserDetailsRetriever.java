package com.pelrara.sametime.lookup;

import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STLoginId;

/**
 * Interface to a component that retrieves details of users, typically referred to only by user id.
 * <p>
 * Users request details through this interface by supplying a request id and user id. These values are returned with
 * the response for the request, so that the user of this interface can match requests to responses if multiple are
 * submitted concurrently.
 *
 * <pre> 
 * &lt;b&gt;Using:&lt;/b&gt;
 *   An outline of usage of this component is:<br>
 *     1. Create a class implementing the UserDetailsListener interface as a listener of this component.<br>
 *     2. Add an instance of your listener class to the retriever (using addListener method).<br>
 *     3. Call the openChannel method of the retriever, passing in the login id of a user that will handle requests for user details.<br>
 *     4. Monitor for a channel-open callback to your listener (userDetailsChannelOpened method) or alternatively a channel-open failed callback (userDetailsChannelOpenFailed method) depending on whether the channel could be opened.<br>
 *     5. Issue some getUserDetails requests to the retriever and use the response callback (userDetailsResponse method) to be notified of the results if the channel is open.<br>
 *     6. Call the closeChannel method of the retriever if you no longer need it.<br>
 * </pre>
 */
public interface UserDetailsRetriever
{
    /** Name of the attribute for the cluster in which the user is homed */
    static final String HOME_CLUSTER = "HomeCluster";
    /** Name of the attribute for the user's email address */
    static final String EMAIL_ADDRESS = "email";
    /** Name of the attribute for the user's display name */
    static final String DISPLAY_NAME = "displayName";
    /** Name of the attribute for the organization to which the user belongs */
    static final String ORGANIZATION = "organization";

    /**
     * Register a listener with this user details retriever.
     * @param listener
     */
    void addListener(UserDetailsListener listener);

    /**
     * Unregister a listener from this user details retriever.
     * @param listener
     */
    void removeListener(UserDetailsListener listener);
    
    /**
     * Open a user details channel so we can retrieve user details.
     * <p>
     * The open attempt can either fail immediately, or asynchronously, that can result in numerous reasons being returned
     * from this component.
     * @param loginId
     */
    void openChannel(STLoginId loginId);

    /**
     * Close a previously opened user details channel.
     * <p>
     * The close confirmation will be received by a channel closed callback
     * (userDetailsChannelClosed method of your UserDetailsListener instance).
     */
    void closeChannel();

    /**
     * Request details for a user.
     * @param requestId
     *   Request identifier supplied to the method to identify the request.
     * @param userId
     *   User identifier identifying the user for which to retrieve details.
     * @param attributes
     *   Array of UTF-8 strings identifying the names of the details desired from the service.
     */
    void getUserDetails(int requestId, STId userId, String[] attributes);
}
