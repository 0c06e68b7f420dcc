// Stand-in for androidx.appcompat's AppCompatActivity, which Google serves only as an AAR that
// needs the Android Gradle build: a plain Activity.
package androidx.appcompat.app

import android.app.Activity

open class AppCompatActivity : Activity()
