/*
 * Runs the image viewer's view manager under Robolectric the way React Native would: Host takes
 * the single manager from ImageViewerPackage and gives it a context whose every JavaScript module
 * is a recording event emitter. show creates and lays out the pager, and the manager's events are
 * then collected in events. Checks that depend on image loads, animations or drags go through
 * waitFor, which advances the main looper. The example test chains these steps over the images
 * named by system properties.
 */
package com.ixdarel.memberme

import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.ReactStylesDiffMap
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.events.RCTEventEmitter
import com.github.chrisbanes.photoview.PhotoView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Plays the React Native host: an Activity that lays the viewer out, and JavaScript's side, which
 * receives each event under the name the manager exports for it.
 */
class Host {
    val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val manager = ImageViewerPackage().createViewManagers(ReactApplicationContext(activity)).single() as ImageViewerManager
    /**
     * Each entry is the target tag and the JavaScript name with the values, such as 11 to
     * "onChange {position=1}".
     */
    val events = mutableListOf<Pair<Int, String>>()
    private val jsNames = manager.exportedCustomBubblingEventTypeConstants
        .mapValues { ((it.value as Map<*, *>)["phasedRegistrationNames"] as Map<*, *>)["bubbled"] }
    private val emitter = object : RCTEventEmitter {
        override fun receiveEvent(targetTag: Int, eventName: String, event: WritableMap?) {
            // Whole-number Doubles become Longs so that a position prints as 1 rather than 1.0,
            // while 2.5 stays a Double.
            val values = event!!.toHashMap().mapValues { (_, v) -> if (v is Double && v % 1 == 0.0) v.toLong() else v }
            events += targetTag to "${jsNames[eventName]} $values"
            println(events.last().second)
        }

        override fun receiveTouches(eventName: String, touches: WritableArray, changedIndices: WritableArray) {}
    }
    private val context = object : ThemedReactContext(ReactApplicationContext(activity), activity) {
        // Whatever JavaScript module the manager asks for is this emitter, and Class.cast throws
        // ClassCastException for any interface the emitter does not implement.
        override fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T = jsInterface.cast(emitter)
    }

    fun show(images: List<String>, headers: Map<String, String>): ViewPager2 {
        val props = JavaOnlyMap.of("imageList", JavaOnlyArray.from(images), "headers", JavaOnlyMap().apply { headers.forEach(::putString) })
        // TAG comes back as the target tag of every event this view sends.
        val pager = manager.createView(TAG, context, ReactStylesDiffMap(props), null, null)
        activity.setContentView(pager)
        return pager
    }

    /** The pages bound now, each as its position and view. */
    fun pages(pager: ViewPager2): Map<Int, View> {
        val recycler = pager.getChildAt(0) as RecyclerView
        // Only bound children appear, keyed by adapter position, and a child that is being removed
        // may map to RecyclerView.NO_POSITION.
        return (0 until recycler.childCount).map(recycler::getChildAt).associateBy(recycler::getChildAdapterPosition)
    }

    /** The first page, once its image is shown or the wait is over. */
    fun firstPage(pager: ViewPager2): View {
        waitFor { pages(pager)[0]?.let(::shown) == true }
        // getValue throws if page 0 is still not bound after the wait, but a bound page whose
        // image never showed is returned anyway.
        return pages(pager).getValue(0)
    }

    fun shown(page: View) = page.findViewById<View>(R.id.progressBar).visibility == View.GONE &&
        page.findViewById<PhotoView>(R.id.photoView).drawable != null

    fun tap(view: View) {
        val time = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, view.width / 2f, view.height / 2f, 0))
        }
    }

    /** Runs the main looper, where Picasso answers and animations play, until [done] or about 10 s. */
    fun waitFor(done: () -> Boolean): Boolean {
        repeat(100) {
            if (done()) return true
            // The sleep gives Picasso's background threads real time, and idleFor then runs, in
            // virtual time, what they posted to the main looper.
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
        // This last check comes after the 100th round, and false means done never held, which
        // callers may ignore.
        return done()
    }

    companion object {
        const val TAG = 11
    }
}

/** Run with -Dimages=URL,URL,... and, optionally, -Dheaders=Name:Value,... */
@RunWith(RobolectricTestRunner::class)
class ImageViewerExample {
    @Test
    fun run() {
        val images = System.getProperty("images").split(",")
        val headers = System.getProperty("headers", "").split(",").filter { it.isNotEmpty() }
            .associate { it.substringBefore(":") to it.substringAfter(":") }
        val host = Host()
        val pager = host.show(images, headers)
        val firstPage = host.firstPage(pager)
        host.pages(pager).forEach { (position, page) -> println("page $position: image shown ${host.shown(page)}") }
        host.tap(firstPage.findViewById(R.id.photoView))
        host.waitFor { host.events.any { it.second.startsWith("onClick") } }
        host.manager.receiveCommand(pager, "moveTo", JavaOnlyArray.of(images.size - 1))
        host.waitFor { host.events.last().second == "onChange {position=${images.size - 1}}" }
        host.manager.onDropViewInstance(pager)
        println("pages after drop: ${pager.adapter!!.itemCount}")
    }
}
