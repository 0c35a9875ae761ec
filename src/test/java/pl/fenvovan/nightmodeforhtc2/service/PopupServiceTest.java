/*
 * Starts PopupService under Robolectric with an alpha of 0.5 and the started flag already stored,
 * then checks the window it adds through the shadow window manager. Each test changes one
 * preference or the service's life and looks at the overlay's layout params, the alpha it paints,
 * its foreground notification or the flag. The overlay's alpha is read by drawing the first view
 * into a one-pixel bitmap, and the layout params are taken from the last added view so that a
 * window added again is the one checked.
 */
package pl.fenvovan.nightmodeforhtc2.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

import pl.fenvovan.nightmodeforhtc2.R;
import pl.fenvovan.nightmodeforhtc2.activity.MainActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PopupServiceTest {
    /**
     * Copies of MainActivity's private keys; they must stay equal so the service reads what the
     * activity writes.
     */
    public static final String ALPHA_KEY = "com.thebigwhale.nightmodeforsamsung.PREFERENCES_ALPHA_KEY";
    public static final String STARTED_KEY = "com.thebigwhale.nightmodeforsamsung.SERVICE_STARTED_KEY";
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
    private ServiceController<PopupService> controller;
    private List<View> views;

    @Before
    public void setUp() {
        // commit writes at once, so the service sees these values when it is created just below.
        preferences.edit().putFloat(ALPHA_KEY, 0.5f).putBoolean(STARTED_KEY, true).commit();
        // A null intent, as in a sticky restart.
        controller = Robolectric.buildService(PopupService.class).create().startCommand(0, 1);
        views = ((ShadowWindowManagerImpl) shadowOf((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    private WindowManager.LayoutParams lastParams() {
        // The last view is used so that, if the service adds its window again, the newest params
        // are checked.
        return (WindowManager.LayoutParams) views.get(views.size() - 1).getLayoutParams();
    }

    private int paintAlpha() {
        Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        views.get(0).draw(new Canvas(bitmap));
        // The unsigned shift keeps only the top byte of the ARGB pixel, the alpha from 0 to 255.
        return bitmap.getPixel(0, 0) >>> 24;
    }

    @Test
    public void startAddsOverlayWithStoredAlphaAndNotification() {
        assertEquals(1, views.size());
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, lastParams().height);
        assertNotEquals(0, lastParams().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        // The stored 0.5 times 255 is 127.5, which is painted as 127.
        assertEquals(127, paintAlpha());
        Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
        assertEquals(context.getString(R.string.notification_text), notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void alphaChangeRestylesOverlayWithoutNewWindow() {
        // A changed alpha of 0.2 gives 0.2 times 255, that is 51, on the same single view.
        preferences.edit().putFloat(ALPHA_KEY, 0.2f).commit();
        assertEquals(1, views.size());
        assertEquals(51, paintAlpha());
    }

    @Test
    public void dimSettingsAddOverlayAgainWithBrightness() {
        // At start the buttons are off (0) and the screen brightness is left to the system (-1,
        // BRIGHTNESS_OVERRIDE_NONE).
        assertEquals(0f, lastParams().buttonBrightness, 0f);
        assertEquals(-1f, lastParams().screenBrightness, 0f);
        preferences.edit().putBoolean(context.getString(R.string.pref_key_dim_screen), true).commit();
        // Turning dim-screen on sets the screen brightness to 0 in the newest params.
        assertEquals(0f, lastParams().screenBrightness, 0f);
        preferences.edit().putBoolean(context.getString(R.string.pref_key_dim_button), false).commit();
        // Turning dim-button off gives the buttons back to the system with -1.
        assertEquals(-1f, lastParams().buttonBrightness, 0f);
    }

    @Test
    public void notificationSettingOffStopsForeground() {
        preferences.edit().putBoolean(context.getString(R.string.pref_key_show_notification), false).commit();
        // Turning the notification off takes the service out of the foreground.
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
    }

    @Test
    public void destroyRemovesOverlayAndClearsStartedFlag() {
        // After destroy the overlay view is detached from its window and the started flag reads
        // false, so MainActivity's switch shows off on its next resume.
        controller.destroy();
        assertFalse(views.get(0).isAttachedToWindow());
        assertFalse(preferences.getBoolean(STARTED_KEY, true));
    }
}
