/*
 * Provides a React Native component that shows remote images in a horizontal, swipeable pager. The
 * imageList prop fills the shared URL list, and the headers prop feeds a Picasso loader whose
 * OkHttp interceptor adds those headers to each download. The adapter binds each page by loading
 * its URL into a zoomable PhotoView while a spinner shows. Page changes and taps go to JavaScript
 * as swiperIdChange and photoClick events. The moveTo command animates the pager through a fake
 * drag.
 */
package com.ixdarel.memberme

import android.animation.Animator
import android.animation.TimeInterpolator
import android.animation.ValueAnimator
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.LinearLayout
import android.widget.ProgressBar

import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableNativeMap
import com.facebook.react.common.MapBuilder
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp
import com.facebook.react.uimanager.events.RCTEventEmitter
import com.github.chrisbanes.photoview.PhotoView
import com.squareup.picasso.Callback
import com.squareup.picasso.OkHttp3Downloader
import com.squareup.picasso.Picasso

import okhttp3.OkHttpClient

/**
 * Holds the most recently created adapter, which props and drop notify; every adapter reads the
 * shared list in data.
 */
class ImageViewerManager : SimpleViewManager<ViewPager2>() {
    /**
     * Built only by the first setHeaders call, and read when each page is bound.
     */
    private lateinit var picasso: Picasso
    /**
     * Replaced on every headers prop, so later downloads carry the newest map.
     */
    private lateinit var headers: ReadableMap
    /**
     * Set in createViewInstance; setHeaders builds the loader from it, so a view must exist first.
     */
    private lateinit var context: ThemedReactContext
    private lateinit var adapter: ViewPagerAdapter
    /**
     * Image URLs in page order; the adapter counts and indexes pages from this list.
     */
    private val data: MutableList<String> = mutableListOf()

    @ReactProp(name = "imageList")
    fun setSrc(view: ViewPager2, sources: ReadableArray) {
        // Copies the strings first, then refills data in place, so adapters keep reading the same
        // list object.
        val uriList: MutableList<String> = mutableListOf()
        for (i in 0 until sources.size()) {
            uriList.add(sources.getString(i))
        }
        data.clear()
        data.addAll(uriList)
        // A full refresh is used because the new list may share nothing with the old one, for
        // example three URLs replaced by two.
        adapter.notifyDataSetChanged()
    }

    @ReactProp(name = "headers")
    fun setHeaders(view: ViewPager2, options: ReadableMap) {
        // One loader serves every view. Its interceptor reads the latest headers on each request,
        // so every image download carries every key of the map; addHeader keeps repeated names.
        headers = options
        // Later calls only swap the map; the client and loader are built once.
        if (::picasso.isInitialized) return
        val client = OkHttpClient.Builder()
            .addInterceptor {chain ->
                val request = chain.request()
                val requestBuilder = request.newBuilder()
                val iterator = headers.keySetIterator()
                while (iterator.hasNextKey()) {
                    val key = iterator.nextKey()
                    requestBuilder.addHeader(key, headers.getString(key))
                }
                chain.proceed(requestBuilder.build())
            }
            .build()
        // The downloader routes Picasso's HTTP through this client, so the interceptor runs for
        // each image.
        picasso = Picasso.Builder(context).downloader(OkHttp3Downloader(client)).build()
    }

    override fun createViewInstance(reactContext: ThemedReactContext): ViewPager2 {
        context = reactContext
        val pager = ViewPager2(context)
        // Overwrites the field, so imageList updates notify the newest pager's adapter.
        adapter = ViewPagerAdapter(reactContext, pager)
        val params = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        with(pager) {
            this.adapter = this@ImageViewerManager.adapter
            orientation = ViewPager2.ORIENTATION_HORIZONTAL
            layoutParams = params
            registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
                override fun onPageSelected(position: Int) {
                    super.onPageSelected(position)
                    // Here id is the pager's view id, the tag the event is addressed to.
                    makeChangeEvent(reactContext, id, position)
                }
            })
        }

        return pager
    }

    /**
     * Reports the selected page index, which JavaScript receives through onChange.
     */
    private fun makeChangeEvent(reactContext: ThemedReactContext, viewId: Int, position: Int) {
        val event = WritableNativeMap().apply {
            putInt("position", position)
        }
        reactContext.getJSModule(RCTEventEmitter::class.java).receiveEvent(
            viewId,
            "swiperIdChange",
            event
        )
    }

    /**
     * Reports the tapped page's position, which JavaScript receives through onClick.
     */
    private fun makeClickEvent(reactContext: ThemedReactContext, viewId: Int, position: Int) {
        val event = WritableNativeMap().apply {
            putInt("position", position)
        }
        reactContext.getJSModule(RCTEventEmitter::class.java).receiveEvent(
            viewId,
            "photoClick",
            event
        )
    }

    override fun onDropViewInstance(view: ViewPager2) {
        // Size is read before clearing so the removal covers every old page; with 5 URLs this
        // notifies removal of range 0 to 5.
        val size = data.size
        data.clear()
        adapter.notifyItemRangeRemoved(0, size)
        super.onDropViewInstance(view)
    }

    /**
     * Declares both events as bubbling and names the JavaScript prop that receives each.
     */
    override fun getExportedCustomBubblingEventTypeConstants(): MutableMap<String, Any> =
        MapBuilder.builder<String, Any>()
            .put(
                "swiperIdChange",
                MapBuilder.of(
                    "phasedRegistrationNames",
                    MapBuilder.of("bubbled", "onChange")
                )
            )
            .put(
                "photoClick",
                MapBuilder.of(
                    "phasedRegistrationNames",
                    MapBuilder.of("bubbled", "onClick")
                )
            )
            .build()

    override fun receiveCommand(root: ViewPager2, commandId: String?, args: ReadableArray?) {
        super.receiveCommand(root, commandId, args)
        // The first argument is the target page; moveTo animates there over a 1 millisecond
        // duration.
        val page = args?.getInt(0)
        when (commandId) {
            "moveTo" -> root.setCurrentItem(page!!, 1)
        }
    }

    // Scrolls to the page through a fake drag so that the duration and interpolator apply.
    private fun ViewPager2.setCurrentItem(
        item: Int,
        duration: Long,
        interpolator: TimeInterpolator = AccelerateDecelerateInterpolator(),
        pagePxWidth: Int = width,
        pagePxHeight: Int = height
    ) {
        // Distance is page size times pages to travel; width 1080 going from page 0 to page 2
        // gives 2160.
        val pxToDrag: Int = if (orientation == ViewPager2.ORIENTATION_HORIZONTAL) {
            pagePxWidth * (item - currentItem)
        } else {
            pagePxHeight * (item - currentItem)
        }
        // The animator reports absolute offsets, so previousValue turns each frame into a delta.
        var previousValue = 0
        ValueAnimator.ofInt(0, pxToDrag).apply{
            addUpdateListener { valueAnimator ->
                val currentValue = valueAnimator.animatedValue as Int
                val currentPxToDrag = (currentValue - previousValue).toFloat()
                // Negative offsets move the pager forward, as a finger dragging left does; values
                // 0, 540, 1200 give fakeDragBy(-540) then fakeDragBy(-660).
                fakeDragBy(-currentPxToDrag)
                previousValue = currentValue
            }
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator) {
                }

                override fun onAnimationStart(animation: Animator) {
                    // The drag must begin before the first fakeDragBy call and end afterwards so
                    // the pager settles on a page.
                    beginFakeDrag()
                }
                override fun onAnimationEnd(animation: Animator) {
                    endFakeDrag()
                }

                override fun onAnimationCancel(animation: Animator) {}
            })
            this.interpolator = interpolator
            this.duration = duration
            start()
        }
    }

    override fun getName(): String {
        // JavaScript looks up the native component by this name.
        return "ImageView"
    }

    /**
     * Keeps its own pager so click events carry that pager's id.
     */
    inner class ViewPagerAdapter(private val reactContext: ThemedReactContext, private val pager: ViewPager2) :
        RecyclerView.Adapter<ViewPagerAdapter.PagerViewHolder>() {

        inner class PagerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val photoView: PhotoView = itemView.findViewById(R.id.photoView)
            val progress: ProgressBar = itemView.findViewById(R.id.progressBar)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PagerViewHolder {
            val view =
                LayoutInflater.from(parent.context).inflate(R.layout.item_view, parent, false)

            return PagerViewHolder(view)
        }

        /**
         * Counts the manager's shared list, so it follows the latest imageList.
         */
        override fun getItemCount(): Int = data.size

        override fun onBindViewHolder(holder: PagerViewHolder, position: Int) {
            // Holders are reused, so the spinner is reset for each load and hidden only in
            // onSuccess.
            holder.progress.visibility = View.VISIBLE
            // Allows pinch zoom up to ten times.
            holder.photoView.maximumScale = 10f
            val webLink = data[position]

            // Fits the image inside 4000 by 4000 keeping its aspect ratio, shrinking only; 8000 by
            // 2000 becomes 4000 by 1000, while 1000 by 800 is left as is.
            picasso.load(webLink).centerInside().resize(4000, 4000).onlyScaleDown()
                .into(holder.photoView, object : Callback {
                    override fun onSuccess() {
                        holder.progress.visibility = View.GONE
                    }

                    override fun onError(e: Exception?) {
                    }
                })
            // The listener is replaced on each bind, so it reports the position this holder
            // currently shows.
            holder.photoView.setOnClickListener {
                makeClickEvent(reactContext, pager.id, position)
            }
        }
    }
}
