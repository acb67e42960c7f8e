package com.pelrara.sametime.core.util.connection;

import java.io.DataInputStream;
import java.io.IOException;

class HybridReader extends PacketReceiver
{

    private DataInputStream input;


    protected void readBytes(byte buf[]) throws IOException {
	input.readFully(buf);
    }

    protected void releaseResources() {
	if(input!=null) {
        try {
            input.close();
        } catch (IOException e) {
        }
	    input = null;
	}
    }

    protected HybridReader(HybridPollingSender owner, Connection c) throws IOException {
	super(c);
	input = null;
	input = new DataInputStream(owner.getPipeInput());
    }

   protected void closeInput(){
    try {
            input.close();
        } catch (IOException e) {
        }
   }
   protected void onStart()
        throws IOException
    {}
}
