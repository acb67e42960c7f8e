// Stand-in for the community server: a service of the stand-in server that follows the users'
// status, logins and logouts.
package stubs.community;

import com.pelrara.sametime.core.types.STUserInstance;
import com.pelrara.sametime.core.types.STUserStatus;

/**
 * Implemented by a ServiceHandler that wants to know when a logged-in user's status changes.
 */
public interface StatusWatcher {
    /**
     * The user logged in or changed status, or logged out (status null).
     */
    void userChanged(STUserInstance user, STUserStatus status);
}
