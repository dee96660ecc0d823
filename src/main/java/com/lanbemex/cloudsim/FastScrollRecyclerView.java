/*
 * Draws a letter index bar along the right edge of a RecyclerView and scrolls to the matching row
 * when the bar is touched. The index is built once, on the first onDraw, from an adapter that must
 * implement IndexMapProvider and map each letter to an adapter position. Its sorted keys become
 * letters, and the bar geometry is computed from dp sizes. onTouchEvent turns touch y into a
 * letter, scrolls to that letter's position and sets fastScrolling, so draw shows the letter
 * large; HideHandler clears that flag shortly after the finger lifts. Nothing shows or responds
 * until setFastScroll(true) is called.
 */
package com.lanbemex.cloudsim;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Set;

public class FastScrollRecyclerView extends RecyclerView {
    private Context context;
    private boolean indexBuilt=false;
    public float barWidth;
    public float barLeft;
    public float letterHeight;
    public float barTop;
    public String[] letters;
    public boolean fastScrolling=false;
    /**
     * Bar width and row height in dp, converted to pixels with the display density in buildIndex;
     * because they are static, a change affects every instance that builds its index afterwards.
     */
    public static int indexWidthDp = 18;
    public static int indexHeightDp = 12;
    private boolean fastScrollEnabled = false;
    public String currentLetter;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public FastScrollRecyclerView(Context context) {
        super(context);
        this.context = context;
    }

    public FastScrollRecyclerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.context = context;

    }

    public FastScrollRecyclerView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        this.context = context;

    }

    @Override
    public void onDraw(Canvas canvas)
    {
        // The index is built only here, so the bar needs at least one draw before touches are
        // handled; if the adapter or its map is null, indexBuilt stays false and the build is
        // retried on the next draw.
        if(!indexBuilt)
            buildIndex();
        super.onDraw(canvas);

    }

    @Override
    public void draw(Canvas canvas)
    {
        super.draw(canvas);
        // Once the index is built the letters are drawn over the rows, one per letterHeight and
        // centred in the bar; while fast scrolling the current letter is also drawn large in
        // the middle of the list.
        if(!fastScrollEnabled || !indexBuilt)
            return;
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(letterHeight*0.8f);
        paint.setColor(Color.GRAY);
        for(int i=0;i<letters.length;i++)
            canvas.drawText(letters[i], barLeft+barWidth/2, barTop+letterHeight*(i+0.8f), paint);
        if(fastScrolling && currentLetter!=null)
        {
            paint.setTextSize(letterHeight*4);
            paint.setColor(Color.BLUE);
            canvas.drawText(currentLetter, getWidth()/2f, getHeight()/2f, paint);
        }
    }


    private void buildIndex()
    {
        // The cast throws ClassCastException if the adapter does not implement IndexMapProvider.
        IndexMapProvider indexAdapter = ((IndexMapProvider)getAdapter());
        if(indexAdapter==null)
            return;
        HashMap<String,Integer> indexMap = indexAdapter.getIndexMap();
        if(indexMap==null)
            return;
        Set indexSet = indexMap.keySet();
        ArrayList indexList = new ArrayList(indexSet);
        // Keys are sorted in natural String order, so letters are alphabetical, with uppercase
        // before lowercase.
        Collections.sort(indexList);
        letters = new String[indexList.size()];
        int last = 0;
        for(Object letter : indexList)
        {
            letters[last]=(String)letter;
            last++;
        }
        // Example at density 2.0: barWidth is 36 px and letterHeight is 24 px; with a 1080 px
        // width and no right padding, barLeft is 1080 - 43.2 = 1036.8.
        barWidth = indexWidthDp * context.getResources().getDisplayMetrics().density;
        letterHeight = indexHeightDp * context.getResources().getDisplayMetrics().density;
        barLeft = getWidth()-getPaddingRight()-(float)(1.2*barWidth);
        // The bar is centred vertically: 26 letters at 24 px take 624 px, so in a 1920 px view
        // barTop is 648; when the letters are taller than the view, barTop is held at 4 px.
        barTop = (getHeight() - letterHeight*letters.length)/2;
        if(barTop<4)
            barTop = 4;
        Log.e("FastScrollRecycleViewer","sx="+barLeft+",sy="+barTop);
        indexBuilt=true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e)
    {
        // Until the first draw has built the index there is no bar to touch.
        if(!fastScrollEnabled || !indexBuilt)
            return super.onTouchEvent(e);
        float x = e.getX();
        float y = e.getY();
        int action = e.getAction();
        switch(action)
        {
            case MotionEvent.ACTION_DOWN:
                // The hit zone reaches one bar width left of barLeft. Example: with barTop 648 and
                // letterHeight 24, y = 700 gives floor(52 / 24) = 2, the third letter.
                if(x>=barLeft-barWidth && y>=barTop && y<=barTop+ letterHeight *letters.length)
                {
                    int touchLetterIndex = (int) Math.floor((y-barTop)/letterHeight);
                    if(touchLetterIndex<0)
                        touchLetterIndex = 0;
                    if(touchLetterIndex>=letters.length)
                        touchLetterIndex = letters.length-1;
                    currentLetter = letters[touchLetterIndex];
                    fastScrolling = true;
                    int scrollPos = 0;
                    HashMap<String,Integer> indexMap = ((IndexMapProvider)getAdapter()).getIndexMap();
                    // The map is looked up with the uppercased letter; if that key is absent, the
                    // list scrolls to position 0.
                    if(indexMap.containsKey(currentLetter.toUpperCase()))
                    {
                        scrollPos = indexMap.get(currentLetter.toUpperCase());
                    }
                    scrollToPosition(scrollPos);
                    invalidate();
                    return true; // fast scrolling
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // A move that starts outside the bar is left to RecyclerView. Once fastScrolling
                // is set, a move anywhere keeps selecting letters, with the index clamped to the
                // first or last letter.
                if(fastScrolling==false && (x<barLeft-barWidth || y<barTop || y>barTop+ letterHeight *letters.length))
                    break; // not fastscroll and x,y is out of scrollbar range
                int touchLetterIndex = (int) Math.floor((y-barTop)/letterHeight);
                if(touchLetterIndex<0)
                    touchLetterIndex = 0;
                if(touchLetterIndex>=letters.length)
                    touchLetterIndex = letters.length-1;
                currentLetter = letters[touchLetterIndex];

                fastScrolling = true;
                int scrollPos = 0;
                HashMap<String,Integer> indexMap = ((IndexMapProvider)getAdapter()).getIndexMap();
                if(indexMap.containsKey(currentLetter.toUpperCase()))
                {
                    scrollPos = indexMap.get(currentLetter.toUpperCase());
                }
                scrollToPosition(scrollPos);
                invalidate();
                return true;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // fastScrolling is cleared 100 ms after the finger lifts or the gesture is
                // cancelled, then the view redraws.
                Handler handler = new HideHandler();
                handler.sendEmptyMessageDelayed(0,100);
                // A lift inside the bar is consumed; outside it, the event still reaches
                // RecyclerView.
                if(x>=barLeft-barWidth && y>=barTop && y<=barTop+ letterHeight *letters.length)
                    return true;

                break;

            default:
                // Any other action is consumed here and never reaches RecyclerView.
                return true;
        }
        return super.onTouchEvent(e);
    }

    public void setFastScroll(boolean val)
    {
        fastScrollEnabled = val;
    }


    /**
     * Constructed on the thread handling touches, so it binds to that thread's looper and the
     * reset runs there.
     */
    private class HideHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            fastScrolling = false;
            invalidate();
        }
    }


}
