package com.lanbemex.cloudsim;

import java.util.ArrayList;
import java.util.List;

/**
 * A titled group of name/value pairs, e.g. a contact and its numbers.
 */
public class ChoiceGroup {
	String title;
	List<CardInfo> options = new ArrayList<CardInfo>();
}
