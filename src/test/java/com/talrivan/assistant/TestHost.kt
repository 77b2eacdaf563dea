package com.talrivan.assistant

import android.app.Application
import android.os.Looper
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import com.talrivan.assistant.data.dataStore
import com.talrivan.assistant.stubs.AndroidKeyStoreStub
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The app as a test begins it: key store stand-in in place, no settings left by another test. */
fun freshApp(): Application {
    AndroidKeyStoreStub.install()
    val app: Application = ApplicationProvider.getApplicationContext()
    runBlocking { app.dataStore.edit { it.clear() } }
    return app
}

/** Waits in real time for work on other threads (DataStore, network), running the main looper meanwhile. */
fun waitFor(condition: () -> Boolean) {
    repeat(250) {
        if (condition()) return
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
    }
    throw AssertionError("Condition not met in time")
}
