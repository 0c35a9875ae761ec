/*
 * Gives the user a switch that starts or stops PopupService, a seek bar for the overlay's alpha
 * and a preference list, all backed by the default SharedPreferences that the service also reads.
 * The switch writes STARTED_KEY and then starts or stops the service, and onResume reads the flag
 * back so the switch matches the service even after it stopped on its own. The seek bar turns its
 * level into an alpha through BrightnessConverter, stores it under ALPHA_KEY and relabels it, and
 * onCreate runs the reverse when the screen opens.
 */
package pl.fenvovan.nightmodeforhtc2.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import pl.fenvovan.nightmodeforhtc2.R;
import pl.fenvovan.nightmodeforhtc2.brightness.BrightnessConverter;
import pl.fenvovan.nightmodeforhtc2.service.PopupService;

/**
 * Turns the dimming service on and off, sets the dimming level and shows the settings.
 */
public class MainActivity extends Activity implements CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener {

    /**
     * These strings must equal the keys PopupServiceTest uses for the service, since both sides
     * share one preferences file; changing them strands values already stored.
     */
    private static final String ALPHA_KEY = "com.thebigwhale.nightmodeforsamsung.PREFERENCES_ALPHA_KEY";
    private static final String STARTED_KEY = "com.thebigwhale.nightmodeforsamsung.SERVICE_STARTED_KEY";
    private SharedPreferences preferences;
    private Switch dimSwitch;
    private TextView brightnessLabel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The same file that MyApplication's component hands to PopupService.
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        dimSwitch = findViewById(R.id.dim_switch);
        brightnessLabel = findViewById(R.id.brightness_label);
        // 0.1 is used until the bar is first moved, and both the label and the bar come from this
        // one value so they agree.
        float alpha = preferences.getFloat(ALPHA_KEY, 0.1f);
        showBrightness(alpha);
        SeekBar seekBar = findViewById(R.id.level);
        // Set before the listener is attached, so restoring the stored level does not call
        // onProgressChanged and write the alpha back.
        seekBar.setProgress(BrightnessConverter.levelFromAlpha(alpha));
        seekBar.setOnSeekBarChangeListener(this);
        // Only on first creation: after a configuration change the fragment manager restores the
        // settings fragment itself.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(R.id.settings, new SettingsFragment()).commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // PopupService clears the flag when it stops or fails.
        showStarted(preferences.getBoolean(STARTED_KEY, false));
    }

    /**
     * The listener is detached while the state is set, so a change made by code does not reach
     * onCheckedChanged and store the flag or start or stop the service again.
     */
    private void showStarted(boolean started) {
        dimSwitch.setOnCheckedChangeListener(null);
        dimSwitch.setChecked(started);
        dimSwitch.setOnCheckedChangeListener(this);
    }

    private void showBrightness(float alpha) {
        // For example level 40 gives alpha 0.4, which shows as " 60%": the percent is padded to
        // three characters.
        String percent = BrightnessConverter.padLeft(String.valueOf(BrightnessConverter.percentFromAlpha(alpha)), 3);
        brightnessLabel.setText(getString(R.string.brightness_percent, percent));
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // From Android 6 on, the overlay window needs the user's grant first.
        if (isChecked && !Settings.canDrawOverlays(this)) {
            // The switch goes back off and the method returns before the flag is written, so the
            // service is not started and the switch stays off when the user comes back.
            showStarted(false);
            startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())));
            return;
        }
        preferences.edit().putBoolean(STARTED_KEY, isChecked).apply();
        Intent serviceIntent = new Intent(this, PopupService.class);
        if (isChecked) {
            startService(serviceIntent);
        } else {
            stopService(serviceIntent);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // fromUser is ignored, so a progress change made by code is stored too; the running
        // service reacts to the changed preference, as PopupServiceTest checks.
        float alpha = BrightnessConverter.alphaFromLevel(progress);
        preferences.edit().putFloat(ALPHA_KEY, alpha).apply();
        showBrightness(alpha);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Must be public and static so the framework can create it again when the activity is
     * restored.
     */
    public static class SettingsFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences);
        }
    }
}
