/*
 * Creates a new alpha animation on each call. After a 200 ms delay it fades from full opacity to
 * 30% over one second, restarting without end.
 */
package com.code.bluegeny.myhomeview.animation;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

public class BlinkAnimationFactory {

    public Animation createBlink() {
        AlphaAnimation anim = new AlphaAnimation(1.0f, 0.3f);
        anim.setDuration(1000);
        anim.setStartOffset(200);
        anim.setRepeatCount(Animation.INFINITE);

        return anim;
    }

}
