// Stand-in for PhotoView 2, which no registry here serves: it hands on to the served PhotoView 1.2.4,
// which zooms (maximumScale) and keeps taps from the click listener, so a click listener is routed to
// its view-tap listener, as PhotoView 2 does.
package com.github.chrisbanes.photoview

import android.content.Context
import android.util.AttributeSet

class PhotoView(context: Context, attrs: AttributeSet?) : uk.co.senab.photoview.PhotoView(context, attrs) {
    /**
     * Skips super, so unlike View's version it sets no click listener and does not mark the view
     * clickable.
     */
    override fun setOnClickListener(listener: OnClickListener?) {
        setOnViewTapListener { view, _, _ -> listener?.onClick(view) }
    }
}
