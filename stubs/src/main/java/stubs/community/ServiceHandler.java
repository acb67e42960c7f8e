// Stand-in for the community server: the interface of a service that the stand-in server runs
// itself. Register one with CommunityServer.registerService for its service type.
package stubs.community;

/**
 * A service of the stand-in community server. Channels that users create to the handler's service
 * type (with no user to reach) end here.
 */
public interface ServiceHandler {
    /**
     * A user opened a channel to the service.
     * @return 0 to accept the channel, or an error code (STError) to refuse it
     */
    int channelCreated(ServiceChannel channel);

    /** A message came on the channel (already decrypted). */
    void received(ServiceChannel channel, short msgType, byte[] data);

    /** The channel was closed by the user or by the user's logout. */
    void channelClosed(ServiceChannel channel, int reason);
}
