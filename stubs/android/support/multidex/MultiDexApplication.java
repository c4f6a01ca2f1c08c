// Stand-in for the multidex support library's MultiDexApplication, which no registry here serves.
package android.support.multidex;

import android.app.Application;

/**
 * Unlike the library's class, this does not call MultiDex.install from attachBaseContext.
 */
public class MultiDexApplication extends Application {
}
