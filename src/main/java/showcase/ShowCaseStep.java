package showcase;

import android.graphics.Canvas;

/** One step of the help overlay (global_helper_class/helpview/ShowCaseView): draws itself over the overlay. */
public interface ShowCaseStep {
    void draw(Canvas canvas);
}
