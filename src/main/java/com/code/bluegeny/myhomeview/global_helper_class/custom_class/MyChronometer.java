/*
 * Chronometer that remembers whether it is counting: start and stop each call the superclass first
 * and then set the flag that isRunning returns.
 */
package com.code.bluegeny.myhomeview.global_helper_class.custom_class;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Chronometer;

public class MyChronometer extends Chronometer {
    /**
     * False until start is first called, so a fresh view reports not running.
     */
    private boolean running = false;

    public MyChronometer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public MyChronometer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public boolean isRunning() {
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
