/*
 * The lobby's network layer: a WebSocket server whose sockets each come into RelayCore as one
 * Conn, one JSON object per text frame. It owns the hold timer that RelayCore schedules on.
 */
package me.dratavik.warfare;

import android.util.Log;

import java.net.InetSocketAddress;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.java_websocket.WebSocket;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONException;
import org.json.JSONObject;

final class RelayServer extends WebSocketServer {

  /** The lobby's port on every address of the device. */
  static final int PORT = 8765;
  private static final String TAG = "RelayServer";

  private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
  private final RelayCore core;

  RelayServer(RelayCore.DescribeHost describeHost) {
    super(new InetSocketAddress(PORT));
    setReuseAddr(true);
    core = new RelayCore(timer, describeHost, RelayCore.HOLD_MS);
  }

  /** One socket as RelayCore sees it; kept as the socket's attachment. */
  private static final class SocketConn implements RelayCore.Conn {
    private final WebSocket socket;

    SocketConn(WebSocket socket) {
      this.socket = socket;
    }

    @Override
    public void send(JSONObject message) {
      try {
        socket.send(message.toString());
      } catch (WebsocketNotConnectedException e) {
        // The socket is no longer open: the message is dropped.
      }
    }
  }

  @Override
  public void onOpen(WebSocket socket, ClientHandshake handshake) {
    SocketConn c = new SocketConn(socket);
    socket.setAttachment(c);
    core.connect(c);
  }

  @Override
  public void onMessage(WebSocket socket, String text) {
    JSONObject msg;
    try {
      msg = new JSONObject(text);
    } catch (JSONException e) {
      return; // not a JSON object: ignored
    }
    core.handle(socket.<SocketConn>getAttachment(), msg);
  }

  @Override
  public void onClose(WebSocket socket, int code, String reason, boolean remote) {
    SocketConn c = socket.getAttachment();
    if (c != null) {
      core.disconnect(c);
    }
  }

  @Override
  public void onError(WebSocket socket, Exception e) {
    Log.w(TAG, "lobby socket error", e);
  }

  @Override
  public void onStart() {
    Log.i(TAG, "lobby listening on port " + getPort());
  }

  /** Stops the socket server, then drops every room and ends the hold timer (app teardown). */
  void shutdown() throws InterruptedException {
    stop();
    core.shutdown();
    timer.shutdownNow();
  }
}
