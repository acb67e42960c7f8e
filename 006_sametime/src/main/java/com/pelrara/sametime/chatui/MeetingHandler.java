/*
 * Sets up one chat meeting on a Places server. It creates or takes a place, writes the meeting
 * attributes and activities into it, invites users and launches the meeting through the ChatUI
 * component. Constructors that create a place wait for the entered event, which records the server
 * name, then runs configurePlace and then sendInvitations. The constructor given a place registers
 * itself and runs these steps at once, configuring only when forceCreate is set. Section events
 * keep the latest non-stage section as the target for moveToSection, which defers the move until
 * such a section exists.
 */
package com.pelrara.sametime.chatui;

import com.pelrara.sametime.community.CommunityService;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.constants.EncLevel;
import com.pelrara.sametime.core.constants.MeetingTypes;
import com.pelrara.sametime.core.types.STExtendedAttribute;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.core.util.Debug;
import com.pelrara.sametime.core.util.NdrOutputStream;
import com.pelrara.sametime.places.Place;
import com.pelrara.sametime.places.PlaceEvent;
import com.pelrara.sametime.places.PlaceListener;
import com.pelrara.sametime.places.PlaceMemberEvent;
import com.pelrara.sametime.places.PlacesService;
import com.pelrara.sametime.places.Section;
import com.pelrara.sametime.places.UserInPlace;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

public class MeetingHandler implements PlaceListener{

    public void entered(PlaceEvent e)
    {
        // Copies the server name into meetingInfo before invitations go out, so the MeetingInfo
        // handed to inviteToMeeting and launchMeeting carries it.
        meetingInfo.setServerName(e.getPlace().getServer().getName());
        configurePlace();
        sendInvitations();

    }


    void usersInPlace(UserInPlace[] userInPlace)
    {





    }

    public void sendFailed(PlaceMemberEvent e)
    {
    }


    public void left(PlaceEvent e)
    {
        Debug.println("CHATUI: Place Left");


    }

    public void attributeChanged(PlaceMemberEvent e)
    {

    }

    public void attributeRemoved(PlaceMemberEvent e)
    {

    }

    public void addActivityFailed(PlaceEvent e)
    {

        Debug.println("CHATUI: Add Activity Failed "+e.getActivityType());



    }

    public void invite15UserFailed(PlaceEvent e)
    {

    }

    public void addAllowedUsersFailed(PlaceEvent e)
    {
    }

    public void removeAllowedUsersFailed(PlaceEvent e)
    {

    }

    public void enterFailed(PlaceEvent e)
    {
        // Passes the failure reason to the ChatUI component; the cast requires chatUI to be a
        // ChatUIComp.
        Debug.println("CHATUI: Can't enter the place");
        ((ChatUIComp)chatUI).sendFailed(e.getReason(), true);
    }

    public void queryAttrContentFailed(PlaceMemberEvent e)
    {

    }

    /**
     * Moves the local member into targetSection once one is known; otherwise sets sectionPending
     * so the next non-stage sectionAdded performs the move.
     */
    private void  moveToSection()
    {
        if (targetSection != null) {
            place.getMyselfInPlace().changeSection(targetSection);
        } else {
            sectionPending = true;
        }
    }
    public void	sectionAdded(PlaceEvent e)
    {
        // Stage sections get a StageSectionListener and never become the target. Any other section
        // replaces targetSection, so the latest one added wins. A pending flag is cleared before
        // moveToSection runs, and that call then finds the target set.
        Section section = e.getSection();
        if (section.isStage() == true) {
            section.addSectionListener(new StageSectionListener(this));
        } else {
            targetSection = section;
            if (sectionPending == true) {
                sectionPending = false;
                moveToSection();
            }
        }




    }

    public void	sectionRemoved(PlaceEvent e)
    {
    }

    public void	activityAdded(PlaceEvent e)
    {
        Debug.println("activity Added: "+e.getActivityType());

    }

    public void	activityRemoved(PlaceEvent e)
    {
        
    }

    public void changeAttributeFailed(PlaceMemberEvent e)
    {
        Debug.println("Meeting handler was unabled to set attribute "+e.getAttributeKey());

    }

    public void removeAttributeFailed(PlaceMemberEvent e)
    {

    }

    /**
     *
     * Constructor for creating an ST_CHAT_MEETING from a users list. (Create/launch)
     */
    MeetingHandler(MeetingTypes type, String title, Vector activities, String inviteMessage,
                   STUser[] users, EncLevel encLevel, STSession session)
    {

        usePlaceName = false;
        this.session = session;
        invitees = users;
        // The invitation message is stored as password; noPassword is false, so sendInvitations
        // passes it in inviteToMeeting's password slot.
        password = inviteMessage;
        newMeeting  = true;
        noPassword = false;

        this.activities = activities;
        chatUI  = (ChatUI)session.getCompApi("com.pelrara.sametime.chatui.ChatUIComp");

        PlacesService srv = (PlacesService)session.getCompApi("com.pelrara.sametime.places.PlacesComp");
        // The title's hash code plus the current time in milliseconds, written as a decimal
        // string: hash 5 at time 100 gives "105".
        String placeName  = String.valueOf(title.hashCode()+ System.currentTimeMillis());
        // createPlace is given the encryption level, 0 and 2. The MeetingInfo built next has an
        // empty password and server name; the server name is filled in when entered fires.
        place =srv.createPlace(placeName, title, encLevel, 0, (short)2);
        Debug.println("Place Name : "+place.getName());
        Debug.println("Number of activities in place: "+place.getActivitiesNum()+"place type: "
                      +place.getPlaceType());
        meetingInfo = new MeetingInfo(type, title, encLevel, placeName, "",
                                      "",chatUI.getSSLPort(), chatUI.getMeetingURL());
        place.addPlaceListener(this);
        // Configuration and invitations wait for the entered event; enterFailed reports a failure
        // instead.
        place.enter("", (short)0, true);
    }

    /**
     * Constructor for creating a meeting with a single invitee.
     */
    public MeetingHandler(MeetingTypes type, String title, Vector activities, EncLevel encLevel,
                          STSession session, STUser user, boolean usePlaceName, ChatMessage[] messages)
    {
        this.usePlaceName = false;
        this.session = session;
        newMeeting  = true;
        // noPassword is true, so sendInvitations sends an empty password and passes usePlaceName
        // through.
        noPassword = true;
        this.messages = messages;
        this.usePlaceName = usePlaceName;
        this.activities = activities;
        chatUI  = (ChatUI)session.getCompApi("com.pelrara.sametime.chatui.ChatUIComp");

        PlacesService srv = (PlacesService)session.getCompApi("com.pelrara.sametime.places.PlacesComp");
        String placeName  = String.valueOf(title.hashCode()+ System.currentTimeMillis());
        place =srv.createPlace(placeName, title, encLevel, 0, (short)2);
        meetingInfo = new MeetingInfo(type, title, encLevel, placeName, "",
                                      "",chatUI.getSSLPort(), chatUI.getMeetingURL());
        // The single user becomes a one-element invitee array, so sendInvitations handles it like
        // the list case.
        invitees = new STUser[1];
        invitees[0] = user;
        place.addPlaceListener(this);
        place.enter("", (short)0, true);
    }

    public MeetingHandler(MeetingInfo meetingInfo, STSession session, Place place, ChatMessage[] messages, 
                   Vector activities, boolean forceCreate)
    {
        usePlaceName = false;
        this.session = session;
        // forceCreate decides both whether the place is configured here and whether
        // sendInvitations launches the meeting.
        newMeeting  = forceCreate;
        noPassword = false;
        this.meetingInfo = meetingInfo;
        this.activities  = activities;
        this.messages = messages;
        chatUI = (ChatUI)session.getCompApi("com.pelrara.sametime.chatui.ChatUIComp");

        this.place = place;

        this.place.addPlaceListener(this);
        if (newMeeting == true) {
            configurePlace();
        }
        // This constructor never sets invitees, so sendInvitations skips inviting. It only shows
        // the info dialog, and launches when forceCreate is set.
        sendInvitations();
    }

    /**
     * Constructor for joining an existing meeting.
     */
    public MeetingHandler(MeetingInfo meetingInfo, STSession session, ChatMessage[] messages)
    {

        usePlaceName = false;
        this.session = session;
        newMeeting  = false;
        noPassword = true;
        this.messages = messages;
        this.meetingInfo = meetingInfo;
        chatUI = (ChatUI)session.getCompApi("com.pelrara.sametime.chatui.ChatUIComp");
        PlacesService srv = (PlacesService)session.getCompApi("com.pelrara.sametime.places.PlacesComp");

        // No place is created or entered and no invitees are set, so only the info dialog is
        // shown; newMeeting is false, so nothing is launched.
        sendInvitations();
    }

    private void sendInvitations()
    {

        // Invites only when an invitee list exists; the password branch passes false for
        // usePlaceName, the other passes the field's value.
        if (invitees != null) {
            if (noPassword == false) {
                ((ChatUIComp)chatUI).inviteToMeeting(meetingInfo, place, password,
                                                     invitees, false, 
                                                     false, true);
            } else {
                ((ChatUIComp)chatUI).inviteToMeeting(meetingInfo, place, "", invitees, false,
                                                     usePlaceName, true);
            }
        }


        // The info dialog is shown before any launch, whether or not invitations went out.
        showMeetingInfo(newMeeting);

        if (newMeeting == true) {
            completeMeetingSetup();
        }
    }

    private void configurePlace()
    {
        // Without given activities, the defaults for the meeting type are used. filterActivities
        // then drops those the server disables before they are published.
        if (activities == null || activities.size() == 0) {
            activities = ChatConstants.getActivities(meetingInfo.getType(), false);
        }
        filterActivities();
        String actString = activitiesString();
        // activities list
        STExtendedAttribute activityAttr = new STExtendedAttribute(9002,
                                                                   actString);
        place.changeAttribute(activityAttr);

        // meeting title
        STExtendedAttribute titleAttr = new STExtendedAttribute(9001,
                                                                meetingInfo.getDisplayName());
        place.changeAttribute(titleAttr);

        STExtendedAttribute confVersion = new STExtendedAttribute(9004,
                                                                  1);
        place.changeAttribute(confVersion);

        // invited by
        NdrOutputStream out = new NdrOutputStream();
        try {
            // If dumping the id throws, the trace is printed and the attribute is still set from
            // whatever bytes were written.
            place.getMyselfInPlace().getId().dump(out);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        STExtendedAttribute inviteAttr = new  STExtendedAttribute(9005,
                                                                   out.toByteArray());
        place.changeAttribute(inviteAttr);
        
        // creation time
        long currentTime = System.currentTimeMillis();
        STExtendedAttribute timeAttr = new  STExtendedAttribute(9006,
                                                                   currentTime);
        place.changeAttribute(timeAttr);
        
                                                                                                            

        // Each element must be an Integer or the cast fails; each activity is added with a null
        // second argument.
        Enumeration elt = activities.elements();
        while (elt.hasMoreElements()) {
            int type = ((Integer)elt.nextElement()).intValue();

            place.addActivity(type, null);
        }
        // close the place when only these activities are present
        if ((activities.size() == 1) && (activities.contains(new Integer(38101)))) {
            // Only these two exact sets close the place: [38101, 37126] closes, [38101, 37126,
            // 37129] does not.
            place.close();
        } else if ((activities.size() == 2) && (activities.contains(new Integer(38101))) &&
            (activities.contains(new Integer(37126)))) {
            place.close();
        }

    }


    private void showMeetingInfo(boolean newMeeting)
    {
        // newMeeting is passed as the hasChat flag; in DefaultChatFactory new meetings therefore
        // get ALERT_TEXT and others UPGRADE_TEXT, with this handler's MeetingInfoListener
        // attached.
        MeetingInfoListener l = new MeetingInfoListener(this);
        chatUI.getChatFactory().showMeetingInfoDialog(newMeeting, l);
    }

    /**
     * Keeps 37129 only when the login server enables URL push and 37130 only when it enables
     * questions and answers; every other activity passes through. The result replaces activities
     * as a new Vector in the same order.
     */
    void filterActivities()
    {
        ChatUIComp chat = (ChatUIComp)session.getCompApi("com.pelrara.sametime.chatui.ChatUIComp");
        CommunityService comm = (CommunityService)session.getCompApi("com.pelrara.sametime.community.STBase");
        ServerAttributes attr = chat.getServerWatcher().getServerAttributes(comm.getLogin().getServer());


        Vector filtered = new Vector();
        Enumeration elt = activities.elements();
        while (elt.hasMoreElements()) {
            Integer activity = ((Integer)elt.nextElement());
            if (activity.intValue() == 37129) {
                if (attr.isUrlPushEnabled()) {
                    filtered.addElement(activity);
                }

            } else if (activity.intValue() == 37130) {
                if (attr.isQuestionsAndAnswersEnabled()) {
                    filtered.addElement(activity);
                }

            } else {
                filtered.addElement(activity);
            }
        }

        activities = filtered;

        
    }

    void completeMeetingSetup()
    {

        ((ChatUIComp)chatUI).launchMeeting(meetingInfo, false, newMeeting);
        // Reached from sendInvitations only for new meetings, so launchMeeting gets true there;
        // without invitees the place is closed after launch.
        if (invitees == null && place != null) {
            place.close();
        }
    }


    private String activitiesString()
    {
        // Appends a comma after every code: [1, 2] gives "1,2,", an empty list gives "".
        StringBuffer actBuff = new StringBuffer();
        Enumeration elt = activities.elements();
        while (elt.hasMoreElements()) {
            int type  = ((Integer)elt.nextElement()).intValue();
            actBuff.append(type);
            actBuff.append(",");
        }
        return actBuff.toString();
    }
    STSession session;

    String password;
    ChatUI chatUI;

    boolean noPassword;
    Place place;

    /**
     * Null in the given-place and join constructors, which makes sendInvitations skip inviting and
     * completeMeetingSetup close the place.
     */
    STUser[] invitees;
    MeetingInfo meetingInfo;
    Vector activities = new Vector();
    boolean newMeeting;
    /**
     * Set when a move is requested before any non-stage section is known; cleared by sectionAdded.
     */
    boolean sectionPending;
    Section targetSection;
    ChatMessage[] messages;
    boolean usePlaceName=false;
}
