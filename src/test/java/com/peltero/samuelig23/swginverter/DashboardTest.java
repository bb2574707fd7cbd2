/*
 * Robolectric tests of MainActivity's dashboard against the inverter that StandInRule serves,
 * where start() takes key=value settings for its replies. Each test opens the dashboard through
 * open() and waits on the screen for a sign that replies have arrived. It then checks texts, text
 * colours, arrow drawables and stored preferences. After every test, leave() pauses whichever
 * controller is still open. A test that needs a second start calls leave() and link.after() itself
 * in between.
 */
package com.peltero.samuelig23.swginverter;

import static com.peltero.samuelig23.swginverter.StandInRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    @Rule
    public StandInRule link = new StandInRule();
    /**
     * Set by open(); a test that pauses the dashboard itself clears it so leave() does not pause
     * it a second time.
     */
    ActivityController<MainActivity> controller;

    MainActivity open() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    @After
    public void leave() {
        // Null when no dashboard was opened or the test already paused it.
        if (controller != null) {
            controller.pause();
        }
    }

    static String text(MainActivity dashboard, int id) {
        return ((TextView) dashboard.findViewById(id)).getText().toString();
    }

    static int color(MainActivity dashboard, int id) {
        return ((TextView) dashboard.findViewById(id)).getCurrentTextColor();
    }

    /**
     * Robolectric's shadow records the resource id a drawable was built from, so arrows and icons
     * can be compared by id.
     */
    static int image(MainActivity dashboard, int id) {
        return shadowOf(((ImageView) dashboard.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void liveStatusShowsTheReadings() throws Exception {
        link.start("l1in=118", "l1out=119", "load=035", "l2in=121", "l2out=122", "l2load=45.6",
                "mode=002", "error=005", "battery=22.5");
        final MainActivity dashboard = open();
        // 24 V bank, low battery 21.0: red from 23.0 V down, once 036 and 070 are in.
        waitFor("the battery in red", () -> color(dashboard, R.id.batvoltagetext) == Color.RED);
        assertEquals("22.5 V", text(dashboard, R.id.batvoltagetext));
        assertEquals("118 V", text(dashboard, R.id.gridvoltage1text));
        assertEquals("119 V", text(dashboard, R.id.loadvoltage1text));
        // load=035 shows as 35 %, so the leading zero is dropped.
        assertEquals("35 %", text(dashboard, R.id.loadpercent1text));
        assertEquals("121 V", text(dashboard, R.id.gridvoltage2text));
        assertEquals("122 V", text(dashboard, R.id.loadvoltage2text));
        // l2load=45.6 shows as 46 %: the fractional load is rounded to a whole percent.
        assertEquals("46 %", text(dashboard, R.id.loadpercent2text));
        // error=005 outranks the mode on the status bar and is shown in red.
        assertEquals("Over Load", text(dashboard, R.id.statusbartxt));
        assertEquals(Color.RED, color(dashboard, R.id.statusbartxt));
        // mode 2, charging: the battery arrow points down, grid and load lines carry power
        assertEquals(R.drawable.lineavd, image(dashboard, R.id.inverterbatarrow));
        assertEquals(R.drawable.lineahd, image(dashboard, R.id.gridinverterarrowimg));
        assertEquals(R.drawable.lineahd, image(dashboard, R.id.inverterloadarrow));
    }

    @Test
    public void deviceInfoIsKeptAnd120VoltsShowsL1Alone() throws Exception {
        // l1in=085 lies under lowline=090, and ac=120 selects the single-line layout.
        link.start("ac=120", "l1in=085", "lowline=090", "highline=130", "model=040", "dc=48");
        final MainActivity dashboard = open();
        final View overlay = dashboard.findViewById(R.id.progress_overlay);
        // Waiting for the overlay to hide gives the first replies time to be stored before the
        // preferences are read.
        waitFor("the overlay to hide", () -> overlay.getVisibility() == View.INVISIBLE);
        SharedPreferences prefs = dashboard.getSharedPreferences("myprefs", Context.MODE_PRIVATE);
        assertEquals("040", prefs.getString("potencia", null));
        assertEquals("48", prefs.getString("voltbateria", null));
        assertEquals("120", prefs.getString("voltajeac", null));
        assertEquals("21.0", prefs.getString("bajabat", null));
        assertEquals("090", prefs.getString("lowline", null));
        assertEquals("130", prefs.getString("highline", null));
        // With ac=120, L1 below its low line reads Low Line while every L2 view stays blank and
        // its icon white.
        waitFor("the 120 V branch", () -> text(dashboard, R.id.ipl1sttextView).contains("Low Line"));
        assertEquals("", text(dashboard, R.id.gridvoltage2text));
        assertEquals("", text(dashboard, R.id.ipl2sttextView));
        assertEquals(R.drawable.white, image(dashboard, R.id.ipl2imageView));
        assertEquals("Invirtiendo", text(dashboard, R.id.statusbartxt));
        // With no mode or error set, the status shows Invirtiendo in black rather than a red
        // alarm.
        assertEquals(Color.BLACK, color(dashboard, R.id.statusbartxt));
    }

    @Test
    public void l2StatusIsJudgedOnTheL2InputVolts() throws Exception {
        // Only the L2 input is low here, so a Low Line on L2 proves its status comes from l2in and
        // not from L1.
        link.start("l1in=120", "l2in=085");
        final MainActivity twoLines = open();
        // The exact string, leading spaces and newline included, pins the layout of the status
        // text as well.
        waitFor("L2 low line", () -> text(twoLines, R.id.ipl2sttextView).equals("      L2\nLow Line"));
        assertEquals("L1", text(twoLines, R.id.ipl1sttextView));
        // The first dashboard is paused and the link reset by hand so a second start can run in
        // the same test.
        leave();
        link.after();
        // 360 V: L2 repeats L1
        link.start("ac=360", "l1in=140", "l2in=120");
        final MainActivity threeSixty = open();
        waitFor("L2 high line", () -> text(threeSixty, R.id.ipl2sttextView).equals("      L2\nHigh Line"));
        // L2 shows 140 V, the L1 input, not the 120 set for l2in, and is flagged in red.
        assertEquals("140 V", text(threeSixty, R.id.gridvoltage2text));
        assertEquals(Color.RED, color(threeSixty, R.id.ipl2sttextView));
    }

    @Test
    public void leftByItsBackKeyItConnectsNoMore() throws Exception {
        link.start();
        final MainActivity dashboard = open();
        final View overlay = dashboard.findViewById(R.id.progress_overlay);
        waitFor("the overlay to hide", () -> overlay.getVisibility() == View.INVISIBLE);
        // Back key then pause is how the dashboard is left; controller is cleared so leave() does
        // not pause it again.
        dashboard.onBackPressed();
        controller.pause();
        controller = null;
        // a timer left running would connect again on its 6th tick with no reply
        StandInRule.run(7000);
        // Passes only if the time run after leaving queued no further connection attempt.
        StandInRule.assertNoConnectTask(1);
    }

    @Test
    public void noReplyIn4SecondsAsksToCheckTheWifi() throws Exception {
        // The returned inverter is closed at once, so the dashboard's requests never get an
        // answer.
        link.start().close();
        MainActivity dashboard = open();
        // Idling 3900 ms stays just under the four-second limit with no toast; 200 ms more crosses
        // it, and the Wi-Fi toast must show with the overlay hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3900));
        assertNull(ShadowToast.getLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals("Verifique conexion wifi", ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, dashboard.findViewById(R.id.progress_overlay).getVisibility());
    }
}
