/*
 * Shows a bottom sheet with an optional heading and one tappable row per ChoiceItem, and reports
 * the tapped row's index to the listener. onCreateView builds the whole sheet each time it runs.
 * It fills the heading, then inflates one row per item in list order, so a row's position in the
 * layout equals its index in items. The context passed to the constructor is used only to resolve
 * string-resource labels.
 */
package com.lanbemex.cloudsim;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.BottomSheetDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hexin.hexincard.R;

import java.util.List;

/**
 * Bottom sheet listing ChoiceItems. The text above them is a message when isMessage is true, a
 * title otherwise, and is left out when null. Tapping row N calls listener.onItemClick with N and
 * closes the sheet.
 */
@SuppressLint("ValidFragment")
public class ChoiceSheetFragment extends BottomSheetDialogFragment {
	private Context context;
	private String text;
	private List<ChoiceItem> items;
	private boolean isMessage;
	private ChoiceListener listener;

	/**
	 * Keeps the caller's objects as given, including the list itself, so rows are built from
	 * whatever items holds when onCreateView runs.
	 */
	public ChoiceSheetFragment(Context context, String text, List<ChoiceItem> items, boolean isMessage,
			ChoiceListener listener) {
		this.context = context;
		this.text = text;
		this.items = items;
		this.isMessage = isMessage;
		this.listener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.choice_sheet, container, false);
		TextView textView = (TextView) rootView.findViewById(R.id.choice_text);
		if (text == null) {
			textView.setVisibility(View.GONE);
		} else {
			textView.setText(text);
			// A null typeface keeps the view's current font family and changes only the style:
			// plain for a message, bold for a title.
			textView.setTypeface(null, isMessage ? Typeface.NORMAL : Typeface.BOLD);
		}
		LinearLayout itemsLayout = (LinearLayout) rootView.findViewById(R.id.choice_items);
		for (int i = 0; i < items.size(); i++) {
			ChoiceItem item = items.get(i);
			// Inflating against itemsLayout without attaching gives the row the parent's layout
			// params; the row is added to the layout later, once it is filled in.
			View row = inflater.inflate(R.layout.choice_item, itemsLayout, false);
			ImageView icon = (ImageView) row.findViewById(R.id.choice_icon);
			// An icon of -1 hides the image view; any other value is used as a drawable resource
			// id.
			if (item.icon == -1) {
				icon.setVisibility(View.GONE);
			} else {
				icon.setImageResource(item.icon);
			}
			TextView label = (TextView) row.findViewById(R.id.choice_label);
			// Text wins over the resource: ChoiceItem(action, icon, "Call") shows "Call" and never
			// looks up labelRes.
			label.setText(item.label != null ? item.label : context.getString(item.labelRes));
			// A final copy of the index for the click listener to capture, so the third row always
			// reports 2.
			final int position = i;
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The sheet closes first, then the listener gets the tapped row view and its
					// index.
					dismiss();
					listener.onItemClick(v, position);
				}
			});
			itemsLayout.addView(row);
		}
		return rootView;
	}
}
