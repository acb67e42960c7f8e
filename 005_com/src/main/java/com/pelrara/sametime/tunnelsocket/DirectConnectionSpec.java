/*
 * Describes a direct connection attempt: the tunnel spec base with its type fixed to DIRECT, built
 * from a URL, timeout and proxy rules or copied from another direct spec.
 */
package com.pelrara.sametime.tunnelsocket;

import java.io.Serializable;
import java.net.URL;

/**
 * Title:        DirectConnectionSpec.java
 * Description:  Tunnel Connection Information.
 */

public class DirectConnectionSpec 
   extends TunnelConnectionSpec
   implements Serializable
{
   public DirectConnectionSpec(DirectConnectionSpec conx)
   {
      super(conx);
   }

   public DirectConnectionSpec( URL url, long timeout, 
                   ProxyRule[] rules)
   {
      super(ConnectionType.DIRECT, url, timeout, rules);
   }
}
