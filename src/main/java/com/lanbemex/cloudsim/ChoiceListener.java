package com.lanbemex.cloudsim;

import android.view.View;

/**
 * Told which row of a ChoiceSheetFragment was tapped.
 */
public interface ChoiceListener {
	void onItemClick(View v, int which);
}
