package com.pelrara.sametime.core.util.connection;

/**
 *  Connection callback. It is passed to {@link ConnectionFactory#connect}
 *  and is set as both the filter and the listener of the {@link Connection}
 *  that gets initialized.
 */
public interface ConnectionCallback extends ReceiveFilter,ConnectionListener
{
}
