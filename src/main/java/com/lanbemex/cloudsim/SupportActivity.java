/*
 * Shows the support screen and opens HowtoActivity with an integer "type" extra chosen by which of
 * its two entries was tapped.
 */
package com.lanbemex.cloudsim;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.hexin.hexincard.R;

/**
 * Offers the two how-to guides: the card's (type 0) and the app's (type 1).
 */
public class SupportActivity extends Activity implements View.OnClickListener {

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_support);
        findViewById(R.id.howto_card).setOnClickListener(this);
        findViewById(R.id.howto_app).setOnClickListener(this);
    }

    public void onClick(View view) {
        // Any view other than howto_card yields 1, so every tap starts HowtoActivity with type 0
        // or 1.
        int type = view.getId() == R.id.howto_card ? 0 : 1;
        startActivity(new Intent(this, HowtoActivity.class).putExtra("type", type));
    }
}
