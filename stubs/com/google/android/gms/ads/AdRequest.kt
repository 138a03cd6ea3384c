// Stand-in for Google Mobile Ads, which no registry here serves: a request that carries nothing.
package com.google.android.gms.ads

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}
