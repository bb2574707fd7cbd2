/*
 * Robolectric tests for each settings screen against the inverter returned by link.start, whose
 * get(key) shows the value last stored. A typical test seeds values and waits for the screen's
 * read to fill its fields. It then types a new value, clicks, and checks both the inverter and the
 * Data Ok toast. clickUntil retries clicks dropped while the link connects, and
 * assertEmptyEntryRefused checks the refusal of an empty field. storePower seeds the power the
 * dashboard would have kept. holdConnectTasks lets a test act before a screen's link exists.
 */
package com.peltero.samuelig23.swginverter;

import static com.peltero.samuelig23.swginverter.StandInRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.CountDownLatch;

import stubs.InverterStandIn;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
    @Rule
    public StandInRule link = new StandInRule();

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static void type(Activity screen, int id, String value) {
        ((TextView) screen.findViewById(id)).setText(value);
    }

    /** Clicks until done holds: a click made while the link still connects is dropped. */
    static void clickUntil(Activity screen, int button, StandInRule.Condition done) throws Exception {
        // Ten seconds of wall-clock time; each round clicks and then runs 500 ms, so about twenty
        // tries at most.
        long end = System.currentTimeMillis() + 10000;
        while (!done.holds()) {
            if (System.currentTimeMillis() > end) {
                fail("no answer to the click");
            }
            screen.findViewById(button).performClick();
            StandInRule.run(500);
        }
    }

    /** Clicks with an empty field: nothing may be sent, and the screen must come back at once. */
    static void assertEmptyEntryRefused(Activity screen, int field, int button) {
        type(screen, field, "");
        // Counting toasts before the click proves exactly one new toast came from it.
        int toasts = ShadowToast.shownToastCount();
        screen.findViewById(button).performClick();
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals("Data Fuera de Rango", ShadowToast.getTextOfLatestToast());
        // The refusal happens before anything is sent, so the overlay stays hidden and the button
        // enabled.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.progress_overlay).getVisibility());
        assertTrue(screen.findViewById(button).isEnabled());
    }

    static Class<?> next(Activity from) throws ClassNotFoundException {
        // peekNextStartedActivity leaves the Intent queued, unlike getNextStartedActivity; a
        // caller needing the following one must take this one off itself.
        return Class.forName(shadowOf(from).peekNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void inverterReadsAndWritesTheLowBattery() throws Exception {
        // region=001 is expected at spinner position 1.
        final InverterStandIn inverter = link.start("region=001", "lowbat=20.5", "autoon=24.5");
        final invertertable screen = Robolectric.buildActivity(invertertable.class).setup().get();
        waitFor("the 036 reply", () -> text(screen, R.id.lowbatteryeditText).equals("20.5"));
        assertEquals("24.5", text(screen, R.id.autooneditText));
        assertEquals(1, ((Spinner) screen.findViewById(R.id.spinner)).getSelectedItemPosition());
        assertTrue(((CompoundButton) screen.findViewById(R.id.inverterswitch)).isChecked());
        // a second 036 reply (the timer may ask more than once) must not switch the inverter off
        screen.mTcpClient.sendMessage("#:36:000:~");
        StandInRule.run(1000);
        assertTrue(((CompoundButton) screen.findViewById(R.id.inverterswitch)).isChecked());
        // The inverter's ready value must still be 001 after that extra message.
        assertEquals("001", inverter.get("ready"));
        type(screen, R.id.lowbatteryeditText, "22.5");
        clickUntil(screen, R.id.lowbatterybutton, () -> inverter.get("lowbat").equals("22.5"));
        waitFor("Data Ok", () -> ShadowToast.showedToast("Data Ok"));
        assertEmptyEntryRefused(screen, R.id.lowbatteryeditText, R.id.lowbatterybutton);
    }

    @Test
    public void chargerReadsAndWritesTheFloatVolts() throws Exception {
        final InverterStandIn inverter = link.start("charge=003", "absorb=004", "ah=004", "eq=001",
                "chmode=000", "battype=002", "float=27.0", "bulk=28.8");
        // The stored power 025 becomes the 25 Amps label on the screen.
        storePower("025");
        final cargadortable screen = Robolectric.buildActivity(cargadortable.class).setup().get();
        waitFor("the 035 reply", () -> text(screen, R.id.vfloateditText).equals("27.0"));
        assertEquals("28.8", text(screen, R.id.vBulkeditText));
        assertEquals("25 Amps", text(screen, R.id.ampcargtextView));
        assertEquals("004", text(screen, R.id.tabsorbeditText));
        // ah=004 and chmode=000 come back as the labels 350 Ah and 3 Etapas, not as their raw
        // codes.
        assertEquals("350 Ah", text(screen, R.id.ahbancotextView));
        assertEquals("3 Etapas", text(screen, R.id.modocargadortextView));
        // battype=002 selects spinner position 2.
        assertEquals(2, ((Spinner) screen.findViewById(R.id.spinner)).getSelectedItemPosition());
        assertTrue(((CompoundButton) screen.findViewById(R.id.equalizacionswitch)).isChecked());
        type(screen, R.id.vfloateditText, "27.5");
        screen.findViewById(R.id.vfloatbutton).performClick();
        waitFor("the float volts read again", () -> inverter.get("float").equals("27.5")
                && text(screen, R.id.vfloateditText).equals("27.5") && ShadowToast.showedToast("Data Ok"));
        screen.findViewById(R.id.ahbanBtn).performClick();
        assertEquals(ahbancoActivity.class, next(screen));
        // Takes the bank-screen Intent off the queue so the next peek sees the amps screen.
        shadowOf(screen).getNextStartedActivity();
        screen.findViewById(R.id.ampcargBtn).performClick();
        assertEquals(ampcargadorActivity.class, next(screen));
        assertEmptyEntryRefused(screen, R.id.vfloateditText, R.id.vfloatbutton);
    }

    @Test
    public void acceptedBankOpensTheCharger() throws Exception {
        final InverterStandIn inverter = link.start();
        // Held so the first tap lands before the screen's link exists.
        CountDownLatch hold = StandInRule.holdConnectTasks();
        final ahbancoActivity screen = Robolectric.buildActivity(ahbancoActivity.class).setup().get();
        // a tap before the link exists sends nothing and leaves the screen free
        screen.findViewById(R.id.btnSubmit).performClick();
        // assertNotEquals accepts both INVISIBLE and GONE: the early tap must not raise the
        // overlay.
        assertNotEquals(View.VISIBLE, screen.findViewById(R.id.progress_overlay).getVisibility());
        hold.countDown();
        ((Spinner) screen.findViewById(R.id.spinner2)).setSelection(12);
        waitFor("the link", () -> screen.mTcpClient != null);
        clickUntil(screen, R.id.btnSubmit, () -> shadowOf(screen).peekNextStartedActivity() != null);
        assertEquals(cargadortable.class, next(screen));
        assertEquals("012", inverter.get("ah"));
        assertTrue(ShadowToast.showedToast("Data Ok"));
    }

    @Test
    public void chargerAmpsFollowTheStoredPower() throws Exception {
        final InverterStandIn inverter = link.start();
        storePower("120");
        CountDownLatch hold = StandInRule.holdConnectTasks();
        // With power 120 stored, the spinner offers six options, the third being 40 Amps.
        ActivityController<ampcargadorActivity> controller = Robolectric.buildActivity(ampcargadorActivity.class).setup();
        final ampcargadorActivity screen = controller.get();
        screen.findViewById(R.id.btnSubmit).performClick(); // before the link: nothing is sent
        hold.countDown();
        Spinner options = screen.findViewById(R.id.spinner2);
        assertEquals(6, options.getCount());
        assertEquals("Opcion 3:    40 Amps", options.getItemAtPosition(2));
        // Position 4 is expected to reach the inverter as charge 004.
        options.setSelection(4);
        waitFor("the link", () -> screen.mTcpClient != null);
        clickUntil(screen, R.id.btnSubmit, () -> shadowOf(screen).peekNextStartedActivity() != null);
        assertEquals(cargadortable.class, next(screen));
        assertEquals("004", inverter.get("charge"));
        // left for the charger screen, it ends, so that coming back builds a screen that connects
        controller.pause();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void lineReadsAndWritesTheHighLine() throws Exception {
        link.start("lowline=085", "highline=135");
        final lineatable screen = Robolectric.buildActivity(lineatable.class).setup().get();
        waitFor("the 037 reply", () -> text(screen, R.id.highlineeditText).equals("135"));
        // lowline=085 shows as 85, with its leading zero dropped.
        assertEquals("85", text(screen, R.id.lowlineeditText));
        type(screen, R.id.highlineeditText, "140");
        // The low line is cleared before sending the high line; after the re-read it must show 85
        // again, so the high-line write left it alone.
        type(screen, R.id.lowlineeditText, "");
        screen.findViewById(R.id.highlinebutton).performClick();
        waitFor("the high line read again", () -> text(screen, R.id.highlineeditText).equals("140")
                && text(screen, R.id.lowlineeditText).equals("85") && ShadowToast.showedToast("Data Ok"));
        assertEmptyEntryRefused(screen, R.id.lowlineeditText, R.id.lowlinebutton);
    }

    @Test
    public void lbxReadsWritesAndShowsARefusal() throws Exception {
        link.start("lbco=005", "lbx=000", "lbci=025", "lbcih=002");
        final lbxtable screen = Robolectric.buildActivity(lbxtable.class).setup().get();
        waitFor("the 038 reply", () -> text(screen, R.id.lbcieditText).equals("25"));
        assertEquals("2", text(screen, R.id.lbciheditText));
        // lbco=005 shows as 5, and the delay field shows 15 for lbx=000.
        assertEquals("5", text(screen, R.id.LBCOdelaytextView));
        assertEquals("15", text(screen, R.id.lbxretrasoeditText));
        type(screen, R.id.lbcieditText, "26");
        screen.findViewById(R.id.lbcibutton).performClick();
        waitFor("LBCI read again", () -> text(screen, R.id.lbcieditText).equals("26")
                && ShadowToast.showedToast("Data Ok"));
        // a delay under 10 goes out negative, "#:12:-05:~", which the inverter refuses
        type(screen, R.id.lbxretrasoeditText, "5");
        screen.findViewById(R.id.lbxrbutton).performClick();
        waitFor("the refusal", () -> ShadowToast.showedToast("Data Fuera de Rango"));
        // A refused write must still hide the overlay.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.progress_overlay).getVisibility());
        assertEmptyEntryRefused(screen, R.id.lbcieditText, R.id.lbcibutton);
    }

    @Test
    public void infoShowsTheModel() throws Exception {
        link.start("model=025", "dc=24", "ac=240", "firmware=012");
        final infotable screen = Robolectric.buildActivity(infotable.class).setup().get();
        // firmware=012 shows as v1.2; model=025 with dc=24 and ac=240 gives the model name,
        // 2.5KVA, 24VDC and 240VAC.
        waitFor("the 070 reply", () -> text(screen, R.id.firmwaretextView).equals("v1.2"));
        assertEquals("SWG2524W2", text(screen, R.id.modelotextView));
        assertEquals("2.5KVA", text(screen, R.id.potenciatextView));
        assertEquals("24VDC", text(screen, R.id.voltajedctextView));
        assertEquals("240VAC", text(screen, R.id.voltajeactextView));
    }

    /** The dashboard keeps the power of the 070 reply; these screens start from it. */
    static void storePower(String power) {
        // apply() updates the in-memory preferences at once, so a screen built right after reads
        // the value.
        RuntimeEnvironment.getApplication().getSharedPreferences("myprefs", Context.MODE_PRIVATE).edit()
                .putString("potencia", power).apply();
    }
}
