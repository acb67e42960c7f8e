package com.ibm.commerce.collaboration.livehelp.st.wcsagent;

import com.ibm.commerce.collaboration.cc.st.common.CCUtil;
import com.ibm.commerce.collaboration.livehelp.st.diagnostics.STDiagnostics;
import com.pelrara.sametime.core.types.STExtendedAttribute;
import com.pelrara.sametime.util.STResourceBundle;

import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Class CCMonitorList
 * Holds the monitored attributes (labels, default values, display order)
 * and formats the attribute values shown in the visitor monitoring tables.
 */
public class CCMonitorList
{
  public static final String COPYRIGHT = "(c) Copyright International Business Machines Corporation 1996,2006";
  /** diagnostics debug trace support */
  private static final STDiagnostics DIAGNOSTICS = STDiagnostics.createDiagnostics("CCMonitorList");

  private static final long MIN_PER_HOUR = 60;
  private static final long SEC_PER_MIN = 60;

  // Attributes more like a class contain all display information of the attributes.  
  private Hashtable _htAttributeLables = new Hashtable();
  private Hashtable _htAttributeDefaultValue = new Hashtable();
  private Hashtable _htAttributeOrder = new Hashtable();
  private Vector _vAllShopperHeader = new Vector();
  private Vector _vLiveHeader = new Vector();
  private int _size = 0;
  private STResourceBundle resourceBundle = null;

  private int _siteCounterUnit = 30;
  private int _pageCounterUnit = 30;
  private int _waitCounterUnit = 30;

  private AgentManager _agent = null;

  // To create a Monitor list object.
  public CCMonitorList(AgentManager agent)
  {
    // Create a list with default monitored Attributes
    String sAttrDefault = null;

    _agent = agent;
    resourceBundle = _agent.getResourceBundle();

    // The blank status column is added first so that it takes position 0 and stays out of the live
    // header; the shopper ID column follows at position 1.
    addAttribute(  CCUtil.getKeyString(10),
                 "MonitoringVisitorsTableBlank",
                 sAttrDefault);

    addAttribute(  CCUtil.getKeyString(1),
                 "MonitoringVisitorsTableShopperID",
                 sAttrDefault);
    initMonitorList();
  }

  /**
   * To add a new attribute and its default value to the monitorlist.
    * @param attrKey
    * @param attrLabel
    * @param attrDefault
   */
  private void addAttribute(String attrKey, String attrLabel, String attrDefault) throws NumberFormatException
  {
    DIAGNOSTICS.traceOutput("add Attr:"+ attrKey + "||" + attrLabel + "||" + attrDefault);

    // The key must be numeric, or NumberFormatException propagates; reformatting it through
    // getKeyString makes lookups match whatever form getKeyString produces.
    int nTemp = Integer.parseInt(attrKey);
    String sTemp = CCUtil.getKeyString(nTemp);
    String sTemp2 = "";

    // Avoid double add.
    if (_htAttributeOrder.get(sTemp) == null)
    {
      // Only get the properties in resource file.
      sTemp2 = resourceBundle.getProperty(attrLabel, "VALUE NOT FOUND");
      _vAllShopperHeader.addElement(sTemp2);
      // The first attribute added (the blank status column from the constructor) goes only into
      // the all-shopper header; every later attribute goes into both header lists.
      if (_size > 0)
      {
        _vLiveHeader.addElement(sTemp2);
      }

      _htAttributeLables.put(sTemp, sTemp2);

      if (attrDefault == null)
      {
        _htAttributeDefaultValue.put(sTemp, "");
      }
      else
      {
        _htAttributeDefaultValue.put(sTemp, attrDefault);
      }

      // The order value is the count of attributes added before this one, so the first attribute
      // gets position 0, the second 1, and so on.
      _htAttributeOrder.put(sTemp,new StringBuffer(String.valueOf(_size)).toString());    // Indicated in which position of table show the attributes.

      _size ++;
    }
    return;

  }

  /**
   * To get the all headers for table 1 model use.
    * @return String[]
   */
  public String[] getAllShopperHeader()
  {
    String[] sTemp = new String[_vAllShopperHeader.size()];
    int nTemp = 0;


    for (nTemp = 0; nTemp < _vAllShopperHeader.size(); nTemp ++)
    {
      sTemp[nTemp] = (String)_vAllShopperHeader.elementAt(nTemp);
    }

    return sTemp;
  }

  /**
   * To get the complete string of one given attribute and its value.
    * @param nKey
    * @param attrValue
    * @return String
   */
  private String getAttrValue(int nKey, String attrValue)
  {
    String sTemp = attrValue;

    switch(nKey)
    {
      case 10:
                // The status codes map to bundle text; code "2" is shown as a literal "+", and any
                // other code is shown unchanged.
                if (attrValue.equals("0"))
                  sTemp = resourceBundle.getProperty("MonitoringStatusBlank","VALUE NOT FOUND");
                else if (attrValue.equals("4"))
                  sTemp = resourceBundle.getProperty("MonitoringStatusThinking","VALUE NOT FOUND");
                else if (attrValue.equals("1"))
                  sTemp = resourceBundle.getProperty("MonitoringStatusWaiting","VALUE NOT FOUND");
                else if (attrValue.equals("2"))
                  sTemp = "+";
                else if (attrValue.equals("3"))
                  sTemp = resourceBundle.getProperty("MonitoringStatusChatting","VALUE NOT FOUND");
                break;
        
      case 1:
                if (attrValue == null)
                  sTemp = "";
                else
                {
                  int pos = attrValue.indexOf("@");
                  // The text after the first "@" is kept; with no "@", indexOf gives -1 and the
                  // whole value is kept.
                  sTemp = attrValue.substring(pos+1,attrValue.length());    // Only display the secord part of Attr.
                }
                break;

      case 4:
                if (attrValue == null)
                  sTemp = "";
                else
                {
                  int pos = attrValue.indexOf("@");
                  // The text before the first "@" is kept; a value with no "@" makes
                  // substring(0,-1) throw StringIndexOutOfBoundsException.
                  sTemp = attrValue.substring(0,pos);    // Only display the first part of Attr.
                }
                break;

      case 3010:
                if ( attrValue == null ||    attrValue.trim().equals(""))
                  sTemp = "";
                else
                {
                  // the counter value needs to multiply by the counter unit
                  long  lSec = Long.parseLong(attrValue) * _siteCounterUnit;
                  sTemp = getTimeFmt(lSec);
                }
                break;

      case 3011:
                if ( attrValue == null ||    attrValue.trim().equals(""))
                  sTemp = "";
                else
                {
                  // the counter value needs to multiply by the counter unit
                  long  lSec = Long.parseLong(attrValue) * _pageCounterUnit;
                  sTemp = getTimeFmt(lSec);
                }
                break;

      case 3012:
                // A wait counter of "-1" is shown as blank, so it falls back to the default value.
                if ( attrValue == null ||    attrValue.trim().equals("-1") || attrValue.trim().equals(""))
                  sTemp =  "";
                else
                {
                  // the counter value needs to multiply by the counter unit
                  long  lSec = Long.parseLong(attrValue) * _waitCounterUnit;
                  sTemp = getTimeFmt(lSec);
                }
                break;

      case 3020:
                if (attrValue == null)
                  sTemp = "";
                else
                  sTemp = _agent.getQueueConfig().getQueueName(attrValue);    // Get the queue name from the configuration.  
                               break;

      case 6:
                // A value of "0" is treated as empty, so the default value is shown instead.
                if (attrValue == null || attrValue.trim().equalsIgnoreCase("0")==true)
                  sTemp = "";
                else
                  sTemp = attrValue;
                break;

      default: break;
    } // end of switch(nKey)

    // Any null or blank result falls back to the configured default for this key, and to "" when
    // none was registered.
    if (sTemp == null || sTemp.trim().equals(""))    // Return the default value
      sTemp = getDefaultValue(new StringBuffer(String.valueOf(nKey)).toString());

    return sTemp;
  }

  public String getAttrValue(STExtendedAttribute attr)
  {
    int nKey = attr.getKey();
    String attrValue = _agent.getString(attr.getValue());

    return getAttrValue(nKey,attrValue);

  }

  /**
   * To get the default value of one given attribute.
    * @param attrKey
    * @return String
   */
  private String getDefaultValue(String attrKey)
  {
    String sTemp = null;

    sTemp = (String) _htAttributeDefaultValue.get(attrKey);

    if (sTemp == null)
      return "";
    else
      return sTemp;
  }

  /**
   * To get the display order of one attribute.
    * @param attrKey
    * @return int
   */
  public int getDisplayOrder(String attrKey)
  {
    DIAGNOSTICS.traceOutput("getDisplayOrder()");

    String sTemp = null;

    // Only the lookup key is trimmed, and it must be in the same form as the keys getKeyString
    // produced in addAttribute; unknown keys return -1.
    sTemp = (String) _htAttributeOrder.get(attrKey.trim());

    if (sTemp == null || sTemp.equals(""))
      return -1;
    else
      return Integer.parseInt(sTemp);
  }

  public String getLable(String attrKey)
  {
    String sTemp = null;

    sTemp = (String) _htAttributeLables.get(attrKey);

    if (sTemp == null || sTemp.equals(""))
      return "";
    else
      return sTemp;
  }

  /**
   * To get the headers for table 2 model use.
    * @return String[]
   */
  public String[] getLiveHeader()
  {
    String[] sTemp = new String[_vLiveHeader.size()];
    int nTemp = 0;

    for (nTemp = 0; nTemp < _vLiveHeader.size(); nTemp ++)
    {
      sTemp[nTemp] = (String)(_vLiveHeader.elementAt(nTemp));
    }

    return sTemp;
  }

  /**
   * To get the formated time string by given time(second).
    * @param totalSecond
    * @return String
   */
  private String getTimeFmt(long totalSecond)
  {
    return _agent.getFormatedTimer(totalSecond);
  }

  /**
   * To initialize the monitor list from the agent's monitoring configuration.
   */
  private void initMonitorList()
  {
    // A null or empty configuration leaves only the two built-in columns, with all counter units
    // at 30.
    String sCfg = _agent.getMonitoringConfiguration();
    if ( sCfg == null || sCfg.equals(""))
      return;

    Document doc = _agent.getCCXMLCenter().getXMLDocumentFromString( sCfg);
    if (doc != null)
    {
      // Get list of Attr elements
      NodeList nlList = doc.getElementsByTagName("MONITORING_LIST");
      if (nlList != null)
      {
        for (int idx = 0; idx < nlList.getLength(); idx++)
        {
          Node ndList = nlList.item(idx);

          // Only direct ATTR children of each MONITORING_LIST are read, in document order, and
          // that order sets their display positions after the two built-in columns.
          for (Node ndAttr = ndList.getFirstChild(); ndAttr != null; ndAttr = ndAttr.getNextSibling())
          {
            if (ndAttr.getNodeName().equals("ATTR"))
            {
              String sId = null;
              String sLabel = null;
              String sUnit = null;
              String sDefault = null;
              // Get the attributes
              NamedNodeMap nnm = ndAttr.getAttributes();
              if (nnm != null )
              {
                Node ndLId = nnm.getNamedItem("ID");
                Node ndLLabel = nnm.getNamedItem("LABEL");
                Node ndLUnit = nnm.getNamedItem("UNIT");
                Node ndLDefault = nnm.getNamedItem("DEFAULT_VALUE");

                if (ndLId != null)
                  sId =  CCUtil.decode(ndLId.getNodeValue());

                if (ndLLabel != null)
                  sLabel = CCUtil.decode(ndLLabel.getNodeValue());

                if (ndLUnit != null)
                  sUnit = CCUtil.decode(ndLUnit.getNodeValue());

                if (ndLDefault != null)
                  sDefault = CCUtil.decode(ndLDefault.getNodeValue());

                if (sId != null)
                {
                  // The attribute is added before its unit is parsed, so a bad UNIT value still
                  // leaves the column registered.
                  addAttribute(sId,sLabel,sDefault);
                  // Counter units are read only for the site, page and wait counter IDs. For these
                  // IDs a missing UNIT keeps the default unit, and a non-numeric one throws
                  // NumberFormatException.
                  if (sUnit != null)
                  if (sId.equals(CCUtil.getKeyString(3011)))
                  {
                    _pageCounterUnit = Integer.parseInt(sUnit.trim());
                    DIAGNOSTICS.traceOutput(new StringBuffer("Page counter unit:").append(_pageCounterUnit).toString());
                  }
                  else if (sId.equals(CCUtil.getKeyString(3010)))
                  {
                    _siteCounterUnit = Integer.parseInt(sUnit.trim());
                    DIAGNOSTICS.traceOutput(new StringBuffer("Site counter unit:").append(_siteCounterUnit).toString());
                  }
                  else if (sId.equals(CCUtil.getKeyString(3012)))
                  {
                    _waitCounterUnit = Integer.parseInt(sUnit.trim());
                    DIAGNOSTICS.traceOutput(new StringBuffer("Wait counter unit:").append(_waitCounterUnit).toString());
                  }
                } // end of sID
              } // end of nnm!null
            } // end if (ndAttr.getNodeName().equals("ATTR"))
          } // end of for (Node ndAttr = ndList.getFirstChild(); ndAttr != null; ndAttr = ndAttr.getNextSibling())
        } // end of for (int idx = 0; idx <
      } // end of (nlList != null)
    } // end of (doc != null)
  } // end of initMonitorList()

} // end of class
