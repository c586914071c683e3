/*
 * Tests loading, flipping and saving a picture in MainActivity, with native graphics so that
 * bitmaps hold real pixels. Pictures are made as JPEG files in a temporary folder, and the image
 * picker is answered through the shadow activity's result. The shown bitmap is read back from the
 * ImageView. Saving goes to a media store provider registered under MediaStore.AUTHORITY, whose
 * rows the tests read, and a toast reports the outcome.
 */
package jp.torberia.flip.image

import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ProviderInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.media.ExifInterface
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.provider.MediaStore.MediaColumns
import android.view.View
import android.widget.ImageView
import java.io.File
import mediastore.MediaStoreProvider
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImageTest {
    /**
     * Deletes the test's files afterwards. jpeg() always uses the same file name, and newFile
     * fails if that file already exists, so a test can make only one picture.
     */
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * 3000 ms lets the start's posted consent and banner steps finish, including the banner load
     * at 2000 ms.
     */
    private fun start(): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idleFor(3000) }

    /** A JPEG, red with a blue top-right quarter, with the given EXIF orientation. */
    private fun jpeg(width: Int, height: Int, orientation: Int = ExifInterface.ORIENTATION_NORMAL): Uri {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        // The blue quarter makes the picture asymmetric in both directions, so each flip changes
        // pixels. Checks compare shown bitmaps with each other, never with these source colours,
        // because JPEG is lossy.
        Canvas(bitmap).apply { drawColor(Color.RED); clipRect(width / 2, 0, width, height / 2); drawColor(Color.BLUE) }
        val file = folder.newFile("picture.jpg")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it) }
        ExifInterface(file.path).apply {
            setAttribute(ExifInterface.TAG_ORIENTATION, orientation.toString())
            saveAttributes()
        }
        return Uri.fromFile(file)
    }

    /** Taps load and answers the picker with this uri. */
    private fun load(activity: MainActivity, uri: Uri) {
        activity.requireViewById<View>(R.id.load).performClick()
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.intent.action)
        assertEquals("image/*", started.intent.type)
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
        idleFor(3000)
    }

    private fun shown(activity: MainActivity) =
        (activity.requireViewById<ImageView>(R.id.image).drawable as BitmapDrawable?)?.bitmap

    private fun pixels(bitmap: Bitmap) =
        IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }

    /** Taps the button, then flips the shown pixels back with (x, y) -> place and compares. */
    private fun assertFlips(buttonId: Int, place: (Int, Int, Int, Int) -> Int) {
        val activity = start()
        // An 8x4 picture with normal orientation, so the shown bitmap is 8 wide; the index maths
        // below depends on that.
        load(activity, jpeg(8, 4))
        val before = pixels(shown(activity)!!)
        activity.requireViewById<View>(buttonId).performClick()
        val after = shown(activity)!!
        // For output index it, x = it % 8 and y = it / 8. For a left-right flip, (0, 0) expects
        // before[7].
        val expected = IntArray(before.size) { before[place(it % 8, it / 8, 8, 4)] }
        assertArrayEquals(expected, pixels(after))
        // Rules out a flip that left the pixels unchanged.
        assertFalse(before.contentEquals(pixels(after)))
    }

    private fun awaitToast(): String? {
        idleUntil { ShadowToast.getLatestToast() != null }
        return ShadowToast.getTextOfLatestToast()
    }

    @Test
    fun loadShowsTheChosenImageTurnedUpright() {
        val activity = start()
        // A 90° EXIF turn on an 8x4 picture must be shown as 4x8.
        load(activity, jpeg(8, 4, ExifInterface.ORIENTATION_ROTATE_90))
        val bitmap = shown(activity)!!
        assertEquals(4, bitmap.width)
        assertEquals(8, bitmap.height)
    }

    @Test
    fun loadReportsContentThatIsNoImageAndAMissingPicker() {
        val activity = start()
        // A text file decodes to no bitmap: nothing is shown and a toast reports it.
        load(activity, Uri.fromFile(folder.newFile("notes.txt").apply { writeText("no image") }))
        assertNull(shown(activity))
        assertEquals("Error, Please Try Again", ShadowToast.getTextOfLatestToast())

        // Makes startActivity throw when no app resolves the intent; the app reports that with a
        // toast.
        shadowOf(activity.application).checkActivities(true)
        activity.requireViewById<View>(R.id.load).performClick()
        assertEquals("Can't find an app to select images", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun flipLeftRightMirrorsThePixels() = assertFlips(R.id.sayuu) { x, y, w, _ -> y * w + (w - 1 - x) }

    @Test
    fun flipUpDownMirrorsThePixels() = assertFlips(R.id.jouge) { x, y, w, h -> (h - 1 - y) * w + x }

    @Test
    fun nothingHappensBeforeAnImageIsLoaded() {
        // Empty rows show that a save with no picture inserted nothing, and the save button stays
        // enabled.
        val store = installHost()
        val activity = start()
        for (id in intArrayOf(R.id.sayuu, R.id.jouge, R.id.save)) activity.requireViewById<View>(id).performClick()
        idleFor(3000)
        assertNull(shown(activity))
        assertTrue(activity.requireViewById<View>(R.id.save).isEnabled)
        assertNull(ShadowToast.getLatestToast())
        assertTrue(store.rows.isEmpty())
    }

    @Test
    fun saveWritesAJpegToPictures() {
        val store = installHost()
        val activity = start()
        load(activity, jpeg(8, 4))
        activity.requireViewById<View>(R.id.save).performClick()
        // Both buttons stay disabled until the save ends, and the result arrives from another
        // thread, so the test waits for the toast.
        assertFalse(activity.requireViewById<View>(R.id.save).isEnabled)
        assertFalse(activity.requireViewById<View>(R.id.load).isEnabled)
        assertEquals("success", awaitToast())
        assertTrue(activity.requireViewById<View>(R.id.save).isEnabled)
        assertTrue(activity.requireViewById<View>(R.id.load).isEnabled)
        // Exactly one row, finished (IS_PENDING 0), with a 14-digit name. The file at the stored
        // path decodes to the picture's full 8 px width.
        val row = store.rows.values.single()
        assertEquals(0, row.getAsInteger(MediaColumns.IS_PENDING))
        assertEquals("image/jpeg", row.getAsString(MediaColumns.MIME_TYPE))
        val name = row.getAsString(MediaColumns.DISPLAY_NAME)
        assertTrue(name, Regex("\\d{14}\\.jpg").matches(name))
        val file = File(Environment.getExternalStorageDirectory(), "Pictures/jp.torberia.flip.image/$name")
        assertEquals(8, BitmapFactory.decodeFile(file.path).width)
    }

    /** A media store whose insert fails, as a full or broken one does. */
    class FailingStore : MediaStoreProvider() {
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    }

    @Test
    fun saveShowsTheErrorWhenTheInsertFails() {
        // Registered under the media store authority, so the app's insert reaches this provider
        // and gets null back.
        Robolectric.buildContentProvider(FailingStore::class.java)
            .create(ProviderInfo().apply { authority = MediaStore.AUTHORITY })
        val activity = start()
        load(activity, jpeg(8, 4))
        activity.requireViewById<View>(R.id.save).performClick()
        assertEquals("Error, Please Try Again", awaitToast())
        assertTrue(activity.requireViewById<View>(R.id.save).isEnabled)
    }

    @Test
    fun saveBelowAndroidRAsksPermissionAndARefusalShowsTheDialog() {
        val sdk = Build.VERSION.SDK_INT
        // Forces the pre-R path (Q), which asks for the storage permission. The finally block
        // restores SDK_INT because the static field would otherwise stay changed for later tests
        // in the JVM.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.Q)
        try {
            val activity = start()
            load(activity, jpeg(8, 4))
            activity.requireViewById<View>(R.id.save).performClick()
            val request = shadowOf(activity).lastRequestedPermission
            assertArrayEquals(arrayOf(WRITE_EXTERNAL_STORAGE), request.requestedPermissions)
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                intArrayOf(PackageManager.PERMISSION_DENIED))
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            assertNotNull(dialog)
            assertEquals("Please Allow Permission", shadowOf(dialog).message)
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }
}
