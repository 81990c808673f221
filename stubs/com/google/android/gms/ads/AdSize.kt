// Stand-in for Google Mobile Ads' banner sizes (not served by the registry), in dp.
package com.google.android.gms.ads

class AdSize(val width: Int, val height: Int) {
    companion object {
        val BANNER = AdSize(320, 50)
    }
}
