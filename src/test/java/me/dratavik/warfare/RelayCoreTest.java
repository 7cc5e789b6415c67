/*
 * Checks RelayCore's rules by calling it directly, with no sockets: each Rec stands for one
 * connection and records what it is sent. The core gets its own timer thread and a 300 ms hold, so
 * seat holds can run out within a test. Messages use org.json's lenient syntax, with unquoted keys
 * and single quotes. The send helper returns only the newest message the sender itself received
 * from that call, so replies to other connections are read back through Rec.last.
 */
package me.dratavik.warfare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

/** RelayCore's own rules, with Conns that record what they are sent and a short hold. */
public class RelayCoreTest {
  /**
   * Short enough that tests can sleep through twice the hold and still finish quickly.
   */
  private static final long HOLD = 300;
  /**
   * Hold expiry runs on this thread, so some messages arrive off the test thread.
   */
  private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
  /**
   * The host block supplier returns null, as nothing here checks the hello message.
   */
  private final RelayCore core = new RelayCore(timer, () -> null, HOLD);

  /** A connection that keeps every message it is sent; the hold timer sends from its own thread. */
  static final class Rec implements RelayCore.Conn {
    /**
     * Copy-on-write because the timer thread can add while the test thread scans.
     */
    final List<JSONObject> got = new CopyOnWriteArrayList<>();

    @Override
    public void send(JSONObject message) {
      got.add(message);
    }

    /** The last message of type t, or null. */
    JSONObject last(String t) {
      // Scans from the end, so the newest message of that type wins.
      for (int i = got.size() - 1; i >= 0; i--) {
        if (t.equals(got.get(i).optString("t"))) {
          return got.get(i);
        }
      }
      return null;
    }
  }

  @After
  public void stop() {
    // Rooms are dropped before the timer stops, the same order RelayServer.shutdown uses.
    core.shutdown();
    timer.shutdownNow();
  }

  private Rec conn() {
    Rec c = new Rec();
    // connect sends the new connection its greetings, as any socket gets on opening.
    core.connect(c);
    return c;
  }

  private JSONObject send(Rec c, String json) throws Exception {
    int before = c.got.size();
    core.handle(c, new JSONObject(json));
    // Null when handling sent this connection nothing; when it sent several, only the last is
    // returned.
    return c.got.size() > before ? c.got.get(c.got.size() - 1) : null;
  }

  /** Creates a room from host with the given fields and returns it. */
  private JSONObject create(Rec host, String fields) throws Exception {
    // For example, fields "maxPlayers:2" gives "{t:'create', maxPlayers:2}", and empty fields give
    // "{t:'create'}".
    return send(host, "{t:'create'" + (fields.isEmpty() ? "" : ", " + fields) + "}").getJSONObject("room");
  }

  /** Joins the room; returns the seat's token. */
  private String join(Rec c, String room) throws Exception {
    return send(c, "{t:'join', roomId:'" + room + "'}").getString("token");
  }

  private void assertError(String text, JSONObject reply) {
    assertEquals("error", reply.optString("t"));
    assertEquals(text, reply.optString("message"));
  }

  /** The room as the lobby listing shows it, or null. */
  private JSONObject listed(String roomId) throws Exception {
    // A fresh, never-connected Rec asks, so the last message it holds is the listing reply alone.
    for (Object o : iterate(send(new Rec(), "{t:'list'}").getJSONArray("rooms"))) {
      if (roomId.equals(((JSONObject) o).getString("id"))) {
        return (JSONObject) o;
      }
    }
    return null;
  }

  /**
   * Copies the array into a list so it can be walked with for-each.
   */
  private static List<Object> iterate(org.json.JSONArray a) throws Exception {
    List<Object> out = new java.util.ArrayList<>();
    for (int i = 0; i < a.length(); i++) {
      out.add(a.get(i));
    }
    return out;
  }

  private static void waitFor(Rec c, String t) throws Exception {
    // Up to 100 checks 50 ms apart, about 5 s; on timeout it returns quietly and the caller's next
    // assertion fails.
    for (int i = 0; i < 100 && c.last(t) == null; i++) {
      Thread.sleep(50);
    }
  }

  @Test
  public void createFillsDefaultsAndClampsValues() throws Exception {
    // An empty create gets every default; the host counts as the room's one player.
    JSONObject r = create(conn(), "");
    assertEquals("Warfare Open Game", r.getString("name"));
    assertEquals("Player", r.getString("hostName"));
    assertEquals(12, r.getInt("maxPlayers"));
    assertEquals("tft", r.getString("edition"));
    assertEquals("sd", r.getString("flavor"));
    assertTrue(r.isNull("gameVersion"));
    assertEquals(2, r.getInt("speed"));
    assertEquals(1, r.getInt("players"));

    // Every supplied value within range is kept, and a speed of 3.0 is read as 3.
    r = create(conn(), "name:'Night', playerName:'Ann', maxPlayers:6, edition:'roc', flavor:'hd',"
        + " gameVersion:'2.0.1', speed:3.0");
    assertEquals("Night", r.getString("name"));
    assertEquals("Ann", r.getString("hostName"));
    assertEquals(6, r.getInt("maxPlayers"));
    assertEquals("roc", r.getString("edition"));
    assertEquals("hd", r.getString("flavor"));
    assertEquals("2.0.1", r.getString("gameVersion"));
    assertEquals(3, r.getInt("speed"));

    // maxPlayers is held to 2..12: 20 becomes 12 and -3 becomes 2.
    assertEquals(12, create(conn(), "maxPlayers:20").getInt("maxPlayers"));
    assertEquals(2, create(conn(), "maxPlayers:-3").getInt("maxPlayers"));
    // Edition and flavor match case-sensitively, so upper-case values fall back to the defaults.
    assertEquals("tft", create(conn(), "edition:'ROC'").getString("edition"));
    assertEquals("sd", create(conn(), "flavor:'HD'").getString("flavor"));
    // Speeds of 2.5 and 4 and the string '1' all come back as 2, while 0 is kept.
    assertEquals(2, create(conn(), "speed:2.5").getInt("speed"));
    assertEquals(2, create(conn(), "speed:4").getInt("speed"));
    assertEquals(2, create(conn(), "speed:'1'").getInt("speed"));
    assertEquals(0, create(conn(), "speed:0").getInt("speed"));
  }

  @Test
  public void joinRefusesWhatItMustAndSeatsTheRest() throws Exception {
    Rec host = conn();
    // maxPlayers 2 means the host plus one guest fill this room.
    String sd = create(host, "maxPlayers:2").getString("id");
    String hd = create(conn(), "flavor:'hd', gameVersion:'2.0.1'").getString("id");
    Rec g = conn();
    // No room has id 99.
    assertError("That game is no longer available.", send(g, "{t:'join', roomId:'99'}"));
    String line = "That game is on a different version line (SD/HD).";
    // Joining the HD room without a flavor, or the SD room as HD, gives the same version-line
    // error.
    assertError(line, send(g, "{t:'join', roomId:'" + hd + "'}"));
    assertError(line, send(g, "{t:'join', roomId:'" + sd + "', flavor:'hd'}"));
    // With the line right but the gameVersion different, the error names the version needed.
    assertError("That game needs Reforged 2.0.1.",
        send(g, "{t:'join', roomId:'" + hd + "', flavor:'hd', gameVersion:'2.0.0'}"));
    // A token the room never issued gets the DROPPED error rather than a fresh seat.
    assertError(RelayCore.DROPPED, send(g, "{t:'join', roomId:'" + sd + "', token:'gone'}"));

    // The refused joins left g unseated, so it can still join.
    JSONObject joined = send(g, "{t:'join', roomId:'" + sd + "', playerName:'Bo'}");
    assertEquals("joined", joined.getString("t"));
    assertEquals(2, joined.getJSONObject("you").getInt("id"));
    // The peer list covers the host and the new guest, so two.
    assertEquals(2, joined.getJSONArray("peers").length());
    assertFalse(joined.getString("token").isEmpty());
    assertEquals("Bo", host.last("peer-join").getJSONObject("peer").getString("name"));
    assertEquals(2, listed(sd).getInt("players"));

    // Once seated, a connection may neither join another room nor create one.
    assertError("Already in a game.", send(g, "{t:'join', roomId:'" + hd + "'}"));
    assertError("Already in a game.", send(g, "{t:'create'}"));
    // Host plus g already fill the two seats.
    assertError("That game is full.", send(conn(), "{t:'join', roomId:'" + sd + "'}"));
  }

  @Test
  public void heldSeatCountsAndIsReclaimedByItsToken() throws Exception {
    Rec host = conn();
    String room = create(host, "maxPlayers:2").getString("id");
    Rec g = conn();
    String token = join(g, room);
    // Disconnecting stands in for a closed socket and starts the seat's hold.
    core.disconnect(g);
    JSONObject drop = host.last("peer-drop");
    assertEquals(2, drop.getInt("peerId"));
    assertEquals(HOLD, drop.getLong("holdMs"));
    // A held seat still counts towards players and fullness.
    assertEquals(2, listed(room).getInt("players"));
    assertError("That game is full.", send(conn(), "{t:'join', roomId:'" + room + "'}"));

    JSONObject seat = send(conn(), "{t:'seat', roomId:'" + room + "', token:'" + token + "'}");
    assertTrue(seat.getBoolean("held"));
    // left is the hold's remaining time in milliseconds, somewhere in 1..HOLD.
    assertTrue(seat.getLong("left") > 0 && seat.getLong("left") <= HOLD);
    // A token with no held seat reports held false and 0 left.
    JSONObject none = send(conn(), "{t:'seat', roomId:'" + room + "', token:'other'}");
    assertFalse(none.getBoolean("held"));
    assertEquals(0, none.getLong("left"));

    // A fresh connection with the token takes back seat 2 and its name; "Player" is the default,
    // as g joined without playerName.
    JSONObject back = send(conn(), "{t:'join', roomId:'" + room + "', token:'" + token + "'}");
    assertEquals(2, back.getJSONObject("you").getInt("id"));
    assertEquals("Player", back.getJSONObject("you").getString("name"));
    assertEquals(2, host.last("peer-rejoin").getJSONObject("peer").getInt("id"));
    // Waiting out twice the hold shows reclaiming ended it: no peer-leave follows and the count
    // stays at 2.
    Thread.sleep(HOLD * 2);
    assertNull(host.last("peer-leave"));
    assertEquals(2, listed(room).getInt("players"));
  }

  @Test
  public void holdRunningOutReleasesTheSeat() throws Exception {
    Rec host = conn();
    String room = create(host, "").getString("id");
    Rec g = conn();
    String token = join(g, room);
    core.disconnect(g);
    // Expiry comes from the timer thread, so the test polls for it.
    waitFor(host, "peer-leave");
    assertEquals(2, host.last("peer-leave").getInt("peerId"));
    assertEquals(1, listed(room).getInt("players"));
    // Once released the token is unknown, so rejoining gets DROPPED.
    assertError(RelayCore.DROPPED,
        send(conn(), "{t:'join', roomId:'" + room + "', token:'" + token + "'}"));
  }

  @Test
  public void leaveByAGuestTellsTheRoomAndByTheHostClosesIt() throws Exception {
    Rec host = conn();
    String room = create(host, "").getString("id");
    Rec a = conn();
    Rec b = conn();
    join(a, room);
    join(b, room);
    // The guest who leaves is answered with the room listing.
    JSONObject rooms = send(a, "{t:'leave'}");
    assertEquals("rooms", rooms.getString("t"));
    assertEquals(2, host.last("peer-leave").getInt("peerId"));
    assertEquals(2, b.last("peer-leave").getInt("peerId"));
    // Host plus b remain of the three seats.
    assertEquals(2, listed(room).getInt("players"));

    // The host leaving closes the room: guests get room-closed, the room leaves the listing and b
    // may create again.
    send(host, "{t:'leave'}");
    assertEquals("The host left the game.", b.last("room-closed").getString("reason"));
    assertNull(listed(room));
    assertEquals("created", send(b, "{t:'create'}").getString("t"));
  }

  @Test
  public void dropClearsOnlyAHeldSeatAndOnlyForTheHost() throws Exception {
    Rec host = conn();
    String room = create(host, "").getString("id");
    Rec a = conn();
    Rec b = conn();
    join(a, room);
    String token = join(b, room);
    // The seat is still connected, so drop does nothing and sends the host no reply.
    assertNull(send(host, "{t:'drop', peerId:2}"));
    core.disconnect(b);
    // Only the host may drop a seat; a guest's drop is ignored.
    assertNull(send(a, "{t:'drop', peerId:3}"));
    assertEquals(3, listed(room).getInt("players"));
    send(host, "{t:'drop', peerId:3}");
    assertEquals(3, a.last("peer-leave").getInt("peerId"));
    assertEquals(2, listed(room).getInt("players"));
    // The dropped seat's token no longer rejoins.
    assertError(RelayCore.DROPPED,
        send(conn(), "{t:'join', roomId:'" + room + "', token:'" + token + "'}"));
  }

  @Test
  public void abandonGivesUpAHeldSeat() throws Exception {
    Rec host = conn();
    String room = create(host, "").getString("id");
    Rec g = conn();
    String token = join(g, room);
    core.disconnect(g);
    Rec later = conn();
    // A wrong token changes nothing, as the unchanged count shows.
    send(later, "{t:'abandon', roomId:'" + room + "', token:'wrong'}");
    assertEquals(2, listed(room).getInt("players"));
    send(later, "{t:'abandon', roomId:'" + room + "', token:'" + token + "'}");
    assertEquals(2, host.last("peer-leave").getInt("peerId"));
    assertEquals(1, listed(room).getInt("players"));
    // After abandoning, the seat query reports it no longer held.
    assertFalse(send(later, "{t:'seat', roomId:'" + room + "', token:'" + token + "'}")
        .getBoolean("held"));
  }

  @Test
  public void relayDeliversToOneSeatOrToEveryoneElse() throws Exception {
    Rec host = conn();
    String room = create(host, "").getString("id");
    Rec a = conn();
    Rec b = conn();
    join(a, room);
    join(b, room);
    // With to, only that seat gets the message; the host hears nothing.
    send(a, "{t:'relay', to:3, data:{x:1}}");
    JSONObject deliver = b.last("deliver");
    assertEquals(2, deliver.getInt("from"));
    assertEquals(1, deliver.getJSONObject("data").getInt("x"));
    assertNull(host.last("deliver"));

    // Without to, every other seat gets it but the sender, so b still has just the one deliver
    // from a.
    send(b, "{t:'relay', data:'all'}");
    assertEquals(3, host.last("deliver").getInt("from"));
    assertEquals("all", a.last("deliver").getString("data"));
    assertEquals(1, b.got.stream().filter(m -> "deliver".equals(m.optString("t"))).count());

    // A connection in no room cannot relay.
    assertError("Not in a game.", send(conn(), "{t:'relay', data:1}"));
  }

  @Test
  public void anUnknownMessageIsAnError() throws Exception {
    assertError("Unknown message: bogus", send(conn(), "{t:'bogus'}"));
    // With no t at all, the name in the error is empty.
    assertError("Unknown message: ", send(conn(), "{}"));
  }
}
