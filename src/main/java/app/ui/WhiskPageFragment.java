/*
 * Hosts a web page in a WebView, shows a spinner until a page finishes loading, and leaves the
 * view when a load fails or a redirect chain runs too long. setHomeUrl stores the start URL and
 * the prefix that decides whether the home button shows. loadHome and resetWebView then load that
 * URL, while the back button, the home button and the back key move through history. When a page
 * opens a window, a second WebView is added as the last child of the main one and is removed again
 * on back, close or home. File chooser requests go through a photo dialog that starts the camera
 * or gallery for a result, and the pending callback and photo URI sit in static fields that static
 * methods can reach.
 */
package app.ui;

import android.Manifest;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.content.FileProvider;

import com.soltetix.contour.ActivityCallbacks;
import com.soltetix.contour.DataManager;
import com.soltetix.contour.MainActivity;
import com.soltetix.contour.OnyxTextView;
import com.soltetix.contour.R;

import app.analytics.AnalyticsBridge;
import app.analytics.AnalyticsProxy;
import app.model.NativeBridge;
import app.util.AppLogger;
import app.util.PermissionHelper;

import java.io.File;
import java.io.IOException;

public class WhiskPageFragment extends Fragment implements ActivityCallbacks {

  private View rootView;
  private LinearLayout webpageLayout;
  private OnyxTextView backButton;
  private RelativeLayout loadingLayout;
  /**
   * popupWebView is non-null only while a page-opened window is shown; it is then the last child
   * of mainWebView, which every removeViewAt call relies on.
   */
  private WebView mainWebView, popupWebView;
  /**
   * Set in loadHome from getActivity(); dialogs, popup views, permission calls and analytics
   * events use it, and several cast it to MainActivity.
   */
  private Context context;
  private OnyxTextView homeButton;
  private Dialog photoDialog;
  private LinearLayout takePhotoButton;
  private OnyxTextView accessGalleryButton;
  /**
   * Receives error logs and the calls that leave the view or open the sliding menu; each use is
   * null-checked.
   */
  private NativeBridge host;
  private String homeUrl = null;
  /**
   * The homeUrl text before the first authPathSuffix; pages whose URL starts with it hide the home
   * button.
   */
  private String homePrefix = null;
  private final String authPathSuffix = "/contourauth";
  private final String closeWindowMessage = "Scripts may close only the windows that were opened by it.";
  private final String redirectLoopMessage = "The page redirected too many times";
  private int loadCount;
  /**
   * Set by the back and home buttons; the next onPageFinished clears mainWebView's history and
   * resets this flag.
   */
  private boolean clearHistoryPending = false;
  /**
   * One counter of consecutive redirects per shouldOverrideUrlLoading overload; both restart on
   * every finished page.
   */
  private int stringRedirectCount = 0;
  private int requestRedirectCount = 0;
  /**
   * True while a redirect step seen in shouldOverrideUrlLoading has not yet ended in a finished
   * page.
   */
  private boolean redirectPending = false;
  /**
   * Static so the static launch and delivery methods can reach them without a fragment instance;
   * onDetach clears both.
   */
  private static Uri photoUri;
  private static ValueCallback<Uri[]> filePathCallback = null;

  @Override
  public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    rootView = inflater.inflate(R.layout.submenu_mealplan, container, false);
    setupViews();
    return rootView;
  }

  /**
   * Once a counter reaches 19, both counters restart from zero and the load is reported as
   * ERROR_REDIRECT_LOOP, which mapErrorCode turns into 690.
   */
  private void checkRedirectLimit( int redirectCount)
  {
    if(redirectCount >= 19)
    {
      //reset the redirect counters
      stringRedirectCount = 0;
      requestRedirectCount = 0;

      reportLoadError(WebViewClient.ERROR_REDIRECT_LOOP, redirectLoopMessage);
    }
  }

  /**
   * Removes all cookies with no completion callback, then flushes the cookie store; the context is
   * only null-checked.
   */
  private void clearCookies(Context context) {
    if (context != null) {
      CookieManager.getInstance().removeAllCookies(null);
      CookieManager.getInstance().flush();
    }
  }

  /**
   * Stops the load and drops cached pages and cookies so a later load starts without them, then,
   * if a host exists, logs at level 2 with the mapped code and leaves the view.
   */
  private void reportLoadError(int errorCode, String errorMessage)
  {
    mainWebView.stopLoading();
    mainWebView.clearCache(true);
    clearCookies(context);
    if (host != null) {
      host.logMessage(2, "ANDROID", mapErrorCode(errorCode), "Whisk page load error " + errorCode + ": " + errorMessage);
      host.exitWhiskView();
    }

  }

  /**
   * With no home URL set, only the spinner shows; a later call here or through resetWebView loads
   * the URL once it is set.
   */
  private void loadHome()
  {
    if (homeUrl == null)
    {
      showLoading();
    }
    else
    {
      mainWebView.loadUrl(homeUrl);
    }

    this.context = getActivity();
  }

  /**
   * Hands photoUri, the file the camera was told to write, to the pending chooser callback, which
   * onShowFileChooser must have stored first.
   */
  public static void deliverCapturedImage() {
    filePathCallback.onReceiveValue(new Uri[] { photoUri });
  }

  private void setupViews()
  {
    host = DataManager.getInstance().getLogger();
    loadingLayout = (RelativeLayout)rootView.findViewById(R.id.loading);
    webpageLayout = (LinearLayout)rootView.findViewById(R.id.webpage);

    mainWebView = (WebView)rootView.findViewById(R.id.whiskpage);

    homeButton = (OnyxTextView)rootView.findViewById(R.id.home_button);

    backButton = (OnyxTextView)rootView.findViewById(R.id.back_button);


    // A newly built view starts with no redirect chain.
    stringRedirectCount = 0;
    requestRedirectCount = 0;

    // Stays hidden until a page outside homePrefix starts loading.
    homeButton.setVisibility(View.GONE);

    if (mainWebView != null)
    {
      WebSettings settings = mainWebView.getSettings();
      if (settings != null)
      {
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(false);
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);
        // Pages are fetched from the network on each load instead of from cache.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Multiple windows plus script-opened windows make WebView call onCreateWindow below
        // instead of loading window.open targets in place.
        settings.setSupportMultipleWindows(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
      }

      // Page scripts see the bridge as a global object named AnalyticsBridge.
      mainWebView.addJavascriptInterface(new AnalyticsBridge(getActivity().getApplication()), "AnalyticsBridge");
      mainWebView.setWebChromeClient(new WebChromeClient()
      {
        @Override
        public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg)
        {

          popupWebView = new WebView(context);
          popupWebView.getSettings().setJavaScriptEnabled(true);

          // This chrome client is reused, so windows opened from inside the popup come back to
          // onCreateWindow as well.
          popupWebView.setWebChromeClient(this);

          mainWebView.scrollTo(0,0);

          popupWebView.setWebViewClient(new WebViewClient()
          {
            @Override
            public void onPageFinished(WebView view, String url)
            {
              super.onPageFinished(view, url);
            }
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon)
            {

              super.onPageStarted(view, url, favicon);
              // Same rule as the main view: URLs under homePrefix hide the home button, others
              // show it.
              if (url.startsWith(homePrefix)) {
                homeButton.setVisibility(View.GONE);
              }
              else {
                homeButton.setVisibility(View.VISIBLE);
              }
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
              // When the default handler returns true, the popup loads the URL itself and reports
              // it handled; otherwise WebView loads it as usual.
              boolean loadPage = super.shouldOverrideUrlLoading(view, request);

              if (loadPage) {
                popupWebView.loadUrl(request.getUrl().toString());
                return true;
              } else {
                return false;
              }
            }
          });

          popupWebView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
          popupWebView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey( View v, int keyCode, KeyEvent event)
            {
              if(event.getAction() == KeyEvent.ACTION_DOWN)
              {
                switch(keyCode)
                {
                  case KeyEvent.KEYCODE_BACK:
                    // Back steps through the popup's history; with none left, the popup is dropped
                    // and removed as mainWebView's last child, and the key is consumed either way.
                    if(popupWebView != null) {
                      if(popupWebView.canGoBack()) {
                        popupWebView.goBack();
                      }
                      else
                      {
                        popupWebView.clearHistory();
                        popupWebView = null;
                        mainWebView.removeViewAt(mainWebView.getChildCount()-1);
                        homeButton.setVisibility(View.GONE);
                      }
                    }
                    return true;

                }
              }

              return false;
            }
          });

          // The popup is attached to the view tree, then handed to WebView through the transport,
          // and sendToTarget completes the window creation so the new page loads into it.
          mainWebView.addView(popupWebView);
          WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
          transport.setWebView(popupWebView);
          resultMsg.sendToTarget();

          return true;
        }

        @Override
        public void onProgressChanged(WebView view, int progress)
        {
          super.onProgressChanged(view, progress);
        }

        @Override
        public void onCloseWindow(WebView view)
        {
          popupWebView = null;
          homeButton.setVisibility(View.GONE);
          // removeViewAt relies on the popup being the last child, as onCreateWindow added it.
          mainWebView.removeViewAt(mainWebView.getChildCount() - 1);
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage)
        {
          String theMessageText = consoleMessage.message();
          AppLogger.debug("Whisk Web Log ", theMessageText + " -- From line " + consoleMessage.lineNumber() + " of " + consoleMessage.sourceId());

          // When the console shows the text logged for a blocked script window close, the main
          // view reloads homeUrl instead.
          if (theMessageText.contains(closeWindowMessage)) {
            mainWebView.loadUrl(homeUrl);
          }

          return true;
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> callback,
            FileChooserParams fileChooserParams)
        {
          // Option to take photo from camera, attach an image from the
          // gallery, or cancel.
          filePathCallback = callback;

          AnalyticsProxy.sendEventWithProperties(context, "MyMealPlanner", "Add Recipe", "Add Photo");

          // Storage permission decides between showing the dialog now and requesting permission
          // under request code 2; after a request, the dialog is not opened here.
          PermissionHelper phelper = PermissionHelper.getInstance((MainActivity)context);
          if (phelper.hasStoragePermission()) {
            showPhotoDialog();
          } else {
            phelper.requestStoragePermission((MainActivity)context, 2);
          }
          // Returning true means the callback must be answered later, through
          // deliverCapturedImage, deliverFileChooserResult or cancelFileChooser.
          return true;
        }

      });
      mainWebView.setWebViewClient(new WebViewClient()
      {
        @Override
        public void onPageFinished(WebView view, String url)
        {
          super.onPageFinished(view, url);
          // A finished page ends the redirect chain, so both counters restart before the check.
          stringRedirectCount = 0;
          requestRedirectCount = 0;
          // With the counters reset, a pending redirect ends here too and the spinner goes.
          if (!redirectPending) {
            hideLoading();
          }

          if (redirectPending && stringRedirectCount == 0 && requestRedirectCount == 0) {
            redirectPending = false;
            hideLoading();
          }

          // The page area, hidden by setupViews and resetWebView, becomes visible from the first
          // finished page on.
          if (webpageLayout != null) {
            webpageLayout.setVisibility(View.VISIBLE);
          }

          // Clearing only after the load finishes drops the pages before it, so the page just
          // loaded becomes the start of the history.
          if (clearHistoryPending) {
            mainWebView.clearHistory();
            clearHistoryPending = false;
          }

          AnalyticsProxy.sendEventWithProperties(context, "MyMealPlanner", "WhiskHomePage", "PageLoaded");

        }

        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
          super.onPageStarted(view, url, favicon);
          if (url.startsWith(homePrefix)) {
            homeButton.setVisibility(View.GONE);
          }
          else {
            homeButton.setVisibility(View.VISIBLE);
          }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
          // Older error callback: any failure it reports ends the view.
          reportLoadError(errorCode, description);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
        {
          // Only main-frame failures end the view; a failed image or script inside the page is
          // ignored.
          if (request.isForMainFrame()) {
            reportLoadError(error.getErrorCode(), error.getDescription().toString());
          }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
          // A false result from the default handler counts as one redirect step and a true result
          // resets the chain; the default result is returned, so WebView still loads the URL
          // itself.
          boolean loadPage = super.shouldOverrideUrlLoading(view, request);
          if (!loadPage) {
            //redirected
            requestRedirectCount++;
            redirectPending = true;

          } else {
            requestRedirectCount = 0;
            redirectPending = false;
          }

          checkRedirectLimit(requestRedirectCount);

          return super.shouldOverrideUrlLoading(view, request);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
          // Counts like the request overload, but in its own counter.
          boolean loadPage = super.shouldOverrideUrlLoading(view, url);
          if (!loadPage) {
            //redirected
            stringRedirectCount++;
            redirectPending = true;

          } else {
            stringRedirectCount = 0;
            redirectPending = false;
          }
          checkRedirectLimit(stringRedirectCount);

          return super.shouldOverrideUrlLoading(view, url);
        }
      });

    }


    mainWebView.setOnKeyListener(new View.OnKeyListener() {
      @Override
      public boolean onKey( View v, int keyCode, KeyEvent event)
      {
        if(event.getAction() == KeyEvent.ACTION_DOWN)
        {
          switch(keyCode)
          {
            case KeyEvent.KEYCODE_BACK:
              // With a popup shown, back acts on the popup as its own listener does; otherwise it
              // steps back in the main view and, at the first page, clears history instead of
              // leaving, consuming the key either way.
              if (mainWebView.getChildCount() > 0 && popupWebView != null) {
                if (popupWebView.canGoBack()) {
                  popupWebView.goBack();
                } else {
                  popupWebView.clearHistory();
                  popupWebView = null;
                  mainWebView.removeViewAt(mainWebView.getChildCount() - 1);
                  homeButton.setVisibility(View.GONE);
                }
              }
              else
              {
                if (mainWebView.canGoBack()) {
                  mainWebView.goBack();
                }
                else
                {
                  mainWebView.clearHistory();
                }
              }
              return true;
          }
        }

        return false;
      }
    });

    // Start process of loading the Whisk page.
    showLoading();

    // The page area stays hidden until onPageFinished shows it.
    if (webpageLayout != null) {
      webpageLayout.setVisibility(View.GONE);
    }
    loadHome();

    if (backButton != null) {
      backButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick( View v)
        {
          // Without a host, the button does nothing; with one, it opens the sliding menu and marks
          // history to be cleared on the next finished page.
          if (host != null)
          {
            AnalyticsProxy.sendEventWithProperties(context, "MyMealPlanner", "WhiskHomePage", "Back");
            host.openSlidingMenu();
            clearHistoryPending = true;
          }
        }
      });
    }

    if (homeButton != null) {
      homeButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick( View v)
        {
          // Ignored before a home URL is set; otherwise any popup is removed first so the home
          // page loads in the main view, with the spinner shown until it finishes.
          if (homeUrl != null) {
            if (mainWebView.getChildCount() > 0 && popupWebView != null) {
              popupWebView.clearHistory();
              popupWebView = null;
              mainWebView.removeViewAt(mainWebView.getChildCount()-1);
            }
            AnalyticsProxy.sendEventWithProperties(context, "MyMealPlanner", "WhiskHomePage", "BackToWhiskHomePage");

            showLoading();
            mainWebView.loadUrl(homeUrl);
            clearHistoryPending = true;
          }
        }
      });
    }

  }

  /**
   * Starts the camera under request code 1000, with a new capture*.jpg file in the app's external
   * Downloads files folder as the output target.
   */
  public static void launchCamera(Context context) {
    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

    File directory = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);

    if (!directory.exists()) {
      // If it fails, it will always fail later on writing the file
      directory.mkdirs();
    }

    File photo = null;
    try {
      // If the temp file cannot be created, the camera is not started.
      photo = File.createTempFile("capture", ".jpg", directory);
    } catch (IOException e) {
      AppLogger.error("Whisk Web Log ", e.getMessage());
      return;
    }

    // The FileProvider content URI lets the camera app write to this app's file; photoUri keeps it
    // for deliverCapturedImage.
    photoUri = FileProvider.getUriForFile(context, "com.soltetix.contour.provider", photo);
    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);

    ((MainActivity) context).startActivityForResult(takePictureIntent, 1000);
  }

  public static void launchGalleryPicker(Context context) {
    // Opens the system image picker on external media under request code 1001.
    final Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
    ((MainActivity)context).startActivityForResult(galleryIntent, 1001);
  }

  /**
   * Sends back results from a file chooser prompt.
   */
  public static void deliverFileChooserResult(Uri[] results) {
    // Needs a callback stored by onShowFileChooser; passing null tells WebView that nothing was
    // chosen.
    filePathCallback.onReceiveValue(results);
  }

  private void showLoading() {
    if (loadingLayout != null) {
      loadingLayout.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Maps WebViewClient error constants to the app's log codes for host.logMessage; unlisted values
   * get 693, and a redirect loop from checkRedirectLimit, for example, becomes 690.
   */
  private int mapErrorCode(int error) {
    int result = 693; // Default value.

    switch (error) {
      case WebViewClient.ERROR_UNSAFE_RESOURCE:
        result = 694;
        break;

      case WebViewClient.ERROR_TOO_MANY_REQUESTS:
        result = 692;
        break;

      case WebViewClient.ERROR_FILE_NOT_FOUND:
        result = 686;
        break;

      case WebViewClient.ERROR_FILE:
        result = 685;
        break;

      case WebViewClient.ERROR_BAD_URL:
        result = 682;
        break;

      case WebViewClient.ERROR_FAILED_SSL_HANDSHAKE:
        result = 684;
        break;

      case WebViewClient.ERROR_UNSUPPORTED_SCHEME:
        result = 696;
        break;

      case WebViewClient.ERROR_REDIRECT_LOOP:
        result = 690;
        break;

      case WebViewClient.ERROR_TIMEOUT:
        result = 691;
        break;

      case WebViewClient.ERROR_IO:
        result = 688;
        break;

      case WebViewClient.ERROR_CONNECT:
        result = 683;
        break;

      case WebViewClient.ERROR_PROXY_AUTHENTICATION:
        result = 689;
        break;

      case WebViewClient.ERROR_AUTHENTICATION:
        result = 681;
        break;

      case WebViewClient.ERROR_UNSUPPORTED_AUTH_SCHEME:
        result = 695;
        break;

      case WebViewClient.ERROR_HOST_LOOKUP:
        result = 687;
        break;

      default:
        result = 693;
        break;
    }
    return result;
  }

  public void cancelFileChooser() {
    // A null answer makes the page treat the choice as cancelled; the callback is then dropped,
    // and the dialog's cancel listener also ends up here.
    filePathCallback.onReceiveValue(null);
    filePathCallback = null;
    if (photoDialog != null) {
      photoDialog.dismiss();
    }
  }

  /**
   * Returns to the first-load state (spinner shown, page area hidden, popup removed), then calls
   * loadHome; the popup is removed only when webpageLayout exists.
   */
  public void resetWebView() {
    showLoading();

    if (webpageLayout != null) {
      webpageLayout.setVisibility(View.GONE);
      if (mainWebView.getChildCount() > 0 && popupWebView != null) {
        popupWebView.clearHistory();
        popupWebView = null;
        mainWebView.removeViewAt(mainWebView.getChildCount()-1);
      }
    }

    loadHome();
  }

  @Override
  public void onDetach()
  {
    super.onDetach();
    // Clearing the static callback and photo URI means a later fragment starts with no pending
    // chooser answer.
    homeUrl = null;
    homePrefix = null;
    photoDialog = null;
    filePathCallback = null;
    photoUri = null;
  }

  /**
   * Only stores the URLs; loading happens through loadHome or resetWebView. For base +
   * authPathSuffix + rest, homePrefix becomes base, and a URL without the suffix is its own
   * prefix. A null url leaves homePrefix unchanged.
   */
  public void setHomeUrl(String url)
  {
    homeUrl = url;
    if (homeUrl != null) {
      String[] parts = homeUrl.split(authPathSuffix);
      homePrefix = parts[0];
    }
    loadCount = 0;
  }

  /**
   * Built on first use and reused until onDetach drops it. Cancelling by back or an outside tap
   * answers the chooser with null, while the buttons call dismiss, which does not fire the cancel
   * listener, so the callback stays pending for the camera or gallery result.
   */
  public void showPhotoDialog() {
    if (photoDialog == null) {
      photoDialog = new Dialog(context);

      photoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

      photoDialog.setContentView(R.layout.submenu_mealplan_addphotodialog);
      photoDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
      photoDialog.setCancelable(true);
      photoDialog.setCanceledOnTouchOutside(true);
      photoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          cancelFileChooser();
        }
      });

      takePhotoButton = (LinearLayout)photoDialog.findViewById(R.id.takePhoto);
      accessGalleryButton = (OnyxTextView)photoDialog.findViewById(R.id.accessGallery);

      takePhotoButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          AnalyticsProxy.sendEventWithProperties(context, "MyMealPlanner", "Add Recipe", "Add Photo > TakePhoto");
          // The camera needs both the device feature and CAMERA permission, which is requested
          // under code 1 if missing.
          if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            PermissionHelper phelper = PermissionHelper.getInstance((MainActivity)context);
            if (phelper.isPermissionGranted(Manifest.permission.CAMERA)) {
              launchCamera(context);
            } else {
              phelper.requestPermissions((MainActivity)context,
                  1, Manifest.permission.CAMERA);
            }
          }
          photoDialog.dismiss();
        }
      });

      accessGalleryButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          AnalyticsProxy.sendEventWithProperties(context, "MyMealPlanner", "Add Recipe", "Photo > Library");

          PermissionHelper phelper = PermissionHelper.getInstance((MainActivity)context);
          if (phelper.hasStoragePermission()) {
            launchGalleryPicker(context);
          } else {
            phelper.requestStoragePermission((MainActivity)context, 2);
          }
          photoDialog.dismiss();
        }
      });
    }

    photoDialog.show();
  }

  public void hideLoading() {
    if(loadingLayout != null) {
      loadingLayout.setVisibility(View.GONE);
    }
  }
}
