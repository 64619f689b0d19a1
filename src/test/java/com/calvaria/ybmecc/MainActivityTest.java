/*
 * Exercises MainActivity's WebView wiring through Robolectric's ShadowWebView. Each test builds
 * the activity with start, then calls the registered WebViewClient and WebChromeClient callbacks
 * by hand, as the engine would. follow, visit and openPopUp imitate link clicks, history entries
 * and window opening. The tests cover start-up settings, page-finished rules, link schemes,
 * pop-ups, the back key, navigation buttons, uploads, downloads, run-time push urls and permission
 * requests. Dialogs, toasts and started activities are read back through their shadows.
 */
package com.calvaria.ybmecc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewFactory;
import android.webkit.WebViewFactoryProvider;
import android.widget.TextView;

import com.ybmsisa.ybmecc.R;

import java.lang.reflect.Proxy;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * HOME is loaded at start and by the home button; STUDY is the page whose finish hides the
   * navigation bar and whose domain blocks the back key.
   */
  static final String HOME = "https://www.study-site.example/learning/info";
  static final String STUDY = "https://learning.study-site.example/ecc/study";

  /**
   * Set anew by start in each test; web is main.mainWebView, the bottom window.
   */
  MainActivity main;
  WebView web;

  void start(Intent intent) {
    main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    web = main.mainWebView;
  }

  /**
   * Shortcut to the WebView's shadow, which keeps the last loaded url, the history, invocation
   * counts and the registered clients.
   */
  static ShadowWebView page(WebView webView) {
    return shadowOf(webView);
  }

  static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** The page's own navigation to url, as the WebView asks its client about it. */
  static boolean follow(WebView webView, final String url) {
    // A true return means the app handled the url itself and the WebView will not load it; false
    // lets the WebView load it.
    return page(webView).getWebViewClient().shouldOverrideUrlLoading(webView, new WebResourceRequest() {
      public Uri getUrl() { return Uri.parse(url); }
      public boolean isForMainFrame() { return true; }
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return true; }
      public String getMethod() { return "GET"; }
      public Map<String, String> getRequestHeaders() { return null; }
    });
  }

  /** The page's own navigation to url, as the WebView records it in its history. */
  static void visit(WebView webView, String url) {
    webView.loadUrl(url);
    // Records the url in the shadow's history so canGoBack, goBack and goForward have entries to
    // act on.
    page(webView).pushEntryToHistory(url);
  }

  /** The page opens a window, as the WebView asks its chrome client for one. */
  WebView openPopUp() {
    WebView.WebViewTransport transport = web.new WebViewTransport();
    // The arguments mean not a dialog and started by a user gesture; the message carries the
    // transport that the chrome client fills with the new window.
    page(web).getWebChromeClient().onCreateWindow(web, false, true,
        Message.obtain(new Handler(Looper.getMainLooper()), 0, transport));
    idle();
    return transport.getWebView();
  }

  @Test
  public void startLoadsHomeWithBridgeAndPushUrlAndChecksRoot() {
    start(new Intent().putExtra("url", "https://www.study-site.example/push"));
    // The push extra does not replace the first load; HOME loads first.
    assertEquals(HOME, page(web).getLastLoadedUrl());
    assertTrue(web.getSettings().getJavaScriptEnabled() && web.getSettings().getDomStorageEnabled());
    assertTrue(web.getSettings().getUserAgentString().endsWith(" LearnAppHybrid"));
    // No file page reaches other origins, and no plain-http content loads into a secure page.
    assertFalse(web.getSettings().getAllowFileAccessFromFileURLs() || web.getSettings().getAllowUniversalAccessFromFileURLs());
    assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.getSettings().getMixedContentMode());
    assertTrue(page(web).getJavascriptInterface("eccDeviceApi") instanceof MainActivity.DeviceBridge);

    // The push url is loaded when the first page starts, and only then.
    WebViewClient client = page(web).getWebViewClient();
    client.onPageStarted(web, HOME, null);
    assertEquals("https://www.study-site.example/push", page(web).getLastLoadedUrl());
    web.loadUrl(HOME);
    client.onPageStarted(web, HOME, null);
    assertEquals(HOME, page(web).getLastLoadedUrl());

    // su is found on this host, so the root-check dialog shows and its button ends the process.
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertEquals("운영체제 변조 검출", ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
    ((androidx.appcompat.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
    idle();
    // ShadowProcess records the kill instead of ending the test process.
    assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
  }

  @Test
  public void pageFinishedRules() {
    start(new Intent());
    WebViewClient client = page(web).getWebViewClient();
    // STUDY hides the bar and forces sensor landscape; a report page on the same host shows the
    // bar again with no fixed orientation.
    client.onPageFinished(web, STUDY);
    assertEquals(View.GONE, main.navibar.getVisibility());
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, main.getRequestedOrientation());
    client.onPageFinished(web, "https://learning.study-site.example/ecc/report/level1");
    assertEquals(View.VISIBLE, main.navibar.getVisibility());
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, main.getRequestedOrientation());
    client.onPageFinished(web, STUDY);
    // A finished about:blank also brings the bar back.
    client.onPageFinished(web, "about:blank");
    assertEquals(View.VISIBLE, main.navibar.getVisibility());
    client.onPageFinished(web, STUDY);
    // HOME after STUDY restores both the bar and the unspecified orientation.
    client.onPageFinished(web, HOME);
    assertEquals(View.VISIBLE, main.navibar.getVisibility());
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, main.getRequestedOrientation());

    // Back and next images follow the history of the front window.
    assertFalse(main.backImage.isSelected() || main.nextImage.isSelected());
    visit(web, HOME);
    visit(web, "https://www.study-site.example/learning/seed");
    // The arrow images are refreshed when a page finishes, so the callback is called after each
    // history step.
    client.onPageFinished(web, HOME);
    assertTrue(main.backImage.isSelected());
    // Going back from the second entry leaves no back history, so only next is selected.
    web.goBack();
    client.onPageFinished(web, HOME);
    assertTrue(!main.backImage.isSelected() && main.nextImage.isSelected());
  }

  @Test
  public void linkSchemes() {
    start(new Intent());
    assertTrue(follow(web, "intent://scan/#Intent;scheme=zxing;package=com.example.scanner;end"));
    assertEquals("zxing://scan/", shadowOf(main).getNextStartedActivity().getDataString());
    // A link opens only what a browser may open, never a component it names.
    assertTrue(follow(web, "intent:#Intent;component=com.ybmsisa.ybmecc/com.calvaria.ybmecc.SplashActivity;end"));
    Intent started = shadowOf(main).getNextStartedActivity();
    assertTrue(started.getComponent() == null && started.hasCategory(Intent.CATEGORY_BROWSABLE));
    // market: and ispmobile: urls are started as activities with the url unchanged as data.
    assertTrue(follow(web, "market://details?id=com.example.other"));
    assertEquals("market://details?id=com.example.other", shadowOf(main).getNextStartedActivity().getDataString());
    assertTrue(follow(web, "ispmobile://TID=1234"));
    assertEquals("ispmobile://TID=1234", shadowOf(main).getNextStartedActivity().getDataString());
    // Ordinary https links return false, so the WebView loads them itself.
    assertFalse(follow(web, "https://www.study-site.example/learning/badge"));

    // Without the ISP app, a dialog offers its download page.
    assertTrue(follow(web, "MobileXPay-transfer://pay"));
    androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
    assertEquals("취소", dialog.getButton(Dialog.BUTTON_NEGATIVE).getText().toString());
    // The positive button loads the download page in the main WebView.
    dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
    idle();
    assertEquals("http://mobile.vpay.co.kr/jsp/MISP/andown.jsp", page(web).getLastLoadedUrl());

    // eccprint is also taken by the app; only the true return is checked.
    assertTrue(follow(web, "eccprint://page"));
  }

  @Test
  public void popUpsAndBackKey() {
    start(new Intent());
    visit(web, HOME);
    // A pop-up window: the back key closes it and restores the orientation.
    main.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    WebView popUp = openPopUp();
    // The pop-up joins webViews on top of the main window.
    assertEquals(2, main.webViews.size());
    popUp.loadUrl("https://www.study-site.example/popup");
    // The orientation changed while the pop-up is open is undone on close, back to the one set
    // before it opened.
    main.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    main.onBackPressed();
    assertEquals(1, main.webViews.size());
    // Closing also detaches the pop-up from its parent view.
    assertNull(popUp.getParent());
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.getRequestedOrientation());

    // The page closes its own pop-up.
    popUp = openPopUp();
    // Closing from the page removes the pop-up from webViews as well.
    page(main.mainWebView).getWebChromeClient().onCloseWindow(popUp);
    assertEquals(1, main.webViews.size());

    // Back in history, then once shows the toast, twice within 2 s leaves.
    visit(web, "https://www.study-site.example/learning/seed");
    main.onBackPressed();
    // With history left, the first press goes back instead of starting the exit toast.
    assertEquals(1, page(web).getGoBackInvocations());
    main.onBackPressed();
    assertEquals("'뒤로'버튼을 한번 더 누르시면 종료됩니다.", ShadowToast.getTextOfLatestToast());
    assertFalse(main.isFinishing());
    // A second press right after the toast finishes the activity.
    main.onBackPressed();
    assertTrue(main.isFinishing());
  }

  @Test
  public void noBackOnTheStudyDomain() {
    start(new Intent());
    // With STUDY loaded, two presses neither exit nor show the exit toast.
    web.loadUrl(STUDY);
    main.onBackPressed();
    main.onBackPressed();
    assertFalse(main.isFinishing());
    assertNull(ShadowToast.getLatestToast());
  }

  @Test
  public void navigationBar() {
    start(new Intent());
    visit(web, HOME);
    visit(web, "https://www.study-site.example/learning/seed");
    // Back and next act on the front window's history; with only the main window open, that is
    // web.
    main.backLayout.performClick();
    assertEquals(1, page(web).getGoBackInvocations());
    main.nextLayout.performClick();
    assertEquals(1, page(web).getGoForwardInvocations());

    WebView popUp = openPopUp();
    // A pop-up with no history is closed by back instead.
    main.backLayout.performClick();
    assertEquals(1, main.webViews.size());
    assertNull(popUp.getParent());

    openPopUp();
    // Home goes through a UI message, so the looper is idled before checking the loaded url.
    main.homeLayout.performClick();
    idle();
    assertEquals(1, main.webViews.size());
    assertEquals(HOME, page(web).getLastLoadedUrl());
    // Seed, badge and study load at once, with no idling.
    main.seedLayout.performClick();
    assertEquals("https://www.study-site.example/learning/seed", page(web).getLastLoadedUrl());
    main.badgeLayout.performClick();
    assertEquals("https://www.study-site.example/learning/badge", page(web).getLastLoadedUrl());
    main.studyButton.performClick();
    assertEquals(STUDY, page(web).getLastLoadedUrl());
  }

  @Test
  public void fileUploadFromGalleryOrCamera() {
    // The device's WebView engine turns the chooser's result into the uris handed to the page.
    final WebViewFactoryProvider.Statics engine = (WebViewFactoryProvider.Statics) Proxy.newProxyInstance(
        WebViewFactoryProvider.class.getClassLoader(), new Class<?>[] {WebViewFactoryProvider.Statics.class},
        (proxy, method, args) -> (int) args[0] == Activity.RESULT_OK ? new Uri[] {((Intent) args[1]).getData()} : null);
    // The proxy's Statics answers every call alike: the data of a RESULT_OK intent becomes one
    // uri, and anything else gives null.
    ReflectionHelpers.setStaticField(WebViewFactory.class, "sProviderInstance", Proxy.newProxyInstance(
        WebViewFactoryProvider.class.getClassLoader(), new Class<?>[] {WebViewFactoryProvider.class},
        (proxy, method, args) -> engine));
    start(new Intent());
    // As on a device, the public Pictures folder lies in external storage.
    ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
    // Creates the Pictures folder so a photo file can be made there for the camera intent.
    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
    final Uri[][] result = new Uri[1][];
    ValueCallback<Uri[]> callback = value -> result[0] = value;
    WebChromeClient chrome = page(web).getWebChromeClient();

    // The chooser's main intent uses ACTION_GET_CONTENT; camera capture is offered as the first
    // extra choice and writes to a content uri under the app's provider authority.
    assertTrue(chrome.onShowFileChooser(web, callback, null));
    Intent chooser = shadowOf(main).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
    Parcelable[] initial = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, ((Intent) initial[0]).getAction());
    Uri photo = ((Intent) initial[0]).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
    assertEquals("com.ybmsisa.ybmecc.provider", photo.getAuthority());

    // A camera capture comes back without data: the page gets the photo's uri.
    main.onActivityResult(2000, Activity.RESULT_OK, null);
    // Request code 2000 answered with RESULT_OK and no data hands the saved photo's uri to the
    // callback.
    assertEquals(photo, result[0][0]);

    chrome.onShowFileChooser(web, callback, null);
    // Cancelling still answers the callback, with null.
    main.onActivityResult(2000, Activity.RESULT_CANCELED, null);
    assertNull(result[0]);
  }

  @Test
  public void downloadIsEnqueued() {
    start(new Intent());
    // One DownloadManager request is enqueued for the url; the toast is posted, so it shows only
    // after idling.
    page(web).getDownloadListener().onDownloadStart("https://www.study-site.example/files/book.pdf", "UA",
        "attachment", "application/pdf", 100);
    DownloadManager downloads = (DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE);
    assertEquals(1, shadowOf(downloads).getRequestCount());
    assertEquals(Uri.parse("https://www.study-site.example/files/book.pdf"),
        shadowOf(shadowOf(downloads).getRequest(0)).getUri());
    idle();
    assertEquals("다운로드가 진행됩니다.", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void pushUrlWhileRunningAndPagePermissions() {
    start(new Intent());
    // A push url arriving while running loads at once, but not while the study page is the last
    // load.
    main.onNewIntent(new Intent().putExtra("url", "https://www.study-site.example/push"));
    assertEquals("https://www.study-site.example/push", page(web).getLastLoadedUrl());
    web.loadUrl(STUDY);
    main.onNewIntent(new Intent().putExtra("url", "https://www.study-site.example/push2"));
    assertEquals(STUDY, page(web).getLastLoadedUrl());

    // The study site's pages get the camera; another site's are denied.
    final String[] answers = new String[2];
    // Each request asks for video capture; the HOME origin is granted exactly what it asked for,
    // and the other origin is denied.
    for (final String origin : new String[] {HOME, "https://other.example"}) {
      page(web).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
        public Uri getOrigin() { return Uri.parse(origin); }
        public String[] getResources() { return new String[] {PermissionRequest.RESOURCE_VIDEO_CAPTURE}; }
        public void grant(String[] resources) { answers[origin == HOME ? 0 : 1] = resources[0]; }
        public void deny() { answers[origin == HOME ? 0 : 1] = "denied"; }
      });
    }
    assertArrayEquals(new String[] {PermissionRequest.RESOURCE_VIDEO_CAPTURE, "denied"}, answers);
  }
}
