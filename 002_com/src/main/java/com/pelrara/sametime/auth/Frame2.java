/*
 * Holds one frame's type byte, flags byte and payload; there are no setters, and only the
 * package-private constructors set them.
 */
package com.pelrara.sametime.auth;

public class Frame2 { 
        public byte getType() {
                return this.type;
        }
        
        public byte getFlags() {
                return this.flags;
        }
        
        /**
         * Returns the stored array itself, so changes the caller makes are seen by the frame.
         */
        public byte[] getPayload() {
                return this.payload;
        }
        
        private byte[] payload; 
        
        private byte flags; 
        
        private byte type; 

        /**
         * Empty frame: null payload, with flags and type 0.
         */
        Frame2() {
        this.payload = null; 
    this.flags = 0; 
        this.type = 0; 
    } 

        Frame2(byte[] payload, byte flags, byte type) {
        this.payload = null; 
        this.flags = 0; 
        this.type = 0; 
        this.payload = payload; 
        this.flags = flags; 
        this.type = type; 
    } 
}
