package net.zalnorio.mobilocker;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app under Robolectric, its host here: the host creates LockerApplication from the
 * manifest, launches the LAUNCHER activity as Android would, and this prints what is on screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /**
     * Runs the test class through JUnit so it can be started as a plain program. It prints each
     * failure's trace and exits with 0 only when every test passed.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(StartApp.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws ClassNotFoundException {
        LockerApplication application = (LockerApplication) RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(application.getPackageName());
        // Uses the first activity that matches MAIN with LAUNCHER in this package. If the manifest
        // declares none, get(0) throws.
        ResolveInfo info = application.getPackageManager().queryIntentActivities(launcher, 0).get(0);
        // Gives the intent an explicit component, so the activity receives an intent like the one
        // Android delivers on launch.
        launcher.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        Class<? extends Activity> launcherClass = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcherClass, launcher);
        // setup() takes the activity through create, start and resume and makes it visible.
        controller.setup();
        // Runs the tasks still queued on the main looper, so text they set is on screen before
        // printing.
        ShadowLooper.idleMainLooper();
        Activity activity = controller.get();
        System.out.println("Application: " + application.getClass().getName());
        System.out.println("Resumed activity: " + activity.getClass().getName());
        printTexts(activity.getWindow().getDecorView());
    }

    /**
     * Walks the view tree depth first and prints each non-empty text. A view that is not VISIBLE
     * is skipped together with all of its children.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  [" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
