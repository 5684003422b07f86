// Stand-in for androidx multidex's MultiDexApplication. The platform loads every dex file itself
// (API 21 and up), so this is the framework Application.
package androidx.multidex;

import android.app.Application;

public class MultiDexApplication extends Application {
}
