/*
 * Registers ImageViewerManager with React Native as this package's only view manager.
 */
package com.ixdarel.memberme

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class ImageViewerPackage : ReactPackage {
    override fun createViewManagers(reactContext: ReactApplicationContext): MutableList<ViewManager<*, *>> =
        mutableListOf(ImageViewerManager())

    /**
     * Returns an empty list, so the package adds no native modules.
     */
    override fun createNativeModules(reactContext: ReactApplicationContext): MutableList<NativeModule> =
        ArrayList()
}
