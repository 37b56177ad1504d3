/*
 * Drives a full app start inside Robolectric and reports what ends up on screen. launch() seeds
 * the first_launch preference when asked, starts the launcher activity, keeps starting whatever
 * the newest activity asked for, waits for the colour import, then dumps the final window and its
 * dialogs. start() and printTexts() are its shared steps, and each step idles the main looper so
 * posted work has run before anything is read.
 */
package com.dalsatra.duluxcanada;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalsatra.duluxcanada.provider.ColorDatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android would, from the manifest's launcher activity, follows the activities
 * it opens, prints the texts the screen shows and the analytics it logged, and writes a screenshot
 * to target/screen.png. Not a test of a job: run it with
 *   mvn -B test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false [-Dfirst_launch=false]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        // Without -Dfirst_launch the preference is left as it is; parseBoolean turns any value but
        // "true" (in any case) into false.
        String firstLaunch = System.getProperty("first_launch");
        if (firstLaunch != null)
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putBoolean("first_launch", Boolean.parseBoolean(firstLaunch)).commit();

        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        Activity activity = start(launcher.activityInfo.name, intent);
        // getNextStartedActivity removes the intent it returns, so each pass follows whatever the
        // newest activity asked for; an intent with no component, such as a link for a browser,
        // ends the chain instead of being started.
        for (Intent next = shadowOf(activity).getNextStartedActivity(); next != null && next.getComponent() != null;
             next = shadowOf(activity).getNextStartedActivity())
            activity = start(next.getComponent().getClassName(), next);

        ColorDatabaseHelper helper = ColorDatabaseHelper.getInstance(activity);
        // Thread.sleep(20) is the loop's update step, so each idle is followed by a 20 ms pause;
        // once 20 seconds pass, the dump goes ahead without any error.
        for (long end = System.currentTimeMillis() + 20000; helper.importing && System.currentTimeMillis() < end; Thread.sleep(20))
            shadowOf(getMainLooper()).idle();
        // Delivers whatever the import posted when it finished.
        shadowOf(getMainLooper()).idle();

        View screen = activity.getWindow().getDecorView();
        System.out.println("Screen of " + activity.getClass().getSimpleName() + ":");
        printTexts(screen);
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        // Each showing dialog gets its own dim layer (alpha 120 of 255) over what is already
        // drawn, then is centred: a 700 px wide dialog on the 822 px wide w411dp xhdpi screen
        // shifts right by 61 px.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (!dialog.isShowing())
                continue;
            View window = dialog.getWindow().getDecorView();
            System.out.println("Dialog:");
            printTexts(window);
            canvas.drawColor(Color.argb(120, 0, 0, 0));
            canvas.save();
            canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
            canvas.restore();
        }
        // FileOutputStream fails if the target folder does not exist under the working directory.
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
        for (ShadowLog.LogItem item : ShadowLog.getLogs())
            if (item.tag.equals("FirebaseAnalytics") || item.tag.equals("Tracker"))
                System.out.println("Log " + item.tag + ": " + item.msg);
    }

    /**
     * asSubclass throws ClassCastException when the name is not an Activity; setup() takes the
     * activity through create, start and resume.
     */
    private static Activity start(String className, Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(className).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    /**
     * A view that is not VISIBLE hides its whole subtree; TextView subclasses such as buttons
     * print too.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
