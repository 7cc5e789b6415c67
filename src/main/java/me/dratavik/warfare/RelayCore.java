/*
 * Runs a game lobby in memory: connect greets a connection, handle dispatches its JSON messages,
 * and disconnect reacts to its transport closing, with every reply sent back through a Conn. Each
 * connection has a session naming the room and seat it occupies, and each room keeps its seats in
 * a peers map. A seat whose connection drops can stay reserved under its reconnect token. The
 * reserved seat ends when a scheduled expiry runs, or earlier when a join with that token reclaims
 * it, an abandon gives it up or the host drops it. Any change that alters the room listing ends by
 * broadcasting it to connections still in the lobby.
 */
package me.dratavik.warfare;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The Warfare lobby protocol, decoupled from the network layer. Owns all room
 * and session state and enforces the protocol; connections are injected through
 * {@link Conn}.
 *
 * <p>The entry points are {@code synchronized}: the hold timers run on the
 * timer's thread and touch the same state.</p>
 */
final class RelayCore {

  /** Lobby protocol version. */
  static final int PROTOCOL_VERSION = 15;
  /** A dropped player keeps their seat this long before it is released (ms). */
  static final long HOLD_MS = 120_000L;
  /** The message a held join is answered with once the seat is gone. */
  static final String DROPPED = "You were dropped from the game.";

  /** One client connection, abstracted from its transport. */
  interface Conn {
    /**
     * Always called while the core's lock is held, so a send that blocks also holds up every other
     * entry point and the hold timers.
     */
    void send(JSONObject message);
  }

  /** Supplies the {@code hello} {@code host} block, or null when none. */
  interface DescribeHost {
    /**
     * Called once for each new connection; a null result leaves the host key out of hello.
     */
    JSONObject describe();
  }

  /**
   * A lobby game; these defaults hold until create overwrites them from the request.
   */
  private static final class Room {
    String id = "";
    String name = "";
    String hostName = "";
    String mapName = "";
    String mapPath = "";
    int maxPlayers = 12;
    boolean observers = false;
    String edition = "tft";
    String flavor = "sd";
    /** Reforged game version this room plays, or null. */
    String gameVersion = null;
    int speed = 2;
    /**
     * Seats keyed by id in insertion order, so listings show the host first and then guests in
     * join order; held seats stay here and count as players.
     */
    final Map<Integer, Peer> peers = new LinkedHashMap<>();
    /**
     * Starts at 2 because the creator always takes id 1, and it only grows, so a released id is
     * never handed out again in this room.
     */
    int nextPeerId = 2;
  }

  private static final class Peer {
    int id = 0;
    String name = "";
    boolean host = false;
    /**
     * inRoom and relay skip seats with a null conn, so a held seat misses room traffic.
     */
    Conn conn = null; // null while dropped
    /** Reconnect credential used to reclaim a held seat. */
    String token = "";
    /** Dropped but reserved: no socket, seat held until reclaimed or expired. */
    boolean disconnected = false;
    /**
     * Wall-clock milliseconds of the drop; the seat query subtracts this from the current time to
     * report the remaining hold.
     */
    long droppedAt = 0L;
    /** The hold expiry timer for a dropped seat, or null. */
    ScheduledFuture<?> dropTimer = null;
  }

  /** A connection the core has seen, and which room it is in (if any). */
  private static final class Session {
    /**
     * Null while the connection is in the lobby; broadcastRooms sends listings only to sessions
     * whose roomId is null.
     */
    String roomId;
    int peerId;
  }

  /**
   * Open rooms by id, in creation order, which is also the order of the listing.
   */
  private final Map<String, Room> rooms = new LinkedHashMap<>();
  /**
   * Keyed by identity, so two distinct Conn objects are always separate sessions, whatever their
   * equals says.
   */
  private final Map<Conn, Session> sessions = new IdentityHashMap<>();
  /**
   * Each create takes the current value and then increments it, giving ids "1", "2" and so on with
   * no reuse.
   */
  private long nextRoomId = 1;
  private final ScheduledExecutorService timer;
  private final DescribeHost describeHost;
  private final long holdMs;

  /**
   * @param timer backs the reconnect-hold timeouts; the caller owns its lifetime
   * @param describeHost supplies the host metadata a fresh connection is shown
   * @param holdMs how long a dropped seat stays reserved
   */
  RelayCore(ScheduledExecutorService timer, DescribeHost describeHost, long holdMs) {
    this.timer = timer;
    this.describeHost = describeHost;
    this.holdMs = holdMs;
  }

  /**
   * Maps a null value to JSONObject.NULL, so the key is still written, for example gameVersion for
   * a room that has none.
   */
  private static void put(JSONObject o, String key, Object value) {
    try {
      o.put(key, value == null ? JSONObject.NULL : value);
    } catch (Exception e) {
      throw new IllegalStateException(e); // JSONObject.put only fails on NaN/Infinity
    }
  }

  private static JSONObject message(String type) {
    JSONObject m = new JSONObject();
    put(m, "t", type);
    return m;
  }

  private static JSONObject error(String text) {
    JSONObject m = message("error");
    put(m, "message", text);
    return m;
  }

  private static JSONObject peerInfo(Peer p) {
    JSONObject o = new JSONObject();
    put(o, "id", p.id);
    put(o, "name", p.name);
    put(o, "host", p.host);
    return o;
  }

  private static JSONObject roomInfo(Room r) {
    JSONObject o = new JSONObject();
    put(o, "id", r.id);
    put(o, "name", r.name);
    put(o, "hostName", r.hostName);
    put(o, "mapName", r.mapName);
    put(o, "mapPath", r.mapPath);
    put(o, "players", r.peers.size());
    put(o, "maxPlayers", r.maxPlayers);
    put(o, "observers", r.observers);
    put(o, "edition", r.edition);
    put(o, "speed", r.speed);
    put(o, "flavor", r.flavor);
    put(o, "gameVersion", r.gameVersion);
    return o;
  }

  private List<JSONObject> listing() {
    List<JSONObject> a = new ArrayList<>(rooms.size());
    for (Room r : rooms.values()) {
      a.add(roomInfo(r));
    }
    return a;
  }

  /**
   * Rebuilt on every call, so each send reflects the rooms as they are at that moment.
   */
  private JSONObject roomsMessage() {
    JSONObject m = message("rooms");
    JSONArray a = new JSONArray();
    for (JSONObject ri : listing()) {
      a.put(ri);
    }
    put(m, "rooms", a);
    return m;
  }

  private void broadcastRooms() {
    JSONObject m = roomsMessage();
    for (Map.Entry<Conn, Session> e : sessions.entrySet()) {
      if (e.getValue().roomId == null) {
        e.getKey().send(m);
      }
    }
  }

  /** Send to every connected occupant of {@code r} except seat {@code except}. */
  private void inRoom(Room r, JSONObject m, int except) {
    for (Peer p : r.peers.values()) {
      // Seat ids start at 1, so callers pass 0 as except to reach every connected occupant.
      if (p.id != except && p.conn != null) {
        p.conn.send(m);
      }
    }
  }

  /**
   * A connection that sends a message before connect gets a fresh lobby session, so handle never
   * works with a null session.
   */
  private Session sessionOf(Conn c) {
    Session s = sessions.get(c);
    if (s == null) {
      s = new Session();
      sessions.put(c, s);
    }
    return s;
  }

  /** Greet a fresh connection and show it the open games. */
  synchronized void connect(Conn c) {
    // Replaces any earlier session for the same Conn with one that is in the lobby.
    sessions.put(c, new Session());
    JSONObject hi = message("hello");
    put(hi, "protocol", PROTOCOL_VERSION);
    JSONObject host = describeHost != null ? describeHost.describe() : null;
    if (host != null) {
      put(hi, "host", host);
    }
    c.send(hi);
    c.send(roomsMessage());
  }

  /** A connection's transport closed: hold its seat if others remain, else close the room. */
  synchronized void disconnect(Conn c) {
    // The session is removed first, so the closing connection is no longer a lobby session when
    // broadcastRooms runs below.
    Session s = sessions.remove(c);
    if (s == null) {
      return;
    }
    // A lobby connection has a null roomId, rooms.get returns null, and the method stops here.
    Room r = rooms.get(s.roomId);
    if (r == null) {
      return;
    }
    Peer p = r.peers.get(s.peerId);
    s.roomId = null;
    if (p == null) {
      return;
    }
    // A non-host's seat is held while someone else is still connected;
    // otherwise the room closes.
    boolean keepRoom =
        !p.host && r.peers.values().stream().anyMatch(x -> x != p && !x.disconnected);
    if (!keepRoom) {
      inRoom(r, closedMessage(p.host ? "The host left the game." : "Empty."), 0);
      // The remaining players return to the lobby, so the broadcast below reaches them and they
      // may create or join again.
      for (Peer x : r.peers.values()) {
        if (x.conn != null) {
          Session ss = sessions.get(x.conn);
          if (ss != null) {
            ss.roomId = null;
          }
        }
      }
      rooms.remove(r.id);
      broadcastRooms();
      return;
    }
    p.disconnected = true;
    p.conn = null;
    p.droppedAt = System.currentTimeMillis();
    JSONObject m = message("peer-drop");
    put(m, "peerId", p.id);
    put(m, "holdMs", holdMs);
    inRoom(r, m, p.id);
    broadcastRooms();
    // Cancels any timer left from an earlier drop of this seat before a new one is scheduled.
    clearTimer(p);
    // The ids are captured instead of the objects, so the task looks both up again and does
    // nothing if the room or the seat is gone by then.
    String rid = r.id;
    int pid = p.id;
    p.dropTimer = timer.schedule(() -> expireHold(rid, pid), holdMs, TimeUnit.MILLISECONDS);
  }

  private static JSONObject closedMessage(String reason) {
    JSONObject m = message("room-closed");
    put(m, "reason", reason);
    return m;
  }

  /** The hold ran out with no one reclaiming the seat: release it for real. */
  private synchronized void expireHold(String roomId, int peerId) {
    Room r = rooms.get(roomId);
    if (r == null) {
      return;
    }
    Peer p = r.peers.get(peerId);
    // A seat reclaimed in the meantime has disconnected set to false, so a task that was already
    // waiting for the lock leaves it alone.
    if (p == null || !p.disconnected) {
      return;
    }
    p.dropTimer = null;
    r.peers.remove(p.id);
    // When no connected seat remains, the room is removed without a notice. Any other held seats'
    // timers later find no room and return.
    if (r.peers.values().stream().anyMatch(x -> !x.disconnected)) {
      JSONObject m = message("peer-leave");
      put(m, "peerId", p.id);
      inRoom(r, m, 0);
    } else {
      rooms.remove(r.id);
    }
    broadcastRooms();
  }

  /** Explicit departure (not a disconnect): notify the room, close it if host left or empty. */
  private synchronized void leaveRoom(Conn c) {
    Session s = sessions.get(c);
    if (s == null) {
      return;
    }
    Room r = rooms.get(s.roomId);
    if (r == null) {
      return;
    }
    // The seat is removed at once, with no hold, so its token no longer reclaims anything.
    Peer me = r.peers.remove(s.peerId);
    s.roomId = null;
    // For example, a guest leaving a room that has two other players sends peer-leave to both,
    // while the host leaving sends room-closed to everyone left and removes the room.
    if (me != null && (me.host || r.peers.isEmpty())) {
      inRoom(r, closedMessage(me.host ? "The host left the game." : "Empty."), 0);
      for (Peer x : r.peers.values()) {
        if (x.conn != null) {
          Session ss = sessions.get(x.conn);
          if (ss != null) {
            ss.roomId = null;
          }
        }
      }
      rooms.remove(r.id);
    } else {
      JSONObject m = message("peer-leave");
      // s.peerId still holds the seat id here, even though roomId was cleared above.
      put(m, "peerId", s.peerId);
      inRoom(r, m, 0);
    }
    broadcastRooms();
  }

  /** Dispatch one client message. */
  synchronized void handle(Conn c, JSONObject msg) {
    Session s = sessionOf(c);
    // A missing t becomes the empty string and reaches the default error.
    String t = msg.optString("t", "");
    switch (t) {
      case "list":
        c.send(roomsMessage());
        break;

      case "create": {
        if (s.roomId != null) {
          c.send(error("Already in a game."));
          return;
        }
        Peer host = new Peer();
        // The creator is the only seat with host set to true, and disconnect and drop rely on that
        // flag.
        host.id = 1;
        host.name = nonEmpty(msg.optString("playerName", ""), "Player");
        host.host = true;
        host.conn = c;
        host.token = UUID.randomUUID().toString();

        Room r = new Room();
        r.id = String.valueOf(nextRoomId++);
        r.name = nonEmpty(msg.optString("name", ""), "Warfare Open Game");
        r.hostName = host.name;
        r.mapName = msg.optString("mapName", "");
        r.mapPath = msg.optString("mapPath", "");
        int max = msg.optInt("maxPlayers", 0);
        // A missing value or 0 gives 12, 20 gives 12, 1 or -3 gives 2, and 6 stays 6.
        r.maxPlayers = Math.max(2, Math.min(12, max == 0 ? 12 : max));
        r.observers = msg.optBoolean("observers", false);
        // Any value other than exactly "roc", including none, gives "tft"; flavor likewise falls
        // back to "sd" unless it is exactly "hd".
        r.edition = "roc".equals(msg.optString("edition", ""))
            ? "roc" : "tft";
        r.flavor = "hd".equals(msg.optString("flavor", ""))
            ? "hd" : "sd";
        String createVersion = msg.optString("gameVersion", "");
        // An empty or missing version is stored as null, which roomInfo writes as JSON null.
        r.gameVersion = createVersion.isEmpty() ? null : createVersion;
        r.speed = speedOf(msg);
        r.peers.put(host.id, host);
        rooms.put(r.id, r);
        s.roomId = r.id;
        s.peerId = host.id;

        JSONObject created = message("created");
        put(created, "room", roomInfo(r));
        put(created, "you", peerInfo(host));
        put(created, "token", host.token);
        c.send(created);
        broadcastRooms();
        break;
      }

      case "join": {
        if (s.roomId != null) {
          c.send(error("Already in a game."));
          return;
        }
        Room r = rooms.get(msg.optString("roomId", ""));
        if (r == null) {
          c.send(error("That game is no longer available."));
          return;
        }
        // Refuse a join across the SD/HD line.
        String wantedFlavor = "hd".equals(msg.optString("flavor", ""))
            ? "hd" : "sd";
        // A joiner that sends no flavor counts as sd, so it can enter only sd rooms.
        if (!wantedFlavor.equals(r.flavor == null ? "sd" : r.flavor)) {
          c.send(error("That game is on a different version line (SD/HD)."));
          return;
        }
        // An HD room requires the joiner's game version to match its own.
        if ("hd".equals(r.flavor)) {
          String gv = msg.optString("gameVersion", "");
          // A room with no version accepts only joiners that send none; a room with version V
          // accepts only the exact string V.
          boolean sameVersion = gv.isEmpty() ? r.gameVersion == null : gv.equals(r.gameVersion);
          if (!sameVersion) {
            c.send(error("That game needs Reforged "
                + (r.gameVersion != null ? r.gameVersion : "another build") + "."));
            return;
          }
        }
        // A reclaim is tried before the capacity check, so a held seat can be retaken in a full
        // room, because that seat already counts toward players.
        Peer rejoin = findHeld(r, msg.optString("token", ""));
        if (rejoin != null) {
          clearTimer(rejoin);
          rejoin.conn = c;
          rejoin.disconnected = false;
          // An empty name keeps the name the seat already had.
          String reclaimName = msg.optString("playerName", "");
          if (!reclaimName.isEmpty()) {
            rejoin.name = reclaimName;
          }
          s.roomId = r.id;
          s.peerId = rejoin.id;
          JSONObject joined = message("joined");
          put(joined, "room", roomInfo(r));
          put(joined, "you", peerInfo(rejoin));
          put(joined, "peers", allPeers(r));
          put(joined, "token", rejoin.token);
          c.send(joined);
          JSONObject rejoins = message("peer-rejoin");
          put(rejoins, "peer", peerInfo(rejoin));
          inRoom(r, rejoins, rejoin.id);
          broadcastRooms();
          return;
        }
        // The token is not empty but matches no held seat here, because the hold expired, was
        // abandoned or dropped, or belongs to another room.
        if (!msg.optString("token", "").isEmpty()) {
          // A token that matches no held seat means the seat is gone.
          c.send(error(DROPPED));
          return;
        }
        // Held seats count, so a room at capacity stays full until a dropped seat is released.
        if (r.peers.size() >= r.maxPlayers) {
          c.send(error("That game is full."));
          return;
        }
        Peer p = new Peer();
        p.id = r.nextPeerId++;
        p.name = nonEmpty(msg.optString("playerName", ""), "Player");
        p.host = false;
        p.conn = c;
        p.token = UUID.randomUUID().toString();
        r.peers.put(p.id, p);
        s.roomId = r.id;
        s.peerId = p.id;

        JSONObject joined = message("joined");
        put(joined, "room", roomInfo(r));
        put(joined, "you", peerInfo(p));
        put(joined, "peers", allPeers(r));
        put(joined, "token", p.token);
        c.send(joined);
        JSONObject pj = message("peer-join");
        put(pj, "peer", peerInfo(p));
        // The joiner is left out because its joined reply already lists every seat, its own
        // included.
        inRoom(r, pj, p.id);
        broadcastRooms();
        break;
      }

      case "leave":
        // Explicit departure, distinct from an unexpected disconnect.
        leaveRoom(c);
        break;

      case "seat": {
        // Reports whether this token's seat is still held and for how long.
        Peer held = findHeld(rooms.get(msg.optString("roomId", "")), msg.optString("token", ""));
        // With holdMs at 120000 and a drop 30000 ms ago, left is 90000; it is clamped to 0 if
        // expiry is due but the timer has not yet run.
        long left = held != null ? Math.max(0, held.droppedAt + holdMs - System.currentTimeMillis()) : 0;
        JSONObject reply = message("seat");
        put(reply, "held", held != null);
        put(reply, "left", left);
        c.send(reply);
        break;
      }

      case "abandon": {
        // Surrender a held seat for good.
        Room r = rooms.get(msg.optString("roomId", ""));
        // findHeld returns null for a null room, so r is never null past the check below.
        Peer held = findHeld(r, msg.optString("token", ""));
        if (held == null) {
          break;
        }
        clearTimer(held);
        r.peers.remove(held.id);
        if (r.peers.values().stream().anyMatch(x -> !x.disconnected)) {
          JSONObject leave = message("peer-leave");
          put(leave, "peerId", held.id);
          inRoom(r, leave, 0);
        } else {
          rooms.remove(r.id);
        }
        broadcastRooms();
        break;
      }

      case "drop": {
        // Host clears a held (disconnected) slot.
        Room r = rooms.get(s.roomId);
        if (r == null) {
          break;
        }
        Peer host = r.peers.get(s.peerId);
        if (host == null || !host.host) {
          break;
        }
        // A missing or non-integer peerId gives -1, which matches no seat.
        Peer target = r.peers.get(msg.optInt("peerId", -1));
        // Only held seats can be cleared, so connected guests are never removed through this
        // message.
        if (target == null || !target.disconnected) {
          break;
        }
        clearTimer(target);
        r.peers.remove(target.id);
        JSONObject leave = message("peer-leave");
        put(leave, "peerId", target.id);
        inRoom(r, leave, 0);
        broadcastRooms();
        break;
      }

      case "relay": {
        Room r = rooms.get(s.roomId);
        if (r == null) {
          c.send(error("Not in a game."));
          return;
        }
        JSONObject deliver = message("deliver");
        // from comes from the session, so it always names the sender's own seat.
        put(deliver, "from", s.peerId);
        if (msg.has("data")) {
          put(deliver, "data", msg.opt("data"));
        }
        Object to = msg.opt("to");
        // A numeric to addresses one seat, truncated by intValue, so 3.7 reaches seat 3. A missing
        // or held target gets nothing, and the sender gets no error. Any other to, including the
        // string "3", goes to everyone in the room except the sender.
        if (to instanceof Number) {
          Peer tp = r.peers.get(((Number) to).intValue());
          if (tp != null && tp.conn != null) {
            tp.conn.send(deliver);
          }
        } else {
          inRoom(r, deliver, s.peerId);
        }
        break;
      }

      default:
        c.send(error("Unknown message: " + t));
    }
  }

  private static JSONArray allPeers(Room r) {
    JSONArray a = new JSONArray();
    for (Peer p : r.peers.values()) {
      a.put(peerInfo(p));
    }
    return a;
  }

  private static Peer findHeld(Room r, String token) {
    if (r == null || token.isEmpty()) {
      return null;
    }
    for (Peer p : r.peers.values()) {
      // Only held seats match, so join cannot use the token of a connected seat to take it over.
      if (p.disconnected && token.equals(p.token)) {
        return p;
      }
    }
    return null;
  }

  private static String nonEmpty(String s, String fallback) {
    return s == null || s.isEmpty() ? fallback : s;
  }

  private static int speedOf(JSONObject msg) {
    Object v = msg.opt("speed");
    if (v instanceof Number) {
      double d = ((Number) v).doubleValue();
      // The test rejects fractions and NaN, since NaN never equals itself. So 1 gives 1, 3.0 gives
      // 3, while 2.5, 4 or a string give the default 2.
      if (d == Math.rint(d) && d >= 0 && d <= 3) {
        return (int) d;
      }
    }
    return 2;
  }

  private static void clearTimer(Peer p) {
    ScheduledFuture<?> f = p.dropTimer;
    // The field is cleared before the cancel. With cancel(false), a task already waiting for the
    // lock still runs later and returns once it sees the seat's current state.
    p.dropTimer = null;
    if (f != null) {
      f.cancel(false);
    }
  }

  /** Cancel all hold timers and drop every room (app teardown). */
  synchronized void shutdown() {
    // Connections are not told; a later message from one of them gets a fresh lobby session
    // through sessionOf, and nextRoomId keeps counting.
    for (Room r : rooms.values()) {
      for (Peer p : r.peers.values()) {
        clearTimer(p);
      }
    }
    rooms.clear();
    sessions.clear();
  }
}
