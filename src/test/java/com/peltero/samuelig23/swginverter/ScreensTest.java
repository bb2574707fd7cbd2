/*
 * Robolectric tests of behaviour shared across screens. They check that every screen opens with
 * its layout and that the login accepts only the password resource. Polling screens are run
 * through StandInRule to check that, once left, they stop their link and timer and read nothing
 * from a short reply. open() builds any activity class taken from an Object table. The loops open,
 * check and pause each screen before the next, so their links never overlap.
 */
package com.peltero.samuelig23.swginverter;

import static com.peltero.samuelig23.swginverter.StandInRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    @Rule
    public StandInRule link = new StandInRule();

    /**
     * The unchecked cast lets the tables hold classes as Object; a row with a non-activity class
     * would fail only at run time.
     */
    @SuppressWarnings("unchecked")
    static ActivityController<? extends Activity> open(Object screen) {
        return Robolectric.buildActivity((Class<? extends Activity>) screen).setup();
    }

    @Test
    public void everyActivityOpensWithItsLayout() throws Exception {
        link.start();
        // Each row pairs a screen with one view id expected in its layout; findViewById returns
        // null if the layout lacks it.
        Object[][] screens = {
                {MainActivity.class, R.id.statusbartxt}, {loginActivity.class, R.id.loginbutton},
                {invertertable.class, R.id.inverterswitch}, {cargadortable.class, R.id.equalizacionswitch},
                {lineatable.class, R.id.highlinebutton}, {lbxtable.class, R.id.lbxswitch},
                {infotable.class, R.id.firmwaretextView}, {ahbancoActivity.class, R.id.spinner2},
                {ampcargadorActivity.class, R.id.btnSubmit}};
        for (Object[] screen : screens) {
            ActivityController<? extends Activity> controller = open(screen[0]);
            assertNotNull(screen[0] + " shows its layout", controller.get().findViewById((Integer) screen[1]));
            // A full teardown before the next screen, so one screen's timer or link cannot leak
            // into the next check.
            controller.pause().stop().destroy();
        }
        // The settings list is checked through its adapter instead: five entries.
        settingslistActivity list = Robolectric.buildActivity(settingslistActivity.class).setup().get();
        assertEquals(5, list.getListAdapter().getCount());
    }

    @Test
    public void loginOpensTheSettingsOnlyWithThePassword() {
        loginActivity login = Robolectric.buildActivity(loginActivity.class).setup().get();
        EditText password = login.findViewById(R.id.password);
        // Both an empty entry and a wrong one must toast, start nothing and leave the login open.
        for (String wrong : new String[] {"", "1234"}) {
            password.setText(wrong);
            login.findViewById(R.id.loginbutton).performClick();
            assertEquals("Contraseña incorrecta", ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(login).getNextStartedActivity());
            assertFalse(login.isFinishing());
        }
        // Only the exact resource string gets past the login.
        password.setText(login.getString(R.string.login_password));
        login.findViewById(R.id.loginbutton).performClick();
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(settingslistActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void aScreenLeftLeavesNoLinkBehind() throws Exception {
        link.start();
        // AsyncTask runs the ConnectTasks one after another: the last screen reads only if each
        // one before stopped its link and queued no second ConnectTask, even one whose task
        // started late (here held until the screen has resumed).
        Class<?>[] screens = {MainActivity.class, lbxtable.class, lineatable.class};
        for (Class<?> screen : screens) {
            // Holding the connect task until setup has returned means its task starts only after
            // the screen resumed; countDown then releases it.
            CountDownLatch hold = StandInRule.holdConnectTasks();
            final ActivityController<? extends Activity> controller = open(screen);
            hold.countDown();
            waitFor(screen + "'s reply", () ->
                    controller.get().findViewById(R.id.progress_overlay).getVisibility() == View.INVISIBLE);
            // Pausing must stop this screen's link, or the next screen's task would wait behind
            // it.
            controller.pause();
        }
        final invertertable inverter = Robolectric.buildActivity(invertertable.class).setup().get();
        // lowBattery fills only once invertertable's own task has run and read its reply.
        waitFor("the inverter screen's read", () -> inverter.lowBattery.length() > 0);
    }

    @Test
    public void aReplyShortOfAFieldIsNotRead() throws Exception {
        // an empty field drops out of each reply: 10 fields where the screens read 11
        link.start("s4=", "r35a=", "r36a=", "r38a=", "ip1=");
        // Each row pairs a screen with a view that a full reply would fill; with a field missing
        // it must stay empty.
        Object[][] screens = {
                {MainActivity.class, R.id.batvoltagetext}, {cargadortable.class, R.id.vfloateditText},
                {invertertable.class, R.id.lowbatteryeditText}, {lbxtable.class, R.id.lbcieditText},
                {infotable.class, R.id.firmwaretextView}};
        for (Object[] screen : screens) {
            ActivityController<? extends Activity> controller = open(screen[0]);
            // Two seconds of running time for the link to answer before the view is checked.
            StandInRule.run(2000);
            assertEquals(screen[0] + " read a short reply", 0,
                    ((TextView) controller.get().findViewById((Integer) screen[1])).length());
            controller.pause();
        }
    }

    @Test
    public void aScreenLeftBeforeAnyReplyAsksAndWarnsNoMore() throws Exception {
        // Closing the returned inverter means no reply ever comes, so only the no-reply path can
        // run.
        link.start().close();
        Class<?>[] screens = {MainActivity.class, invertertable.class, cargadortable.class, lbxtable.class,
                infotable.class};
        for (Class<?> screen : screens) {
            ActivityController<? extends Activity> controller = open(screen);
            // Paused before any reply, then idled 5 s, past the 4 s no-reply limit: a toast would
            // appear if the timer still ran.
            controller.pause();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            assertEquals(screen + " warned after it was left", 0, ShadowToast.shownToastCount());
            // Reads the screen's timer field by reflection. Scheduling on a cancelled
            // java.util.Timer throws IllegalStateException, so reaching fail means the timer still
            // accepts work.
            Timer timer = (Timer) screen.getDeclaredField("timer").get(controller.get());
            try {
                timer.schedule(new TimerTask() {
                    public void run() {
                    }
                }, 0);
                fail(screen + " still polls after it was left");
            } catch (IllegalStateException cancelled) {
                // the timer was cancelled
            }
        }
    }
}
