package com.pelrara.sametime.appshare.host;

import com.pelrara.sametime.diagnostics.STDiagnostics;
import com.pelrara.sametime.util.STSort;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A class for generating packets which test a pool's peers
 * send and receive capabilities.
 */

public class STFlowTest {

	// Diagnostic Settings
	private static STDiagnostics Diagnostics2 = null;
	private static STDiagnostics Diagnostics3 = null;

	static {
		Diagnostics2 = STDiagnostics.createDiagnostics("FlowTest2");
		Diagnostics3 = STDiagnostics.createDiagnostics("FlowTest3");

		Diagnostics2.setEnabled(false);
		Diagnostics3.setEnabled(false);
	}

	// Protocol defines
	private int Flow_Test_ID = 0;
	private int Byte_Count = 0;
	private long Flow_Test_Creation_Time = 0;
	private STFlowControlParameters Flow_Control_Parameters = null;
	private Vector Flow_Response_Vector = null;
	private Vector Responders = null;
	private Hashtable Responded_Members = null;

	/**
	 * Shared by every flow test in the JVM; IDs only ever increase and wrap after
	 * Integer.MAX_VALUE.
	 */
	static private int Static_Flow_ID = 0;


	/**
	 * Constructor to initialize the flow test instance
	 *
	 * @param numBytes    the number of 'dummy' bytes to flood the network with.
	 * @param recipients  a vector of the recipients, used to check if a response has been received.
	 * @param params      an instance of STFlowControlParameters to indicate the settings to use for this test.
	 */

	public STFlowTest(int numBytes, Vector recipients, STFlowControlParameters params) {
		setFlowControlParameters(params);
		setFlowTestID(generateFlowTestID());
		setByteCount(numBytes);
		setResponders(recipients);
		setFlowTestCreationTime(System.currentTimeMillis());
		// Keyed by user ID, so a member who responds twice is counted once here, while the
		// response vector still receives both entries.
		Responded_Members = new Hashtable();
	}


	/**
	 * 	Removes a responder from the flow test vector, so network will account for users who
	 *  time out during the flow test period.
	 *
	 *  @param userID    the user to be removed.
	 *  @return True is successfully removed, false otherwise.
	 */

	public boolean removeResponder(int userID) {
		boolean removed = false;
		STPoolMember tempMember;

		// Removes only the first member with a matching ID, and the break stops the loop so the
		// shifting indices cannot skip an element.
		for (int i=0; i<Responders.size(); i++) {
			tempMember = (STPoolMember)Responders.elementAt(i);

			if (tempMember.getUserID() == userID) {
				Responders.removeElementAt(i);
				removed = true;
				break;
			}
		}

		return removed;
	}


	/**
	 * Add a flow response to the vector contained within the test.
	 *
	 * @param response    the response object to add to the test.
	 */

	public void addResponse(STFlowResponse response) {
		// The response must already have its member set; a null member throws NullPointerException
		// here.
		STPoolMember recipient = response.getMember();
		Integer key = new Integer(recipient.getUserID());

		Responded_Members.put(key, recipient);

		getFlowResponseVector().addElement(response);
	}


	/**
	 * Returns the id of the test.
	 */

	public int getFlowTestID() {
		return Flow_Test_ID;
	}


	/**
	 * Sets the id of the test.
	 *
	 * @param id   the id of the test.
	 */

	public void setFlowTestID(int id) {
		Flow_Test_ID = id;
	}


	/**
	 * Returns the number of bytes that this test will transmit.
	 */

	public int getByteCount() {
		return Byte_Count;
	}


	/**
	 * Sets the number of bytes to transmit in the test.
	 *
	 * @param count   the number of bytes to send in the test.
	 */

	public void setByteCount(int count) {
		Byte_Count = count;
	}


	/**
	 * Gets the vector containing the members to test.
	 */

	public Vector getResponders() {
		return Responders;
	}


	/**
	 * Sets the vector containing the members to test.
	 *
	 * @param responders   a vector of STPoolMembers.
	 */

	public void setResponders(Vector responders) {
		Responders = responders;
	}


	/**
	 * Analyzes the flow test against a reference speed, warning every member
	 * whose response was faster than it.
	 *
	 * @param refSpeed  the reference speed.
	 */

	public void analyze(int refSpeed) {
		STPoolMember poolMember;
		STFlowResponse testResponse;
		Vector flowResponseVector = null;

		// A negative reference speed or an empty responder list disables this check entirely.
		if (Responders.size() <= 0 || refSpeed < 0) {
			return;
		}

		// Iterates over a copy so that responses added during analysis do not affect the loop.
		flowResponseVector = (Vector)getFlowResponseVector().clone();

		Diagnostics2.notifyOutput(10, "SLOW POOL flow test[" + getFlowTestID() + "] -------------------------");

		for (int i=0; i<flowResponseVector.size(); i++) {
			testResponse = (STFlowResponse)flowResponseVector.elementAt(i);
			poolMember = testResponse.getMember();

			if (testResponse.getTimeDifference() < refSpeed) {
				poolMember.warnFasterThanPeers();

				Diagnostics2.notifyOutput(10, "user[" + testResponse.getSenderID() + "] time[" + testResponse.getTimeDifference() + "] reference_speed[" + refSpeed + "] FAST!");
			}
		}

		Diagnostics2.notifyOutput(10, "--------------------------------------------");
	}


	/**
	 * Analyzes a flow test's results.
	 */

	public void analyze() {
		STPoolMember poolMember;
		Vector flowResponseVector = null;
		int maxAdjacentDifference;
		int maxAdjacentRatio;
		int ratio;

		// At least two responders are needed before responses can be compared with each other.
		if (Responders.size() <= 1) {
			return;
		}

		flowResponseVector = (Vector)getFlowResponseVector().clone();

		STSort sorter = new STSort();
		sorter.setSortingVector(flowResponseVector);
		// Because compareTo sorts larger differences first, the first element is the slowest
		// response and the last is the fastest.
		sorter.sort();

		// Compare the response times at both ends of the sorted list.
		maxAdjacentRatio = getFlowControlParameters().getMaxAdjacentRatio();
		// This throws NoSuchElementException if no responses have arrived, even when there are
		// enough responders.
		int firstTime = (int)((STFlowResponse)flowResponseVector.firstElement()).getTimeDifference();
		int lastTime  = (int)((STFlowResponse)flowResponseVector.lastElement()).getTimeDifference();

		// Catch divide by zero case.
		if (lastTime <= 0) {
			lastTime = 1;
		}

		// This is integer division, for example 950/300 = 3, so the ratio is truncated before it
		// is compared with the maximum.
		ratio = firstTime / lastTime;

		if (ratio > maxAdjacentRatio) {
			int gap = 0;
			int index = 0;
			STFlowResponse response1 = null;
			STFlowResponse response2 = null;

 			maxAdjacentDifference = getFlowControlParameters().getMaxAdjacentDifference();

			Diagnostics2.notifyOutput(10, "FAST POOL flow test[" + getFlowTestID() + "] -------------------------");

			// Determine the size of the gap.
			response1 = (STFlowResponse)flowResponseVector.elementAt(0);

			// Finds the largest gap between adjacent responses in sorted order and stops early
			// once it reaches the threshold, so index marks the first gap that is large enough.
			for (int i=0; i<flowResponseVector.size()-1; i++) {
				response2 = (STFlowResponse)flowResponseVector.elementAt(i+1);

				int temp = Math.abs(response1.compareTo(response2));

				if (temp > gap ) {
					gap = temp;
					index = i;
				}

				if (gap >= maxAdjacentDifference ) {
					break;
				}

				response1 = response2;
			}

			// Warn users if the gap is big enough...
			if (gap >= maxAdjacentDifference) {
				// Warns every member on the slow side of the gap, from position 0 through index
				// inclusive, which is the slower cluster.
				for (int i=0; i<=index; i++) {
					response1 = (STFlowResponse)flowResponseVector.elementAt(i);
					poolMember = response1.getMember();
					poolMember.warnSlowerThanPeers();
				}
			}

			Diagnostics2.notifyOutput(10, "FlowTest analysis: WARNINGS ISSUED");
			Diagnostics2.notifyOutput(10, "FlowTest analysis: gap = " + gap);
		}
		else {
			Diagnostics2.notifyOutput(10, "FAST POOL flow test[" + getFlowTestID() + "] -------------------------");
			Diagnostics2.notifyOutput(10, "FlowTest analysis: NO WARNINGS ISSUED");
			Diagnostics2.notifyOutput(10, "FlowTest analysis: ratio = " + ratio);
		}
	}


	/**
	 * Determines if a test is complete, that is, has it received
	 * a response from all the members originally in the pool.
	 */

	public boolean isComplete() {

		// Uses >=, which covers responses from members later removed; duplicate responses can also
		// make a test count as complete too early.
		if (getFlowResponseVector().size() >= Responders.size()) {
			return true;
		}

		return false;
	}


	/**
	 * Returns an enumeration of responders who haven't responded in the test yet.
	 */

	public Enumeration getRemainingResponders() {
		STPoolMember tempMember = null;
		Vector temp = new Vector();
		Enumeration enumeration = Responders.elements();
		Integer key = null;

		while (enumeration.hasMoreElements()) {
			tempMember = (STPoolMember)enumeration.nextElement();

			key = new Integer(tempMember.getUserID());

			if (!Responded_Members.containsKey(key)) {
				temp.addElement(tempMember);
			}
		}

		// Returns a snapshot, so later responses do not change an enumeration that has already
		// been returned.
		return temp.elements();
	}


	/**
	 * Gets the flow test creation time
	 */

	public long getFlowTestCreationTime() {
		return Flow_Test_Creation_Time;
	}


	/**
	 * Sets the flow test creation time.
	 *
	 * @param creationTime  the time in milliseconds, normally gotten from System.currentTimeMillis().
	 */

	public void setFlowTestCreationTime(long creationTime) {
		Flow_Test_Creation_Time = creationTime;
	}


	/**
	 * Returns the flow control params for this test.
	 *
	 * @return Returns the flow control parames for the test.
	 */

	public STFlowControlParameters getFlowControlParameters() {
		return Flow_Control_Parameters;
	}


	/**
	 * Sets the flow control parameters to use for the test.
	 *
	 * @param controlParameters   the flow control paramters to use.
	 */

	public void setFlowControlParameters(STFlowControlParameters controlParameters) {
		Flow_Control_Parameters = controlParameters;
	}


	/**
	 * Gets the responses that the test has received thus far.
	 */

	public Vector getFlowResponseVector() {
		if (Flow_Response_Vector == null) {
			Flow_Response_Vector = new Vector();
		}

		return Flow_Response_Vector;
	}


	/**
	 * Generates a static unique flow test id.
	 */

	static public synchronized int generateFlowTestID() {
		int temp = Static_Flow_ID++;

		return temp;
	}
}
