/*
 * Wraps one InternalAdapterContext, fixed at construction, and returns it from a synchronized
 * getter.
 */
package com.pelrara.sametime.telephony;

public class TelephonyServiceContext {

  private InternalAdapterContext iac;

  public TelephonyServiceContext(InternalAdapterContext iac) {
    super();
    this.iac = iac;
  }

  public synchronized InternalAdapterContext getInternalAdapterContext() {
    return iac;
  }
}
