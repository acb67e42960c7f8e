/*
 * Hands out increasing integers; each call to next returns one more than the previous value, so
 * the first call returns start + 1.
 */
package com.pelrara.sametime.whiteboard;

public class SequenceCounter{
	private int value = 0;
	public int next(){
		return ++value;
	}
	public SequenceCounter(int start){
		value = start;
	}
}
