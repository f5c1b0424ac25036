// Stand-in for the app's backend API, for tests and runs: every endpoint the app's code calls,
// grouped by area, answering from the state that earlier requests left in Store.
package backend;

import static backend.Backend.err;
import static backend.Store.*;

import backend.Backend.*;
import backend.Store.*;
import com.google.gson.*;
import java.time.*;
import java.util.*;

final class Api {
  final Backend b; final Store s;
  private Api(Backend b, Store s) { this.b = b; this.s = s; }
  static void register(Backend b, Store s) { new Api(b, s).routes(); }
  static final List<String> PROT = List.of("ads", "trackers", "adult");

  // ---- who is asking: "Authorization: Bearer <jwt>"
  static String bearer(Req q) { String h = q.header("Authorization"); return h != null && h.regionMatches(true, 0, "Bearer ", 0, 7) ? h.substring(7).trim() : ""; }
  Acct me(Req q) { return auth(q, false); }
  Acct opt(Req q) { try { return bearer(q).isEmpty() ? null : auth(q, false); } catch (Err e) { return null; } }
  Acct auth(Req q, boolean refresh) {
    String t = bearer(q);
    if (t.isEmpty()) throw err(401, "TOKEN_MISSING", "Authorization required");
    JsonObject c = s.claims(t);
    if (c == null) throw err(401, "TOKEN_INVALID", "Invalid token");
    Acct a = s.accts.get(c.get("sub").getAsInt());
    if (a == null || a.deleted) throw err(401, "TOKEN_REVOKED", "Account no longer exists");
    if (a.mergedInto != null) throw err(401, "ACCOUNT_MERGED", "Account was merged into another");
    if (s.revoked.contains(str(c, "jti")) || c.get("ver").getAsInt() != a.ver) throw err(401, "TOKEN_REVOKED", "Session ended");
    String did = str(c, "did");
    if (did != null) { Dev d = s.devs.get(did); if (d == null || d.user != a.id) throw err(401, "TOKEN_REVOKED", "Device was removed from the account"); d.last = s.now(); }
    long now = s.now().getEpochSecond();
    if (now >= c.get("exp").getAsLong() + (refresh ? s.setting("refreshGraceSeconds", 2592000) : 0)) throw err(401, "TOKEN_EXPIRED", "Token expired");
    if (refresh) s.revoked.add(str(c, "jti"));
    else if (now - c.get("iat").getAsLong() > s.setting("rotateAfterSeconds", 86400)) q.ex.getResponseHeaders().set("X-New-Token", s.token(a, did));
    q.did = did;
    return a;
  }

  // ---- shapes shared by several endpoints
  static Map<String, Object> user(Acct a) { return m("id", a.id, "email", a.email, "name", a.name, "isDeviceAccount", a.device, "registrationType", a.reg, "emailIsPlaceholder", a.device); }
  Map<String, Object> planInfo(String n) { JsonObject p = s.plan(n); return m("id", num(p, "id"), "name", n, "trialDays", num(p, "trialDays")); }
  Map<String, Object> mobileSub(Acct a) {
    Sub c = s.current(a);
    if (c == null) return m("id", 0, "status", "active", "source", "free", "plan", planInfo("free"));
    return m("id", c.id, "status", c.trial ? "trial" : "active", "source", c.source, "trialStartedAt", c.trial ? iso(c.start) : null, "trialEndsAt", c.trial ? iso(c.end) : null,
        "subscriptionStartedAt", c.trial ? null : iso(c.start), "subscriptionEndsAt", c.trial ? null : iso(c.end), "plan", planInfo(c.plan));
  }
  Map<String, Object> webSub(Acct a) { Sub c = s.current(a); return c != null && "payment".equals(c.source) ? m("type", c.plan, "status", "active", "endsAt", iso(c.end)) : null; }
  Map<String, Object> authResp(Acct a, String did, boolean isNew) {
    Sub c = s.current(a); JsonObject l = s.assigned(a), v = s.servers(l).get(0);
    boolean trialLeft = !a.trialUsed && c == null && s.list(s.arr("plans")).stream().anyMatch(p -> num(p, "trialDays") > 0);
    return m("success", true, "token", s.token(a, did), "user", user(a), "subscription", mobileSub(a), "webSubscription", webSub(a), "hasActiveSubscription", c != null,
        "needsTrial", trialLeft, "isNewUser", isNew, "trial", c != null && c.trial ? m("isTrialActive", true, "trialDays", Duration.between(c.start, c.end).toDays(), "trialEndsAt", iso(c.end)) : null,
        "vpnConfig", m("trustTunnelUri", s.ttUri(a, l, v), "username", "u" + a.id, "server", m("host", str(v, "hostname"), "port", num(v, "port"), "location", str(l, "city"))));
  }
  String status(Sub c) { return "canceled".equals(c.status) ? "canceled" : !s.active(c) ? "expired" : c.trial ? "trial" : "active"; }
  List<Object> subItems(Acct a) {
    Sub cur = s.current(a); List<Object> r = new ArrayList<>();
    r.add(m("id", 0, "type", "free", "displayName", s.plan("free").get("displayName"), "status", "active", "source", "free", "isActive", true, "hasLimits", true,
        "subFeatures", features("free"), "isPrimary", cur == null, "isDeletable", false));
    for (Sub c : a.subs) r.add(m("id", c.id, "type", c.plan, "displayName", s.plan(c.plan).get("displayName"), "status", status(c), "source", c.source, "isActive", s.active(c),
        "hasLimits", num(s.plan(c.plan), "dailyDataMb") > 0, "startDate", iso(c.start), "endDate", iso(c.end), "trialEndDate", c.trial ? iso(c.end) : null,
        "subFeatures", features(c.plan), "isPrimary", c == cur, "isDeletable", false));
    return r;
  }
  List<Object> features(String plan) { List<Object> r = new ArrayList<>(); for (JsonObject f : s.list(s.plan(plan).getAsJsonArray("subFeatures"))) r.add(m("key", str(f, "key"), "name", str(f, "name"))); return r; }
  Map<String, Object> detailed(Req q, Acct a) {
    Sub c = s.current(a); String plan = s.planName(a), why = s.denied(a); int mb = s.limitMb(a); long used = s.usedToday(a);
    Map<String, Object> r = m("type", plan, "hasLimits", mb > 0, "vpnDeniedReason", why, "isLimitExhausted", s.exhausted(a),
        "limits", mb == 0 ? null : m("speedLimitMbps", num(s.plan(plan), "speedLimitMbps"), "dailyDataMb", mb, "usedTodayMb", used / MB, "remainingMb", Math.max(0, mb * MB - used) / MB,
            "percentUsed", Math.min(100, used * 100 / (mb * MB)), "resetsAt", iso(s.nextReset()), "resetsAtTimezone", s.tz().getId(), "resetsAtLocalTime", "00:00"),
        "blocking", m("isBlocked", a.blocked, "reason", a.blocked ? "blocked" : null), "subFeatures", s.plan(plan).get("subFeatures"), "hideFree", c != null,
        "devicesLimit", s.deviceLimit(a), "canUseVpn", why == null, "regCountry", a.region, "lastIpCountry", str(s.geo(q.remoteIp(), false), "countryCode"),
        "paymentMethods", abs(q, s.arr("paymentMethods"), a), "trafficExhaustedToday", s.exhausted(a), "plan", plan, "firstPaywallShown", a.paywallShown,
        "isDebugAllowed", s.flag("debugAllowed"), "telegramPaymentUrl", "https://telegram.me/" + str(s.obj("settings"), "telegramBot"));
    if (c != null) r.putAll(m("expiresAt", iso(c.end), "endDate", iso(c.end), "daysLeft", Math.max(0, Duration.between(s.now(), c.end).toDays()),
        "paymentProvider", c.provider, "renewType", c.autoRenew ? "auto" : "one_time", "oneTimeExpiresAt", c.autoRenew ? null : iso(c.end),
        "subscription", m("id", c.id, "status", status(c), "startDate", iso(c.start), "endDate", iso(c.end), "trialEndDate", c.trial ? iso(c.end) : null, "autoRenew", c.autoRenew,
            "source", c.source, "typeName", c.plan, "typeDisplayName", s.plan(c.plan).get("displayName"), "isPrimary", true, "isDeletable", false),
        "renewal", m("provider", c.provider, "renewType", c.autoRenew ? "auto" : "one_time", "autoRenew", c.autoRenew, "nextChargeAt", c.autoRenew ? iso(c.end) : null,
            "expiresAt", iso(c.end), "manageAction", m("type", "url", "url", q.base + "/cabinet/subscription", "labelKey", "manage_subscription", "label", "Manage"))));
    return r;
  }
  /** Seed JSON with site-relative URLs made absolute, less the items whose showWhen does not fit the account. */
  JsonElement abs(Req q, JsonElement e, Acct a) {
    if (e instanceof JsonPrimitive p && p.isString() && p.getAsString().startsWith("/")) return new JsonPrimitive(q.base + p.getAsString());
    if (e instanceof JsonArray x) { JsonArray r = new JsonArray(); for (JsonElement i : x) if (shown(i, a)) r.add(abs(q, i, a)); return r; }
    if (e instanceof JsonObject o) { JsonObject r = new JsonObject(); o.entrySet().forEach(en -> r.add(en.getKey(), abs(q, en.getValue(), a))); return r; }
    return e;
  }
  boolean shown(JsonElement x, Acct a) {
    String w = x instanceof JsonObject o ? str(o, "showWhen") : null;
    return w == null || (w.equals("limited") ? a == null || s.limitMb(a) > 0 : !w.equals("premium") || a != null && s.premium(a));
  }
  static String size(long n) { return n < MB ? n / 1024 + " KB" : n < 1024 * MB ? String.format(Locale.ROOT, "%.1f MB", n / (double) MB) : String.format(Locale.ROOT, "%.2f GB", n / (1024.0 * MB)); }
  static String dur(long sec) { return sec / 3600 + "h " + sec % 3600 / 60 + "m"; }
  static String subUrl(Req q, Acct a) { return q.base + "/subscription/" + a.configToken + "#dalrinia"; } // the app reads the config token after "/subscription/"
  static Object ok(String msg) { return m("success", true, "message", msg); }
  Object rec(Req q) { Acct a = opt(q); s.events.add(m("path", q.path, "at", iso(s.now()), "userId", a == null ? null : a.id, "body", q.body)); return m("success", true); }

  // ---- devices, sign-in, merges
  Dev attach(Acct a, String id) {
    if (id == null || id.isBlank()) return null;
    Dev d = s.devs.get(id);
    if (d != null && d.user == a.id) return d;
    int cur = s.devices(a).size(), lim = s.deviceLimit(a);
    if (cur >= lim) throw limitErr(lim, cur);
    if (d == null) { d = new Dev(); d.id = id; s.devs.put(id, d); }
    d.num = s.seq++; d.user = a.id; d.last = s.now();
    return d;
  }
  static Err limitErr(int lim, int cur) { return new Err(403, m("success", false, "error", "Device limit reached: " + cur + " of " + lim, "code", "DEVICE_LIMIT", "reason", "device_limit", "limit", lim, "current", cur)); }
  /** Signs in to {@code target}; another account behind the request's token is merged into it when it holds a plan or gifts. */
  Object signIn(Req q, Acct target, boolean isNew, String deviceId) {
    Acct cur = opt(q);
    String did = deviceId != null && !deviceId.isBlank() ? deviceId : q.did;
    if (cur != null && cur != target && (s.premium(cur) || s.gifts.values().stream().anyMatch(g -> g.owner == cur.id))) {
      if (!q.bool("confirmMerge")) throw err(409, "MERGE_REQUIRED", "The signed-in account holds a plan or gifts; confirm to merge it");
      s.merge(cur, target);
    }
    attach(target, did);
    return authResp(target, did, isNew);
  }
  /** A login or link code used by a signed-in account: the two accounts become one. */
  Map<String, Object> link(Req q, Acct me, Code c) {
    Acct owner = s.live(c.user); c.used = true;
    if (owner == me) return m("success", true, "merged", false, "accountSwitched", false, "survivorUserId", me.id, "user", user(me));
    Acct surv = s.survivor(owner, me);
    s.merge(surv == owner ? me : owner, surv);
    return m("success", true, "merged", true, "token", surv != me ? s.token(surv, q.did) : null, "survivorUserId", surv.id, "accountSwitched", surv != me, "user", user(surv));
  }
  JsonObject idToken(String t) {
    JsonObject g = jwtPayload(t);
    if (g == null || str(g, "sub") == null) throw err(401, "INVALID_ID_TOKEN", "Google ID token is not readable");
    if (g.has("exp") && g.get("exp").getAsLong() < s.now().getEpochSecond()) throw err(401, "ID_TOKEN_EXPIRED", "Google ID token expired");
    return g;
  }
  Acct byGoogle(JsonObject g) { return s.find(a -> str(g, "sub").equals(a.googleSub)); }
  void setGoogle(Acct a, JsonObject g) {
    a.googleSub = str(g, "sub"); a.googleEmail = str(g, "email");
    if (a.device) { a.device = false; a.reg = "google"; a.email = s.byEmail(a.googleEmail) == null ? a.googleEmail : null; }
    if (a.name == null) a.name = str(g, "name");
  }
  /** Links e-mail or Google to the caller; an account that has it already is merged with the caller. */
  Object linkTo(Req q, Acct me, Acct other, Runnable toMe) {
    if (other == null || other == me) { if (other == null) toMe.run(); return m("success", true, "linked", true, "merged", false, "user", user(me), "message", "Linked"); }
    Acct surv = s.survivor(other, me), lost = surv == other ? me : other;
    return m("success", true, "linked", true, "merged", true, "token", surv != me ? s.token(surv, q.did) : null, "user", user(surv), "message", "Accounts merged",
        "mergedFrom", m("userId", lost.id, "transferredSubscriptions", s.merge(lost, surv)));
  }
  static String email(Req q) {
    String e = q.need("email").toLowerCase(Locale.ROOT);
    if (!e.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw err(400, "INVALID_EMAIL", "E-mail address is not valid");
    return e;
  }
  static String password(Req q) { String p = q.need("password"); if (p.length() < 6) throw err(400, "WEAK_PASSWORD", "Password needs at least 6 characters"); return p; }
  Acct login(Req q) {
    Acct a = s.byEmail(email(q));
    if (a == null || a.pw == null || !a.pw.equals(s.pwHash(q.need("password")))) throw err(401, "INVALID_CREDENTIALS", "Wrong e-mail or password");
    return a;
  }
  Acct owner(Req q, String token) { Acct a = s.byConfig(token); if (a == null) throw err(404, "CONFIG_NOT_FOUND", "No account owns this config"); return a; }

  // ---- vpn helpers
  void deviceGate(Acct a, String did) {
    List<Dev> ds = s.devices(a); int lim = s.deviceLimit(a);
    for (int i = lim; i < ds.size(); i++) if (ds.get(i).id.equals(did)) throw limitErr(lim, ds.size());
  }
  String locVersion(Acct a) { return Integer.toHexString(Objects.hash(s.premium(a), s.locked(a), a.locId, a.blockedEntries)); }
  Map<String, Object> locJson(Acct a, JsonObject l, JsonObject cur) {
    List<Object> servers = new ArrayList<>(); List<Integer> ids = new ArrayList<>();
    for (JsonObject v : s.servers(l)) { ids.add(num(v, "id")); servers.add(m("id", num(v, "id"), "protocol", "trusttunnel", "hostname", str(v, "hostname"), "port", num(v, "port"),
        "status", a.blockedEntries.contains((long) num(v, "id")) ? "unreachable" : "online")); }
    boolean prem = l.get("isPremiumOnly").getAsBoolean(), up = s.reachable(a, l), here = l == cur;
    String why = !s.allowed(a, l) ? "premium_required" : s.locked(a) && !here ? "assigned_by_system" : null;
    Map<String, Object> r = m("id", num(l, "id"), "city", str(l, "city"), "country", str(l, "country"), "continent", str(l, "continent"), "latitude", l.get("latitude"),
        "longitude", l.get("longitude"), "isActive", true, "isHealthy", up, "latencyMs", l.get("latencyMs"), "isPremiumOnly", prem, "isAvailableForAppstore", true,
        "status", up ? "online" : "degraded", "isSelectable", why == null, "protocols", List.of("trusttunnel"), "supportedProtocols", Map.of("trusttunnel", true),
        "serverIds", ids, "servers", servers, "primaryServerId", ids.get(0), "unselectableReason", why, "unselectableTextLang", why == null ? null : "en",
        "unselectableText", why == null ? null : why.equals("premium_required") ? "Available with Premium" : "The free plan uses the assigned location",
        "isAssigned", here, "badges", prem ? List.of("premium") : List.of(), "state", here ? "assigned" : "available");
    r.putAll(place(l)); r.remove("location");
    return r;
  }

  // ---- gift helpers
  Map<String, Object> gift(Req q, Gift g) {
    String st = s.giftStatus(g), img = q.base + "/img/gift-" + g.kind + ".png", tile = q.base + "/img/gift-tile-" + g.kind + ".png";
    Long left = g.expires == null ? null : Math.max(0, Duration.between(s.now(), g.expires).toDays());
    return m("id", g.id, "code", g.code, "url", q.base + "/gift/" + g.code, "source", g.source, "kind", g.kind, "status", st, "premiumDays", g.days, "title", g.title,
        "description", g.description, "imageUrl", img, "ogImageUrl", img, "tileImageUrl", tile, "issuedAt", iso(g.issued), "expiresAt", iso(g.expires), "daysLeft", left,
        "expiringSoon", left != null && left <= 3, "sharedAt", iso(g.shared), "sharedVia", g.sharedVia, "sharedChannels", g.channels, "message", g.message,
        "redeemedAt", iso(g.redeemed), "canShare", shareable(g), "shareText", shareText(q, g), "lang", g.lang,
        "tile", m("imageUrl", tile, "aspectRatio", 1.6, "statusText", st), "card", m("imageUrl", img, "aspectRatio", 1.6, "subtitle", g.title, "description", g.description));
  }
  boolean shareable(Gift g) { String st = s.giftStatus(g); return st.equals("available") || st.equals("shared"); }
  static String shareText(Req q, Gift g) {
    return (g.senderName != null ? g.senderName + " sent you " : "A gift for you: ") + g.days + " days of Premium. " + q.base + "/gift/" + g.code + (g.message != null ? "\n" + g.message : "");
  }
  Gift mine(Req q, Acct a) { Gift g = s.gifts.get(q.arg(0)); if (g == null || g.owner != a.id) throw err(404, "not_found", "No such gift card"); return g; }
  Gift byCode(String code) { Gift g = s.giftByCode(code); if (g == null) throw err(404, "not_found", "No gift card with this code"); return g; }
  void share(Gift g, String via, Req q) {
    if (!shareable(g)) throw err(409, s.giftStatus(g), "This card can no longer be shared");
    g.status = "shared"; g.shared = s.now(); g.sharedVia = via; if (!g.channels.contains(via)) g.channels.add(via);
    if (q.s("senderName") != null) g.senderName = q.s("senderName");
    g.lang = q.s("lang");
  }
  Map<String, Object> preview(Req q, String code) {
    Gift g = byCode(code); Acct a = opt(q); String st = s.giftStatus(g);
    String why = st.equals("redeemed") ? "already_redeemed" : st.equals("expired") ? "expired" : a != null && g.owner == a.id ? "own_card" : null;
    Map<String, Object> r = gift(q, g);
    r.putAll(m("success", true, "canRedeem", why == null, "reason", why, "headline", (g.senderName != null ? g.senderName + " gives you " : "") + g.days + " days of Premium"));
    return r;
  }
  static Object layout() { return m("version", 1, "home", m("giftRowHeight", 96)); }

  void routes() {
    // ======== authentication and account
    b.on("POST", "/auth/device", q -> {
      String did = q.need("deviceId"); Dev d = s.devs.get(did); Acct a = d == null ? null : s.live(d.user); boolean isNew = false;
      if (a == null) {
        a = s.live(q.num("existingUserId"));
        if (a == null) { a = s.newAcct(true, "device"); isNew = true; }
        attach(a, did);
      }
      return authResp(a, did, isNew);
    });
    b.on("POST", "/auth/google", q -> {
      JsonObject g = idToken(q.need("idToken")); Acct a = byGoogle(g), cur = opt(q);
      if (a == null) a = s.byEmail(str(g, "email"));
      boolean isNew = a == null && (cur == null || !cur.device);
      if (a == null) a = isNew ? s.newAcct(false, "google") : cur;
      setGoogle(a, g);
      return signIn(q, a, isNew, q.s("deviceId"));
    });
    b.on("POST", "/auth/login", q -> signIn(q, login(q), false, null));
    b.on("POST", "/auth/email-login", q -> {
      if (!q.bool("register")) return signIn(q, login(q), false, q.s("deviceId"));
      String e = email(q);
      if (s.byEmail(e) != null) throw err(409, "EMAIL_TAKEN", "This e-mail is already registered");
      Acct a = s.newAcct(false, "email"); a.email = e; a.pw = s.pwHash(password(q));
      return signIn(q, a, true, q.s("deviceId"));
    });
    b.on("POST", "/auth/refresh", q -> { Acct a = auth(q, true); return m("success", true, "token", s.token(a, q.did), "user", user(a)); });
    b.on("POST", "/auth/b2b-token", q -> {
      Code c = s.code(q.need("login_token"), "login", "link");
      if (c == null) throw err(401, "INVALID_LOGIN_TOKEN", "Login token is invalid or expired");
      c.used = true; Acct a = s.live(c.user);
      attach(a, q.s("device_id"));
      return authResp(a, q.s("device_id"), false);
    });
    b.on("POST", "/auth/by-config-token", q -> {
      Acct a = owner(q, q.need("configToken"));
      return m("success", true, "token", s.token(a, null), "user", user(a), "subscriptions", subItems(a), "configs", List.of(m("id", a.id, "name", "Personal", "url", subUrl(q, a))));
    });
    b.on("POST", "/auth/qr/generate", q -> { Code c = s.newCode(me(q), "login"); return m("success", true, "token", c.token, "shortCode", c.shortCode, "expiresAt", iso(c.exp), "qrData", c.shortCode); }); // the QR holds the bare code: the sheet's and the link screen's scanners both read it
    b.on("POST", "/auth/qr/login", q -> {
      Code c = s.code(or(q.s("token"), q.s("shortCode")), "login");
      if (c == null) throw err(404, "QR_INVALID", "Code is invalid or expired");
      c.used = true;
      return authResp(s.live(c.user), null, false);
    });
    b.on("POST", "/auth/qr/authorize", q -> {
      Acct a = me(q); Code c = s.code(or(q.s("token"), q.s("shortCode")), "login", "link");
      if (c == null) throw err(404, "QR_INVALID", "Code is invalid or expired");
      return link(q, a, c);
    });
    b.on("POST", "/auth/google-link-code", q -> m("success", true, "code", s.newCode(me(q), "link").shortCode, "expiresIn", s.setting("codeTtlSeconds", 600)));
    b.on("POST", "/auth/web-link", q -> {
      Code c = s.newCode(me(q), "web");
      String section = or(q.s("section"), q.q("section", "account")), lang = or(q.s("lang"), q.q("lang", "en"));
      return m("success", true, "url", q.base + "/cabinet/" + section + "?lang=" + lang + "&t=" + c.token, "expiresAt", iso(c.exp));
    });
    b.on("POST", "/auth/forgot-password", q -> {
      Acct a = s.byEmail(email(q));
      if (a != null) s.outbox.add(m("to", a.email, "subject", "Reset your password", "body", q.base + "/cabinet/reset?t=" + s.newCode(a, "web").token, "at", iso(s.now())));
      return ok("If the address is registered, a reset link was sent");
    });
    for (String p : List.of("/auth/link-email", "/users/link-email")) b.on("POST", p, q -> {
      Acct a = me(q), other = s.byEmail(email(q));
      if (other != null && other != a && (other.pw == null || !other.pw.equals(s.pwHash(q.need("password"))))) throw err(401, "INVALID_CREDENTIALS", "Wrong e-mail or password");
      return linkTo(q, a, other, () -> { a.email = email(q); a.pw = s.pwHash(password(q)); if (a.device) { a.device = false; a.reg = "email"; } });
    });
    for (String[] p : new String[][] {{"/auth/link-google", "idToken"}, {"/account/link", "googleIdToken"}, {"/users/link-google", "googleIdToken"}, {"/users/link-account", "otherIdToken"}})
      b.on("POST", p[0], q -> { Acct a = me(q); JsonObject g = idToken(q.need(p[1])); return linkTo(q, a, byGoogle(g), () -> setGoogle(a, g)); });
    b.on("POST", "/auth/logout-everywhere", q -> { me(q).ver++; return ok("Signed out on every device"); });
    b.on("POST", "/account/register", q -> {
      Acct a = me(q), o = s.byEmail(email(q));
      if (o != null && o != a) throw err(409, "EMAIL_TAKEN", "This e-mail is already registered");
      a.email = email(q); a.pw = s.pwHash(password(q)); if (q.s("name") != null) a.name = q.s("name");
      if (a.device) { a.device = false; a.reg = "email"; }
      return m("success", true, "message", "Account registered", "token", s.token(a, q.did), "user", user(a), "subscriptions", subItems(a));
    });
    b.on("POST", "/users/merge-accounts", q -> {
      Acct a = me(q), from = s.live(q.num("sourceUserId")), to = s.live(q.num("targetUserId"));
      if (from == null || to == null) throw err(404, "ACCOUNT_NOT_FOUND", "No such account");
      if (a != from && a != to) throw err(403, "NOT_YOUR_ACCOUNT", "The caller must own one of the accounts");
      if (from == to) throw err(409, "SAME_ACCOUNT", "Nothing to merge");
      int peers = s.devices(from).size();
      return m("success", true, "mergedSubscriptions", s.merge(from, to).size(), "mergedPeers", peers, "message", "Merged", "user", user(to), "subscriptions", subItems(to),
          "configs", List.of(m("id", to.id, "name", "Personal", "url", subUrl(q, to))));
    });

    // ======== devices and user
    b.on("POST", "/device/register", q -> {
      Acct a = me(q); String fcm = q.s("fcmToken"); Dev d = q.did == null ? null : s.devs.get(q.did);
      if (d == null) d = attach(a, "push:" + q.need("fcmToken"));
      d.fcm = fcm; d.platform = q.s("platform"); d.app = q.s("appVersion"); d.model = q.s("deviceModel"); d.os = q.s("osVersion"); d.lang = q.s("language");
      d.perm = q.bool("permissionGranted") ? "granted" : "denied";
      return m("success", true, "message", "Device registered", "deviceId", d.num);
    });
    b.on("DELETE", "/device/unregister", q -> { for (Dev d : pushDevs(q)) d.fcm = null; return ok("Push token removed"); });
    b.on("PUT", "/device/language", q -> { String l = q.need("language"); for (Dev d : pushDevs(q)) d.lang = l; return ok("Language saved"); });
    b.on("POST", "/device/notification-permission", q -> {
      Acct a = me(q); Dev d = s.devs.get(or(q.s("deviceUniqueId"), String.valueOf(q.did)));
      if (d == null || d.user != a.id) throw err(404, "NOT_FOUND", "Unknown device");
      d.perm = q.need("permissionStatus");
      return m("success", true);
    });
    b.on("GET", "/user/profile", q -> profile(me(q)));
    b.on("PUT", "/user/profile", q -> {
      Acct a = me(q);
      if (q.s("email") != null) { Acct o = s.byEmail(email(q)); if (o != null && o != a) throw err(409, "EMAIL_TAKEN", "This e-mail is already registered"); a.email = email(q); }
      a.username = or(q.s("username"), a.username);
      a.firstName = or(q.s("firstName"), a.firstName);
      a.lastName = or(q.s("lastName"), a.lastName);
      if (a.firstName != null || a.lastName != null) a.name = (or(a.firstName, "") + " " + or(a.lastName, "")).trim();
      return profile(a);
    });
    b.on("GET", "/user/devices", q -> m("success", true, "devices", devices(me(q))));
    b.on("GET", "/users/devices", q -> devices(me(q)));
    b.on("DELETE", "/user/devices/{id}", q -> {
      Acct a = me(q);
      if (!s.devs.values().removeIf(d -> d.user == a.id && (d.id.equals(q.arg(0)) || String.valueOf(d.num).equals(q.arg(0))))) throw err(404, "NOT_FOUND", "No such device on this account");
      return ok("Device removed");
    });
    b.on("DELETE", "/user/account", q -> {
      Acct a = me(q); Sub c = a.subs.stream().filter(s::paid).findFirst().orElse(null);
      if (c != null && !"true".equals(q.q("confirmPaidSubscription"))) throw new Err(409, m("success", false, "error", "active_paid_subscription",
          "message", "A paid subscription is active; deleting the account ends it", "confirmField", "confirmPaidSubscription",
          "subscription", m("id", c.id, "status", status(c), "planName", c.plan, "endDate", iso(c.end), "autoRenew", c.autoRenew)));
      a.deleted = true;
      s.devs.values().removeIf(d -> d.user == a.id);
      return ok("Account deleted");
    });

    // ======== subscription, plans, payments, promo
    b.on("GET", "/subscription/status", q -> {
      Acct a = me(q); Sub c = s.current(a);
      return m("status", c == null ? "free" : c.trial ? "trial" : "active", "isActive", c != null, "expiresAt", c == null ? null : iso(c.end),
          "source", c == null ? "free" : c.source, "mobileSubscription", mobileSub(a), "webSubscription", webSub(a));
    });
    b.on("GET", "/subscription/status/detailed", q -> detailed(q, me(q)));
    b.on("GET", "/subscription/list", q -> { List<Object> l = subItems(me(q)); return m("success", true, "subscriptions", l, "count", l.size()); });
    b.on("GET", "/subscription/plans", q -> { // the app asks for a paid plan by its product id
      JsonArray r = new JsonArray(); for (JsonObject p : s.list(s.arr("plans"))) { p = p.deepCopy(); if (p.has("productId")) p.add("name", p.get("productId")); r.add(p); }
      return m("plans", r);
    });
    b.on("GET", "/subscription/limit-state", q -> {
      Acct a = me(q); String why = s.denied(a);
      return m("hasLimits", s.limitMb(a) > 0, "isBlocked", why != null, "mode", a.blocked ? "blocked" : why != null ? "limited" : "full",
          "version", Integer.toHexString(Objects.hash(s.planName(a), why, s.nextReset())));
    });
    b.on("POST", "/subscription/by-config-token", q -> {
      Acct a = owner(q, q.need("configToken")); long[] u = s.totals(a);
      return m("success", true, "ownerUserId", String.valueOf(a.id), "ownerEmail", a.device ? null : a.email, "typeName", s.planName(a), "totalVolumeBytes", u[0],
          "todayVolumeBytes", u[2], "totalTimeSeconds", u[1], "todayTimeSeconds", u[3], "canUseVpn", s.denied(a) == null);
    });
    b.on("POST", "/subscription/trial/start", q -> {
      Acct a = me(q); JsonObject p = null;
      for (JsonObject x : s.list(s.arr("plans"))) if (q.num("planId") != null && num(x, "id") == q.num("planId")) p = x;
      if (p == null || num(p, "trialDays") <= 0) throw err(400, "TRIAL_NOT_AVAILABLE", "This plan has no trial");
      if (a.trialUsed) throw err(409, "TRIAL_ALREADY_USED", "The trial was used already");
      if (s.premium(a)) throw err(409, "ALREADY_PREMIUM", "A plan is active already");
      Sub c = s.grant(a, str(p, "name"), num(p, "trialDays"), "trial", null); a.trialUsed = true;
      return m("success", true, "subscription", m("id", c.id, "status", "trial", "trialStartedAt", iso(c.start), "trialEndsAt", iso(c.end), "plan", planInfo(c.plan)));
    });
    b.on("POST", "/subscription/verify", q -> {
      Acct a = me(q); String tok = q.need("purchaseToken"); JsonObject prod = product(q); Integer sid = s.purchases.get(tok);
      Acct owner = sid == null ? null : subOwner(sid);
      if (owner == null) { owner = a; sid = s.grant(a, str(prod, "plan"), num(prod, "days"), "google_play", "google_play").id; s.purchases.put(tok, sid); }
      else if (owner != a) s.merge(a, owner);
      Sub c = subById(owner, sid); boolean merged = owner != a;
      return m("success", true, "subscription", m("id", c.id, "status", status(c), "subscriptionStartedAt", iso(c.start), "subscriptionEndsAt", iso(c.end), "plan", planInfo(c.plan)),
          "merged", merged, "mergedIntoUserId", merged ? owner.id : null, "newToken", merged ? s.token(owner, q.did) : null,
          "user", merged ? m("id", owner.id, "email", owner.email, "name", owner.name) : null);
    });
    b.on("POST", "/subscription/restore", q -> {
      Acct a = me(q); product(q); Integer sid = s.purchases.get(q.need("purchaseToken")); Acct owner = sid == null ? null : subOwner(sid);
      if (owner == null) return m("success", true, "restored", false);
      Sub c = subById(owner, sid);
      if (owner != a) { owner.subs.remove(c); a.subs.add(c); }
      return m("success", true, "restored", true, "subscription", m("id", c.id, "status", status(c), "endDate", iso(c.end), "type", planInfo(c.plan)));
    });
    b.on("POST", "/payments/create", q -> {
      Acct a = me(q); String method = q.need("method");
      JsonObject md = q.body.get("metadata") instanceof JsonObject o ? o : new JsonObject(), price = null, plan = s.plan(or(str(md, "planType"), ""));
      for (Pay p : s.pays.values()) if (str(md, "idempotencyKey") != null && str(md, "idempotencyKey").equals(p.key) && p.user == a.id) return payResp(q, p, true);
      if (s.list(s.arr("paymentMethods")).stream().noneMatch(x -> method.equals(str(x, "key")))) throw err(400, "UNKNOWN_METHOD", "Unknown payment method");
      if (plan == null || str(plan, "name").equals("free")) throw err(400, "UNKNOWN_PLAN", "Unknown plan");
      for (JsonObject x : s.list(plan.getAsJsonArray("prices"))) if (str(x, "billingPeriod").equalsIgnoreCase(str(md, "period"))) price = x;
      if (price == null) throw err(400, "UNKNOWN_PERIOD", "The plan has no such period");
      double amount = price.get("amount").getAsDouble();
      if (q.s("promoCode") != null) {
        JsonObject pr = s.promo(q.s("promoCode"));
        if (pr == null || !pr.has("percent") || s.promoBar(pr, a) != null) throw err(400, "PROMO_INVALID", "Promo code does not apply");
        amount = Math.round(amount * (100 - num(pr, "percent"))) / 100.0;
      }
      Pay p = new Pay(); p.id = s.seq++; p.user = a.id; p.order = "ord-" + s.hex(4); p.plan = str(plan, "name"); p.period = str(md, "period"); p.method = method;
      p.key = str(md, "idempotencyKey"); p.amount = amount; p.currency = str(price, "currency"); p.days = num(price, "days");
      s.pays.put(p.order, p);
      return payResp(q, p, false);
    });
    b.on("GET", "/pay/{order}", q -> {
      Pay p = pay(q); String f = "<form method=post action='/pay/" + p.order;
      return Backend.html("Payment " + p.order, "<h2>" + p.plan + " · " + p.period + "</h2><p>" + p.amount + " " + p.currency + " by " + p.method + " — <b>" + p.status + "</b></p>"
          + (p.status.equals("pending") ? f + "/confirm'><button>Pay</button></form>" + f + "/cancel'><button>Cancel</button></form>" : ""));
    });
    // Stands in for the payment provider confirming a paid order.
    b.on("POST", "/pay/{order}/confirm", q -> {
      Pay p = pay(q); Acct a = s.live(p.user);
      if (p.status.equals("canceled")) throw err(409, "PAYMENT_CANCELED", "The order was canceled");
      if (a == null) throw err(410, "ACCOUNT_GONE", "The account was deleted");
      if (p.status.equals("pending")) {
        s.grant(a, p.plan, p.days, "payment", p.method); p.status = "paid";
        for (int i = 0; i < num(s.plan(p.plan), "giftCards"); i++) s.newGift(a.id, num(s.plan(p.plan), "giftDays"), "friend", "purchase");
      }
      return paidAnswer(q, p);
    });
    b.on("POST", "/pay/{order}/cancel", q -> { Pay p = pay(q); if (p.status.equals("pending")) p.status = "canceled"; return paidAnswer(q, p); });
    b.on("POST", "/payments/telegram-link-token", q -> {
      Acct a = me(q); q.need("deviceId"); Code c = s.newCode(a, "telegram");
      return m("success", true, "token", c.token, "startParam", "link_" + c.token, "expiresIn", s.setting("codeTtlSeconds", 600));
    });
    b.on("POST", "/payments/funnel", q -> { me(q); return rec(q); });
    b.on("POST", "/promo/validate", q -> {
      Acct a = me(q); JsonObject p = s.promo(q.need("code")); boolean valid = p != null && s.promoBar(p, a) == null;
      return m("valid", valid, "percent", valid && p.has("percent") ? num(p, "percent") : null);
    });
    b.on("POST", "/promo/activate", q -> {
      Acct a = me(q); String code = q.need("code"); Code c = s.code(code, "login", "link");
      if (c != null) return link(q, a, c);
      JsonObject p = s.promo(code);
      if (p == null) throw err(404, "PROMO_INVALID", "Unknown promo code");
      String bar = s.promoBar(p, a);
      if (bar != null) throw err(bar.equals("PROMO_EXPIRED") ? 410 : 409, bar, "This promo code cannot be used");
      if (!p.has("days")) throw err(400, "PROMO_CHECKOUT_ONLY", "This code gives a discount at checkout");
      s.grant(a, or(str(p, "plan"), "premium"), num(p, "days"), "promo", null);
      s.promoUsed.computeIfAbsent(str(p, "code"), k -> new HashSet<>()).add(a.id);
      return m("success", true, "trialDays", num(p, "days"), "message", "Premium for " + num(p, "days") + " days", "merged", false, "accountSwitched", false);
    });
    for (String p : List.of("/affiliate/attribute", "/affiliate/mobile/attribute")) b.on("POST", p, q -> {
      Acct a = me(q); String code = q.need("affiliateCode").toUpperCase(Locale.ROOT); Code c = s.code(code, "login", "link");
      if (c != null) return link(q, a, c);
      Gift g = s.giftByCode(code); // a gift card's code, redeemed the legacy way (the app's redeem sheet)
      if (g != null) {
        String st = s.giftStatus(g); boolean again = g.redeemer == a.id;
        String bad = again ? null : g.owner == a.id ? "own_card" : st.equals("expired") ? "expired" : !st.equals("available") && !st.equals("shared") ? "already_redeemed" : null;
        if (bad != null) throw new Err(409, m("success", false, "error", bad, "code", bad, "message", "This gift card cannot be redeemed"));
        if (!again) { s.grant(a, "premium", g.days, "gift", null); g.status = "redeemed"; g.redeemer = a.id; g.redeemed = s.now(); }
        return m("success", true, "alreadyAttributed", again, "message", "Premium for " + g.days + " days", "code", g.code);
      }
      boolean known = false; for (JsonElement e : s.arr("affiliateCodes")) known |= e.getAsString().equalsIgnoreCase(code);
      if (!known) throw err(404, "INVALID_CODE", "Unknown code");
      boolean again = a.affiliate != null; if (!again) a.affiliate = code;
      return m("success", true, "alreadyAttributed", again, "message", again ? "Already attributed to " + a.affiliate : "Code applied", "code", a.affiliate);
    });
    b.on("GET", "/app-version", q -> {
      JsonObject v = s.obj("appVersion"); String latest = str(v, "latestVersion");
      java.util.regex.Matcher mm = java.util.regex.Pattern.compile("\\d+\\.\\d+(\\.\\d+)?").matcher(or(q.header("X-App-Version"), or(q.header("User-Agent"), "")));
      String have = mm.find() ? mm.group() : null; boolean newer = have != null && cmp(latest, have) > 0;
      return m("success", true, "updateAvailable", newer, "hasUpdate", newer, "latestVersion", latest, "latestVersionCode", num(v, "latestVersionCode"), "latestBuild", num(v, "latestBuild"),
          "downloadUrl", q.base + "/download/" + q.q("flavor", "site") + "/" + latest + ".apk", "required", have != null && cmp(str(v, "minVersion"), have) > 0,
          "releaseNotes", str(v, "releaseNotes"), "fileSize", str(v, "fileSize"), "releaseDate", str(v, "releaseDate"));
    });
    b.on("POST", "/debug/account-state", q -> {
      Acct a = debug(q); String tier = q.need("tier");
      if (s.plan(tier) == null) throw err(400, "UNKNOWN_PLAN", "Unknown tier");
      if (tier.equals("free")) a.subs.stream().filter(s::active).forEach(c -> c.status = "canceled");
      else if (!tier.equals(s.planName(a))) s.grant(a, tier, "year".equals(q.s("period")) ? 365 : 30, "debug", null);
      if (q.s("region") != null) a.region = q.s("region");
      if (q.num("deviceLimit") != null) a.deviceLimit = q.num("deviceLimit");
      if (q.num("trafficUsedMb") != null) { long from = s.dayStart().getEpochSecond(); a.usage.removeIf(u -> u[0] >= from); s.addUsage(a, 0, q.lng("trafficUsedMb") * MB, 0); }
      return ok("Account state set");
    });
    b.on("POST", "/debug/traffic-limit", q -> { Acct a = debug(q); a.blocked = q.bool("blocked"); return ok(a.blocked ? "Blocked" : "Unblocked"); });
    b.on("POST", "/users/first-paywall-shown", q -> { me(q).paywallShown = true; return m("success", true); });

    // ======== VPN configuration, locations, entries
    b.on("GET", "/vpn/config", q -> {
      Acct a = me(q); deviceGate(a, q.did);
      JsonObject l = s.assigned(a); Map<String, Object> moved = a.moved, as = place(l); a.moved = null; as.put("assignedBy", a.assignedBy);
      return m("success", true, "subscriptionUrl", subUrl(q, a), "peer", m("id", a.id, "isActive", s.denied(a) == null), "hideFree", s.premium(a), "locationChanged", moved,
          "assignment", as, "policy", s.obj("policy"), "entries", or(q.header("X-ASMO-Client-Caps"), "").contains("entries-v1") ? s.entries(a) : null);
    });
    b.on("GET", "/vpn/config/typed", q -> {
      Acct a = me(q); deviceGate(a, q.did); JsonObject l = s.location(Integer.parseInt(q.q("locationId", "0")));
      if (!s.allowed(a, l)) l = s.assigned(a);
      JsonObject v = s.servers(l).get(0);
      return m("type", "trusttunnel", "data", m("config", s.ttUri(a, l, v), "sni", str(v, "hostname"), "endpoint", str(v, "address")));
    });
    for (String path : List.of("/api/vpn/subscription/{token}", "/subscription/{token}")) b.on("GET", path, q -> {
      Acct a = s.byConfig(q.arg(0));
      q.status = a == null ? 404 : a.blocked ? 403 : 200;
      if (a == null || a.blocked) return Backend.text(a == null ? "Subscription not found" : "Subscription blocked");
      StringBuilder sb = new StringBuilder();
      for (JsonObject l : s.usable(a)) for (JsonObject v : s.servers(l)) sb.append(s.ttUri(a, l, v)).append('\n');
      return Backend.text(sb.toString());
    });
    b.on("GET", "/vpn/config/updates", q -> {
      Map<String, Object> r = s.entries(me(q));
      boolean same = String.valueOf(r.get("v")).equals(q.q("v", q.q("sinceVersion"))), moved = q.q("cur") != null && !q.q("cur").equals(String.valueOf(((Map<?, ?>) r.get("assigned")).get("entryId")));
      if (same) { r.remove("entries"); r.remove("credentials"); }
      r.putAll(m("unchanged", same, "reconnect", moved ? "now" : same ? null : "next"));
      return r;
    });
    b.on("GET", "/vpn/net-lists", q -> {
      if (!or(q.header("X-ASMO-Client-Caps"), q.q("caps", "")).contains("entries-v1")) throw err(400, "caps_required", "X-ASMO-Client-Caps: entries-v1 required");
      Acct a = me(q);
      if (a.blocked) throw err(403, "no_trusttunnel_access", "No TrustTunnel access");
      return m("success", true, "country", str(s.geo(q.remoteIp(), false), "countryCode"), "v", s.entries(a).get("v"), // the version of the entries block (/vpn/config)
          "relays", s.arr("relays"), "relayForced", false, "directBlocked", new ArrayList<>(a.blockedEntries), "relayDead", Map.of(), "relayDrain", List.of());
    });
    b.on("GET", "/vpn/assignment", q -> {
      Acct a = me(q); JsonObject l = s.assigned(a); String applied = q.q("applied"), host = q.q("appliedHost"); boolean known = false; Map<String, Object> repl = null;
      for (JsonObject x : s.locations()) for (JsonObject v : s.servers(x)) if (str(v, "hostname").equalsIgnoreCase(or(host, ""))) {
        known = true;
        if ("1".equals(q.q("nodeUnreachable"))) a.blockedEntries.add((long) num(v, "id"));
      }
      if (!s.reachable(a, l)) for (JsonObject x : s.usable(a)) if (x != l && s.reachable(a, x)) {
        a.locId = num(x, "id"); a.assignedBy = "server"; repl = place(x); a.moved = place(x); a.moved.put("reason", "node_unreachable"); l = x; break;
      }
      boolean refetch = repl != null || applied != null && !applied.equals(str(l, "group"));
      Map<String, Object> r = place(l);
      r.putAll(m("success", true, "assignedBy", a.assignedBy, "replacement", repl, "replacementInfo", repl, "refetchConfig", refetch, "locationsVersion", locVersion(a),
          "reason", repl != null ? "node_unreachable" : null, "reconnect", refetch ? "now" : null, "policy", s.obj("policy"), "replacementStatus", repl != null ? "assigned" : null,
          "appliedGroup", applied, "appliedHostKnown", host == null ? null : known));
      return r;
    });
    b.on("GET", "/users/vpn-assignment", q -> { JsonObject l = s.assigned(me(q)); return m("method", m("id", "trusttunnel", "name", "TrustTunnel"), "locationId", num(l, "id"), "group", str(l, "group")); });
    b.on("GET", "/vpn/locations", q -> {
      Acct a = me(q); JsonObject cur = s.assigned(a), d = s.location((int) s.setting("defaultLocationId", 1)); boolean chosen = a.assignedBy.equals("user");
      List<Object> list = new ArrayList<>(); for (JsonObject l : s.locations()) list.add(locJson(a, l, cur));
      return m("success", true, "locations", list, "freeLocationLocked", s.locked(a), "selectedLocationId", chosen ? a.locId : null, "selectedGroup", chosen ? str(cur, "group") : null,
          "defaultLocationId", num(d, "id"), "defaultGroup", str(d, "group"), "locationsVersion", locVersion(a));
    });
    b.on("POST", "/vpn/location", q -> {
      Acct a = me(q); Integer id = q.num("locationId"); String g = q.s("group"); JsonObject l = null;
      for (JsonObject x : s.locations()) if (g != null ? g.equals(str(x, "group")) : num(x, "id") == id) l = x; // the app sends a server id as locationId beside the group
      if (id == null && g == null) { a.locId = null; l = s.assigned(a); }
      else if (l == null) throw err(404, "LOCATION_NOT_FOUND", "Unknown location");
      else if (s.locked(a)) throw new Err(403, m("success", false, "error", "LOCATION_LOCKED_FOR_FREE", "message", "The free plan uses the location the service assigns", "status", "locked", "vpnDeniedReason", s.denied(a)));
      else if (!s.allowed(a, l)) throw err(403, "PREMIUM_REQUIRED", "Available with Premium");
      boolean changed = a.locId == null || a.locId != num(l, "id");
      a.locId = num(l, "id"); a.assignedBy = id == null && g == null ? "server" : "user";
      return m("success", true, "location", m("city", str(l, "city"), "countryCode", str(l, "countryCode")), "needsReconnect", changed, "status", "selected", "vpnDeniedReason", s.denied(a));
    });
    b.on("GET", "/vpn/endpoints", q -> { me(q); return m("endpoints", s.arr("endpoints"), "parallel_probe_count", s.setting("parallelProbeCount", 3), "updated_at", iso(s.dayStart())); });
    b.on("GET", "/vpn/server-location", q -> {
      String n = q.q("name", "").toLowerCase(Locale.ROOT);
      for (JsonObject l : s.locations()) for (JsonObject v : s.servers(l))
        if (n.equals(str(v, "hostname")) || n.equals(str(l, "group")) || n.equalsIgnoreCase(str(l, "city")))
          return m("success", true, "latitude", l.get("latitude"), "longitude", l.get("longitude"), "country", str(l, "country"), "city", str(l, "city"), "ip", str(v, "address").split(":")[0]);
      throw err(404, "NOT_FOUND", "Unknown server");
    });
    b.on("GET", "/vpn/usage-stats", q -> {
      Acct a = me(q); long[] u = s.totals(a); long last = a.usage.isEmpty() ? 0 : a.usage.get(a.usage.size() - 1)[0];
      return m("success", true, "totalTimeSeconds", u[1], "todayTimeSeconds", u[3], "totalVolumeBytes", String.valueOf(u[0]), "todayVolumeBytes", String.valueOf(u[2]),
          "totalTimeFormatted", dur(u[1]), "todayTimeFormatted", dur(u[3]), "totalVolumeFormatted", size(u[0]), "todayVolumeFormatted", size(u[2]),
          "lastUpdatedFormatted", last == 0 ? null : Instant.ofEpochSecond(last).atZone(s.tz()).toLocalDateTime().toString().replace('T', ' '));
    });
    b.on("GET", "/vpn/daily-traffic", q -> {
      Acct a = me(q); int days = Math.min(366, Math.max(1, Integer.parseInt(q.q("days", "30")))); List<Object> series = new ArrayList<>();
      for (int i = days - 1; i >= 0; i--) {
        LocalDate d = s.today().minusDays(i); long from = d.atStartOfDay(s.tz()).toEpochSecond(), to = from + 86400, rx = 0, tx = 0;
        for (long[] u : a.usage) if (u[0] >= from && u[0] < to) { tx += u[1]; rx += u[2]; }
        series.add(m("date", d.toString(), "rxBytes", String.valueOf(rx), "txBytes", String.valueOf(tx), "totalBytes", String.valueOf(rx + tx)));
      }
      return m("success", true, "tz", s.tz().getId(), "range", days, "series", series);
    });
    b.on("GET", "/vpn/bypass-settings", q -> or(me(q).bypass, GSON.toJsonTree(m("enabled", false, "zones", List.of(), "domains", List.of(), "sites", List.of(), "domainsOff", List.of()))));
    b.on("PUT", "/vpn/bypass-settings", q -> {
      Acct a = me(q); List<String> rejected = new ArrayList<>(), domains = new ArrayList<>(), zones = known(q.list("zones"), "bypassZones", rejected), sites = known(q.list("sites"), "bypassSites", rejected);
      for (String d : q.list("domains")) (d.toLowerCase(Locale.ROOT).matches("([a-z0-9-]+\\.)+[a-z0-9-]{2,}") ? domains : rejected).add(d.toLowerCase(Locale.ROOT));
      a.bypass = GSON.toJsonTree(m("enabled", q.bool("enabled"), "zones", zones, "domains", domains, "sites", sites,
          "domainsOff", q.list("domainsOff").stream().map(d -> d.toLowerCase(Locale.ROOT)).filter(domains::contains).toList())).getAsJsonObject();
      return m("success", true, "data", a.bypass, "rejected", rejected);
    });
    b.on("GET", "/vpn/bypass-zones", q -> {
      JsonArray sites = new JsonArray();
      for (JsonObject o : s.list(s.arr("bypassSites"))) { o = o.deepCopy(); o.addProperty("iconUrl", "/vpn/site-icons/host/" + o.getAsJsonArray("domains").get(0).getAsString() + ".png"); sites.add(o); }
      return m("zones", s.arr("bypassZones"), "sites", abs(q, sites, null));
    });
    b.on("GET", "/vpn/site-icons/host/{file}", q -> {
      String host = q.arg(0).replaceFirst("\\.png$", "");
      for (JsonObject o : s.list(s.arr("bypassSites"))) for (JsonElement d : o.getAsJsonArray("domains")) if (host.equals(d.getAsString()) || host.endsWith("." + d.getAsString())) return Backend.png(host, 64, 64);
      throw err(404, "NOT_FOUND", "No icon for " + host);
    });
    b.on("GET", "/network-policy", q -> {
      JsonObject p = s.obj("networkPolicy").deepCopy();
      p.add("backendRoutes", GSON.toJsonTree(List.of(m("host", q.base.replaceFirst("^http://", "").replaceFirst(":\\d+$", ""), "ips", List.of(q.localIp()), "cidrs", List.of(q.localIp() + "/32")))));
      p.addProperty("updatedAt", iso(s.dayStart()));
      return p;
    });
    b.on("GET", "/diagnostics/targets", q -> {
      List<Object> locs = new ArrayList<>();
      for (JsonObject l : s.usable(me(q))) for (JsonObject v : s.servers(l)) { String[] hp = str(v, "address").split(":");
        locs.add(m("targetId", "entry-" + num(v, "id"), "host", hp[0], "port", Integer.parseInt(hp[1]), "sni", str(v, "hostname"), "location", str(l, "group"))); }
      return m("ttlSec", 3600, "locations", locs, "public", s.arr("publicTargets"), "dataProbe", m("host", q.localIp(), "port", b.port(), "bytes", 65536, "path", "/api/speedtest/down?bytes=65536"));
    });
    b.on("POST", "/diagnostics", q -> { Acct a = me(q); rec(q); return m("success", true, "code", "diag-" + s.events.size(), "dailyLimitReached", s.exhausted(a), "limitMode", s.exhausted(a) ? "limited" : "full"); });
    for (String p : List.of("/ip-info", "/json", "/json/{ip}")) b.on("GET", p, q -> { // /json: the IP-info services the widget asks (ip-api.com, ipapi.co)
      String asked = q.args.isEmpty() ? q.q("ip") : q.arg(0);
      JsonObject g = s.geo(asked == null ? q.remoteIp() : asked, asked != null); String ip = str(g, "ip");
      return m("status", "success", "query", ip, "ip", ip, "country", str(g, "country"), "country_name", str(g, "country"), "countryCode", str(g, "countryCode"), "country_code", str(g, "countryCode"),
          "city", str(g, "city"), "lat", g.get("lat"), "lon", g.get("lon"), "isp", str(g, "isp"), "org", str(g, "isp"));
    });

    // ======== protection
    b.on("GET", "/account/protection", q -> protection(me(q), q.q("today")));
    b.on("PUT", "/account/protection", q -> {
      Acct a = me(q);
      if (PROT.stream().noneMatch(q.body::has)) throw err(400, "NOTHING_TO_CHANGE", "Send ads, trackers or adult");
      for (String k : PROT) if (q.body.has(k)) a.prot.put(k, q.bool(k));
      return protection(a, q.s("today"));
    });
    for (String p : List.of("/account/protection/stats", "/api/app/settings/stats")) b.on("POST", p, q -> {
      Acct a = me(q); String dev = q.need("deviceId"); int ok = 0, skip = 0;
      for (JsonObject d : s.list(q.body.has("days") ? q.body.getAsJsonArray("days") : new JsonArray())) {
        long[] c = {d.get("ads").getAsLong(), d.get("trackers").getAsLong(), d.get("adult").getAsLong()}; String k = dev + "|" + str(d, "date");
        if (!or(str(d, "date"), "").matches("\\d{4}-\\d\\d-\\d\\d") || c[0] < 0 || c[1] < 0 || c[2] < 0 || Arrays.equals(a.protDays.get(k), c)) skip++;
        else { a.protDays.put(k, c); ok++; }
      }
      return m("success", true, "accepted", ok, "skipped", skip);
    });

    // ======== gift cards
    b.on("GET", "/gift-cards/mine", q -> {
      Acct a = me(q); List<Object> cards = new ArrayList<>(), tiles = new ArrayList<>(); Map<String, Integer> n = new TreeMap<>();
      for (String k : List.of("available", "shared", "redeemed", "expired", "revoked")) n.put(k, 0);
      for (Gift g : s.gifts.values()) if (g.owner == a.id) {
        n.merge(s.giftStatus(g), 1, Integer::sum);
        if (!"active".equals(q.q("scope")) || shareable(g)) { Map<String, Object> v = gift(q, g); cards.add(v); tiles.add(g.id); }
      }
      return m("success", true, "cards", cards, "counts", n, "layout", layout(), "texts", m("title", "Gift cards"),
          "carousel", m("show", !cards.isEmpty(), "title", "Gifts for friends", "imageUrl", q.base + "/img/gift-carousel.png", "badge", n.get("available"), "tiles", tiles));
    });
    b.on("GET", "/gift-cards/notices", q -> m("success", true, "notices", me(q).notices));
    b.on("POST", "/users/gift-notice-shown", q -> {
      Acct a = me(q); String id = q.need("giftId");
      if (!a.notices.removeIf(n -> id.equals(n.get("id")) || id.equals(n.get("cardId")))) throw err(404, "NOT_FOUND", "No such notice");
      return m("success", true, "id", id);
    });
    b.on("POST", "/gift-cards/preview", q -> preview(q, q.need("code")));
    b.on("GET", "/gift-cards/preview/{code}", q -> preview(q, q.arg(0)));
    b.on("POST", "/gift-cards/redeem", q -> {
      Acct a = me(q); Gift g = byCode(q.need("code")); String st = s.giftStatus(g);
      if (g.redeemer == a.id) return m("success", true, "alreadyRedeemed", true, "premiumDays", g.days, "cardId", g.id, "kind", g.kind, "title", g.title);
      if (!st.equals("available") && !st.equals("shared")) throw err(st.equals("expired") ? 410 : 409, st.equals("expired") ? "expired" : "already_redeemed", "This gift card is " + st);
      if (g.owner == a.id) throw err(409, "own_card", "Give this card to someone else");
      Sub c = s.grant(a, "premium", g.days, "gift", null);
      g.status = "redeemed"; g.redeemer = a.id; g.redeemed = s.now();
      Acct o = s.live(g.owner);
      if (o != null) o.notices.add(m("id", "n" + s.seq++, "kind", "gift_redeemed", "cardId", g.id, "cardKind", g.kind, "createdAt", iso(s.now()), "title", "Your gift was redeemed",
          "message", or(a.name, "A friend") + " redeemed your " + g.days + "-day gift", "fromName", a.name, "reward", g.days + " days", "buttons", List.of(m("action", "close", "text", "OK"))));
      Map<String, Object> v = gift(q, g);
      return m("success", true, "premiumDays", g.days, "premiumUntil", iso(c.end), "alreadyRedeemed", false, "cardId", g.id, "tile", v.get("tile"), "card", v.get("card"),
          "kind", g.kind, "lang", q.q("lang"), "title", g.title, "pending", false);
    });
    b.on("GET", "/gift-cards/{id}", q -> {
      Gift g = mine(q, me(q)); if (!q.q("senderName", "").isBlank()) g.senderName = q.q("senderName");
      return m("success", true, "card", gift(q, g), "layout", layout(), "texts", m("title", g.title));
    });
    b.on("POST", "/gift-cards/{id}/share", q -> {
      Gift g = mine(q, me(q)); List<String> ch = q.list("channels");
      share(g, ch.isEmpty() ? "link" : ch.get(0), q); ch.stream().filter(c -> !g.channels.contains(c)).forEach(g.channels::add);
      if (q.s("message") != null) g.message = q.s("message").substring(0, Math.min(140, q.s("message").length()));
      return m("success", true, "url", q.base + "/gift/" + g.code, "shareText", shareText(q, g), "title", g.title, "imageUrl", q.base + "/img/gift-" + g.kind + ".png", "card", gift(q, g));
    });
    b.on("POST", "/gift-cards/{id}/send-email", q -> {
      Gift g = mine(q, me(q)); String to = email(q);
      share(g, "email", q);
      s.outbox.add(m("to", to, "subject", g.title, "body", shareText(q, g), "at", iso(s.now())));
      return m("success", true, "card", gift(q, g), "layout", layout(), "texts", m("sent", "Sent to " + to));
    });

    // ======== lifecycle screens, content, chat
    b.on("GET", "/lifecycle-screens", q -> { JsonObject lc = s.obj("lifecycle"); return m("version", num(lc, "version"), "screens", lc.get("screens")); });
    b.on("GET", "/lifecycle-next", q -> {
      Acct a = me(q);
      for (JsonObject r : s.list(s.obj("lifecycle").getAsJsonArray("rules"))) {
        String when = str(r, "when"), ack = str(r, "campaignId") + ":" + a.id + (when.equals("exhausted") ? ":" + s.today() : "");
        boolean fits = switch (when) { case "free" -> !s.premium(a) && !a.paywallShown; case "exhausted" -> s.exhausted(a); case "expired" -> !s.premium(a) && !a.subs.isEmpty(); default -> true; };
        if (fits && str(r, "trigger").equals(q.q("trigger")) && !a.acks.contains(ack)) return m("screenId", str(r, "screenId"), "action", "show", "campaignId", str(r, "campaignId"), "ackKey", ack,
            "params", m("trafficExhausted", s.exhausted(a), "plan", s.planName(a), "usedTodayMb", s.usedToday(a) / MB, "dailyDataMb", s.limitMb(a)));
      }
      return m("action", "none");
    });
    b.on("POST", "/lifecycle/screen-shown", q -> { Acct a = me(q); String k = q.need("ackKey"); a.acks.add(k); a.paywallShown |= k.startsWith("first-paywall"); return m("success", true); });
    b.on("POST", "/lifecycle/winback", q -> { me(q); q.need("response"); return rec(q); });
    b.on("POST", "/lifecycle/push-ack", q -> { me(q); q.need("deliveryId"); return rec(q); });
    b.on("GET", "/legal", q -> { JsonObject d = legal(q.q("lang")); return m("success", true, "privacyPolicy", str(d, "privacyPolicy"), "termsOfService", str(d, "termsOfService"), "licenseAgreement", str(d, "licenseAgreement")); });
    b.on("GET", "/information", q -> {
      String tab = q.q("tab", ""), key = switch (tab) { case "terms-of-service" -> "termsOfService"; case "privacy-policy" -> "privacyPolicy"; case "refund-policy" -> "refundPolicy"; default -> "licenseAgreement"; };
      return Backend.html(tab, or(str(legal(q.q("lang")), key), or(str(legal("en"), key), "")));
    });
    b.on("GET", "/config/push-reminder", q -> s.obj("pushReminder"));
    b.on("GET", "/cards", q -> abs(q, s.obj("cards"), opt(q)));
    b.on("GET", "/cabinet-links", q -> { JsonObject c = s.obj("cabinetLinks").deepCopy(); c.addProperty("telegramUrl", "tg://resolve?domain=" + str(s.obj("settings"), "telegramBot")); return c; });
    b.on("GET", "/cabinet/{section}", q -> {
      Code c = s.code(q.q("t"), "web");
      if (c == null) { q.status = 401; return Backend.html("Sign in", "<p>This link expired. Open it again from the app.</p>"); }
      c.used = true; Acct a = s.live(c.user);
      return Backend.html("Account", "<h2>" + q.arg(0) + "</h2><p>Account " + a.id + " · " + or(a.email, "") + " · plan " + s.planName(a) + "</p>");
    });
    b.on("POST", "/ai-chat/chat", q -> {
      Acct a = opt(q); String msg = q.need("message"), sid = or(q.s("sessionId"), s.hex(8)), ans = null;
      List<String> hist = s.chats.computeIfAbsent(sid, k -> new ArrayList<>()); hist.add(msg);
      for (JsonObject e : s.list(s.arr("chat"))) for (JsonElement k : e.getAsJsonArray("keywords")) if (ans == null && msg.toLowerCase(Locale.ROOT).contains(k.getAsString())) ans = str(e, "answer");
      if (ans == null) ans = "I could not match \"" + msg.substring(0, Math.min(80, msg.length())) + "\" to a topic yet; ask about speed, limits, payments or connecting.";
      ans = ans.replace("{plan}", a == null ? "unknown" : s.planName(a)).replace("{dailyMb}", String.valueOf(num(s.plan("free"), "dailyDataMb")))
          .replace("{usedMb}", a == null ? "?" : String.valueOf(s.usedToday(a) / MB)).replace("{resetsAt}", iso(s.nextReset()));
      return m("success", true, "response", hist.size() > 1 ? ans + " (message " + hist.size() + " in this chat)" : ans, "sessionId", sid);
    });

    // ======== telemetry (recorded; disconnects in /analytics/vpn-event count as traffic)
    for (String p : List.of("/onboarding/stage", "/telemetry/client-event", "/app-launched", "/telemetry/vpn-transition")) b.on("POST", p, this::rec);
    b.on("POST", "/analytics/vpn-event", q -> {
      Acct a = me(q);
      if (q.need("event").equals("disconnect")) {
        if (q.lng("bytesUp") < 0 || q.lng("bytesDown") < 0 || q.lng("durationSec") < 0) throw err(400, "bad_counts", "Counts must not be negative");
        s.addUsage(a, q.lng("bytesUp"), q.lng("bytesDown"), q.lng("durationSec"));
      }
      return rec(q);
    });

    // ======== probes, images, and the stand-in's own controls
    for (String p : List.of("/ping", "/sdk-config")) b.on("GET", p, q -> m("ok", true, "time", iso(s.now())));
    b.on("GET", "/generate_204", q -> { q.status = 204; return new Raw("text/plain", new byte[0]); }); // the connectivity check diagnostics asks
    b.on("GET", "/api/speedtest/down", q -> new Raw("application/octet-stream", new byte[(int) Math.min(16 * MB, Long.parseLong(q.q("bytes", "0")))]));
    b.on("POST", "/__up", q -> m("success", true)); // the speed test's upload target (the body is read and dropped)
    b.on("GET", "/cdn-cgi/trace", q -> Backend.text("fl=1\nh=" + q.base.replaceFirst("^http://", "") + "\nip=" + q.remoteIp() + "\ncolo=FRA\nloc=DE\n"));
    b.on("GET", "/img/{file}", q -> { if (!q.arg(0).endsWith(".png")) throw err(404, "NOT_FOUND", "Images are PNG"); return Backend.png(q.arg(0), 160, 100); });
    b.on("POST", "/stub/clock", q -> { s.offset += q.lng("advanceSeconds"); return m("now", iso(s.now())); });
    b.on("GET", "/stub/outbox", q -> s.outbox);
    b.on("GET", "/stub/events", q -> s.events.stream().filter(e -> q.q("path") == null || q.q("path").equals(e.get("path"))).toList());
  }

  // ---- helpers of single areas
  Object profile(Acct a) {
    return m("success", true, "id", a.id, "email", a.email, "name", a.name, "username", a.username, "firstName", a.firstName, "lastName", a.lastName, "emailIsPlaceholder", a.device,
        "hasGoogle", a.googleSub != null, "hasApple", false, "hasTelegram", false, "hasEmailAuth", a.pw != null, "googleEmail", a.googleEmail);
  }
  List<Object> devices(Acct a) {
    List<Object> r = new ArrayList<>();
    for (Dev d : s.devices(a)) r.add(m("id", d.id, "name", or(d.model, "Device " + d.num), "type", "phone", "lastActive", iso(d.last), "platform", d.platform, "osVersion", d.os, "appVersion", d.app));
    return r;
  }
  List<Dev> pushDevs(Req q) {
    String fcm = q.need("fcmToken"); List<Dev> r = s.devices(me(q)).stream().filter(d -> fcm.equals(d.fcm)).toList();
    if (r.isEmpty()) throw err(404, "NOT_FOUND", "Unknown push token");
    return r;
  }
  static Object payResp(Req q, Pay p, boolean replay) { return m("success", true, "paymentUrl", q.base + "/pay/" + p.order, "orderId", p.order, "idempotentReplay", replay, "paymentId", p.id); }
  Pay pay(Req q) { Pay p = s.pays.get(q.arg(0)); if (p == null) throw err(404, "ORDER_NOT_FOUND", "No such order"); return p; }
  static Object paidAnswer(Req q, Pay p) {
    return or(q.header("Accept"), "").contains("text/html") ? Backend.html("Payment " + p.status, "<h2>Payment " + p.status + "</h2><p>You can return to the app.</p>")
        : m("success", true, "orderId", p.order, "status", p.status);
  }
  JsonObject product(Req q) { JsonElement p = s.obj("playProducts").get(q.need("productId")); if (p == null) throw err(400, "UNKNOWN_PRODUCT", "Unknown product"); return p.getAsJsonObject(); }
  Acct subOwner(int id) { for (Acct a : s.accts.values()) if (subById(a, id) != null) return s.live(a.id); return null; }
  static Sub subById(Acct a, int id) { for (Sub c : a.subs) if (c.id == id) return c; return null; }
  static int cmp(String x, String y) {
    String[] a = x.split("\\."), c = y.split("\\.");
    for (int i = 0; i < Math.max(a.length, c.length); i++) { int d = Integer.compare(i < a.length ? Integer.parseInt(a[i]) : 0, i < c.length ? Integer.parseInt(c[i]) : 0); if (d != 0) return d; }
    return 0;
  }
  Acct debug(Req q) { if (!s.flag("debugAllowed")) throw err(403, "DEBUG_DISABLED", "Debug tools are off"); return me(q); }
  List<String> known(List<String> ids, String seedKey, List<String> rejected) {
    Set<String> ok = new HashSet<>(); for (JsonObject e : s.list(s.arr(seedKey))) ok.add(str(e, "id"));
    List<String> r = new ArrayList<>(); for (String id : ids) (ok.contains(id) ? r : rejected).add(id);
    return r;
  }
  JsonObject legal(String lang) { JsonObject l = s.obj("legal"); return l.has(or(lang, "")) ? l.getAsJsonObject(lang) : l.getAsJsonObject("en"); }
  Object protection(Acct a, String today) {
    boolean prem = s.plan(s.planName(a)).get("protection").getAsBoolean(), on = s.denied(a) == null;
    LocalDate t = today == null ? s.today() : LocalDate.parse(today);
    Map<String, long[]> byDay = new TreeMap<>(); long[] total = new long[3];
    a.protDays.forEach((k, c) -> { long[] d = byDay.computeIfAbsent(k.substring(k.indexOf('|') + 1), x -> new long[3]); for (int i = 0; i < 3; i++) { d[i] += c[i]; total[i] += c[i]; } });
    List<Object> days = new ArrayList<>();
    for (int i = 6; i >= 0; i--) { String d = t.minusDays(i).toString(); days.add(counts(byDay.getOrDefault(d, new long[3]), "date", d)); }
    Map<String, Object> r = m("success", true, "available", true, "premiumRequired", !prem, "mode", prem ? "dns" : "off", "days", days,
        "today", counts(byDay.getOrDefault(t.toString(), new long[3])), "total", counts(total));
    for (String k : PROT) { boolean ch = a.prot.getOrDefault(k, false); r.put(k, m("enabled", prem && ch, "chosen", ch, "active", prem && ch && on)); }
    return r;
  }
  static Map<String, Object> counts(long[] c, Object... more) { Map<String, Object> r = m(more); r.putAll(m("ads", c[0], "trackers", c[1], "adult", c[2])); return r; }
}
