// Stand-in for the app's backend API (the server behind ApiService, gift cards, protection,
// telemetry and the pages the app opens), for tests and runs: a real HTTP server on 127.0.0.1.
// In-process: Backend b = Backend.start(0); b.baseUrl(); b.stop().  Standalone: java backend.Backend [port]
// (or -Dbackend.port=N; default 8787). Seed data: -Dbackend.seed=PATH, default stubs/backend/seed.json.
// It starts the node stand-in (Node.java) beside it, on -Dnode.port=N (default any free port), whose port it hands out.
package backend;

import com.google.gson.*;
import com.sun.net.httpserver.*;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;
import javax.imageio.ImageIO;

public final class Backend {
  interface H { Object run(Req q) throws Exception; }
  record Route(String method, Pattern path, H h) {}
  record Raw(String type, byte[] data) {}
  static final class Err extends RuntimeException {
    final int status; final Object body;
    Err(int status, Object body) { super(null, null, false, false); this.status = status; this.body = body; }
  }
  static Err err(int status, String code, String msg) { return new Err(status, Store.m("success", false, "error", msg, "code", code, "message", msg)); }

  /** One request: path arguments, query, JSON (or form) body, and the status to answer with. */
  static final class Req {
    final HttpExchange ex; final String method, path, base; final List<String> args = new ArrayList<>();
    final Map<String, String> query = new HashMap<>(); final JsonObject body = new JsonObject(); int status = 200; String did;
    Req(HttpExchange ex, String path, String base) throws IOException {
      this.ex = ex; this.path = path; method = ex.getRequestMethod();
      this.base = header("Host") == null ? base : "http://" + header("Host");
      for (String kv : Store.or(ex.getRequestURI().getRawQuery(), "").split("&")) if (!kv.isEmpty()) { String[] p = kv.split("=", 2); query.put(dec(p[0]), p.length > 1 ? dec(p[1]) : ""); }
      String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
      if (text.isEmpty() || Store.or(header("Content-Type"), "").contains("octet-stream")) return; // raw bytes (speed test upload)
      if (Store.or(header("Content-Type"), "").contains("x-www-form-urlencoded")) {
        for (String kv : text.split("&")) { String[] p = kv.split("=", 2); body.addProperty(dec(p[0]), p.length > 1 ? dec(p[1]) : ""); }
        return;
      }
      try { JsonElement e = JsonParser.parseString(text); if (!e.isJsonObject()) throw err(400, "bad_json", "Body must be a JSON object"); e.getAsJsonObject().entrySet().forEach(x -> body.add(x.getKey(), x.getValue())); }
      catch (JsonParseException x) { throw err(400, "bad_json", "Body is not JSON"); }
    }
    static String dec(String s) { return URLDecoder.decode(s, StandardCharsets.UTF_8); }
    String q(String k) { return query.get(k); }
    String q(String k, String def) { return query.getOrDefault(k, def); }
    String arg(int i) { return args.get(i); }
    String header(String k) { return ex.getRequestHeaders().getFirst(k); }
    String s(String k) { return Store.str(body, k); }
    String need(String k) { String v = s(k); if (v == null || v.isBlank()) throw err(400, "missing_" + k, k + " is required"); return v.trim(); }
    boolean bool(String k) { JsonElement e = body.get(k); return e != null && !e.isJsonNull() && e.getAsBoolean(); }
    Integer num(String k) { JsonElement e = body.get(k); return e == null || e.isJsonNull() ? null : e.getAsInt(); }
    long lng(String k) { JsonElement e = body.get(k); return e == null || e.isJsonNull() ? 0 : e.getAsLong(); }
    List<String> list(String k) { List<String> r = new ArrayList<>(); if (body.get(k) instanceof JsonArray a) for (JsonElement x : a) r.add(x.getAsString()); return r; }
    String remoteIp() { String f = header("X-Forwarded-For"); return f != null ? f.split(",")[0].trim() : ex.getRemoteAddress().getAddress().getHostAddress(); }
    String localIp() { return ex.getLocalAddress().getAddress().getHostAddress(); }
  }

  final List<Route> routes = new ArrayList<>();
  final Store store;
  final HttpServer http;
  final ExecutorService pool = Executors.newFixedThreadPool(8);

  void on(String method, String template, H h) { routes.add(new Route(method, Pattern.compile(template.replaceAll("\\{\\w+\\}", "([^/]+)")), h)); }

  final Node node;

  private Backend(int port, JsonObject seed) throws IOException {
    try { node = new Node(Integer.getInteger("node.port", 0)); } catch (Exception e) { throw new IOException("node stand-in: " + e, e); }
    // every node of the seed is the node stand-in's listener: its port is the one handed out
    for (JsonElement l : seed.getAsJsonArray("locations")) for (JsonElement v : l.getAsJsonObject().getAsJsonArray("servers")) {
      v.getAsJsonObject().addProperty("port", node.port()); v.getAsJsonObject().addProperty("address", "127.0.0.1:" + node.port());
    }
    for (JsonElement e : seed.getAsJsonArray("endpoints")) e.getAsJsonObject().addProperty("port", node.port());
    store = new Store(seed);
    http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    http.createContext("/", this::handle);
    http.setExecutor(pool);
    Api.register(this, store);
    http.start();
    node.start(store);
  }

  /** Starts the stand-in on 127.0.0.1:{@code port} (0 = any free port). */
  public static Backend start(int port) throws IOException {
    return new Backend(port, JsonParser.parseString(Files.readString(seedPath(), StandardCharsets.UTF_8)).getAsJsonObject());
  }
  static Path seedPath() {
    String p = System.getProperty("backend.seed");
    if (p != null) return Path.of(p);
    for (String c : List.of("stubs/backend/seed.json", "seed.json", "../stubs/backend/seed.json")) if (Files.exists(Path.of(c))) return Path.of(c);
    return Path.of("stubs/backend/seed.json");
  }
  public String baseUrl() { return "http://127.0.0.1:" + port(); }
  public int port() { return http.getAddress().getPort(); }
  public void stop() { http.stop(0); pool.shutdownNow(); node.stop(); }
  private volatile boolean down;
  /** While down, every request is dropped unanswered, as when the API can't be reached. */
  public void setDown(boolean down) { this.down = down; }
  /** Moves the stand-in's clock forward, e.g. past the daily limit's reset. */
  public void advanceClock(long seconds) { synchronized (store) { store.offset += seconds; } }

  public static void main(String[] a) throws IOException {
    Backend b = start(a.length > 0 ? Integer.parseInt(a[0]) : Integer.getInteger("backend.port", 8787));
    System.out.println("backend stand-in listening on " + b.baseUrl() + " (seed " + seedPath() + "), node stand-in on 127.0.0.1:" + b.node.port());
  }

  private void handle(HttpExchange ex) {
    try (ex) {
      if (down) return;
      String path = ex.getRequestURI().getRawPath().replaceFirst("^/api/mobile/", "/").replaceFirst("(.)/$", "$1");
      Req q = null; Object out;
      try {
        q = new Req(ex, path, baseUrl());
        Route hit = null; boolean known = false;
        for (Route r : routes) {
          Matcher mm = r.path.matcher(path);
          if (!mm.matches()) continue;
          known = true;
          if (!r.method.equals(q.method) && !(q.method.equals("HEAD") && r.method.equals("GET"))) continue;
          for (int i = 1; i <= mm.groupCount(); i++) q.args.add(Req.dec(mm.group(i)));
          hit = r; break;
        }
        if (hit == null) throw known ? err(405, "method_not_allowed", "Method not allowed") : err(404, "not_found", "No such endpoint: " + path);
        synchronized (store) { out = hit.h.run(q); }
      } catch (Err e) { send(ex, e.status, e.body, false); return; }
      catch (IllegalStateException | UnsupportedOperationException | ClassCastException | IndexOutOfBoundsException | NullPointerException | java.time.DateTimeException | NumberFormatException e) {
        send(ex, 400, Store.m("success", false, "error", "Bad request: " + e.getMessage(), "code", "bad_request"), false); return;
      }
      send(ex, q.status, out, q.method.equals("HEAD"));
    } catch (Exception e) {
      e.printStackTrace();
      try { send(ex, 500, Store.m("success", false, "error", String.valueOf(e), "code", "internal"), false); } catch (IOException ignored) { }
    }
  }

  private static void send(HttpExchange ex, int status, Object out, boolean head) throws IOException {
    Raw r = out instanceof Raw x ? x : new Raw("application/json; charset=utf-8", Store.GSON.toJson(out).getBytes(StandardCharsets.UTF_8));
    ex.getResponseHeaders().set("Content-Type", r.type());
    ex.sendResponseHeaders(status, head || r.data().length == 0 ? -1 : r.data().length);
    if (!head && r.data().length > 0) ex.getResponseBody().write(r.data());
  }

  static Raw html(String title, String body) {
    return new Raw("text/html; charset=utf-8", ("<!doctype html><html><head><meta charset=utf-8><title>" + title.replace("<", "&lt;")
        + "</title></head><body style='font-family:sans-serif;max-width:40em;margin:2em auto'>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
  }
  static Raw text(String s) { return new Raw("text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8)); }

  /** A small PNG whose colours come from its name, for the image URLs the server hands out. */
  static Raw png(String name, int w, int h) throws IOException {
    int c = name.hashCode();
    BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
    var g = img.createGraphics();
    g.setColor(new Color(0x40 + (c & 0x7f), 0x40 + (c >> 8 & 0x7f), 0x40 + (c >> 16 & 0x7f)));
    g.fillRect(0, 0, w, h);
    g.setColor(new Color(255, 255, 255, 90));
    g.fillOval(w / 4, h / 4, w / 2, h / 2);
    g.dispose();
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    ImageIO.write(img, "png", bos);
    return new Raw("image/png", bos.toByteArray());
  }
}
