/*
 * Shows a leaderboard screen: a header row with the user's own rank and score, a list of other
 * players filled page by page, a spinner that picks the time range, and an optional banner ad.
 * onAttach must receive a ContainerActivity first, because parentActivity supplies the view model,
 * user id and inflater used by every later step. Choosing a spinner item clears the list and
 * starts two requests: loadRank for the header and loadScores for the first page. Scrolling to the
 * bottom then asks loadScores for the next page. Replies are posted to the handler and dropped
 * when isSafe() is false, while isLoading and the footer view mark a page in flight.
 */
package com.rr.ludoclassical.arch.frag

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.RelativeSizeSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.navigation.fragment.navArgs
import app.ludo.common.data.model.ApiResponse
import app.ludo.common.data.model.LeaderboardRequest
import app.ludo.common.data.model.PlayerScoreInfo
import app.ludo.common.data.model.ScoreQuery
import app.ludo.common.data.remote.ApiClient
import app.ludo.common.ui.adapter.LeaderboardAdapter
import ludo.game.core.util.AnimationHelper
import app.ludo.common.util.formatNumber
import app.ludo.common.util.isSafe
import app.ludo.common.util.scoreFor
import app.ludo.common.util.toCallback
import com.facebook.ads.AdSize
import com.facebook.ads.AdView
import com.google.android.material.textview.MaterialTextView
import com.rr.ludoclassical.R
import com.rr.ludoclassical.arch.activity.ContainerActivity
import com.rr.ludoclassical.config.GlideApp
import kotlinx.android.synthetic.main.fragment_leader_board.*

class LeaderBoardFragment : Fragment() {

    private lateinit var playerScoreInfoList: MutableList<PlayerScoreInfo>
    private lateinit var parentActivity: ContainerActivity
    // Holds the rows shown below the header. It grows only through addItems and is emptied by
    // clearItems on a new spinner choice, and its count is the offset of the next page.
    private lateinit var adapter: LeaderboardAdapter
    private val navArgs: LeaderBoardFragmentArgs by navArgs()


    // Days covered by the current spinner choice (1, 7 or -1), kept so that scroll paging queries
    // the same range as the first page.
    private var period = 0
    private lateinit var footerView: View
    private lateinit var headerView: View
    private var adView: AdView? = null

    // Created with the fragment, so callbacks posted to it run on the thread that constructed the
    // fragment, where views may be touched.
    private val handler: Handler = Handler()
    // Blocks scroll paging while true. Both loaders set it, and only an arriving score page clears
    // it, so a failed call or null response leaves paging stopped until a later spinner choice
    // loads successfully.
    private var isLoading = true

    // Requests one page of scores for the query; when it arrives, the rows are appended to the
    // adapter and the footer is removed.
    private fun loadScores(scoreQueryParam: ScoreQuery) {
        isLoading = true
        val listView = leaderBoardListView
        // loadRank may have added the footer already; a second entry would lay the one view out twice.
        if (listView.footerViewsCount == 0) listView.addFooterView(footerView)
        val scoresLoadCallback: (Boolean, ApiResponse<List<PlayerScoreInfo>>?) -> Unit =
            { success: Boolean, response: ApiResponse<List<PlayerScoreInfo>>? ->
                if (success && response != null) {
                    // The posted block rechecks isSafe() because the reply can arrive after the
                    // fragment's view is gone.
                    handler.post {
                        if (!isSafe()) return@post
                        adapter.addItems(response.data)
                        val listView = leaderBoardListView
                        listView.removeFooterView(footerView)
                        isLoading = false
                    }
                }
            }
        val fetchScore = LeaderboardRequest(scoreQueryParam, ArrayList())
        ApiClient.getService().getScores(parentActivity.viewModel.userId, fetchScore)
            .enqueue(scoresLoadCallback.toCallback())
        playerScoreInfoList = ArrayList()
    }


    // Fetches the user's rank for the query and writes it into the header as "Rank N", replacing
    // the "Rank .." placeholder set by bindUserHeader. A failed call or null response leaves the
    // placeholder.
    @SuppressLint("SetTextI18n")
    private fun loadRank(queryGet: ScoreQuery) {
        isLoading = true
        val listView = leaderBoardListView
        if (listView.footerViewsCount == 0) listView.addFooterView(footerView)

        // Only the header's rank text is updated; the footer added above is removed only by
        // loadScores, which is always called right after this and keeps the one footer.
        val rankLoadCallback: (Boolean, ApiResponse<Long>?) -> Unit = { isSuccess, response ->
            if (isSuccess) {
                if (response != null) {
                    handler.post {
                        if (!isSafe()) return@post
                        val number = response.data

                        val rankTV = headerView.findViewById<MaterialTextView>(R.id.rankTV)
                        rankTV.text = "Rank $number"
                    }
                }
            }
        }
        ApiClient.getService().getRank(parentActivity.viewModel.userId, LeaderboardRequest(queryGet, ArrayList()))
            .enqueue(rankLoadCallback.toCallback())
        playerScoreInfoList = ArrayList()
    }


    // Fills the header row with the user's picture, the "you" label and their score for this
    // leaderboard. profileImageUri is observed for the view's lifetime, so a later change reloads
    // the circular picture.
    @SuppressLint("SetTextI18n", "DefaultLocale")
    private fun bindUserHeader(view: View) {
        parentActivity.viewModel.profileImageUri.observe(viewLifecycleOwner, Observer { uri ->
            GlideApp.with(this).load(uri).placeholder(R.drawable.user_pic_placeholder)
                .circleCrop()
                .into(view.findViewById<ImageView>(R.id.imageView))
        })
        val nameTV = view.findViewById<MaterialTextView>(R.id.nameTV)
        nameTV.text = parentActivity.getString(R.string.you)

        val rankTV = view.findViewById<MaterialTextView>(R.id.rankTV)
        rankTV.text = "Rank .."

        val scoreTV = view.findViewById<MaterialTextView>(R.id.scoreTV)

        // The title's case is normalised, so "COINS" and "coins" both show as "Coins". The
        // lowercase form is also the key passed to scoreFor.
        val titleInLowerCase = navArgs.title.toLowerCase()
        val title = titleInLowerCase.capitalize()

        // Throws if the view model holds no player info yet, so that info must be loaded before
        // this screen is shown.
        val playerInfo = parentActivity.viewModel.playerInfo.value!!
        scoreTV.text =
            "$title: ${
                formatNumber(
                    scoreFor(
                        playerInfo,
                        navArgs.title.toLowerCase()
                    ).toString()
                )
            }"
    }

    // Adds a banner 50 high to bannerAdLL only when the remote config flag is on; otherwise no
    // banner is created.
    private fun setupBannerAd() {
        val adsEnable: Boolean =
            parentActivity.viewModel.remoteConfig.getBoolean("ind_ads_is_enable_at_with_in_leaderboard")
        if (adsEnable) {
            // A banner made for an earlier view of this fragment is released before its
            // replacement.
            adView?.destroy()
            val placementId = parentActivity.viewModel.getConfigString("ind_ads_banner_ids")
            adView = AdView(parentActivity, placementId, AdSize.BANNER_HEIGHT_50)

            // Add the ad view to your activity layout
            bannerAdLL?.addView(adView)
            // Request an ad
            adView?.loadAd()
        }
    }

    @SuppressLint("InflateParams")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        backButton.setOnClickListener {
            if (isSafe()) requireActivity().onBackPressedDispatcher.onBackPressed()
        }

        // Builds "Title (Leaderboard)" with the suffix at 32% size. Arguments are evaluated left
        // to right, so the span's start is the title length read before the append, and its end is
        // the length after it. For a five-letter title the span covers 5 to 19.
        val text = SpannableStringBuilder()
            .append(navArgs.title.capitalize())
        text.setSpan(
            RelativeSizeSpan(.32f),
            text.length,
            text.append(" (Leaderboard)").length,
            Spannable.SPAN_INCLUSIVE_EXCLUSIVE
        )
        leaderboardTitleTV.text = text
        playerScoreInfoList = ArrayList()
        val layoutInflater = parentActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        footerView = layoutInflater.inflate(R.layout.footer_view, null)

        headerView = layoutInflater.inflate(R.layout.leaderboard_listview_item, null)
        bindUserHeader(headerView)

        adapter = LeaderboardAdapter(parentActivity, playerScoreInfoList, navArgs.title)

        val listView = leaderBoardListView
        listView.setAdapter(adapter)
        // The header is list row 0, so each list position is one more than its adapter position.
        listView.addHeaderView(headerView)

        val list = listOf("Today", "This Week", "All Time")
        val arrayAdapter =
            ArrayAdapter(parentActivity, R.layout.custom_simple_spinner_item, list)
        arrayAdapter.setDropDownViewResource(R.layout.custom_simple_spinner_dropdown_item)

        val spinner = leaderboardSpinner
        spinner.adapter = arrayAdapter
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, itemView: View?, pos: Int, id: Long) {
                // Clearing first keeps rows from the old range out of the new list. The rank query
                // passes 0, 0 as its last two values, and the score query asks for the first 25.
                adapter.clearItems()
                playerScoreInfoList.clear()
                // period in days; -1 means all time
                when (pos) {
                    0 -> period = 1
                    1 -> period = 7
                    2 -> period = -1
                    else -> throw RuntimeException(" not matched")
                }
                loadRank(ScoreQuery(navArgs.columnName, period, 0, 0))
                loadScores(ScoreQuery(navArgs.columnName, period, 0, 25))
                AnimationHelper.log(" spinner selected $pos")
            }


            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        listView.setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScrollStateChanged(absListview: AbsListView, scrollState: Int) {}
            override fun onScroll(
                absListview: AbsListView,
                firstVisibleItem: Int,
                visibleItemCount: Int,
                totalItemCount: Int
            ) {
                // Fires when the last row is visible. totalItemCount includes the header and
                // footer rows, so the next offset is the adapter's count of loaded players.
                if (absListview.lastVisiblePosition == totalItemCount - 1) {
                    val listView = leaderBoardListView
                    // Worked example: after a first page of 25 players, listView.count is 26 (25
                    // rows plus the header, with the footer removed), so paging runs at offset 25.
                    // A first page of 10 gives 11, and no further request is made.
                    if (listView.count >= 25 && !isLoading) {
                        loadScores(
                            ScoreQuery(
                                navArgs.columnName,
                                period,
                                adapter.count,
                                25
                            )
                        )
                    }
                }
            }

        })
        setupBannerAd()
    }

    // With any other host, parentActivity stays unset, and its first later use throws.
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is ContainerActivity) parentActivity = context
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(
            R.layout.fragment_leader_board,
            container, false
        )
    }


    // Releases the banner when the fragment itself is destroyed. When the same fragment gets a new
    // view, setupBannerAd destroys the earlier banner instead.
    override fun onDestroy() {
        super.onDestroy()
        adView?.destroy()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
