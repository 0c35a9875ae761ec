/*
 * Sets the package-private preferences field of a PopupService directly from within the same
 * package.
 */
package pl.fenvovan.nightmodeforhtc2.service;

import android.content.SharedPreferences;

public final class PreferenceInjector {
  public static void injectPreferences(PopupService service, SharedPreferences preferences) {
    service.preferences = preferences;
  }
}
