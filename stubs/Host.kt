// Stand-in for the Android system's part in starting the app.
package com.mellemex.stubs

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import com.mellemex.player.MainActivity
import com.mellemex.player.PlaybackService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File

/**
 * Stand-in for the Android system's part in starting the app: it registers the document
 * storage over [docs], creates [PlaybackService] and hands it to the activity's bindService,
 * then starts [MainActivity] and runs the main looper.
 */
object Host {
    fun service(docs: File): PlaybackService {
        LocalDocuments.root = docs.apply { mkdirs() }
        runCatching { Robolectric.setupContentProvider(LocalDocuments::class.java, LocalDocuments.AUTHORITY) }
        val app = RuntimeEnvironment.getApplication()
        val intent = Intent(app, PlaybackService::class.java)
        val svc = Robolectric.buildService(PlaybackService::class.java, intent).create().get()
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, ComponentName(app, PlaybackService::class.java), svc.onBind(intent))
        return svc
    }

    fun start(docs: File): ActivityController<MainActivity> {
        service(docs)
        return Robolectric.buildActivity(MainActivity::class.java).setup().also { shadowOf(Looper.getMainLooper()).idle() }
    }
}
