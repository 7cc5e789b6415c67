/*
 * Runs the lobby end to end: each test starts MainActivity through Robolectric, whose onCreate
 * starts RelayServer on its fixed port, then talks to it over real java.net.http WebSockets.
 * Clients send JSON text frames and wait for replies by their "t" type, skipping whatever else the
 * lobby pushes meanwhile. Every test needs the activity destroyed afterwards, since the next
 * test's server binds the same port. Seat ids seen here follow the join order: the host is 1, the
 * first guest 2 and the next 3.
 */
package me.dratavik.warfare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Build;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Each lobby message through the app as it starts: MainActivity, its server and real sockets. */
@RunWith(RobolectricTestRunner.class)
public class LobbyTest {
  private ActivityController<MainActivity> app;

  /** A lobby client: java.net.http's WebSocket, keeping each text frame as a JSON object. */
  static final class Client implements WebSocket.Listener {
    /**
     * Filled on the HttpClient's listener thread and read by the test thread, hence a blocking
     * queue; holds every complete frame in arrival order.
     */
    final BlockingQueue<JSONObject> got = new LinkedBlockingQueue<>();
    /**
     * Completes with the server's close code, or exceptionally when a frame does not parse as a
     * JSON object.
     */
    final CompletableFuture<Integer> closed = new CompletableFuture<>();
    /**
     * java.net.http may split one message over several onText calls, with last false on all but
     * the final one; the pieces gather here.
     */
    private final StringBuilder part = new StringBuilder();
    WebSocket socket;

    @Override
    public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
      part.append(data);
      if (last) {
        try {
          // Only a whole message is parsed; a JSON array or plain text fails here and fails the
          // closed future rather than the listener.
          got.add(new JSONObject(part.toString()));
        } catch (Exception e) {
          closed.completeExceptionally(e);
        }
        // Cleared after a parse failure too, so the next message starts fresh.
        part.setLength(0);
      }
      // java.net.http delivers only as many messages as are requested; without this the listener
      // would hear nothing after the first frame.
      ws.request(1);
      // A null stage lets the WebSocket reuse the data at once, which is fine because it was
      // already copied into part.
      return null;
    }

    @Override
    public CompletionStage<?> onClose(WebSocket ws, int code, String reason) {
      closed.complete(code);
      return null;
    }

    void send(String json) {
      // Waits for the send to finish, since java.net.http refuses a second sendText while one is
      // still outstanding; it also keeps one client's frames in order.
      socket.sendText(json, true).join();
    }

    /** The next message of type t, skipping others (room listings, say). */
    JSONObject next(String t) throws InterruptedException {
      // One deadline for the whole search, so skipping many messages never stretches the wait past
      // 5 s; a negative timeout makes poll return null at once.
      long end = System.currentTimeMillis() + 5000;
      for (JSONObject m; (m = got.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS))
          != null; ) {
        // Skipped messages are consumed and lost; optString gives "" when a message has no type.
        if (t.equals(m.optString("t"))) {
          return m;
        }
      }
      // fail throws, so the return below only satisfies the compiler.
      fail("no " + t);
      return null;
    }

    void close() {
      // Waits until the close frame is sent, not until the server has acted on it.
      socket.sendClose(WebSocket.NORMAL_CLOSURE, "").join();
    }
  }

  @Before
  public void start() {
    // setup runs create, start and resume, so the lobby server is starting by the time each test
    // runs.
    app = Robolectric.buildActivity(MainActivity.class).setup();
  }

  @After
  public void stop() {
    if (app != null) {
      // Destroying the activity reaches RelayServer.shutdown, which frees the port for the next
      // test.
      app.pause().stop().destroy();
    }
  }

  /** Connects, retrying while the server is still binding its port. */
  private static Client client() throws Exception {
    // The server binds on its own thread, so the first attempts may be refused; up to 51 tries
    // about 100 ms apart, each allowed 5 s.
    Client c = new Client();
    for (int i = 0; ; i++) {
      try {
        c.socket = HttpClient.newHttpClient().newWebSocketBuilder()
            .buildAsync(URI.create("ws://127.0.0.1:" + RelayServer.PORT), c)
            .get(5, TimeUnit.SECONDS);
        return c;
      } catch (Exception e) {
        // The 51st failure is rethrown so the test reports the real cause.
        if (i == 50) {
          throw e;
        }
        Thread.sleep(100);
      }
    }
  }

  private static String create(Client host) throws Exception {
    host.send("{\"t\":\"create\",\"name\":\"Night\"}");
    // The room id sits inside the created reply's room object.
    return host.next("created").getJSONObject("room").getString("id");
  }

  /** Joins the room and returns the seat's token. */
  private static String join(Client c, String room) throws Exception {
    c.send("{\"t\":\"join\",\"roomId\":\"" + room + "\"}");
    return c.next("joined").getString("token");
  }

  @Test
  public void connectGreetsWithHelloThenRooms() throws Exception {
    Client c = client();
    // Polled directly rather than with next, so the test proves hello is the very first frame and
    // rooms the second.
    JSONObject hello = c.got.poll(5, TimeUnit.SECONDS);
    assertEquals("hello", hello.getString("t"));
    assertEquals(15, hello.getInt("protocol"));
    // describeHost supplies Build.MODEL, whatever Robolectric reports for it.
    assertEquals(Build.MODEL, hello.getJSONObject("host").getString("name"));
    assertEquals("rooms", c.got.poll(5, TimeUnit.SECONDS).getString("t"));
  }

  @Test
  public void listAndCreateShowTheRoom() throws Exception {
    Client lobby = client();
    // Consumes the greeting listing, so the next rooms message must be the one the new room sets
    // off.
    lobby.next("rooms");
    Client host = client();
    host.send("{\"t\":\"create\",\"name\":\"Night\"}");
    JSONObject created = host.next("created");
    assertFalse(created.getString("token").isEmpty());
    // A connected client is sent the new listing without asking for it.
    assertEquals("Night", lobby.next("rooms").getJSONArray("rooms").getJSONObject(0).getString("name"));
    lobby.send("{\"t\":\"list\"}");
    assertEquals(created.getJSONObject("room").getString("id"),
        lobby.next("rooms").getJSONArray("rooms").getJSONObject(0).getString("id"));
  }

  @Test
  public void joinAndLeaveReachTheHost() throws Exception {
    Client host = client();
    String room = create(host);
    Client guest = client();
    join(guest, room);
    // The host holds seat 1, so the only guest is seat 2.
    assertEquals(2, host.next("peer-join").getJSONObject("peer").getInt("id"));
    guest.send("{\"t\":\"leave\"}");
    assertEquals(2, host.next("peer-leave").getInt("peerId"));
  }

  @Test
  public void socketClosingHoldsAGuestsSeatAndClosesTheHostsRoom() throws Exception {
    Client host = client();
    String room = create(host);
    Client a = client();
    join(a, room);
    Client b = client();
    join(b, room);
    // Closing a guest's socket only holds its seat; the host hears peer-drop, carrying the hold
    // RelayServer passed to RelayCore.
    a.close();
    JSONObject drop = host.next("peer-drop");
    assertEquals(2, drop.getInt("peerId"));
    assertEquals(RelayCore.HOLD_MS, drop.getLong("holdMs"));
    // Closing the host's socket ends the room for the guest still seated.
    host.close();
    assertEquals("The host left the game.", b.next("room-closed").getString("reason"));
  }

  @Test
  public void seatReportsAHeldSeat() throws Exception {
    Client host = client();
    String room = create(host);
    Client guest = client();
    String token = join(guest, room);
    guest.close();
    host.next("peer-drop");
    Client back = client();
    // Asked from a fresh connection: the room id and token alone identify the held seat.
    back.send("{\"t\":\"seat\",\"roomId\":\"" + room + "\",\"token\":\"" + token + "\"}");
    JSONObject seat = back.next("seat");
    assertTrue(seat.getBoolean("held"));
    assertTrue(seat.getLong("left") > 0);
  }

  @Test
  public void abandonGivesUpTheHeldSeat() throws Exception {
    Client host = client();
    String room = create(host);
    Client guest = client();
    String token = join(guest, room);
    guest.close();
    host.next("peer-drop");
    // Any connection holding the token may give the seat up; the host then sees it leave.
    client().send("{\"t\":\"abandon\",\"roomId\":\"" + room + "\",\"token\":\"" + token + "\"}");
    assertEquals(2, host.next("peer-leave").getInt("peerId"));
  }

  @Test
  public void hostDropsTheHeldSeat() throws Exception {
    Client host = client();
    String room = create(host);
    Client a = client();
    join(a, room);
    Client b = client();
    join(b, room);
    // b holds seat 3; its dropped seat is what the host clears next.
    b.close();
    host.next("peer-drop");
    host.send("{\"t\":\"drop\",\"peerId\":3}");
    // The other guest, not only the host, is told the seat is gone.
    assertEquals(3, a.next("peer-leave").getInt("peerId"));
  }

  @Test
  public void relayDeliversToTheOtherPlayer() throws Exception {
    Client host = client();
    String room = create(host);
    Client guest = client();
    join(guest, room);
    // to 1 addresses the host; data is passed through as it was sent.
    guest.send("{\"t\":\"relay\",\"to\":1,\"data\":{\"move\":\"e4\"}}");
    JSONObject deliver = host.next("deliver");
    assertEquals(2, deliver.getInt("from"));
    assertEquals("e4", deliver.getJSONObject("data").getString("move"));
  }

  @Test
  public void unknownMessagesAreErrorsAndNonObjectsAreIgnored() throws Exception {
    Client c = client();
    c.next("rooms");
    c.send("{\"t\":\"bogus\"}");
    assertEquals("Unknown message: bogus", c.next("error").getString("message"));
    // Neither text nor an array becomes a JSONObject, so RelayServer drops both without a reply;
    // the list that follows proves it, its rooms reply being the next frame.
    c.send("not json");
    c.send("[1]");
    c.send("{\"t\":\"list\"}");
    assertEquals("rooms", c.got.poll(5, TimeUnit.SECONDS).getString("t"));
  }

  @Test
  public void teardownStopsTheLobby() throws Exception {
    Client c = client();
    c.next("rooms");
    // Destroying the activity shuts the server down, which closes this client's socket and
    // completes its closed future with a close code.
    app.pause().stop().destroy();
    app = null;
    assertNotNull(c.closed.get(5, TimeUnit.SECONDS));
  }
}
