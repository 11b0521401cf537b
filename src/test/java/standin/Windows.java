package standin;

import android.app.Activity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;

/**
 * Host helper (launcher and tests): what the device's window manager does for a started activity
 * and Robolectric leaves out. The activity's window becomes visible (views such as Chronometer run
 * only in a visible window), and the surface of each SurfaceView in it is created
 * (SurfaceHolder.Callback.surfaceCreated).
 */
public final class Windows {
    private Windows() {}

    public static void show(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        if (decor.getViewRootImpl() != null) {
            ReflectionHelpers.callInstanceMethod(decor.getViewRootImpl(), "dispatchAppVisibility", ClassParameter.from(boolean.class, true));
        }
        List<SurfaceView> surfaces = new ArrayList<>();
        find(decor, surfaces);
        for (SurfaceView view : surfaces) {
            SurfaceHolder holder = view.getHolder();
            java.util.Collection<SurfaceHolder.Callback> callbacks = Shadow.extract(view) instanceof ShadowSurfaceView
                    ? ((ShadowSurfaceView) Shadow.extract(view)).getFakeSurfaceHolder().getCallbacks()
                    : ReflectionHelpers.getField(view, "mCallbacks");
            for (SurfaceHolder.Callback callback : new ArrayList<>(callbacks)) callback.surfaceCreated(holder);
        }
    }

    private static void find(View view, List<SurfaceView> found) {
        if (view instanceof SurfaceView) found.add((SurfaceView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) find(((ViewGroup) view).getChildAt(i), found);
        }
    }
}
