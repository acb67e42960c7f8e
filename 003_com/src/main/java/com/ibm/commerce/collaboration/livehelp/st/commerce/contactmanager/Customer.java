/*
 * A customer's session with the contact manager: logging in to a place, asking for or cancelling
 * an agent from a named queue, querying state, ending service and logging out. Every operation
 * returns void, and CustomerListener has a matching response callback for each of these operations
 * except endService.
 */
package com.ibm.commerce.collaboration.livehelp.st.commerce.contactmanager;

import com.ibm.commerce.collaboration.livehelp.st.commerce.contactmanager.event.CustomerListener;

import java.util.Properties;

public interface Customer {

  /**
   * Customer state codes run from 0 to 4, and 0 marks a customer that is not valid.
   */
  public static final int CUSTOMER_NOT_VALID = 0;
  public static final int CUSTOMER_READY = 1;
  public static final int CUSTOMER_REQUEST_PENDING = 2;
  public static final int CUSTOMER_BEING_SERVICED = 3;
  public static final int CUSTOMER_SERVICE_COMPLETE = 4;

  public void login(String placeID,
		    Properties authenticateProperties,
		    boolean autoAcceptAgent);

  public void logout();

  public void requestAgent(String queueName, int policy);

  public void cancelAgent();

  public void queryState();

  public void endService();

  public void addCustomerListener(CustomerListener cl);

  public void removeCustomerListener(CustomerListener cl);

  public int getTotalCustomerNumber(); 

}
