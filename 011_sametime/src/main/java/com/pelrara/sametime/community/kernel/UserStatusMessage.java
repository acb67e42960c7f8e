package com.pelrara.sametime.community.kernel;

import com.pelrara.sametime.core.types.STUserStatus;

import java.io.IOException;

class UserStatusMessage extends VpMessage {
  UserStatusMessage(int sequence, STUserStatus status) throws IOException {
    super(VpMessageType.TYPE_9, sequence);
    status.dump(this);
  }
}
