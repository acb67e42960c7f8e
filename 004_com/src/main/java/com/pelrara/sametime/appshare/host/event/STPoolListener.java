package com.pelrara.sametime.appshare.host.event;

import com.pelrara.sametime.appshare.host.STFlowTest;
import com.pelrara.sametime.appshare.host.STMouseUpdate;
import com.pelrara.sametime.appshare.host.STPoolMember;
import com.pelrara.sametime.appshare.host.STSharePool;
import com.pelrara.sametime.appshare.host.STWindowUpdate;

import java.util.Vector;

/**
 * STPoolListener receives the outgoing traffic of a share pool.
 */
public interface STPoolListener {

    // Send a window update to the pool
    public void sendWindowUpdate(STWindowUpdate update, STSharePool pool); 

    // Send a mouse update to the pool
    public void sendMouseUpdate(STMouseUpdate update, STSharePool pool);

    // Synchronize the pool's member list
    public void syncMembers(Vector members, STSharePool pool);

    // Send a flow test to the pool
    public void sendFlowTest(STFlowTest test, STSharePool pool);

    // Expel a member from the pool
    public void expelFromPool(STPoolMember expellee, STSharePool pool);

    }
