package com.peltero.samuelig23.swginverter;

import android.view.View;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start (README): the stand-in inverter on loopback, with the key=value settings of the
 * system property "standin", and MainActivity pointed at it. The real timers and link run for five
 * seconds; then it prints what the dashboard shows. Left out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class DashboardStart {
    @Rule
    public StandInRule link = new StandInRule();

    @Test
    public void start() throws Exception {
        String settings = System.getProperty("standin", "").trim();
        link.start(settings.isEmpty() ? new String[0] : settings.split("\\s+"));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity dashboard = controller.get();
        StandInRule.run(5000);
        StringBuilder shown = new StringBuilder("\nDashboard (stand-in on 127.0.0.1:" + link.inverter.getPort() + ")\n");
        int[] ids = {R.id.ipl1sttextView, R.id.gridvoltage1text, R.id.loadvoltage1text, R.id.loadpercent1text,
                R.id.ipl2sttextView, R.id.gridvoltage2text, R.id.loadvoltage2text, R.id.loadpercent2text,
                R.id.batvoltagetext, R.id.statusbartxt};
        for (int id : ids) {
            TextView view = dashboard.findViewById(id);
            shown.append(String.format("  %-18s %-22s colour #%06X%n", dashboard.getResources().getResourceEntryName(id),
                    "\"" + view.getText().toString().replace("\n", "\\n") + "\"", view.getCurrentTextColor() & 0xFFFFFF));
        }
        boolean overlay = dashboard.findViewById(R.id.progress_overlay).getVisibility() == View.VISIBLE;
        System.out.println(shown.append("  overlay            ").append(overlay ? "up" : "hidden"));
        controller.pause();
    }
}
