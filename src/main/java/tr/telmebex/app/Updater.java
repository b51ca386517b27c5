/*
 * Checks for web-content updates, downloads a signed package, verifies it and unpacks it under
 * files/ota/<version>, with the "current" file naming the active version. In the user edition the
 * check reads a JSON notice from the update server; in the developer edition it reads the latest
 * GitHub release using a stored token. checkLater runs check on a background thread and publishes
 * progress through the volatile fields, which stateJson reports to the UI. A version is served
 * only if activeRoot accepts it: "current" must name a directory containing index.html whose
 * version is newer than the APK's. clean removes every other directory.
 */
package tr.telmebex.app;

import android.content.Context;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

// OTA güncelleme: imzalı web paketini indirir, doğrular ve files/ota altına açar.
class Updater {
  static final String DEV_API = "https://api.github.com/repos/example-org/example-app/releases/latest";
  static final String USER_INFO = "https://updates.example/guncelleme/latest.json";
  /**
   * A manifest demanding a higher value ends in needsApk instead of a download, and unpack rejects
   * packages whose metadata asks for more.
   */
  static final int NATIVE = 1;        // bu uygulamanın desteklediği paket biçimi
  final Context ctx;
  final boolean dev;                  // geliştirici: GitHub sürüm kanalından gelir
  final String builtVersion;          // APK içindeki sürüm; etkin kök bundan yeni olmalı

  Updater(Context context, boolean developer, String paketSurumu) {
    ctx = context; dev = developer; builtVersion = paketSurumu;
  }

  /**
   * Set only after a successful unpack; check compares new releases against it so a package
   * waiting to be applied is not fetched again.
   */
  volatile String staged = "";        // indirilen, uygulanmayı bekleyen sürüm
  volatile String phase = "idle";     // idle|checking|downloading|verifying|ready|needsApk|error
  volatile String target = "";        // indirilen/uygulanan sürüm
  volatile String error = "";         // hata iletisi; "error" dışındaki durumlarda boş
  volatile long received, total;      // indirme ilerlemesi (byte)
  volatile boolean soon;              // sunucuda henüz güncelleme yok (HTTP 404)
  volatile boolean running;

  // arayüze verilen güncelleme durumu
  String stateJson() {
    // activeVersion reads the disk on every call; any JSON failure yields "{}".
    try {
      JSONObject o = new JSONObject();
      o.put("phase", phase); o.put("version", target); o.put("error", error);
      o.put("received", received); o.put("total", total);
      o.put("ready", staged); o.put("current", activeVersion());
      o.put("native", NATIVE);
      o.put("soon", soon);
      return o.toString();
    } catch (Exception e) { return "{}"; }
  }

  // etkin sürüm kökü; yalnızca APK içindeki sürümden yeniyse kullanılır
  File otaDir() { return new File(ctx.getFilesDir(), "ota"); }
  /**
   * A missing or unreadable "current" file throws and gives null. Example: built 1.2.0 with
   * "current" holding 1.3.0 and index.html present gives that root; "1.2.0" gives null because cmp
   * returns 0.
   */
  File activeRoot() {
    try {
      String cur = read(new File(otaDir(), "current")).trim();
      File root = new File(otaDir(), cur);
      return (cur.length() > 0 && new File(root, "index.html").isFile()
          && cmp(cur, builtVersion) > 0) ? root : null;
    } catch (Exception e) { return null; }
  }
  /**
   * The directory name is the version string written by check.
   */
  String activeVersion() { File r = activeRoot(); return r == null ? builtVersion : r.getName(); }

  // etkin kök dışındaki her şeyi siler; etkin kök yoksa `current` da silinir
  void clean() {
    // The kept directory is decided before listing, so leftover .tmp folders and older versions
    // are removed while the active one stays.
    File root = activeRoot();
    File[] dirs = otaDir().listFiles();
    if (dirs == null)
      return;

    for (File f : dirs) {
      if (f.getName().equals("current")) {
        if (root == null)
          f.delete();
      } else if (root == null || !f.getName().equals(root.getName()))
        delete(f);
    }
  }

  // geliştirici kanalı için GitHub erişim anahtarı
  String token() { return ctx.getSharedPreferences("gd", 0).getString("ghToken", ""); }
  /**
   * null is stored as "", which makes the developer check return early.
   */
  void setToken(String t) {
    ctx.getSharedPreferences("gd", 0).edit().putString("ghToken", t == null ? "" : t.trim()).apply();
  }

  // denetimi arka planda çalıştırır; aynı anda yalnızca bir denetim
  void checkLater() {
    if (running) return;
    running = true;
    new Thread(() -> {
      try {
        // error and soon are reset at the start of each run so stale values from a previous check
        // are not reported.
        phase = "checking"; error = ""; soon = false; check();
        // An early return from check (no entry, nothing newer) ends as idle, while ready and
        // needsApk stay visible to the UI.
        if (!"ready".equals(phase) && !"needsApk".equals(phase)) phase = "idle";
      } catch (Throwable e) {
        // valueOf turns a null message into "null"; open throws exactly "HTTP 404", which is
        // matched here.
        String m = String.valueOf(e.getMessage());
        if (m.equals("HTTP 404")) {
          // sunucuda henüz güncelleme yok
          phase = "idle"; soon = true;
        } else { phase = "error"; error = m; }
      }
      running = false;
    }).start();
  }

  // kullanıcı sürümü sunucudaki bildirimi, geliştirici sürümü GitHub'daki son sürümü okur;
  // yeni paket indirilir, imzası doğrulanır ve açılır
  void check() throws Exception {
    // A staged but not yet applied version counts as current, so only releases newer than it are
    // downloaded.
    String cur = staged.length() > 0 ? staged : activeVersion();
    String auth = null, version = null, pack = null, sig = null;
    int nativeNeeded = 1;

    if (!dev) {
      // önbelleğe takılmaması için zaman damgası eklenir
      JSONObject u = new JSONObject(new String(get(USER_INFO + "?t=" + System.currentTimeMillis(), null, null,
        1048576), "UTF-8"));
      // A notice without update.android makes check return and the phase goes back to idle.
      JSONObject platform = u.optJSONObject("update") == null ? null
          : u.getJSONObject("update").optJSONObject("android");
      if (platform == null) return;
      version = platform.getString("version");
      pack = platform.getString("pack"); sig = platform.getString("sig");
      nativeNeeded = platform.optInt("native", 1);
    } else {
      String tok = token();
      if (tok.length() == 0) return;
      auth = "Bearer " + tok;
      JSONObject rel = new JSONObject(new String(get(DEV_API, auth,
        "application/vnd.github+json", 1048576), "UTF-8"));
      // A tag such as "v1.4.0" becomes "1.4.0".
      version = rel.getString("tag_name").replaceFirst("^v", "");
      JSONArray assets = rel.getJSONArray("assets");
      for (int i = 0; i < assets.length(); i++) {
        JSONObject a = assets.getJSONObject(i);
        // The asset's API url is used; it serves the file only with the octet-stream Accept set
        // below.
        if ("paket-android.gdpk".equals(a.getString("name"))) pack = a.getString("url");
        if ("paket-android.gdpk.sig".equals(a.getString("name"))) sig = a.getString("url");
      }
      if (pack == null || sig == null) return;
    }

    // zaten indirilmiş, uygulamayı bekleyen varsa yeniden indirme
    if (staged.length() > 0 && cmp(version, staged) <= 0) {
      phase = "ready"; target = staged; return;
    }
    // This runs before the version comparison, so a release needing a newer APK is reported even
    // though nothing is downloaded.
    if (nativeNeeded > NATIVE) { phase = "needsApk"; target = version; return; }
    if (cmp(version, cur) <= 0) return;

    target = version;
    String acc = dev ? "application/octet-stream" : null;           // ikili beklenir
    // The signature (at most 4096 bytes) is fetched before the package.
    byte[] sigBytes = get(sig, auth, acc, 4096);
    // Characters outside digits, letters, '.' and '-' are dropped from the file name; "1.5.0-rc1"
    // stays as is.
    File archive = new File(ctx.getCacheDir(), "update-" + version.replaceAll("[^0-9A-Za-z.-]", "") + ".gdpk");
    // Archives for other versions are removed, but one with this version's name is kept so
    // download can resume it.
    File[] cached = ctx.getCacheDir().listFiles();
    if (cached != null)
      for (File old : cached)
        if (old.getName().startsWith("update") && old.getName().endsWith(".gdpk") && !old.equals(archive))
          old.delete();

    // 64L << 20 is a 64 MiB cap.
    phase = "downloading"; download(pack, auth, acc, archive, 64L << 20);
    phase = "verifying";
    // A failed archive is deleted so the next run does not resume from its bytes.
    if (!verify(archive, sigBytes)) {
      archive.delete();
      throw new Exception("İmza doğrulanamadı");
    }
    String unpacked = unpack(archive);
    archive.delete();
    if (unpacked == null) throw new Exception("Paket bu uygulamaya uygun değil");
    // "current" is written only for a version newer than the APK; otherwise activeRoot would
    // ignore it anyway.
    if (cmp(unpacked, builtVersion) > 0) {
      write(new File(otaDir(), "current"), unpacked);
      staged = unpacked; phase = "ready";
    }
  }

  // paketin SHA256withRSA imzasını uygulamadaki açık anahtarla doğrular
  boolean verify(File f, byte[] sigBytes) throws Exception {
    // The PEM armour lines and whitespace are stripped, leaving base64 of an X.509
    // SubjectPublicKeyInfo.
    InputStream kin = ctx.getAssets().open("update-key.pem");
    String pem = new String(readAll(kin, 1 << 16), "UTF-8").replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
    X509EncodedKeySpec spec = new X509EncodedKeySpec(Base64.decode(pem, Base64.DEFAULT));
    PublicKey pub = KeyFactory.getInstance("RSA").generatePublic(spec);
    Signature s = Signature.getInstance("SHA256withRSA");
    s.initVerify(pub);
    InputStream in = new FileInputStream(f);
    byte[] buf = new byte[1 << 16]; int n;
    while ((n = in.read(buf)) > 0) s.update(buf, 0, n);
    in.close();
    return s.verify(sigBytes);
  }

  // GDPK1 biçimi: başlık satırı, JSON bilgi satırı, sonra her dosya için
  // "ad<TAB>uzunluk" satırı ve ardından o kadar bayt
  String unpack(File z) throws Exception {
    DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(z), 1 << 16));
    try {
      // The first line must be exactly GDPK1, otherwise null is returned and check reports an
      // unsuitable package.
      if (!"GDPK1".equals(line(in))) return null;
      JSONObject meta = new JSONObject(line(in));
      String newVersion = meta.getString("version");
      // The platform, the edition matching this channel and the native level are all checked, and
      // the version is limited to letters, digits, '.' and '-' because it becomes a directory
      // name.
      if (!"android".equals(meta.optString("platform"))
          || !(dev ? "developer" : "user").equals(meta.optString("edition"))
          || meta.optInt("native", 1) > NATIVE || !newVersion.matches("[0-9A-Za-z.-]+"))
        return null;
      // Extraction goes into <version>.tmp and is renamed only at the end, so a partial extraction
      // never sits under the name activeRoot looks for.
      File tmp = new File(otaDir(), newVersion + ".tmp");
      delete(tmp);
      int count = meta.getInt("files");
      for (int i = 0; i < count; i++) {
        // A line without a tab makes parts[1] throw, which check's caller reports as an error.
        String[] parts = line(in).split("\t");
        String name = parts[0];
        long left = Long.parseLong(parts[1]);
        // Names that are absolute or contain ".." or a backslash make the whole package rejected,
        // keeping entries under tmp.
        if (name.startsWith("/") || name.contains("..") || name.contains("\\")) return null;
        File f = new File(tmp, name);
        f.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(f);
        byte[] b = new byte[1 << 16]; int n;
        // Exactly the declared length is copied; if the stream ends early, "short" is thrown.
        for (; left > 0; left -= n) {
          n = in.read(b, 0, (int) Math.min(b.length, left));
          if (n < 0) throw new Exception("short");
          out.write(b, 0, n);
        }
        out.close();
      }
      // The same index.html requirement as activeRoot, checked before the rename.
      if (!new File(tmp, "index.html").isFile()) return null;
      File fin = new File(otaDir(), newVersion);
      delete(fin);                       // aynı sürümün eski kalıntısı rename'i tıkamasın
      // A failed rename returns null, which check turns into the unsuitable-package error.
      return tmp.renameTo(fin) ? newVersion : null;
    } finally { in.close(); }
  }

  HttpURLConnection open(String url, String auth, String accept) throws Exception { return open(url, auth, accept, 0); }
  HttpURLConnection open(String url, String auth, String accept, long from) throws Exception {
    String u = url;
    // Redirects are followed manually, with at most five hops before "too many redirects".
    for (int hop = 0; hop < 5; hop++) {
      // yönlendirmeler elle izlenir: her adımda https denetlenir, yetki başlığı
      // yalnızca api.github.com'a gönderilir
      URL req = new URL(u);
      if (!"https".equals(req.getProtocol())) throw new Exception("https only");
      HttpURLConnection con = (HttpURLConnection) req.openConnection();
      con.setInstanceFollowRedirects(false);
      con.setConnectTimeout(20000); con.setReadTimeout(60000);
      con.setRequestProperty("User-Agent", "OrtakDuaKitabi-Android");
      if (accept != null) con.setRequestProperty("Accept", accept);
      if (auth != null && "api.github.com".equals(req.getHost()))
        con.setRequestProperty("Authorization", auth);
      // The Range header asks for the bytes after those already in the partial file.
      if (from > 0) con.setRequestProperty("Range", "bytes=" + from + "-");
      int s = con.getResponseCode();
      // A relative Location is resolved against the current URL.
      if (s >= 300 && s < 400 && con.getHeaderField("Location") != null) {
        u = new URL(req, con.getHeaderField("Location")).toString();
        con.disconnect();
        continue;
      }
      // istenen aralık reddedildi: aynı adres baştan istenir
      if (s == 416 && from > 0) {
        con.disconnect();
        return open(u, auth, accept, 0);
      }
      // Any other status becomes "HTTP <code>", the text checkLater matches for 404.
      if (s != 200 && s != 206) { con.disconnect(); throw new Exception("HTTP " + s); }
      return con;
    }
    throw new Exception("too many redirects");
  }

  /**
   * The whole body is read into memory, up to cap bytes.
   */
  byte[] get(String url, String auth, String accept, int cap) throws Exception {
    HttpURLConnection con = open(url, auth, accept);
    try { return readAll(con.getInputStream(), cap); } finally { con.disconnect(); }
  }

  void download(String url, String auth, String accept, File out, long cap) throws Exception {
    // kısmi dosya varsa kalınan yerden sürdürülür
    long have = out.isFile() ? out.length() : 0;
    HttpURLConnection con = open(url, auth, accept, have);
    // 206 means the Range was honoured and bytes are appended; 200 restarts the file.
    boolean resumed = con.getResponseCode() == 206;
    if (!resumed) have = 0;           // yanıt baştan geldi: dosya baştan yazılır
    long declared = -1;
    try { declared = Long.parseLong(con.getHeaderField("Content-Length")); } catch (Exception e) {}
    // Example: 10 MB already on disk plus a Content-Length of 30 MB for the rest gives a total of
    // 40 MB. Without the header, total is 0 and completeness is not checked.
    total = declared < 0 ? 0 : declared + have;
    received = have;
    InputStream in = con.getInputStream();
    OutputStream o = new FileOutputStream(out, resumed);
    byte[] b = new byte[1 << 16]; int n;
    try {
      while ((n = in.read(b)) > 0) {
        received += n;
        // The cap also counts the resumed bytes already on disk.
        if (received > cap) throw new Exception("too big");
        o.write(b, 0, n);
      }
    } finally {
      o.close(); in.close(); con.disconnect();
    }
    // bildirilen uzunluk gelmediyse indirme yarıda kalmıştır
    if (total > 0 && received < total) throw new Exception("İndirme yarıda kaldı");
  }

  // '\n'e kadar bir satır okur (en çok 64 KB)
  static String line(DataInputStream in) throws Exception {
    // End of stream returns what was read so far, possibly "". Lines longer than 65536 bytes throw
    // "line".
    ByteArrayOutputStream o = new ByteArrayOutputStream();
    do {
      int c = in.read();
      if (c == -1 || c == '\n') return o.toString("UTF-8");
      o.write(c);
    } while (o.size() <= 65536);
    throw new Exception("line");
  }

  /**
   * Throws as soon as the collected size exceeds cap, and otherwise closes the stream after the
   * last read.
   */
  static byte[] readAll(InputStream in, int cap) throws Exception {
    ByteArrayOutputStream o = new ByteArrayOutputStream();
    byte[] b = new byte[1 << 14]; int n;
    while ((n = in.read(b)) > 0) { o.write(b, 0, n); if (o.size() > cap) throw new Exception("too big"); }
    in.close(); return o.toByteArray();
  }

  static String read(File f) throws Exception {
    return new String(readAll(new FileInputStream(f), 1 << 16), "UTF-8");
  }

  /**
   * The text is written to a sibling .tmp file and then renamed onto f, so a reader sees either
   * the old or the new file rather than a half-written one.
   */
  static void write(File f, String s) throws Exception {
    f.getParentFile().mkdirs();
    File tmp = new File(f.getPath() + ".tmp");
    OutputStream o = new FileOutputStream(tmp);
    o.write(s.getBytes("UTF-8")); o.close();
    if (!tmp.renameTo(f)) throw new Exception("rename");
  }

  /**
   * listFiles returns null for plain files, so the recursion stops at files.
   */
  static void delete(File f) {
    File[] kids = f.listFiles();
    if (kids != null) for (File k : kids) delete(k);
    f.delete();
  }

  // a>b ise 1: sayısal bölümler, ön sürümler altta
  static int cmp(String a, String b) {
    String[] pa = a.replaceFirst("^v", "").split("-", 2), pb = b.replaceFirst("^v", "").split("-", 2);
    String[] na = pa[0].split("\\."), nb = pb[0].split("\\.");
    for (int i = 0; i < 3; i++) {
      int x = num(i < na.length ? na[i] : "0"), y = num(i < nb.length ? nb[i] : "0");
      if (x != y) return x > y ? 1 : -1;
    }
    boolean ta = pa.length > 1, tb = pb.length > 1;
    if (!ta && !tb) return 0;
    if (!ta) return 1;   // sürüm ön sürümden yüksek
    if (!tb) return -1;
    // Suffixes are compared by their trailing number: rc2 against rc10 gives -1. A suffix with no
    // trailing digits, such as "beta", counts as 0.
    int x = num(pa[1].replaceAll(".*?(\\d+)$", "$1")), y = num(pb[1].replaceAll(".*?(\\d+)$", "$1"));
    return x == y ? 0 : (x > y ? 1 : -1);
  }

  /**
   * Only the leading digits count: "12abc" gives 12, while "x1" and "" give 0.
   */
  static int num(String s) { try { return Integer.parseInt(s.replaceAll("\\D.*", "")); } catch (Exception e) { return 0; } }
}
