/*
 * Shows a banner-sized ad inside Compose by hosting a classic ad view. The factory builds the view
 * once, sets its size and unit id, and requests an ad at once.
 */
package com.example.oryx.ui.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView

@Composable
fun AdBanner(modifier: Modifier = Modifier) {
    AndroidView(
        modifier = modifier.fillMaxWidth(),
        factory = { context ->
            AdView(context).apply {
                // Size and unit id are set before loadAd, because the ad view needs both before it
                // can request an ad.
                setAdSize(AdSize.BANNER)
                adUnitId = "ca-app-pub-3940256099942544/6300978111"
                loadAd(AdRequest.Builder().build())
            }
        },
        // Leaving the composition destroys the ad view and what it loaded.
        onRelease = { it.destroy() }
    )
}
