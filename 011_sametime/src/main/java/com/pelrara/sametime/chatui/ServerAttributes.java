/*
 * Holds one server's capabilities, filled in directly through package access by ServerWatcher,
 * which sets audioEnabled, videoEnabled and sslPort from attribute events. The booleans start
 * false and sslPort starts at 0, the same value attrRemoved restores; the remaining fields keep
 * their defaults in this code.
 */
package com.pelrara.sametime.chatui;

	public class ServerAttributes {
		boolean audioEnabled;
		boolean videoEnabled;
		int sslPort;
		boolean audioBridgeEnabled;
		boolean meetingEnabled;
		boolean urlPushEnabled;
		boolean questionsAndAnswersEnabled;
		boolean appShareEnabled;
		boolean wbEnabled;
		String meetingURL;

		public boolean isMeetingEnabled(){
			return meetingEnabled;
		}

		public boolean isAudioBridgeEnabled(){
			return audioBridgeEnabled;
		}

		public boolean isUrlPushEnabled(){
			return urlPushEnabled;
		}

		public boolean isQuestionsAndAnswersEnabled(){
			return questionsAndAnswersEnabled;
		}
		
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
