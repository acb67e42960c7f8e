package com.ibm.commerce.collaboration.livehelp.st.commerce.contactmanager;

import com.ibm.commerce.collaboration.livehelp.st.diagnostics.STDiagnostics;
import com.ibm.commerce.collaboration.livehelp.st.io.STDataInputStream;
import com.ibm.commerce.collaboration.livehelp.st.io.STDataOutputStream;
import com.ibm.commerce.collaboration.livehelp.st.io.STEndOfChunkException;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public class WCSUserAttribute {

  /**
   * Attribute key under which the encoded data of this class is stored.
   */
  public static final int WCS_ATTRIBUTE_KEY = 0x12;

  /**
   * Values for userRole; 0 is the default and matches none of them.
   */
  public static final int WCS_SUPERVISOR = 1;
  public static final int WCS_AGENT = 2;
  public static final int WCS_CUSTOMER = 3;

  private static STDiagnostics diagnostics = STDiagnostics.createDiagnostics("WCSUserAttribute");

  private int userRole = 0;
  private int userState = 0;
  private int previousUserState = 0;
  private int lineNumber = 0;
  /**
   * -1 means no member id is known; setMemberId(String) falls back to it when parsing fails.
   */
  private int memberId = -1;
  
  public WCSUserAttribute() {
  }

  /**
   * Create an attribute object to be added to supervisors and agents to identify
   * them as WCS supervisors and agents.
   * @param role an integer representing the role of the user int the WCS system.
   * @param state an Integer representing the state of the user in the WCS system.
   */
  public WCSUserAttribute( int role, int state, int previousState, int lineNumber ){
    setUserRole( role );
    setUserState( state );
    setPreviousUserState(previousState);
    setLineNumber(lineNumber);
  }

  /**
   * Create an attribute for a given userID from the provided data.
   * @param data the attribute data.
   */
  protected  WCSUserAttribute( byte[] data ) throws IOException{
    decode(data);
  }

  /**
   * Return the role of the user in the WCS system.
   * @return the role of the user in the WCS system.
   */
  public int getUserRole(){
    return userRole;
  }

 /**
   * Set the role of the user in the WCS system.
   * @param role the role of the user in the WCS system.
   */
  protected void setUserRole( int role ){
    userRole = role;
  }

 /**
   * Return the state of the user in the WCS system.
   * @return the state of the user in the WCS system.
   */
 public int getUserState(){
    return userState;
  }

 /**
   * Set the state of the user in the WCS system.
   * @param state the state of the user in the WCS system.
   */
  protected void setUserState( int state ){
    userState = state;
  }


 /**
  * @return the previous state of the user in the WCS system.
  */
 public int getPreviousUserState() {
    return previousUserState;
  }

 /**
  * @param proviousUserState the previous state of the user in the WCS system.
  */
 protected void setPreviousUserState(int proviousUserState) {
    this.previousUserState = proviousUserState;
  }
  
  public int getLineNumber(){
    return lineNumber;
  }
  
  public int getMemberId(){
    return memberId;
  }

  public void setLineNumber(int lineNumber){
    this.lineNumber=lineNumber;
  }
  
  /**
   * A null string leaves the current id unchanged, while a string that is not a number resets it
   * to -1. Surrounding spaces are trimmed first, so " 42 " gives 42.
   */
  public void setMemberId(String sMemberId){
    try{
      if (sMemberId != null){
        this.memberId = Integer.parseInt(sMemberId.trim());
      }
    }
    catch (Exception e){
      memberId = -1;
    }
  }
  
  public void setMemberId(int nMemberId){
      this.memberId = nMemberId;
  }

 /**
   * Encode the WCS attribute data in a byte array.
   * @return the encoded WCS attribute.
   */
  protected synchronized byte[] encode() throws IOException{
    // The wire layout is five ints in one chunk, in the order role, state, previous state, line
    // number, member id; decode must read them in the same order.
    STDataOutputStream  outStream = new STDataOutputStream();
    outStream.beginChunk();

    // Encode the data
    outStream.writeInt( getUserRole() );
    outStream.writeInt( getUserState() );
    outStream.writeInt( getPreviousUserState() );
    outStream.writeInt( getLineNumber() );
    outStream.writeInt( getMemberId() );
    outStream.endChunk();

    return outStream.toByteArray();
  }

  /**
   * Decode the data in the WCS atrribute.
   * @param data the encoded WCS attribute.
   */
  protected synchronized void decode( byte[] data ) throws IOException{
    // Fields are set one at a time, so a chunk that ends early keeps the values already read and
    // leaves the rest as they were. That error is logged, not thrown; other IO errors still reach
    // the caller.
    STDataInputStream inStream = new STDataInputStream(new ByteArrayInputStream(data));

    try{
      inStream.beginChunk();

      // decode the data
      setUserRole( inStream.readInt() );
      setUserState( inStream.readInt() );
      setPreviousUserState( inStream.readInt() );
      setLineNumber(inStream.readInt());
      // Uses the int overload, so the value is stored as is, including -1.
      setMemberId(inStream.readInt());
      inStream.endChunk();

    }catch(STEndOfChunkException e){
      diagnostics.exceptionOutput("decode", e);
    }
  }

  public String toString(){
    return new StringBuffer("WCSAttribute: ").append("role = ").append(getUserRole())
	   .append(",\n\tstate = ").append(getUserState()).append(",\n\tprevious state = ").append(getPreviousUserState())
	   .append(",\n\tline number = ").append(getLineNumber()).append(",\n\tMemberId = ").append(getMemberId()).toString();
  }

}
