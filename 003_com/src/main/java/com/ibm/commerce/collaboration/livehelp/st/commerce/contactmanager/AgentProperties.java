/*
 * Property key names that AgentImpl.login reads to find its session and to create and enter its
 * place, plus the key under which agent events carry the customer's member id.
 */
package com.ibm.commerce.collaboration.livehelp.st.commerce.contactmanager;

public interface AgentProperties
{
    /**
     * Each key below must be present in the properties passed to login.
     */
    public static final String AGENT_SESSION =
        new String( "AgentSession" );
    public static final String AGENT_PLACE_NAME =
        new String( "AgentPlaceName" );
    public static final String AGENT_PLACE_DISPLAY_NAME =
        new String( "AgentPlaceDisplayName" );
    public static final String AGENT_PLACE_ENC_LEVEL =
        new String( "AgentPlaceEncLevel" );
    public static final String AGENT_PLACE_TYPE =
        new String( "AgentPlaceType" );
    public static final String AGENT_PLACE_PASSWORD =
        new String( "AgentPlacePassword" );
    public static final String AGENT_PLACE_CREATION_MODE =
        new String( "AgentPlaceCreationMode" );
    public static final String AGENT_PLACE_TO_STAGE =
        new String( "AgentPlaceToStage" );

    public static final String CUSTOMER_ID =
        new String( "CustomerID" );
}
