package com.pelrara.sametime.community;

import com.pelrara.sametime.core.util.Debug;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ServiceEvent extends CommunityEvent
{
  /**
   * The request id for sensing a service. Results are sent back with SERVICE_SENSED, which has the
   * high bit set.
   */
  static final int SENSE_SERVICE             = 1;
  /** <p>This internal service event will be delivered to the event dispatcher of the
  STBase component when a service was sensed.*/
  public static final int  SERVICE_SENSED = (0x80000000 | 1);

  /** This version constructs a Service event */
  ServiceEvent(Object source, int id, int serviceType)
  {
    super(source, id);
    // Only these two ids are valid. 1 is the request and 0x80000001 is the result.
    Debug.stAssert(id == SERVICE_SENSED || id == SENSE_SERVICE);

        // The if/else below is the body of this if, so neither message is built unless FINE
        // logging is on.
        if(m_logger.isLoggable(Level.FINE))
                if(id == SERVICE_SENSED) {
                m_logger.fine("Creating ServiceEvent [SERVICE_SENSED] for service type: " + Integer.toHexString(serviceType));
                }
                else {
                m_logger.fine("Creating ServiceEvent [SENSE_SERVICE] request for service type: " + Integer.toHexString(serviceType));
                }


    m_serviceType = serviceType;
  }

    public int    getServiceType  ( ) { return m_serviceType; }

  /**
   * Always overwritten by the constructor.
   */
  private int m_serviceType=-1;       // Service type

    private Logger m_logger = Logger.getLogger("com.pelrara.sametime.community");
}
