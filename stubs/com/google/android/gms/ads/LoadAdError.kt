// Stand-in for Google Mobile Ads, which no registry here serves: why an ad did not load.
package com.google.android.gms.ads

/**
 * Real errors also carry a code and domain.
 */
class LoadAdError(val message: String)
