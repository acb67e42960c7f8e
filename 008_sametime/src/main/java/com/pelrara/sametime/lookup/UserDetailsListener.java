package com.pelrara.sametime.lookup;

/**
 * Listener interface for {@link UserDetailsRetriever} events.
 */
public interface UserDetailsListener {
    /**
     * Callback invoked when the channel used to retrieve user details is opened.
     * 
     * @param event
     */
    void userDetailsChannelOpened(UserDetailsEvent.ChannelOpened event);

    /**
     * Callback invoked when the channel used to retrieve user details fails to open.
     * 
     * @param event
     */
    void userDetailsChannelOpenFailed(UserDetailsEvent.ChannelOpenFailed event);

    /**
     * Callback invoked when the channel used to retrieve user details is closed.
     * 
     * @param event
     */
    void userDetailsChannelClosed(UserDetailsEvent.ChannelClosed event);

    /**
     * Callback invoked when a response is received from a previous request for user details.
     * 
     * @param event
     */
    void userDetailsResponse(UserDetailsEvent.Response event);
}
