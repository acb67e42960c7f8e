/*
 * Declares the conference requests a client can make, plus registering and removing ConfListener
 * objects. It also holds the component name and version constants, and ConfComp passes COMP_NAME
 * to its base class.
 */
package com.pelrara.sametime.conf;

import com.pelrara.sametime.core.comparch.STCompApi;
import com.pelrara.sametime.core.constants.EncLevel;
import com.pelrara.sametime.core.types.STId;
import com.pelrara.sametime.core.types.STLoginId;

public interface ConfService extends STCompApi {

    static public final String COMP_NAME = "Conference";
    static public final String COMP_VERSION = "2.0.0";

    /**
     * ConfComp returns the new id at once, without waiting for the request to be carried out.
     */
    public Integer createConference(ConfInfo confInfo, EncLevel encLevel);
    public void sendText(Integer confId, boolean encrypted, String text);
    public void addConfListener(ConfListener l);
    public void declineInvitation(Integer confId, int reason);
    public void joinToConference(Integer confId);
    public void removeConfListener(ConfListener l);
    public void sendData(Integer confId, boolean encrypted, int dataType,
                         int dataSubType, byte[] data);
    public void destroyConference(Integer confId);
    public void inviteToConference(Integer confId, STId usrId, String usrName,
                            STLoginId loginId, String invitation);
    /**
     * Same arguments as inviteToConference; in ConfComp the two differ only in the auto flag on
     * the posted event.
     */
    public void autoInviteToConference(Integer confId, STId usrId, String usrName,
                                STLoginId loginId, String invitation);
}
