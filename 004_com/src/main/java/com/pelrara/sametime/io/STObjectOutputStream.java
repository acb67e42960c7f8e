package com.pelrara.sametime.io;

import java.io.IOException;

public class STObjectOutputStream extends STDataOutputStream {

	private STObjectFactory Object_Factory = null;


/**
 	This constructor opens an object output stream.
	This will only write objects which are STSerializable.
 	@param object_factory object factory for naming the types of the objects written out.
 {@link STObjectInputStream}
 {@link STSerializable}
 */

public STObjectOutputStream(STObjectFactory object_factory) {
		super();
		// A null factory means the shared default factory, matching STObjectInputStream.
		if (object_factory == null) {
			this.Object_Factory = STObjectFactory.getDefaultObjectFactory();
		} else {
			Object_Factory = object_factory;
		}
}

/**
 	This method writes the object's type, then the object itself.
 	@param object object to write to the stream.
 {@link STObjectInputStream}
 {@link STObjectOutputStream}
 */
public void writeObject(STSerializable object) throws IOException {
		writeUTF(Object_Factory.getObjectType(object));
		// Fields must be written in the order the object's readObject reads them.
		object.writeObject(this);
}
}
