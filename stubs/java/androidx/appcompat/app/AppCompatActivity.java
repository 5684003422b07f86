// Stand-in for androidx appcompat's AppCompatActivity. The code uses only the framework
// Activity's methods, so this is the framework Activity.
package androidx.appcompat.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
