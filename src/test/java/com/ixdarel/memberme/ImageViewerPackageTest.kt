/*
 * Checks the viewer against a real HTTP server on a free loopback port, which answers every path
 * with one small PNG except /missing, which gets a 404 with no body. The server and its request
 * log are top-level, so they last for the whole JVM and gather the requests of every test. Each
 * test instance gets its own Host and a three-page pager whose last page fails to load. firstPage
 * is lazy, so only the tests that use it wait for the first image.
 */
package com.ixdarel.memberme

import android.view.View
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ReactStylesDiffMap
import com.github.chrisbanes.photoview.PhotoView
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import javax.imageio.ImageIO

/** Each request's path and headers. */
private val requests = mutableListOf<Pair<String, Map<String, List<String>>>>()
private val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
    createContext("/") { exchange ->
        requests += exchange.requestURI.path to exchange.requestHeaders
        val body = png.takeIf { exchange.requestURI.path != "/missing" }
        // A length of -1 tells HttpServer that there is no body, and it goes with the 404.
        exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
        body?.let(exchange.responseBody::write)
        exchange.close()
    }
    start()
}

@RunWith(RobolectricTestRunner::class)
class ImageViewerPackageTest {
    private val host = Host()
    private val pager = host.show(listOf("a", "b", "missing").map { "http://127.0.0.1:${server.address.port}/$it" }, mapOf("X-Token" to "abc", "X-User" to "me"))
    private val firstPage by lazy { host.firstPage(pager) }

    @Test
    fun registersTheImageViewManagerAndNoModules() {
        val context = ReactApplicationContext(RuntimeEnvironment.getApplication())
        assertEquals(listOf("ImageView"), ImageViewerPackage().createViewManagers(context).map { it.name })
        assertTrue(ImageViewerPackage().createNativeModules(context).isEmpty())
    }

    @Test
    fun showsEachImageOnAZoomablePageAndKeepsTheSpinnerOfOneThatFails() {
        assertEquals(3, pager.adapter!!.itemCount)
        assertTrue(host.shown(firstPage))
        assertEquals(10f, firstPage.findViewById<PhotoView>(R.id.photoView).maximumScale)
        pager.setCurrentItem(2, false)
        assertTrue(host.waitFor { requests.any { it.first == "/missing" } })
        var rounds = 0
        // This runs ten more looper rounds whatever happens, giving the failed load time to
        // settle: the 11th call is the first where rounds is above 10.
        host.waitFor { ++rounds > 10 }
        val failed = host.pages(pager).getValue(2)
        assertEquals(View.VISIBLE, failed.findViewById<View>(R.id.progressBar).visibility)
        assertEquals(null, failed.findViewById<PhotoView>(R.id.photoView).drawable)
        // A new list replaces the old one.
        host.manager.updateProperties(pager, ReactStylesDiffMap(JavaOnlyMap.of("imageList", JavaOnlyArray.of("http://127.0.0.1:${server.address.port}/c"))))
        assertEquals(1, pager.adapter!!.itemCount)
        // requests.last() must be /c, the only request the new list makes.
        assertTrue(host.waitFor { requests.last().first == "/c" && host.pages(pager)[0]?.let(host::shown) == true })
    }

    @Test
    fun sendsEveryHeaderWithEveryImageRequest() {
        assertTrue(host.shown(firstPage))
        // The log spans every test so far, and the shown page guarantees at least one request, so
        // all cannot pass on an empty list.
        assertTrue(requests.all { it.second["X-Token"] == listOf("abc") && it.second["X-User"] == listOf("me") })
    }

    @Test
    fun tapOnAPhotoSendsOnClickForThePager() {
        host.tap(firstPage.findViewById(R.id.photoView))
        // The event must carry the pager's tag, not the photo's, and position 0.
        assertTrue(host.waitFor { Host.TAG to "onClick {position=0}" in host.events })
    }

    @Test
    fun pageChangeSendsOnChange() {
        pager.currentItem = 1
        assertTrue(host.waitFor { host.events.last() == Host.TAG to "onChange {position=1}" })
    }

    @Test
    fun moveToDragsToThePageAndOtherCommandsDoNothing() {
        // The pager has a width only after a layout pass on the main looper, and the move is sent
        // after that.
        host.waitFor { pager.width > 0 }
        host.manager.receiveCommand(pager, "other", JavaOnlyArray.of(2))
        assertEquals(false, pager.isFakeDragging)
        host.manager.receiveCommand(pager, "moveTo", JavaOnlyArray.of(2))
        // The drag starts inside receiveCommand, before any looper run.
        assertTrue(pager.isFakeDragging)
        assertTrue(host.waitFor { pager.currentItem == 2 && !pager.isFakeDragging })
        // A missing argument list makes moveTo throw rather than be ignored.
        assertThrows(NullPointerException::class.java) { host.manager.receiveCommand(pager, "moveTo", null) }
    }

    @Test
    fun dropEmptiesTheList() {
        host.manager.onDropViewInstance(pager)
        assertEquals(0, pager.adapter!!.itemCount)
    }
}
