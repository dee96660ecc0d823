/*
 * Builds a settings screen with up to three SIM rows plus support, hotline and online-service
 * links, and lets the user rename each SIM and set its call-forwarding number. setupViews hides or
 * wires rows from the availability flags and stored preferences in SimUtils. onClick routes taps
 * by view id, and showSimDialog edits one slot's preferences and then refreshes that slot's title
 * in rootView. Slot indices are fixed: the sim1 row is slot 0, the ksim row is slot 1 and the sim2
 * row is slot 2.
 */
package com.lanbemex.cloudsim;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.hexin.hexincard.R;

public class SetupFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Lazily created shared instance handed out by getInstance; nothing here clears it, so every
     * caller gets the same fragment object.
     */
    public static SetupFragment instance;
    private View rootView;
    private FragmentActivity activity;

    public static SetupFragment getInstance() {
        if(instance == null) {
            instance = new SetupFragment();
        }
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.activity_setup, container, false);
        // The activity is cached before setupViews because every SimUtils read in setupViews, and
        // later in the dialog, uses it as the context.
        activity = getActivity();
        setupViews();
        return rootView;
    }

    private void setupViews() {
        ((TextView) rootView.findViewById(R.id.headertitle)).setText(R.string.setuptitle);
        if(!SimUtils.sim1Available){
            rootView.findViewById(R.id.sim1_main_layout).setVisibility(View.GONE);
        }else {
            View sim1Layout = rootView.findViewById(R.id.sim1_layout);
            sim1Layout.setClickable(true);
            sim1Layout.setOnClickListener(this);
            TextView simName1 = (TextView) rootView.findViewById(R.id.sim1_title);
            simName1.setText(SimUtils.getSimName(activity, 0));
            View ksimLayout = rootView.findViewById(R.id.ksim_layout);
            // The ksim row is shown only once a current SIM has been stored; getCurrentSim returns
            // -1 when none was ever saved.
            if (SimUtils.getCurrentSim(activity) == -1) {
                ksimLayout.setVisibility(View.GONE);
            } else {
                ksimLayout.setClickable(true);
                ksimLayout.setOnClickListener(this);
            }
            TextView simName2 = (TextView) rootView.findViewById(R.id.ksim_title);
            simName2.setText(SimUtils.getSimName(activity, 1));
        }
        if(!SimUtils.sim2Available){
            rootView.findViewById(R.id.sim2_main_layout).setVisibility(View.GONE);
        }else {
            View sim2Layout = rootView.findViewById(R.id.sim2_layout);
            sim2Layout.setClickable(true);
            sim2Layout.setOnClickListener(this);
            TextView simName3 = (TextView) rootView.findViewById(R.id.sim2_title);
            simName3.setText(SimUtils.getSimName(activity, 2));
        }
        // With neither SIM available the placeholder row is shown and the spacer is removed.
        if(!SimUtils.sim1Available&&!SimUtils.sim2Available){
            rootView.findViewById(R.id.nosim_layout).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.space1).setVisibility(View.GONE);
        }
        View supportLayout = rootView.findViewById(R.id.support_layout);
        supportLayout.setClickable(true);
        supportLayout.setOnClickListener(this);
        View hotlineLayout = rootView.findViewById(R.id.hotline_layout);
        hotlineLayout.setClickable(true);
        hotlineLayout.setOnClickListener(this);
        View onlinecsLayout = rootView.findViewById(R.id.onlinecs_layout);
        onlinecsLayout.setClickable(true);
        onlinecsLayout.setOnClickListener(this);
        TextView verName = (TextView) rootView.findViewById(R.id.vername);
        // The version name is inserted into the format string; it is empty if the package lookup
        // fails.
        verName.setText(String.format(getString(R.string.vername), SimUtils.getAppVersionName(activity)));
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()){
            case R.id.hotline_layout:
                startActivity(new Intent(activity, HotlineActivity.class));
                break;
            case R.id.ksim_layout: // 第三个 sim 按钮
                showSimDialog(1);
                break;
            case R.id.onlinecs_layout:
                String url;
                // getLanguageTag returns "en", "zh" or "zh_TW", so both Chinese variants take the
                // first branch and everything else takes the second.
                if(SimUtils.getLanguageTag(activity).startsWith("zh")){
                    url = "https://webchat.example:4433/LeaveMsg/Index?epid=YOUR_EPID&language=zh";
                }else{
                    url = "https://webchat.example:4433/LeaveMsg/Index?epid=YOUR_EPID&language=en";
                }
                // The web page activity receives the chosen address and its title through the
                // "url" and "title" extras.
                startActivity(new Intent(activity, WebViewActivity.class)
                        .putExtra("url", url)
                        .putExtra("title", getString(R.string.onlinecs)));
                break;
            case R.id.sim1_layout: // 第一个 sim 按钮
                showSimDialog(0);
                break;
            case R.id.sim2_layout: // 第 2 个 sim 按钮
                showSimDialog(2);
                break;
            case R.id.support_layout:
                startActivity(new Intent(activity, SupportActivity.class));
                break;
            default:
                break;
        }
    }

    private void showSimDialog(final int simSlot) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        View dialogView = inflater.inflate(R.layout.name_cfnumber_dialog, null);
        ((TextView) dialogView.findViewById(R.id.sim_name_title)).setText(SimUtils.getSimName(activity, simSlot));
        final EditText nameEdit = (EditText) dialogView.findViewById(R.id.sim_name);
        nameEdit.setText(SimUtils.getSimName(activity, simSlot));
        TextView alertTitle = (TextView) dialogView.findViewById(R.id.cf_title);
        final EditText cfNumber = (EditText) dialogView.findViewById(R.id.cf_number);
        // The hint names the other SIM: editing slot 0 shows slot 1's name, while slots 1 and 2
        // both show slot 0's name.
        cfNumber.setHint(String.format(getString(R.string.cfHint), SimUtils.getSimName(activity, simSlot==0 ? 1 : 0)));
        cfNumber.setText(SimUtils.getSimCallForwardingNumber(activity, simSlot));
        final CheckBox checkSim = (CheckBox) dialogView.findViewById(R.id.check_sim);
        checkSim.setChecked(SimUtils.isSimCallForwardingEnabled(activity, simSlot));
        // When the stored IMSI starts with one of the prefixes checked in SimUtils, forwarding for
        // slot 0 is locked off: the number is cleared and both inputs are disabled, so pressing OK
        // stores an empty number and false for that slot.
        if(simSlot==0 && SimUtils.isChinaMobileImsi(activity)){
            cfNumber.setText("");
            alertTitle.setText(R.string.chinanocftitle);
            cfNumber.setEnabled(false);
            checkSim.setEnabled(false);
            checkSim.setChecked(false);
        }
        // Slot 2 has no forwarding section, and its forwarding settings are never written because
        // the OK handler saves forwarding only for slots below 2.
        if(simSlot==2){
            dialogView.findViewById(R.id.cflayout).setVisibility(View.GONE);
        }
        new AlertDialog.Builder(activity). setView(dialogView)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // A blank or whitespace-only name leaves the stored name unchanged;
                        // otherwise the trimmed text is saved.
                        if(!TextUtils.isEmpty(nameEdit.getText().toString().trim())) {
                            SimUtils.setSimName(activity, simSlot, nameEdit.getText().toString().trim());
                        }
                        if(simSlot<2) {
                            // The number is stored untrimmed, exactly as typed, and an empty field
                            // overwrites any earlier number.
                            String number = cfNumber.getText().toString();
                            SimUtils.setSimCallForwardingNumber(activity, simSlot, number);
                            SimUtils.setSimCallForwardingEnabled(activity, simSlot, checkSim.isChecked());
                        }
                        // The title is re-read from preferences rather than taken from the field,
                        // so a rejected blank name shows the old name again.
                        switch (simSlot) {
                            case 0:
                                ((TextView) rootView.findViewById(R.id.sim1_title)).setText(SimUtils.getSimName(activity, 0));
                                break;
                            case 1:
                                ((TextView) rootView.findViewById(R.id.ksim_title)).setText(SimUtils.getSimName(activity, 1));
                                break;
                            case 2:
                                ((TextView) rootView.findViewById(R.id.sim2_title)).setText(SimUtils.getSimName(activity, 2));
                                break;
                            default:
                                break;
                        }
                    }
                })
                .create().show();
    }
}
