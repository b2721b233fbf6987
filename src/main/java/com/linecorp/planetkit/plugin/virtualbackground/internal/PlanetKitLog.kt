package com.linecorp.planetkit.plugin.virtualbackground.internal

import android.util.Log

object PlanetKitLog {
    /**
     * Each line names the instance that wrote it, so two processors can be told apart.
     */
    fun i(tag: String, obj: Any, msg: String) {
        Log.i(tag, "[$obj] $msg")
    }

    fun w(tag: String, obj: Any, msg: String) {
        Log.w(tag, "[$obj] $msg")
    }
}
