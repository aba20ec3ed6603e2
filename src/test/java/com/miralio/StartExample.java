/*
 * Follows the app from SplashActivity through each activity it starts in turn and saves a PNG of
 * each window, plus one with the drawer open when the layout has one, into target/screens, named
 * by step number and class. Native graphics mode makes the drawing produce real pixels. The run
 * ends when an activity starts nothing within the wait or starts an intent with no explicit
 * component.
 */
package com.miralio;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

import com.miralio.activities.SplashActivity;
import com.miralio.preview.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start example (not part of the test suite): starts the server stand-in on loopback, launches SplashActivity
 * as the launcher does, follows each activity it starts and writes a screenshot of each to target/screens/.
 * Run: mvn -B test -Dtest=StartExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    @Test
    public void start() throws Exception {
        System.out.println("server stand-in at " + TestServer.start());
        File dir = new File("target/screens");
        // Its result is ignored; a folder that already exists is fine.
        dir.mkdirs();
        Activity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        for (int step = 1; activity != null; step++) {
            Intent next = null;
            // Waits up to 200 rounds of 50 ms, about 10 seconds, for the next start. It reads the
            // application's shadow, so a start from any activity is seen.
            for (int i = 0; i < 200 && next == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
                next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
            // The shot is taken after the wait, so the looper has run the screen's posted work by
            // then.
            shoot(activity, new File(dir, step + "-" + activity.getClass().getSimpleName() + ".png"));
            DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
            if (drawer != null) {
                // Opened without animation, so one idle settles it before the second shot.
                drawer.openDrawer(GravityCompat.START, false);
                shadowOf(Looper.getMainLooper()).idle();
                shoot(activity, new File(dir, step + "-" + activity.getClass().getSimpleName() + "-drawer.png"));
            }
            // Stops when nothing was started or the intent names no class, as with an implicit
            // action. Otherwise it builds the named class with that very intent; for example, step
            // 1 is SplashActivity and step 2 is whatever it starts.
            activity = next == null || next.getComponent() == null ? null : (Activity) Robolectric
                    .buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                    .setup().get();
        }
    }

    private static void shoot(Activity activity, File file) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // At least 1 by 1, because createBitmap rejects a zero width or height, as for a decor
        // view that was never laid out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen " + file);
    }
}
