package com.ixdarel.memberme

import com.facebook.react.bridge.ReactApplicationContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ImageViewerPackageTest {
    @Test
    fun registersTheImageViewManagerAndNoModules() {
        val context = ReactApplicationContext(RuntimeEnvironment.getApplication())
        assertEquals(listOf("ImageView"), ImageViewerPackage().createViewManagers(context).map { it.name })
        assertTrue(ImageViewerPackage().createNativeModules(context).isEmpty())
    }
}
