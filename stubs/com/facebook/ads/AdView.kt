// Stand-in for Facebook Audience Network's banner: a plain, empty view that loads nothing.
package com.facebook.ads

import android.content.Context
import android.view.View

class AdView @Suppress("UNUSED_PARAMETER") constructor(
    context: Context,
    placementId: String,
    size: AdSize
) : View(context) {

    /**
     * This loadAd does nothing, whereas Audience Network's AdView requests an ad.
     */
    fun loadAd() {}

    fun destroy() {}
}
