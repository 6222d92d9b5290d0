// Stand-in for Facebook Audience Network's banner sizes.
package com.facebook.ads

enum class AdSize {
    BANNER_HEIGHT_50
}
