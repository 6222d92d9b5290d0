// Stand-in for kotlin-android-extensions' synthetic properties of res/layout/activity_container.xml
package kotlinx.android.synthetic.main.activity_container

import android.app.Activity
import android.view.View
import com.rr.ludoclassical.R
import nl.dionsegijn.konfetti.KonfettiView

/**
 * Found afresh on each read, whereas kotlin-android-extensions caches found views per activity.
 */
val Activity.containerRootView: View get() = findViewById(R.id.containerRootView)
val Activity.viewKonfetti: KonfettiView get() = findViewById(R.id.viewKonfetti)
