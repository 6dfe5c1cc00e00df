package com.jalrivex.kairos

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Receives the mini window's previous and next video actions.
 */
class PipVideoReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        CallMiniWindow.dispatchVideoAction(intent)
    }
}
