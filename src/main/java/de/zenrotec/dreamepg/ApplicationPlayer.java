/*
 * Sets up the process: AppSettings and the provider singleton are created before the framework's
 * onCreate. A default handler then routes every uncaught exception to handleCrash, and vector
 * drawables from resources are enabled.
 */
package de.zenrotec.dreamepg;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.multidex.MultiDexApplication;

import app.billing.ProfilePreferences;
import app.enigma2.AppSettings;
import app.enigma2.TvheadendProvider;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ApplicationPlayer extends MultiDexApplication {

  /**
   * Logs the trace, stores it under LAST_CRASH and exits with status 1; the previously installed
   * default handler is not chained.
   */
  public void handleCrash(Throwable e ) {
    AppSettings.logError("Application crash", e);
    StringWriter sw = new StringWriter();
    PrintWriter pw = new PrintWriter(sw);
    e.printStackTrace(pw);
    AppSettings.logError(sw.toString(), e);
    ProfilePreferences.initialize(getApplicationContext()).setStringPref("LAST_CRASH", sw.toString());
    System.exit(1);
  }

  @Override
  public void onCreate() {
    AppSettings.getInstanceWithContext(this);
    TvheadendProvider.getInstance(this);
    super.onCreate();

    Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
      @Override
      public void uncaughtException(Thread thread, Throwable e) {
        handleCrash(e);
      }
    });
    
    AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

  }
}
