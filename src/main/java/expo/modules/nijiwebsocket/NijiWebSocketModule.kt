/*
 * Bridges OkHttp WebSockets to JavaScript as an Expo module, with each socket keyed by a
 * caller-chosen connection id. connect opens a socket whose listener sends open, message, close
 * and error events tagged with that id. send and close look the socket up in connections and do
 * nothing for an unknown id. The listener runs on OkHttp threads, so all shared state sits in
 * concurrent maps and sets, and one lock covers the race between a socket finishing and connect
 * storing it.
 */
package expo.modules.nijiwebsocket

import android.util.Base64
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString

class NijiWebSocketModule : Module() {
  /**
   * A read timeout of 0 disables it, so an idle socket is not failed while it waits for frames.
   */
  private val client = OkHttpClient.Builder()
    .readTimeout(0, TimeUnit.MILLISECONDS)
    .build()

  private val connections = ConcurrentHashMap<String, WebSocket>()
  /**
   * Holds the ids that close was called on, so onFailure can report a clean close instead of an
   * error.
   */
  private val closingConnections = ConcurrentHashMap.newKeySet<String>()
  // Connections whose WebSocketListener callback (onClosed/onFailure) fired before
  // connections[id] was written.
  private val completedBeforeStored = ConcurrentHashMap.newKeySet<String>()

  override fun definition() = ModuleDefinition {
    Name("NijiWebSocket")

    Events("onOpen", "onMessage", "onClose", "onError")

    Function("connect") { connectionId: String, url: String ->
      val request = Request.Builder().url(url).build()
      val ws = client.newWebSocket(request, object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
          sendEvent("onOpen", mapOf("connectionId" to connectionId))
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
          // Text frames are turned into UTF-8 bytes and Base64-encoded like binary frames, so
          // JavaScript gets one payload format and cannot tell the two frame types apart.
          val encoded = Base64.encodeToString(text.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
          sendEvent("onMessage", mapOf("connectionId" to connectionId, "message" to encoded))
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
          val encoded = Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP)
          sendEvent("onMessage", mapOf("connectionId" to connectionId, "message" to encoded))
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
          // Replying to the peer's close frame completes the handshake, after which onClosed
          // fires. A close with no status (1005) can't be echoed; 1000 answers it.
          webSocket.close(if (code == 1005) 1000 else code, reason)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
          closingConnections.remove(connectionId)
          synchronized(completedBeforeStored) {
            // A null result means connect has not stored the socket yet. Recording the id lets
            // connect drop the entry it is about to write.
            if (connections.remove(connectionId) == null) completedBeforeStored.add(connectionId)
          }
          sendEvent("onClose", mapOf("connectionId" to connectionId, "code" to code, "reason" to reason))
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
          synchronized(completedBeforeStored) {
            if (connections.remove(connectionId) == null) completedBeforeStored.add(connectionId)
          }
          // remove returns true only when close was requested, and it clears that mark at the same
          // time.
          if (closingConnections.remove(connectionId)) {
            // WebSocket was closing intentionally; emit clean close instead of an error
            sendEvent("onClose", mapOf("connectionId" to connectionId, "code" to 1000, "reason" to ""))
          } else {
            sendEvent("onError", mapOf("connectionId" to connectionId, "error" to (t.message ?: "Unknown error")))
            // 1006 is the abnormal-closure code, so every unrequested failure ends with onError
            // followed by onClose.
            sendEvent("onClose", mapOf("connectionId" to connectionId, "code" to 1006, "reason" to (t.message ?: "Unknown error")))
          }
        }
      })
      // This uses the same lock as the callbacks. Either a callback finds and removes the stored
      // socket, or it records the id and this block removes it.
      synchronized(completedBeforeStored) {
        connections[connectionId] = ws
        // If onClosed/onFailure fired before we stored, clean up the stored entry.
        if (completedBeforeStored.remove(connectionId)) connections.remove(connectionId)
      }
      Unit
    }

    Function("send") { connectionId: String, message: String ->
      connections[connectionId]?.send(message)
    }

    Function("close") { connectionId: String, code: Int, reason: String ->
      connections[connectionId]?.let {
        // The mark is set before close so that a failure during shutdown is reported as a close.
        closingConnections.add(connectionId)
        it.close(code, reason)
      }
    }
  }
}
