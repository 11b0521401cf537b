/*
 * Chronometer subclass that remembers whether start or stop ran last, so callers can ask
 * isRunning.
 */
package com.code.bluegeny.myhomeview.custom_class;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Chronometer;

public class MyChronometer extends Chronometer {

    /**
     * Starts false and changes only after the superclass call returns, so a chronometer that was
     * never started reports not running.
     */
    private boolean running = false;

    public MyChronometer(Context context) {
        super(context);
    }

    public MyChronometer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyChronometer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * This boolean returns true if the chronometer is running, false otherwise
     */
    public boolean isRunning(){
        return running;
    }

    @Override
    public void start() {
        super.start();
        running = true;
    }

    @Override
    public void stop() {
        super.stop();
        running = false;
    }
}
