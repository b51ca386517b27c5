/*
 * Checks which web root the activity loads at start-up by writing version folders and a current
 * pointer under files/ota, then starting fresh activities through Robolectric. Helpers reach the
 * WebView as the first child of the content view, and read the last loaded URL and the Guncelleme
 * bridge from its shadow.
 */
package tr.telmebex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// Uygulamanın açılışı: hangi web kökünün gösterildiği ve köprü
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  static MainActivity start() { return Robolectric.buildActivity(MainActivity.class).setup().get(); }
  static WebView web(MainActivity a) { return (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0); }
  static String url(MainActivity a) { return shadowOf(web(a)).getLastLoadedUrl(); }
  static MainActivity bridge(MainActivity a) { return (MainActivity) shadowOf(web(a)).getJavascriptInterface("Guncelleme"); }
  static JSONObject state(MainActivity a) throws Exception { return new JSONObject(bridge(a).state()); }

  /**
   * Makes ota/<version>, optionally with an index.html holding the version text, and points the
   * current file at that version.
   */
  static void root(File ota, String version, boolean index) throws Exception {
    new File(ota, version).mkdirs();
    if (index) Updater.write(new File(ota, version + "/index.html"), version);
    Updater.write(new File(ota, "current"), version);
  }

  @Test public void showsBundledRootUnlessNewerOtaRoot() throws Exception {
    MainActivity a = start();
    assertEquals("file:///android_asset/www/index.html", url(a));
    assertEquals("1.0.0", state(a).getString("current"));

    File ota = new File(a.getFilesDir(), "ota");
    // 0.9.0 is below the APK's 1.0.0, so start-up shows the bundled page and removes both the
    // folder and the pointer.
    root(ota, "0.9.0", true);        // APK'dan eski
    assertEquals("file:///android_asset/www/index.html", url(start()));
    assertFalse(new File(ota, "0.9.0").exists() || new File(ota, "current").exists());
    root(ota, "2.0.0", false);       // index.html yok
    assertEquals("file:///android_asset/www/index.html", url(start()));
    assertFalse(new File(ota, "2.0.0").exists());

    // current is written twice and ends as 2.0.0, so that root is shown and reported while the
    // 1.5.0 folder is removed.
    root(ota, "1.5.0", true); root(ota, "2.0.0", true);
    MainActivity b = start();
    assertEquals("file://" + new File(ota, "2.0.0/index.html"), url(b));
    assertEquals("2.0.0", state(b).getString("current"));
    assertTrue(new File(ota, "2.0.0").isDirectory() && !new File(ota, "1.5.0").exists());
  }
}
