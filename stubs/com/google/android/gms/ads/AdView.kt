// Stand-in for Google Mobile Ads' banner view (not served by the registry): a plain placeholder box, no network.
package com.google.android.gms.ads

import android.content.Context
import android.graphics.Color
import android.view.View

class AdView(context: Context) : View(context) {
    private var adSize: AdSize? = null
    var adUnitId: String = ""

    init {
        setBackgroundColor(Color.DKGRAY)
    }

    fun setAdSize(size: AdSize) {
        adSize = size
        requestLayout()
    }

    /** Nothing to fetch: the placeholder box stays. */
    fun loadAd(request: AdRequest) {}

    /** Nothing was loaded, so there is nothing to free. */
    fun destroy() {}

    // The box takes the width it is given and the banner's height.
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val height = (adSize?.height ?: 0) * resources.displayMetrics.density
        setMeasuredDimension(getDefaultSize(suggestedMinimumWidth, widthMeasureSpec), height.toInt())
    }
}
