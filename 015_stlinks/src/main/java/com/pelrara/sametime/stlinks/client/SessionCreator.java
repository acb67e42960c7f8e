package com.pelrara.sametime.stlinks.client;

import java.util.Date;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

public class SessionCreator
{
	private static SessionCreator c_sessionCreator = new SessionCreator();
	private Hashtable m_imPartners = new Hashtable();								// partners to applets
	private Hashtable m_imBuffer = new Hashtable();									// partners to msgVectors
	private Hashtable m_imBufferStartTime = new Hashtable();						// partners to buffer start time
	private Hashtable m_nWayUpgradeFromIm = new Hashtable();						// upgrading IM windows (nWayId to partner screen name)
	private Hashtable m_nWayBuffer = new Hashtable();								// nWayBuffers (nWayId to msgVector)
	private static Hashtable m_invitations;
	private static Hashtable m_announcements;
	private Hashtable m_topics;														// nWayId to topic
	private short m_winIndex;
	private Hashtable m_imWinNames;
	private Random m_random;

	/**
	 * The invitation and announcement tables are static, so constructing another instance replaces
	 * the tables the singleton uses.
	 */
	public SessionCreator(){
		m_invitations = new Hashtable();
		m_announcements = new Hashtable();
		m_topics = new Hashtable();
		m_imWinNames = new Hashtable();
		m_winIndex = -1;
		m_random = new Random();
	}

	public static SessionCreator getSessionCreator(){
		return c_sessionCreator;
	}

	/** opens an IM window on partners STLinksApplet
	  * @param chatStatus the partner's status value, 128 and 640 deny IMs
	  */
	public synchronized void openImWindow(String partnerId, String partnerSN,
										  String chatStatus, boolean showDeniedMsg,
										  STLinksApplet applet, String extraParams,
										  boolean newMtgUpgrade){
		// An already open window is only brought to the front. No new buffer is created for it.
		STLinksApplet appletAldreadyOpened = (STLinksApplet)m_imPartners.get(partnerId);
		if(appletAldreadyOpened != null)
			appletAldreadyOpened.JSExecute("top.focus()");
		else{
			STLinksApplet originatingApplet = applet;
			if(originatingApplet == null)
				originatingApplet = STLinksComm.getSTLinksComm().getActiveApplet();

			// The deny check applies only when showDeniedMsg is true. Server-initiated opens (msg
			// 3001) pass false and always open the window.
			if(showDeniedMsg && (chatStatus.compareTo("128") == 0 || chatStatus.compareTo("640") == 0)){
				originatingApplet.JSExecute("showSendDeniedMsg(0x80002001," + STLinksApplet.escape(partnerSN) + ")");
			}
			else{
				boolean enableIM = showDeniedMsg &&
								(chatStatus.compareTo("64") == 0 ||
						         chatStatus.compareTo("96") == 0 ||
						         chatStatus.compareTo("608") == 0);
				boolean enableCall = (chatStatus.compareTo("544") == 0) || (chatStatus.compareTo("608") == 0);
				boolean voiceChatNotAvailable = showDeniedMsg &&
												((chatStatus.compareTo("8") == 0) ||
												 (chatStatus.compareTo("520") == 0));
				// The window name stays the same for a partner until ImClosed or startImUpgarde.
				// Hex digits never include 'R', so a leading 'R' can only come from the prefix
				// below, and reopening such a window keeps the upgrade flag.
				String winName = (String)m_imWinNames.get(partnerId);
				if (winName == null){
					winName = Integer.toHexString(m_random.nextInt());
					if (newMtgUpgrade)
						winName = "R" + winName; // starting with "R" means that there is already an upgraded session
					m_imWinNames.put(partnerId, winName);
				}
				else if (winName.charAt(0) == 'R')
					newMtgUpgrade = true;
				originatingApplet.JSExecute("openImWindow(" + STLinksApplet.escape(partnerId) + "," + STLinksApplet.escape(partnerSN) + "," +
											enableIM + "," + enableCall + "," + extraParams  + "," + getNewWinInd() + ",'" + winName +
											 "'," + ((newMtgUpgrade) ? "1" : "0") + "," + voiceChatNotAvailable + ")");

				// The buffer is created after the window is requested, so messages arriving before
				// ImWindowUp are kept.
				createIMBuffer(partnerId);
			}
		}
	}

	synchronized void createIMBuffer(String partner){
		if(m_imBuffer.containsKey(partner)){
			// if partner in buffer start time was saved
			Debug.assert__2(m_imBufferStartTime.containsKey(partner),"partner not found in buffer start time");

			Date bufferStartTime = (Date)m_imBufferStartTime.get(partner);

			// A buffer younger than 120000 ms (2 minutes) is kept with its messages. An older one
			// is replaced by an empty buffer.
			if(new Date().getTime() - bufferStartTime.getTime() < 120000)
				return;		// buffer duration not expired yet (2 minutes)
		}

		m_imBuffer.put(partner, new Vector());
		m_imBufferStartTime.put(partner, new Date());
	}

	/**
	 * called from the imwindow when finished initializing
	 * @param buddyId id of the im window
	 */
	synchronized Vector ImWindowUp(String buddyId, STLinksApplet applet){
		Debug.assert__2(m_imBuffer.containsKey(buddyId),"ImWindowUp: no such key");
		m_imPartners.put(buddyId, applet);
		// The buffer is handed over once and removed. Later meeting messages for this partner are
		// no longer buffered.
		return (Vector)m_imBuffer.remove(buddyId);
	}
	/**
	 * called from the imwindow when its window is closing
	 */
	synchronized void ImClosed(String buddyId){
		m_imPartners.remove(buddyId);
		m_imWinNames.remove(buddyId);
		// contains() searches the values, which are partner ids. The transcript is therefore kept
		// while this partner's IM is being upgraded to an nWay.
		if(!m_nWayUpgradeFromIm.contains(buddyId)) // im surely closing
			Im.c_transcript.remove(buddyId);
	}

	/** returns the stored invitation information
	  */
	public String invitationWindowUp(String inviteId){
		Debug.assert__2(m_invitations.containsKey(inviteId), "Invitation information exists" );
		return (String)m_invitations.get(inviteId);
	}

	/** returns the first stored announcement text, or "null" if there is none
	  */
	public String announcementWindowUp(String inviteId){
		if(m_announcements.get(inviteId) != null)
			return (String)((Vector)(m_announcements.get(inviteId))).elementAt(0);
		// The literal string "null" is returned for the JavaScript side, not a null reference.
		return "null";
	}

	public void removeAnnouncment(String inviteId){
		if(m_announcements.get(inviteId) != null){
			Vector ann = (Vector)m_announcements.get(inviteId);
			if((String)ann.elementAt(0) != null)
				ann.removeElementAt(0);
		}
	}

	/** gets the topic stored for the key
	 */
	public String getTopic(String key){
		Debug.assert_(m_topics.containsKey(key));
		return (String)m_topics.get(key);
	}

	/** parses the msg and perform appropriate action
	 */
	public synchronized void msgReceived(short msgType, String[] mparams){
		// Ranges are tested in this order. 4005 is caught by the invitation branch before the
		// 4000–4100 nWay range, so the nWay branch never sees it.
		if(msgType >= 3000 && msgType <= 3100){
			// meeting msg
			String buddyId = mparams[0];
			if(msgType == 3006 && buddyId.length() == 0){
				// launch a meeting
				String meetingId = mparams[1];
				short meetingType = (short)Integer.parseInt(mparams[2]);

				STLinksApplet mtgOriginator = STLinksComm.getSTLinksComm().getMtgUpgradeOriginator();
				mtgOriginator.launchMeeting(meetingId, meetingType, true, false);
			}
			else{
				if(msgType == 3001){
					// The partner is matched both lower-cased and as sent.
					if(m_imPartners.containsKey(buddyId.toLowerCase()) || m_imPartners.containsKey(buddyId))
						return;	 // Already opened IMdirectly to Partner.
					String contactID = mparams[1];
					String customerID = mparams[3];
					String customerStatus = mparams[4];

					openImWindow(buddyId, contactID, customerStatus, false, null, customerID, false);
					bufferMsgForIm(buddyId, msgType, mparams);
				}
				else{
					// Other meeting messages are kept only while the partner's buffer exists, i.e.
					// before its window comes up.
					if(m_imBuffer.get(buddyId) != null)
						bufferMsgForIm(buddyId, msgType, mparams);
				}
			}
		}
		else if((msgType == 4005) || (msgType == 5001)){
			// opens an invitation window
			if(STLinksApplet.m_myStatusType != 128){
				String inviteID = mparams[0];
				String invitationTitle = mparams[1];
				String contactID = mparams[2];
				String topic = mparams[3];
				String meetingAddress = mparams[4];
				String meetings_securityCode = mparams[5];

				short invitationPort = 0;
				String invitationParam = null;
				boolean voiceChat = false;
				// Only 5001 carries fields 6 to 8. For 4005 the port stays 0, and String.valueOf
				// turns the null parameter into "null".
				if(msgType == 5001){
					invitationPort = (short)Integer.parseInt(mparams[6]);
					invitationParam = mparams[7];
					voiceChat = (mparams[8].compareTo("1") == 0);
				}

				short winInd = getNewWinInd();
				String wndOpenStr = "openInviteWin(" + STLinksApplet.escape(invitationTitle) + ","
								+ STLinksApplet.escape(contactID) + ","
								+ meetings_securityCode + ","
								+ winInd + ");";
				STLinksComm.getSTLinksComm().getActiveApplet().JSExecute(wndOpenStr);

				String strParams = STLinksApplet.escape(inviteID) + ","
								+ STLinksApplet.escape(meetingAddress) + ","
								+ STLinksApplet.escape(topic) + ","
								+ invitationPort + ","
								+ STLinksApplet.escape(String.valueOf(invitationParam)) + ","
								+ (voiceChat ? "true" : "false");
				// This table is keyed by contactID. Msg 4004 and nWayJoinedFromInvitation look it
				// up by thread id.
				m_invitations.put(contactID, strParams);
				m_topics.put(contactID, topic);
			}
		}
		else if(msgType == 10000){
			// announcement write an open window JS with URL address, and ID
			String annID = mparams[0];
			String MOTDTitle = mparams[1];
			String text = mparams[2];
			String params = mparams[3];
			if(m_announcements.get(annID) == null){
				Vector v = new Vector();
				// Announcements for one id queue up in arrival order. announcementWindowUp reads
				// the head, and removeAnnouncment drops it.
				v.addElement("" + STLinksApplet.escape(text));
				m_announcements.put(annID, v);
			}
			else{
				((Vector)m_announcements.get(annID)).addElement("" + STLinksApplet.escape(text));
			}
			short winInd = getNewWinInd();
			String wndOpenStr = "openAnnounceWin("+STLinksApplet.escape(MOTDTitle)+ "," + STLinksApplet.escape(annID) + "," + params + "," + winInd + ");";
			STLinksComm.getSTLinksComm().getActiveApplet().JSExecute(wndOpenStr);
		}
		else if(msgType == 5005){
			// launch a meeting
			String meetingId = mparams[0];
			short meetingType = (short)Integer.parseInt(mparams[1]);
			boolean isPrivate = (mparams[2].compareTo("1") == 0);

			STLinksComm.getSTLinksComm().getActiveApplet().launchMeeting(meetingId, meetingType, isPrivate, false);
		}
		else if(msgType >= 4000 && msgType <= 4100){
			// nWay msg
			String threadId = mparams[0];

			// An nWay window is opened only if an invitation has not already opened one for this
			// thread.
			if(msgType == 4004){
				if(m_invitations.containsKey(threadId))
					return;		// already opened the window for this invitation
				STLinksApplet mainApplet = STLinksComm.getSTLinksComm().getActiveApplet();
				mainApplet.JSExecute("openNwayWindow(" + STLinksApplet.escape(threadId) + ","+ getNewWinInd() +")");
				m_nWayBuffer.put(threadId, new Vector());
				m_topics.put(threadId, mparams[1]);
			}
			else{
				if(m_nWayBuffer.containsKey(threadId)){
					bufferMsgForNWay(threadId, msgType, mparams);
				}
			}
		}
	}
	/**
	 * called by the Im when performing an IM upgrade
	 * @param buddyId the IM window buddy ID.
	 * @param threadId the nway's thread ID.
	 */
	public void startImUpgarde(String buddyId, String threadId, String topic){
		// The IM entries for the partner are dropped, so a later IM with this partner opens a
		// fresh window. The thread-to-partner mapping keeps ImClosed from removing the transcript.
		m_imPartners.remove(buddyId);
		m_imWinNames.remove(buddyId);
		m_nWayUpgradeFromIm.put(threadId, buddyId);
		m_nWayBuffer.put(threadId, new Vector());
		m_topics.put(threadId, topic);
	}

	/**
	 * called by the nWay when doing IM upgrade.
	 * @param threadId the nway's thread ID
	 * @return the IM Buddy ID.
	 */
	public String imUpgradePartner(String threadId){
		return (String)m_nWayUpgradeFromIm.get(threadId);
	}

	/**
	 * called by the nWay to complete IM Upgarde
	 * @param threadId the nway's thread ID
	 * @return the IM Buddy ID.
	 */
	public String ImUpgraded(String threadId){
		return (String)m_nWayUpgradeFromIm.remove(threadId);
	}

	/**
	 * called by the nWay when doing IM upgrade.
	 * @param threadId the nway's thread ID.
	 * @return the buffered messages.
	 */
	public Vector getNwayBuffer(String threadId){
		// The buffer is removed on hand-over. Later messages for the thread are not buffered.
		return (Vector)m_nWayBuffer.remove(threadId);
	}

	private synchronized void bufferMsgForIm(String buddyId, short msgType, String[] mparams){
		// buffer msgs from the server until im window is up
		// store the msgType in the buffered string array
		String[] bufferedMsg = new String[mparams.length+1];
		// Element 0 holds msgType as a decimal string, followed by the params. Msg 3001 with 5
		// params becomes a 6-element array.
		bufferedMsg[0] = new Integer(msgType).toString();
		for(int i=0; i<mparams.length; i++)
			bufferedMsg[i+1] = mparams[i];

		Vector v = (Vector)m_imBuffer.get(buddyId);
		if(v == null)
			v = new Vector();
		v.addElement(bufferedMsg);
		m_imBuffer.put(buddyId, v);
	}

	private void bufferMsgForNWay(String buddyId, short msgType, String[] mparams){
		// buffer msgs from the server until window is up
		// store the msgType in the buffered string array
		String[] temp = new String[mparams.length+1];
		temp[0] = new Integer(msgType).toString();
		for(int i=0; i<mparams.length; i++)
			temp[i+1] = mparams[i];

		Vector v = (Vector)m_nWayBuffer.get(buddyId);
		if(v == null)
			v = new Vector();
		v.addElement(temp);
		m_nWayBuffer.put(buddyId, v);
	}

	/** checks if an invitation has opened the nWayWindow
	  */
	public boolean nWayJoinedFromInvitation(String threadId){
		return m_invitations.containsKey(threadId);
	}

	/** gets a number between 1-10 for window IDs
	 */
	public short getNewWinInd(){
		m_winIndex++;
		// The index starts at -1, so calls return 1, 2, … 10, then 1 again.
		return (short)(m_winIndex % 10 + 1);
	}
}
