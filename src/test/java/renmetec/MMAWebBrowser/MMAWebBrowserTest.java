package renmetec.MMAWebBrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowWebView;
import renmetec.MMAAdvancedWebview;

@RunWith(RobolectricTestRunner.class)
public class MMAWebBrowserTest {

  private static final int GRANTED = PackageManager.PERMISSION_GRANTED;
  private static final int DENIED = PackageManager.PERMISSION_DENIED;

  private ActivityController<MMAWebBrowser> controller;
  private MMAWebBrowser activity;
  private ViewGroup frame;
  private ViewGroup topBar;
  private ViewGroup bottomBar;
  private MMAAdvancedWebview webView;
  private ShadowWebView shadowWebView;
  private final List<String> answers = new ArrayList<>();

  /** Starts the browser as the launcher would; the root holds the frame, both bars and the web view. */
  private void start(Intent intent) {
    controller = Robolectric.buildActivity(MMAWebBrowser.class, intent).setup();
    activity = controller.get();
    ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    frame = (ViewGroup) root.getChildAt(0);
    topBar = (ViewGroup) root.getChildAt(1);
    bottomBar = (ViewGroup) root.getChildAt(2);
    webView = (MMAAdvancedWebview) root.getChildAt(3);
    shadowWebView = shadowOf(webView);
  }

  private void start() {
    start(new Intent().putExtra(MMAWebBrowser.KEY_WEB_VIEW_URL, "https://example.com/"));
  }

  private WebChromeClient chrome() {
    return shadowWebView.getWebChromeClient();
  }

  private GeolocationPermissions.Callback recorder() {
    return (origin, allow, retain) -> answers.add(origin + " " + allow + " " + retain);
  }

  private int barColor(View bar) {
    return ((ColorDrawable) bar.getBackground()).getColor();
  }

  @Test
  @Config(qualifiers = "xhdpi")
  public void opensUrlBetweenBarsWithStyleAndShortTitle() {
    start(new Intent()
        .putExtra(MMAWebBrowser.KEY_WEB_VIEW_URL, "https://example.com/a?ShowMobileView=true?ShowMobileView=true")
        .putExtra(MMAWebBrowser.KEY_NAVIGATION_BAR_COLOR, "#112233")
        .putExtra(MMAWebBrowser.KEY_NAVIGATION_BAR_HEIGHT, 40)
        .putExtra(MMAWebBrowser.KEY_BOTTOM_NAVIGATION_BAR_HEIGHT, 30)
        .putExtra(MMAWebBrowser.KEY_NAVIGATION_BAR_TITLE_TEXT, "A title of thirty characters!!"));

    assertEquals("https://example.com/a", shadowWebView.getLastLoadedUrl());
    assertEquals(0xFF112233, barColor(topBar));
    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) webView.getLayoutParams();
    float density = activity.getResources().getDisplayMetrics().density;
    assertEquals(Math.round(40 * density), params.topMargin);
    assertEquals(Math.round(30 * density), params.bottomMargin);
    assertEquals("A title of thirty ch...", ((TextView) topBar.getChildAt(1)).getText().toString());
    assertEquals(Math.round(8 * density), ((TextView) topBar.getChildAt(1)).getTextSize(), 0);
    assertEquals(Math.round(8 * density), ((TextView) bottomBar.getChildAt(0)).getTextSize(), 0);
  }

  @Test
  public void noExtrasGiveDefaultsAndABadColourEndsOnCreate() {
    start(new Intent());
    assertEquals("", shadowWebView.getLastLoadedUrl());
    assertEquals(0xFFD3D3D3, barColor(topBar));
    assertEquals(0xFFD3D3D3, barColor(bottomBar));
    assertEquals("Back", ((TextView) topBar.getChildAt(0)).getText().toString());

    Intent bad = new Intent().putExtra(MMAWebBrowser.KEY_NAVIGATION_BAR_COLOR, "not a colour");
    assertThrows(IllegalArgumentException.class, () -> Robolectric.buildActivity(MMAWebBrowser.class, bad).setup());
  }

  @Test
  public void closeButtonFinishesWithTextOrTintedImage() {
    start();
    topBar.getChildAt(0).performClick();
    assertTrue(activity.isFinishing());

    start(new Intent()
        .putExtra(MMAWebBrowser.KEY_NAVIGATION_BAR_BACK_BUTTON_IMAGE_NAME, "android:drawable/ic_delete")
        .putExtra(MMAWebBrowser.KEY_NAVIGATION_BAR_BACK_BUTTON_IMAGE_COLOR, "#FF0000"));
    View button = topBar.getChildAt(0);
    assertEquals("", ((TextView) button).getText().toString());
    assertNotNull(button.getBackground().getColorFilter());
    button.performClick();
    assertTrue(activity.isFinishing());
  }

  @Test
  public void longPressOnTitleShowsVersion() {
    start();
    topBar.getChildAt(1).performLongClick();
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("1.0", shadowOf(dialog).getMessage().toString());
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(dialog.isShowing());
  }

  @Test
  public void historyButtonsMoveOnlyWhenTheyCanAndRefreshReloads() {
    start();
    View back = bottomBar.getChildAt(0);
    View forward = bottomBar.getChildAt(1);
    back.performClick();
    forward.performClick();
    assertEquals(0, shadowWebView.getGoBackInvocations());
    assertEquals(0, shadowWebView.getGoForwardInvocations());

    shadowWebView.pushEntryToHistory("https://example.com/1");
    shadowWebView.pushEntryToHistory("https://example.com/2");
    back.performClick();
    forward.performClick();
    assertEquals(1, shadowWebView.getGoBackInvocations());
    assertEquals(1, shadowWebView.getGoForwardInvocations());

    bottomBar.getChildAt(2).performClick();
    assertEquals(1, shadowWebView.getReloadInvocations());
  }

  @Test
  public void backKeyLeavesCustomViewThenHistoryThenFinishes() {
    start();
    chrome().onShowCustomView(new View(activity), () -> { });
    shadowWebView.setCanGoBack(true);
    activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    assertEquals(View.VISIBLE, webView.getVisibility());
    assertEquals(0, shadowWebView.getGoBackInvocations());

    activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    assertEquals(1, shadowWebView.getGoBackInvocations());
    assertFalse(activity.isFinishing());

    shadowWebView.setCanGoBack(false);
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    assertTrue(activity.isFinishing());
  }

  @Test
  public void locationPromptAsksPermissionThenAllowOrDeny() {
    start();
    ShadowActivity shadowActivity = shadowOf(activity);
    chrome().onGeolocationPermissionsShowPrompt("https://a.example", recorder());
    ShadowActivity.PermissionsRequest request = shadowActivity.getLastRequestedPermission();
    assertEquals(99, request.requestCode);
    assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
    activity.onRequestPermissionsResult(99, request.requestedPermissions, new int[]{DENIED});
    assertEquals(Arrays.asList("https://a.example false false"), answers);

    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    activity.onRequestPermissionsResult(99, request.requestedPermissions, new int[]{GRANTED});
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("https://a.example true false", answers.get(1));
    LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
    assertEquals(1, shadowOf(locationManager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());

    chrome().onGeolocationPermissionsShowPrompt("https://b.example", recorder());
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("https://b.example false false", answers.get(2));

    chrome().onGeolocationPermissionsShowPrompt("https://c.example", recorder());
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(1, shadowOf(locationManager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());

    // Denied before: the page is answered once the new request is refused.
    shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
    chrome().onGeolocationPermissionsShowPrompt("https://d.example", recorder());
    activity.onRequestPermissionsResult(99, request.requestedPermissions, new int[]{DENIED});
    assertEquals("https://d.example false false", answers.get(4));

    controller.pause().stop().destroy();
    assertTrue(shadowOf(locationManager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
  }

  @Test
  public void customViewTakesWholeScreenOneAtATime() {
    start();
    View video = new View(activity);
    chrome().onShowCustomView(video, () -> answers.add("first hidden"));
    assertEquals(View.GONE, webView.getVisibility());
    assertEquals(View.GONE, topBar.getVisibility());
    assertEquals(View.GONE, bottomBar.getVisibility());
    assertEquals(View.VISIBLE, frame.getVisibility());
    assertSame(video, frame.getChildAt(0));

    chrome().onShowCustomView(new View(activity), () -> answers.add("second declined"));
    assertEquals(Arrays.asList("second declined"), answers);
    assertEquals(1, frame.getChildCount());

    chrome().onHideCustomView();
    assertEquals(View.VISIBLE, webView.getVisibility());
    assertEquals(View.VISIBLE, topBar.getVisibility());
    assertEquals(View.VISIBLE, bottomBar.getVisibility());
    assertEquals(View.GONE, frame.getVisibility());
    assertEquals(0, frame.getChildCount());
    assertEquals("first hidden", answers.get(1));

    View progress = chrome().getVideoLoadingProgressView();
    assertTrue(progress instanceof ProgressBar);
    assertSame(progress, chrome().getVideoLoadingProgressView());
  }

  @Test
  public void finishedPageHidesHeaderAndFooterAndOtherSchemesStayUnloaded() {
    start();
    shadowWebView.getWebViewClient().onPageFinished(webView, "https://example.com/");
    assertTrue(shadowWebView.getLastLoadedUrl().startsWith("javascript:"));
    assertTrue(shadowWebView.getLastLoadedUrl().contains("header-grid"));

    assertFalse(shadowWebView.getWebViewClient().shouldOverrideUrlLoading(webView, "https://example.com/next"));
    assertTrue(shadowWebView.getWebViewClient().shouldOverrideUrlLoading(webView, "mailto:a@example.com"));
  }

  private ShadowDownloadManager downloads() {
    return shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
  }

  private void pageStartsDownload(String url) {
    shadowWebView.getDownloadListener().onDownloadStart(url, "agent", "attachment; filename=\"report.pdf\"", "application/pdf", 100);
  }

  @Test
  public void downloadIsEnqueuedAndShownOnceStorageIsGranted() {
    start();
    pageStartsDownload("https://example.com/files/report.pdf?id=7&v=2");
    ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    assertEquals(1, request.requestCode);
    activity.onRequestPermissionsResult(1, request.requestedPermissions, new int[]{DENIED});
    assertEquals(0, downloads().getRequestCount());

    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    activity.onRequestPermissionsResult(1, request.requestedPermissions, new int[]{GRANTED});
    assertEquals(1, downloads().getRequestCount());
    ShadowDownloadManager.ShadowRequest enqueued = shadowOf(downloads().getRequest(0));
    assertEquals("https://example.com/files/report.pdf?id=7&v=2", enqueued.getUri().toString());
    assertTrue(enqueued.getDestination().toString().endsWith("Download/report.pdf"));
    assertTrue(shadowWebView.getLastLoadData().data.contains(
        "<iframe src='http://docs.google.com/viewer?url=https%3A%2F%2Fexample.com%2Ffiles%2Freport.pdf%3Fid%3D7%26v%3D2&amp;embedded=true'"));
  }

  @Test
  public void dataUrlDownloadIsNotEnqueued() {
    start();
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    pageStartsDownload("data:text/plain;base64,SGk=");
    assertEquals(0, downloads().getRequestCount());
    assertNull(shadowWebView.getLastLoadData());
  }

  @Test
  public void fileChooserResultReachesThePage() {
    start();
    List<Uri[]> chosen = new ArrayList<>();
    WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
      @Override public int getMode() { return MODE_OPEN; }
      @Override public String[] getAcceptTypes() { return new String[]{"*/*"}; }
      @Override public boolean isCaptureEnabled() { return false; }
      @Override public CharSequence getTitle() { return null; }
      @Override public String getFilenameHint() { return null; }
      @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
    };

    assertTrue(chrome().onShowFileChooser(webView, chosen::add, params));
    Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_GET_CONTENT, started.getAction());
    Uri file = Uri.parse("content://files/1");
    shadowOf(activity).receiveResult(started, Activity.RESULT_OK, new Intent().setData(file));
    assertEquals(file, chosen.get(0)[0]);

    chrome().onShowFileChooser(webView, chosen::add, params);
    started = shadowOf(activity).getNextStartedActivityForResult().intent;
    shadowOf(activity).receiveResult(started, Activity.RESULT_CANCELED, null);
    assertNull(chosen.get(1));
  }

  @Test
  public void backPressedGoesBackInHistoryElseFinishesAndDestroyDestroysWebView() {
    start();
    shadowWebView.setCanGoBack(true);
    activity.onBackPressed();
    assertEquals(1, shadowWebView.getGoBackInvocations());
    assertFalse(activity.isFinishing());

    shadowWebView.setCanGoBack(false);
    activity.onBackPressed();
    assertTrue(activity.isFinishing());

    controller.pause().stop().destroy();
    assertTrue(shadowWebView.wasDestroyCalled());
  }
}
