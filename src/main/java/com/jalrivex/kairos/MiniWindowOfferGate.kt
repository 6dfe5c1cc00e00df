/*
 * Lets an offer to open settings for a denied mini window be shown at most once per call object.
 */
package com.jalrivex.kairos

import java.util.WeakHashMap

class MiniWindowOfferGate {
  /**
   * Weak keys let ended call objects be garbage-collected without being removed here.
   */
  private val offered = WeakHashMap<Any, Boolean>()

  fun claim(
    call: Any?,
    videoActive: Boolean,
    visible: Boolean,
    access: MiniWindowAccess,
    settingsAvailable: Boolean
  ): Boolean {
    if (call == null || !videoActive || !visible || access != MiniWindowAccess.DENIED || !settingsAvailable) {
      return false
    }
    if (offered.containsKey(call)) return false
    offered[call] = true
    return true
  }
}
