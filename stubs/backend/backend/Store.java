// Stand-in for the app's backend API, for tests and runs: the state kept from requests
// (accounts, devices, tokens, plans, usage, codes, gift cards) and what follows from it.
package backend;

import com.google.gson.*;
import java.nio.charset.StandardCharsets;
import java.security.*;
import java.time.*;
import java.util.*;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

final class Store {
  static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
  static final long MB = 1024 * 1024;
  final JsonObject seed;
  final SecureRandom rnd = new SecureRandom();
  final byte[] key = new byte[32];
  long offset; // seconds added to the clock
  int seq = 1;
  final Map<Integer, Acct> accts = new LinkedHashMap<>();
  final Map<String, Dev> devs = new LinkedHashMap<>();
  final Map<String, Code> codes = new HashMap<>(); // by token and by short code (without its dash)
  final Set<String> revoked = new HashSet<>();
  final Map<String, Pay> pays = new LinkedHashMap<>();
  final Map<String, Gift> gifts = new LinkedHashMap<>();
  final Map<String, Set<Integer>> promoUsed = new HashMap<>();
  final Map<String, Integer> purchases = new HashMap<>(); // store purchase token -> sub id
  final List<Map<String, Object>> events = new ArrayList<>(), outbox = new ArrayList<>();
  final Map<String, List<String>> chats = new HashMap<>();

  static final class Acct {
    int id, ver; Integer mergedInto, deviceLimit, locId;
    String email, pw, name, username, firstName, lastName, googleSub, googleEmail, reg, configToken, ttPass, region, affiliate;
    boolean device, deleted, trialUsed, paywallShown, blocked;
    String assignedBy = "server"; Map<String, Object> moved; // locationChanged not yet told
    final List<Sub> subs = new ArrayList<>();
    final List<long[]> usage = new ArrayList<>(); // {epochSec, bytesUp, bytesDown, seconds}
    final Map<String, Boolean> prot = new HashMap<>();
    final Map<String, long[]> protDays = new TreeMap<>(); // "deviceId|date" -> {ads, trackers, adult}
    JsonObject bypass;
    final Set<String> acks = new HashSet<>();
    final List<Map<String, Object>> notices = new ArrayList<>();
    final Set<Long> blockedEntries = new TreeSet<>();
  }
  static final class Sub { int id; String plan, source, provider, status = "active"; Instant start, end; boolean autoRenew, trial; }
  static final class Dev { String id, model, os, app, platform, fcm, lang, perm; int num, user; Instant last; }
  static final class Code { String token, shortCode, kind; int user; Instant exp; boolean used; }
  static final class Pay { int id, user, days; String order, plan, period, method, key, status = "pending", currency; double amount; }
  static final class Gift {
    String id, code, kind, source, title, description, status = "available", sharedVia, message, senderName, lang;
    int owner, redeemer, days; Instant issued, expires, shared, redeemed; final List<String> channels = new ArrayList<>();
  }

  Store(JsonObject seed) {
    this.seed = seed;
    rnd.nextBytes(key);
    for (JsonElement e : arr("giftCodes")) {
      JsonObject g = e.getAsJsonObject();
      Gift x = newGift(0, num(g, "premiumDays"), "promo", "campaign");
      x.code = str(g, "code"); x.title = str(g, "title"); x.description = str(g, "description");
      if (g.has("expiresAt")) x.expires = Instant.parse(str(g, "expiresAt"));
    }
  }

  static Map<String, Object> m(Object... kv) {
    Map<String, Object> r = new LinkedHashMap<>();
    for (int i = 0; i < kv.length; i += 2) if (kv[i + 1] != null) r.put((String) kv[i], kv[i + 1]);
    return r;
  }
  static <T> T or(T a, T b) { return a != null ? a : b; }
  static String str(JsonObject o, String k) { JsonElement e = o == null ? null : o.get(k); return e == null || e.isJsonNull() ? null : e.getAsString(); }
  static int num(JsonObject o, String k) { JsonElement e = o.get(k); return e == null || e.isJsonNull() ? 0 : e.getAsInt(); }
  static String iso(Instant t) { return t == null ? null : t.truncatedTo(java.time.temporal.ChronoUnit.SECONDS).toString(); }
  JsonArray arr(String k) { return seed.has(k) ? seed.getAsJsonArray(k) : new JsonArray(); }
  JsonObject obj(String k) { return seed.has(k) ? seed.getAsJsonObject(k) : new JsonObject(); }
  List<JsonObject> list(JsonArray a) { List<JsonObject> r = new ArrayList<>(); for (JsonElement e : a) r.add(e.getAsJsonObject()); return r; }
  long setting(String k, long def) { JsonElement e = obj("settings").get(k); return e == null ? def : e.getAsLong(); }
  boolean flag(String k) { JsonElement e = obj("settings").get(k); return e != null && e.getAsBoolean(); }
  Instant now() { return Instant.now().plusSeconds(offset); }
  String hex(int bytes) { byte[] b = new byte[bytes]; rnd.nextBytes(b); return HexFormat.of().formatHex(b); }
  static String b64(String s) { return Base64.getUrlEncoder().withoutPadding().encodeToString(s.getBytes(StandardCharsets.UTF_8)); }
  static JsonObject jwtPayload(String t) {
    String[] p = t == null ? new String[0] : t.split("\\.");
    try { return p.length == 3 ? JsonParser.parseString(new String(Base64.getUrlDecoder().decode(p[1]), StandardCharsets.UTF_8)).getAsJsonObject() : null; }
    catch (RuntimeException e) { return null; }
  }

  // ---- tokens: HS256 JWTs signed with a key made at start
  String token(Acct a, String did) {
    long iat = now().getEpochSecond();
    String hp = b64("{\"alg\":\"HS256\",\"typ\":\"JWT\"}") + "." + b64(GSON.toJson(m("sub", a.id, "did", did, "ver", a.ver, "iat", iat,
        "exp", iat + setting("tokenTtlSeconds", 604800), "jti", hex(8))));
    return hp + "." + sign(hp);
  }
  String sign(String s) {
    try { Mac mac = Mac.getInstance("HmacSHA256"); mac.init(new SecretKeySpec(key, "HmacSHA256")); return Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal(s.getBytes(StandardCharsets.UTF_8))); }
    catch (GeneralSecurityException e) { throw new IllegalStateException(e); }
  }
  JsonObject claims(String t) {
    int i = t.lastIndexOf('.');
    return i > 0 && MessageDigest.isEqual(sign(t.substring(0, i)).getBytes(), t.substring(i + 1).getBytes()) ? jwtPayload(t) : null;
  }
  String pwHash(String pw) {
    try { return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(("dalrinia:" + pw).getBytes(StandardCharsets.UTF_8))); }
    catch (GeneralSecurityException e) { throw new IllegalStateException(e); }
  }

  // ---- accounts, devices, codes
  Acct newAcct(boolean device, String reg) {
    Acct a = new Acct(); a.id = seq++; a.device = device; a.reg = reg; a.ttPass = hex(12); a.configToken = hex(16);
    if (device) a.email = "d" + a.id + "@device.examplevpn.example";
    accts.put(a.id, a);
    return a;
  }
  Acct live(Integer id) { Acct a = id == null ? null : accts.get(id); while (a != null && a.mergedInto != null) a = accts.get(a.mergedInto); return a == null || a.deleted ? null : a; }
  Acct find(java.util.function.Predicate<Acct> p) { for (Acct a : accts.values()) if (!a.deleted && a.mergedInto == null && p.test(a)) return a; return null; }
  Acct byEmail(String e) { return find(a -> !a.device && a.email != null && a.email.equalsIgnoreCase(e)); }
  Acct byConfig(String t) { return find(a -> a.configToken.equals(t)); }
  List<Dev> devices(Acct a) { List<Dev> r = new ArrayList<>(); for (Dev d : devs.values()) if (d.user == a.id) r.add(d); r.sort(Comparator.comparingInt(d -> d.num)); return r; }
  int deviceLimit(Acct a) { return a.deviceLimit != null ? a.deviceLimit : num(plan(planName(a)), "deviceLimit"); }
  /** Short codes: 8 of these, shown XXXX-XXXX; the app reads them as an ID code (8 letters or digits) and as a link code (no 0, 1, I, L, O). */
  static final String CODE_CHARS = "ABCDEFGHJKMNPQRSTUVWXYZ23456789";
  static String compact(String k) { return k.trim().toUpperCase(Locale.ROOT).replaceAll("[-\\s]", ""); }
  Code newCode(Acct a, String kind) {
    Code c = new Code(); c.token = hex(16); c.kind = kind; c.user = a.id; c.exp = now().plusSeconds(setting("codeTtlSeconds", 600));
    StringBuilder b = new StringBuilder();
    do { b.setLength(0); for (int i = 0; i < 8; i++) b.append(CODE_CHARS.charAt(rnd.nextInt(CODE_CHARS.length()))); } while (codes.containsKey(b.toString()));
    c.shortCode = b.substring(0, 4) + "-" + b.substring(4);
    codes.put(c.token, c); codes.put(b.toString(), c);
    return c;
  }
  Code code(String k, String... kinds) {
    Code c = k == null ? null : or(codes.get(k.trim()), codes.get(compact(k)));
    return c == null || c.used || c.exp.isBefore(now()) || live(c.user) == null || !List.of(kinds).contains(c.kind) ? null : c;
  }
  /** Moves everything of {@code from} into {@code to}; {@code from} then answers ACCOUNT_MERGED. */
  List<String> merge(Acct from, Acct to) {
    List<String> moved = new ArrayList<>();
    for (Sub s : from.subs) moved.add(String.valueOf(s.id));
    to.subs.addAll(from.subs); from.subs.clear();
    for (Dev d : devs.values()) if (d.user == from.id) d.user = to.id;
    to.usage.addAll(from.usage); from.usage.clear();
    for (Gift g : gifts.values()) if (g.owner == from.id) g.owner = to.id;
    from.protDays.forEach(to.protDays::putIfAbsent);
    to.notices.addAll(from.notices);
    to.trialUsed |= from.trialUsed; to.paywallShown |= from.paywallShown;
    if (to.affiliate == null) to.affiliate = from.affiliate;
    from.mergedInto = to.id;
    return moved;
  }
  /** Of two accounts, the one that stays: a registered one over a device one, then a premium one, else {@code pref}. */
  Acct survivor(Acct pref, Acct other) {
    if (pref.device != other.device) return pref.device ? other : pref;
    return premium(pref) || !premium(other) ? pref : other;
  }

  // ---- plans and subscriptions
  JsonObject plan(String name) { for (JsonObject p : list(arr("plans"))) if (name.equals(str(p, "name")) || name.equals(str(p, "productId"))) return p; return null; }
  boolean active(Sub s) { Instant n = now(); return !"canceled".equals(s.status) && !s.start.isAfter(n) && s.end.isAfter(n); }
  /** The active subscription that decides the plan: the one lasting longest. */
  Sub current(Acct a) { Sub best = null; for (Sub s : a.subs) if (active(s) && (best == null || s.end.isAfter(best.end))) best = s; return best; }
  String planName(Acct a) { Sub s = current(a); return s == null ? "free" : s.plan; }
  boolean premium(Acct a) { return current(a) != null; }
  boolean paid(Sub s) { return active(s) && ("payment".equals(s.source) || "google_play".equals(s.source)); }
  Sub grant(Acct a, String plan, int days, String source, String provider) {
    Instant now = now(), from = now; // a new grant of a plan one has extends it
    for (Sub s : a.subs) if (active(s) && s.plan.equals(plan) && s.end.isAfter(from)) from = s.end;
    Sub s = new Sub(); s.id = seq++; s.plan = plan; s.source = source; s.provider = provider; s.start = now; s.end = from.plusSeconds(days * 86400L);
    s.trial = "trial".equals(source); if (s.trial) s.status = "trial";
    s.autoRenew = "payment".equals(source) || "google_play".equals(source);
    a.subs.add(s);
    return s;
  }

  // ---- daily traffic limit
  ZoneId tz() { return ZoneId.of(or(str(obj("settings"), "limitTimezone"), "UTC")); }
  LocalDate today() { return now().atZone(tz()).toLocalDate(); }
  Instant dayStart() { return today().atStartOfDay(tz()).toInstant(); }
  Instant nextReset() { return today().plusDays(1).atStartOfDay(tz()).toInstant(); }
  /** {total bytes, total seconds, today's bytes, today's seconds} */
  long[] totals(Acct a) {
    long[] t = new long[4]; long from = dayStart().getEpochSecond();
    for (long[] u : a.usage) { t[0] += u[1] + u[2]; t[1] += u[3]; if (u[0] >= from) { t[2] += u[1] + u[2]; t[3] += u[3]; } }
    return t;
  }
  long usedToday(Acct a) { return totals(a)[2]; }
  int limitMb(Acct a) { return num(plan(planName(a)), "dailyDataMb"); }
  boolean exhausted(Acct a) { return limitMb(a) > 0 && usedToday(a) >= limitMb(a) * MB; }
  String denied(Acct a) { return a.blocked ? "blocked" : exhausted(a) ? "limit_exhausted" : null; }
  void addUsage(Acct a, long up, long down, long secs) { a.usage.add(new long[] {now().getEpochSecond(), up, down, secs}); }

  // ---- locations and entries
  List<JsonObject> locations() { return list(arr("locations")); }
  JsonObject location(int id) { for (JsonObject l : locations()) if (num(l, "id") == id) return l; return null; }
  List<JsonObject> servers(JsonObject l) { return list(l.getAsJsonArray("servers")); }
  boolean allowed(Acct a, JsonObject l) { return l != null && (premium(a) || !l.get("isPremiumOnly").getAsBoolean()); }
  boolean locked(Acct a) { return !premium(a) && flag("freeLocationLocked"); }
  boolean reachable(Acct a, JsonObject l) { for (JsonObject s : servers(l)) if (!a.blockedEntries.contains((long) num(s, "id"))) return true; return false; }
  static Map<String, Object> place(JsonObject l) { return m("group", str(l, "group"), "location", str(l, "city"), "countryCode", str(l, "countryCode"), "flag", str(l, "flag")); }
  /** The user's location now; moves the user (and notes why) when the old one is no longer allowed. */
  JsonObject assigned(Acct a) {
    JsonObject l = a.locId == null ? null : location(a.locId);
    if (allowed(a, l)) return l;
    JsonObject d = location((int) setting("defaultLocationId", 1));
    if (l != null) { a.moved = place(d); a.moved.put("reason", "premium_required"); }
    a.locId = num(d, "id"); a.assignedBy = "server";
    return d;
  }
  /** Locations the user may use, the assigned one first. */
  List<JsonObject> usable(Acct a) {
    JsonObject cur = assigned(a);
    List<JsonObject> r = new ArrayList<>(List.of(cur));
    for (JsonObject l : locations()) if (num(l, "id") != num(cur, "id") && allowed(a, l)) r.add(l);
    return r;
  }
  String ttUri(Acct a, JsonObject l, JsonObject s) {
    return "trusttunnel://u" + a.id + ":" + a.ttPass + "@" + str(s, "hostname") + ":" + num(s, "port")
        + "?protocol=http2&has_ipv6=false&anti_dpi=true#" + str(l, "city").replace(" ", "%20");
  }
  /** The entries block of /vpn/config (entries-v1); "v" changes whenever its content does. */
  Map<String, Object> entries(Acct a) {
    List<Object> list = new ArrayList<>(); List<Long> order = new ArrayList<>();
    for (JsonObject l : usable(a)) for (JsonObject s : servers(l)) {
      Map<String, Object> e = place(l);
      e.putAll(m("id", (long) num(s, "id"), "name", str(s, "hostname"), "port", num(s, "port"), "addresses", List.of(str(s, "address")), "hasIpv6", false,
          "skipVerify", false, "state", "active", "role", list.isEmpty() ? "primary" : "reserve", "transports", s.has("transports") ? s.get("transports") : new JsonArray()));
      list.add(e); order.add((long) num(s, "id"));
    }
    Map<String, Object> r = m("credentials", m("username", "u" + a.id, "password", a.ttPass), "entries", list, "order", order,
        "assigned", m("entryId", order.get(0), "group", str(assigned(a), "group"), "assignedBy", a.assignedBy), "updatesPath", "/vpn/config/updates",
        "quic", str(obj("settings"), "quic"), "relays", arr("relays"), "relayForced", false, "directBlocked", new ArrayList<>(a.blockedEntries),
        "relayDead", Map.of(), "relayDrain", List.of());
    r.put("v", GSON.toJson(r).hashCode() & 0xffffffffL);
    r.put("issuedAt", iso(now()));
    return r;
  }
  /** Where an address is: a node's location, else the seed's table of address prefixes. */
  JsonObject geo(String ip, boolean nodes) {
    if (nodes) for (JsonObject l : locations()) for (JsonObject s : servers(l)) if (str(s, "address").startsWith(ip + ":"))
      return GSON.toJsonTree(m("ip", ip, "country", str(l, "country"), "countryCode", str(l, "countryCode"), "city", str(l, "city"),
          "lat", l.get("latitude"), "lon", l.get("longitude"), "isp", "VPN node")).getAsJsonObject();
    for (JsonObject g : list(arr("ipGeo"))) if (ip.startsWith(str(g, "prefix"))) return g;
    JsonObject r = new JsonObject(); r.addProperty("ip", ip); return r;
  }

  // ---- gift cards and promo codes
  Gift newGift(int owner, int days, String kind, String source) {
    Gift g = new Gift(); g.id = "g" + seq++; g.owner = owner; g.days = days; g.kind = kind; g.source = source; g.issued = now();
    g.code = ("BRIGHT-" + hex(2) + "-" + hex(2)).toUpperCase(); // the shape the app finds in links and text
    g.title = days + " days of Premium"; g.description = "A gift of " + days + " days of Premium";
    gifts.put(g.id, g);
    return g;
  }
  Gift giftByCode(String code) { for (Gift g : gifts.values()) if (g.code.equalsIgnoreCase(code.trim())) return g; return null; }
  String giftStatus(Gift g) { return !"redeemed".equals(g.status) && g.expires != null && g.expires.isBefore(now()) ? "expired" : g.status; }
  JsonObject promo(String code) { for (JsonObject p : list(arr("promoCodes"))) if (str(p, "code").equalsIgnoreCase(code.trim())) return p; return null; }
  boolean expired(JsonObject p) { return p.has("expiresAt") && Instant.parse(str(p, "expiresAt")).isBefore(now()); }
  /** Why a promo code cannot be used by {@code a} now, or null. */
  String promoBar(JsonObject p, Acct a) {
    Set<Integer> used = promoUsed.getOrDefault(str(p, "code"), Set.of());
    return expired(p) ? "PROMO_EXPIRED" : used.contains(a.id) ? "PROMO_ALREADY_USED" : p.has("maxUses") && used.size() >= num(p, "maxUses") ? "PROMO_EXHAUSTED" : null;
  }
}
