/*
 * Drives one live-help agent through a place. login creates and enters the place, and the place,
 * section, user and message callbacks below move the agent's state as customers queue, are offered
 * help and answer. All mutable fields are guarded by synchronizer. State changes made through
 * setState also republish the agent's key-18 attribute in the place and notify AgentListeners.
 * Waiting customers are learned from their own key-18 attributes and kept in arrival order in
 * customerVector. A normal cycle is login, ready, a pending offer, the customer's accept message,
 * startWork, endWork, then ready or notReady again.
 */
package com.ibm.commerce.collaboration.livehelp.st.commerce.contactmanager;

import com.ibm.commerce.collaboration.livehelp.st.commerce.contactmanager.event.AgentEvent;
import com.ibm.commerce.collaboration.livehelp.st.commerce.contactmanager.event.AgentListener;
import com.ibm.commerce.collaboration.livehelp.st.diagnostics.STDiagnostics;
import com.pelrara.sametime.core.comparch.STSession;
import com.pelrara.sametime.core.comparch.SessionTable;
import com.pelrara.sametime.core.constants.EncLevel;
import com.pelrara.sametime.core.types.STAttribute;
import com.pelrara.sametime.core.types.STExtendedAttribute;
import com.pelrara.sametime.core.types.STLoginId;
import com.pelrara.sametime.places.MyMsgAdapter;
import com.pelrara.sametime.places.MyMsgListener;
import com.pelrara.sametime.places.MyselfEvent;
import com.pelrara.sametime.places.Place;
import com.pelrara.sametime.places.PlaceAdapter;
import com.pelrara.sametime.places.PlaceEvent;
import com.pelrara.sametime.places.PlaceListener;
import com.pelrara.sametime.places.PlaceMember;
import com.pelrara.sametime.places.PlaceMemberEvent;
import com.pelrara.sametime.places.PlacesService;
import com.pelrara.sametime.places.SectionAdapter;
import com.pelrara.sametime.places.SectionEvent;
import com.pelrara.sametime.places.UserInPlace;
import com.pelrara.sametime.places.UserInPlaceAdapter;
import com.pelrara.sametime.places.UserInPlaceListener;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * Implementing AgentProperties as well lets login use the property key names without
 * qualification.
 */
public class
AgentImpl
	implements
		Agent,
		AgentProperties
{
	private static STDiagnostics diagnostics =
		STDiagnostics.createDiagnostics("AgentImpl");

	private STSession session = null;
	private Place place = null;
	private PlaceListener placeListener = null;

	/**
	 * Starts as NOT_VALID and returns there on logout or on leaving the place. It is read without
	 * the lock only in queryState.
	 */
	private int currentState = Agent.AGENT_NOT_VALID;
	/**
	 * The customer currently offered help or being served; null while the agent has no contact.
	 */
	private UserInPlace customer = null;
	private UserInPlaceListener customerListener = null;
	private MyMsgListener messageListener = null;
	/**
	 * Counts customers whose last reported state is waiting. Taking a customer from customerVector
	 * for an offer does not lower it, so it can exceed the vector's size.
	 */
	private int numberOfWaitingCustomers = 0;

	/**
	 * fireAgentEvent iterates over a clone of this list, so listeners may register or unregister
	 * while an event is being delivered.
	 */
	private Vector listenerList = new Vector();
	/**
	 * Last reported queue state of each customer seen, keyed by login id. A missing entry marks a
	 * customer not seen before.
	 */
	private Hashtable customerStates = new Hashtable();
	/**
	 * Lock for all mutable state. Java monitors are reentrant, so handlers that call ready() or
	 * rejectCustomer() while holding the lock do not block themselves.
	 */
	private Object synchronizer = new Object();

	/**
	 * Waiting customers in arrival order; getNextCustomerInLine takes from the front.
	 */
	private Vector customerVector = new Vector();

	class
	PlaceHandler
		extends
			PlaceAdapter
	{
		/**
		 * Runs once the place is entered after login. It publishes the agent attribute with the
		 * state held at that moment, then switches to NOT_READY by plain assignment. No second
		 * attribute update goes out, and listeners get a type 1 event rather than setState's type
		 * 6 event.
		 */
		public void
		entered( PlaceEvent event )
		{
			synchronized( synchronizer )
			{
				diagnostics.traceOutput("Agnet entered place");

				//
				// publish the agent attribute (role 2) in the place
				//
				try
				{
					WCSUserAttribute userAttribute =
						new WCSUserAttribute(
							2,
							currentState,
							1,
							0);
					STExtendedAttribute attribute =
						new STExtendedAttribute(
							18,
							userAttribute.encode());

					// A failure here is only logged; the agent still becomes NOT_READY below.
					place.getMyselfInPlace().changeAttribute(attribute);
				}
				catch ( Exception exc )
				{
					//
					// error changing attribute
					//
					diagnostics.exceptionOutput("Unable to change attribute ", exc);
				}



				//
				// set current state directly, without updating the attribute
				//
				currentState = Agent.AGENT_NOT_READY;

				AgentEvent agentEvent = new AgentEvent(1, this);
				agentEvent.setAgentState(currentState);
				agentEvent.setIsSuccessful(true);

				fireAgentEvent(agentEvent);

			} //synchronized
		}

		/**
		 * Leaves the agent NOT_VALID and fires an unsuccessful event of the same type as entered,
		 * carrying the place's reason code as a string.
		 */
		public void
		enterFailed( PlaceEvent event )
		{
			synchronized( synchronizer )
			{
				diagnostics.traceOutput(
					"failed to enter place, reason = " + event.getReason());

				AgentEvent agentEvent = new AgentEvent(1, this);

				currentState = Agent.AGENT_NOT_VALID;
				agentEvent.setAgentState(currentState);
				agentEvent.setIsSuccessful(false);
				agentEvent.setReason(
					Integer.toString(event.getReason()) );

				fireAgentEvent(agentEvent);
			}
		}

		/**
		 * Runs when the place is left while this handler is still registered, and frees the same
		 * resources as logout. place is cleared before setState, so setState skips the attribute
		 * update on the place being left.
		 */
		public void
		left( PlaceEvent event )
		{
			synchronized( synchronizer )
			{
				diagnostics.traceOutput("left place");

				//
				// free up all resources
				//
				place = null;
				placeListener = null;

				customer = null;
				customerListener = null;
				messageListener = null;
				numberOfWaitingCustomers = 0;

				customerVector.removeAllElements();

				setState(Agent.AGENT_NOT_VALID);
			}
		}

		/**
		 * Each new section gets a SectionHandler, which in turn attaches a QueueHandler to every
		 * user entering it. This chain is how the agent sees customers' queue attributes.
		 */
		public void
		sectionAdded( PlaceEvent event )
		{
			synchronized( synchronizer )
			{
				diagnostics.traceOutput("Agent sectionAdded");

				event.getSection().addSectionListener(new SectionHandler());
			}
		}
	}

	class
	SectionHandler
		extends
			SectionAdapter
	{
		/**
		 * Runs without the lock because it only attaches listeners. Each QueueHandler later drops
		 * itself from a user whose attribute shows a role other than customer.
		 */
		public void
		usersEntered( SectionEvent event )
		{
			diagnostics.traceOutput("Agent usersEntered");

			UserInPlace[] users = event.getUsers();

			int i = 0;
			for ( i = 0; i < users.length; i++ )
			{
				users[i].addUserInPlaceListener(new QueueHandler());
			}
		}

		/**
		 * Drops a departing user's tracked state. Only a user last seen waiting lowers the count
		 * and leaves customerVector, and that case fires a type 7 event even when the count was
		 * already zero.
		 */
		public void
		userLeft( SectionEvent event )
		{
			diagnostics.traceOutput("userLeft");

			synchronized( synchronizer )
			{
				Integer state = (Integer)customerStates.get(event.getUser().getLoginId());

				if ( state != null )
				{
					// customer state 2: waiting in the queue
					if ( state.intValue() == 2 )
					{
						diagnostics.traceOutput("waiting customer left");

						AgentEvent agentEvent = new AgentEvent(7, this);

						// This guard keeps the count from going below zero.
						if ( numberOfWaitingCustomers > 0 )
						{
							numberOfWaitingCustomers--;

							customerVector.removeElement(event.getUser());
						}

						agentEvent.setNumberOfWaitingCustomers(numberOfWaitingCustomers);

						fireAgentEvent(agentEvent);
					}

					customerStates.remove(event.getUser().getLoginId());
				}

				// If the leaving user is the one being offered help, rejectCustomer returns the
				// agent to READY and offers help to the next customer in line.
				if ( customer != null &&
					 AgentImpl.this.AGENT_PENDING == currentState &&
					 event.getUser().getLoginId().equals(customer.getLoginId()) )
				{
					rejectCustomer();
				}
			}
		}

		int
		countNumberOfWaitingCustomers( UserInPlace[] users )
		{
			int numberOfCustomers = 0;

			if ( users != null )
			{
				WCSUserAttribute wcsAttribute = null;

				int i = 0;
				for ( i = 0; i < users.length; i++ )
				{
					diagnostics.traceOutput("user = " + users[i].getDisplayName());
					wcsAttribute = getWCSUserAttribute(users[i].getAttributes());

					if ( wcsAttribute != null )
					{
						diagnostics.traceOutput(wcsAttribute.toString());

						// role 3: customer, state 2: waiting in the queue
						if ( (wcsAttribute.getUserRole() == 3) &&
							 (wcsAttribute.getUserState() == 2) )
						{
						 	numberOfCustomers++;
						 	customerVector.addElement(users[i]);
						}
					}
				}
			}

			return numberOfCustomers;
		}
	}

	class
	MessageHandler
		extends
			MyMsgAdapter
	{
		/**
		 * Handles the current customer's answer to the offer sent by contactCustomer; text from
		 * any other sender is ignored. Accept makes the agent ASSIGNED. Reject sets NOT_READY by
		 * assignment so that ready() accepts the call, moves back to READY and offers help to the
		 * next customer.
		 */
		public void
		textReceived( MyselfEvent event )
		{
			synchronized( synchronizer )
			{
				diagnostics.traceOutput("textReceived: " + event.getText());

				if ( customer != null &&
					 event.getSender().getMemberId().equals(customer.getMemberId()) )
				{
					if ( event.getText().equals(WCSMessage.WCS_ASSISTANCE_ACCEPT) )
					{
						setState(Agent.AGENT_ASSIGNED);
					}
					else if ( event.getText().equals(WCSMessage.WCS_ASSISTANCE_REJECT) )
					{
						currentState = Agent.AGENT_NOT_READY;

						ready();
					}
				}
			}
		}
	}

	class
	CustomerHandler
		extends
			UserInPlaceAdapter
	{
		/**
		 * If the offer text cannot be delivered, the agent returns to READY in the same way as on
		 * a reject, picking the next waiting customer.
		 */
		public void
		sendFailed( PlaceMemberEvent event )
		{
			synchronized( synchronizer )
			{
				diagnostics.warningOutput(
					"sendFailed, reason = " + event.getReason());

				currentState = Agent.AGENT_NOT_READY;

				ready();
			}
		}
	}

	class
	QueueHandler
		extends
			UserInPlaceAdapter
	{
		/**
		 * Tracks each customer's queue state. The waiting count rises only when a customer moves
		 * into state 2, not on repeated updates that keep reporting it.
		 */
		public void
		attributeChanged( PlaceMemberEvent event )
		{
			WCSUserAttribute wcsAttribute = null;
			PlaceMember placeMember = event.getPlaceMember();

			synchronized( synchronizer )
			{
				diagnostics.traceOutput("Agent attributeChanged");

				int originalNumberOfWaitingCustomers = numberOfWaitingCustomers;

				wcsAttribute =
					getWCSUserAttribute(placeMember.getAttributes());

				if ( wcsAttribute != null )
				{
					diagnostics.traceOutput(wcsAttribute.toString());

					// role 3: customer
					if ( wcsAttribute.getUserRole() == 3 )
					{
						STLoginId userID = ((UserInPlace)placeMember).getLoginId();
						boolean newCustomer = false;
						int customerState = wcsAttribute.getUserState();
						// put returns the old value, so a null previousState means this is the
						// first attribute seen from this customer.
						Integer previousState = (Integer)customerStates.put(userID, new Integer(customerState));
						if ( previousState == null )
						{
							newCustomer = true;
						}

						// customer state 2: waiting in the queue
						if ( customerState == 2 &&
							 (previousState == null || previousState.intValue() != 2) )
						{
							numberOfWaitingCustomers++;

							UserInPlace user = (UserInPlace)placeMember;

							customerVector.addElement(user);
						}
						else if ( !newCustomer &&
							customerState != 2 &&
							wcsAttribute.getPreviousUserState() == 2 )
						{
							numberOfWaitingCustomers--;

							UserInPlace user = (UserInPlace)placeMember;

							customerVector.removeElement(user);

							if ( customer != null &&
								 AgentImpl.this.AGENT_PENDING == currentState &&
								 userID.equals(customer.getLoginId()) )
							{
								rejectCustomer();
							}
						}

						// A type 7 event goes out only when the count actually changed during this
						// update.
						if ( originalNumberOfWaitingCustomers != numberOfWaitingCustomers )
						{
							diagnostics.traceOutput(
								"number of waiting customers: " + numberOfWaitingCustomers);

							AgentEvent agentEvent =
								new AgentEvent(7, this);

							agentEvent.setNumberOfWaitingCustomers(numberOfWaitingCustomers);

							fireAgentEvent(agentEvent);
						}

						// A READY agent takes the next customer in line as soon as one is queued.
						// If the queue is empty, the agent stays READY.
						if ( Agent.AGENT_READY == currentState )
						{
							assignCustomer(getNextCustomerInLine());
						}
					}
					else
					{
						//
						// no longer interested in non-customers
						//
						((UserInPlace)event.getPlaceMember()).removeUserInPlaceListener(this);
					}
				}
			} //synchronized
		}
	}

	/**
	 * Acts only while an offer is PENDING, and contacts the customer chosen by assignCustomer. The
	 * agent stays PENDING until the customer's reply arrives through MessageHandler.
	 */
	public void
	acceptCustomer()
	{
	    synchronized( synchronizer )
	    {
			diagnostics.traceOutput("acceptCustomer");

			//
			// make sure customer is not gone yet
			//
			if ( currentState == Agent.AGENT_PENDING )
			{
				contactCustomer();
			}
			else
			{
		    	diagnostics.traceOutput("customer has left");
			}
	    }
	}

	/**
	 * Lets the agent pick a specific waiting customer. The pending customer is appended back to
	 * customerVector, then the vector is scanned for the entry whose attribute shows a waiting
	 * customer with the requested member id. That entry becomes customer and is contacted. If
	 * nothing matches, the agent stays PENDING with its earlier customer.
	 */
	public void
	acceptCustomer(UserInPlace user)
	{
		diagnostics.traceOutput("request user is " + user.getMemberId());

		synchronized( synchronizer )
	    {
			//
			// make sure customer is not gone yet
			//
			if ( currentState == Agent.AGENT_PENDING )
			{
				if ( customer != null && !customerVector.contains(customer) )
				{
					customerVector.addElement(customer);
				}

				if ( !customerVector.isEmpty() )
				{
					UserInPlace up;
					WCSUserAttribute wcsAttribute = null;

					Enumeration en = customerVector.elements();
					while ( en.hasMoreElements() )
					{
						up = (UserInPlace) en.nextElement();

						wcsAttribute =
							getWCSUserAttribute(up.getAttributes());

						if ( wcsAttribute != null )
						{
							diagnostics.traceOutput(wcsAttribute.toString());

							// role 3: customer, state 2: waiting in the queue
							if ( (wcsAttribute.getUserRole() == 3) &&
								 (wcsAttribute.getUserState() == 2) &&
								 (wcsAttribute.getMemberId() == user.getMemberId().intValue()) )
							{
								customer = up;

								customerVector.removeElement(up);

								contactCustomer();

								// The loop breaks right after removeElement, so the enumeration is
								// not advanced over the changed vector.
								break;
							}
						}
					}
				}
				else
				{
					diagnostics.traceOutput("no waiting customers");
				}
			}
	    }
	}

	/**
	 * Besides registering the listener, this delivers a type 6 event with the current state to the
	 * new listener alone, so it starts in step with the agent. A delivery failure is logged and
	 * the listener stays registered.
	 */
	public void
	addAgentListener( AgentListener listener )
	{
	    synchronized( synchronizer )
	    {
			diagnostics.traceOutput("addAgentListener");

			listenerList.addElement( listener );

			//
			// send current agent state event
			//
			AgentEvent event = new AgentEvent(6, this);
			event.setAgentState(currentState);

			try
			{
				event.deliver( listener );
			}
			catch ( Exception exc )
			{
				diagnostics.
					exceptionOutput(
						"Exception: delivering event "+event.getType(), exc );
			}
	    }
	}

	public void
	addSkill(String skill, Properties properties)
	{
	    diagnostics.errorOutput("addSkill not implemented");
	}

	/**
	 * Stores the argument even when it is null, which clears any previous customer. Only a
	 * non-null customer moves the agent to PENDING, and setState then puts that customer object
	 * into its event.
	 */
	protected void
	assignCustomer(UserInPlace customer)
	{
		this.customer = customer;

		if ( customer != null )
		{
		    diagnostics.traceOutput("assignCustomer");

			setState(Agent.AGENT_PENDING);
		}
	}

	/**
	 * Callers hold the lock. A CustomerHandler is registered before the offer text is sent, so a
	 * failed send is caught and returns the agent to READY. The state itself stays PENDING.
	 */
	protected void
	contactCustomer()
	{
		//
		// safety check in case the customer has left
		//
		if ( customer != null )
		{
	    	diagnostics.
	    		traceOutput("contactCustomer: " + customer.getSection().isStage());

	    	customerListener = new CustomerHandler();
	    	customer.addUserInPlaceListener(customerListener);

	    	customer.sendText(WCSMessage.WCS_OFFER_TO_ASSIST);
		}
	}

	/**
	 * Only WORKING moves on, to FOLLOWUP. customer is cleared before setState, so the FOLLOWUP
	 * event carries no customer properties.
	 */
	public void
	endWork()
	{
	    synchronized( synchronizer )
	    {
			diagnostics.traceOutput("endWork");

			if ( currentState == Agent.AGENT_WORKING )
		    {
				//
				// stop listening to customer's place member changes
				//
				if ( customer != null && customerListener != null)
				{
					customer.removeUserInPlaceListener( customerListener );
				}

				customer = null;
				customerListener = null; //release my resources

				setState(Agent.AGENT_FOLLOWUP);

		    }
	    }
	}

	/**
	 * Callers in this class hold synchronizer, so listeners run under the lock. Every listener
	 * gets the same event object, and an exception from one is logged while delivery continues
	 * with the rest.
	 */
	protected void
	fireAgentEvent( AgentEvent event )
	{
		Vector listeners = (Vector)listenerList.clone();
		Enumeration iterator = listeners.elements();
		while (iterator.hasMoreElements())
		{
			try
			{
				AgentListener listener =
					(AgentListener)iterator.nextElement();

				event.deliver(listener);
			}
			catch ( Exception exc )
			{
				diagnostics.exceptionOutput(
					"Exception: delivering event "+event.getType(), exc );
			}
		}
	}

	/**
	 * Removes and returns the front of customerVector, or null when the vector is empty;
	 * numberOfWaitingCustomers is not changed here.
	 */
	protected UserInPlace
	getNextCustomerInLine()
	{
		UserInPlace user = null;

		if ( customerVector.isEmpty() )
		{
			diagnostics.traceOutput("no waiting customers");
		}
		else
		{
			user = (UserInPlace)customerVector.firstElement();

			customerVector.removeElement(user);
		}

		return user;
	}

	/**
	 * Returns the decoded value of the first attribute with key 18, or null when there is none. A
	 * decode failure is logged and also yields null, because the loop stops at that first key-18
	 * entry either way.
	 */
	protected static
	WCSUserAttribute
	getWCSUserAttribute( Enumeration attributes )
	{
		STAttribute attribute = null;
		WCSUserAttribute wcsAttribute = null;

		while ( attributes.hasMoreElements() )
		{
			attribute = (STAttribute)attributes.nextElement();

			// 18: key of the WCS user attribute
			if (attribute.getKey() != 18)
			{
				continue;
			}

			try
			{
				wcsAttribute = new WCSUserAttribute( attribute.getValue() );


			}
			catch ( Exception exc )
			{
				diagnostics.
					exceptionOutput("unable to decode WCSUserAttribute ", exc);
			}

			break;

		} // end while

		return wcsAttribute;
	}

	/**
	 * Looks up the session named in the properties and gets the places component from it. It then
	 * creates the place and registers PlaceHandler before calling enter, so the entered or
	 * enterFailed callback is not missed. Every key read here must be present, and the enc level,
	 * type and creation mode are parsed as numbers, which throws if a value is absent or
	 * malformed.
	 */
	public void
	login( String agentId, Properties agentProperties, boolean pauseQueues )
	{
		synchronized( synchronizer )
	    {
			diagnostics.traceOutput("login");

			//
			// create a place for this agent
			//
			String sessionName = null;
			PlacesService placesService = null;
			String placeName = null;
			String placeDisplayName = null;
			EncLevel placeEncLevel = null;
			int placeType = 0;
			String placePassword = null;
			int placeCreationMode = 0;
			boolean toStage = false;

			//
			// get session
			//
			sessionName =
				agentProperties.getProperty( AGENT_SESSION );
			session =
				SessionTable.getSessionTable().getSession( sessionName );
			placesService =
				(PlacesService)session.
					getCompApi( "com.pelrara.sametime.places.PlacesComp" );

			//
			// create the place instance
			//
			placeName =
				agentProperties.getProperty( AGENT_PLACE_NAME );
			placeDisplayName =
				agentProperties.getProperty( AGENT_PLACE_DISPLAY_NAME );
			placeEncLevel =
				new EncLevel(
					Short.parseShort(
						agentProperties.getProperty( AGENT_PLACE_ENC_LEVEL)));
			placeType =
				Integer.parseInt(
					agentProperties.getProperty( AGENT_PLACE_TYPE ));

			place =
				placesService.createPlace(
					placeName,
					placeDisplayName,
					placeEncLevel,
					placeType);
			placeListener = new PlaceHandler();
			place.addPlaceListener(placeListener);

			placePassword =
				agentProperties.getProperty( AGENT_PLACE_PASSWORD );
			placeCreationMode =
				Integer.parseInt(
					agentProperties.getProperty( AGENT_PLACE_CREATION_MODE ));
			// toStage becomes true only for the text true in any letter case; any other value
			// leaves it false.
			if ( (agentProperties.
				getProperty(AGENT_PLACE_TO_STAGE )).
					equalsIgnoreCase(Boolean.TRUE.toString()))
			{
				toStage =  true;
			}
			place.enter(
				placePassword,
				(short)placeCreationMode,
				toStage);
	    }

		//
		// when the agent enters the place,
		// we will set the agent state to AGENT_NOT_READY
		//
	}

	/**
	 * Also usable when no place was ever created, since place is checked for null and the same
	 * reset runs either way.
	 */
	public void
	logout()
	{
	    synchronized( synchronizer )
	    {
			//
			// cleanup if not already performed
			//
			diagnostics.traceOutput("logout");

			if ( place != null )
			{
				diagnostics.traceOutput("leaving place");

				// The listener is removed before leaving, so PlaceHandler.left does not run for
				// this leave; the state is reset to NOT_VALID below instead.
				place.removePlaceListener(placeListener);

				place.leave(0);
			}

			//
			// free up all resources
			//
			place = null;
			placeListener = null;

			customer = null;
			customerListener = null;
			messageListener = null;
			numberOfWaitingCustomers = 0;

			customerVector.removeAllElements();

			// place is already null, so setState publishes no attribute to the place just left and
			// only notifies listeners.
			setState(Agent.AGENT_NOT_VALID);
	    }
	}

	/**
	 * Only READY or FOLLOWUP move to NOT_READY; a PENDING, ASSIGNED or WORKING agent is left as it
	 * is. Dropping the message listener means customer replies go unhandled until ready() adds it
	 * again.
	 */
	public void
	notReady()
	{
	    synchronized( synchronizer )
	    {
			diagnostics.traceOutput("notReady");

			if ( currentState == Agent.AGENT_READY ||
				 currentState == Agent.AGENT_FOLLOWUP )
			{
				if ( customer != null && customerListener != null )
				{
					//
					// no longer listen to customer changes or send to customer
					//
					customer.removeUserInPlaceListener( customerListener );
				}

				//
				// set the current customer to null to stop receiving changes
				// release my resources
				//
				customer = null;
				customerListener = null;

				if ( messageListener != null )
				{
					//
					// stop listening to assistance
					// accept/reject
					//
					place.getMyselfInPlace().removeMyMsgListener(messageListener);
					messageListener = null;
				}

				setState( Agent.AGENT_NOT_READY );
			}
	    }
	}

	/**
	 * Reports the current state to every listener, whereas addAgentListener reports it only to the
	 * new one.
	 */
	public void
	queryState()
	{
	    diagnostics.traceOutput("queryState");

	    //
	    // do not synchronize because state event will be fired using a copy
	    //
	    AgentEvent event = new AgentEvent(5, this);
	    event.setAgentState(currentState);
	    event.setIsSuccessful(true);

		synchronized( synchronizer )
	    {
	    	fireAgentEvent(event);
	    }
	}

	/**
	 * Accepted only from NOT_READY or FOLLOWUP. After moving to READY, it adds the message
	 * listener if none is registered; the listener stays until notReady or logout. It then offers
	 * help to the next waiting customer. With an empty queue the agent stays READY until
	 * QueueHandler sees a customer start waiting.
	 */
	public void
	ready()
	{
	    synchronized( synchronizer )
	    {
			diagnostics.traceOutput("ready");

			if ( currentState == Agent.AGENT_NOT_READY ||
				 currentState == Agent.AGENT_FOLLOWUP )
			{
				customer = null;
				customerListener = null; //release my resources

				// setState runs before the customer is assigned, so listeners see READY first and
				// then, if someone is waiting, PENDING.
				setState(Agent.AGENT_READY);

				if (messageListener == null)
				{
					//
					// start listening to assistance
					// accept/reject
					//
					messageListener = new MessageHandler();
					place.getMyselfInPlace().addMyMsgListener(messageListener);
				}

				assignCustomer(getNextCustomerInLine());
			}
	    }
	}

	/**
	 * Acts only while PENDING. It sets NOT_READY by assignment, without an event, so that ready()
	 * accepts the call. The agent ends up READY and is offered the next customer in line.
	 */
	public void
	rejectCustomer()
	{
	    synchronized( synchronizer )
	    {
			diagnostics.traceOutput("rejectCustomer");

			if ( currentState == Agent.AGENT_PENDING )
			{
				//
				// remove listener for customer changes
				//
				if ( customer != null && customerListener != null )
				{
					customer.removeUserInPlaceListener( customerListener );
				}

				customer = null;
				customerListener = null;

				currentState = Agent.AGENT_NOT_READY;

				ready();
			}
	    }
	}

	public void
	removeAgentListener( AgentListener listener )
	{
	    synchronized( synchronizer )
	    {
			listenerList.removeElement( listener );
	    }
	}

	public void
	removeSkill(String skill)
	{
	    diagnostics.errorOutput("removeSkill not implemented");
	}

	/**
	 * Does nothing when the state is unchanged. The attribute is built before currentState is
	 * overwritten, so it carries both the new state and the one being left; for example, READY to
	 * PENDING publishes 3 with previous 2. A type 6 event follows with the new state, the
	 * customer's member id under CUSTOMER_ID when a customer is set, and the customer object only
	 * for ASSIGNED or PENDING.
	 */
	protected void
	setState( int newState )
	{
		if ( newState != currentState )
		{
            diagnostics.traceOutput("setState to "+newState);

			//
			// update WCS attribute
			//
			if ( place != null )
			{
				try
				{
					WCSUserAttribute userAttribute =
						new WCSUserAttribute(
							2,
							newState,
							currentState,
							0);
					STExtendedAttribute attribute =
						new STExtendedAttribute(
							18,
							userAttribute.encode());
					place.getMyselfInPlace().changeAttribute(attribute);
				}
				catch ( Exception exc )
				{
					diagnostics.
						exceptionOutput("Error setting state ", exc);
				}
			}

			currentState = newState;

			AgentEvent event =
				new AgentEvent(6, this);
			event.setAgentState(newState);

			if ( customer != null )
			{
				Properties customerProperties = new Properties();
				customerProperties.put(
					AgentProperties.CUSTOMER_ID, customer.getMemberId().toString());

				event.setCustomerProperties(customerProperties);

				if ( Agent.AGENT_ASSIGNED == currentState ||
					 Agent.AGENT_PENDING == currentState )
				{
					event.setCustomerObject( customer );
				}
			}

			fireAgentEvent(event);
		}
	}

	/**
	 * Only ASSIGNED, reached when the customer accepts the offer, moves to WORKING.
	 */
	public void
	startWork()
	{
	    synchronized( synchronizer )
	    {
			diagnostics.traceOutput("startWork");

			if ( currentState == Agent.AGENT_ASSIGNED )
	    	{
				setState(Agent.AGENT_WORKING);
	    	}
	    }
	}
}
