/*
 * Robolectric tests of the paths into and around the settings: menu to login, login to the list,
 * the list rows to each settings screen, and the back keys in reverse. Each step builds its screen
 * directly instead of following the Intent. next() then reads the class the previous screen asked
 * to start. Further tests check the list rows' labels and icons, the bank spinner's toast and the
 * info screen's labels.
 */
package com.peltero.samuelig23.swginverter;

import static com.peltero.samuelig23.swginverter.StandInRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowListView;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class SettingsPathTest {
    @Rule
    public StandInRule link = new StandInRule();

    /**
     * getNextStartedActivity takes the Intent off the shadow's queue, so each call sees the next
     * one; with nothing started, intent is null and this throws.
     */
    static Class<?> next(Activity from) throws ClassNotFoundException {
        Intent intent = shadowOf(from).getNextStartedActivity();
        return Class.forName(intent.getComponent().getClassName());
    }

    @Test
    public void menuLoginAndListOpenEverySettingsScreen() throws Exception {
        link.start();
        final MainActivity dashboard = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A status must show first, so the dashboard has had a reply before the menu is used.
        waitFor("a status", () -> ((TextView) dashboard.findViewById(R.id.statusbartxt)).length() > 0);
        assertTrue(shadowOf(dashboard).clickMenuItem(R.id.settingsbtn));
        // The settings item finishes the dashboard as it opens the login.
        assertTrue(dashboard.isFinishing());
        assertEquals(loginActivity.class, next(dashboard));

        loginActivity login = Robolectric.buildActivity(loginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.password)).setText(login.getString(R.string.login_password));
        login.findViewById(R.id.loginbutton).performClick();
        assertEquals(settingslistActivity.class, next(login));

        settingslistActivity list = Robolectric.buildActivity(settingslistActivity.class).setup().get();
        ShadowListView rows = shadowOf(list.getListView());
        Class<?>[] screens = {invertertable.class, cargadortable.class, lineatable.class, lbxtable.class,
                infotable.class};
        for (int i = 0; i < screens.length; i++) {
            // Each row click starts one screen, and next() consumes its Intent so the following
            // row is read on its own.
            assertTrue(rows.performItemClick(i));
            assertEquals(screens[i], next(list));
        }
    }

    @Test
    public void backKeysLeadFromTheListToTheLoginAndOnToTheDashboard() throws Exception {
        settingslistActivity list = Robolectric.buildActivity(settingslistActivity.class).setup().get();
        list.onBackPressed();
        assertEquals(loginActivity.class, next(list));
        loginActivity login = Robolectric.buildActivity(loginActivity.class).setup().get();
        login.onBackPressed();
        assertEquals(MainActivity.class, next(login));
        assertTrue(login.isFinishing());
    }

    @Test
    public void eachSettingsEntryHasItsOwnIcon() {
        settingslistActivity list = Robolectric.buildActivity(settingslistActivity.class).setup().get();
        ListView rows = list.getListView();
        int[] icons = {R.drawable.invertertab, R.drawable.bateriatab, R.drawable.redtab, R.drawable.lbxtab,
                R.drawable.info};
        Set<Integer> seen = new HashSet<>();
        for (int i = 0; i < icons.length; i++) {
            android.view.View row = list.getListAdapter().getView(i, null, rows);
            // SETTINGS gives the labels in row order, so row i must show SETTINGS[i].
            assertEquals(settingslistActivity.SETTINGS[i], ((TextView) row.findViewById(R.id.label)).getText());
            ImageView logo = row.findViewById(R.id.logo);
            assertEquals(icons[i], shadowOf(logo.getDrawable()).getCreatedFromResId());
            seen.add(shadowOf(logo.getDrawable()).getCreatedFromResId());
        }
        // Five distinct ids across five rows means no two entries share an icon.
        assertEquals(5, seen.size());
    }

    @Test
    public void choosingABankShowsItInAToast() throws Exception {
        link.start();
        ahbancoActivity bank = Robolectric.buildActivity(ahbancoActivity.class).setup().get();
        Spinner options = bank.findViewById(R.id.spinner2);
        // Position 2 is expected to show 225 Ah in the listener's toast.
        options.setSelection(2);
        // Idling the main looper delivers the selection callback the Spinner posts.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("OnItemSelectedListener : 225 Ah", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void infoListsItsLabels() throws Exception {
        link.start();
        infotable info = Robolectric.buildActivity(infotable.class).setup().get();
        ListView labels = info.findViewById(R.id.infolist);
        assertEquals(infotable.LABELS.length, labels.getAdapter().getCount());
        // Row 2 is the DC voltage label, built by the adapter with no view to reuse.
        android.view.View row = labels.getAdapter().getView(2, null, labels);
        assertEquals("Voltaje DC", ((TextView) row.findViewById(R.id.label)).getText().toString());
    }
}
