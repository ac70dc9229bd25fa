/*
 * Shows a full-screen ad in one of two modes, chosen by whether the launching intent carries a
 * "vurl" extra. In video mode, onCreate reads tracking URL lists and download metadata from the
 * extras, plays the video over a hidden landing-page WebView, and the VideoPlayerListener
 * callbacks fire those lists, reveal the close button and, on completion, swap the player for the
 * page. Touches on the page, .apk links and WebView downloads all build a Record through
 * insertDownloadRecord and start DownloadService, gated by the static databaseId so that one
 * download starts per ad. In wrapper mode, an AdActivityContentWrapper passed as a Sharable extra
 * supplies a WebView that is centred over a translucent backdrop with its own close button.
 * Tracking requests are queued through HttpUtil by sendProgressTrack and sendTrack.
 */
package com.altavel.adsdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.altavel.adsdk.net.HttpUtil;
import com.altavel.adsdk.utils.DatabaseUtils;
import com.altavel.adsdk.utils.MD5;
import com.altavel.adsdk.utils.Record;
import com.altavel.adsdk.utils.SDKLog;
import com.altavel.adsdk.utils.Sharable;
import com.altavel.adsdk.utils.Utils;
import com.altavel.adsdk.video.Player;
import com.altavel.adsdk.video.VideoPlayerListener;
import com.altavel.adsdk.video.VideoPlayerView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The activity is its own player listener, WebView download listener and touch listener, so player
 * events, page downloads and landing-page taps all arrive here and share the fields below.
 */
public class InterstitialAdActivity extends Activity
        implements VideoPlayerListener, DownloadListener, View.OnTouchListener {
    /**
     * Intent key for the Sharable-wrapped content wrapper; the startActivity helpers write it and
     * the wrapper branch of onCreate reads it back with getParcelable.
     */
    public static final String CONTENT_WRAPPER_EXTRA =
            "AdActivityContentWrapper";
    /**
     * Id of the download record started from a video ad, where zero means none has started;
     * video-mode onCreate resets it, and the touch, .apk-link and download-start paths each start
     * DownloadService only while it is zero and then store the new id, so a later trigger still
     * inserts a record but starts no second download.
     */
    public static long databaseId = 0;
    // intent extras
    private WebView adWebView;// 静态资源展示容器
    private FrameLayout webViewLayout;
    /**
     * Besides being played, this URL is hashed with MD5 to find a cached copy of the video on
     * disk.
     */
    private String vurl;
    /**
     * When non-empty, this HTML is loaded into adWebView in place of vlpg.
     */
    private String vhtml;
    /**
     * Also serves as the download URL that onTouch records when the landing page is tapped.
     */
    private String vlpg;// 落地url

    private Context context;
    /**
     * Delay in seconds before the close button appears; zero means it appears once playback
     * reaches a third of the duration (see onVideoProgress).
     */
    private int keep;

    /**
     * Updated by every onVideoProgress call and substituted for the {_PLAYMSEC_} placeholder in
     * progress tracking URLs.
     */
    private int currentPosition = 0;
    /**
     * These lists are fired at fixed points: lpgclick when a download starts, lpgclose on destroy
     * after completion, vs on first play, vc and imp on completion, vi on destroy before
     * completion; cname is only stored in the download record.
     */
    public ArrayList<String> lpgclick = new ArrayList<>();
    public ArrayList<String> lpgclose = new ArrayList<>();
    public ArrayList<String> vs = new ArrayList<>();
    public ArrayList<String> vc = new ArrayList<>();
    public ArrayList<String> vi = new ArrayList<>();
    public ArrayList<String> imp = new ArrayList<>();
    public ArrayList<String> cname = new ArrayList<>();

    /**
     * These lists are never requested here; insertDownloadRecord joins each with Utils.list2String
     * and stores the result in the Record.
     */
    public ArrayList<String> downsucc = new ArrayList<>();
    public ArrayList<String> installsucc = new ArrayList<>();
    public ArrayList<String> appactive = new ArrayList<>();
    /**
     * These values are copied as they are into the Record built by insertDownloadRecord.
     */
    public int sin;
    public int rpt;
    public String md5;
    public String pkg;
    public String appname;
    public String appicon;
    /**
     * Maps a playback position to URLs that are fired when onVideoProgress reports exactly that
     * position; the "pt" extra replaces this empty default.
     */
    public HashMap<Integer, ArrayList<String>> pt = new HashMap<>();
    /**
     * Root view in video mode only; the wrapper branch of onCreate builds its own local view with
     * the same name and leaves this field null.
     */
    FrameLayout contentView;
    /**
     * Built in onCreate but added to the screen only by message 0 of mHandler.
     */
    ImageButton closeButton;
    /**
     * Makes sure the start callback and the vs list fire only once, however many play events
     * arrive.
     */
    boolean isStart = false;

    private AdActivityContentWrapper adActivityContentWrapper = null;
    private VideoPlayerView videoPlayerView;
    /**
     * Set by onVideoComplete; it decides whether the close button asks before closing, whether
     * onPause and onResume touch the player, and which list onDestroy sends.
     */
    private boolean isComplete = false;
    /**
     * Created on the thread that builds the activity, so message 0 runs where views may be
     * changed; it is sent from the keep timer, from progress past a third, and from completion, so
     * it can arrive several times.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Message 0 attaches the close button top-right as a 23 dp square, e.g. 69 px at
            // density 3; a repeat add of the same button throws because it already has a parent,
            // and the empty catch ignores it, so the first add is the one that stays.
            switch (msg.what) {
                case 0:
                    try {
                        DisplayMetrics dm = getResources().getDisplayMetrics();
                        float density = dm.density;
                        // Zero for any density, so in practice only the unscaled 12 px top and
                        // right margins apply.
                        int padding = (int) (0 * density);
                        int width = (int) (23 * density);
                        FrameLayout.LayoutParams layout =
                                new FrameLayout.LayoutParams(width, width,
                                        Gravity.TOP | Gravity.RIGHT);
                        layout.setMargins(padding, 12, 12, padding);
                        contentView.addView(closeButton, layout);
                        contentView.requestLayout();
                    } catch (Exception e) {
                    }
                    break;
            }
        }
    };

    /**
     * Opens the wrapper mode with no extra bundle.
     */
    public static void startActivity(Context context,
                                     AdActivityContentWrapper contentWrapper) {
        startActivity(context, contentWrapper, null);
    }

    /**
     * Does the same as the three-argument startActivity; FLAG_ACTIVITY_NEW_TASK is needed because
     * the caller's context need not be an Activity.
     */
    public static void startPushActivity(Context context,
                                         AdActivityContentWrapper contentWrapper, Bundle extras) {
        Intent i = new Intent(context, InterstitialAdActivity.class);
        if (extras != null) {
            i.putExtras(extras);
        }
        // Wrapping the object in Sharable lets it travel as a Parcelable intent extra, which
        // onCreate reads back with getParcelable.
        Sharable<AdActivityContentWrapper> wrapperSharable =
                new Sharable<AdActivityContentWrapper>(contentWrapper,
                        CONTENT_WRAPPER_EXTRA);
        i.putExtra(CONTENT_WRAPPER_EXTRA, wrapperSharable);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }

    /**
     * Any extras are copied into the intent first; if they include "vurl", onCreate takes the
     * video branch rather than the wrapper branch.
     */
    public static void startActivity(Context context,
                                     AdActivityContentWrapper contentWrapper, Bundle extras) {
        Intent i = new Intent(context, InterstitialAdActivity.class);
        if (extras != null) {
            i.putExtras(extras);
        }
        final Sharable<AdActivityContentWrapper> wrapperSharable =
                new Sharable<AdActivityContentWrapper>(contentWrapper,
                        CONTENT_WRAPPER_EXTRA);
        i.putExtra(CONTENT_WRAPPER_EXTRA, wrapperSharable);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }

    /**
     * The presence of "vurl" picks the mode, and each branch catches any Throwable and finishes,
     * so a bad intent closes the screen instead of crashing the app.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        if (getIntent().hasExtra("vurl")) {
            try {
                /**
                 * 设置全屏幕
                 */
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
                // requestFeature must run before setContentView, which is why window setup comes
                // first in both branches.
                getWindow().requestFeature(Window.FEATURE_NO_TITLE);

                if (getIntent().hasExtra("vurl")) {
                    vurl = getIntent().getStringExtra("vurl");
                }

                // finish() only schedules the close, so the rest of this setup still runs for this
                // instance.
                if (TextUtils.isEmpty(vurl)) {
                    finish();
                }

                // Resetting the shared id lets this new ad start its own download.
                databaseId = 0;

                if (getIntent().hasExtra("vhtml")) {
                    vhtml = getIntent().getStringExtra("vhtml");
                }
                if (getIntent().hasExtra("lpg")) {
                    vlpg = getIntent().getStringExtra("lpg");
                }
                if (getIntent().hasExtra("lpgclick")) {
                    lpgclick.addAll(
                            getIntent().getStringArrayListExtra("lpgclick"));
                }
                if (getIntent().hasExtra("lpgclose")) {
                    lpgclose.addAll(
                            getIntent().getStringArrayListExtra("lpgclose"));
                }
                if (getIntent().hasExtra("vs")) {
                    vs.addAll(getIntent().getStringArrayListExtra("vs"));
                }
                if (getIntent().hasExtra("vc")) {
                    vc.addAll(getIntent().getStringArrayListExtra("vc"));
                }
                if (getIntent().hasExtra("vi")) {
                    vi.addAll(getIntent().getStringArrayListExtra("vi"));
                }
                if (getIntent().hasExtra("imp")) {
                    imp.addAll(getIntent().getStringArrayListExtra("imp"));
                }
                if (getIntent().hasExtra("keep")) {
                    keep = getIntent().getIntExtra("keep", 0);
                }
                /**
                 * 广告容器
                 */
                contentView = new FrameLayout(this);
                // Black backdrop behind both the video and the landing page.
                contentView.setBackgroundColor(Color.BLACK);

                // Starts each instance in the playing state, which drives the close-button dialog
                // and the pause/resume handling.
                isComplete = false;
                /**
                 * 落地页网页视图，视频播放完成后展示。
                 */
                {
                    webViewLayout = new FrameLayout(this);
                    adWebView = new WebView(this);
                    adWebView.setAnimationCacheEnabled(true);
                    adWebView.setDrawingCacheEnabled(true);
                    adWebView.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
                    adWebView.setHorizontalScrollBarEnabled(false);
                    adWebView.setVerticalScrollBarEnabled(true);
                    adWebView.setVerticalScrollbarOverlay(true);
                    // 接受 cookies
                    CookieManager.getInstance().setAcceptCookie(true);
                    WebSettings mSettings = adWebView.getSettings();

                    mSettings.setJavaScriptEnabled(true);
                    mSettings.setDefaultTextEncodingName("utf-8");
                    mSettings.setJavaScriptCanOpenWindowsAutomatically(true);
                    mSettings.setGeolocationEnabled(true);
                    mSettings.setAllowFileAccess(true);
                    mSettings.setSupportZoom(false);
                    mSettings.setBuiltInZoomControls(false);
                    mSettings.setSaveFormData(true);
                    // Cached resources are used even when stale, and the network is used only when
                    // nothing is cached.
                    mSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
                    mSettings.setLightTouchEnabled(true);
                    mSettings.setLoadWithOverviewMode(true);
                    mSettings.setUseWideViewPort(true);
                    mSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);

                    // 开启DOM storage API 功能
                    mSettings.setDomStorageEnabled(true);

                    mSettings.setDatabaseEnabled(true);
                    // The database path only matters below KitKat, so it is set only on those
                    // versions.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                        mSettings.setDatabasePath(
                                "/data/data/" + this.getPackageName() +
                                        "/databases/");
                    }

                    File file = getCacheDir();
                    if (file != null) {
                        String sdCachePath = file.getAbsolutePath();
                    }
                    mSettings.setLayoutAlgorithm(
                            WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                        adWebView.setScrollBarSize(2);
                    // Renders the page in a software layer instead of with hardware acceleration.
                    adWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

                    // LPGClient routes links and .apk URLs, LPGWebChromeClient answers JavaScript
                    // dialogs, and this activity receives downloads the page starts.
                    adWebView.setWebViewClient(new LPGClient());
                    adWebView.setWebChromeClient(new LPGWebChromeClient());
                    adWebView.setDownloadListener(this);
                    // Inline HTML wins over the landing URL; the HTML is loaded with an empty base
                    // URL and history URL.
                    if (TextUtils.isEmpty(vhtml)) {
                        adWebView.loadUrl(vlpg);
                    } else {
                        // 使用默认的base自URL加载html。
                        adWebView.loadDataWithBaseURL("", vhtml, "text/html",
                                "UTF-8", "");
                    }

                    // HTML广告视图大小设置。
                    ViewGroup.LayoutParams lp = new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT);
                    // The page fills webViewLayout, which is kept GONE so the video is the only
                    // thing seen until completion.
                    webViewLayout.addView(adWebView, lp);
                    //视图默认为隐藏。
                    webViewLayout.setVisibility(View.GONE);
                    contentView.addView(webViewLayout,
                            new FrameLayout.LayoutParams(
                                    FrameLayout.LayoutParams.MATCH_PARENT,
                                    FrameLayout.LayoutParams.MATCH_PARENT));
                }
                // 视频播放等广告
                videoPlayerView = new VideoPlayerView(this);
                // Added after webViewLayout, so in the FrameLayout it draws above the landing
                // page.
                contentView.addView(videoPlayerView,
                        new FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.MATCH_PARENT,
                                FrameLayout.LayoutParams.MATCH_PARENT));

                // Cached file name is DL_PATH plus the MD5 of vurl plus ".mp4"; when that file
                // exists it is played from disk, otherwise the remote URL is streamed.
                File file = new File(
                        DownloadService.DL_PATH + MD5.getMD5(vurl) + ".mp4");
                if (file.exists()) {
                    videoPlayerView.playAd(file.getPath());
                } else {
                    videoPlayerView.playAd(vurl);
                }

                // Registers this activity for play, progress, completion and error callbacks.
                videoPlayerView.addCallback(this);

                // The button is built here but shown later by mHandler; a failure to read the
                // asset is swallowed and leaves the ad without a working button.
                try {
                    closeButton = new ImageButton(this);
                    InputStream is = getAssets().open("uniplayad_close.png");
                    Drawable drawable =
                            Drawable.createFromStream(is, "uniplayad_close.png");
                    closeButton.setBackgroundDrawable(drawable);
                    closeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Before completion the player is paused and a dialog that cannot be
                            // dismissed offers to resume or to finish; finishing leads onDestroy
                            // to send vi, while after completion a click finishes at once and
                            // onDestroy sends lpgclose.
                            if (!isComplete) {
                                if (videoPlayerView != null) {
                                    videoPlayerView.pause();// 先暂停播放
                                }
                                AlertDialog.Builder builder = new AlertDialog.Builder(
                                        context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
                                builder.setTitle("提示！");
                                builder.setMessage("现在关闭无法得到奖励！是否关闭？");
                                builder.setPositiveButton("继续观看",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(
                                                    DialogInterface arg0,
                                                    int arg1) {
                                                if (videoPlayerView != null) {
                                                    videoPlayerView
                                                            .resume();// 继续播放
                                                }
                                            }
                                        });

                                builder.setNegativeButton("确认退出",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(
                                                    DialogInterface arg0,
                                                    int arg1) {
                                                finish();
                                            }
                                        });
                                builder.setCancelable(false);
                                builder.show();
                            } else {
                                finish();
                            }
                        }

                    });
                } catch (Exception e) {
                }

                setContentView(contentView);

                // keep is in seconds and becomes a delay in milliseconds, e.g. keep 5 gives 5000.
                if (keep != 0) {
                    mHandler.sendEmptyMessageDelayed(0, keep * 1000l);
                }

                // These extras are read after the screen is set up; they are used only later, by
                // insertDownloadRecord and by the touch and progress handlers.
                if (getIntent().hasExtra("downsucc")) {
                    downsucc.addAll(
                            getIntent().getStringArrayListExtra("downsucc"));
                }

                if (getIntent().hasExtra("installsucc")) {
                    installsucc.addAll(
                            getIntent().getStringArrayListExtra("installsucc"));
                }

                if (getIntent().hasExtra("appactive")) {
                    appactive.addAll(
                            getIntent().getStringArrayListExtra("appactive"));
                }

                if (getIntent().hasExtra("cname")) {
                    cname.addAll(getIntent().getStringArrayListExtra("cname"));
                }

                if (getIntent().hasExtra("sin")) {
                    sin = getIntent().getIntExtra("sin", 0);
                }

                if (getIntent().hasExtra("md5")) {
                    md5 = getIntent().getStringExtra("md5");
                }

                if (getIntent().hasExtra("pkg")) {
                    pkg = getIntent().getStringExtra("pkg");
                }

                if (getIntent().hasExtra("rpt")) {
                    rpt = getIntent().getIntExtra("rpt", 0);
                }

                if (getIntent().hasExtra("appname")) {
                    appname = getIntent().getStringExtra("appname");
                }

                if (getIntent().hasExtra("appicon")) {
                    appicon = getIntent().getStringExtra("appicon");
                }

                // The unchecked cast replaces the empty default map; an extra of another type
                // throws here, and the outer catch then finishes the activity.
                if (getIntent().hasExtra("pt")) {
                    pt = (HashMap<Integer, ArrayList<String>>) getIntent()
                            .getSerializableExtra("pt");
                }

                // Tap-to-download is on only when "istouch" is exactly 1.
                if (getIntent().hasExtra("istouch") &&
                        getIntent().getIntExtra("istouch", 0) == 1) {
                    adWebView.setOnTouchListener(this);
                }

                // The logo is shown only when "hidelogo" is present and 0; a missing extra hides
                // it. It is a 200 by 80 px image in the top-left corner.
                if (getIntent().hasExtra("hidelogo") &&
                        getIntent().getIntExtra("hidelogo", 0) == 0) {
                    try {
                        DisplayMetrics dm = getResources().getDisplayMetrics();

                        ImageView logoImage = new ImageView(context);
                        InputStream is =
                                getAssets().open("uniplayad_logo.png");
                        Drawable logoDrawable = Drawable
                                .createFromStream(is, "uniplayad_logo.png");
                        logoImage.setImageDrawable(logoDrawable);

                        float density = dm.density;
                        int padding = (int) (0 * density);
                        FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(200, 80,
                                Gravity.TOP | Gravity.LEFT);
                        layout.setMargins(0, 0, padding, padding);
                        contentView.addView(logoImage, layout);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Throwable e) {
                finish();
            }
        } else {
            // Wrapper mode: the extras must hold the Sharable under CONTENT_WRAPPER_EXTRA; if they
            // are missing, a NullPointerException reaches the outer catch and the activity
            // finishes.
            try {

                Bundle extras = getIntent().getExtras();

                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
                getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                /* 广告背景容器 */
                FrameLayout contentView = new FrameLayout(this);
                // Translucent black (alpha 120 of 255), so the app behind stays faintly visible
                // around the centred ad.
                contentView.setBackgroundColor(Color.argb(120, 0, 0, 0));
                /* 内嵌广告容器 */
                FrameLayout adLayout = new FrameLayout(this);
                adLayout.setLayoutParams(
                        new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                                FrameLayout.LayoutParams.WRAP_CONTENT,
                                Gravity.CENTER));
                Sharable<AdActivityContentWrapper> wrapperSharable =
                        extras.getParcelable(CONTENT_WRAPPER_EXTRA);
                adActivityContentWrapper = wrapperSharable.obj();
                View wrapperView =
                        adActivityContentWrapper.getContentView(this);
                ViewGroup.LayoutParams lp =
                        adActivityContentWrapper.getContentLayoutParams();
                // The next line casts the wrapper's view to WebView and calls the page's
                // getShowUrl function; a view of any other type throws and the outer catch
                // finishes the activity.
                adLayout.addView(wrapperView, lp);

                ((WebView) wrapperView).loadUrl("javascript:getShowUrl()");

                DisplayMetrics dm = getResources().getDisplayMetrics();

                try {
                    ImageButton closeButton = new ImageButton(this);
                    InputStream is =
                            getAssets().open("uniplayad_close.png");
                    Drawable drawable = Drawable
                            .createFromStream(is, "uniplayad_close.png");
                    closeButton.setBackgroundDrawable(drawable);

                    float density = dm.density;
                    int padding = (int) (0 * density);
                    int width = (int) (23 * density);
                    FrameLayout.LayoutParams lps = new FrameLayout.LayoutParams(width, width,
                            Gravity.TOP | Gravity.RIGHT);
                    // All margins are zero, so the button sits flush in the top-right corner of
                    // the ad.
                    lps.setMargins(padding, padding, padding, padding);
                    adLayout.addView(closeButton, lps);
                    // Stops the wrapper's content before finishing.
                    closeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (adActivityContentWrapper != null) {
                                adActivityContentWrapper.stopContent();
                            }
                            finish();
                        }
                    });
                } catch (IOException e) {
                    e.printStackTrace();
                }
                contentView.addView(adLayout);
                setContentView(contentView);
            } catch (Throwable e) {
                finish();
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * A back-key press is reported as unhandled and is never passed to Activity.onKeyDown; every
     * other key takes the default path.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Active only when "istouch" was 1 and a landing URL exists. On finger-up it records vlpg, and
     * if no download has started it stores the id, fires lpgclick, starts DownloadService and
     * finishes. Returning false lets the WebView still handle the same touch, and exceptions are
     * swallowed.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        try {
            if (v == adWebView && !TextUtils.isEmpty(vlpg)) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        long id = insertDownloadRecord(context, vlpg);
                        if (InterstitialAdActivity.databaseId == 0) {
                            Utils.showToast(context, "正在下载中...请稍候!");
                            InterstitialAdActivity.databaseId = id;
                            this.sendProgressTrack(this.lpgclick);
                            DownloadService.actionDownloadStart(context,
                                    "b", id);
                            finish();
                        }
                        break;
                }
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Decides how each link from the landing page is handled, based on its scheme and path.
     */
    private class LPGClient extends WebViewClient {
        /**
         * http(s) links to a path ending in .apk (checked case-insensitively, so "/app.APK"
         * counts) start the download flow and close the ad; other http(s) links reload in this
         * view, tel and sms links go to the system and the ad stays open, and any other scheme
         * goes to the system and the ad closes. A URL with no scheme throws, and the catch hands
         * it to the default handling.
         */
        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, String url) {
            boolean result = false;
            try {
                SDKLog.e("shouldOverrideUrlLoading", url);
                Uri destinationURI = Uri.parse(url);
                String scheme = destinationURI.getScheme().toLowerCase();
                if (scheme.equals("http") || scheme.equals("https")) {
                    if (destinationURI.getPath().toLowerCase().endsWith(".apk")) {
                        long id = insertDownloadRecord(context, url);
                        if (InterstitialAdActivity.databaseId == 0) {
                            Utils.showToast(context, "正在下载中...请稍候!");
                            InterstitialAdActivity.databaseId = id;
                            InterstitialAdActivity.this.sendProgressTrack(InterstitialAdActivity.this.lpgclick);
                            DownloadService.actionDownloadStart(context,
                                    "b", id);
                        }
                        finish();
                    } else {
                        // 调整页面图片宽度后加载
                        view.loadUrl("javascript:var imgs = document.getElementsByTagName(‘img’);" +
                                "for(var i = 0; i<imgs.length; i++){" +
                                "imgs[i].style.width = ‘100%';imgs[i].style.height = ‘auto';}");
                        // An injected script first resizes page images to full width, then the URL
                        // is loaded in this same view.
                        view.loadUrl(url);
                        result = false;
                    }
                } else if (scheme.equals("tel")) {
                    // tel and sms links open in another app through ACTION_VIEW and the landing
                    // page stays open; NEW_TASK is added because startActivity is called through
                    // the context field.
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setData(Uri.parse(url));
                    context.startActivity(intent);
                    result = true;
                } else if (scheme.equals("sms")) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setData(Uri.parse(url));
                    context.startActivity(intent);
                    result = true;
                } else {
                    //处理其他scheme头的链接.
                    Intent intent = new Intent();
                    // Unknown schemes, such as app deep links, are handed to the system and the ad
                    // is then closed.
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setData(Uri.parse(url));
                    context.startActivity(intent);
                    finish();
                    result = true;
                }

            } catch (Exception e) {
                e.printStackTrace();
                result = super.shouldOverrideUrlLoading(view, url);
            }
            return result;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }
    }

    /**
     * Handles JavaScript dialogs, title and progress changes, and geolocation requests from the
     * landing page.
     */
    private class LPGWebChromeClient extends WebChromeClient {

        /**
         * The alert is shown only while the activity is still alive, and the result is confirmed
         * straight away so the page does not wait for the OK button; true is returned either way.
         */
        @Override
        public boolean onJsAlert(WebView view, String url, String message,
                                 JsResult result) {
            if (!InterstitialAdActivity.this.isDestroyed() &&
                    !InterstitialAdActivity.this.isFinishing()) {
                AlertDialog dialog =
                        new AlertDialog.Builder(InterstitialAdActivity.this,
                                AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                                .setMessage(message)
                                .setPositiveButton("确定",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(
                                                    DialogInterface arg0,
                                                    int arg1) {
                                            }
                                        }).create();
                dialog.show();
                result.confirm();
            }
            return true;
        }

        /**
         * The page's confirm() is accepted before the default implementation runs.
         */
        @Override
        public boolean onJsConfirm(WebView view, String url, String message,
                                   JsResult result) {
            result.confirm();
            return super.onJsConfirm(view, url, message, result);
        }

        /**
         * The prompt is confirmed with no input value before the default implementation runs.
         */
        @Override
        public boolean onJsPrompt(WebView view, String url, String message,
                                  String defaultValue, JsPromptResult result) {
            result.confirm();
            return super.onJsPrompt(view, url, message, message, result);
        }

        /**
         * Mirrors the page title onto the activity.
         */
        @Override
        public void onReceivedTitle(WebView view, String title) {
            InterstitialAdActivity.this.setTitle(title);

            super.onReceivedTitle(view, title);
        }

        /**
         * Forwards page load progress to the activity's window progress.
         */
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            InterstitialAdActivity.this.setProgress(newProgress);
            super.onProgressChanged(view, newProgress);
        }

        @Override
        public void onGeolocationPermissionsHidePrompt() {
            super.onGeolocationPermissionsHidePrompt();
        }

        /**
         * Each origin that asks is granted location access, and the grant is not kept for later
         * requests.
         */
        @Override
        public void onGeolocationPermissionsShowPrompt(String origin,
                                                       GeolocationPermissions.Callback callback) {
            super.onGeolocationPermissionsShowPrompt(origin, callback);
            callback.invoke(origin, true, false);
        }
    }

    /**
     * Builds a download record from the URL and the metadata read from the intent, and stores it
     * with DatabaseUtils. The package name is set only when non-empty, and the lists are joined by
     * Utils.list2String. The returned id is what callers store in databaseId and pass to
     * DownloadService.
     */
    public long insertDownloadRecord(Context context, String url) {
        Record record = new Record();
        record.setUrl(url);
        if (!TextUtils.isEmpty(this.pkg)) {
            record.setPkgName(pkg);
        }
        record.setCname(Utils.list2String(this.cname));
        record.setDownsucc(Utils.list2String(this.downsucc));
        record.setInstallsucc(Utils.list2String(this.installsucc));
        record.setAppactive(Utils.list2String(this.appactive));
        record.setApkmd5(md5);
        record.setSin(sin);
        record.setRpt(rpt);
        record.setAppname(appname);
        record.setAppicon(appicon);
        return DatabaseUtils.insertRecord(context, record);
    }

    /**
     * Runs when the page starts a download. It follows the same gate as onTouch but keeps the ad
     * open, and it uses only the URL, ignoring the MIME type and length.
     */
    @Override
    public void onDownloadStart(String url, String userAgent,
                                String contentDisposition,
                                String mimetype,
                                long contentLength) {
        SDKLog.e("onDownloadStart", url);
        long id = insertDownloadRecord(context, url);
        if (InterstitialAdActivity.databaseId == 0) {
            Utils.showToast(context, "正在下载中...请稍候!");
            InterstitialAdActivity.databaseId = id;
            this.sendProgressTrack(this.lpgclick);
            DownloadService.actionDownloadStart(context,
                    "b", id);
        }
    }


    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    /**
     * No action is taken for clicks on the video.
     */
    @Override
    public void onVideoClick(Player player) {

    }

    /**
     * isComplete is set first so the close button, onPause/onResume and onDestroy switch to
     * after-completion behaviour. Then vc fires, the player is hidden, the landing page is shown,
     * and imp fires through sendTrack, so placeholders in imp are not filled. The finally block
     * shows the close button even if the swap threw.
     */
    @Override
    public void onVideoComplete(Player player) {
        try {
            isComplete = true;
            this.sendProgressTrack(this.vc);
            videoPlayerView.setVisibility(View.GONE);
            adWebView.requestFocus();
            adWebView.requestLayout();
            webViewLayout.setVisibility(View.VISIBLE);
            sendTrack(imp);
        } catch (Exception e) {
        } finally {
            mHandler.sendEmptyMessageDelayed(0, 0);
        }
    }

    /**
     * The listener is told playback failed and the ad closes; isComplete is still false, so
     * onDestroy then sends vi.
     */
    @Override
    public void onVideoError(Player player) {
        if (VideoAd.getInstance().getVideoAdListener() != null) {
            VideoAd.getInstance().getVideoAdListener()
                    .onVideoAdFailed("播放失败");
        }
        finish();
    }

    @Override
    public void onVideoPause(Player player) {
    }

    /**
     * Pause and resume touch the player only during playback; after completion it is left alone.
     * In wrapper mode the player is null and these do nothing extra.
     */
    @Override
    protected void onResume() {
        if (videoPlayerView != null && !isComplete) {
            videoPlayerView.resume();
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        if (videoPlayerView != null && !isComplete) {
            videoPlayerView.pause();
        }
        super.onPause();
    }

    /**
     * Only video mode has a player, so tracking here runs only in that mode: lpgclose and the
     * completion callback after completion, vi before it. Any Throwable is swallowed so
     * super.onDestroy always runs.
     */
    @Override
    protected void onDestroy() {
        try {
            if (videoPlayerView != null) {
                if (isComplete) {
                    this.sendProgressTrack(lpgclose);
                    if (VideoAd.getInstance().getVideoAdListener() != null) {
                        VideoAd.getInstance().getVideoAdListener()
                                .onVideoAdComplete();
                    }
                } else {
                    this.sendProgressTrack(vi);
                }
                videoPlayerView.stopAd();
                videoPlayerView = null;
            }
            System.gc();
        } catch (Throwable e) {
        }
        super.onDestroy();
    }

    /**
     * Only the first play event notifies the listener and sends vs; later play callbacks are
     * ignored.
     */
    @Override
    public void onVideoPlay(Player player) {
        if (!isStart) {
            if (VideoAd.getInstance().getVideoAdListener() != null) {
                VideoAd.getInstance().getVideoAdListener().onVideoAdStart();
            }
            this.sendProgressTrack(vs);
            isStart = true;
        }
    }

    /**
     * 播放进度跟踪
     */
    public void sendProgressTrack(ArrayList<String> urls) {
        // Each URL's {_PLAYMSEC_} placeholder is replaced by currentPosition, e.g.
        // "...t={_PLAYMSEC_}" becomes "...t=15000" when the last progress was 15000, and the
        // result is queued at the head of HttpUtil's queue. A null list throws and is only
        // printed.
        try {
            for (String url : urls) {
                url = url.replace("{_PLAYMSEC_}", currentPosition + "");
                SDKLog.e("sendProgressTrack ", url);
                HttpUtil.AddTaskToQueueHead(url, 260,
                        new ClickParser(), null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 发送跟踪请求
     */
    public void sendTrack(ArrayList<String> urls) {
        // Queues the URLs as they are, with no placeholder substitution.
        try {
            for (String url : urls) {
                HttpUtil.AddTaskToQueueHead(url, 260,
                        new ClickParser(), null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the position and forwards it to the listener. pt matches only on exact equality, so a
     * jump from 4 to 6 skips key 5. When keep is 0, the close button is requested once current
     * reaches max / 3 under integer division, e.g. 10000 of 30000; if max is below 3 this is 0, so
     * any progress qualifies.
     */
    @Override
    public void onVideoProgress(Player player, int current, int max) {
        currentPosition = current;
        if (VideoAd.getInstance().getVideoAdListener() != null) {
            VideoAd.getInstance().getVideoAdListener()
                    .onVideoAdProgress(current, max);
        }

        try {
            if (pt.containsKey(current)) {
                ArrayList<String> show = pt.get(current);
                this.sendProgressTrack(show);
            }
            if (keep == 0 && current >= max / 3) {
                mHandler.sendEmptyMessageDelayed(0, 0);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onVideoResume(Player player) {
    }

    @Override
    public void onVideoVolumeChanged(Player player, int volume) {

    }
}
