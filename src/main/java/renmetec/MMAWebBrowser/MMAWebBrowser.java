/*
 * An activity that shows one web address, taken from its launching intent, in a web view placed
 * between a top bar (a button that closes the activity, plus a title) and a bottom bar (history
 * back, forward and reload buttons). initialize turns every intent extra into a pixel size or ARGB
 * color first, and the build methods then add views to one root RelativeLayout in a fixed order.
 * Web callbacks drive three flows: downloads wait on the storage permission, geolocation waits on
 * the location permission and then an in-app dialog, and full-screen video swaps a FrameLayout in
 * for the web view and both bars. The pending download (url, suggestedFilename) and the pending
 * geolocation origin and callback are kept in fields so onRequestPermissionsResult can finish what
 * a permission request interrupted.
 */
package renmetec.MMAWebBrowser;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.transition.Slide;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.appswiz.whatupyappdfjehf.R;

import renmetec.MMAAdvancedWebview;

public class MMAWebBrowser extends Activity implements MMAAdvancedWebview.Listener {

  /**
   * Intent extra keys, each read once by initialize. Colors go in as strings for Color.parseColor,
   * heights, paddings and button sizes as ints in dp, and text sizes as floats in dp. A value of
   * another type falls back to the default, because Bundle getters return the default on a type
   * mismatch.
   */
  public static String KEY_NAVIGATION_BAR_COLOR = "KEY_NAVIGATION_BAR_COLOR";
  public static String KEY_NAVIGATION_BAR_HEIGHT = "KEY_NAVIGATION_BAR_HEIGHT";
  public static String KEY_NAVIGATION_BAR_BACK_BUTTON_LEFT_PADDING = "KEY_NAVIGATION_BAR_BACK_BUTTON_LEFT_PADDING";
  public static String KEY_NAVIGATION_BAR_BACK_BUTTON_IMAGE_NAME = "KEY_NAVIGATION_BAR_BACK_BUTTON_IMAGE_NAME";
  public static String KEY_NAVIGATION_BAR_BACK_BUTTON_IMAGE_COLOR = "KEY_NAVIGATION_BAR_BACK_BUTTON_IMAGE_COLOR";
  public static String KEY_NAVIGATION_BAR_BACK_BUTTON_SIZE = "KEY_NAVIGATION_BAR_BACK_BUTTON_SIZE";
  public static String KEY_NAVIGATION_BAR_BACK_BUTTON_TEXT = "KEY_NAVIGATION_BAR_BACK_BUTTON_TEXT";
  public static String KEY_NAVIGATION_BAR_BACK_BUTTON_TEXT_COLOR = "KEY_NAVIGATION_BAR_BACK_BUTTON_TEXT_COLOR";
  public static String KEY_NAVIGATION_BAR_BACK_BUTTON_TEXT_SIZE = "KEY_NAVIGATION_BAR_BACK_BUTTON_TEXT_SIZE";
  public static String KEY_NAVIGATION_BAR_TITLE_TEXT = "KEY_NAVIGATION_BAR_TITLE_TEXT";
  public static String KEY_NAVIGATION_BAR_TITLE_TEXT_COLOR = "KEY_NAVIGATION_BAR_TITLE_TEXT_COLOR";
  public static String KEY_NAVIGATION_BAR_TITLE_TEXT_SIZE = "KEY_NAVIGATION_BAR_TITLE_TEXT_SIZE";
  public static String KEY_BOTTOM_NAVIGATION_BAR_COLOR = "KEY_BOTTOM_NAVIGATION_BAR_COLOR";
  public static String KEY_BOTTOM_NAVIGATION_BAR_HEIGHT = "KEY_BOTTOM_NAVIGATION_BAR_HEIGHT";
  public static String KEY_WEB_VIEW_BACK_BUTTON_LEFT_PADDING = "KEY_WEB_VIEW_BACK_BUTTON_LEFT_PADDING";
  public static String KEY_WEB_VIEW_BACK_BUTTON_IMAGE_NAME = "KEY_WEB_VIEW_BACK_BUTTON_IMAGE_NAME";
  public static String KEY_WEB_VIEW_BACK_BUTTON_IMAGE_COLOR = "KEY_WEB_VIEW_BACK_BUTTON_IMAGE_COLOR";
  public static String KEY_WEB_VIEW_BACK_BUTTON_SIZE = "KEY_WEB_VIEW_BACK_BUTTON_SIZE";
  public static String KEY_WEB_VIEW_BACK_BUTTON_TEXT = "KEY_WEB_VIEW_BACK_BUTTON_TEXT";
  public static String KEY_WEB_VIEW_BACK_BUTTON_TEXT_COLOR = "KEY_WEB_VIEW_BACK_BUTTON_TEXT_COLOR";
  public static String KEY_WEB_VIEW_BACK_BUTTON_TEXT_SIZE = "KEY_WEB_VIEW_BACK_BUTTON_TEXT_SIZE";
  public static String KEY_WEB_VIEW_FORWARD_BUTTON_LEFT_PADDING = "KEY_WEB_VIEW_FORWARD_BUTTON_LEFT_PADDING";
  public static String KEY_WEB_VIEW_FORWARD_BUTTON_IMAGE_NAME = "KEY_WEB_VIEW_FORWARD_BUTTON_IMAGE_NAME";
  public static String KEY_WEB_VIEW_FORWARD_BUTTON_IMAGE_COLOR = "KEY_WEB_VIEW_FORWARD_BUTTON_IMAGE_COLOR";
  public static String KEY_WEB_VIEW_FORWARD_BUTTON_SIZE = "KEY_WEB_VIEW_FORWARD_BUTTON_SIZE";
  public static String KEY_WEB_VIEW_FORWARD_BUTTON_TEXT = "KEY_WEB_VIEW_FORWARD_BUTTON_TEXT";
  public static String KEY_WEB_VIEW_FORWARD_BUTTON_TEXT_COLOR = "KEY_WEB_VIEW_FORWARD_BUTTON_TEXT_COLOR";
  public static String KEY_WEB_VIEW_FORWARD_BUTTON_TEXT_SIZE = "KEY_WEB_VIEW_FORWARD_BUTTON_TEXT_SIZE";
  /**
   * The key's string value ends in LEFT_PADDING, so a sender must put the value under that exact
   * string (using this constant does so), yet the value sets the refresh button's right margin.
   */
  public static String KEY_WEB_VIEW_REFRESH_BUTTON_RIGHT_PADDING = "KEY_WEB_VIEW_REFRESH_BUTTON_LEFT_PADDING";
  public static String KEY_WEB_VIEW_REFRESH_BUTTON_IMAGE_NAME = "KEY_WEB_VIEW_REFRESH_BUTTON_IMAGE_NAME";
  public static String KEY_WEB_VIEW_REFRESH_BUTTON_IMAGE_COLOR = "KEY_WEB_VIEW_REFRESH_BUTTON_IMAGE_COLOR";
  public static String KEY_WEB_VIEW_REFRESH_BUTTON_SIZE = "KEY_WEB_VIEW_REFRESH_BUTTON_SIZE";
  public static String KEY_WEB_VIEW_REFRESH_BUTTON_TEXT = "KEY_WEB_VIEW_REFRESH_BUTTON_TEXT";
  public static String KEY_WEB_VIEW_REFRESH_BUTTON_TEXT_COLOR = "KEY_WEB_VIEW_REFRESH_BUTTON_TEXT_COLOR";
  public static String KEY_WEB_VIEW_REFRESH_BUTTON_TEXT_SIZE = "KEY_WEB_VIEW_REFRESH_BUTTON_TEXT_SIZE";
  public static String KEY_WEB_VIEW_URL = "KEY_WEB_VIEW_URL";

  /**
   * Root content view; every bar, the web view and the full-screen frame are its children.
   */
  private RelativeLayout view;
  private RelativeLayout navigationBarView;
  private RelativeLayout bottomNavigationBarView;
  private MMAAdvancedWebview webView;
  /**
   * initialize fills these before any build method runs. Sizes and paddings hold pixels already
   * converted from dp, and colors hold ARGB ints.
   */
  private int navigationBarColor;
  private int navigationBarHeight;
  private String navigationBarBackButtonText;
  private String navigationBarBackButtonImageName;
  private int navigationBarBackButtonImageColor;
  private int navigationBarBackButtonLeftPadding;
  private int navigationBarBackButtonSize;
  private int navigationBarBackButtonTextColor;
  private int navigationBarBackButtonTextSize;
  private String navigationBarTitleText;
  private int navigationBarTitleTextColor;
  private int navigationBarTitleTextSize;
  private int bottomNavigationBarColor;
  private int bottomNavigationBarHeight;
  private String webViewBackButtonText;
  private String webViewBackButtonImageName;
  private int webViewBackButtonImageColor;
  private int webViewBackButtonLeftPadding;
  private int webViewBackButtonSize;
  private int webViewBackButtonTextColor;
  private int webViewBackButtonTextSize;
  private String webViewForwardButtonText;
  private String webViewForwardButtonImageName;
  private int webViewForwardButtonImageColor;
  private int webViewForwardButtonLeftPadding;
  private int webViewForwardButtonSize;
  private int webViewForwardButtonTextColor;
  private int webViewForwardButtonTextSize;
  private String webViewRefreshButtonText;
  private String webViewRefreshButtonImageName;
  private int webViewRefreshButtonImageColor;
  private int webViewRefreshButtonRightPadding;
  private int webViewRefreshButtonSize;
  private int webViewRefreshButtonTextColor;
  private int webViewRefreshButtonTextSize;
  private String webViewURL;

  /**
   * The most recent download request, kept so handleDownload can run later from
   * onRequestPermissionsResult. A second request made before the permission answer overwrites the
   * first.
   */
  private String url;
  private String suggestedFilename;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Slide and content transitions exist only from API 21. The window feature has to be requested
    // before any content is set, so this block comes before setContentView in buildView.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      this.getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);

      Slide slide = new Slide();
      slide.setSlideEdge(Gravity.END);
      slide.setDuration(400);
      slide.setInterpolator(new AccelerateDecelerateInterpolator());
      getWindow().setExitTransition(slide);
      getWindow().setEnterTransition(slide);
    }

    super.onCreate(savedInstanceState);
    initialize();
    // requestWindowFeature throws if content was already added, so it must stay before buildView,
    // which calls setContentView.
    this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    // buildView must run first because every later method adds to view. The two bars must exist
    // before their buttons and title are attached. buildWebView runs last and reads the bar
    // heights for its margins.
    buildView();
    // Added before the bars and the web view, so in the RelativeLayout it draws beneath them. When
    // a custom view is shown, those siblings are set to GONE so the frame is visible.
    buildFrameLayoutView();
    buildNavigationBarView();
    buildNavigationBarBackButton();
    buildNavigationBarTitle();
    buildBottomNavigationBarView();
    buildWebViewBackButton();
    buildWebViewForwardButton();
    buildWebViewRefreshButton();
    buildWebView();
  }

  private void initialize() {
    Bundle extras = getIntent().getExtras();
    // Color.parseColor throws IllegalArgumentException for a string it does not recognize, so a
    // bad color extra stops onCreate here.
    navigationBarColor = Color.parseColor(extras != null ? extras.getString(KEY_NAVIGATION_BAR_COLOR, "#D3D3D3") : "#D3D3D3");
    // dpToPx runs at read time. With the default 50 dp and a density of 2.0, navigationBarHeight
    // becomes 100 px.
    navigationBarHeight = dpToPx(extras != null ? extras.getInt(KEY_NAVIGATION_BAR_HEIGHT, 50) : 50);
    navigationBarBackButtonLeftPadding = dpToPx(extras != null ? extras.getInt(KEY_NAVIGATION_BAR_BACK_BUTTON_LEFT_PADDING, 16) : 16);
    navigationBarBackButtonImageName = extras != null ? extras.getString(KEY_NAVIGATION_BAR_BACK_BUTTON_IMAGE_NAME, "") : "";
    // An empty or absent color string leaves the field at Java's default 0, which as an ARGB color
    // is fully transparent.
    String navigationBarBackButtonImageColor = extras != null ? extras.getString(KEY_NAVIGATION_BAR_BACK_BUTTON_IMAGE_COLOR, "") : "";
    if (!navigationBarBackButtonImageColor.equals("")) {
      this.navigationBarBackButtonImageColor = Color.parseColor(navigationBarBackButtonImageColor);
    }
    navigationBarBackButtonSize = dpToPx(extras != null ? extras.getInt(KEY_NAVIGATION_BAR_BACK_BUTTON_SIZE, 30) : 30);
    navigationBarBackButtonText = extras != null ? extras.getString(KEY_NAVIGATION_BAR_BACK_BUTTON_TEXT, "Back") : "Back";
    String navigationBarBackButtonTextColor = extras != null ? extras.getString(KEY_NAVIGATION_BAR_BACK_BUTTON_TEXT_COLOR, "") : "";
    if (!navigationBarBackButtonTextColor.equals("")) {
      this.navigationBarBackButtonTextColor = Color.parseColor(navigationBarBackButtonTextColor);
    }

    // Text sizes are floats in dp, converted and rounded to whole pixels. The default 8 at a
    // density of 2.75 gives 22 px, later applied with COMPLEX_UNIT_PX.
    navigationBarBackButtonTextSize = dpToPx(extras != null ? extras.getFloat(KEY_NAVIGATION_BAR_BACK_BUTTON_TEXT_SIZE, 8) : 8);
    navigationBarTitleText = extras != null ? extras.getString(KEY_NAVIGATION_BAR_TITLE_TEXT, "") : "";
    String navigationBarTitleTextColor = extras != null ? extras.getString(KEY_NAVIGATION_BAR_TITLE_TEXT_COLOR, "") : "";
    if (!navigationBarTitleTextColor.equals("")) {
      this.navigationBarTitleTextColor = Color.parseColor(navigationBarTitleTextColor);
    }

    navigationBarTitleTextSize = dpToPx(extras != null ? extras.getFloat(KEY_NAVIGATION_BAR_TITLE_TEXT_SIZE, 8) : 8);
    // The default is light gray. An extra that is explicitly "" skips the parse and leaves the bar
    // color at 0, which is transparent.
    String bottomNavigationBarColor = extras != null ? extras.getString(KEY_BOTTOM_NAVIGATION_BAR_COLOR, "#D3D3D3") : "#D3D3D3";
    if (!bottomNavigationBarColor.equals("")) {
      this.bottomNavigationBarColor = Color.parseColor(bottomNavigationBarColor);
    }

    bottomNavigationBarHeight = dpToPx(extras != null ? extras.getInt(KEY_BOTTOM_NAVIGATION_BAR_HEIGHT, 50) : 50);
    webViewBackButtonLeftPadding = dpToPx(extras != null ? extras.getInt(KEY_WEB_VIEW_BACK_BUTTON_LEFT_PADDING, 16) : 16);
    webViewBackButtonImageName = extras != null ? extras.getString(KEY_WEB_VIEW_BACK_BUTTON_IMAGE_NAME, "") : "";
    String webViewBackButtonImageColor = extras != null ? extras.getString(KEY_WEB_VIEW_BACK_BUTTON_IMAGE_COLOR, "") : "";
    if (!webViewBackButtonImageColor.equals("")) {
      this.webViewBackButtonImageColor = Color.parseColor(webViewBackButtonImageColor);
    }
    webViewBackButtonSize = dpToPx(extras != null ? extras.getInt(KEY_WEB_VIEW_BACK_BUTTON_SIZE, 30) : 30);
    webViewBackButtonText = extras != null ? extras.getString(KEY_WEB_VIEW_BACK_BUTTON_TEXT, "Back") : "Back";
    String webViewBackButtonTextColor = extras != null ? extras.getString(KEY_WEB_VIEW_BACK_BUTTON_TEXT_COLOR, "") : "";
    if (!webViewBackButtonTextColor.equals("")) {
      this.webViewBackButtonTextColor = Color.parseColor(webViewBackButtonTextColor);
    }
    webViewBackButtonTextSize = dpToPx(extras != null ? extras.getFloat(KEY_WEB_VIEW_BACK_BUTTON_TEXT_SIZE, 8) : 8);
    webViewForwardButtonLeftPadding = dpToPx(extras != null ? extras.getInt(KEY_WEB_VIEW_FORWARD_BUTTON_LEFT_PADDING, 16) : 16);
    webViewForwardButtonImageName = extras != null ? extras.getString(KEY_WEB_VIEW_FORWARD_BUTTON_IMAGE_NAME, "") : "";
    String webViewForwardButtonImageColor = extras != null ? extras.getString(KEY_WEB_VIEW_FORWARD_BUTTON_IMAGE_COLOR, "") : "";
    if (!webViewForwardButtonImageColor.equals("")) {
      this.webViewForwardButtonImageColor = Color.parseColor(webViewForwardButtonImageColor);
    }
    webViewForwardButtonSize = dpToPx(extras != null ? extras.getInt(KEY_WEB_VIEW_FORWARD_BUTTON_SIZE, 30) : 30);
    webViewForwardButtonText = extras != null ? extras.getString(KEY_WEB_VIEW_FORWARD_BUTTON_TEXT, "Forward") : "Forward";
    String webViewForwardButtonTextColor = extras != null ? extras.getString(KEY_WEB_VIEW_FORWARD_BUTTON_TEXT_COLOR, "") : "";
    if (!webViewForwardButtonTextColor.equals("")) {
      this.webViewForwardButtonTextColor = Color.parseColor(webViewForwardButtonTextColor);
    }
    webViewForwardButtonTextSize = dpToPx(extras != null ? extras.getFloat(KEY_WEB_VIEW_FORWARD_BUTTON_TEXT_SIZE, 8) : 8);
    webViewRefreshButtonRightPadding = dpToPx(extras != null ? extras.getInt(KEY_WEB_VIEW_REFRESH_BUTTON_RIGHT_PADDING, 16) : 16);
    webViewRefreshButtonImageName = extras != null ? extras.getString(KEY_WEB_VIEW_REFRESH_BUTTON_IMAGE_NAME, "") : "";
    String webViewRefreshButtonImageColor = extras != null ? extras.getString(KEY_WEB_VIEW_REFRESH_BUTTON_IMAGE_COLOR, "") : "";
    if (!webViewRefreshButtonImageColor.equals("")) {
      this.webViewRefreshButtonImageColor = Color.parseColor(webViewRefreshButtonImageColor);
    }
    webViewRefreshButtonSize = dpToPx(extras != null ? extras.getInt(KEY_WEB_VIEW_REFRESH_BUTTON_SIZE, 30) : 30);
    webViewRefreshButtonText = extras != null ? extras.getString(KEY_WEB_VIEW_REFRESH_BUTTON_TEXT, "Refresh") : "Refresh";
    String webViewRefreshButtonTextColor = extras != null ? extras.getString(KEY_WEB_VIEW_REFRESH_BUTTON_TEXT_COLOR, "") : "";
    if (!webViewRefreshButtonTextColor.equals("")) {
      this.webViewRefreshButtonTextColor = Color.parseColor(webViewRefreshButtonTextColor);
    }
    webViewRefreshButtonTextSize = dpToPx(extras != null ? extras.getFloat(KEY_WEB_VIEW_REFRESH_BUTTON_TEXT_SIZE, 8) : 8);
    // Removes every occurrence of the query text "?ShowMobileView=true", so
    // "page?ShowMobileView=true" loads as "page". Without extras, or without this key, the URL is
    // "".
    webViewURL = extras != null ? extras.getString(KEY_WEB_VIEW_URL, "").replace("?ShowMobileView=true","") : "";
  }

  private void buildView() {
    view = new RelativeLayout(this);
    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.MATCH_PARENT);

    this.setContentView(view, layoutParams);
  }

  /**
   * No position rule is set, so the bar sits at the parent's top edge. Its fixed height is also
   * the web view's top margin.
   */
  private void buildNavigationBarView() {
    navigationBarView = new RelativeLayout(this);
    navigationBarView.setId(View.generateViewId());
    navigationBarView.setBackgroundColor(navigationBarColor);
    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            navigationBarHeight);
    navigationBarView.setLayoutParams(layoutParams);
    view.addView(navigationBarView);
  }

  /**
   * The top-bar button closes the whole activity; it does not navigate page history.
   */
  private void buildNavigationBarBackButton() {
    Button button = new Button(this);
    button.setBackgroundColor(Color.TRANSPARENT);
    button.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        onNavigationBarBackButtonTapped();
      }
    });

    // A non-empty image name switches the button from text to a tinted drawable. The name has to
    // match a drawable resource in the app's own package, because getIdentifier returns 0 when
    // none matches.
    if (!navigationBarBackButtonImageName.equals("")) {
      String PACKAGE_NAME = getApplication().getPackageName();
      int imageId = getApplication().getResources().getIdentifier(navigationBarBackButtonImageName, "drawable", PACKAGE_NAME);
      // mutate gives this button its own drawable state, so the color filter does not tint other
      // users of the same resource.
      Drawable background = getResources().getDrawable(imageId).mutate();
      // SRC_ATOP paints the color over the image's opaque pixels only, keeping its shape. With no
      // color extra the color is 0, which is transparent.
      background.setColorFilter(navigationBarBackButtonImageColor, PorterDuff.Mode.SRC_ATOP);
      button.setBackground(background);
    }
    else {
      // Text mode is used when no image name is given: the label, its color and the pixel text
      // size come from the extras.
      button.setText(navigationBarBackButtonText);
      button.setTextColor(navigationBarBackButtonTextColor);
      button.setTextSize(TypedValue.COMPLEX_UNIT_PX, navigationBarBackButtonTextSize);
    }

    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT);
    layoutParams.leftMargin = navigationBarBackButtonLeftPadding;
    // Only an image button gets a fixed square size. A text button wraps its label.
    if (!navigationBarBackButtonImageName.equals("")) {
      layoutParams.width = navigationBarBackButtonSize;
      layoutParams.height = navigationBarBackButtonSize;
    }
    // The button is centered vertically in the bar, inset from the left edge by the configured
    // padding.
    layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
    button.setLayoutParams(layoutParams);
    navigationBarView.addView(button);
  }

  private void buildNavigationBarTitle() {
    TextView textView = new TextView(this);
    int titleLengthThreshold = 25;
    // Titles longer than 25 characters keep their first 20 and get "..." appended. A 30-character
    // title therefore shows as 23 characters, and a 25-character title is left whole.
    if (navigationBarTitleText.length() > titleLengthThreshold) {
      navigationBarTitleText = navigationBarTitleText.substring(0, titleLengthThreshold - 5) + "...";
    }

    textView.setText(navigationBarTitleText);
    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, navigationBarTitleTextSize);
    textView.setTypeface(Typeface.SANS_SERIF);
    textView.setTextColor(navigationBarTitleTextColor);
    // A long press on the title shows the app's versionName in a dialog that only the OK button
    // dismisses.
    textView.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View view) {
        try {
          String versionName = MMAWebBrowser.this.getPackageManager().getPackageInfo(MMAWebBrowser.this.getPackageName(), 0).versionName;
          AlertDialog.Builder builder = new AlertDialog.Builder(MMAWebBrowser.this);
          builder.setMessage(versionName);
          builder.setCancelable(false);
          builder.setPositiveButton("OK",
                  new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                      dialog.cancel();
                    }
                  });

          builder.create().show();

        } catch (PackageManager.NameNotFoundException e) {
          e.printStackTrace();
        }
        // Returning false reports the long click as not consumed.
        return false;
      }
    });

    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT);
    // Centered in the bar both ways, independent of the back button's margin.
    layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
    textView.setLayoutParams(layoutParams);
    navigationBarView.addView(textView);
  }

  private void buildBottomNavigationBarView() {
    bottomNavigationBarView = new RelativeLayout(this);
    bottomNavigationBarView.setId(View.generateViewId());
    bottomNavigationBarView.setBackgroundColor(bottomNavigationBarColor);
    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            bottomNavigationBarHeight);
    // Pinned to the root's bottom edge. Its height is also the web view's bottom margin.
    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    bottomNavigationBarView.setLayoutParams(layoutParams);
    view.addView(bottomNavigationBarView);
  }

  /**
   * Built like the top back button, but it moves the web view back in its history instead of
   * closing the activity.
   */
  private void buildWebViewBackButton() {
    Button button = new Button(this);
    button.setBackgroundColor(Color.TRANSPARENT);
    button.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        onWebViewBackButtonTapped();
      }
    });

    if (!webViewBackButtonImageName.equals("")) {
      String PACKAGE_NAME = getApplication().getPackageName();
      int imageId = getApplication().getResources().getIdentifier(webViewBackButtonImageName, "drawable", PACKAGE_NAME);
      Drawable background = getResources().getDrawable(imageId).mutate();
      background.setColorFilter(webViewBackButtonImageColor, PorterDuff.Mode.SRC_ATOP);
      button.setBackground(background);
    }
    else {
      button.setText(webViewBackButtonText);
      button.setTextColor(webViewBackButtonTextColor);
      button.setTextSize(TypedValue.COMPLEX_UNIT_PX, webViewBackButtonTextSize);
    }

    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT);
    layoutParams.leftMargin = webViewBackButtonLeftPadding;
    if (!webViewBackButtonImageName.equals("")) {
      layoutParams.width = webViewBackButtonSize;
      layoutParams.height = webViewBackButtonSize;
    }
    layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
    button.setLayoutParams(layoutParams);
    bottomNavigationBarView.addView(button);
  }

  private void buildWebViewForwardButton() {
    Button button = new Button(this);
    button.setBackgroundColor(Color.TRANSPARENT);
    button.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        onWebViewForwardButtonTapped();
      }
    });

    if (!webViewForwardButtonImageName.equals("")) {
      String PACKAGE_NAME = getApplication().getPackageName();
      int imageId = getApplication().getResources().getIdentifier(webViewForwardButtonImageName, "drawable", PACKAGE_NAME);
      Drawable background = getResources().getDrawable(imageId).mutate();
      background.setColorFilter(webViewForwardButtonImageColor, PorterDuff.Mode.SRC_ATOP);
      button.setBackground(background);
    }
    else {
      button.setText(webViewForwardButtonText);
      button.setTextColor(webViewForwardButtonTextColor);
      button.setTextSize(TypedValue.COMPLEX_UNIT_PX, webViewForwardButtonTextSize);
    }

    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT);
    // The forward button has no rule tying it to the back button, so its left margin adds up the
    // back button's padding and size plus its own padding. With the defaults 16 + 30 + 16 dp at a
    // density of 2.0, that is 32 + 60 + 32 = 124 px. The back button's size field is used even
    // when that button shows text.
    layoutParams.leftMargin = webViewBackButtonLeftPadding + webViewBackButtonSize + webViewForwardButtonLeftPadding;
    if (!webViewForwardButtonImageName.equals("")) {
      layoutParams.width = webViewForwardButtonSize;
      layoutParams.height = webViewForwardButtonSize;
    }
    layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
    button.setLayoutParams(layoutParams);
    bottomNavigationBarView.addView(button);
  }

  private void buildWebViewRefreshButton() {
    Button button = new Button(this);
    button.setBackgroundColor(Color.TRANSPARENT);
    button.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        onWebViewRefreshButtonTapped();
      }
    });

    if (!webViewRefreshButtonImageName.equals("")) {
      String PACKAGE_NAME = getApplication().getPackageName();
      int imageId = getApplication().getResources().getIdentifier(webViewRefreshButtonImageName, "drawable", PACKAGE_NAME);
      Drawable background = getResources().getDrawable(imageId).mutate();
      background.setColorFilter(webViewRefreshButtonImageColor, PorterDuff.Mode.SRC_ATOP);
      button.setBackground(background);
    }
    else {
      button.setText(webViewRefreshButtonText);
      button.setTextColor(webViewRefreshButtonTextColor);
      button.setTextSize(TypedValue.COMPLEX_UNIT_PX, webViewRefreshButtonTextSize);
    }

    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT);
    // A right margin together with ALIGN_PARENT_RIGHT keeps the refresh button at the bar's right
    // edge, whatever its width.
    layoutParams.rightMargin = webViewRefreshButtonRightPadding;
    if (!webViewRefreshButtonImageName.equals("")) {
      layoutParams.width = webViewRefreshButtonSize;
      layoutParams.height = webViewRefreshButtonSize;
    }
    layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    button.setLayoutParams(layoutParams);
    bottomNavigationBarView.addView(button);
  }

  private void buildWebView() {
    webView = new MMAAdvancedWebview(this);
    webView.setId(View.generateViewId());
    webView.setListener(this, this);
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setLoadWithOverviewMode(true);
    webView.getSettings().setUseWideViewPort(true);
    webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    webView.getSettings().setGeolocationEnabled(true);
    // Geolocation needs a database path. The app's private files directory is used.
    webView.getSettings().setGeolocationDatabasePath( getFilesDir().getPath() );
    webView.getSettings().setAppCacheEnabled(true);
    webView.getSettings().setDatabaseEnabled(true);
    webView.getSettings().setDomStorageEnabled(true);
    // The client is also kept in mWebChromeClient so hideCustomView can call it when the back key
    // is pressed.
    mWebChromeClient = new CustomWebChromeClient();
    webView.setWebChromeClient(mWebChromeClient);
    // Loads the URL prepared by initialize. An empty string is passed through as is.
    webView.loadUrl(webViewURL);
    webView.setBackgroundColor(Color.WHITE);
    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.MATCH_PARENT);
    // The web view is MATCH_PARENT and fills the space between the bars through margins equal to
    // the two bar heights, not through layout rules tied to the bars.
    layoutParams.topMargin = navigationBarHeight;
    layoutParams.bottomMargin = bottomNavigationBarHeight;
    webView.setLayoutParams(layoutParams);
    view.addView(webView);
  }

  private void handleDownload() {
    // Reads the url and suggestedFilename fields, not parameters, so the same call works right
    // after the request and from the permission result.
    if (MMAAdvancedWebview.handleDownload(this, url, suggestedFilename)) {
      // Runs only when MMAAdvancedWebview.handleDownload returns true, and then shows the file
      // through the viewer in an iframe. The download URL is encoded as the viewer's url parameter,
      // and htmlEncode escapes the whole viewer URL for the single-quoted src attribute.
      String newUrl = "http://docs.google.com/viewer?url=" + Uri.encode(url) + "&embedded=true";
      String newData = "<iframe src='"+ TextUtils.htmlEncode(newUrl) + "' width='100%' height='100%'  style='border: none;'></iframe>";
      webView.getSettings().setAllowFileAccess(true);
      webView.getSettings().setPluginState(WebSettings.PluginState.ON);
      // loadData replaces the current page with the iframe markup. The page that started the
      // download leaves the view but stays in back history.
      webView.loadData(newData, "text/html", "UTF-8");
    }
  }

  private void onNavigationBarBackButtonTapped() {
    this.finish();
  }

  private void onWebViewBackButtonTapped() {
    // The check makes a tap at the first history entry do nothing.
    if (webView.canGoBack()) {
      webView.goBack();
    }

  }

  private void onWebViewForwardButtonTapped() {
    // The check makes a tap at the newest history entry do nothing.
    if (webView.canGoForward()) {
      webView.goForward();
    }
  }

  private void onWebViewRefreshButtonTapped() {
    webView.reload();
  }

  /**
   * Multiplies by the screen density and rounds to the nearest pixel. 30 dp at 1.5 gives 45 px,
   * and 8 dp at 1.75 gives 14 px.
   */
  private int dpToPx(float dp) {
    DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
    return Math.round(dp * displayMetrics.density);
  }

  @Override
  public void onPageStarted(String url, Bitmap favicon) {

  }

  @Override
  public void onPageFinished(String url) {
    // Hide the page's header and footer
    webView.loadUrl("javascript:(function() { var head = document.getElementsByClassName('header-grid')[0].style.display='none'; var foot = document.getElementsByClassName('footer-section')[0].style.display='none'; })()");
  }

  @Override
  public void onPageError(int errorCode, String description, String failingUrl) {

  }

  @Override
  public void onDownloadRequested(String url, String suggestedFilename, String mimeType, long contentLength, String contentDisposition, String userAgent) {

    // The request is saved before the permission check because, when permission is missing,
    // checkPermission only starts a request and the download resumes from
    // onRequestPermissionsResult.
    this.url = url;
    this.suggestedFilename = suggestedFilename;
    if (checkPermission()) {
      handleDownload();
    }

  }

  @Override
  public void onExternalPageRequest(String url) {

  }

  /**
   * 99 keeps location results apart from the storage request, which uses code 1. The origin and
   * callback below hold the page's pending geolocation question until the permission answer
   * arrives.
   */
  private final int MY_PERMISSIONS_REQUEST_LOCATION = 99;
  private GeolocationPermissions.Callback mGeoLocationCallback;
  private String mGeoLocationRequestOrigin;

  /**
   * A WebChromeClient that routes a page's geolocation request through the runtime permission and
   * an in-app dialog, and swaps the normal screen for the root FrameLayout while a page shows
   * full-screen content. It stores its state in the activity's mCustomView and customViewCallback.
   */
  class CustomWebChromeClient extends WebChromeClient{
    private Bitmap mDefaultVideoPoster;
    private View mVideoProgressView;

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
      // Below API 23, or when location is already granted, no runtime request is needed and the
      // page question goes straight to the in-app dialog.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(
              MMAWebBrowser.this, Manifest.permission.ACCESS_FINE_LOCATION)
              != PackageManager.PERMISSION_GRANTED) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(
                MMAWebBrowser.this, Manifest.permission.ACCESS_FINE_LOCATION)) {
          // Denied before: asked again, and a denial answers the page from the result.
          mGeoLocationRequestOrigin = origin;
          mGeoLocationCallback = callback;
          ActivityCompat.requestPermissions(MMAWebBrowser.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSIONS_REQUEST_LOCATION);
        } else {
          // On a first request, or after the user chose not to be asked again, the same request is
          // made. The stored origin and callback let onRequestPermissionsResult answer the page
          // either way.
          mGeoLocationRequestOrigin = origin;
          mGeoLocationCallback = callback;
          ActivityCompat.requestPermissions(MMAWebBrowser.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSIONS_REQUEST_LOCATION);
        }
      } else {
        promptGeolocation(origin, callback);
      }
    }

    @Override
    public void onShowCustomView(View view, int requestedOrientation, WebChromeClient.CustomViewCallback callback) {
      // The requested orientation is ignored; both overloads share one path.
      onShowCustomView (view,callback);
    }

    @Override
    public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {

      // Only one custom view is shown at a time. A second request is refused at once through its
      // own callback, and the current view stays.
      if (mCustomView != null) {
        callback.onCustomViewHidden();
        return;
      }
      mCustomView = view;

      // The web view and both bars go GONE so the full-screen frame, which is MATCH_PARENT, is the
      // only visible content.
      webView.setVisibility(View.GONE);
      navigationBarView.setVisibility(View.GONE);
      bottomNavigationBarView.setVisibility(View.GONE);
      frameLayoutView.setVisibility(View.VISIBLE);
      frameLayoutView.addView(view);
      // Kept so onHideCustomView can tell the web view the custom view has been closed.
      customViewCallback = callback;
    }

    @Override
    public View getVideoLoadingProgressView() {
      // Inflated once with a null root and cached, so each later call returns the same view.
      if (mVideoProgressView == null) {
        LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
        mVideoProgressView = inflater.inflate(R.layout.video_progress, null);
      }
      return mVideoProgressView;
    }

    @Override
    public void onHideCustomView() {
      // The null check makes repeated calls harmless, whether they come from the web view or from
      // hideCustomView on the back key.
      super.onHideCustomView();
      if (mCustomView == null)
        return;

      webView.setVisibility(View.VISIBLE);
      MMAWebBrowser.this.navigationBarView.setVisibility(View.VISIBLE);
      bottomNavigationBarView.setVisibility(View.VISIBLE);
      frameLayoutView.setVisibility(View.GONE);

      // The normal screen is restored first, then the custom view is detached and the web view is
      // notified. Clearing mCustomView last lets the next onShowCustomView succeed.
      mCustomView.setVisibility(View.GONE);

      frameLayoutView.removeView(mCustomView);
      customViewCallback.onCustomViewHidden();

      mCustomView = null;
    }
  }

  /**
   * Returns true when the storage permission is already held, and always true below API 23.
   * Otherwise it starts the request and returns false, and the download then waits for request
   * code 1 in onRequestPermissionsResult.
   */
  public boolean checkPermission(){
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      if (ContextCompat.checkSelfPermission(getApplicationContext(),
              Manifest.permission.WRITE_EXTERNAL_STORAGE)
              != PackageManager.PERMISSION_GRANTED) {
        // When an explanation is due, the request is made only from the dialog's yes button.
        // Cancelling the dialog leaves the download not started.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

          AlertDialog.Builder builder = new AlertDialog.Builder(MMAWebBrowser.this);
          builder.setCancelable(true);
          builder.setTitle("Permission necessary");
          builder.setMessage("Permission is necessary to download the file");
          builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              ActivityCompat.requestPermissions(MMAWebBrowser.this,
                      new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            }
          });

          builder.create().show();

        } else {
          ActivityCompat.requestPermissions(this,
                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        }
        return false;
      }
    }
    return true;
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
    // Code 1 is the storage request made by checkPermission; MY_PERMISSIONS_REQUEST_LOCATION is
    // the geolocation request.
    switch (requestCode) {
      case 1:
        // grantResults can be empty when the request is interrupted, so the length check comes
        // before reading its first entry. A denial drops the pending download.
        if (grantResults.length > 0 && grantResults[0]
                == PackageManager.PERMISSION_GRANTED) {
          handleDownload();
        }
        break;
      case MY_PERMISSIONS_REQUEST_LOCATION: {
        // When permission is granted, the page still gets the in-app Allow/Deny dialog. A denial
        // answers the stored origin at once with no access, and the answer is not retained.
        if (mGeoLocationCallback != null) {
          boolean allow = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;

          if (allow) {
            promptGeolocation(mGeoLocationRequestOrigin, mGeoLocationCallback);
          } else {
            mGeoLocationCallback.invoke(mGeoLocationRequestOrigin, false, false);
          }
        }
      }
      break;
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    // The web view is resumed after the activity and paused before it, so it follows the
    // activity's lifecycle.
    webView.onResume();
  }

  @Override
  protected void onPause() {
    webView.onPause();
    super.onPause();
  }

  @Override
  protected void onDestroy() {
    webView.onDestroy();
    // Location updates are requested from the system LocationManager with this activity's
    // listener, so they are removed here; otherwise they would continue after the activity is
    // gone.
    if (locationListenerGPS != null) {
      ((LocationManager)getSystemService(LOCATION_SERVICE)).removeUpdates(locationListenerGPS);
    }
    super.onDestroy();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Each activity result is also handed to the web view after the activity's own handling.
    webView.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    // When the web view's onBackPressed returns false, the press is consumed here. Only true lets
    // the activity's default back handling run.
    if (!webView.onBackPressed()) {
      return;
    }
    super.onBackPressed();
  }
  /**
   * mCustomView is non-null exactly while a full-screen view is attached to frameLayoutView.
   * customViewCallback belongs to that view.
   */
  private WebChromeClient.CustomViewCallback customViewCallback;
  private CustomWebChromeClient mWebChromeClient;
  private View mCustomView;
  private FrameLayout frameLayoutView;

  /**
   * Full size and GONE until onShowCustomView makes it visible and adds the page's view to it.
   */
  private void buildFrameLayoutView() {
    frameLayoutView = new FrameLayout(this);
    frameLayoutView.setId(View.generateViewId());
    frameLayoutView.setVisibility(View.GONE);
    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.MATCH_PARENT);

    frameLayoutView.setLayoutParams(layoutParams);
    view.addView(frameLayoutView);
  }

  public boolean inCustomView() {
    return (mCustomView != null);
  }

  public void hideCustomView() {
    mWebChromeClient.onHideCustomView();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // The back key first closes a full-screen view, then steps back in page history. Returning
    // true consumes the key, so the activity's own back handling runs only when neither applies.
    if ((keyCode == KeyEvent.KEYCODE_BACK)) {
      if (inCustomView()) {
        hideCustomView();
        return true;
      }
      else if ((mCustomView == null) && webView.canGoBack()) {
        webView.goBack();
        return true;
      }
    }

    return super.onKeyDown(keyCode, event);
  }

  /**
   * The dialog cannot be cancelled, so the page's callback is always answered by Allow or Deny.
   * retain is false in both answers, so the choice is not remembered for the origin.
   */
  private void promptGeolocation(final String origin, final GeolocationPermissions.Callback callback) {
    AlertDialog.Builder builder = new AlertDialog.Builder(MMAWebBrowser.this);
    builder.setCancelable(false);
    builder.setTitle("Location");
    builder.setMessage(origin + " wants to use your device's location.");
    builder.setPositiveButton("Allow", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        // GPS updates start before the page is granted access.
        accessGPS();
        callback.invoke(origin, true, false);
      }
    });
    builder.setNegativeButton("Deny", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        callback.invoke(origin, false, false);
      }
    });
    builder.create().show();
  }

  private LocationListener locationListenerGPS;

  private void accessGPS(){
    LocationManager lm = (LocationManager)getSystemService(LOCATION_SERVICE);
    // One listener serves every Allow, so a second request replaces the first; onDestroy removes it.
    if (locationListenerGPS == null) {
      locationListenerGPS = new LocationListener() {
        public void onLocationChanged(Location location) {
        }
        public void onProviderDisabled(String provider) {}
        public void onProviderEnabled(String provider) {}
        public void onStatusChanged(String provider, int status, Bundle extras) {}
      };
    }

    // Asks the GPS provider for updates at most every 1000 ms and after at least 1000 m of
    // movement. This needs the location permission, which the earlier steps have obtained or,
    // below API 23, hold from install.
    lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 1000, locationListenerGPS);
  }
}
