package jp.jalretra.altera;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

/**
 * The start command (README): plays Android's part only. It starts the activity that the manifest
 * names as MAIN/LAUNCHER, brings it to resumed, hands the view's surface callbacks a surface and a
 * size as a window system would, and waits for the render thread. The engine's log lines (tag
 * altera-engine) and the extracted files show what started.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    /** The window system's holder: hands out a surface of its own. */
    static ShadowSurfaceView.FakeSurfaceHolder windowHolder() {
        Surface surface = new Surface(new SurfaceTexture(false));
        return new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public Surface getSurface() {
                return surface;
            }
        };
    }

    @SuppressWarnings("unchecked")
    static Activity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> main = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(main, intent).setup().get();
    }

    static VulkanView viewOf(Activity activity) {
        return (VulkanView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void start() throws Exception {
        Activity activity = launch();
        VulkanView view = viewOf(activity);
        ShadowSurfaceView.FakeSurfaceHolder holder = windowHolder();
        view.surfaceCreated(holder);
        view.surfaceChanged(holder, PixelFormat.RGBA_8888, 1080, 1920);
        VulkanView._thread.join();
        try (Stream<Path> files = Files.walk(activity.getFilesDir().toPath())) {
            files.filter(Files::isRegularFile).forEach(f -> System.out.println("extracted: " + f));
        }
    }
}
