package com.pelrara.sametime.conference;

/**
 * This class is the base class for Meeting State tracking
 * object.
 */
public abstract class ConferenceState{

    /**
     * Gets the human readable name associated
     * with this object.
     * @return The name
     */
    public String getName(){
        return name;
    }

    /**
     * Set the human readable name associated with
     * this object.
     */
    public void setName( String name ){
        this.name = name;
    }

    /**
     * Gets the conference state.
     * @return The state
     */
    public int getState(){
        return state;
    }

    /**
     * Sets the conference state.
     * Note: This notifies waiting threads.
     */
    protected synchronized void setState(int state){
        this.state = state;
        notifyAll();
    }

    /**
     * Waits until the state of this object
     * has been set.
     */
    public synchronized void waitForState(){
        // The wait loops until the state differs from unsetState (-1). An interrupt is printed and
        // the wait continues.
        while( getState() == unsetState ){
            try{
                wait();
            }
            catch( InterruptedException inter ){
                inter.printStackTrace();
            }

            catch(IllegalMonitorStateException illegal){
                illegal.printStackTrace();
            }
        }
    }

    /**
     * Creates a conference state object.
     */
    protected ConferenceState() {
            state = unsetState;
            name  = null;
    }

   private String name = null;
   private int state   = unsetState;
   /**
    * These are mutable statics, and waitForState compares against whatever value unsetState holds
    * when it runs.
    */
   public static int unsetState = -1;
   public static int readyState = 0;
}
