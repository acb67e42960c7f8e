/*
 * Callbacks that receive a tunnel connection at the points named prepare and opened, and on error
 * together with the exception.
 */
package com.pelrara.sametime.tsocket;

public interface TunnelConnectionListener
{
  public void prepare( TunnelConnection connection );
  public void opened( TunnelConnection connection );
  public void error( TunnelConnection connection, Exception e );
}
