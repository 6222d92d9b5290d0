// Stand-in for kotlin-android-extensions' synthetic properties of res/layout/fragment_help.xml
package kotlinx.android.synthetic.main.fragment_help

import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.rr.ludoclassical.R

/**
 * Throws when the fragment has no view, where kotlin-android-extensions gives null instead.
 */
val Fragment.helpDescTV: TextView get() = requireView().findViewById(R.id.helpDescTV)
val Fragment.backButton: View get() = requireView().findViewById(R.id.backButton)
val Fragment.rightSafeZone: TextView get() = requireView().findViewById(R.id.rightSafeZone)
val Fragment.leftSafeZone: TextView get() = requireView().findViewById(R.id.leftSafeZone)
val Fragment.topSafeZone: TextView get() = requireView().findViewById(R.id.topSafeZone)
val Fragment.bottomSafeZone: TextView get() = requireView().findViewById(R.id.bottomSafeZone)
val Fragment.topHome: TextView get() = requireView().findViewById(R.id.topHome)
val Fragment.bottomHome: TextView get() = requireView().findViewById(R.id.bottomHome)
val Fragment.help_win_indicator: TextView get() = requireView().findViewById(R.id.help_win_indicator)
