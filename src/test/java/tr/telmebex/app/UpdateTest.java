/*
 * Runs each update channel end to end against a local HTTPS UpdateServer, then checks version
 * ordering and archive unpacking directly. Each test publishes a version folder and starts the
 * server with a token, a native level and a signing key. It then starts the activity, asks for a
 * check over the JavaScript bridge and reads phase, versions and error from the state JSON.
 */
package tr.telmebex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static tr.telmebex.app.MainActivityTest.bridge;
import static tr.telmebex.app.MainActivityTest.start;

import android.content.pm.ApplicationInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import stubs.UpdateServer;

// Güncelleme kanalları, stubs/UpdateServer'a karşı uçtan uca; ardından dayandıkları kurallar
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
  @Rule public TemporaryFolder folder = new TemporaryFolder();
  UpdateServer server;

  @After public void stop() { if (server != null) server.stop(); }

  void serve(String token, int nativeNeeded, PrivateKey key) throws Exception {
    if (server != null) server.stop();
    server = new UpdateServer(folder.getRoot(), token, nativeNeeded, key).start();
  }
  void publish(String version) throws Exception { Updater.write(new File(folder.getRoot(), version + "/index.html"), "<p>" + version + "</p>"); }

  /**
   * Polls every 50 ms while the updater reports running and gives up after 600 rounds, about 30
   * seconds, without failing.
   */
  static void await(MainActivity a) throws Exception { for (int w = 0; w < 600 && a.updater.running; w++) Thread.sleep(50); }
  // köprüden denetim ister ve bitmesini bekler (açılıştaki denetim de önce beklenir)
  static JSONObject check(MainActivity a) throws Exception {
    await(a); bridge(a).check(); await(a);
    return MainActivityTest.state(a);
  }
  /**
   * A staged update reports phase ready with its version, and its index.html is already unpacked
   * under files/ota with the published text.
   */
  static void assertStaged(MainActivity a, String version) throws Exception {
    JSONObject s = check(a);
    assertEquals("ready", s.getString("phase")); assertEquals(version, s.getString("ready"));
    assertEquals("<p>" + version + "</p>", Updater.read(new File(a.getFilesDir(), "ota/" + version + "/index.html")));
  }

  @Test public void userChannelStagesUpdateAppliedAtNextStart() throws Exception {
    publish("1.1.0"); serve("", 1, UpdateServer.publisherKey());
    assertStaged(start(), "1.1.0");
    MainActivity b = start();
    assertTrue(MainActivityTest.url(b).endsWith("/ota/1.1.0/index.html"));
    assertEquals("1.1.0", MainActivityTest.state(b).getString("current"));
  }

  @Test public void nothingPublishedOrNewerShellNeeded() throws Exception {
    serve("", 1, UpdateServer.publisherKey());
    MainActivity a = start();
    JSONObject s = check(a);
    // With no version folder the server answers 404, and the check ends idle with soon set.
    assertEquals("idle", s.getString("phase")); assertTrue(s.getBoolean("soon"));
    // When the manifest asks for native level 2, the check ends in needsApk while still naming the
    // offered 1.1.0.
    publish("1.1.0"); serve("", 2, UpdateServer.publisherKey());
    s = check(a);
    assertEquals("needsApk", s.getString("phase")); assertEquals("1.1.0", s.getString("version"));
  }

  @Test public void foreignSignatureFailsAndDropsArchive() throws Exception {
    KeyPairGenerator g = KeyPairGenerator.getInstance("RSA"); g.initialize(2048);
    publish("1.1.0"); serve("", 1, g.generateKeyPair().getPrivate());
    MainActivity a = start();
    JSONObject s = check(a);
    assertEquals("error", s.getString("phase")); assertEquals("İmza doğrulanamadı", s.getString("error"));
    assertEquals(0, a.getCacheDir().list((d, n) -> n.endsWith(".gdpk")).length);
  }

  @Test public void partialDownloadResumes() throws Exception {
    publish("1.1.0"); serve("", 1, UpdateServer.publisherKey());
    byte[] p = server.pack("1.1.0", "user");
    // Leaves the first half of the exact package bytes under the name the updater downloads to, so
    // the next check must ask for the rest with an open-ended Range.
    try (FileOutputStream o = new FileOutputStream(new File(RuntimeEnvironment.getApplication().getCacheDir(), "update-1.1.0.gdpk"))) {
      o.write(Arrays.copyOf(p, p.length / 2));
    }
    assertStaged(start(), "1.1.0");
    assertEquals("bytes=" + p.length / 2 + "-", server.range);
  }

  @Test public void developerChannelNeedsSavedToken() throws Exception {
    // Setting the debuggable flag before start makes the new Updater use the developer channel.
    RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
    publish("1.2.0"); serve("gizli", 1, UpdateServer.publisherKey());
    MainActivity a = start();
    JSONObject s = check(a);           // anahtar yok: hiçbir şey sorulmaz
    assertEquals("idle", s.getString("phase")); assertEquals("", s.getString("error"));
    bridge(a).setToken("yanlis");
    s = check(a);
    assertEquals("error", s.getString("phase")); assertEquals("HTTP 401", s.getString("error"));
    // Spaces around the token do not stop it from matching the server's gizli.
    bridge(a).setToken(" gizli ");
    assertStaged(a, "1.2.0");
  }

  @Test public void versionOrder() {
    // Parts compare as numbers, and a leading v and missing parts count as nothing and zero. A
    // release outranks its pre-release, rc10 sorts above beta9, and a bare rc sorts below rc1.
    assertEquals(1, Updater.cmp("1.10.0", "1.9.9"));
    assertEquals(0, Updater.cmp("v1.2", "1.2.0"));
    assertEquals(1, Updater.cmp("1.2.0", "1.2.0-rc9"));
    assertEquals(1, Updater.cmp("1.2.0-rc10", "1.2.0-beta9"));
    assertEquals(-1, Updater.cmp("1.2.0-rc", "1.2.0-rc1"));
  }

  @Test public void unpackRefusesEscapingEntryOrForeignEdition() throws Exception {
    Updater u = new Updater(RuntimeEnvironment.getApplication(), false, "1.0.0");
    File z = folder.newFile();
    // The header declares one one-byte file named ../x, which would land outside the ota folder,
    // so unpack returns null and writes nothing.
    Updater.write(z, "GDPK1\n{\"version\":\"1.1.0\",\"platform\":\"android\",\"edition\":\"user\",\"files\":1}\n../x\t1\nA");
    assertNull(u.unpack(z));
    assertFalse(new File(u.otaDir(), "x").exists());
    // A developer edition package is refused by an updater built for the user channel.
    Updater.write(z, "GDPK1\n{\"version\":\"1.1.0\",\"platform\":\"android\",\"edition\":\"developer\",\"files\":1}\nindex.html\t1\nA");
    assertNull(u.unpack(z));
    assertFalse(new File(u.otaDir(), "1.1.0").exists());
  }
}
