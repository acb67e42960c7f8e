package com.pelrara.sametime.chatui;

	/**
	 * Per-server feature flags kept current by ServerWatcher; all off and port 0 until attributes
	 * arrive.
	 */
	public class ServerAttributes {
		boolean audioEnabled;
		boolean videoEnabled;
		int sslPort;
		
		 public boolean isAudioEnabled(){
		    		return audioEnabled;
		    	}
		 
		public int getSSLPort(){
			return sslPort;
		}
		 public boolean isVideoEnabled(){
		    		return videoEnabled;
		    	}
		ServerAttributes(){
				audioEnabled = false;
				videoEnabled = false;
				sslPort = 0;
		}
	}
