/*
 * Drives a fresh launch under Robolectric. It builds the onboarding activity, taps its close
 * button, checks that the recorded next intent targets MainActivity, builds MainActivity from that
 * intent, and saves a PNG of each screen. Native graphics mode makes drawing produce real pixels,
 * so the screenshots show the rendered views.
 */
package com.lanrizo.theorytest;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;


import com.lanrizo.theorytest.startscreen.MainActivity;
import com.lanrizo.theorytest.startscreen.onboarding.OnboardingActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/** The README's start command: the launcher activity, then the main screen, with screenshots. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @Test
    public void freshInstallShowsOnboardingThenMainScreen() throws Exception {
        OnboardingActivity onboarding = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
        screenshot(onboarding, "onboarding.png");
        onboarding.findViewById(com.lanrizo.theorytest.pcv.full.R.id.close_imageview).performClick();
        // Robolectric records started intents instead of launching them, so the test builds the
        // next activity itself from the recorded intent.
        Intent next = shadowOf(onboarding).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // Runs the work posted during setup so the screenshot shows the settled screen.
        ShadowLooper.idleMainLooper();
        screenshot(main, "main.png");
    }

    /**
     * Fixes the decor view at 1080x1920 with exact measure specs, lays it out and draws it into a
     * bitmap. Without the measure and layout pass the views would have no size to draw.
     */
    public static void screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screenshots");
        // The directory is relative to the working directory. A file of the same name is
        // overwritten, since FileOutputStream truncates it.
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
