// Stand-in for the multidex support library's MultiDex, which no registry here serves.
// There is no secondary dex here, so installing has nothing to do.
package android.support.multidex;

import android.content.Context;

public final class MultiDex {

    private MultiDex() {
    }

    /**
     * This is empty here, whereas the library loads the secondary dex files.
     */
    public static void install(Context context) {
    }
}
