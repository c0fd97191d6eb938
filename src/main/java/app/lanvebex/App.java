package app.lanvebex;

import android.app.Application;

import app.lanvebex.core.ProfileManager;

/** Hands the profiles their Context before any activity asks for them. */
public class App extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        ProfileManager.init(this);
    }
}
