package jp.torberia.flip.image

import android.content.ContentProvider
import android.content.pm.PackageManager
import android.content.pm.ProviderInfo
import android.provider.MediaStore
import mediastore.MediaStoreProvider
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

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
