/*
 * Runs the app's launch path as three activities, each built from the intent the one before it
 * started. It checks that the splash stores the country before moving on and that the home grid
 * fills with categories from the backend.
 */
package com.pelmemex.timbrit.ui;

import static com.pelmemex.timbrit.Backend.await;
import static com.pelmemex.timbrit.Backend.nextStarted;
import static com.pelmemex.timbrit.Backend.screenshot;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.pelmemex.timbrit.Backend;
import com.pelmemex.timbrit.R;
import com.pelmemex.timbrit.models.LoopbackClient;
import com.pelmemex.timbrit.ui.main.MainActivity;
import com.pelmemex.timbrit.ui.splash.SplashActivity;
import com.pelmemex.timbrit.ui.upgrade.UpgradeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app opened as a user opens it: splash, upgrade, then the home with the backend's
 * categories. The README's start command runs this test; it leaves a PNG of each screen in
 * target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Test
    public void launchStoresTheCountryAndReachesTheHome() throws Exception {
        // Reset runs before the splash is built, so its backend calls see the initial data.
        Backend.reset();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        screenshot(splash, "1-splash");

        // nextStarted gives the intent the splash started; it must target the upgrade screen, and
        // by then the client must hold the en_US country.
        Intent upgradeIntent = nextStarted(splash);
        assertEquals(UpgradeActivity.class.getName(), upgradeIntent.getComponent().getClassName());
        assertEquals("en_US", LoopbackClient.getInstance().getCountry().getIso());

        // Each screen is built from its predecessor's intent, so its extras arrive as they would
        // in the app.
        UpgradeActivity upgrade = Robolectric.buildActivity(UpgradeActivity.class, upgradeIntent).setup().get();
        Intent mainIntent = nextStarted(upgrade);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, mainIntent).setup().get();
        RecyclerView grid = main.findViewById(R.id.home_rubros_recyclerview);
        // The home grid fills asynchronously, so the test waits until its adapter holds more than
        // eight categories before taking the screenshot.
        await(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() > 8);
        screenshot(main, "2-home");
    }
}
