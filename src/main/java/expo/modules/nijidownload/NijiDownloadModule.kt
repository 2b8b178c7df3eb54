package expo.modules.nijidownload

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.BufferedInputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

class NijiDownloadModule : Module() {
  private val context: Context
  get() = requireNotNull(appContext.reactContext)

  override fun definition() = ModuleDefinition {
    Name("NijiDownload")

    AsyncFunction("downloadToAlbum") { url: String, fileName: String, directory: String, promise: Promise ->
      try {
        // Only a .mp4 suffix counts as video and goes to Movies; any other name is treated as an
        // image.
        val isVideo = fileName.endsWith(".mp4", ignoreCase = true)

        // 1. First, create the MediaStore entry.
        val contentValues = ContentValues().apply {
          put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
          val relativePath =
              if (isVideo) Environment.DIRECTORY_MOVIES + "/$directory"
              else Environment.DIRECTORY_PICTURES + "/$directory"
          put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath)
        }

        // A null reactContext throws here, inside the try, so the promise is rejected.
        val resolver = context.contentResolver
        val collection =
            if (isVideo) MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            else MediaStore.Images.Media.EXTERNAL_CONTENT_URI

        var uri: Uri? = null

        try {
          uri =
              resolver.insert(collection, contentValues)
                  ?: throw IOException("Failed to create new MediaStore record.")

          // use returns the block's result, which is non-null after resolve, so the elvis below
          // fires only when openOutputStream returns null.
          resolver.openOutputStream(uri)?.use { outStream ->
            val connection = URL(url).openConnection() as HttpURLConnection

            try {
              connection.connect()
              val inputStream = connection.inputStream

              if (isVideo) {
                // 2. For videos, stream the input directly to the output.
                inputStream.copyTo(outStream)
              } else {
                // 3. For images, decode stream to bitmap and then compress.
                val bitmap =
                    BitmapFactory.decodeStream(BufferedInputStream(inputStream))
                        ?: throw IOException("Failed to decode image")
                // A .png name is re-encoded as PNG, a .webp name as WebP, any other image name as
                // JPEG at quality 100.
                val format =
                    if (fileName.endsWith(".png", ignoreCase = true)) Bitmap.CompressFormat.PNG
                    else if (fileName.endsWith(".webp", ignoreCase = true)) Bitmap.CompressFormat.WEBP
                    else Bitmap.CompressFormat.JPEG
                bitmap.compress(format, 100, outStream)
              }
              promise.resolve(true)
            } finally {
              // Runs even when decoding throws, so the connection is released before the entry is
              // deleted.
              connection.disconnect()
            }
          }
              ?: throw IOException("Failed to open output stream.")
        } catch (e: IOException) {
          // If an I/O step fails, delete the MediaStore entry created for it.
          uri?.let { resolver.delete(it, null, null) }
          // The outer catch turns this into a promise rejection.
          throw e // Re-throw to be caught by the outer catch block
        }
      } catch (e: Exception) {
        promise.reject(CodedException("Failed to save asset: ${e.message}"))
      }
    }
  }
}
