/*
 * Turns a list of CallRecord entries into RecyclerView rows built from the recentcard layout.
 * onCreateViewHolder inflates an ItemHolder and onBindViewHolder fills it through bindItem, which
 * shows a period header only on a group's first record, formats the time according to the record's
 * group, and sets the SIM name, direction icon and dividers. Tapping a row opens a
 * ChoiceSheetFragment whose choices call back into the owning fragment to dial or delete. For this
 * to work, the fragment passed in must be a RecentFragment and the context a MainActivity, which
 * is also used as a FragmentActivity.
 */
package com.lanbemex.cloudsim;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hexin.hexincard.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RecentAdapter extends RecyclerView.Adapter {
	private Context context;
	private List<CallRecord> records;
	private Fragment fragment;

	/**
	 * The list is stored by reference and read through a raw List, so every element must be a
	 * CallRecord; RecentFragment builds a new adapter whenever it swaps in a freshly loaded list.
	 */
	public RecentAdapter(Context context, List records, Fragment fragment) {
		this.context = context;
		this.records = records;
		this.fragment = fragment;
	}

	@Override
	public int getItemCount() {
		return this.records.size();
	}

	/**
	 * Binds a call record to the views of an item
	 */
	public void bindItem(ItemHolder holder, int position) {
		CallRecord record = this.records.get(position);
		// Only the first record of each period shows the title, so each group gets a single
		// header; otherwise it is set to GONE so a recycled row cannot keep an old header.
		if (record.first) {
			holder.titleView.setVisibility(View.VISIBLE);
			holder.titleView.setText(record.label);
		} else {
			holder.titleView.setVisibility(View.GONE);
		}

		int group = record.group;
		int recordId = record.id;
		String number = record.number;
		// Name and type label are looked up from the number on every bind, not cached in the
		// record.
		String name = SimUtils.getContactName(context, record.number);
		String typelabel = SimUtils.getContactTypeLabel(context, record.number);
		holder.nameView.setText(name);
		/* process time display */
		String displaytime;
		Date date = new Date(record.time);

		// Group is the period index set by RecentFragment: 0 today, 1 yesterday, 2 the five days
		// before, 3 older. A group 2 call therefore shows the full weekday name in the default
		// locale, such as "Tuesday", while older calls show a date.
		if (group < 2) { // display time for today and yesterday
			// The pattern comes from the system's time format, so the shown time follows the
			// device's 12/24-hour setting.
			SimpleDateFormat timeSdf = (SimpleDateFormat) android.text.format.DateFormat
					.getTimeFormat(this.context.getApplicationContext());
			String timePattern = timeSdf.toLocalizedPattern();
			displaytime = android.text.format.DateFormat.format(timePattern,
					date).toString();
		} else if (group == 2) {// display day of week if within a week
			SimpleDateFormat dfs = new SimpleDateFormat("EEEE");
			displaytime = dfs.format(date);
		} else { // display as date for earilier than a week
			SimpleDateFormat dateFormat = (SimpleDateFormat) android.text.format.DateFormat
					.getDateFormat(this.context.getApplicationContext());
			String datePattern = dateFormat.toLocalizedPattern();
			displaytime = android.text.format.DateFormat.format(datePattern,
					date).toString();
		}
		holder.timeView.setText(displaytime);
		holder.typeView.setText(typelabel);
		/* process SIM name display */
		String simname = "";
		// A sim value of 0 maps to SIM1 and 1 to SIM2; any other value leaves the field empty.
		if (record.sim == 0) {
			simname = this.context.getString(R.string.SIM1);
		} else if (1 == record.sim) {
			simname = this.context.getString(R.string.SIM2);
		}
		holder.simView.setText(simname);

		// Types other than 0 and 1 get resource 0, which clears any icon left over from a recycled
		// row.
		if (record.type == 0) {
			holder.callTypeIcon.setImageResource(R.drawable.call_in);
		} else if (1 == record.type) {
			holder.callTypeIcon.setImageResource(R.drawable.call_out);
		} else {
			holder.callTypeIcon.setImageResource(0);
		}

		// The last record of a period draws the full divider and the others the sub divider, so
		// the full line separates periods.
		if (record.last) {
			holder.subDivider.setVisibility(View.GONE);
			holder.divider.setVisibility(View.VISIBLE);
		} else {
			holder.subDivider.setVisibility(View.VISIBLE);
			holder.divider.setVisibility(View.GONE);
		}

		// The listener captures this bind's name, id and number and is replaced on every rebind,
		// so a recycled row always acts on its current record.
		holder.mainLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showItemMenu(name, recordId, number);				
			}
		});
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		bindItem((ItemHolder) holder, position);
	}

	public ItemHolder inflateHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(
				R.layout.recentcard, parent, false);
		return new ItemHolder(view);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return inflateHolder(parent, viewType);
	}

	/**
	 * The options list is shared with the listener, which indexes it by the clicked position; the
	 * switch then branches on the item's action, not its position.
	 */
	private void showItemMenu(String name, final int recordId, final String number) {

		Log.e("RecentAdapter", "click more " + recordId + " pNumber:" + number);
		final List<ChoiceItem> options = new ArrayList<ChoiceItem>();
		options.add(new ChoiceItem(SimAction.Call, android.R.drawable.ic_menu_call, R.string.call));
		options.add(new ChoiceItem(SimAction.Delete, android.R.drawable.ic_menu_delete, R.string.delete));
		options.add(new ChoiceItem(SimAction.CallWithSIM1, android.R.drawable.ic_menu_call,
				String.format(context.getString(R.string.call_withsim1), SimUtils.getSimName(context, 0))));
		options.add(new ChoiceItem(SimAction.CallWithSIM2, android.R.drawable.ic_menu_call,
				String.format(context.getString(R.string.call_withsim2), SimUtils.getSimName(context, 1))));

		ChoiceSheetFragment dialogFragment = new ChoiceSheetFragment(context,
				name, options, false, new ChoiceListener() {
			@Override
			public void onItemClick(View view, int position) {
				// The current SIM is read at click time; when it is -1, the two SIM-specific
				// choices return without dialing, while plain Call passes -1 so callNumber uses
				// the current SIM.
				int currentSim = SimUtils
						.getCurrentSim(context);
				ChoiceItem item = options.get(position);
				switch (item.action) {
				case Call:
					((RecentFragment) fragment).callNumber(-1,
							number);
					break;
				case Delete:
					((MainActivity) context).deleteCallLog(recordId);
					((RecentFragment) fragment).reload();
					break;
				case CallWithSIM1:
					if (-1 == currentSim)
						return;
					((RecentFragment) fragment).callNumber(0,
							number);
					break;
				case CallWithSIM2:
					if (-1 == currentSim)
						return;
					((RecentFragment) fragment).callNumber(1,
							number);
					break;
				}

			}
		});
		// The sheet is shown through the support fragment manager, so the context must be a
		// FragmentActivity.
		dialogFragment.show(
				((FragmentActivity)context).getSupportFragmentManager(), "Dialog");
	}

	/**
	 * provide a reference to the views for each data item
	 */
	public class ItemHolder extends RecyclerView.ViewHolder {
		public TextView titleView;
		public TextView nameView;
		public TextView timeView;
		public TextView typeView;
		public TextView simView;
		public LinearLayout mainLayout;
		public ImageView callTypeIcon;
		public ImageView moreButton;
		public View divider;
		public View subDivider;

		/**
		 * Child views are looked up once per inflated row, so binding only sets their contents.
		 */
		public ItemHolder(View itemView) {
			super(itemView);
			titleView = (TextView) itemView.findViewById(R.id.contacttitle);
			nameView = (TextView) itemView.findViewById(R.id.displayname);
			timeView = (TextView) itemView.findViewById(R.id.recentime);
			typeView = (TextView) itemView.findViewById(R.id.typelabel);
			simView = (TextView) itemView.findViewById(R.id.simname);
			mainLayout = (LinearLayout) itemView.findViewById(R.id.item_main_layout);
			callTypeIcon = (ImageView) itemView.findViewById(R.id.calltype);
			moreButton = (ImageView) itemView.findViewById(R.id.recentmore);
			divider = itemView.findViewById(R.id.divline);
			subDivider = itemView.findViewById(R.id.sub_divline);
		}
	}
}
