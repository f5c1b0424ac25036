// Stand-in for a TrustTunnel VPN node (the entry servers that the backend hands out), for tests and runs:
// a TLS listener on 127.0.0.1 that takes HTTP CONNECT with Basic auth, checks user and password against the
// credentials the backend stand-in hands out (u<id> and the account's TrustTunnel password), answers 200 and
// relays bytes both ways to the target, or refuses with 407. One listener serves every node name of the seed
// (stubs/backend/nodes.hosts resolves them to 127.0.0.1); its key is target/node/node.p12 (tools/node-cert.sh).
package backend;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import java.util.*;
import java.util.concurrent.*;
import javax.net.ssl.*;

final class Node {
  final SSLServerSocket server;
  final ExecutorService pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "node"); t.setDaemon(true); return t; });
  volatile Store store;

  /** Listens on 127.0.0.1:{@code port} (0 = any free port) with the key of -Dnode.keystore (default target/node/node.p12). */
  Node(int port) throws Exception {
    char[] pass = "changeit".toCharArray();
    KeyStore ks = KeyStore.getInstance("PKCS12");
    try (InputStream in = Files.newInputStream(Path.of(System.getProperty("node.keystore", "target/node/node.p12")))) { ks.load(in, pass); }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(ks, pass);
    SSLContext ctx = SSLContext.getInstance("TLS");
    ctx.init(kmf.getKeyManagers(), null, null);
    server = (SSLServerSocket) ctx.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getLoopbackAddress());
  }

  int port() { return server.getLocalPort(); }

  void start(Store store) {
    this.store = store;
    pool.execute(() -> { while (!server.isClosed()) try { Socket c = server.accept(); pool.execute(() -> serve(c)); } catch (IOException e) { } });
  }

  void stop() { try { server.close(); } catch (IOException e) { } pool.shutdownNow(); }

  /** True when "user:pass" is the TrustTunnel credential of an account. */
  boolean known(String basic) {
    String[] up = new String(Base64.getDecoder().decode(basic.trim()), StandardCharsets.UTF_8).split(":", 2);
    if (up.length < 2 || !up[0].matches("u\\d{1,9}")) return false;
    synchronized (store) { Store.Acct a = store.accts.get(Integer.parseInt(up[0].substring(1))); return a != null && up[1].equals(a.ttPass); }
  }

  private void serve(Socket client) {
    try (client) {
      InputStream in = client.getInputStream(); OutputStream out = client.getOutputStream();
      String[] req = line(in).split(" "); String auth = null;
      for (String h; !(h = line(in)).isEmpty(); ) if (h.toLowerCase(Locale.ROOT).startsWith("proxy-authorization: basic ")) auth = h.substring(27);
      if (req.length < 2 || !req[0].equals("CONNECT")) { reply(out, "405 Method Not Allowed"); return; }
      if (auth == null || !known(auth)) { reply(out, "407 Proxy Authentication Required\r\nProxy-Authenticate: Basic realm=\"node\""); return; }
      int colon = req[1].lastIndexOf(':');
      Socket target;
      try { target = new Socket(req[1].substring(0, colon).replaceAll("^\\[|\\]$", ""), Integer.parseInt(req[1].substring(colon + 1))); }
      catch (IOException | RuntimeException e) { reply(out, "502 Bad Gateway"); return; }
      try (target) {
        reply(out, "200 Connection established");
        Future<?> up = pool.submit(() -> pipe(in, target));
        pipe(target.getInputStream(), client);
        up.get();
      }
    } catch (Exception e) { }
  }

  private static void pipe(InputStream from, Socket to) {
    try { from.transferTo(to.getOutputStream()); } catch (IOException e) { }
    try { to.shutdownOutput(); } catch (IOException | UnsupportedOperationException e) { }
  }

  private static void reply(OutputStream out, String status) throws IOException {
    out.write(("HTTP/1.1 " + status + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
    out.flush();
  }

  private static String line(InputStream in) throws IOException {
    StringBuilder sb = new StringBuilder();
    for (int b; (b = in.read()) != -1 && b != '\n'; ) if (b != '\r') sb.append((char) b);
    return sb.toString();
  }
}
