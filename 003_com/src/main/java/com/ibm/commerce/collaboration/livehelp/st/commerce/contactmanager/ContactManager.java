/*
 * Entry point that is started and stopped as a whole, creates Customer and Agent objects from an
 * id, and reports its events to registered listeners.
 */
package com.ibm.commerce.collaboration.livehelp.st.commerce.contactmanager;

import com.ibm.commerce.collaboration.livehelp.st.commerce.contactmanager.event.ContactManagerListener;

public interface ContactManager
{
    public void start();
    public void stop();

    public Customer createCustomer( String customerId );
    public Agent createAgent( String agentId );

    public void addContactManagerListener(ContactManagerListener listener);
    public void removeContactManagerListener(ContactManagerListener listener);
}
