package com.lanbemex.cloudsim;

/**
 * What a row of a ChoiceSheetFragment does.
 */
public enum SimAction {
	Call, Delete, CallWithSIM1, CallWithSIM2, SwitchAndCallForward, SwitchOnly
}
