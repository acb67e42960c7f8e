/*
 * Declares a class whose constructor and main method both have empty bodies, so running it
 * produces no output.
 */
package com.pelrara.sametime.diagnostics;

public class DynamicLoggingTest {

	public DynamicLoggingTest() {
	}
    
    public static void main(String[] args) {
	}    
}
