/*
 * Pairs a name string with a value string.
 */
package com.lanbemex.cloudsim;

public class CardInfo {
	String name;
	String value;
}
