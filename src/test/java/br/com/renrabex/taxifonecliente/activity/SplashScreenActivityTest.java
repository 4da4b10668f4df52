/*
 * Robolectric tests of the splash screen on a first start, with the servers from startStandins
 * running and no saved account. The first checks that the launcher intent opens the splash and
 * that it moves on to the login tabs. The second runs the splash through pause, stop, restart and
 * resume before it moves on, and expects exactly one login screen.
 */
package br.com.renrabex.taxifonecliente.activity;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import br.com.renrabex.taxifonecliente.AppTestSupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {

    @Test
    public void launcherOpensSplashWhichMovesToLoginOnFirstStart() throws Exception {
        AppTestSupport.startStandins();
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher intent for the package must name the splash, so the splash is what a user
        // sees first.
        assertEquals(SplashScreenActivity.class.getName(), launch.getComponent().getClassName());

        Robolectric.buildActivity(SplashScreenActivity.class, launch).setup().get();
        Intent next = AppTestSupport.nextStartedActivity(20000);

        assertNotNull("the splash moved on", next);
        assertEquals(LoginTabsActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void splashLeftAndReturnedToBeforeItMovesOnOpensOneLoginScreen() throws Exception {
        AppTestSupport.startStandins();
        // Leaving and returning runs before the splash has moved on, so any work it restarts could
        // otherwise start a second screen.
        Robolectric.buildActivity(SplashScreenActivity.class, new Intent()).setup().pause().stop().restart().resume();
        Intent next = AppTestSupport.nextStartedActivity(20000);

        assertEquals(LoginTabsActivity.class.getName(), next.getComponent().getClassName());
        // A second intent within 3000 would mean the restart started the login tabs again.
        assertNull("one login screen only", AppTestSupport.nextStartedActivity(3000));
    }
}
