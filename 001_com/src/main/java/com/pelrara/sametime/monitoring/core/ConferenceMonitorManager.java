/*
 * Implements MonitorAPI as one shared instance: calls that take input are checked here before they
 * reach the data layer. Loading the class fills PerSet and AcrossSet by reflection from the
 * constants in MonitorConstants.PerConstants and AcrossConstants. Those sets decide which
 * requested parameter names are accepted. Across-conference calls go to the shared
 * AllConferenceData.SINGLETON, while per-conference calls build a new ConferenceMonitorData each
 * time. A null or empty id or list, or an unknown name, raises InvalidInputException before any
 * data is fetched.
 */
package com.pelrara.sametime.monitoring.core;

import com.ibm.telephony.conferencing.ConferenceException;
import com.pelrara.sametime.telephony.sipfocus.AllConferenceData;
import com.pelrara.sametime.telephony.sipfocus.ConferenceMonitorData;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

//Singleton API Class
//This Class implements MonitorAPI and other classes Use this class
//to get the Conference Details 
//
public final class ConferenceMonitorManager implements MonitorAPI{

	/**
	 * These are message prefixes; the bad id or list is appended with no separator, so an empty id
	 * gives exactly "Conference id is incorrect".
	 */
	private static final String INVALID_CONF_ID = "Conference id is incorrect";
	private static final String INVALID_REQUESTED_PARAMS = "Invalid Parameters Requested";
	
    private static final String CNAME = ConferenceMonitorManager.class.getName();
    
	private static final Logger logger = Logger.getLogger(CNAME);
	
	/**
	 * This is created during class initialization, before the static block runs. The constructor
	 * only assigns allConferenceData, so it needs nothing from the sets.
	 */
	public static final ConferenceMonitorManager SINGLETON = new ConferenceMonitorManager();
	
      /**
       * These hold the accepted per-conference and across-conference names and are filled once by
       * the static block below. They must be declared above that block so they exist when it runs.
       */
      public static final Set<String> PerSet = new HashSet<String>();
      public static final Set<String> AcrossSet = new HashSet<String>();
	
	static {
		logger.entering(CNAME, "Constructor");
		
		// A reflection failure is rethrown as IllegalStateException with the original cause.
		// Because it is thrown from a static initializer, it surfaces as
		// ExceptionInInitializerError and the class cannot be used.
		try{
			buildValidSetOfParams();
		} catch (IllegalArgumentException e) {
			IllegalStateException e2 = new IllegalStateException(
					"Error building valid set of parameters");
			e2.initCause(e);
			logger.throwing(CNAME, "Constructor", e);
			throw e2;
		} catch (IllegalAccessException e) {
			IllegalStateException e2 = new IllegalStateException(
					"Error building valid set of parameters");
			e2.initCause(e);
			logger.throwing(CNAME, "Constructor", e);
			throw e2;
		}
		
		
		logger.exiting(CNAME, "Constructor","ValidSetOfParams BUILT");

	}
     
      /**
       * Reads the declared fields of the two nested constant classes and adds the string form of
       * each value read to the matching set.
       */
      private static void buildValidSetOfParams() throws IllegalArgumentException, IllegalAccessException{
    	  
    	  logger.entering(CNAME, "buildValidSetOfParams");


	      // These Class objects serve only as the object argument to Field.get. For static fields
	      // that argument is ignored, so each call yields the constant's own value.
	      Class<?> PerClass = MonitorConstants.PerConstants.class.getClass();
	      Class<?> AcrossClass = MonitorConstants.AcrossConstants.class.getClass();
	      
	      Field[] PerConstants = MonitorConstants.PerConstants.class.getDeclaredFields();
	      Field[] AcrossConstants = MonitorConstants.AcrossConstants.class.getDeclaredFields();
	      
	      	      
	      logger.logp(Level.FINE, CNAME, "buildValidSetOfParams" ,"Filling PerSet...");
	      for (int i = 0; i < PerConstants.length -1; i++) {
	          PerConstants[i].setAccessible(true);
	          PerSet.add(PerConstants[i].get(PerClass).toString());
	      }
	      logger.logp(Level.FINE, CNAME, "buildValidSetOfParams" ,"PerSet Filled");
	      logger.logp(Level.FINE, CNAME, "buildValidSetOfParams" ,"PerSet Elements : " + PerSet.toString());
	     

	      logger.logp(Level.FINE, CNAME, "buildValidSetOfParams" ,"Filling AcrossSet...");
	      for (int i = 0; i < AcrossConstants.length -1; i++) {
	          AcrossConstants[i].setAccessible(true);    	  
	          AcrossSet.add(AcrossConstants[i].get(AcrossClass).toString());
	      }
	      logger.logp(Level.FINE, CNAME, "buildValidSetOfParams" ,"AcrossSet Filled");
	      logger.logp(Level.FINE, CNAME, "buildValidSetOfParams" ,"AcrossSet Elements : " + AcrossSet.toString());

	      logger.exiting(CNAME, "buildValidSetOfParams","PerSet and AcrossSet Filled");
	      return;
	      
      }      
      
      /**
       * Across-conference reads use this shared instance, assigned when SINGLETON is constructed.
       */
      AllConferenceData allConferenceData = AllConferenceData.SINGLETON;

	private ConferenceMonitorManager(){}
	
	/**
	 * Each call makes a new ConferenceMonitorData, so this manager holds nothing from one
	 * per-conference request for the next.
	 */
	private ConferenceMonitorData getConferenceMonitorDataInstance(){
		return new ConferenceMonitorData();
	}
	
	//----------------------------------------------------------------------//
	//APIs
	
	//Returns the map of conferenceId's
	@Override
	public Map<String, List<String>>getConferenceIdList() 
			throws ConferenceException {		
		return allConferenceData.getConferenceIdList();
	}

	//Across Conference APIs	
	
	//Returns Across Conference Data
	@Override
	public Map<String, List<String>> getAcrossConferenceData() {
		return allConferenceData.getAcrossConferenceData();
	}
	
	//Per Conference APIs
	
	//Returns Conference Data of a Conference with given Conference id. 
	@Override
	public Map<String, List<String>> getConferenceData(String conferenceId)
			throws ConferenceException, InvalidInputException {
		logger.entering(CNAME, "getConferenceData(conferenceId)");
		// This only checks that the id is non-null and non-empty; whether a conference with that
		// id exists is not checked here.
		handleInvalidInput(conferenceId);

		logger.exiting(CNAME, "getConferenceData(conferenceId)", "Input validated. " + conferenceId + " is a Valid conference id.");		
		return getConferenceMonitorDataInstance().getConferenceData(conferenceId);
		
	}
	
	/* Returns the Requested Across Conference Data 
	 *  <requestedValues> : List of Requested parameters.
	*/	
	@Override
	public Map<String, List<String>> getAcrossConferenceRequestedData(List<String> 
	requestedValues) throws ConferenceException, InvalidInputException {
		logger.entering(CNAME, "getConferenceRequestedData(requestedValues)");
		
		// The null/empty check must come first, because handleRequestedParamsValidity calls
		// toString and containsAll on the list and would fail on null.
		handleInvalidInput(requestedValues);
		handleRequestedParamsValidity(AcrossSet, requestedValues);
		
		logger.exiting(CNAME, "getConferenceRequestedData(requestedValues)", "Input validated. Valid parameters requested.");
		
		return allConferenceData.getRequestedValues(requestedValues);
			
	}
	
	/* Returns the Requested Per Conference Data 
	 * <conferenceId> : Id of the conference 
	 * <requestedValues> : List of Requested parameters.
	*/		
	@Override
	public Map<String, List<String>> getPerConferenceRequestedData(String conferenceId,
			List<String> requestedValues) throws ConferenceException, InvalidInputException {
		logger.entering(CNAME, "getRequestedValues(conferenceId, requestedValues)");
		
		handleInvalidInput(conferenceId);
		handleInvalidInput(requestedValues);
		// Names are checked against PerSet only, so across-conference names such as AllActiveCalls
		// are rejected on this path.
		handleRequestedParamsValidity(PerSet,requestedValues);
		
		logger.exiting(CNAME, "getRequestedValues(conferenceId, requestedValues)", "Input validated. " + conferenceId + " is a Valid conference id. Valid parameters requested.");		

		return getConferenceMonitorDataInstance().getRequestedValues(conferenceId, requestedValues);
	}
	
	//----------------------------------------------------------------------//
	
	//Check superset of Requested parameters validity	
	private void handleRequestedParamsValidity(Set<String> Set, List<String> requestedValues) throws InvalidInputException {
		String printVal = "Set : " + Set.toString() + " requestedValues : "  + requestedValues.toString(); 

		logger.entering(CNAME, "handleRequestedParamsValidity", printVal);		
		
		// Example: with Set {Title, StartTime} and requested [Title, Foo], containsAll is false.
		// removeAll then strips Title from the caller's own list, leaving [Foo], and the message
		// becomes "Invalid Parameters Requested[Foo]". The list is changed in place only on this
		// failing path.
		if(!Set.containsAll(requestedValues)){
			
			requestedValues.removeAll(Set);
			
			logger.logp(Level.FINE, CNAME, "handleRequestedParamsValidity",INVALID_REQUESTED_PARAMS + requestedValues.toString());
			throw new InvalidInputException(INVALID_REQUESTED_PARAMS + requestedValues.toString());
			
		}
		logger.exiting(CNAME, "handleRequestedParamsValidity", "Requested Parameters are Valid");		

		return;
	}

	 //Input Validation Function for Requested Parameter List
	private void handleInvalidInput(List<String> requestedValues) throws InvalidInputException {
		// Serves both the per and across lists; a null list makes the message end in "null".
		if(isInvalidInput(requestedValues)){
			logger.exiting(CNAME, "handleInvalidInput", INVALID_REQUESTED_PARAMS + requestedValues);		
			throw new InvalidInputException(INVALID_REQUESTED_PARAMS + requestedValues);
		}
		
		return;
	}

	 //Input Validation Function for Conference Id
	private void handleInvalidInput(String conferenceId) throws InvalidInputException{
		if(isInvalidInput(conferenceId)){
			logger.exiting(CNAME, "handleInvalidInput", INVALID_CONF_ID + conferenceId);		
			throw new InvalidInputException(INVALID_CONF_ID + conferenceId);
		}
		return;
	}
	
	/**
	 * An id made only of spaces passes, since only null and length zero count as invalid.
	 */
	private boolean isInvalidInput(String conferenceId) {
		if(conferenceId == null || conferenceId.isEmpty()){			
			return true;
		}
		return false;
	}	
	
	private boolean isInvalidInput(List<String> requestedValues){
		if(requestedValues == null || requestedValues.isEmpty()){			
			return true;
		}
		return false;
	}
}
