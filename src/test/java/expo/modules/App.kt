/*
 * Builds the harness every test starts from: a Robolectric device given the in-memory keystore and
 * a fixed ANDROID_ID, plus the modules listed in expo-module.config.json, loaded as the Expo
 * runtime would and keyed by their definition's name. Tests call functions through it, take the
 * events modules send from one queue in arrival order, and read back MediaStore rows. EchoPeer
 * serves the WebSocket tests, and image makes pictures to download.
 */
package expo.modules

import android.content.ContentUris
import android.provider.MediaStore
import android.provider.Settings
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.Security
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import keystore.AndroidKeyStoreProvider
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString.Companion.toByteString
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment

/** The app's part: installs the device stand-ins and creates the modules named in expo-module.config.json. */
class App {
  val context = RuntimeEnvironment.getApplication()
  /**
   * Every module's sendEvent ends up here as name to body, in arrival order, for nextEvent to
   * take.
   */
  val events = LinkedBlockingQueue<Pair<String, Map<String, Any?>>>()
  val modules: Map<String, ModuleDefinitionData>

  init {
    Security.removeProvider("AndroidKeyStore")
    Security.addProvider(AndroidKeyStoreProvider())
    Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, DEVICE_ID)
    // One AppContext is shared by all modules, so their events land in the same queue.
    val appContext = AppContext(context) { name, body -> events.put(name to body) }
    val names = JSONObject(File("expo-module.config.json").readText()).getJSONObject("android").getJSONArray("modules")
    modules = (0 until names.length()).map {
      val module = Class.forName(names.getString(it)).getDeclaredConstructor().newInstance() as Module
      // Must be set before definition(), which may use appContext, a lateinit property.
      module.appContext = appContext
      module.definition()
    }.associateBy { it.name }
  }

  /** NijiIntegrity.isSupported() in JavaScript is call("NijiIntegrity", "isSupported"). */
  fun call(module: String, function: String, vararg args: Any?) = modules.getValue(module).call(function, *args)

  /**
   * Waits up to 10 seconds, then fails with "no event came".
   */
  fun nextEvent() = requireNotNull(events.poll(10, TimeUnit.SECONDS)) { "no event came" }

  /** The relative path and bytes of the MediaStore row named [fileName]; null when there is none. */
  fun saved(fileName: String): Pair<String, ByteArray>? {
    // Only a name ending in lower-case .mp4 is looked up among videos; "b.JPG" and every other
    // name go to images.
    val collection = if (fileName.endsWith(".mp4")) MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Images.Media.EXTERNAL_CONTENT_URI
    val columns = arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.RELATIVE_PATH)
    context.contentResolver.query(collection, columns, "${MediaStore.MediaColumns.DISPLAY_NAME} = ?", arrayOf(fileName), null)!!.use {
      if (!it.moveToFirst()) return null
      val uri = ContentUris.withAppendedId(collection, it.getLong(0))
      // The trailing slash is dropped so that tests can compare paths such as "Pictures/Niji".
      return it.getString(1).trimEnd('/') to context.contentResolver.openInputStream(uri)!!.use { s -> s.readBytes() }
    }
  }

  companion object {
    const val DEVICE_ID = "5a1d2c3b4e6f7081"
  }
}

/** A WebSocket peer that sends [greeting] as a binary frame, echoes text and answers a close with its code. */
class EchoPeer(private val greeting: ByteArray? = null) : WebSocketListener() {
  override fun onOpen(webSocket: WebSocket, response: Response) {
    greeting?.let { webSocket.send(it.toByteString()) }
  }

  override fun onMessage(webSocket: WebSocket, text: String) {
    webSocket.send(text)
  }

  /**
   * Closing back with the same code and reason lets the client's onClose report the code it sent.
   */
  override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
    webSocket.close(code, reason)
  }
}

/**
 * An 8×8 black RGB picture, encoded in the ImageIO format named, such as "jpeg" or "png".
 */
fun image(format: String) =
  ByteArrayOutputStream().also { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), format, it) }.toByteArray()
