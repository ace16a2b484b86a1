// Stands for the support library's AppCompatActivity (com.android.support:appcompat-v7), which is
// not on the class path: only so that uCrop can name its crop screen (UCropActivity, a subclass)
// in the intent it builds. The crop screen is another app here; the run delivers its result.
package android.support.v7.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
