package com.pelrara.sametime.io;

import com.pelrara.sametime.diagnostics.STDiagnostics;

/**
 * Maps wire type names to classes and back; by default a type is the fully qualified class name.
 */
public class STObjectFactory {

	private static STDiagnostics Diagnostics = null;
	private static STObjectFactory Default_Object_Factory = null;

	static {
		Diagnostics = STDiagnostics.createDiagnostics("ObjectFactory");
	}

	/**
		Returns the default object factory, creating it on first use.
	*/
	public static synchronized STObjectFactory getDefaultObjectFactory() {
		if (Default_Object_Factory == null) {
			Default_Object_Factory = new STObjectFactory();
		}
		return Default_Object_Factory;
	}

	/**
		Provide opportunity to override this method to create unknown objects.
		@return Class for type.
	*/
	protected Class getClassForType(String type) throws ClassNotFoundException {
		// Loads without initializing, and refuses classes that are not STSerializable.
		Class classType = Class.forName(type, false, STObjectFactory.class.getClassLoader());
		if (!STSerializable.class.isAssignableFrom(classType)) {
			throw new ClassNotFoundException("Type is not STSerializable: " + type);
		}
		return classType;
	}

	/**
		Provide opportunity to override this method for unknown classes.
		@return Type for the given class.
	*/
	protected String getTypeForClass(Class classType) {
		return classType.getName();
	}

	/**
		Returns the type name for a given object.
		Called to determine the type of an object to pass along the wire.
		Falls back to the default factory when this factory has no type for the class.
	*/
	public String getObjectType(Object object) {
		String type = getTypeForClass(object.getClass());
		// Only a subclass can return null here; the default factory always returns the class name.
		if (type == null && (getDefaultObjectFactory() != this)) {
			type = getDefaultObjectFactory().getTypeForClass(object.getClass());
		}
		return type;
	}

	/**
		Creates a new instance of the class for the given type.
		Falls back to the default factory when this factory has no class for the type.
		@return the new object, or null if it could not be created.
	*/
	public Object createObject(String type) {
		Object object = null;
		try {
			Class objectClass = getClassForType(type);
			if (objectClass == null && (getDefaultObjectFactory() != this)) {
				objectClass = getDefaultObjectFactory().getClassForType(type);
			}
			// Needs a public no-argument constructor; any failure here, including a null class, is
			// logged and null is returned.
			object = objectClass.newInstance();
		} catch (Exception e) {
			Diagnostics.exceptionOutput("createMessage:\tUnknown object type: "+type, e);
		}
		return object;
	}

}
