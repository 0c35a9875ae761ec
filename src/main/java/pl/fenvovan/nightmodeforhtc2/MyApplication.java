/*
 * Keeps one Component for the whole app; its inject hands PopupService the app's default
 * SharedPreferences through PreferenceInjector, the same file MainActivity reads and writes.
 */
package pl.fenvovan.nightmodeforhtc2;

import android.app.Application;
import android.preference.PreferenceManager;

import pl.fenvovan.nightmodeforhtc2.service.PopupService;
import pl.fenvovan.nightmodeforhtc2.service.PreferenceInjector;

public class MyApplication extends Application {
    /**
     * Created with the Application, so every caller of getComponent gets this same instance.
     */
    private final Component component = new Component();

    public Component getComponent() {
        return component;
    }

    /**
     * Hands the app's default preferences, the file that PopupService writes its defaults into,
     * to the classes that need them.
     */
    public class Component {
        public void inject(PopupService service) {
            PreferenceInjector.injectPreferences(service, PreferenceManager.getDefaultSharedPreferences(MyApplication.this));
        }
    }
}
