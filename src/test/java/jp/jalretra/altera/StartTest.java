/*
 * Checks the start-up path that Launch drives. It covers the activity handed to GuiManager, asset
 * packs unpacked before the view exists, and the render thread's first engine line. It also covers
 * surface and touch callbacks reaching the engine, and when DataExtractor unpacks again. Results
 * are read from log lines tagged altera-engine and from files under the files directory.
 */
package jp.jalretra.altera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContextWrapper;
import android.graphics.PixelFormat;
import android.view.MotionEvent;

import com.android.support.DataExtractor;

import jp.co.lorretor.fzgui.GuiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private static List<String> engineLog() {
        return ShadowLog.getLogsForTag("altera-engine").stream().map(l -> l.msg).collect(Collectors.toList());
    }

    @Test
    public void launcherStartsGuiAssetsAndRenderThread() throws Exception {
        // The static field outlives a test, so it is cleared so that the join below waits on the
        // thread started by this launch.
        VulkanView._thread = null;
        Activity activity = Launch.launch();

        assertSame(activity, GuiManager.getActivity());
        // Extraction runs inside onCreate, so all five packs exist by the time launch returns.
        for (int pack = 1; pack <= 5; pack++)
            assertTrue(new File(activity.getFilesDir(), "assetpacks/assetpack" + pack + "/placeholder.txt").exists());
        VulkanView._thread.join();
        // With no surface given, mainloop is the only engine line the render thread writes.
        assertEquals(List.of("mainloop"), engineLog());
    }

    @Test
    public void surfaceCallbacksReachEngine() throws Exception {
        VulkanView view = Launch.viewOf(Launch.launch());
        ShadowSurfaceView.FakeSurfaceHolder holder = Launch.windowHolder();
        view.surfaceCreated(holder);
        view.surfaceChanged(holder, PixelFormat.RGBA_8888, 640, 480);
        view.surfaceDestroyed(holder);
        // The holder built the surface, so the test releases it.
        holder.getSurface().release();
        // containsAll is used because the log also holds lines written during launch.
        assertTrue(engineLog().containsAll(List.of("onSurfaceCreated surface", "onSurfaceChanged 640 480", "onSurfaceDestroyed")));
    }

    /** Finger n, by its pointer id, is at (10 + 20n, 20 + 20n). */
    private static MotionEvent fingers(int action, long time, int... ids) {
        // Positions come from pointer ids rather than indices, so a finger keeps its place across
        // events: id 1 sits at (30, 40).
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[ids.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[ids.length];
        for (int i = 0; i < ids.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = ids[i];
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 10 + 20 * ids[i];
            coords[i].y = 20 + 20 * ids[i];
        }
        return MotionEvent.obtain(0, time, action, ids.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void touchBatchesAreFramedByMarkers() throws Exception {
        VulkanView view = Launch.viewOf(Launch.launch());
        view.onTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_DOWN, 10, 20, 0));
        view.onTouchEvent(MotionEvent.obtain(0, 110, MotionEvent.ACTION_MOVE, 15, 25, 0));
        view.onTouchEvent(MotionEvent.obtain(0, 120, MotionEvent.ACTION_UP, 15, 25, 0));
        // The pointer index field is 1, so the pointer going down is the second one, id 1.
        view.onTouchEvent(fingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 130, 0, 1));
        view.onTouchEvent(fingers(MotionEvent.ACTION_POINTER_UP, 140, 0, 1));
        view.onTouchEvent(fingers(MotionEvent.ACTION_MOVE, 150, 1));

        List<String> touches = engineLog().stream().filter(m -> m.startsWith("setTouchPoint "))
                .map(m -> m.substring("setTouchPoint ".length())).collect(Collectors.toList());
        // Each event is framed by an id -1 line and an id -2 line carrying its time. In between,
        // each pointer gets one line of action, id, x and y. The pointer the action names gets it
        // (1 down, 2 up), and the others get 3: at 130 id 0 gets 3 and id 1 gets 1.
        assertEquals(Arrays.asList(
                "0 -1 0.0 0.0 100", "1 0 10.0 20.0 100", "1 -2 0.0 0.0 100",
                "0 -1 0.0 0.0 110", "3 0 15.0 25.0 110", "3 -2 0.0 0.0 110",
                "0 -1 0.0 0.0 120", "2 0 15.0 25.0 120", "2 -2 0.0 0.0 120",
                "0 -1 0.0 0.0 130", "3 0 10.0 20.0 130", "1 1 30.0 40.0 130", "1 -2 0.0 0.0 130",
                "0 -1 0.0 0.0 140", "2 0 10.0 20.0 140", "3 1 30.0 40.0 140", "3 -2 0.0 0.0 140",
                "0 -1 0.0 0.0 150", "3 1 30.0 40.0 150", "3 -2 0.0 0.0 150"), touches);
    }

    @Test
    public void assetPacksExtractOncePerVersion() {
        Application app = RuntimeEnvironment.getApplication();
        File pack = new File(app.getFilesDir(), "assetpacks/assetpack5/placeholder.txt");

        // The first run unpacks and records the current version. After the file is deleted, a
        // second run skips unpacking and it stays gone.
        new DataExtractor().ExtractData(app);
        assertTrue(pack.exists());

        pack.delete();
        new DataExtractor().ExtractData(app);
        assertFalse(pack.exists());

        // A different stored version forces the packs to be unpacked again.
        DataExtractor.sharedPrefs(app).edit().putString("version", "1.2.42").commit();
        new DataExtractor().ExtractData(app);
        assertTrue(pack.exists());
    }

    @Test
    public void failedExtractionIsNotMarkedDone() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File data = Files.createTempDirectory("data").toFile();
        // A plain file where the files directory should be: no entry can be written.
        new File(data, "files").createNewFile();
        new DataExtractor().ExtractData(new ContextWrapper(app) {
            @Override
            public File getFilesDir() {
                return new File(data, "files");
            }
        });
        // The wrapper only overrides getFilesDir, so the done flag is read from the same app
        // preferences, where it stays unset.
        assertFalse(DataExtractor.getExtracted(app));
    }

    @Test
    public void extractedDataWithoutVersionNameIsUpToDate() {
        Application app = RuntimeEnvironment.getApplication();
        // A null versionName still lets the first run be recorded, so the second run skips and the
        // deleted file stays missing.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = null;
        new DataExtractor().ExtractData(app);
        File pack = new File(app.getFilesDir(), "assetpacks/assetpack1/placeholder.txt");
        pack.delete();
        new DataExtractor().ExtractData(app);
        assertFalse(pack.exists());
    }
}
