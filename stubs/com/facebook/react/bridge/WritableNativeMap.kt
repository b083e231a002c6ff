// Stand-in for React Native's WritableNativeMap, whose values live in React Native's C++ library, which
// can't load on a desktop JVM: it keeps them in React Native's own JavaOnlyMap instead.
package com.facebook.react.bridge

class WritableNativeMap : JavaOnlyMap()
