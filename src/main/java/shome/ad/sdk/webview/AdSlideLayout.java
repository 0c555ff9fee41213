/*
 * Shows an ad web page in a panel that the user can drag or tap between a hidden height, a middle
 * height and a full height. The constructor builds the children in order: a bottom grab strip,
 * then a frame that holds the web view and a top grab strip laid over it. While a finger moves,
 * touch listeners on both strips and on the web view change the frame's height directly; on
 * release they call setShowStatus, which animates to the target height and reports each frame to
 * the slide listener. loadAd builds the ad request on a background thread and loads it on the main
 * thread through the shared handler, and any link the page follows is sent to an outside browser
 * instead.
 */
package shome.ad.sdk.webview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.InputStream;

/**
 * The panel state lives in showStatus. The vertical layout is the bottom strip stacked above the
 * frame, with content gravity at the bottom, so the frame's height decides how much of the ad is
 * visible. NONE is a separate state that only moves the bottom strip off screen and never changes
 * the frame height.
 */
public class AdSlideLayout extends LinearLayout {

    /**
     * Shared by every instance in the process. Empty means it has not been fetched yet, so loadAd
     * tries again on each call until a lookup gives a value.
     */
    private static String adId = "";
    /**
     * Shared and null until some page finishes loading with a server-app-version cookie. init
     * passes whatever value it holds at that moment to AdTracker.update.
     */
    private static String appVersion;
    private String appId;
    /**
     * Starts at MIN. From then on only animateToStatus changes it.
     */
    private ShomeShowStatus showStatus;

    private long animationTime;
    /**
     * This is the screen height minus topMargin. For example, with a 1920 px screen, a 168 px
     * action bar and a 72 px status bar, topMargin is 240 and maxHeight is 1680. Drags keep the
     * height strictly below this value, but an animation to MAX reaches it exactly.
     */
    private int maxHeight;
    private int middleHeight;
    private int topMargin;
    private int touchSlop;
    private int velocity;

    private FrameLayout container;
    /**
     * Created on the thread that builds the view. loadAd uses it to post the WebView call back
     * from its background thread, and the web view's touch listener uses it for the delayed scroll
     * check.
     */
    private Handler handler = new Handler();
    private ImageView bottomHandle;
    private ConfiguredWebView webView;
    private ImageView topHandle;
    private ShomeListener listener;
    private SlideListener slideListener;
    /**
     * The height animation that is running now or ran last. The link handlers read it, and a link
     * followed while it is running is dropped instead of opened.
     */
    private ValueAnimator animator;

    public AdSlideLayout(Context context) {
        this(context, null);
    }

    public AdSlideLayout(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AdSlideLayout(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // The middle state shows 200 dp of the page, which is converted to pixels once here.
        // setMiddleHeight can replace the value later.
        middleHeight = SdkUtils.dpToPx(200);
        showStatus   = ShomeShowStatus.MIN;
        velocity     = 400;

        this.init();
    }

    /**
     * The order matters here: topMargin must be complete before maxHeight is derived from it. The
     * bottom strip must be added before the frame so that it sits above the frame in the vertical
     * stack.
     */
    private void init() {
        touchSlop     = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        animationTime = getResources().getInteger(android.R.integer.config_mediumAnimTime);
        // Reads the theme's action bar height. If the theme does not define it, the value is 0 and
        // only the status bar counts toward topMargin.
        TypedArray styled = getContext().getTheme().obtainStyledAttributes(new int[] { android.R.attr.actionBarSize });
        topMargin     = (int) styled.getDimension(0, 0);
        styled.recycle();
        topMargin     += getStatusBarHeight();
        maxHeight     = getResources().getDisplayMetrics().heightPixels - topMargin;

        this.setOrientation(VERTICAL);
        this.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);

        /// 최소화 상태일 때 표시될 핸들
        bottomHandle = new ImageView(getContext());
        addView(bottomHandle, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        String bottomLine = "/res/drawable/xhdpi_btn_bottom_line.png";

        // Picks the strip image for the system screen density. Any density not listed here,
        // including the lower ones, uses the xhdpi file.
        switch (Resources.getSystem().getDisplayMetrics().densityDpi) {
            case DisplayMetrics.DENSITY_400:
            case DisplayMetrics.DENSITY_420:
            case DisplayMetrics.DENSITY_XXHIGH:
                bottomLine = "/res/drawable/xxhdpi_btn_bottom_line.png";
                break;

            case DisplayMetrics.DENSITY_560:
            case DisplayMetrics.DENSITY_XXXHIGH:
                bottomLine = "/res/drawable/xxxhdpi_btn_bottom_line.png";
                break;
        }

        // The image is read from the class's classpath resources, not from Android resources. If
        // the file is absent the stream is null and the strip simply has no background.
        InputStream stream = this.getClass().getResourceAsStream(bottomLine);

        if (stream != null) {
            try {
                Bitmap bitmap = NinePatchUtils.loadNinePatch(stream);
                stream.close();

                Drawable drawable;

                // A bitmap without a nine-patch chunk is drawn stretched as a plain bitmap.
                // Otherwise the padding is read from the chunk so that the nine-patch keeps its
                // content insets. Any failure is printed, and the strip stays without a
                // background.
                if (bitmap.getNinePatchChunk() == null) {
                    drawable = new BitmapDrawable(getResources(), bitmap);
                } else {
                    Rect rect = new Rect();
                    NinePatchUtils.readPadding(bitmap.getNinePatchChunk(), rect);
                    drawable = new NinePatchDrawable(getResources(), bitmap, bitmap.getNinePatchChunk(), rect, null);
                }

                // setBackground only exists from API 16 on, so older devices use the older setter.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    bottomHandle.setBackgroundDrawable(drawable);
                } else {
                    bottomHandle.setBackground(drawable);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        /// 웹뷰 컨테이너
        container = new FrameLayout(getContext());
        // A height of 0 leaves only the bottom strip visible, which matches the initial MIN state.
        addView(container, LayoutParams.MATCH_PARENT, 0);

        /// 광고 웹뷰
        webView = new ConfiguredWebView(getContext());
        // This lets window.open and target=_blank links reach onCreateWindow below instead of
        // loading in the same view.
        webView.getSettings().setSupportMultipleWindows(true);
        container.addView(webView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        webView.setWebChromeClient(new ConfiguredWebView.PromptChromeClient(getContext()) {
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMessage) {
                // Hands a WebView that is never attached back through the transport message. Its
                // client catches the new window's first navigation and opens that URL in the
                // browser, so no second window ever appears on screen.
                WebView ghostView = new WebView(view.getContext());

                ghostView.setWebViewClient(new WebViewClient() {
                    @RequiresApi(api = Build.VERSION_CODES.N)
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                        // Same rule as the main page's client: the navigation is always cancelled,
                        // and the URL opens in the browser only when no height animation is
                        // running.
                        if (animator == null || !animator.isRunning()) {
                            SdkUtils.openUrlInBrowser(view.getContext(), request.getUrl().toString(), false);

                            return true;
                        }

                        return true;
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        if (animator == null || !animator.isRunning()) {
                            SdkUtils.openUrlInBrowser(view.getContext(), url, false);

                            return true;
                        }

                        return true;
                    }
                });

                ((WebView.WebViewTransport) resultMessage.obj).setWebView(ghostView);

                // The transport message must be sent for WebView to finish creating the window.
                // Returning true tells WebView that a window was supplied.
                resultMessage.sendToTarget();

                return true;
            }
        });

        webView.setWebViewClient(new ConfiguredWebView.DialogWebViewClient(getContext()) {
            @Override
            public void onPageFinished(WebView view, String url) {
                try {
                    // Scans the cookies for this URL. For example, "a=1; server-app-version=2.3"
                    // is split into pairs, trimmed, and split on "=", which sets appVersion to
                    // "2.3". A pair without "=" makes parts[1] throw, and the catch below swallows
                    // that error.
                    String cookie = CookieManager.getInstance().getCookie(url);

                    if (cookie != null) {
                        for (String pair : cookie.split(";")) {
                            String[] parts = pair.trim().split("=");

                            if ("server-app-version".equals(parts[0])) {
                                appVersion = parts[1];
                                break;
                            }
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // The listener is told about the load even when the cookie scan fails.
                if (listener != null) {
                    listener.onLoadFinished();
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (listener != null) {
                    listener.onLoadStarted();
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // A failed page is stopped, paused and replaced with a blank page before the error
                // is reported. The web view stays paused after this.
                view.stopLoading();
                view.onPause();
                view.loadUrl("about:blank");

                if (listener != null) {
                    listener.onLoadError(errorCode, description);
                }
            }

            @RequiresApi(api = Build.VERSION_CODES.N)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // A failed image or script leaves the page as it is; only the page itself counts.
                if (!request.isForMainFrame()) {
                    return;
                }

                view.stopLoading();
                view.onPause();
                view.loadUrl("about:blank");

                if (listener != null) {
                    listener.onLoadError(error.getErrorCode(), error.getDescription().toString());
                }
            }

            @RequiresApi(api = Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true in both cases means the web view itself never leaves the ad page.
                // The String overload below covers API levels before 24.
                if (animator == null || !animator.isRunning()) {
                    SdkUtils.openUrlInBrowser(view.getContext(), request.getUrl().toString(), false);

                    return true;
                }

                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (animator == null || !animator.isRunning()) {
                    SdkUtils.openUrlInBrowser(view.getContext(), url, false);

                    return true;
                }

                return true;
            }
        });

        /// 최대화 상태일 때 표시될 핸들
        topHandle = new ImageView(getContext());
        container.addView(topHandle, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        topHandle.setVisibility(GONE);

        String topLine = "/res/drawable/xhdpi_btn_top_line.png";

        switch (Resources.getSystem().getDisplayMetrics().densityDpi) {
            case DisplayMetrics.DENSITY_400:
            case DisplayMetrics.DENSITY_420:
            case DisplayMetrics.DENSITY_XXHIGH:
                topLine = "/res/drawable/xxhdpi_btn_top_line.png";
                break;

            case DisplayMetrics.DENSITY_560:
            case DisplayMetrics.DENSITY_XXXHIGH:
                topLine = "/res/drawable/xxxhdpi_btn_top_line.png";
                break;
        }

        stream = this.getClass().getResourceAsStream(topLine);

        if (stream != null) {
            try {
                Bitmap bitmap = NinePatchUtils.loadNinePatch(stream);
                stream.close();

                Drawable drawable;

                if (bitmap.getNinePatchChunk() == null) {
                    drawable = new BitmapDrawable(getResources(), bitmap);
                } else {
                    Rect rect = new Rect();
                    NinePatchUtils.readPadding(bitmap.getNinePatchChunk(), rect);
                    drawable = new NinePatchDrawable(getResources(), bitmap, bitmap.getNinePatchChunk(), rect, null);
                }

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    topHandle.setBackgroundDrawable(drawable);
                } else {
                    topHandle.setBackground(drawable);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        /// 터치 핸들러 설정
        View.OnTouchListener listener = new OnTouchListener() {
            int downY;
            int lastY;
            boolean dragging;
            boolean movingUp;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    dragging  = false;
                    movingUp  = false;
                    downY     = (int) event.getRawY();
                    lastY     = (int) event.getRawY();

                    // Returning true on DOWN is what makes the MOVE and UP events of the gesture
                    // arrive here.
                    return true;
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    ShomeShowStatus status;

                    if (!dragging) {
                        // A tap that never passed the slop toggles the panel: MIN goes to MAX, and
                        // any other state, NONE included, goes to MIN. A drag settles toward the
                        // direction of its last nonzero step.
                        status = showStatus != ShomeShowStatus.MIN ? ShomeShowStatus.MIN : ShomeShowStatus.MAX;
                    } else {
                        status = !movingUp ? ShomeShowStatus.MIN : ShomeShowStatus.MAX;
                    }

                    setShowStatus(status);

                    return true;
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    // diff is positive when the finger moves down, which shrinks the panel. For
                    // example, with a height of 600 and the finger moving from 900 to 880, diff is
                    // -20, the new value is 620, and movingUp becomes true.
                    int diff = (int) (event.getRawY() - lastY);

                    if (Math.abs((int) event.getRawY() - downY) > touchSlop) {
                        dragging = true;
                    }

                    if (dragging) {
                        ViewGroup.LayoutParams layoutParams = container.getLayoutParams();
                        int value = layoutParams.height - diff;

                        // A move event with no vertical change keeps the previous direction.
                        if (diff != 0) {
                            movingUp = diff < 0;
                        }

                        // A step that would go below 0 or reach maxHeight is ignored as a whole
                        // instead of clamped, so the height stops at the last accepted step.
                        if (value >= 0 && value < maxHeight) {
                            layoutParams.height = value;
                            container.setLayoutParams(layoutParams);

                            if (slideListener != null) {
                                slideListener.onSlide((float) value / maxHeight);
                            }
                        }
                    }

                    lastY = (int) event.getRawY();

                    return true;
                }

                return false;
            }
        };

        bottomHandle.setOnTouchListener(listener);
        topHandle.setOnTouchListener(listener);

        // Consuming the long press and disabling long clicks and haptics stops the page from
        // showing a selection or context menu.
        webView.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });

        webView.setLongClickable(false);
        webView.setHapticFeedbackEnabled(false);

        // Lets a vertical drag on the page itself resize the panel, but only while the page is
        // scrolled to its top. The consumed flag decides whether the web view also receives the
        // event.
        webView.setOnTouchListener(new OnTouchListener() {
            int downX;
            int downY;
            int lastY;
            boolean horizontal;
            boolean movingUp;
            boolean vertical;
            boolean consumed;
            boolean wasScrolled;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Takes focus on any touch so that the web view has focus when it handles the
                // event.
                if (v != null && !v.hasFocus()) {
                    v.requestFocus();
                }

                // A scrolled page, or one that was scrolled until recently, does not resize the
                // panel. After UP the scroll is checked again 250 ms later, so wasScrolled stays
                // set while a fling is still settling.
                if (webView.getScrollY() != 0 || wasScrolled) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                wasScrolled = !(webView.getScrollY() == 0);
                            }
                        }, 250);
                    }
                } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    horizontal = false;
                    movingUp   = false;
                    vertical   = false;
                    downY      = (int) event.getRawY();
                    lastY      = (int) event.getRawY();
                    downX      = (int) event.getRawX();
                    consumed   = false;
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    int diff  = (int) (event.getRawY() - lastY);
                    int distanceX = (int) event.getRawX() - downX;
                    int distanceY = (int) event.getRawY() - downY;

                    // Whichever axis passes the slop first wins the gesture. A horizontal axis is
                    // only chosen in MAX, and a horizontal gesture never resizes the panel.
                    if (Math.abs(distanceX) > touchSlop && !vertical && showStatus == ShomeShowStatus.MAX) {
                        horizontal = true;
                    }

                    if (Math.abs(distanceY) > touchSlop && !horizontal) {
                        vertical = true;
                    }

                    if (vertical) {
                        ViewGroup.LayoutParams layoutParams = container.getLayoutParams();
                        int value = layoutParams.height - diff;

                        if (diff != 0) {
                            movingUp = diff < 0;
                        }

                        if (value >= 0 && value < maxHeight) {
                            // Once a resize step is applied, the rest of the move events are kept
                            // from the web view.
                            consumed = true;
                            layoutParams.height = value;

                            container.setLayoutParams(layoutParams);

                            if (slideListener != null) {
                                slideListener.onSlide((float) value / maxHeight);
                            }
                        }
                    }

                    lastY = (int) event.getRawY();
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (!vertical) {
                        // A plain tap on the page at the middle height expands it to MAX and is
                        // consumed, so the page does not also treat it as a click. A vertical drag
                        // settles by direction and then returns false for the UP event.
                        if (!horizontal && showStatus == ShomeShowStatus.MID) {
                            setShowStatus(ShomeShowStatus.MAX);

                            consumed = true;
                        }
                    } else {
                        ShomeShowStatus status = !movingUp ? ShomeShowStatus.MIN : ShomeShowStatus.MAX;
                        setShowStatus(status);

                        consumed = false;
                    }
                }

                return consumed;
            }
        });

        // Page scripts can reach ShowStatusBridge through the global name "shome".
        webView.addJavascriptInterface(new ShowStatusBridge(this), "shome");

        // Passes the shared appVersion, which is still null if no page in this process has
        // finished with that cookie yet.
        AdTracker.getInstance(getContext()).update(appVersion);
    }

    /// public 함수
    public void loadAd() {
        if (webView != null) {
            // The ad ID lookup and the tracker work run on a background thread. Only loadUrl is
            // posted back through handler, because WebView must be called on its own thread.
            final Runnable loadAdRunnable = new Runnable() {
                @Override
                public void run() {
                    if (adId.isEmpty()) {
                        try {
                            AdIdProvider.AdIdInfo info = AdIdProvider.getAdIdInfo(getContext());
                            // A null result leaves the ID empty, so the next loadAd call tries
                            // again. An exception is printed, and the request still goes out with
                            // whatever ID is stored.
                            adId = info == null ? "" : info.getId();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    try {
                        /// 광고 로딩 시작
                        AdTracker tracker = AdTracker.getInstance(getContext());

                        // An expired tracker is refreshed before its app version and app list are
                        // read into the request.
                        if (tracker.isExpired()) {
                            tracker.refresh();
                        }

                        // Values are appended as they are, and only spaces are stripped from the
                        // release, model and brand strings; for example, a model "Pixel 3 XL"
                        // becomes "Pixel3XL". setAppId should be called before loadAd, because
                        // otherwise the text null is sent as the app.
                        final StringBuilder url = new StringBuilder("https://ads.example/adsF.php");
                        url.append("?app=").append(appId);
                        url.append("&adid=").append(adId);
                        url.append("&os=").append("Android");
                        url.append("&carrier=").append(SdkUtils.getCarrierCode(getContext()));
                        url.append("&osv=").append(Build.VERSION.RELEASE.replaceAll(" ", ""));
                        url.append("&model=").append(Build.MODEL.replaceAll(" ", ""));
                        url.append("&make=").append(Build.BRAND.replaceAll(" ", ""));
                        url.append("&V=").append("20171121");
                        url.append("&vapp=").append(tracker.getAppVersion());
                        url.append("&apps=").append(tracker.getApps());

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                webView.loadUrl(url.toString());
                            }
                        });
                    } catch (Exception ex) {
                        // Any failure while building the request is reported as code 999 with the
                        // exception message. This callback runs on the background thread, not the
                        // main thread.
                        if (listener != null) {
                            listener.onLoadError(999, ex.getMessage());
                        }
                    }
                }
            };

            SdkUtils.runOnBackgroundThread(loadAdRunnable);
        }
    }

    /**
     * Stops and blanks the page but keeps the WebView object, so loadAd can still be called on it
     * later.
     */
    public void releaseWebView() {
        if (webView != null) {
            webView.stopLoading();
            webView.onPause();
            webView.loadUrl("about:blank");
        }
    }

    /**
     * Handles three cases. From any state but NONE to any state but NONE, it animates the frame
     * height. From MIN to NONE, it slides the bottom strip down out of view. From NONE to MIN, it
     * slides the strip back. Every other pair of states, such as MAX to NONE or NONE to MID, does
     * nothing.
     */
    public void animateToStatus(ShomeShowStatus status, final boolean animated) {
        final long animationDuration;

        if (showStatus != ShomeShowStatus.NONE) {
            if (status != ShomeShowStatus.NONE) {
                // The state is set before the animation starts, so getShowStatus returns the
                // target while the panel is still moving.
                showStatus = status;

                final int height;

                switch (status) {
                    case MID:
                        height = middleHeight;
                        break;

                    case MAX:
                        height = maxHeight;
                        break;

                    case MIN:
                    default:
                        height = 0;
                        break;
                }

                // When animated is false the duration is 0, but the change still goes through the
                // animator, so the end step and the listener calls still run.
                animationDuration = animated ? animationTime : 0;

                final ViewGroup.LayoutParams params = container.getLayoutParams();
                // A running animation is dropped, with its end listener, before the new one starts.
                if (animator != null) {
                    // Cancelling calls onAnimationEnd. Without first removing the listeners, the
                    // old end step would swap the strips and notify the page in the middle of the
                    // new move.
                    animator.removeAllListeners();
                    animator.cancel();
                }
                // The animation starts from the current height, so a panel left at 900 px by a
                // drag moves from 900 to 1680 for MAX over animationTime.
                animator = ValueAnimator.ofInt(params.height, height).setDuration(animationDuration);
                animator.setInterpolator(new EasingInterpolator(Easing.CUBIC_OUT));
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        params.height = (int) animation.getAnimatedValue();
                        container.setLayoutParams(params);

                        if (slideListener != null) {
                            slideListener.onSlide((float) params.height / maxHeight);
                        }
                    }
                });
                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // At rest the page is scrolled to its top. In MAX the web view is pushed
                        // down 17 dp so that the top strip laid over it does not cover content,
                        // and in any other state the margin is removed and the bottom strip shows.
                        webView.setScrollY(0);

                        if (showStatus != ShomeShowStatus.MAX) {
                            ((MarginLayoutParams) webView.getLayoutParams()).setMargins(0, 0, 0, 0);

                            bottomHandle.setVisibility(VISIBLE);
                            topHandle.setVisibility(GONE);
                        } else {
                            ((MarginLayoutParams) webView.getLayoutParams()).setMargins(0, SdkUtils.dpToPx(17), 0, 0);

                            bottomHandle.setVisibility(GONE);
                            topHandle.setVisibility(VISIBLE);
                        }

                        // Tells the page the new state as the enum's ordinal, so reordering the
                        // ShomeShowStatus constants changes the numbers the page receives.
                        webView.loadUrl("javascript:onShomeShow(" + showStatus.ordinal() + ")");

                        if (listener != null) {
                            listener.onShowStatusChanged(showStatus);
                        }
                    }
                });
                animator.start();
            } else if (showStatus == ShomeShowStatus.MIN) {
                showStatus = status;

                animationDuration = animated ? animationTime : 0;

                // Moving the strip down by its own height puts it just below its place. This does
                // not touch the height animator or the frame.
                ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(bottomHandle, "translationY", bottomHandle.getHeight()).setDuration(animationDuration);
                objectAnimator.setInterpolator(new EasingInterpolator(Easing.CUBIC_OUT));
                objectAnimator.start();
            }
        } else {
            if (status == ShomeShowStatus.MIN) {
                showStatus = status;

                animationDuration = animated ? animationTime : 0;

                ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(bottomHandle, "translationY", 0).setDuration(animationDuration);
                objectAnimator.setInterpolator(new EasingInterpolator(Easing.CUBIC_OUT));
                objectAnimator.start();
            }
        }
    }

    /// getter
    public long getAnimationTime() {
        return animationTime;
    }

    public int getMiddleHeight() {
        return middleHeight;
    }

    public SlideListener getOnSlideListener() {
        return slideListener;
    }

    public ShomeListener getShomeListener() {
        return listener;
    }

    public ShomeShowStatus getShowStatus() {
        return showStatus;
    }

    public int getStatusBarHeight() {
        int height  = 0;
        // Looks up the system status bar height by resource name and returns 0 when the platform
        // does not define it.
        int resId   = getResources().getIdentifier("status_bar_height", "dimen", "android");

        if (resId > 0) {
            height = getResources().getDimensionPixelSize(resId);
        }

        return height;
    }

    public int getTopMargin() {
        return topMargin;
    }

    public int getVelocity() {
        return velocity;
    }

    /// setter
    public void setAnimationTime(long animationTime) {
        // Only affects animations started after this call; a value of 0 makes them instant.
        this.animationTime = animationTime;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setMiddleHeight(int middleHeight) {
        // Used the next time the panel animates to MID. The current height is left as it is.
        this.middleHeight = middleHeight;
    }

    public void setOnSlideListener(SlideListener slideListener) {
        this.slideListener = slideListener;
    }

    public void setShomeListener(ShomeListener listener) {
        this.listener = listener;
    }

    public void setShowStatus(ShomeShowStatus status) {
        // Always animates. Use animateToStatus with false to jump straight to the target.
        animateToStatus(status, true);
    }

    public void setTopMargin(int topMargin) {
        this.topMargin = topMargin;
        // Recomputes maxHeight, but the current frame height keeps its value until the next drag
        // or animation uses the new limit.
        this.maxHeight = getResources().getDisplayMetrics().heightPixels - this.topMargin;
    }

    public void setVelocity(int velocity) {
        this.velocity = velocity;
    }

    /**
     * progress is the frame height divided by maxHeight. Drags keep it below 1, while an animation
     * to MAX ends at exactly 1 and one to MIN ends at 0. It is called on the main thread for each
     * accepted drag step and each animation frame.
     */
    public interface SlideListener {
        /**
         * progress : 0 ~ 1
         */
        void onSlide(float progress);
    }
}
