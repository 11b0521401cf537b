/*
 * Holds the state of an overlay that covers a view and animates it away on hide. hide marks the
 * panel invisible at once and then picks one of two paths. On API 21 and later, when an anchor and
 * a center are set, it shrinks the overlay with a circular reveal around the center. Otherwise it
 * fades the overlay to transparent. Both paths end by removing the overlay from a parent view, but
 * HideListener is notified only at the end of the fade path.
 */
package com.code.bluegeny.myhomeview.overlay;

import android.animation.Animator;
import android.os.Build;
import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorListenerAdapter;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

public class RevealPanel {
    private RevealCenter center;
    private View anchor;
    private FrameLayout overlay;
    private HideListener listener;
    /**
     * Cleared by hide before any animation starts, so isVisible reports false while the overlay is
     * still animating out.
     */
    private boolean visible;
    /**
     * The circular-reveal path removes the overlay from this parent, while the fade path looks up
     * the view's actual parent instead.
     */
    private ViewGroup parent;


    public boolean isVisible() {
        return this.visible;
    }

    public void hide() {
        this.visible = false;
        // ViewAnimationUtils.createCircularReveal exists only from API 21, so older devices, and
        // panels without an anchor or center, use the fade.
        if (Build.VERSION.SDK_INT < 21 || this.anchor == null || this.center == null) {
            // The fade lasts the platform's medium animation time resource.
            ViewCompat.animate(this.overlay).alpha(0.0F).setDuration((long) this.overlay.getResources().getInteger(android.R.integer.config_mediumAnimTime)).setListener(new ViewPropertyAnimatorListenerAdapter(){
                public void onAnimationEnd(View view) {
                    super.onAnimationEnd(view);
                    ViewParent parent = view.getParent();
                    if (parent instanceof ViewGroup) {
                        ((ViewGroup) parent).removeView(view);
                    }
                    if (RevealPanel.this.listener != null) {
                        RevealPanel.this.listener.onHidden();
                    }
                }
            }).start();
        } else {
            this.parent.getChildCount();
            // The radius starts at the larger overlay side and shrinks to 0 over 300 ms; for
            // example, a 1080x1920 overlay starts at radius 1920.
            Animator reveal = ViewAnimationUtils.createCircularReveal(this.overlay, this.center.centerX, this.center.centerY, this.overlay.getWidth() > this.overlay.getHeight() ? (float) this.overlay.getWidth() : (float) this.overlay.getHeight(), 0.0F).setDuration(300);
            reveal.addListener(new Animator.AnimatorListener(){
                public void onAnimationStart(Animator animator) {
                }

                public void onAnimationEnd(Animator animator) {
                    // 8 is View.GONE, which stops the fully shrunk overlay from drawing before it
                    // is removed.
                    RevealPanel.this.overlay.setVisibility(8);
                    if (RevealPanel.this.parent != null) {
                        RevealPanel.this.parent.removeView(RevealPanel.this.overlay);
                    }
                    RevealPanel.this.parent.getChildCount();
                }

                public void onAnimationCancel(Animator animator) {
                }

                public void onAnimationRepeat(Animator animator) {
                }
            });
            reveal.start();
        }
    }


    public interface HideListener {
        void onHidden();
    }

    /**
     * Center of the circular reveal in the overlay's own coordinates, as createCircularReveal
     * expects.
     */
    public class RevealCenter {
        public int centerX;
        public int centerY;
    }
}
