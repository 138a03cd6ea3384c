// Stand-in for Google Mobile Ads, which no registry here serves: the banner is an empty view,
// since there is no ad network to fill it.
package com.google.android.gms.ads

import android.content.Context
import android.util.AttributeSet
import android.view.View

class AdView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    /**
     * Does nothing; the real banner requests an ad.
     */
    fun loadAd(request: AdRequest) {}
}
