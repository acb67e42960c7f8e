/*
 * Holds what a service manager works from: an object manager for registering service
 * configurations, the root properties, and an optional shared manager. Tag and attribute names for
 * config, property, service set and service elements are defined here. The constructors only store
 * the three references, leaving the configuration and service tables, the service list and the set
 * name null.
 */
package com.pelrara.sametime.gdk.services;

import com.pelrara.sametime.diagnostics.STDiagnostics;
import com.pelrara.sametime.util.STObjectManager;
import com.pelrara.sametime.util.STProperties;
import com.pelrara.sametime.util.STResourceBundle;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

public class STServiceManager {

	/**
	 * Created once per manager under the name "STServiceManager", so its output can be told apart
	 * from other components.
	 */
	private STDiagnostics diagnostics = STDiagnostics.createDiagnostics("STServiceManager");

	// Tag element definitions
	private static final String CONFIG_ELEMENT = new String("config");

	private static final String PROPERTY_ELEMENT = new String("property");

	@SuppressWarnings("unused")
    private static final String SERVICE_SET_ELEMENT = new String("serviceset");

	private static final String SERVICE_ELEMENT = new String("service");

	// Attribute Definitions

	private static final String NAME_ATTRIBUTE = new String("name");

	private Hashtable configTable = null;

	private Hashtable serviceTable = null;

	private Vector serviceList = null;

	private STProperties parameters = null;

	private STObjectManager objectManager = null;

	@SuppressWarnings("unused")
    private STResourceBundle defaultBundle = null;

	@SuppressWarnings("unused")
    private STServiceManager sharedServices = null;

	private String serviceSetName = null;

	private Map usedStrings = new HashMap();

	/**
	 * Constructor
	 * @param objectMgr STObjectManager for registering service configurations.
	 * @param parameters Root Properties.
	 */
	public STServiceManager(STObjectManager objectMgr, STProperties parameters) {
		// Delegates with a null shared manager, which the three-argument constructor accepts.
		this(objectMgr, parameters, null);
	}

	/**
	 * @param objectMgr STObjectManager for registering service configurations.
	 * @param parameters Root Properties.
	 * @param sharedServices Shared service manager, may be null.
	 */
	public STServiceManager(STObjectManager objectMgr, STProperties parameters, STServiceManager sharedServices) {
		this.parameters = parameters;
		objectManager = objectMgr;
		// Only the references are stored, so the caller keeps ownership of these objects.
		this.sharedServices = sharedServices;
	}

}
