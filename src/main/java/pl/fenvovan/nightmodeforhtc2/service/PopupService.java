/*
 * Keeps a full-screen, untouchable, translucent black window above other apps and mirrors
 * preference changes onto it. onCreate injects the SharedPreferences and registers the service as
 * their listener. onStartCommand rebuilds the window through refreshOverlay and only then applies
 * the stored alpha to the view. refreshOverlay builds fresh layout params, applies the button and
 * screen brightness overrides, shows or drops the foreground notification, and re-adds the view.
 * Later alpha changes only repaint the existing view, while dim-button or dim-screen changes
 * rebuild the window.
 */
package pl.fenvovan.nightmodeforhtc2.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import pl.fenvovan.nightmodeforhtc2.MyApplication;
import pl.fenvovan.nightmodeforhtc2.R;
import pl.fenvovan.nightmodeforhtc2.activity.MainActivity;
import pl.fenvovan.nightmodeforhtc2.overlay.OverlayView;

public class PopupService extends Service implements SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String LOG_TAG = PopupService.class.getSimpleName();
    /**
     * Package-private so PreferenceInjector can assign it. Every method except onDestroy reads it
     * without a null check, so it must be set before they run.
     */
    SharedPreferences preferences;
    /**
     * Created on the first showOverlay and then reused, so alpha changes repaint the same view
     * that is in the window.
     */
    private View overlayView;
    private WindowManager windowManager;

    /**
     * Brightness fields must be set on the params before showOverlay hands them to addView,
     * because they take effect only when the window is added.
     */
    private void refreshOverlay() {
        WindowManager.LayoutParams params = createLayoutParams();
        setButtonBrightness(params);
        setScreenBrightness(params);
        updateNotificationState();
        showOverlay(params);
    }

    private void showOverlay(WindowManager.LayoutParams params) {
        if (overlayView == null) {
            overlayView = new OverlayView(this);
        }

        if (windowManager == null) {
            windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        }
        Log.d(LOG_TAG, "Window manager called");

        // Removes any earlier attachment first, since adding an attached view again throws.
        // Re-adding is how new brightness params reach the window.
        hideOverlay();
        try {
            windowManager.addView(overlayView, params);
            windowManager.updateViewLayout(overlayView, params);
        } catch (IllegalStateException exc) {
            preferences.edit().putBoolean("com.thebigwhale.nightmodeforsamsung.SERVICE_STARTED_KEY", false).apply();
            Log.e(LOG_TAG, exc.toString());
        }
    }

    private void hideOverlay() {
        // isShown skips removal when the view was never attached. removeViewImmediate detaches at
        // once, so the addView that follows in showOverlay does not collide with it.
        if (windowManager != null && overlayView != null && overlayView.isShown()) {
            try {
                windowManager.removeViewImmediate(overlayView);
            } catch (IllegalArgumentException exc) {
                preferences.edit().putBoolean("com.thebigwhale.nightmodeforsamsung.SERVICE_STARTED_KEY", false).apply();
                Log.e(LOG_TAG, exc.toString());
            }

        }
    }

    // -1 leaves the brightness to the system
    private void setButtonBrightness(WindowManager.LayoutParams params) {
        // Defaults to true, so the buttons go dark unless the user turned this off.
        params.buttonBrightness = preferences.getBoolean(getString(R.string.pref_key_dim_button), true) ? WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_OFF : WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
    }

    private WindowManager.LayoutParams createLayoutParams() {
        // From API 26 apps must use TYPE_APPLICATION_OVERLAY for such windows; older releases get
        // the system overlay type.
        int layoutFlag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
        // The window is full screen and never takes key focus or touches. It is translucent
        // so that the paint's partial alpha lets the screen show through.
        return new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                layoutFlag,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT
        );
    }

    private void setScreenBrightness(WindowManager.LayoutParams params) {
        // Defaults to false, so the backlight is forced off only when the user asks for it.
        params.screenBrightness = preferences.getBoolean(getString(R.string.pref_key_dim_screen), false) ? WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_OFF : WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
    }

    private void updateNotificationState() {
        // Defaults to true, so a fresh install runs as a foreground service with a notification.
        boolean shouldShowNotification = preferences.getBoolean(getString(R.string.pref_key_show_notification), true);
        if (shouldShowNotification) {
            startForegroundNotification();
        } else {
            stopForegroundNotification();
        }
    }

    private void startForegroundNotification() {
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // CLEAR_TOP closes activities above an existing MainActivity instead of stacking another.
        // FLAG_CANCEL_CURRENT replaces any earlier pending intent for this request code.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        // Must match the id created in createNotificationChannel, or on API 26+ the notification
        // targets a channel that does not exist.
        String notificationChannelId = "com.thebigwhale.nightmodeforsamsung.NOTIFICATION_CHANNEL_ID";
        // Creating a channel whose id already exists does not add a second one, so this can run on
        // every refresh.
        createNotificationChannel();
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);
        notificationBuilder.setContentIntent(pendingIntent)
                .setAutoCancel(false)
                .setSmallIcon(R.drawable.ic_stat_name)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_stat_name))
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.notification_text))
                .setChannelId(notificationChannelId)
                .setOngoing(true);
        Notification notification = notificationBuilder.build();

        // 123 is the notification id. Calling again with the same id replaces the notification
        // rather than adding another, so refreshOverlay may call this repeatedly.
        startForeground(123, notification);
    }

    private void stopForegroundNotification() {
        // true also removes the notification.
        stopForeground(true);
    }

    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager =
                    (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            String notificationChannelId = "com.thebigwhale.nightmodeforsamsung.NOTIFICATION_CHANNEL_ID";
            String notificationChannelName = "Screen Dimmer Notification Channel";
            // Low importance posts the notification without sound.
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel notificationChannel = new NotificationChannel(notificationChannelId, notificationChannelName, importance);
            notificationChannel.enableLights(false);
            notificationChannel.setLightColor(Color.BLACK);
            notificationChannel.enableVibration(false);
            if (notificationManager != null)
                notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is started, not bound. Returning null refuses binding.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ((MyApplication) this.getApplication()).getComponent().inject(this);
        // Writes the XML defaults. With false this is skipped once defaults have been applied
        // before, so user choices are kept.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
        // Relies on the injection above having set preferences.
        preferences.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onDestroy() {
        // Removes the window while the view and window manager are still held.
        hideOverlay();
        // Falls back to a named private preferences file if injection never ran, so the unregister
        // and flag write below do not hit null.
        if (preferences == null) preferences = getSharedPreferences("com.thebigwhale.nightmodeforsamsung.SHARED_PREF_KEY", MODE_PRIVATE);
        preferences.unregisterOnSharedPreferenceChangeListener(this);
        preferences.edit().putBoolean("com.thebigwhale.nightmodeforsamsung.SERVICE_STARTED_KEY", false).apply();
        stopForegroundNotification();
        Log.d(LOG_TAG, "ON DESTROY");
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // An alpha change only repaints the current view. If no view exists yet, onStartCommand
        // applies the stored value later.
        if (key.equals("com.thebigwhale.nightmodeforsamsung.PREFERENCES_ALPHA_KEY")) {
            if (overlayView != null) {
                // Same 0.1 default as onStartCommand, so both paths agree when the key is missing.
                float newAlpha = sharedPreferences.getFloat(key, 0.1f);
                overlayView.setAlpha(newAlpha);
            }
        } else if (key.equals(getString(R.string.pref_key_show_notification))) {
            updateNotificationState();
        } else if (key.equals(getString(R.string.pref_key_dim_button)) || key.equals(getString(R.string.pref_key_dim_screen))) {
            refreshOverlay();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        float alpha = preferences.getFloat("com.thebigwhale.nightmodeforsamsung.PREFERENCES_ALPHA_KEY", 0.1f);
        Log.d(LOG_TAG, "alpha = " + alpha);
        refreshOverlay();
        // overlayView exists only after refreshOverlay, so this call must come after it.
        overlayView.setAlpha(alpha);
        // START_STICKY asks the system to recreate the service after killing it. The intent is
        // never read, so a null restart intent does no harm.
        return START_STICKY;
    }
}
