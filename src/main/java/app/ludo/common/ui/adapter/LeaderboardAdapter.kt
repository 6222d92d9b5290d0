/*
 * Feeds a ListView with leaderboard rows kept in the caller's own mutable list, which the adapter
 * changes in place. addItems appends a page and clearItems empties the board, each followed by a
 * redraw. getView reuses recycled row views and fills the rank, picture, name and score of each
 * row.
 */
package app.ludo.common.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import app.ludo.common.data.model.PlayerScoreInfo
import app.ludo.common.util.formatNumber
import com.rr.ludoclassical.R
import com.rr.ludoclassical.config.GlideApp

/** Leaderboard rows over [list]: rank, picture, name and the score of the [title]'s column. */
class LeaderboardAdapter(
    private val context: Context,
    private val list: MutableList<PlayerScoreInfo>,
    val title: String
) : BaseAdapter() {

    /**
     * A null or empty page is ignored and causes no redraw.
     */
    fun addItems(items: List<PlayerScoreInfo>?) {
        if (items.isNullOrEmpty()) return
        list.addAll(items)
        notifyDataSetChanged()
    }

    fun clearItems() {
        list.clear()
        notifyDataSetChanged()
    }

    override fun getCount(): Int = list.size

    override fun getItem(position: Int): PlayerScoreInfo = list[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView
            ?: LayoutInflater.from(context).inflate(R.layout.leaderboard_listview_item, parent, false)
        val item = list[position]
        // Rank comes from list position, not from the server: the third row shows 3.
        view.findViewById<TextView>(R.id.rankTV).text = (position + 1).toString()
        GlideApp.with(context).load(item.photoUrl).placeholder(R.drawable.user_pic_placeholder)
            .circleCrop()
            .into(view.findViewById<ImageView>(R.id.imageView))
        view.findViewById<TextView>(R.id.nameTV).text = item.name
        // Goes through formatNumber, so a score of 1234567 shows as 1,234,567.
        view.findViewById<TextView>(R.id.scoreTV).text = formatNumber(item.score.toString())
        return view
    }
}
