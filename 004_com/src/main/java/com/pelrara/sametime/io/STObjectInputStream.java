package com.pelrara.sametime.io;

import java.io.IOException;
import java.io.InputStream;

public class STObjectInputStream extends STDataInputStream {

	private STObjectFactory Object_Factory = null;


/**
 	Construct an input stream from the given input stream
 	@param input_stream an input stream opened to the data input.
 */

public STObjectInputStream(InputStream input_stream) {
		this(input_stream, null);
}


/**
 	Construct an input stream from the given input stream using the given STObjectFactory
 	@param input_stream an input stream opened to the data input.
 	@param factory the object factory
 */

public STObjectInputStream(InputStream input_stream, STObjectFactory factory) {
		super(input_stream);
		// A null factory means the shared default factory.
		if (factory == null)
			Object_Factory = STObjectFactory.getDefaultObjectFactory();
		else
			Object_Factory = factory;
}


/**
 	Read an object from the stream; The object type is read prior to reading the object 
	Only objects which are STSerializable have their contents read.
 	@return object that was read from the stream
 */
public Object readObject() throws IOException {
		Object object = null;
		// The type name comes first, as written by STObjectOutputStream.writeObject.
		String type = readUTF();
		object = Object_Factory.createObject(type);
		// On a null object nothing more is read, so its fields stay in the stream for the next
		// read.
		if ((object != null) && (object instanceof STSerializable)) {
			((STSerializable) object).readObject(this);
		}
		return object;
}
}
