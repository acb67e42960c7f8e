package com.pelrara.sametime.appshare.host.event;

// STAppShareProtocolListener processes protocol messages sent by the peer

public interface STAppShareProtocolListener {

    // handle viewer presence
    void processViewerPresence(int instanceId, int protocolRevision, int capabilityInfo, int peerCapabilities);

    // handle viewer absence
    void processViewerAbsence(int instanceId);

    // handle host presence
    void processHostPresence(int instanceId);

    // handle host absence
    void processHostAbsence(int instanceId);

    // handle a flow response
    void processFlowResponse(byte[] streamValues, int direction);

    // handle confirmation of join attempt
    void processJoinConfirm(int joinConfirmStatus);

    // process remote control request
    void processRemoteControl(byte[] data);

    // process drive list.
    void processDriveInfo(boolean useDrives);

    // conference ended;
    void processConferenceEnded();
}
