/*
 * Remembers the user, proxy, endpoint and member id of one Register or Dial request so its outcome
 * can be reported later. For Dial, success and failure go to the UserManagerProxy with the
 * endpoint and member id. Dial failure messages go as binary data to the dialing user or to every
 * other member of the place. Register triggers no action in any of the send methods. A failure
 * code set beforehand replaces the default code in those messages.
 */
package com.pelrara.sametime.telephony.sipfocus;

import com.pelrara.sametime.placessa.UserInPlace;
import com.pelrara.sametime.telephony.UserManagerProxy;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UserManagerResponseContext {
  
  private static final Logger logger = Logger.getLogger(UserManagerResponseContext.class.getPackage().getName());
  private static String CNAME = "UserManagerResponseContext";
  
  /**
   * Selects what the send methods do; only Dial produces any output.
   */
  public static enum Operation {Register, Dial};
  
  private UserInPlace placeUser;
  private UserManagerProxy userManagerProxy;
  private String endPoint;
  private String dialMode;
  private int mediaFlag;
  private Integer memberId;
  
  /**
   * Written as the first string of each failure message; while it is null, the default
   * dial-failure code is used.
   */
  private String requestFailureCode = null;
  private Operation operation;
  

  public UserManagerResponseContext(UserInPlace placeUser, UserManagerProxy userManagerProxy, 
      String endPoint, String dialMode, int mediaFlag, Integer memberId, Operation operation) {
    
    this.placeUser = placeUser;
    this.userManagerProxy = userManagerProxy;
    this.endPoint = endPoint;
    this.dialMode = dialMode;
    this.mediaFlag = mediaFlag;
    this.memberId = memberId;
    this.operation = operation;
    
    requestFailureCode = null;
    
  }
  
  public void setOperation(Operation operation) {
    this.operation = operation;
  }
  
  public void setRequestFailureCode(String requestFailureCode) {
    this.requestFailureCode = requestFailureCode;
  }
  
  /**
   * Returns the string id held inside the place user's id object.
   */
  public String getId() {
    return placeUser.getId().getId();
  }
  
  public void sendFailureMessage(String message) {
    if (operation == Operation.Dial) {
      if (logger.isLoggable(Level.FINE)) {
        logger.logp(Level.FINE, CNAME,
            "sendFailureMessage","Sending Failure message to " + placeUser + ", "+requestFailureCode + ", " + message);
      }
      sendDialFailureMessage(placeUser, message);
      
    } else if (operation == Operation.Register) {
    }
    
  }
  
  /**
   * Walks all members of the dialing user's place, skipping entries that are not UserInPlace and
   * the dialing user itself, and sends each remaining member the failure message. A place whose
   * only member is the dialer receives nothing.
   */
  public void sendFailureMessageToOthers(String message) {
    if (operation == Operation.Dial) {
      
      for (Enumeration users = placeUser.getPlace().getMembers(); users.hasMoreElements(); ) {
        Object member = users.nextElement();
        if (!(member instanceof UserInPlace)) {
          continue;
        }
        UserInPlace userInPlace = (UserInPlace) member;
        // skip the dialing user
        
        if (userInPlace.equals(placeUser)) {
          continue;
        }
        
        if (logger.isLoggable(Level.FINE)) {
          logger.logp(Level.FINE, CNAME,
              "sendFailureMessageToOthers", "Sending Failure message to " + userInPlace + ", "+requestFailureCode + ", " + message);
        }
        
        sendDialFailureMessage(userInPlace, message);
      }
      
      
    } else if (operation == Operation.Register) {
    }
  }    
  
  public void sendFailureResponse() {
    if (operation == Operation.Dial) {
    
      sendDialFailureResponse();
    }
    else if (operation == Operation.Register) {
     
    }
    
  }
  
  
  
  public void sendSuccessResponse() {
    if (operation == Operation.Dial) {
      
      sendDialSuccessResponse();
    }
    else if (operation == Operation.Register) {
     
    }
    
  }
  
  
  /**
   * The payload is two writeUTF strings, the failure code then the message, each a 2-byte length
   * followed by modified UTF-8. A null message throws NullPointerException, and a string over
   * 65535 encoded bytes throws UTFDataFormatException, which is logged at SEVERE like any other
   * IOException here.
   */
  private void sendDialFailureMessage(UserInPlace tarGetPlaceUser, String message) {
    String failure = requestFailureCode;
    if (failure == null) {
      failure = "com.ibm.telephony.conferencing.error.DialFailure";
    }
    
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    DataOutputStream os = new DataOutputStream(bos);
    try {
      os.writeUTF(failure);
      os.writeUTF(message);
      tarGetPlaceUser.sendData(737373 ,bos.toByteArray());
    } catch (IOException e) {
      if (logger.isLoggable(Level.SEVERE)) {
        logger.log(Level.SEVERE, e.getMessage(), e);
      }
    }
  }
  
  private void sendDialFailureResponse() {
    if (logger.isLoggable(Level.FINE)) {
      logger.logp(Level.FINE, CNAME,
          "sendDialFailureResponse", "Sending Dial Failure Response for " + endPoint);
    }
    // Reports the dial outcome with the endpoint and member id given to the constructor;
    // sendDialSuccessResponse differs only in passing true.
    userManagerProxy.processDialResponse(false, endPoint, memberId);
  }
  
  private void sendDialSuccessResponse() {
    if (logger.isLoggable(Level.FINE)) {
      logger.logp(Level.FINE, CNAME,
          "sendDialSuccessResponse", "Sending Dial Success Response for " + endPoint);
    }
    userManagerProxy.processDialResponse(true, endPoint, memberId);
  }

  

  
}
