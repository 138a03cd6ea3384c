// Stand-in for Google Mobile Ads, which no registry here serves. There is no ad network here, so
// every load fails and no interstitial is ever made.
package com.google.android.gms.ads.interstitial

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError

abstract class InterstitialAd {
    abstract fun show(activity: Activity)

    companion object {
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: InterstitialAdLoadCallback) {
            // Answers synchronously; the real load calls back later.
            callback.onAdFailedToLoad(LoadAdError("No ad network: $adUnitId not loaded"))
        }
    }
}
