// Stand-in for kotlin-android-extensions' synthetic properties of res/layout/fragment_leader_board.xml
package kotlinx.android.synthetic.main.fragment_leader_board

import android.view.View
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.rr.ludoclassical.R

/**
 * Throws when the fragment has no view, where kotlin-android-extensions gives null.
 */
val Fragment.leaderBoardListView: ListView get() = requireView().findViewById(R.id.leaderBoardListView)
val Fragment.backButton: View get() = requireView().findViewById(R.id.backButton)
val Fragment.leaderboardTitleTV: TextView get() = requireView().findViewById(R.id.leaderboardTitleTV)
val Fragment.leaderboardSpinner: Spinner get() = requireView().findViewById(R.id.leaderboardSpinner)
val Fragment.bannerAdLL: LinearLayout? get() = requireView().findViewById(R.id.bannerAdLL)
