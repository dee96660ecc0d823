package com.lanbemex.cloudsim;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

/**
 * A class, that can be used as a TouchListener on any view (e.g. a Button).
 * It cyclically runs a clickListener, emulating keyboard-like behaviour.
 * First click is fired immediately, next one after the initialInterval, and subsequent ones after the normalInterval. 
*/
public class TouchRepeater implements View.OnTouchListener {
        /** The runnable that produces the clicks */
        private final View.OnClickListener listener;
        /** The interval between the second and subsequent clicks (in miliseconds)*/
        private final int interval;
        /** The interval between the first and the second click (in miliseconds)*/
        private int initialDelay;
        /** A handler running the click-repeater */
        private Handler handler = new Handler();
        /** The view that originally received the touch event */
        private View pressedView;
        /** A runnable that executes the clickListener, setting it to repeat itself after given interval */
        private Runnable repeater = new Runnable() {

                // The next run is queued before onClick, so the interval counts from the start of
                // each click. With initialDelay 400 and interval 100, clicks fire at 0, 400, 500,
                // 600 ms and so on.
                @Override
                public void run() {
                        handler.postDelayed(this, interval);
                        listener.onClick(pressedView);
                }
        };
        /**
         * @param initialDelay The interval between the first and the second click (in miliseconds). 
         * @param interval The interval between the second and subsequent clicks (in miliseconds).
         * @param listener The OnClickListener, that will be called periodically
        */
        public TouchRepeater(final int initialDelay, final int interval, final View.OnClickListener listener) {
                if (listener == null)
                        throw new IllegalArgumentException("null runnable");
                // Zero is accepted and repeats on every handler turn.
                if (initialDelay < 0 || interval < 0)
                        throw new IllegalArgumentException("negative interval");

                this.initialDelay = initialDelay;
                this.interval = interval;
                this.listener = listener;
        }

        @Override
        public boolean onTouch(final View view, final MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                        // Removing any queued repeat first keeps a single chain running when DOWN
                        // comes again.
                        handler.removeCallbacks(repeater);
                        handler.postDelayed(repeater, initialDelay);
                        pressedView = view;
                        pressedView.setPressed(true);
                        listener.onClick(view);

                        // Consuming DOWN makes the view deliver the later UP or CANCEL here, and
                        // those stop the repeats.
                        return true;

                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                        handler.removeCallbacks(repeater);
                        pressedView.setPressed(false);
                        pressedView = null;
                        return true;
                }

                // Other actions, such as MOVE, are not consumed and do not affect repeating.
                return false;
        }

}
