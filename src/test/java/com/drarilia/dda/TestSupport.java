/*
 * Resets the program's static state before each test. It clears the static fields holding the
 * settings, the job database, the context, the notification manager and the activity flags, and
 * closes JobSaver. It then initialises AppHelper again with Robolectric's application, which fresh
 * returns.
 */
package com.drarilia.dda;

import android.app.Application;

import com.drarilia.dda.core.JobSaver;
import com.drarilia.dda.core.Jobs;
import com.drarilia.grab.AppSettings;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Each test gets a new application; the program's singletons are pointed at it. */
final class TestSupport {
    static Application fresh() {
        ReflectionHelpers.setStaticField(AppSettings.class, "instance", null);
        ReflectionHelpers.setStaticField(Jobs.class, "database", null);
        JobSaver.close();
        AppHelper.context = null;
        AppHelper.notificationManager = null;
        Pref.settings = null;
        MainActivity.active = MainActivity.resumed = false;
        MainActivity.items = null;
        AEditor.active = false;
        Application app = RuntimeEnvironment.getApplication();
        AppHelper.init(app);
        return app;
    }
}
