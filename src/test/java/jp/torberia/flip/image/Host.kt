package jp.torberia.flip.image

import android.content.ContentProvider
import android.content.pm.PackageManager
import android.content.pm.ProviderInfo
import android.os.Looper
import android.provider.MediaStore
import java.time.Duration
import mediastore.MediaStoreProvider
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The host's part of a start, which Robolectric leaves out: installs the providers that the
 * manifest declares and the device's media store (the stand-in in stubs/).
 */
fun installHost(): MediaStoreProvider {
    val context = RuntimeEnvironment.getApplication()
    context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PROVIDERS)
        .providers?.forEach {
            @Suppress("UNCHECKED_CAST")
            Robolectric.buildContentProvider(Class.forName(it.name) as Class<ContentProvider>).create(it)
        }
    return Robolectric.buildContentProvider(MediaStoreProvider::class.java)
        .create(ProviderInfo().apply { authority = MediaStore.AUTHORITY }).get()
}

/** Runs what the main looper has due within the next millis. */
fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

/** Runs the main looper until done holds, for work that other threads hand to it; 10 s at most. */
fun idleUntil(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!done() && System.currentTimeMillis() < end) {
        Thread.sleep(10)
        idleFor(0)
    }
}
