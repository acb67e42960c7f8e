/*
 * Serves call, user and call-rate counters and per-conference data as MBean operations, all read
 * through one shared MonitorAPI instance. Each numeric getter passes a single key to a typed
 * helper. The helper sends that key as a one-element list to getAcrossConferenceRequestedData,
 * then converts the returned map to int, long or double through MonitorUtils. The three String
 * methods turn a map whose values are collections into a JSON object of arrays, or write one
 * placeholder entry when MonitorUtils.isValidMap rejects the map. Checked monitoring exceptions
 * are rethrown as unchecked ones, so callers only see runtime exceptions.
 */
package com.pelrara.sametime.telephony.sipfocus;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.telephony.conferencing.ConferenceException;
import com.pelrara.sametime.monitoring.core.ConferenceMonitorManager;
import com.pelrara.sametime.monitoring.core.InvalidInputException;
import com.pelrara.sametime.monitoring.core.MonitorAPI;
import com.pelrara.sametime.monitoring.core.MonitorUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * <p>
 * This class provides the implementation for the SIP Focus Monitoring APIs.
 * </p>
 * 
 */
public class MonitorMBeanImpl implements MonitorMBean {

  /**
   * Used as the source class in every entering, exiting and throwing log record below.
   */
  private static final String CNAME = MonitorMBeanImpl.class.getName();

  private final Logger logger = Logger.getLogger(CNAME);
  
  /**
   * Static, so every instance of this class shares the same MonitorAPI, and each lookup in this
   * class goes through it.
   */
  private static MonitorAPI monitorAPI = ConferenceMonitorManager.SINGLETON;

    public MonitorMBeanImpl() {
      logger.fine("Inside MonitorMBeanImpl from ejbCreate!");
	}

	/**
	 * Returns a constant and never consults monitorAPI, so it reports true even when the data
	 * calls fail.
	 */
	public boolean getSipAvailability() {
		return true;
	}
  
	/**
	 * MonitorServlet casts an attribute named countOfAllActiveCalls to Integer, so the int return
	 * type of the Calls getters matters for that page.
	 */
	public int getCountOfAllActiveCalls(){
		 return getIntResult("AllActiveCalls");
	}
	
	public int getCountOfP2PActiveCalls(){
		 return getIntResult("P2PActiveCalls");
	}
	
	public int getCountOfPSActiveCalls(){
		 return getIntResult("PSActiveCalls");
	}
	
	public int getCountOfMCUActiveCalls(){
		 return getIntResult("MCUActiveCalls");
	}
	
	/**
	 * MonitorServlet casts the Users attributes to Long, which matches the long return type used
	 * here.
	 */
	public long getCountOfAllActiveUsers(){
		 return getLongResult("AllActiveUsers");
	}
	
	public long getCountOfP2PActiveUsers(){
		 return getLongResult("P2PActiveUsers");
	}
	
	public long getCountOfPSActiveUsers(){
		 return getLongResult("PSActiveUsers");
	}
	
	public long getCountOfMCUActiveUsers(){
		 return getLongResult("MCUActiveUsers");
	}
	
	/**
	 * MonitorServlet casts the CallsStarted attributes to Double and labels them per minute.
	 */
	public double getCountOfAllCallsStarted(){
		 return getDoubleResult("AllCallsStarted");
	}
	
	public double getCountOfP2PCallsStarted(){
		 return getDoubleResult("P2PCallsStarted");
	}
	
	public double getCountOfPSCallsStarted(){
		 return getDoubleResult("PSCallsStarted");
	}
	
	public double getCountOfMCUCallsStarted(){
		 return getDoubleResult("MCUCallsStarted");
	}
	  
	  /**
	   * Wraps arg in a one-element list, asks for the across-conference data and converts the map
	   * with MonitorUtils.MapToInt. InvalidInputException becomes IllegalArgumentException and
	   * ConferenceException becomes RuntimeException, both keeping the cause. The 0 start value is
	   * never returned on failure, because each catch rethrows.
	   */
	  private int getIntResult(String arg) {
		  logger.entering(CNAME, "getIntResult(arg)", "arg : " + arg);
		  int result = 0;

		  try {
			  result = MonitorUtils.MapToInt(monitorAPI.getAcrossConferenceRequestedData(MonitorUtils
					  .toList(arg)));
		  } catch (InvalidInputException invalidInputException) {
			  logger.throwing(CNAME, "getIntResult(arg)", invalidInputException);
			  throw new IllegalArgumentException(invalidInputException.getMessage(),
					  invalidInputException);
		  } catch (ConferenceException conferenceException) {
			  logger.throwing(CNAME, "getIntResult(arg)", conferenceException);
			  throw new RuntimeException(conferenceException.getMessage(), conferenceException);
		  }
		  logger.exiting(CNAME, "getIntResult(arg)", "Result : " + result );
			
		  return result;
	  }
	  
	  /**
	   * Follows the same request, convert and rethrow steps as getIntResult, but converts with
	   * MapToLong.
	   */
	  private long getLongResult(String arg) {
		  logger.entering(CNAME, "getLongResult(arg)", "arg : " + arg);
		  long result = 0;

		  try {
			  result = MonitorUtils.MapToLong(monitorAPI.getAcrossConferenceRequestedData(MonitorUtils
					  .toList(arg)));
		  } catch (InvalidInputException invalidInputException) {
			  logger.throwing(CNAME, "getLongResult(arg)", invalidInputException);
			  throw new IllegalArgumentException(invalidInputException.getMessage(),
					  invalidInputException);
		  } catch (ConferenceException conferenceException) {
			  logger.throwing(CNAME, "getLongResult(arg)", conferenceException);
			  throw new RuntimeException(conferenceException.getMessage(), conferenceException);
		  }
		  logger.exiting(CNAME, "getLongResult(arg)", "Result : " + result );

		  return result;
	  }

	  /**
	   * Follows the same steps again, converting with MapToDouble; only the result type differs
	   * from the two helpers above.
	   */
	  private double getDoubleResult(String arg) {
		  logger.entering(CNAME, "getDoubleResult(arg)", "arg : " + arg);
		  double result = 0.0;

		  try {
			  result = MonitorUtils.MapToDouble(monitorAPI.getAcrossConferenceRequestedData(MonitorUtils
					  .toList(arg)));
		  } catch (InvalidInputException invalidInputException) {
			  logger.throwing(CNAME, "getDoubleResult(arg)", invalidInputException);
			  throw new IllegalArgumentException(invalidInputException.getMessage(),
					  invalidInputException);
		  } catch (ConferenceException conferenceException) {
			  logger.throwing(CNAME, "getDoubleResult(arg)", conferenceException);
			  throw new RuntimeException(conferenceException.getMessage(), conferenceException);
		  }
		  logger.exiting(CNAME, "getDoubleResult(arg)", "Result : " + result );
		  
		  return result;
	  }
	
	public String getConferenceValues(String strConferenceId, String[] Args){
		// Arrays.asList runs before the try, so a null Args throws NullPointerException without
		// the throwing log record.
		logger.entering(CNAME, "getConferenceValues(conferenceId,args[])", Arrays.asList(Args).toArray());
		
		String sJSON = "";
		JSONObject oJSON = new JSONObject();
		
		try{
			// Invoke the actual MonitorAPI to retrieve the data.
			List<String> lRequestedData = MonitorUtils.toList(Args);
			Map requestedData = monitorAPI.getPerConferenceRequestedData(strConferenceId,lRequestedData);
			if (MonitorUtils.isValidMap(requestedData)) {
				for (Iterator iter = requestedData.entrySet().iterator(); iter.hasNext();) {
					//for each Map Entry create a JSON Array
					Map.Entry mapEntry = (Map.Entry) iter.next();
					JSONArray attribValuesJSON = new JSONArray();
					// Each map value must be a Collection; any other value throws
					// ClassCastException, which the catch below turns into a RuntimeException.
					attribValuesJSON.addAll((Collection) mapEntry.getValue());
					oJSON.put(mapEntry.getKey(), attribValuesJSON);
				}
			} else {
				// For conference id 42 this yields {"Result for Requested Values for Conference Id
				// = 42 : ":""}, a single key holding an empty string.
				oJSON.put("Result for Requested Values for Conference Id = "
						+ strConferenceId + " : ", "");
			}
			sJSON = oJSON.serialize();
		}catch (Exception e) {
			logger.throwing(CNAME, "getConferenceValues(conferenceId,args[])", e);
			// Only the message is carried over here, not the cause exception.
			throw new RuntimeException(e.getMessage());
		}

		logger.exiting(CNAME, "getConferenceValues(conferenceId,args[])", sJSON);
		return sJSON;
}

	
	/**
	 * Fetches the whole id map in one call and serialises each entry as a key mapped to a JSON
	 * array of its collection values.
	 */
	public String getConferenceIdList(){
		logger.entering(CNAME, "getConferenceIdList", "Populating Conference Id List...");
		String sJSON = "";
		JSONObject oJSON = new JSONObject();
		
		try {
			Map conferenceIdList = monitorAPI.getConferenceIdList();
			if (MonitorUtils.isValidMap(conferenceIdList)) {
				for (Iterator iter = conferenceIdList.entrySet().iterator(); iter.hasNext();) {
					//for each Map Entry create a JSON Array
					Map.Entry mapEntry = (Map.Entry) iter.next();
					JSONArray attribValuesJSON = new JSONArray();
					attribValuesJSON.addAll((Collection) mapEntry.getValue());
					oJSON.put(mapEntry.getKey(), attribValuesJSON);
				}
			} else {
				// Returns {"ConferenceId List":""} when there is no valid map, never an empty
				// object.
				oJSON.put("ConferenceId List", "");
			}
			sJSON = oJSON.serialize();
		} catch (Exception e) {
			logger.throwing(CNAME, "getConferenceIdList", e);
			throw new RuntimeException(e.getMessage(), e);
		}

		logger.exiting(CNAME, "getConferenceIdList", sJSON );
		return sJSON;
	}
	
	/**
	 * Builds the same key-to-array JSON shape as getConferenceValues, but asks getConferenceData
	 * for every value of one conference.
	 */
	public String getAllConferenceValues(String conferenceId){
		logger.entering(CNAME, "getAllConferenceValues(conferenceId)");
		String sJSON = "";
		JSONObject oJSON = new JSONObject();
		
		try {
			Map conferenceIdData = monitorAPI.getConferenceData(conferenceId);

			if (MonitorUtils.isValidMap(conferenceIdData)) {
				for (Iterator iter = conferenceIdData.entrySet().iterator(); iter.hasNext();) {
					//for each Map Entry create a JSON Array
					Map.Entry mapEntry = (Map.Entry) iter.next();
					JSONArray attribValuesJSON = new JSONArray();
					attribValuesJSON.addAll((Collection) mapEntry.getValue());
					oJSON.put(mapEntry.getKey(), attribValuesJSON);
				}
			} else {
				// For conference id 7 the placeholder key reads "Result for Conference Id = 7 : "
				// with an empty string value.
				oJSON.put("Result for Conference Id = " + conferenceId + " : ", "");
			}

			sJSON = oJSON.serialize();
		} catch (Exception e) {
			logger.throwing(CNAME, "getAllConferenceValues(conferenceId)", e);
			throw new RuntimeException(e.getMessage());
		}

		logger.exiting(CNAME, "getAllConferenceValues(conferenceId)", sJSON);
		return sJSON;
	}

}
