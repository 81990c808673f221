// Stand-in for Google Mobile Ads' ad request (not served by the registry): carries nothing.
package com.google.android.gms.ads

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}
