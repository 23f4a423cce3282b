// The start (see README): not the app, and not a test. It starts the race-site stand-in, then the
// app under Robolectric, its host here: MainActivity through the manifest's launcher intent, as
// Android does, then each activity the app starts from there. It writes a PNG of each screen
// under target/screens and prints their paths. The device's part (the three sounds, the location
// permission) is set here, as a device would have it.
package launcher;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.dalbetia.virtualrace.R;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Paths;

import racesite.RaceSite;

public final class StartApp {

    public static void main(String[] args) throws IOException {
        RaceSite site = RaceSite.start(Paths.get("stubs/racesite/data.json"));
        Result result;
        try {
            result = new JUnitCore().run(Screens.class);
        } finally {
            site.stop();
        }
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The three sounds the app plays, as a device's media player knows them. */
    public static void registerSounds() {
        String packageName = RuntimeEnvironment.getApplication().getPackageName();
        for (int sound : new int[] {R.raw.startgun, R.raw.finishcheering, R.raw.milebell}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + packageName + "/" + sound),
                    new ShadowMediaPlayer.MediaInfo(500, 0));
        }
    }

    public static void grantLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** The intent Android's launcher sends: the manifest's MAIN/LAUNCHER activity. */
    public static Intent launcherIntent() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        return intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
    }

    /** Starts the activity an intent names, as Android would, and lets its main looper run. */
    public static Activity launch(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Draws the activity's window into a PNG under target/screens. */
    public static File snap(Activity activity, String name) throws IOException {
        View window = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File file = new File("target/screens", name + ".png");
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Screens {
        @Test
        public void start() throws IOException {
            registerSounds();
            grantLocation();
            Intent intent = launcherIntent();
            while (intent != null) {
                Activity activity = launch(intent);
                System.out.println(snap(activity, activity.getClass().getSimpleName()).getAbsolutePath());
                intent = shadowOf(activity).getNextStartedActivity();
            }
        }
    }
}
