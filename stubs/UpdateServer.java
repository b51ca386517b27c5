// Test stand-in, not the real services: answers on this machine (stubs/hosts) for the update server
// (updates.example), GitHub's release API (api.github.com) and its asset host (downloads.example).
// The newest version folder of <folder> is published as a GDPK1 package signed with
// stubs/publisher-key.pem, computed anew for each request.
// By hand, as root (port 443): java stubs/UpdateServer.java <folder> [token] [native]
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class UpdateServer {
  static final String RELEASES = "/repos/example-org/example-app/releases/";
  final File dir; final String token; final int nativeNeeded; final PrivateKey key;
  public volatile String range;       // son paket isteğinin Range başlığı
  HttpsServer server;

  public UpdateServer(File folder, String token, int nativeNeeded, PrivateKey key) {
    dir = folder; this.token = token; this.nativeNeeded = nativeNeeded; this.key = key;
  }

  public static void main(String[] a) throws Exception {
    new UpdateServer(new File(a[0]), a.length > 1 ? a[1] : "", a.length > 2 ? Integer.parseInt(a[2]) : 1, publisherKey()).start();
  }

  // yayıncının imza anahtarı: src/main/assets/update-key.pem'in eşi
  public static PrivateKey publisherKey() throws Exception {
    String pem = new String(Files.readAllBytes(new File("stubs/publisher-key.pem").toPath()), "UTF-8");
    byte[] der = Base64.getDecoder().decode(pem.replaceAll("-----[A-Z ]+-----|\\s", ""));
    return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
  }

  public UpdateServer start() throws Exception {
    KeyStore ks = KeyStore.getInstance("PKCS12"); char[] pw = "stubsifre".toCharArray();
    try (InputStream in = new FileInputStream("stubs/tls.p12")) { ks.load(in, pw); }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509"); kmf.init(ks, pw);
    SSLContext ssl = SSLContext.getInstance("TLS"); ssl.init(kmf.getKeyManagers(), null, null);
    server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(ssl));
    server.createContext("/", this::handle);
    server.start(); return this;
  }

  public void stop() { server.stop(0); }

  // sürüm sırası: sayısal bölümler, ön sürüm sürümün altında
  static long rank(String v) {
    String[] p = v.split("-", 2), n = (p[0] + ".0.0").split("\\.");
    return ((Long.parseLong(n[0]) * 10000 + Long.parseLong(n[1])) * 10000 + Long.parseLong(n[2])) * 2 + (p.length > 1 ? 0 : 1);
  }

  // yayımlanan sürüm: en yeni klasör; boş klasörde null
  String newest() {
    File[] d = dir.listFiles(File::isDirectory); String best = null;
    if (d != null) for (File f : d) if (best == null || rank(f.getName()) > rank(best)) best = f.getName();
    return best;
  }

  // GDPK1: başlık, JSON bilgi satırı, her dosya için "ad<TAB>uzunluk" ve baytları
  public byte[] pack(String version, String edition) throws Exception {
    Path root = new File(dir, version).toPath();
    List<Path> files;
    try (Stream<Path> s = Files.walk(root)) { files = s.filter(Files::isRegularFile).sorted().collect(Collectors.toList()); }
    ByteArrayOutputStream o = new ByteArrayOutputStream();
    o.write(String.format("GDPK1\n{\"version\":\"%s\",\"platform\":\"android\",\"edition\":\"%s\",\"native\":%d,\"files\":%d}\n",
        version, edition, nativeNeeded, files.size()).getBytes("UTF-8"));
    for (Path f : files) {
      byte[] b = Files.readAllBytes(f);
      o.write((root.relativize(f).toString().replace('\\', '/') + "\t" + b.length + "\n").getBytes("UTF-8"));
      o.write(b);
    }
    return o.toByteArray();
  }

  void handle(HttpExchange ex) {
    try {
      String host = ex.getRequestHeaders().getFirst("Host").replaceFirst(":.*", ""), path = ex.getRequestURI().getPath();
      String auth = ex.getRequestHeaders().getFirst("Authorization"), v = newest();
      boolean api = host.equals("api.github.com");
      if (api && !("Bearer " + token).equals(auth)) send(ex, 401, new byte[0]);
      else if (host.equals("downloads.example") && auth != null) send(ex, 403, new byte[0]);   // anahtar yalnızca API'ye
      else if (v == null) send(ex, 404, new byte[0]);
      else if (!api && path.equals("/guncelleme/latest.json"))
        send(ex, 200, String.format("{\"update\":{\"android\":{\"version\":\"%s\",\"pack\":\"https://%2$s/paket-android.gdpk\","
            + "\"sig\":\"https://%2$s/paket-android.gdpk.sig\",\"native\":%3$d}}}", v, host, nativeNeeded).getBytes("UTF-8"));
      else if (api && path.equals(RELEASES + "latest"))
        send(ex, 200, String.format("{\"tag_name\":\"v%s\",\"assets\":[{\"name\":\"paket-android.gdpk\",\"url\":\"https://%2$s%3$sassets/paket-android.gdpk\"},"
            + "{\"name\":\"paket-android.gdpk.sig\",\"url\":\"https://%2$s%3$sassets/paket-android.gdpk.sig\"}]}", v, host, RELEASES).getBytes("UTF-8"));
      else if (api && path.startsWith(RELEASES + "assets/") && "application/octet-stream".equals(ex.getRequestHeaders().getFirst("Accept"))) {
        // Redirects straight to downloads.example by file name, whereas GitHub's asset URLs carry
        // numeric asset ids and redirect to signed, expiring links.
        ex.getResponseHeaders().set("Location", "https://downloads.example/" + path.substring(path.lastIndexOf('/') + 1));
        send(ex, 302, new byte[0]);
      } else if (!api && path.matches("/paket-android\\.gdpk(\\.sig)?")) {
        byte[] p = pack(v, host.equals("updates.example") ? "user" : "developer");
        if (path.endsWith(".sig")) {
          Signature s = Signature.getInstance("SHA256withRSA"); s.initSign(key); s.update(p); p = s.sign();
        } else range = ex.getRequestHeaders().getFirst("Range");
        serve(ex, p);
      } else send(ex, 404, new byte[0]);
    } catch (Exception e) {
      try { send(ex, 500, String.valueOf(e).getBytes("UTF-8")); } catch (Exception e2) { ex.close(); }
    }
  }

  // "Range: bytes=N-" isteğine 206, dosya sonundan ötesine 416
  static void serve(HttpExchange ex, byte[] b) throws Exception {
    String r = ex.getRequestHeaders().getFirst("Range");
    // The start is read from all digits of the header, so only the open-ended bytes=N- form is
    // honoured, unlike ordinary HTTP servers, which also serve closed and suffix ranges.
    int from = r == null ? 0 : Integer.parseInt(r.replaceAll("\\D", ""));
    if (from >= b.length && r != null) { send(ex, 416, new byte[0]); return; }
    if (r != null) ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (b.length - 1) + "/" + b.length);
    send(ex, r == null ? 200 : 206, Arrays.copyOfRange(b, from, b.length));
  }

  static void send(HttpExchange ex, int code, byte[] body) throws Exception {
    ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
    try (OutputStream o = ex.getResponseBody()) { o.write(body); }
  }
}
