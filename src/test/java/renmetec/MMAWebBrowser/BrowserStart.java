package renmetec.MMAWebBrowser;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: does the launcher's part under Robolectric, the Android host here. It opens the
 * browser on -Durl with the title -Dtitle, and any other extra given as -DKEY_...=value (text sizes
 * as floats, other sizes, heights and paddings as ints, the rest as strings), prints the URL the web
 * view loaded and saves the screen to target/browser.png. Its name keeps it out of the test run; the
 * README gives its command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BrowserStart {

  @Test
  public void start() throws Exception {
    Intent intent = new Intent(Intent.ACTION_MAIN)
        .putExtra(MMAWebBrowser.KEY_WEB_VIEW_URL, System.getProperty("url", "https://example.com/"))
        .putExtra(MMAWebBrowser.KEY_NAVIGATION_BAR_TITLE_TEXT, System.getProperty("title", "Example"));
    for (String key : System.getProperties().stringPropertyNames()) {
      String value = System.getProperty(key);
      if (!key.startsWith("KEY_")) {
        continue;
      }
      if (key.endsWith("_TEXT_SIZE")) {
        intent.putExtra(key, Float.parseFloat(value));
      } else if (key.endsWith("_SIZE") || key.endsWith("_HEIGHT") || key.endsWith("_PADDING")) {
        intent.putExtra(key, Integer.parseInt(value));
      } else {
        intent.putExtra(key, value);
      }
    }
    MMAWebBrowser activity = Robolectric.buildActivity(MMAWebBrowser.class, intent).setup().get();

    View decor = activity.getWindow().getDecorView();
    // The browser's root holds the custom-view frame, both bars and then the web view.
    ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    WebView webView = (WebView) root.getChildAt(3);
    System.out.println("Loaded: " + shadowOf(webView).getLastLoadedUrl());

    Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
    decor.draw(new android.graphics.Canvas(bitmap));
    try (FileOutputStream out = new FileOutputStream("target/browser.png")) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("Screen saved: target/browser.png");
  }
}
