package com.lanbemex.cloudsim;

/**
 * One row of a ChoiceSheetFragment: an action, an icon (-1 for none) and a label given either as
 * a string resource or as text.
 */
public class ChoiceItem {
	SimAction action;
	int icon;
	int labelRes;
	String label;

	public ChoiceItem(SimAction action, int icon, int labelRes) {
		this.action = action;
		this.icon = icon;
		this.labelRes = labelRes;
	}

	public ChoiceItem(SimAction action, int icon, String label) {
		this.action = action;
		this.icon = icon;
		this.label = label;
	}
}
