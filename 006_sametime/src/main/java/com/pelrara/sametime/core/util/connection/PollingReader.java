/*
 * Receiver that reads from the polled input stream of a PollingSender: receive blocks until buf is
 * full, interruptReading closes the stream to break a blocked read, and cleanup closes it once and
 * drops it.
 */
package com.pelrara.sametime.core.util.connection;

import java.io.DataInputStream;
import java.io.IOException;

class PollingReader extends Receiver
{

    private DataInputStream input;


    protected void receive(byte buf[]) throws IOException {
	input.readFully(buf);
    }

    protected void cleanup() {
	if(input!=null) {
        try {
            input.close();
        } catch (IOException e) {
        }
	    input = null;
	}
    }

    protected PollingReader(PollingSender owner, Connection c) throws IOException {
	super(c);
	input = null;
	input = new DataInputStream(owner.getPolledInputStream());
    }

   protected void interruptReading(){
    try {
            input.close();
        } catch (IOException e) {
        }
   }
   protected void initialize()
        throws IOException
    {}
}
