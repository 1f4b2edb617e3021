/*
 * Tracks whether the app process is in the foreground by observing the process lifecycle. Each
 * onStart or onStop call sets both a volatile flag for direct reads and a StateFlow for
 * collectors. Both stay false until init registers the observer.
 */
package com.pelnonia.app

import android.app.Application
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Uygulama sürecinin ön planda olup olmadığını izler.
 */
object AppVisibility : DefaultLifecycleObserver {

    /**
     * Volatile so threads other than the main one, where lifecycle callbacks arrive, see the
     * latest value.
     */
    @Volatile
    var isInForeground: Boolean = false
        private set

    private val _isInForeground = MutableStateFlow(false)
    val isInForegroundFlow: StateFlow<Boolean> = _isInForeground.asStateFlow()

    fun init(application: Application) {
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
    }

    override fun onStart(owner: LifecycleOwner) {
        isInForeground = true
        _isInForeground.value = true
    }

    override fun onStop(owner: LifecycleOwner) {
        isInForeground = false
        _isInForeground.value = false
    }
}
