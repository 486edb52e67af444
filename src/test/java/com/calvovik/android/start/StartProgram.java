/*
 * Runs the app inside Robolectric against a local backend and reports what the launcher screen
 * shows. pointEnvironmentAt must run before the first activity is built, because the application
 * loads lazily and its onCreate reads the preference file written there. visibleText collects the
 * launcher's strings by walking its decor view, and the test then draws the same view into a
 * bitmap saved as a PNG. The backend is stopped in a finally block, so its port is freed even when
 * a step throws.
 */
package com.calvovik.android.start;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calvovik.android.crm.LauncherActivity;
import com.calvovik.backend.BackendStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the program: the backend stand-in on loopback, the environment setting pointing at it,
 * then Robolectric creates the Application from the manifest and opens LauncherActivity. Prints
 * what the screen shows and writes target/launcher.png.
 * Run: mvn -B test -Dtest=StartProgram -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {DeviceRestrictionsManagerShadow.class, ApplicationStartShadow.class,
        DeviceJobsShadow.class, DeviceSyncShadow.class})
public class StartProgram {

    /**
     * Stores the environment setting (EnvironmentPreferenceFragment's "environment_riq") on the
     * device before the Application is created, so its onCreate reads it as on a device where it
     * was set earlier.
     */
    static void pointEnvironmentAt(String url) throws IOException {
        // SharedPreferences keeps its files in the shared_prefs folder under the app's data
        // directory, so a file named environment_preferences.xml there is read as the
        // "environment_preferences" preference file.
        Path prefs = RuntimeEnvironment.getTempDirectory()
                .createIfNotExists("com.calvovik.android-dataDir").resolve("shared_prefs");
        Files.createDirectories(prefs);
        // This follows the XML layout SharedPreferences stores on disk: a map of typed entries,
        // here a single string entry holding the backend URL.
        String xml = "<?xml version='1.0' encoding='utf-8' standalone='yes' ?>\n<map>\n"
                + "    <string name=\"environment_riq\">" + url + "</string>\n</map>\n";
        Files.write(prefs.resolve("environment_preferences.xml"), xml.getBytes(StandardCharsets.UTF_8));
    }

    /** The text of every shown TextView under the view, in layout order. */
    static List<String> visibleText(View view, List<String> out) {
        // A view is checked before its children, so the list is in pre-order. isShown also
        // requires every ancestor to be visible, and empty texts are skipped.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                visibleText(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }

    @Test
    public void start() throws Exception {
        // Port 0 lets the backend take any free port; getUrl reports the one it got.
        BackendStandIn backend = BackendStandIn.start(0);
        try {
            pointEnvironmentAt(backend.getUrl());
            // setup() runs create, start and resume. Because the application is lazy, the
            // Application is also created here, after the preference file exists.
            LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
            // Runs the work posted to the main looper, so the screen has settled before it is read
            // or drawn.
            shadowOf(Looper.getMainLooper()).idle();

            View screen = launcher.getWindow().getDecorView();
            System.out.println("Backend stand-in: " + backend.getUrl());
            System.out.println("LauncherActivity shows: " + visibleText(screen, new ArrayList<>()));
            // The bitmap takes the decor view's laid-out size. NATIVE graphics mode lets draw()
            // produce real pixels instead of a blank image.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            File png = new File("target/launcher.png");
            // Creates target/ if it is missing; an existing folder is left as it is.
            png.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality value 100 has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + png.getAbsolutePath());
        } finally {
            // Stopping in finally frees the backend even when drawing or an assertion throws.
            backend.stop();
        }
    }
}
