package com.pelrara.sametime.io;

import java.io.IOException;

/**
 * Serialize an object.  Object must have a default constructor.
 */
public interface STSerializable {

	/**
	 * Write the object to output stream.
	 */
	public void writeObject(STObjectOutputStream output) throws IOException;

	/**
	 * Read an object from the input stream.
	 */
	public void readObject(STObjectInputStream input) throws IOException;

}
