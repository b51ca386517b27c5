/*
 * Starts the app in a WebView that shows either the bundled page or index.html inside the root
 * Updater reports, and exposes this activity to page scripts as the Guncelleme object for reading
 * update state, asking for a check and saving a token. Updater is built from the debuggable flag
 * and the installed versionName. clean runs before activeRoot so the chosen root already reflects
 * a staged update, and checkLater starts only once the page is loading.
 */
package tr.telmebex.app;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.File;

// Uygulamanın girişi: en yeni web kökünü WebView'da gösterir ve arayüzü Updater'a bağlar.
public class MainActivity extends Activity {
  Updater updater;

  @Override protected void onCreate(Bundle state) {
    super.onCreate(state);
    String version = "";
    // A failed lookup leaves the version empty instead of stopping start-up.
    try { version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName; } catch (Exception e) {}
    // hata ayıklanabilir derleme geliştirici sürümüdür
    updater = new Updater(this, (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0, version);
    updater.clean();                  // bekleyen güncelleme bu açılışta uygulanır
    WebView web = new WebView(this);
    web.getSettings().setJavaScriptEnabled(true); web.getSettings().setAllowFileAccess(true);
    web.addJavascriptInterface(this, "Guncelleme");
    File root = updater.activeRoot();
    web.loadUrl(root == null ? "file:///android_asset/www/index.html" : "file://" + new File(root, "index.html"));
    setContentView(web);
    updater.checkLater();
  }

  // arayüz köprüsü
  @JavascriptInterface public String state() { return updater.stateJson(); }
  @JavascriptInterface public void check() { updater.checkLater(); }
  @JavascriptInterface public void setToken(String t) { updater.setToken(t); }
}
