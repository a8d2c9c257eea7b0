package tv.melsadex.sdk.adContainer.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;

import tv.melsadex.sdk.MelsadexRes;
import tv.melsadex.sdk.adContent.AdContent;
import tv.melsadex.sdk.adContent.AdContentRegistry;
import tv.melsadex.sdk.publisher.MelsadexConfiguration;
import tv.melsadex.sdk.util.ViewUtils;

/**
 * Activity displaying a web page in an embedded browser.
 */
@SuppressWarnings("deprecation")
public class BrowserActivity extends Activity {
    private static final String LOG_TAG = "BrowserActivity";
    /** AdContent registry ID extra */
    public static final String ADCONTENT_ID = "adcontent_id";
    /** URL extra */
    public static final String URL_EXTRA = "extra_url";
    /** Show back button flag extra, like browser app */
    public static final String SHOW_BACK_EXTRA = "open_show_back";
    /** Show forward button flag extra, like browser app */
    public static final String SHOW_FORWARD_EXTRA = "open_show_forward";
    /** Show refresh button flag extra, like browser app */
    public static final String SHOW_REFRESH_EXTRA = "open_show_refresh";

    /** Reference to AdContent hold by the activity */
    private AdContent mAdContent;

    /** Web view of the activity */
    private WebView mWebView;

    /** String reprensenting the user's prefered browser to open the current content */
    private String mDefaultBrowserName;

    /** ActionBar title */
    private TextView mAbTitleTextView;

    /** Action Bar sub title */
    private TextView mAbSubtitleTextView;

    /** Action bar back Button. Allows back navigation in an app. */
    private ImageButton mAbBackButton;

    /** Action bar refresh button */
    private ImageButton mAbRefreshButton;

    /** Action bar 'more' button */
    private ImageButton mAbMoreButton;

    /** Loading progress bar */
    private ProgressBar mAbProgressBar;

    /** Overflow menu  */
    private PopupMenu mPopupMenu;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        int slideFromResource;
        Intent intent = getIntent();
        // A missing extra yields id 0, which is then looked up in the registry like any other id.
        int adId = intent.getIntExtra(ADCONTENT_ID, 0);

        mAdContent = AdContentRegistry.getAdContent(adId);

        if (mAdContent == null) {
            new NullPointerException("Unable to get AdContent from Registry : null AdContent #" + Integer.toString(adId)).printStackTrace();
            // mAdContent is null here, so the overridden finish() skips the dismiss notification
            // and plays the vertical exit animation.
            finish();
            // super.onCreate() is still required on this early exit, or Android throws
            // SuperNotCalledException.
            super.onCreate(savedInstanceState);
            return;
        }

        //Init transition according to the configuration
        int holdResource = MelsadexRes.getResId(BrowserActivity.this, "anim", "hold");
        // A value of 1 selects the horizontal slide; any other value falls back to the vertical
        // slide, and finish() mirrors the same choice.
        if (mAdContent.getConfiguration().activityTransition == MelsadexConfiguration.ActivityTransition.SLIDE_HORIZONTAL) {
            slideFromResource = MelsadexRes.getResId(BrowserActivity.this, "anim", "slide_right_to_left");
        } else {
            slideFromResource = MelsadexRes.getResId(BrowserActivity.this, "anim", "slide_bottom_to_top");
        }

        // The entering page slides in while the page underneath holds still.
        overridePendingTransition(slideFromResource, holdResource);

        super.onCreate(savedInstanceState);

        // This must run before setupActionBar(), which reads mDefaultBrowserName to title the
        // "open" menu item.
        mDefaultBrowserName = getDefaultBrowserName();

        setContentView(tv.melsadex.sdk.MelsadexRes.getResId(this, "layout", "melsadex_activity_browser"));

        // setupActionBar() looks up its views with findViewById, so it needs the content view set
        // just above.
        setupActionBar();

        mWebView = (WebView) findViewById(tv.melsadex.sdk.MelsadexRes.getResId(this, "id", "melsadex_BrowserWebView"));

        // Activate cookies
        CookieManager.getInstance().setAcceptCookie(true);

        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setJavaScriptEnabled(true);

        mWebView.loadUrl(getIntent().getStringExtra(URL_EXTRA));

        mWebView.setWebViewClient(new WebViewClient() {
            /**
             * @param view : View
             * @param url : String
             * @return boolean : always true, the url is loaded in this web view
             */
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading the link in this same view keeps navigation inside the activity;
                // returning true tells WebView that the host handled it.
                view.loadUrl(url);
                return true;
            }

            /**
             * @param view : View
             * @param url : String
             * @param favicon : Bitmap
             */
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            /**
             * @param view : View
             * @param url : String
             */
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (view.canGoForward()) {

                }
            }

            /**
             * @param view : View
             * @param errorCode : int
             * @param description : String
             * @param failingUrl : String
             */
            public void onReceivedError(WebView view, int errorCode, String description,
                                        String failingUrl) {
            }
        });


        mWebView.setWebChromeClient(new WebChromeClient() {
            /**
             * @param view : WebView
             * @param newProgress : int
             */
            public void onProgressChanged(WebView view, int newProgress) {
                // The subtitle is refreshed on every progress callback, so it follows redirects
                // while the page loads.
                setAbSubtitle(view.getUrl());
                setAbProgress(newProgress);
                // Below 100 the title shows the "loading" text; at 100 it switches to the page
                // title.
                if (newProgress < 100) {
                    setAbTitle(BrowserActivity.this.getString(MelsadexRes.getResId(BrowserActivity.this, "string", "melsadex_loading")));
                } else {
                    setAbTitle(view.getTitle());
                }
            }
        });
    }

    /**
     * @see Activity
     */
    @Override
    protected void onPause() {
        super.onPause();
    }


    /**
     * @see Activity
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    /***
     * @see Activity
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /***
     * @see Activity
     */
    @Override
    public void finish() {

        // Notify the AdContent that the browser was dismissed
        if (null != mAdContent) {
            // Every close path reaches this notification, including the back button, because
            // Activity.onBackPressed() calls finish().
            mAdContent.adContainerDidDismissBrowser();
        }
        // The exit transition has to be set after super.finish() to replace the default animation.
        super.finish();
        int slideToResource;
        int holdResource = MelsadexRes.getResId(BrowserActivity.this, "anim", "hold");
        // mAdContent can be null when onCreate() failed the registry lookup, so it is checked
        // before reading the configuration.
        if (mAdContent != null && mAdContent.getConfiguration().activityTransition == MelsadexConfiguration.ActivityTransition.SLIDE_HORIZONTAL) {
            slideToResource = MelsadexRes.getResId(BrowserActivity.this, "anim", "slide_left_to_right");
        } else {
            slideToResource = MelsadexRes.getResId(BrowserActivity.this, "anim", "slide_top_to_bottom");
        }
        overridePendingTransition(holdResource, slideToResource);
    }

    /**
     * Utility method to create a Bitmap instance from an image stored in the assets.
     *
     * @param source name of an asset file
     * @return <b>null</b> if the bitmap could not be decoded
     */
    public Bitmap bitmapFromJar(String source) {
        // The result stays null if the asset cannot be opened or decoded; exceptions are printed,
        // not thrown.
        Bitmap bitmap = null;
        InputStream in = null;
        try {
            AssetManager am = getAssets();
            in = am.open(source);
            bitmap = BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The stream is closed on both the success and the failure path; a failing close is
            // only printed.
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                in = null;
            }
        }
        return bitmap;
    }

    /**
     * @param text string to be copied
     */
    @SuppressWarnings("deprecation")
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void copyToClipBoard(String text) {
        // Before Honeycomb only android.text.ClipboardManager exists. Later versions use the
        // content clipboard, with the page title as the clip label.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            ClipboardManager clipboard;
            clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(text);
        } else {
            android.content.ClipboardManager clipboard;
            clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText(mWebView.getTitle(), text);
            clipboard.setPrimaryClip(clip);
        }
        // The confirmation toast is shown on both API paths.
        Toast.makeText(getApplicationContext(), getString(MelsadexRes.getResId(getApplicationContext(), "string", "melsadex_clipboard_toast")), Toast.LENGTH_SHORT).show();
    }

    /**
     * Allows to determine the default android web browser.
     *
     * @return a string reprensenting the name of the default browser app
     */
    private String getDefaultBrowserName() {
        // Resolving this intent gives the user's prefered browser on the device
        Intent defaultIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://"));
        // With MATCH_DEFAULT_ONLY, only an activity the user set as default for an http view
        // intent gives a usable label.
        ResolveInfo resolveInfo = getPackageManager().resolveActivity(defaultIntent, PackageManager.MATCH_DEFAULT_ONLY);
        // When there is no resolved activity or no task affinity, the generic "open in browser"
        // label is used.
        if (resolveInfo == null || resolveInfo.activityInfo.taskAffinity == null) {
            return getString(MelsadexRes.getResId(this, "string", "melsadex_action_browser_open_nodefault"));
        } else {
            // The label joins the "open" string, a space and the browser app's label.
            return getString(MelsadexRes.getResId(this, "string", "melsadex_action_browser_open")) + " " + resolveInfo.loadLabel(getPackageManager()).toString();
        }
    }

    /**
     * Allows to arrange the different actions offered to the user.
     */
    @SuppressLint("NewApi")
    private void setupActionBar() {
        int get_res_id;

        // Find action bar + buttons
        get_res_id = MelsadexRes.getResId(this, "id", "melsadex_ActionBarRefresh");
        mAbRefreshButton = (ImageButton) findViewById(get_res_id);

        get_res_id = MelsadexRes.getResId(this, "id", "melsadex_ActionBarBack");
        mAbBackButton = (ImageButton) findViewById(get_res_id);

        get_res_id = MelsadexRes.getResId(this, "id", "melsadex_ActionBarMore");
        mAbMoreButton = (ImageButton) findViewById(get_res_id);

        get_res_id = MelsadexRes.getResId(this, "id", "melsadex_ActionBarTitle");
        mAbTitleTextView = (TextView) findViewById(get_res_id);

        get_res_id = MelsadexRes.getResId(this, "id", "melsadex_ActionBarSubtitle");
        mAbSubtitleTextView = (TextView) findViewById(get_res_id);

        get_res_id = MelsadexRes.getResId(this, "id", "melsadex_ActionBarProgress");
        mAbProgressBar = (ProgressBar) findViewById(get_res_id);


        // Find popup + menu item
        mPopupMenu = new PopupMenu(this, mAbMoreButton);
        mPopupMenu.getMenuInflater().inflate(MelsadexRes.getResId(this, "menu", "melsadex_browser"), mPopupMenu.getMenu());

        get_res_id = MelsadexRes.getResId(this, "id", "action_browser_open");
        MenuItem miOpen = mPopupMenu.getMenu().findItem(get_res_id);

        get_res_id = MelsadexRes.getResId(this, "id", "action_copy");
        MenuItem miCopy = mPopupMenu.getMenu().findItem(get_res_id);


        // The copy entry is hidden below API 11, matching the clipboard code path.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            miCopy.setVisible(false);
        }


        // Default browser name
        if (null == mDefaultBrowserName) {
            miOpen.setTitle(getString(MelsadexRes.getResId(this, "string", "melsadex_action_browser_open_nodefault")));
        } else {
            miOpen.setTitle(mDefaultBrowserName);
        }

        // Handle overflow menu item clicks
        mPopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            /**
             * @param item : MenuItem
             * @return boolean
             */
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // ID
                int get_id = item.getItemId();
                // Ids are resolved by name through MelsadexRes at run time, so they are compared with
                // if/else rather than used as switch constants.
                int open_id = MelsadexRes.getResId(BrowserActivity.this, "id", "action_browser_open");
                int copy_id = MelsadexRes.getResId(BrowserActivity.this, "id", "action_copy");
                if (get_id == open_id) {

                    // Only a URL matching Patterns.WEB_URL is handed to an external viewer;
                    // anything else gets a "malformed URL" toast.
                    if (Patterns.WEB_URL.matcher(mWebView.getUrl()).matches()) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mWebView.getUrl()));
                        startActivity(intent);
                    } else {
                        Toast.makeText(getApplicationContext(), BrowserActivity.this.getString(MelsadexRes.getResId(BrowserActivity.this, "string", "melsadex_toast_openurl_malformated")), Toast.LENGTH_SHORT).show();
                    }
                } else if (get_id == copy_id) {
                    copyToClipBoard(mWebView.getUrl());
                }
                // Every item click is reported as consumed, including ids that match neither
                // action.
                return true;
            }
        });

        // Click listener for "refresh" button
        mAbRefreshButton.setOnClickListener(new View.OnClickListener() {
            /**
             * @param v : View
             */
            @Override
            public void onClick(View v) {
                mWebView.reload();
            }
        });

        // Click listener for "back" button
        mAbBackButton.setOnClickListener(new View.OnClickListener() {
            /**
             * @param v : View
             */
            @Override
            public void onClick(View v) {
                // This goes through the activity's back handling, so it closes the browser rather
                // than stepping back in the web history.
                onBackPressed();
            }
        });

        // Click listener for "more" button
        mAbMoreButton.setOnClickListener(new View.OnClickListener() {
            /**
             * @param v : View
             */
            @SuppressLint("NewApi")
            @Override
            public void onClick(View v) {
                // Below API 11 the "more" button does nothing, so the popup is never shown.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                    return;
                }
                mPopupMenu.show();
            }
        });
        // The action bar keeps its layout background unless the configuration supplies a drawable.
        if (mAdContent.getConfiguration().actionBarBackgroundDrawable != null) {
            final View actionBar = findViewById(MelsadexRes.getResId(this, "id", "melsadex_ActionBar"));
            ViewUtils.setBackground(actionBar, mAdContent.getConfiguration().actionBarBackgroundDrawable);
        }
    }

    /**
     * Allows to set a title for the action bar. The title could also be used as 'Activity' title.
     *
     * @param title action bar title that have to be displayed
     */
    private void setAbTitle(String title) {
        // This also sets the activity title, so the window title follows the action bar title.
        setTitle(title);
        mAbTitleTextView.setText(title);
    }

    /**
     * Allows to set a subtitle for the action bar.
     *
     * @param subtitle subtitle of the action bar
     */
    private void setAbSubtitle(String subtitle) {
        mAbSubtitleTextView.setText(subtitle);
    }

    /**
     * Allows you to assign a value to the progress bar in the action bar.
     *
     * @param progress progress value of the bar to be displayed
     */
    private void setAbProgress(int progress) {
        // Any value of 100 or more hides the bar. For example, 42 shows the bar at 42, and 100
        // hides it.
        if (progress >= 100) {
            mAbProgressBar.setVisibility(View.GONE);
        } else {
            mAbProgressBar.setProgress(progress);
            mAbProgressBar.setVisibility(View.VISIBLE);
        }
    }

}
