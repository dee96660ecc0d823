/*
 * Shows two hotline entries and dials the number tied to the tapped entry through
 * SimUtils.dialWithSim on slot 0.
 */
package com.lanbemex.cloudsim;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.hexin.hexincard.R;

public class HotlineActivity extends Activity implements View.OnClickListener{

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hotline);
        TextView title = (TextView) findViewById(R.id.headertitle);
        title.setText(R.string.hotline);
        View gLayout = findViewById(R.id.global_layout);
        gLayout.setClickable(true);
        gLayout.setOnClickListener(this);
        View cLayout = findViewById(R.id.chinese_layout);
        cLayout.setClickable(true);
        cLayout.setOnClickListener(this);
    }

    /**
     * Both entries share this listener and are told apart by view id; a view with any other id
     * leaves number as the empty string, which is still passed to dialWithSim.
     */
    public void onClick(View view) {
        String number = "";
        switch (view.getId()) {
            case R.id.global_layout:
                number = "+861055501234";
                break;
            case R.id.chinese_layout:
                number = "01055501234";
                break;
        }
        SimUtils.dialWithSim(this, number, 0);
    }

}
