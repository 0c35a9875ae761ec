/*
 * Drives MainActivity under Robolectric and checks its effects through the shared default
 * preferences and the shadows of the application and activity. The switch tests look at which
 * service intents were started or stopped and, without the overlay grant, at the permission
 * screen. The seek bar test stores a level, then opens a second activity to see it restored. The
 * last test checks BrightnessConverter on its own across every level.
 */
package pl.fenvovan.nightmodeforhtc2.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static pl.fenvovan.nightmodeforhtc2.service.PopupServiceTest.ALPHA_KEY;
import static pl.fenvovan.nightmodeforhtc2.service.PopupServiceTest.STARTED_KEY;

import android.content.SharedPreferences;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSettings;

import pl.fenvovan.nightmodeforhtc2.R;
import pl.fenvovan.nightmodeforhtc2.brightness.BrightnessConverter;
import pl.fenvovan.nightmodeforhtc2.service.PopupService;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The same file MainActivity and PopupService use, so values written by the activity can be
     * read here directly.
     */
    private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    private final ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());

    private MainActivity launch(boolean canDrawOverlays) {
        // Set before the activity is built; onCheckedChanged asks Settings.canDrawOverlays at
        // click time and gets this answer.
        ShadowSettings.setCanDrawOverlays(canDrawOverlays);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void switchStartsAndStopsService() {
        Switch dimSwitch = launch(true).findViewById(R.id.dim_switch);
        // A click toggles the unchecked switch on, which calls onCheckedChanged with true: the
        // flag is stored and a start intent for PopupService is recorded.
        dimSwitch.performClick();
        assertTrue(preferences.getBoolean(STARTED_KEY, false));
        assertEquals(PopupService.class.getName(), application.getNextStartedService().getComponent().getClassName());
        dimSwitch.performClick();
        assertFalse(preferences.getBoolean(STARTED_KEY, true));
        assertEquals(PopupService.class.getName(), application.getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void switchWithoutGrantOpensPermissionScreen() {
        MainActivity activity = launch(false);
        Switch dimSwitch = activity.findViewById(R.id.dim_switch);
        // With no grant the activity resets the switch with its listener detached, so the only
        // recorded start is the permission screen and no service intent is queued.
        dimSwitch.performClick();
        assertFalse(dimSwitch.isChecked());
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity).getNextStartedActivity().getAction());
        assertNull(application.getNextStartedService());
    }

    @Test
    public void seekBarStoresAlphaAndLabelAndComesBack() {
        MainActivity activity = launch(true);
        ((SeekBar) activity.findViewById(R.id.level)).setProgress(40);
        assertEquals(0.4f, preferences.getFloat(ALPHA_KEY, 0f), 1e-6f);
        assertEquals(" 60%", ((TextView) activity.findViewById(R.id.brightness_label)).getText().toString());
        // A new activity reads the stored 0.4 back and turns it into level 40 again, showing that
        // the conversion round-trips.
        assertEquals(40, ((SeekBar) launch(true).findViewById(R.id.level)).getProgress());
    }

    @Test
    public void settingsShowPreferencesAndStoreTicks() {
        PreferenceFragment fragment = (PreferenceFragment) launch(true).getFragmentManager().findFragmentById(R.id.settings);
        // The preference screen holds three entries; the click below picks the one at position 1.
        assertEquals(3, fragment.getPreferenceScreen().getPreferenceCount());
        ListView list = fragment.getView().findViewById(android.R.id.list);
        // Clicking the item at position 1 stores true under the dim-screen key, which the service
        // reacts to.
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertTrue(preferences.getBoolean(fragment.getString(R.string.pref_key_dim_screen), false));
    }

    @Test
    public void everyLevelComesBackFromAlpha() {
        // Levels 0 to 80 must each survive the trip through alpha, and the percent is always the
        // level plus 20, so 0 shows 20% and 80 shows 100%.
        for (int level = 0; level <= 80; level++) {
            float alpha = BrightnessConverter.alphaFromLevel(level);
            assertEquals(level, BrightnessConverter.levelFromAlpha(alpha));
            assertEquals(level + 20, BrightnessConverter.percentFromAlpha(alpha));
        }
    }
}
