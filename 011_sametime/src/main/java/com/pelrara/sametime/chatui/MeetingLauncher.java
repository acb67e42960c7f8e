/*
 * Turns a MeetingInfo into a join URL and hands it to each MeetingListener through launchMeeting.
 * Anonymous users get the URL built at once inside the constructor, with the name "Anonymous" and
 * an empty token. Others get it in tokenGenerated, after the token service answers. A token
 * failure instead reports meetingCreationFailed to every listener. After either answer the
 * launcher unregisters from the token service, so each instance serves one request.
 */
package com.pelrara.sametime.chatui;

import com.pelrara.sametime.community.CommunityService;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.util.Debug;
import com.pelrara.sametime.token.Token;
import com.pelrara.sametime.token.TokenEvent;
import com.pelrara.sametime.token.TokenService;
import com.pelrara.sametime.token.TokenServiceListener;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

public class MeetingLauncher implements TokenServiceListener {
	TokenService tokenService;
	Vector listeners;
	MeetingInfo meetingInfo;
	boolean useConfId;
	boolean manager;

	/**
	 * A null URL from buildJoinUrl is passed to the listeners as is.
	 */
	private void notifyListeners(URL url) {
		Enumeration e = listeners.elements();
		MeetingListener l = null;

		while (e.hasMoreElements()) {
			l = (MeetingListener) e.nextElement();
			l.launchMeeting(meetingInfo, url);
		}
	}

	public void tokenGenerated(TokenEvent tokenevent) {
		Token token = tokenevent.getToken();
		notifyListeners(buildJoinUrl(token.getLoginName(), token.getTokenString()));
		tokenService.removeTokenServiceListener(this);
	}

	/**
	 * Builds the URL as https with the SSL port when that port is nonzero, or as http on the
	 * default port otherwise. It then appends the conference id (cid) or the place name (mid), the
	 * token, the fixed port and manager flags, and the encoded login. It returns null if the
	 * result is not a valid URL.
	 */
	private URL buildJoinUrl(String login, String tokenString) {
		URL joinUrl = null;
		String baseUrl = null;
		int port = meetingInfo.getSSLPort();
		String metIdStr = null;

		if (port != 0) {
			baseUrl = "https://" + meetingInfo.getServerName() + ":" + port;
		} else {
			baseUrl = "http://" + meetingInfo.getServerName();
		}

		baseUrl = baseUrl + "/stsrc.nsf/join?OpenForm";

		if (useConfId == true) {
			// useConfId needs a MeetingInfo built with a conference id, since getConfId is null
			// otherwise.
			String meetingIdName = meetingInfo.getConfId().toString();
			metIdStr = encodeForUrl(meetingIdName);
			baseUrl = baseUrl + "&cid=" + metIdStr;
		} else {
			String meetingIdName = meetingInfo.getPlaceName();
			metIdStr = encodeForUrl(meetingIdName);
			baseUrl = baseUrl + "&mid=" + metIdStr;
		}

		baseUrl = baseUrl + "&toktype=" + "1" + "&tok=";

		if (useConfId == true) {
			if (tokenString.length() != 0) {
				// With a conference id, a token starting with '(' loses its first and last
				// characters; for example, "(abc)" becomes "abc".
				if (tokenString.charAt(0) == '(') {
					tokenString = tokenString.substring(1, tokenString.length() - 1);
				}
			}
		}

		baseUrl = baseUrl + tokenString + "&port=" + "8081" + "&ismgr=" + (manager == true ? "1" : "0") + "&uname=";


		String loginName = encodeForUrl(login);
		baseUrl = baseUrl + loginName;
		 
		try {			
			joinUrl = new URL(baseUrl); 
		}catch (MalformedURLException e) {
			joinUrl = null;
		}
		return joinUrl;
	}

	// URL-encodes the text, with spaces written as %20 instead of '+'
	private String encodeForUrl(String nameStr) {
		// Each '+' is returned as its own token, so every space is kept and empty text gives "".
		String tmpStr = "";
		// URLEncoder turns a literal '+' into %2B first, so every '+' left afterwards stood for a
		// space. For example, "a b+c" encodes to "a+b%2Bc" and is returned as "a%20b%2Bc".
		String newStr = URLEncoder.encode(nameStr);
		StringTokenizer st = new StringTokenizer(newStr, "+", true);

		while (st.hasMoreTokens()) {
			String tok = st.nextToken();
			tmpStr += tok.equals("+") ? "%20" : tok;
		}

		return tmpStr;
	}

	public MeetingLauncher(STSession session, MeetingInfo meetingInfo, Vector listeners, boolean useConfId, boolean manager) {
		this.meetingInfo = meetingInfo;
		this.listeners = listeners;
		this.useConfId = useConfId;
		this.manager = manager;

		// The anonymous check reads the current login from the "STBase" component.
		if (((CommunityService) (session.getCompApi("STBase")))
		    .getLogin()
		    .getMyUserInstance()
		    .isAnon()
					== true) {
			notifyListeners(buildJoinUrl("Anonymous", ""));
		} else {
			tokenService = (TokenService) (session.getCompApi("Token"));
			tokenService.addTokenServiceListener(this);
			tokenService.generateToken();
		}
	}

	public void generateTokenFailed(TokenEvent tokenevent) {
		Debug.println("LAUNCHER: Failed to get token");

		Enumeration e = listeners.elements();
		MeetingListener l = null;

		while (e.hasMoreElements()) {
			l = (MeetingListener) e.nextElement();
			l.meetingCreationFailed(meetingInfo, -2147482362);
		}

		tokenService.removeTokenServiceListener(this);
	}
}
