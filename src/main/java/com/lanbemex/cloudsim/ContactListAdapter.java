/*
 * Shows one card per contact in a RecyclerView, each card listing that contact's numbers with
 * their type labels. Tapping a number opens a choice sheet that either dials through SimUtils
 * directly or hands the number and a slot to the owning ContactsFragment. The contact list and the
 * string-to-position index come from the caller and are kept by reference, and the index is handed
 * back through getIndexMap. Both RecyclerView callbacks delegate: holders are made by
 * inflateViewHolder and filled by bindContact.
 */
package com.lanbemex.cloudsim;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hexin.hexincard.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ContactListAdapter extends RecyclerView.Adapter<ContactListAdapter.ContactViewHolder>
		implements IndexMapProvider {
	/**
	 * Maps an index string to a list position; ContactsFragment fills it with each first letter
	 * and the position of the first contact that starts with it.
	 */
	private HashMap<String, Integer> indexMap;
	private List<ChoiceGroup> contacts;
	private android.content.Context context;
	/**
	 * Must be a ContactsFragment, since the SIM-specific call choices cast it to one.
	 */
	private Fragment fragment;

	@Override
	public ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return inflateViewHolder(parent, viewType);
	}

	/**
	 * Stores the list reference itself, so the item count and binding follow whatever the caller's
	 * list holds.
	 */
	public ContactListAdapter(android.content.Context context, HashMap<String, Integer> indexMap,
			List contacts, Fragment fragment) {
		this.context = context;
		this.indexMap = indexMap;
		this.contacts = contacts;
		this.fragment = fragment;
	}

	@Override
	public int getItemCount() {
		return contacts.size();
	}

	/**
	 * Rebuilds the number rows for a possibly recycled holder. Each number gets its own inflated
	 * row and click listener, so a contact with 3 numbers adds 3 rows and hides the divider only
	 * on the third.
	 */
	public void bindContact(ContactViewHolder holder, int position) {
		ChoiceGroup contact = contacts.get(position);
		holder.title.setText(contact.title);
		List<CardInfo> numbers = contact.options;
		// Clearing first is needed because holders are reused; without it the rows of the
		// previously bound contact would stay and the new ones would be appended after them.
		holder.phoneContainer.removeAllViews();
		for (int i = 0; i < numbers.size(); i++) {
			final CardInfo number = numbers.get(i);

			View v = LayoutInflater.from(this.context).inflate(R.layout.contactcarditem, null);
			v.setClickable(true);
			TextView phonenumber = (TextView) v.findViewById(R.id.phonenumber);
			phonenumber.setText(number.value);
			TextView typelabel = (TextView) v.findViewById(R.id.typelabel);
			typelabel.setText(number.name);
			View line = v.findViewById(R.id.divline);
			if (i == numbers.size() - 1) {
				line.setVisibility(View.GONE);
			}
			holder.phoneContainer.addView(v);
			v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Items are added in a fixed order and onItemClick maps the tapped index
                    // straight back into this list, so the order and the indexes must stay in
                    // step.
                    final List<ChoiceItem> items = new ArrayList<ChoiceItem>();
                    items.add(new ChoiceItem(SimAction.Call,android.R.drawable.ic_menu_call,R.string.call));
                    // The SIM labels fill a format string with the name SimUtils reports for slot
                    // 0 or slot 1.
                    items.add(new ChoiceItem(SimAction.CallWithSIM1,android.R.drawable.ic_menu_call,String.format(context.getString(R.string.call_withsim1),SimUtils.getSimName(context,0))));
                    items.add(new ChoiceItem(SimAction.CallWithSIM2,android.R.drawable.ic_menu_call,String.format(context.getString(R.string.call_withsim2),SimUtils.getSimName(context,1))));
                    // The sheet is shown with the activity's support fragment manager, so context
                    // must be a FragmentActivity.
                    new ChoiceSheetFragment(context, null, items,false, new ChoiceListener() {
                        @Override
                        public void onItemClick(View v, int which) {
                            int currentSim=SimUtils.getCurrentSim(context);
                            ChoiceItem item= items.get(which);
                            switch (item.action){
                                case Call:
                                    // Plain Call dials through SimUtils with slot argument 0 and
                                    // does not go through the fragment.
                                    SimUtils.dialWithSim(context,number.value,0);
                                    break;
                                case CallWithSIM1:
                                    // When no current SIM is reported (-1), the slot choices do
                                    // nothing; otherwise the fragment decides whether a switch is
                                    // needed before calling.
                                    if(-1==currentSim) {
                                        return;
                                    }
                                    ((ContactsFragment) fragment).callNumber(0,number.value);
                                    break;
                                case CallWithSIM2:
                                    if(-1==currentSim) {
                                        return;
                                    }
                                    ((ContactsFragment) fragment).callNumber(1,number.value);
                                    break;
                            }
                        }
                    }).show(((FragmentActivity)context).getSupportFragmentManager(),"Dialog");

                }
            });
		}

	}

	public ContactViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
		// attachToRoot is false because RecyclerView attaches item views itself.
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.contactcard, parent, false);
		ContactViewHolder holder = new ContactViewHolder(view);
		return holder;
	}

	/**
	 * Caches the title view and the container that bindContact fills with number rows, looked up
	 * once per inflated card.
	 */
	public class ContactViewHolder extends RecyclerView.ViewHolder {
		public TextView title;
		public LinearLayout phoneContainer;

		public ContactViewHolder(View itemView) {
			super(itemView);

			title = (TextView) itemView.findViewById(R.id.contacttitle);
			phoneContainer = (LinearLayout) itemView.findViewById(R.id.phonelists);
		}

	}

	@Override
	public HashMap<String, Integer> getIndexMap() {
		return indexMap;
	}

	@Override
	public void onBindViewHolder(ContactViewHolder holder, int position) {
		bindContact(holder, position);
	}

}
