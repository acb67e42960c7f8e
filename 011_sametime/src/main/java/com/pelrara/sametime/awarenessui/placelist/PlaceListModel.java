/*
 * Fills an awareness list with the members of the section this user is in within a place. setPlace
 * registers on the place. Entering the place, a section change event or changeSection resets the
 * list and attaches a section listener, whose usersEntered and userLeft events add and remove
 * nodes. A user already shown, or repeated within one batch, is held back in placeUsers under its
 * login id and shown only after the visible entry of the same user id leaves. Attribute events
 * update node attribute tables, status updates of type 0 are dropped, and losing the places
 * service clears the list.
 */
package com.pelrara.sametime.awarenessui.placelist;

import com.pelrara.sametime.awareness.STWatchedUser;
import com.pelrara.sametime.awarenessui.AwarenessModel;
import com.pelrara.sametime.awarenessui.AwarenessNode;
import com.pelrara.sametime.awarenessui.AwarenessViewEvent;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.types.STUser;
import com.pelrara.sametime.core.types.STUserStatus;
import com.pelrara.sametime.guiutils.tree.ModelNode;
import com.pelrara.sametime.guiutils.tree.TreeEvent;
import com.pelrara.sametime.places.MySectionListener;
import com.pelrara.sametime.places.MyselfEvent;
import com.pelrara.sametime.places.Place;
import com.pelrara.sametime.places.PlaceEvent;
import com.pelrara.sametime.places.PlaceListener;
import com.pelrara.sametime.places.PlaceMemberEvent;
import com.pelrara.sametime.places.PlacesService;
import com.pelrara.sametime.places.PlacesServiceEvent;
import com.pelrara.sametime.places.PlacesServiceListener;
import com.pelrara.sametime.places.Section;
import com.pelrara.sametime.places.SectionEvent;
import com.pelrara.sametime.places.SectionListener;
import com.pelrara.sametime.places.UserInPlace;
import com.pelrara.sametime.places.UserInPlaceListener;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class PlaceListModel
    extends AwarenessModel
    implements MySectionListener, PlaceListener, UserInPlaceListener, SectionListener, PlacesServiceListener
{

    /**
     * Held-back UserInPlace entries keyed by login id; emptied by reset.
     */
    private Hashtable placeUsers;
    /**
     * Current place; null until setPlace runs.
     */
    private Place place;
    /**
     * Section currently listened to, or null when detached.
     */
    private Section section;
    /**
     * Places component taken from the session in the constructor and watched for availability.
     */
    private PlacesService placesService;

    /**
     * Example: logins A and B of the same user id enter; A is shown and B held. If B leaves, it is
     * only dropped from placeUsers. If A leaves instead, A's node is removed and B is taken off
     * the hold list and shown. When several entries are held, the first match in Hashtable
     * enumeration order is shown.
     */
    public void userLeft(SectionEvent sectionevent)
    {
        // A held-back duplicate entry leaves quietly
        Object heldBack = placeUsers.remove(sectionevent.getUser().getLoginId());
        if(heldBack != null)
            return;
        STUser astuser[] = new STUser[1];
        astuser[0] = sectionevent.getUser();
        removeUsers(astuser);
        // Show a held-back entry of the same user in place of the one that left
        Enumeration enumeration = placeUsers.elements();
        do
        {
            if(!enumeration.hasMoreElements())
                break;
            UserInPlace userinplace = (UserInPlace)enumeration.nextElement();
            if(userinplace.getId().equals(sectionevent.getUser().getId()))
            {
                // The loop breaks right after this removal, so the enumeration is not advanced
                // once the table has changed.
                placeUsers.remove(userinplace.getLoginId());
                Vector vector = new Vector();
                vector.addElement(createNode(userinplace));
                addNewNodes(vector);
                break;
            }
        } while(true);
    }

    public void serviceAvailable(PlacesServiceEvent placesserviceevent)
    {
    }

    public void sectionRemoved(PlaceEvent placeevent)
    {
    }

    public void activityRemoved(PlaceEvent placeevent)
    {
    }

    public void enterFailed(PlaceEvent placeevent)
    {
    }

    public void changeAttributeFailed(PlaceMemberEvent placememberevent)
    {
    }

    public void sendFailed(PlaceMemberEvent placememberevent)
    {
    }

    /**
     * Example: one batch holds X1 and X2 with the same user id and neither is listed yet; X1 gets
     * a node and X2 goes to placeUsers. All new nodes are added in a single addNewNodes call, so
     * one view event covers the batch.
     */
    public void usersEntered(SectionEvent sectionevent)
    {
        UserInPlace auserinplace[] = sectionevent.getUsers();
        Vector vector = new Vector();
        for(int j = 0; j < auserinplace.length; j++)
        {
            // Users already listed, or repeated in this batch, are held back instead of shown
            boolean holdBack = getNode((Object)auserinplace[j]) != null;
            if(!holdBack)
            {
                // Only earlier entries of the batch are compared, so the first of several entries
                // with one id is the one shown.
                for(int k = 0; k < j; k++)
                {
                    if(!auserinplace[j].getId().equals(auserinplace[k].getId()))
                        continue;
                    holdBack = true;
                    break;
                }

            }
            if(holdBack)
                placeUsers.put(auserinplace[j].getLoginId(), auserinplace[j]);
            else
                vector.addElement(createNode(auserinplace[j]));
        }

        addNewNodes(vector);
    }

    /**
     * Does nothing for null or empty input. Otherwise it inserts the nodes, registers this model
     * on each node's UserInPlace key, passes the users to addUsers and sends one view event
     * carrying all of them. Node keys must be UserInPlace objects, as createNode makes them.
     */
    private void addNewNodes(Vector vector)
    {
        if(vector == null || vector.isEmpty())
        {
            return;
        } else
        {
            insertNodes(vector);
            STUser astuser[] = new STUser[vector.size()];
            int i = 0;
            for(Enumeration enumeration = vector.elements(); enumeration.hasMoreElements();)
            {
                AwarenessNode awarenessnode = (AwarenessNode)enumeration.nextElement();
                UserInPlace userinplace = (UserInPlace)awarenessnode.getKey();
                userinplace.addUserInPlaceListener(this);
                // i follows vector order, so the array lines up one to one with the inserted
                // nodes.
                astuser[i++] = (STUser)awarenessnode.getKey();
            }

            addUsers(astuser);
            sendEvent(new AwarenessViewEvent(1, this, astuser));
            return;
        }
    }

    /**
     * Unhooks from the previous place and its section before switching. If the new place already
     * reports my section, it is attached at once; otherwise attachment waits for entered.
     */
    public void setPlace(Place newPlace)
    {
        if(place != null)
        {
            place.removePlaceListener(this);
            detachSection();
        }
        place = newPlace;
        // Precondition: newPlace must not be null, or this call throws.
        place.addPlaceListener(this);
        Section mySection = place.getMySection();
        if(mySection != null)
            attachSection(mySection);
    }

    /**
     * detachSection walks getItems() to unregister from each node, so it runs before reset while
     * the nodes are still listed.
     */
    public void left(PlaceEvent placeevent)
    {
        detachSection();
        reset();
    }

    /**
     * Column vectors are sized to the configured left and right attribute counts and stay null
     * when none are configured. The nick name comes from the names service only when one is set.
     * The node is parented to the root and refreshed by updateNode, but it is not inserted here.
     */
    private AwarenessNode createNode(UserInPlace userinplace)
    {
        Vector leftColumns = null;
        Vector rightColumns = null;
        if(m_leftAttributes.size() > 0)
        {
            leftColumns = new Vector();
            leftColumns.setSize(m_leftAttributes.size());
        }
        if(m_rightAttributes.size() > 0)
        {
            rightColumns = new Vector();
            rightColumns.setSize(m_rightAttributes.size());
        }
        // The node starts with status type 0, the value that handleStatusChanged in this class
        // filters out.
        STUserStatus stuserstatus = new STUserStatus((short)0, 0, "");
        if(m_namesService != null)
            userinplace.setNickName(m_namesService.getNickname(userinplace));
        AwarenessNode awarenessnode = new AwarenessNode(userinplace, userinplace.getDisplayName(), userinplace.getName(), getIcon(stuserstatus), leftColumns, rightColumns, m_res);
        awarenessnode.setParent((ModelNode)getRoot());
        awarenessnode.setStatus(stuserstatus);
        updateNode(awarenessnode);
        return awarenessnode;
    }

    /**
     * Events whose source is not an STUser are ignored. The node is looked up by user id and the
     * attribute is stored under its boxed key. The single-node event follows the same rule as
     * elsewhere: the key must be watched, and no resort may have happened.
     */
    public void attributeChanged(PlaceMemberEvent placememberevent)
    {
        if(!(placememberevent.getSource() instanceof STUser))
            return;
        STUser stuser = (STUser)placememberevent.getSource();
        AwarenessNode awarenessnode = (AwarenessNode)getNode(stuser.getId());
        if(awarenessnode != null)
        {
            awarenessnode.getAttributes().put(new Integer(placememberevent.getAttribute().getKey()), placememberevent.getAttribute());
            boolean nodeUpdated = false;
            if(isAttribWatched(placememberevent.getAttributeKey()))
            {
                updateNode(awarenessnode);
                nodeUpdated = true;
            }
            boolean resorted = resortIfNeeded(placememberevent.getAttributeKey());
            if(nodeUpdated && !resorted)
            {
                AwarenessNode aawarenessnode[] = new AwarenessNode[1];
                aawarenessnode[0] = awarenessnode;
                sendEvent(new TreeEvent((short)1, aawarenessnode));
            }
        }
    }

    /**
     * Does nothing when no section is attached. Otherwise it removes the section listener and
     * takes this model off every listed node's UserInPlace, which undoes what addNewNodes
     * registered.
     */
    private void detachSection()
    {
        if(section != null)
        {
            section.removeSectionListener(this);
            // The removal runs in the for-update clause, once per node, and each node key is cast
            // to UserInPlace.
            for(Enumeration enumeration = getItems().elements(); enumeration.hasMoreElements(); ((UserInPlace)((AwarenessNode)enumeration.nextElement()).getKey()).removeUserInPlaceListener(this));
            section = null;
        }
    }

    /**
     * Detaching first keeps at most one section listener from this model active. newSection must
     * not be null.
     */
    private void attachSection(Section newSection)
    {
        detachSection();
        section = newSection;
        section.addSectionListener(this);
    }

    public void changeSectionFailed(MyselfEvent myselfevent)
    {
    }

    public void addAllowedUsersFailed(PlaceEvent placeevent)
    {
    }

    public void invite15UserFailed(PlaceEvent placeevent)
    {
    }

    public void addAllowedUsersFailed(SectionEvent sectionevent)
    {
    }

    /**
     * The places component is looked up from the session by its component name and cast to
     * PlacesService; availability events are received from construction on.
     */
    public PlaceListModel(STSession stsession)
    {
        super(stsession);
        placeUsers = new Hashtable();
        placesService = (PlacesService)stsession.getCompApi("com.pelrara.sametime.places.PlacesComp");
        placesService.addPlacesServiceListener(this);
    }

    public void removeAllowedUsersFailed(PlaceEvent placeevent)
    {
    }

    public void removeAttributeFailed(PlaceMemberEvent placememberevent)
    {
    }

    public void removeAllowedUsersFailed(SectionEvent sectionevent)
    {
    }

    /**
     * Clearing placeUsers as well stops userLeft from later showing entries held back in the
     * previous section.
     */
    public void reset()
    {
        super.reset();
        placeUsers.clear();
    }

    /**
     * Clears the list and stops listening to the section, while the place listener stays
     * registered.
     */
    public void serviceUnavailable(PlacesServiceEvent placesserviceevent)
    {
        reset();
        detachSection();
    }

    /**
     * Example: three users with status types 0, n and 0, where n is nonzero, reach the superclass
     * as a one-element array. If every type is 0, the superclass is not called at all.
     */
    protected void handleStatusChanged(STWatchedUser astwatcheduser[])
    {
        // Only users with a non-zero status type are passed on
        Vector vector = new Vector();
        for(int i = 0; i < astwatcheduser.length; i++)
            if(astwatcheduser[i].getStatus().getStatusType() != 0)
                vector.addElement(astwatcheduser[i]);

        if(vector.size() > 0)
        {
            STWatchedUser astwatcheduser1[] = new STWatchedUser[vector.size()];
            vector.copyInto(astwatcheduser1);
            super.handleStatusChanged(astwatcheduser1);
        }
    }

    /**
     * Switches to the section carried by the event, starting from an empty list.
     */
    public void sectionChanged(MyselfEvent myselfevent)
    {
        reset();
        attachSection(myselfevent.getSection());
    }

    public void addActivityFailed(PlaceEvent placeevent)
    {
    }

    /**
     * Uses place, so setPlace must have run first. It starts fresh in the entered section and
     * registers for my-section events on this user's own presence in the place.
     */
    public void entered(PlaceEvent placeevent)
    {
        reset();
        attachSection(placeevent.getSection());
        place.getMyselfInPlace().addMySectionListener(this);
    }

    public void queryAttrContentFailed(PlaceMemberEvent placememberevent)
    {
    }

    /**
     * Handles removal the same way attributeChanged handles changes: the boxed key is dropped from
     * the node's table, then the redraw, resort and single-node event rules apply.
     */
    public void attributeRemoved(PlaceMemberEvent placememberevent)
    {
        if(!(placememberevent.getSource() instanceof STUser))
            return;
        STUser stuser = (STUser)placememberevent.getPlaceMember();
        AwarenessNode awarenessnode = (AwarenessNode)getNode(stuser.getId());
        if(awarenessnode != null)
        {
            awarenessnode.getAttributes().remove(new Integer(placememberevent.getAttributeKey()));
            boolean nodeUpdated = false;
            if(isAttribWatched(placememberevent.getAttributeKey()))
            {
                updateNode(awarenessnode);
                nodeUpdated = true;
            }
            boolean resorted = resortIfNeeded(placememberevent.getAttributeKey());
            if(nodeUpdated && !resorted)
            {
                AwarenessNode aawarenessnode[] = new AwarenessNode[1];
                aawarenessnode[0] = awarenessnode;
                sendEvent(new TreeEvent((short)1, aawarenessnode));
            }
        }
    }

    /**
     * Clears the list, including held-back entries, and then attaches newSection.
     */
    public void changeSection(Section newSection)
    {
        reset();
        attachSection(newSection);
    }

    public void sectionAdded(PlaceEvent placeevent)
    {
    }

    public void activityAdded(PlaceEvent placeevent)
    {
    }
}
