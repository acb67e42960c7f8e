/*
 * Creates or joins a meeting place, configures it when this client sets the meeting up, then sends
 * invitations and launches the meeting UI. Each constructor sets two flags, creatingPlace and
 * invitePending, and these choose the path. They decide whether entered configures the place,
 * which text and audio choice invite passes on, and which alert text is shown. The first three
 * constructors create a place and enter it, so configuration and invitation wait for the entered
 * callback. The last takes a place it is given and configures and invites at once; configurePlace
 * reads getMyselfInPlace, so it runs only from these two spots.
 */
package com.pelrara.sametime.chatui;

import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.constants.EncLevel;
import com.pelrara.sametime.core.constants.MeetingTypes;
import com.pelrara.sametime.core.types.STExtendedAttribute;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.core.util.Debug;
import com.pelrara.sametime.core.util.NdrOutputStream;
import com.pelrara.sametime.guiutils.misc.UbqDialog;
import com.pelrara.sametime.places.MyselfInPlace;
import com.pelrara.sametime.places.Place;
import com.pelrara.sametime.places.PlaceEvent;
import com.pelrara.sametime.places.PlaceListener;
import com.pelrara.sametime.places.PlaceMemberEvent;
import com.pelrara.sametime.places.PlacesService;
import com.pelrara.sametime.places.Section;
import com.pelrara.sametime.places.UserInPlace;
import com.pelrara.sametime.resourceloader.ResourceLoaderService;
import com.pelrara.sametime.resourceloader.STBundle;

import java.awt.Frame;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

public class MeetingHandler implements PlaceListener {
	
	/**
	 * Last non-stage section announced through sectionAdded; stage sections get their own listener
	 * and are not stored here.
	 */
	Section m_pendingSection;
	/**
	 * Set when applyPendingSection runs before any non-stage section is known, so that
	 * sectionAdded applies the section once one arrives and then clears the flag.
	 */
	boolean m_sectionChangePending;
	private STBundle resourceBundle;
	ChatMessage[] messages;
	MeetingInfo meetingInfo ;
	ChatUI chatUI;
	Place place;
	/**
	 * Passed to inviteToMeeting only on the creatingPlace path; the other invite path always
	 * passes false.
	 */
	boolean createdAudio = false;
	boolean invitePending = false; 
	boolean creatingPlace = true; 
	STUser[] invitees;
	String inviteText;
	/**
	 * Activity numbers that configurePlace adds to the place; when this is null or empty at that
	 * point, the defaults for the meeting type are used instead.
	 */
	Vector activities = new Vector();
	
	
	/**
	 * Invitations go out only when invitees were given (the first and last constructors leave it
	 * null), but the alert and launchMeeting always follow. The "CHAT Manager" component must be a
	 * ChatUIComp for these casts to succeed.
	 */
	private void invite(){
		if (invitees != null){
			// When creatingPlace is false the caller's inviteText is sent with audio off;
			// otherwise the text is empty and createdAudio is passed along.
			if(creatingPlace == false){
				((ChatUIComp)chatUI).inviteToMeeting( meetingInfo,  place, inviteText,
									invitees , false , false, true);
			}
			else{
				((ChatUIComp)chatUI).inviteToMeeting( meetingInfo,  place, "",
						invitees , false , createdAudio, true);				

			}
		}
		
			
		 // invitePending chooses the alert text: true shows the ALERT_TEXT lines, false the
		 // UPGRADE_TEXT lines.
		 showAlert( invitePending);
		
		((ChatUIComp)chatUI).launchMeeting(meetingInfo,  false,
				invitePending);

	}
	
	private void configurePlace(){
		// This fallback asks getActivities with false, while the one-invitee constructor asks with
		// true.
		if(activities == null || activities.size()==0)
			activities = ChatConstants.getActivities( meetingInfo.getType(), false);
		// Activities become a comma list with a trailing comma; for example, 37126 followed by
		// 37121 gives "37126,37121,".
		String temp = encodeActivities();
		STExtendedAttribute att_activities = new STExtendedAttribute( 9002 , temp);
		place.changeAttribute( att_activities );
		STExtendedAttribute att_participants = new STExtendedAttribute( 9004 , 1);
		place.changeAttribute( att_participants );
		
		NdrOutputStream ndr = new NdrOutputStream();   
		try {
			// The owner attribute carries this client's user id serialized into an NDR stream. If
			// dump throws, the trace is printed and the attribute is still set from whatever bytes
			// the stream holds.
			place.getMyselfInPlace().getId().dump( ndr );
		}
		catch( IOException e ) {
			e.printStackTrace();
		}
		STExtendedAttribute att_owner = new STExtendedAttribute( 9005 , ndr.toByteArray());
		place.changeAttribute( att_owner );
		
		// The setup time is stored in milliseconds since the epoch.
		long time = System.currentTimeMillis();
		STExtendedAttribute att_time = new STExtendedAttribute( 9006 , time);
		place.changeAttribute( att_time );
		// Each element is cast to Integer, so activities must hold only Integers.
		Enumeration e = activities.elements();
		while (e.hasMoreElements()){
			int nextActivity =((Integer)e.nextElement()).intValue();
			// chat activity
			if( nextActivity ==  37126)
				meetingInfo.setChatEnabled( true);
			place.addActivity( nextActivity, null);
		}
	}
	public void changeAttributeFailed(PlaceMemberEvent placemembereventParam){
		Debug.println("Meeting handler was unabled to set attribute "+placemembereventParam.getAttributeKey());
	}
	 /**
	  * This handler and the other empty ones below only satisfy PlaceListener; their events are
	  * ignored.
	  */
	 public void sendFailed(PlaceMemberEvent placemembereventParam){
		
	 }
		

	 public void sectionRemoved(PlaceEvent placeeventParam){
	 }
	 public void activityRemoved(PlaceEvent placeeventParam){}

	 public void enterFailed(PlaceEvent placeevent){
		 Debug.println("CHATUI: Can't enter the place");
	 }
	  
	 /**
	  * An empty activity list gives "".
	  */
	 private String encodeActivities(){
		 StringBuffer buff = new StringBuffer();
		 Enumeration e = activities.elements();
		 while (e.hasMoreElements()){
			buff.append( ((Integer)e.nextElement()).intValue() + "," );
		 }
		 	 
		 return buff.toString();
	 }
	  

	public void left(PlaceEvent placeevent){
		Debug.println("CHATUI: Place Left");
		
	}
	 
	/**
	 * Leaves the place when the list holds a member with this client's user id but a different
	 * login id, which means the same user is present through another login. The loop stops at the
	 * first such match.
	 */
	void leaveOnConflict(UserInPlace[] list) {
		MyselfInPlace myid = place.getMyselfInPlace();
		for (int i = 0; i < list.length; i++) {
			if (list[i].getId().equals(myid.getId()) && !list[i].getLoginId().equals(myid.getLoginId())) {
				place.leave(0);
				return;
			}
		}
	}

	public void queryAttrContentFailed(PlaceMemberEvent placemembereventParam){
		 
	 }
	  

	 public void attributeRemoved(PlaceMemberEvent placemembereventParam){}

	 public void attributeChanged(PlaceMemberEvent placemembereventParam){

		 
	 }

		


	 public void addActivityFailed(PlaceEvent placeeventParam){
		 Debug.println("CHATUI: Add Activity Failed "+placeeventParam.getActivityType());
	}
	  
	public void entered(PlaceEvent placeevent){
		// The server name is recorded before configure and invite run, so the launched meeting
		// carries it.
		meetingInfo.setServerName(placeevent.getPlace().getServer().getName());
		// Only the plain join constructor (creatingPlace true, invitePending false) skips
		// configuration; it just invites and launches.
		if(creatingPlace == false || invitePending == true)
			configurePlace();
		invite();

	}
	
	/**
	 * Moves this client into the stored section, or marks the move as pending for sectionAdded
	 * when no section has arrived yet.
	 */
	private void applyPendingSection(){
		if(m_pendingSection != null){
			place.getMyselfInPlace().changeSection( m_pendingSection);

		}
		else{
			m_sectionChangePending = true;
		}
		
	}
	
	
/**
 * Joins an existing meeting described by info, entering with its password. This path neither
 * configures the place nor has invitees.
 */
public MeetingHandler(MeetingInfo info,STSession session,ChatMessage[] messages){
		
		invitePending = false;
		creatingPlace = true; 
		this.messages = messages;
		meetingInfo = info;
		meetingInfo.setChatEnabled( true);
		chatUI = (ChatUI)(session.getCompApi( "CHAT Manager" ));
		PlacesService placeService = (PlacesService)(session.getCompApi( "Places" ));
		ResourceLoaderService resourceService = (ResourceLoaderService)session.getCompApi( "Resource loader" );
		resourceBundle = resourceService.getBundle( "properties/chatui" );
		place = placeService.createPlace(meetingInfo.getPlaceName(), meetingInfo.getDisplayName() , meetingInfo.getEncLevel() ,
				0 , (short) 2);
		place.addPlaceListener(this);
		place.enter(meetingInfo.getPassword() , (short) 1, true);
		}
	
	/**
	 * Creates a new place for one invitee. invitePending makes entered configure the place, and
	 * allowAudio travels with the invitation.
	 */
	public MeetingHandler(MeetingTypes type ,String thisPlacesName ,EncLevel encLevel,STSession session,STUser invitee,boolean allowAudio,ChatMessage[] messages){
		
		invitePending = true;
		creatingPlace = true; 
		this.messages = messages;
		createdAudio = allowAudio;
		chatUI = (ChatUI)(session.getCompApi( "CHAT Manager" ));
		PlacesService placeService = (PlacesService)(session.getCompApi( "Places" ));
		ResourceLoaderService resourceService = (ResourceLoaderService)session.getCompApi( "Resource loader" );
		resourceBundle = resourceService.getBundle( "properties/chatui" );
		// The name is the int hash plus the current time as a long, written in decimal; for
		// example, a hash of -5 at time 1000 gives "995".
		String placeName = String.valueOf( thisPlacesName.hashCode() + java.lang.System.currentTimeMillis());
		place = placeService.createPlace(placeName, thisPlacesName, encLevel ,
			0 , (short) 2);
		meetingInfo = new MeetingInfo(type, thisPlacesName, encLevel, placeName, "", "" , chatUI.getSSLPort() );
		meetingInfo.setChatEnabled( true);
		invitees = new STUser[1];
		invitees[0] = invitee;
		// Filling activities here means configurePlace keeps this list rather than falling back to
		// the defaults.
		activities = ChatConstants.getActivities( type, true);
		place.addPlaceListener(this);
		place.enter("" , (short) 0, true);
		
		}

		

	/**
	 * Creates a place with caller-chosen activities, invite text and invitees. chatEnabled is not
	 * set here, so it becomes true only if configurePlace meets activity 37126.
	 */
	MeetingHandler(MeetingTypes type ,String thisPlacesName ,Vector allowedActivities, String inviteText,	STUser[] invitees, EncLevel encLevel,STSession session){
	
		this.invitees = invitees;
		this.inviteText = inviteText;
		invitePending = true;
		creatingPlace = false;
		activities = allowedActivities;
		chatUI = (ChatUI)(session.getCompApi( "CHAT Manager" ));
		PlacesService placeService = (PlacesService)(session.getCompApi( "Places" ));
		ResourceLoaderService resourceService = (ResourceLoaderService)session.getCompApi( "Resource loader" );
		resourceBundle = resourceService.getBundle( "properties/chatui" );
		String placeName = String.valueOf( thisPlacesName.hashCode() + java.lang.System.currentTimeMillis());
		place = placeService.createPlace(placeName, thisPlacesName, encLevel ,
			0 , (short) 2);
		meetingInfo = new MeetingInfo(type, thisPlacesName, encLevel, placeName, "", "", chatUI.getSSLPort() );
	
		place.addPlaceListener(this);
		place.enter("" , (short) 0, true);
		
		}
	
	
	
	/**
	 * Takes a place already set up elsewhere and does not enter it. When invited, it configures
	 * the place now, and invite always runs before the constructor returns, so the alert and the
	 * launch happen during construction.
	 */
	public MeetingHandler(MeetingInfo info,STSession session ,Place myPlace ,ChatMessage[] messages ,boolean invited ){
		
		invitePending = invited;
		creatingPlace = false;
		this.meetingInfo = info;
		meetingInfo.setChatEnabled( true);
		this.messages = messages;
		chatUI = (ChatUI)(session.getCompApi( "CHAT Manager" ));
		ResourceLoaderService resourceService = (ResourceLoaderService)session.getCompApi( "Resource loader" );
		resourceBundle = resourceService.getBundle( "properties/chatui" );
		place = myPlace;
		place.addPlaceListener(this);
		if(invitePending)
			configurePlace();

		invite();

	}
	
	public void addAllowedUsersFailed(PlaceEvent placeeventParam){
		 
	 }
	 
	  public void invite15UserFailed(PlaceEvent placeeventParam){ }

	   public void sectionAdded(PlaceEvent placeeventParam){
	  
			// Stage sections get a MeetingSectionListener bound to this handler. Any other section
			// replaces m_pendingSection and is applied at once if a move was waiting. The flag is
			// cleared first so applyPendingSection takes its change branch.
			Section sec = placeeventParam.getSection();
			if (sec.isStage()){
		
				sec.addSectionListener(new MeetingSectionListener(this));		

			}else{
				m_pendingSection = sec;
				if(m_sectionChangePending){
					m_sectionChangePending = false;
					applyPendingSection();
				}
			}
		
	 }
	 public void activityAdded(PlaceEvent placeeventParam){
		 Debug.println("activity Added: "+placeeventParam.getActivityType());

	 }
	 
	  public void removeAttributeFailed(PlaceMemberEvent placemembereventParam){ }

	  public void removeAllowedUsersFailed(PlaceEvent placeeventParam){
		 
	 }


	
  /**
   * Builds a one-button dialog from the chatui bundle, owned by a new Frame created for it.
   */
  private void showAlert(boolean upgraded){
	  String title = resourceBundle.getString( "ALERT_TITLE" );
	  String key = "UPGRADE_TEXT";
	  if(upgraded) key = "ALERT_TEXT";
	  String[] alertTextArray = resourceBundle.formatStringArray( key );
	  String[] buttons = {resourceBundle.getString( "BTN_LBL_OK" )};
	  Frame windowFrame = new Frame();
	  UbqDialog alert =
	    new UbqDialog( windowFrame, title,alertTextArray,buttons);
	  alert.setVisible(true);
  }

 

 

}
