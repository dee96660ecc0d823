/*
 * Holds one call-log row plus its period group and position flags.
 */
package com.lanbemex.cloudsim;

public class CallRecord {
	String label;
	int group;
	boolean first;
	boolean last;
	int id;
	String number;
	int type;
	long time;
	int sim;
}
