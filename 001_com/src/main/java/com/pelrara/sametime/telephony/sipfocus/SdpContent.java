/*
 * Wraps a SIP message body together with its content type. Only when the type is exactly
 * "application/sdp" does the constructor parse the body once into a SessionDescription, which
 * every query method then reads. Parse errors are logged rather than thrown, so a body that is
 * absent, not SDP or malformed makes each query return a neutral value: 0, null, -1 or false.
 * setAsMessageContent writes a copy of the raw bytes into another SIP message.
 */
package com.pelrara.sametime.telephony.sipfocus;

import java.io.UnsupportedEncodingException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.sip.SipServletMessage;

public class SdpContent {
	private static final Logger logger = Logger.getLogger(SdpContent.class.getName());
	private static final String CNAME = SdpContent.class.getName();

	private SessionDescription sessionDescription = null;

	private byte [] rawContent = null;
	private String  contentType = null;

	/**
	 * Audio counts as 1 and video as 2, and the two add up to 3; for example, an offer with only
	 * an m=video section gives 2.
	 */
	public int getMediaFlag() {
		int MediaFlag = 0;
		if (sessionDescription != null) {
			boolean hasAudio = sessionDescription.hasMediaType("audio");
			boolean hasVideo = sessionDescription.hasMediaType("video");
			if ( hasAudio && hasVideo ) {
				MediaFlag = 3;
			} else 
			if ( hasAudio ) {
				MediaFlag = 1;
			} else 
			if ( hasVideo ) {
				MediaFlag = 2;
			}
		}
		return MediaFlag;
	}
	
	/**
	 * Uses the same 1/2/3 encoding as getMediaFlag, but counts only media the description reports
	 * as active.
	 */
	public int getActiveMediaFlag() {
		int MediaFlag = 0;
		if (sessionDescription != null) {
			boolean hasAudio = sessionDescription.hasActiveMediaType("audio");
			boolean hasVideo = sessionDescription.hasActiveMediaType("video");
			if ( hasAudio && hasVideo ) {
				MediaFlag = 3;
			} else 
			if ( hasAudio ) {
				MediaFlag = 1;
			} else 
			if ( hasVideo ) {
				MediaFlag = 2;
			}
		}
		return MediaFlag;
	}
	
	public String getOrigin() {
		String oValue = null;
		if (sessionDescription != null) {
			oValue = sessionDescription.getOrigin();
		}
		return oValue;
	}
	
	public long getOriginVersion() {
		// -1 marks "no parsed description" and is kept apart from any version the description
		// returns.
		long oVersion = -1;
		if (sessionDescription != null) {
			oVersion = sessionDescription.getOriginVersion();
		}
		return oVersion;
	}
	
	boolean isBandwidthManaged() {
		if (sessionDescription != null) {
			return(sessionDescription.getBandwidthManager() != null);
		} else {
			return false;
		}
	}
	
	/**
	 * True when any line of the video media description starts with "a=", meaning it carries at
	 * least one attribute line beyond its m= line.
	 */
	boolean isVideoMediaDescribed() {
		boolean videoDescribed = false;
		if (sessionDescription != null) {
			String [] videoMediaDescription = sessionDescription.getMediaDescription("video");
			if (videoMediaDescription != null) {
				for (int i=0; i<videoMediaDescription.length; i++) {
					if(videoMediaDescription[i].startsWith("a=")) {
						videoDescribed= true;
					}
				}
			}
		} 
		return videoDescribed;
	}
	
	/**
	 * True for any video section, even one that is declined or inactive.
	 */
	boolean isVideoMediaPresent() {
		boolean videoPresent = false;
		if (sessionDescription != null) {
			String [] videoMediaDescription = sessionDescription.getMediaDescription("video");
			if (videoMediaDescription != null) {
				videoPresent = true;
			}
		} 
		return videoPresent;
	}
	
	boolean isVideoDeclined() {
		boolean videoDeclined = false;
		if (sessionDescription != null) {
			String [] videoMediaDescription = sessionDescription.getMediaDescription("video");
			if (videoMediaDescription != null
			    &&
			    sessionDescription.isMediaDescriptionDeclined(videoMediaDescription)
			   ) {
				videoDeclined = true;
			}
		} 
		return videoDeclined;
	}
	
	boolean isVideoInactive() {
		boolean videoInactive = false;
		if (sessionDescription != null) {
			String [] videoMediaDescription = sessionDescription.getMediaDescription("video");
			if (videoMediaDescription != null
			    &&
			    sessionDescription.isMediaDescriptionInactive(videoMediaDescription)
			   ) {
				videoInactive = true;
			}
		} 
		return videoInactive;
	}
	
	public String getContentType() {
		return contentType;
	}
	
	public byte [] getRawContent() {
		return rawContent;
	}
	
	public SdpContent(byte[] rawContent, String contentType) {
		this.rawContent = rawContent;
		this.contentType = contentType;
		try {
			if ( rawContent != null && contentType != null ) {
				// The match is exact and case-sensitive, so "application/SDP" or a value with
				// parameters is stored without being parsed.
				if ( contentType.equals("application/sdp")) {
					sessionDescription = SessionDescription.create(rawContent);
				}
			}
		} catch (Exception e) {
			logger.logp(Level.SEVERE, CNAME, "getMediaFlag", e.getMessage(), e);
		}
	}
	
	/**
	 * Requires a non-null body. The message gets its own copy, so this object's array is never
	 * shared with it.
	 */
	public void setAsMessageContent(SipServletMessage rxMessage) throws UnsupportedEncodingException {
		byte[] content = new byte[rawContent.length];
		System.arraycopy(rawContent, 0, content, 0, rawContent.length);
		rxMessage.setContent(content, getContentType());
	}
	
}
