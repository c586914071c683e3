/*
 * Lets the user pick an image, straighten it using its EXIF orientation, mirror it horizontally or
 * vertically, and save it as a JPEG under Pictures. The current image is held in bitmap1, which
 * the load callback sets and the two flip buttons replace. Saving reads bitmap1 on a background
 * thread and takes one of two paths by API level: a direct file write with a media scan, or a
 * MediaStore insert. On older releases, the write permission is requested first, and saving
 * resumes from the permission callback. Each resume also steps a stored counter that decides when
 * to ask for a Play review.
 */
package jp.torberia.flip.image

import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.ContentValues
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.android.gms.tasks.Task
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManagerFactory
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import jp.torberia.flip.image.databinding.ActivityMainBinding

class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding

    /**
     * The image currently shown and the one that gets saved; it stays null until a load succeeds,
     * so flip and save do nothing before then.
     */
    private var bitmap1: Bitmap? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        val view = binding.root
        setContentView(view)
        binding.image.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        val settings = AdmobSettings(this, binding.gdprBtn, binding.adViewContainer)
        settings.checkGdpr()
        binding.sayuu.setOnClickListener {
            // Each tap builds a new mirrored bitmap and replaces bitmap1 with it, so two taps
            // bring back the original orientation.
            bitmap1?.let {
                //左右反転
                val matrix = Matrix()
                // A scale of -1 on x mirrors left to right; createBitmap applies the matrix and
                // shifts the result back to the origin, so the size stays the same.
                matrix.preScale(-1f, 1f)
                bitmap1 = Bitmap.createBitmap(it, 0, 0, it.width, it.height, matrix, false)
                //imageのbitmapをセット
                binding.image.setImageBitmap(bitmap1)
            }
        }
        binding.jouge.setOnClickListener {
            bitmap1?.let {
                //上下反転
                val matrix = Matrix()
                // A scale of -1 on y mirrors top to bottom.
                matrix.preScale(1f, -1f)
                bitmap1 = Bitmap.createBitmap(it, 0, 0, it.width, it.height, matrix, false)
                //imageのbitmapをセット
                binding.image.setImageBitmap(bitmap1)
            }
        }
        binding.save.setOnClickListener {
            // From API 30, saving goes through MediaStore without asking for
            // WRITE_EXTERNAL_STORAGE.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                saveImage()
            } else {
                // When permission is not yet granted, this returns false after starting the
                // request; the save then runs from onRequestPermissionsResult once the user allows
                // it.
                if (getPermission()) {
                    //保存
                    saveImage()
                }
            }
        }
        // Registered in onCreate because launchers must be registered before the activity is
        // started. A cancelled picker or a null uri is ignored without a message.
        val activityResultLauncher =
            registerForActivityResult(
                ActivityResultContracts.StartActivityForResult()
            ) { result: ActivityResult? ->
                if (result != null && result.resultCode == Activity.RESULT_OK) {
                    val intent: Intent? = result.data
                    //画像のuri取得
                    val u: Uri? = intent?.data
                    if (u != null) {
                        try {
                            val decodedBitmap = getBitmapFromUri(u)
                            if (decodedBitmap != null) {
                                // The decoded pixels ignore EXIF orientation, so the image is
                                // rotated before it is shown and stored.
                                val bitmap = rotate(u, decodedBitmap)
                                //画像をセット
                                binding.image.setImageBitmap(bitmap)
                                // bitmap1 is set only after a successful decode, so a failed load
                                // keeps the previous image.
                                bitmap1 = bitmap
                            } else {
                                Toast.makeText(this, "Error, Please Try Again", Toast.LENGTH_LONG)
                                    .show()
                            }
                        } catch (e: OutOfMemoryError) {
                            Log.e("MainActivity", "OutOfMemoryError in load", e)
                            // Large photos can exhaust memory while decoding or rotating; the
                            // error is caught so the activity keeps running.
                            System.gc()
                            Toast.makeText(this, "Error, Please Try Again", Toast.LENGTH_LONG)
                                .show()
                        } catch (e: Exception) {
                            Log.e("MainActivity", "Error in load", e)
                            //エラーはエラーメッセージのみ表示
                            Toast.makeText(this, "Error, Please Try Again", Toast.LENGTH_LONG)
                                .show()
                        }
                    }
                }
            }

        // Built once and reused for each tap on the load button.
        val intentLoad = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "image/*"
        }
        binding.load.setOnClickListener {
            try {
                activityResultLauncher.launch(intentLoad)
            } catch (e: ActivityNotFoundException) {
                try {
                    // Fallback for devices that have no handler for ACTION_OPEN_DOCUMENT.
                    val legacyIntent =
                        Intent(Intent.ACTION_GET_CONTENT).apply {
                            addCategory(Intent.CATEGORY_OPENABLE)
                            type = "image/*"
                        }
                    activityResultLauncher.launch(legacyIntent)
                } catch (e2: ActivityNotFoundException) {
                    Toast.makeText(this,
                        "Can't find an app to select images", Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
    }

    //画像の向き修正
    @Throws(IOException::class)
    private fun rotate(uri: Uri, bitmap: Bitmap): Bitmap {
        // Opens the uri a second time because the decode stream is already closed; only the EXIF
        // orientation tag is read from it.
        val inputStream = contentResolver.openInputStream(uri)
        val ei = inputStream!!.use { ExifInterface(it) }
        val orientation =
            ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        // Mirrored and transposed orientation values fall into else and are left unchanged.
        return when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> {
                rotateImage(bitmap, 90)
            }
            ExifInterface.ORIENTATION_ROTATE_180 -> {
                rotateImage(bitmap, 180)
            }
            ExifInterface.ORIENTATION_ROTATE_270 -> {
                rotateImage(bitmap, 270)
            }
            else -> {
                bitmap
            }
        }
    }

    /**
     * Rotates about the origin; createBitmap then fits the rotated bounds, so a 4000x3000 image
     * rotated by 90 comes out 3000x4000.
     */
    private fun rotateImage(bitmap: Bitmap, degree: Int): Bitmap {
        val matrix = Matrix()
        matrix.postRotate(degree.toFloat())
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, false)
    }

    /**
     * Runs on every resume, so the counter counts resumes.
     */
    override fun onResume() {
        super.onResume()
        showAppReview()
    }

    //アプリの評価レビューを求める
    private fun showAppReview() {
        val sharedPreferences = getSharedPreferences("dataStore", Context.MODE_PRIVATE)
        val reviewCount = sharedPreferences.getInt("reviewCount", 0)
        // Counts of 51 and above stop all further work. Below that, each resume adds one, except
        // at 20 and 50, where a review is requested instead. The count advances past 20 or 50 only
        // if the request succeeds, so 19 becomes 20, the next resume asks for a review, and a
        // success moves it to 21. A failed request leaves it at 20 and asks again on the next
        // resume.
        if (reviewCount < 51) {
            if (reviewCount == 20 || reviewCount == 50) {
                val manager = ReviewManagerFactory.create(applicationContext)
                val request = manager.requestReviewFlow()
                var count = reviewCount
                request.addOnCompleteListener { task: Task<ReviewInfo> ->
                    if (task.isSuccessful) {
                        val reviewInfo = task.result
                        val flow = manager.launchReviewFlow(this, reviewInfo)
                        // Whether the user actually reviewed is not reported, so the completion is
                        // ignored.
                        flow.addOnCompleteListener { _ -> }
                        val editor = sharedPreferences.edit()
                        count++
                        editor.putInt("reviewCount", count)
                        editor.apply()
                    }
                }
            } else {
                val editor = sharedPreferences.edit()
                editor.putInt("reviewCount", reviewCount + 1)
                editor.apply()
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray,
    ) {
        // The request code is not checked; the only request made uses code 1, from getPermission.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        //許可されたら保存する
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            saveImage()
        } else {
            //許可されなかった時
            showNotPermissionDialog()
        }
    }

    //ストレージ書き込みの許可を取る
    private fun getPermission(): Boolean {
        if (ContextCompat.checkSelfPermission(this, WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(this, arrayOf(WRITE_EXTERNAL_STORAGE), 1)
            return false
        }
        return true
    }

    //画像を保存
    private fun saveImage() {
        // Captured before the thread starts, so a flip during the save does not change what is
        // written.
        val bitmap = this.bitmap1 ?: return
        //現在時刻の取得
        val nowTime = getNowDate()
        val fileName = "$nowTime.jpg"
        //lock disable
        binding.save.isEnabled = false
        binding.load.isEnabled = false
        Thread {
            // Stays null on success, and the toast falls back to "success".
            var message: String? = null
            try {
                // Up to API 28, the file is written straight into the public Pictures directory,
                // and the media scanner is told about it so galleries can find it.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                    val dir = File(
                        Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_PICTURES
                        ), "jp.torberia.flip.image"
                    )
                    if (!dir.exists()) {
                        if (!dir.mkdirs()) {
                            throw IOException("Failed to create directory: ${dir.absolutePath}")
                        }
                    }
                    val file = File(dir, fileName)
                    // Quality 100 is JPEG's highest setting, the largest file with the least loss.
                    file.outputStream().use { outputStream ->
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)
                    }
                    MediaScannerConnection.scanFile(
                        this,
                        arrayOf(file.absolutePath),
                        arrayOf("image/jpeg"),
                        null
                    )
                } else {
                    val values = ContentValues().apply {
                        put(
                            MediaStore.MediaColumns.RELATIVE_PATH,
                            Environment.DIRECTORY_PICTURES + "/jp.torberia.flip.image"
                        )
                        put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                        put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
                        // IS_PENDING 1 keeps the entry hidden from other apps until the bytes are
                        // written; it is cleared once writing ends.
                        put(MediaStore.MediaColumns.IS_PENDING, 1)
                    }
                    val collection = MediaStore.Images.Media.getContentUri(
                        MediaStore.VOLUME_EXTERNAL_PRIMARY
                    )
                    // A null insert throws here and reaches the generic catch, which shows the
                    // error toast.
                    val uri = contentResolver.insert(collection, values)!!

                    contentResolver.openFileDescriptor(uri, "w", null)?.use { pfd ->
                        FileOutputStream(pfd.fileDescriptor).use { fos ->
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)
                        }
                    }
                    // Clears the earlier columns so that the update changes only IS_PENDING.
                    values.clear()
                    values.put(MediaStore.MediaColumns.IS_PENDING, 0)
                    contentResolver.update(uri, values, null, null)
                }
            } catch (e: OutOfMemoryError) {
                Log.e("MainActivity", "OutOfMemoryError in saveImage", e)
                System.gc()
                message = "Error, Please Try Again"
            } catch (e: Exception) {
                Log.e("MainActivity", "Error in saveImage", e)
                message = "Error, Please Try Again"
            }
            // Views and toasts must be touched on the main thread.
            runOnUiThread {
                binding.save.isEnabled = true
                binding.load.isEnabled = true
                Toast.makeText(this, message ?: "success", Toast.LENGTH_LONG).show()
            }
        }.start()
    }

    //現在時刻の取得
    @SuppressLint("SimpleDateFormat")
    private fun getNowDate(): String {
        // Fourteen digits from year to seconds, used as the saved file name.
        val df = SimpleDateFormat("yyyyMMddHHmmss")
        val date = Date(System.currentTimeMillis())
        return df.format(date)
    }

    @Throws(IOException::class)
    private fun getBitmapFromUri(uri: Uri): Bitmap? {
        val pfd = contentResolver.openFileDescriptor(uri, "r")
        // The descriptor is read before use closes pfd; decodeFileDescriptor returns null for data
        // it cannot decode, which the caller reports as an error.
        val fileDescriptor = pfd!!.fileDescriptor
        return pfd.use { BitmapFactory.decodeFileDescriptor(fileDescriptor) }
    }

    //権限を許可してもらうように促す
    private fun showNotPermissionDialog() {
        // Shown when the permission is denied or the result is empty, and nothing is saved.
        val builder = AlertDialog.Builder(this)
        builder.setMessage("Please Allow Permission")
        builder.setPositiveButton("Close") { _: DialogInterface?, _: Int -> }
        builder.show()
    }
}
