// Stand-in for androidx.appcompat's AppCompatActivity, which Maven Central serves only as an AAR:
// a plain Activity, as the library calls only Activity's own members on it.
package androidx.appcompat.app;

public class AppCompatActivity extends android.app.Activity {}
