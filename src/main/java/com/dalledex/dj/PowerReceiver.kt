/*
 * Forwards power broadcasts to the running MainActivity, if one exists: connecting asks it to
 * resume auto-play, disconnecting stops playback, and other actions are ignored.
 */
package com.dalledex.dj

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Power connected resumes auto-play; power disconnected pauses playback.
 */
class PowerReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        when (intent?.action) {
            Intent.ACTION_POWER_CONNECTED -> MainActivity.instance?.requestAutoResume()
            Intent.ACTION_POWER_DISCONNECTED -> MainActivity.instance?.stopPlayback()
        }
    }
}
