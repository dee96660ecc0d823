/*
 * Shows a swipeable set of how-to images. The integer extra type picks the set: 0 gives four card
 * images and any other value gives three app images. ImagePagerAdapter inflates one page per
 * image, with a row of position dots on each page.
 */
package com.lanbemex.cloudsim;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.hexin.hexincard.R;

import java.util.ArrayList;
import java.util.List;

public class HowtoActivity extends Activity {

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_howto);
        // A missing extra defaults to 0, which selects the card set.
        int type = getIntent().getIntExtra("type",0);
        setupPager(type);
    }

    private void setupPager(int type) {
        CustomViewPager viewPager = (CustomViewPager) findViewById(R.id.vpager);
        List<Integer> images = new ArrayList<Integer>();
        if(type==0) {
            images.add(R.drawable.howto_card1);
            images.add(R.drawable.howto_card2);
            images.add(R.drawable.howto_card3);
            images.add(R.drawable.howto_card4);
        } else {
            images.add(R.drawable.howto_app1);
            images.add(R.drawable.howto_app2);
            images.add(R.drawable.howto_app3);
        }
        ImagePagerAdapter adapter = new ImagePagerAdapter(this,images);
        viewPager.setAdapter(adapter);
    }

    private class ImagePagerAdapter extends PagerAdapter {
        private List<Integer> images;
        private Context context;

        public ImagePagerAdapter(Context context, List<Integer> images){
            this.context = context;
            this.images = images;
        }

        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Each position gets a freshly inflated page that is added to the container here,
            // since instantiateItem hands back the view itself as the page key.
            View itemView = LayoutInflater.from(context).inflate(R.layout.howto_image,container,false);

            ImageView imageView = (ImageView) itemView.findViewById(R.id.howtoimg);
            imageView.setImageResource(images.get(position));

            // Order dots
            LinearLayout linearLayout = (LinearLayout) itemView.findViewById(R.id.poslayout);
            // Each page builds its own dot row: one 18 dp dot per image with 3 dp side padding,
            // where the dot at this page's position uses cc and the others use nc. Example: page 1
            // of three gets nc, cc, nc.
            for(int i=0;i<images.size();i++) {
                ImageView dotImage = new ImageView(context);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(SimUtils.dpToPx(context,18),SimUtils.dpToPx(context,18));
                dotImage.setLayoutParams(params);
                dotImage.setPadding(SimUtils.dpToPx(context,3),0,SimUtils.dpToPx(context,3),0);
                if(i==position) {
                    dotImage.setImageResource(R.drawable.cc);
                } else {
                    dotImage.setImageResource(R.drawable.nc);
                }
                linearLayout.addView(dotImage);
            }

            container.addView(itemView);
            return itemView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The cast expects the root of howto_image to be a RelativeLayout; any other root type
            // throws ClassCastException here.
            container.removeView((RelativeLayout) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself, so an identity comparison matches a
            // view to its key.
            return view == object;
        }
    }
}
