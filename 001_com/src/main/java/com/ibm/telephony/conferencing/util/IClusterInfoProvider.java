/*
 * Declares a single query about whether this is the only node.
 */
package com.ibm.telephony.conferencing.util;

public interface IClusterInfoProvider {
	public boolean isOnlyNode();
}
