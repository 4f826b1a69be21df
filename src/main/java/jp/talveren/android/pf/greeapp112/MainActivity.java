package jp.talveren.android.pf.greeapp112;

import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.StrictMode;
import android.os.Vibrator;
import android.util.Log;
import android.view.ViewTreeObserver;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;

import com.adjust.sdk.bridge.AdjustBridge;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import jp.adlantis.android.AdManager;
import jp.gmotech.smaad.AdvSmaad;
import jp.talveren.android.pf.greeapp112.util.SoundManager;

import net.talveren.android.tracker.core.CoreData;
import net.talveren.asdk.api.notifications.fcm.GreeFCMUtil;
import net.talveren.asdk.api.webviewapp.WebViewAppActivity;
import net.talveren.asdk.api.webviewapp.WebViewAppCustomBarBase;
import net.talveren.asdk.core.storage.CookieStorage;
import net.talveren.asdk.core.util.Url;
import net.talveren.asdk.core.webviewapp.WebViewAppInfo;
import net.talveren.reward.sdk.GreeRewardFactory;

/**
 * Hosts the platform web view app. It supplies the custom top and bottom bars, exposes vibration
 * and sound to page JavaScript, and reloads the start page after a long pause.
 */
public class MainActivity extends WebViewAppActivity {

	/**
	 * Set true in onResume and false in onPause; the vibrate bridge only acts while it is true.
	 */
	protected Boolean mIsRunning;
	protected SoundManager mSound;
	/**
	 * Time of the last pause in milliseconds. onResume measures the time away from this value.
	 */
	protected long mPauseTime = 0;
	private Boolean mIsFirstCall = true;
	
	/**
	 * The bottom custombar margin
	 */
	private int BOTTOM_CUSTOMBAR_MARGIN = 60;
	/*--------------------------------------------------------------------------------
	 |	Start of methods
	 |
	 |	Constructor of Activity
	 --------------------------------------------------------------------------------*/
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Seeds the pause time so the first onResume sees almost no time away and does not reload
        // the start page.
        mPauseTime = System.currentTimeMillis();

        // Initialization of Sound manager
		mSound = new SoundManager(this);
        // Added support code of ad freedom start
        String cookieDomain = Url.getCookieDomain() ;

        // Each ';'-separated entry of this cookie string is copied below to both external domains.
        String cookie = CookieStorage.getCookieFor(cookieDomain);

        String [] strCookie = cookie.split(";");
        for (int i = 0; i < strCookie.length; i++) {
            // Restores the ';' removed by split and trims spaces, e.g. " sid=abc" becomes
            // "sid=abc;". A trailing ';' in the source gives no empty entry, because split drops
            // trailing empty strings.
            String normCookie = (strCookie[i]+";").trim();
            CookieStorage.setCookie(Url.getCookieExternalDomain("gree-dev.net"), normCookie);
            CookieStorage.setCookie(Url.getCookieExternalDomain("gree-apps.net"), normCookie);
        }
        // Synced once, after all entries have been copied to both domains.
        CookieStorage.sync();
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Third-party cookie acceptance exists only from Lollipop on, so older versions skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) CookieManager.getInstance().setAcceptThirdPartyCookies(mWebView, true);
        // Added support code of ad freedom end

        // Added support code of FCM start
        GreeFCMUtil.setToken(FirebaseInstanceId.getInstance().getToken());
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        GreeFCMUtil.setupNotificationChannel(this, notificationManager);
        // Added support code of FCM end

        setJSInterface();
        // Start Adlantis SCM support code
        AdManager.getInstance().sendConversionTag(getApplicationContext(), getString(R.string.adlantis_access_code));
        AdvSmaad smaad = new AdvSmaad(MainActivity.this);
        // Setting account identification
        smaad.setCheck(true);
        // Setting conversion measurement information
        smaad.doConvNetwork();
        // End Adlantis SCM support code

        // Adjust support code start
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            // Permits every operation on the main thread, so calls made on it raise no StrictMode
            // violations. StrictMode exists only from Gingerbread on.
            StrictMode.ThreadPolicy threadPolicy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(threadPolicy);
        }
        AdjustBridge.setApplicationContext(this.getApplication());
        // The bridge gets the application context and this web view before its interface object is
        // registered below.
        AdjustBridge.setWebView(mWebView);
        // Enable JavaScript in your WebView
        mWebView.getSettings().setJavaScriptEnabled(true);
        // Set WebChromeClient to listen for page progress status
        mWebView.setWebChromeClient(new WebChromeClient());
        // Initialize Adjust JavaScript Bridge to your WebView
        // A bridge object implementing AdjustBridgeInstance is needed; like the bridges of
        // setJSInterface, it is registered only from API 17 on
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) mWebView.addJavascriptInterface(AdjustBridge.getDefaultInstance(), "AdjustBridge");
        // Adjust support code end

        // Rewards SDK (advertisement) start
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // Runs off the main thread. The site id string must parse as an int, and the
                    // return URL is the app's URL scheme plus "://".
                    GreeRewardFactory.getActionInstance(MainActivity.this).sendAction(
                            Integer.parseInt(getString(R.string.greereward_site_id)),
                            getString(R.string.greereward_advertisement),
                            0,
                            getString(R.string.app_url_scheme) + "://"
                    );
                    // Reached only when sendAction returned without throwing.
                    CookieStorage.setOriginalCookie("GreeRewardSDKVersion", GreeRewardFactory.getVersion());
                } catch (Exception e) {
                    // Any failure, including a non-numeric site id, is only logged, and startup
                    // continues.
                    Log.w("send ad request failed:", e);
                }
                return null;
            }
        }.execute();
        // Rewards SDK (advertisement) end
        
        /**
         * Set margin bottom of WebView. In this sample, the margin value
         * corresponds to the bottom custombar height. For avoiding overdraw,
         * WebView's margin bottom should be set not 0 for rendering custombar
         */
		mBottomBar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			// The bar's height is known only after layout. The margin area takes it once, then the
			// listener removes itself, so later layouts leave it unchanged.
			public void onGlobalLayout() {
				final int bottomHeight = mBottomBar.findViewById(R.id.bottom_bar_height).getHeight();
				mMarginArea.setHeight(bottomHeight);
                removeOnGlobalLayoutListener(mBottomBar.getViewTreeObserver(), this);
			}
		});
	}

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
	 * Detect a development environment
	 * @return	true is a development environment, false is not a development environment
	 */
	private boolean isDevelopmentMode() {
		String mode = CoreData.get("developmentMode");
		if (mode.equals("develop")) {
			return true;
		}
		return false;
	}
	
	/**
	 * Get the IP address of the Wi-Fi connection
	 * @return	IP address of the Wi-Fi connection
	 */
	private int getIpAddress() {
		WifiManager wifi = (WifiManager)getApplicationContext().getSystemService(WIFI_SERVICE);
		WifiInfo wifiInfo = wifi.getConnectionInfo();
		return wifiInfo.getIpAddress();
	}
	
	public void onResume() {
		super.onResume();
		// Reloads the start page when the app was paused longer than pause_interval, read as
		// milliseconds. With 300000, more than five minutes away reloads; exactly 300000 does not,
		// since the test is strict.
		if (System.currentTimeMillis() - mPauseTime >
				getResources().getInteger(R.integer.pause_interval)) {
			mWebView.loadUrl(WebViewAppInfo.getGreePfUrl());
		}
		mIsRunning = true;
		// Sound effects are loaded again on every resume before playback restarts.
		mSound.seLoad();
		mSound.restart();
	}

	/**
	 * Create and return Custom Bar
	 */
	@Override
	protected WebViewAppCustomBarBase getTopCustomBar() {
		// Both getters build both bars together, so whichever is asked for first creates and links
		// the pair.
		createCustomBar();
		return mTopBar;
	}

	/**
	 * Create and return Custom Bar
	 */
	@Override
	public WebViewAppCustomBarBase getBottomCustomBar() {
		createCustomBar();
		return mBottomBar;
	}

	/**
	 * Set margin bottom of WebView for overdraw
	 */
	@Override
	public int getWebViewBottomMargin() {
		// Always 60. The layout listener in onCreate separately sizes the margin area to the bar's
		// measured height.
		return BOTTOM_CUSTOMBAR_MARGIN;
	}


	/**
	 * onPause
	 */
	public void onPause() {
		// Time away is measured from here when the activity resumes.
		mPauseTime = System.currentTimeMillis();
		super.onPause();
		// From here the vibrate bridge ignores requests until the next resume.
		mIsRunning = false;
		// The BGM pauses and the sound effects are dropped; onResume loads and restarts them.
		mSound.pause();
	}

	/**
	 * onDestroy
	 */
	protected void onDestroy() {
		super.onDestroy();
		// Sound resources are released after the superclass teardown.
		mSound.release();
	}

	/**
	 * Back button is handled by the superclass
	 */
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Register the JavaScript interface objects
	 */
	private void setJSInterface() {
		// Before API 17 page script reaches every public method of a bridge object, getClass()
		// included, so no bridge is registered there.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) return;
		// Exposed to page JavaScript as "landApp".
		mWebView.addJavascriptInterface(new Object() {
			@JavascriptInterface
			public void vibrate(long milliseconds) throws IOException {
				// Requests over 1000 ms are dropped silently; exactly 1000 is still allowed.
				if (milliseconds > 1000) return; // ignore request
				Boolean isScreenOn = true;
				try {
					// isScreenOn is looked up by reflection; fall back to true if missing
					PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
					isScreenOn = (Boolean)PowerManager.class.getMethod("isScreenOn").invoke(pm);
				} catch (NoSuchMethodException e) {
					isScreenOn = true;
				} catch (InvocationTargetException e) {
		            // Rethrows the cause unchanged where its type allows; any other checked cause
		            // is wrapped in a RuntimeException.
		            Throwable cause = e.getCause();
		            if (cause instanceof IOException) {
		                throw (IOException) cause;
		            }
		            if (cause instanceof RuntimeException) {
		                throw (RuntimeException) cause;
		            }
		            if (cause instanceof Error) {
		                throw (Error) cause;
		            }
		            throw new RuntimeException(e);
				} catch (IllegalAccessException e) {
					// On access failure isScreenOn keeps its default of true.
					Log.e("landApp_addJavascriptIF", "unexpected " + e);
				}
				KeyguardManager kManager = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);
				// Vibrates only while resumed, with the screen on and the keyguard not restricting
				// input.
				if (mIsRunning && isScreenOn && !kManager.inKeyguardRestrictedInputMode()) {
					Vibrator vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
					vibrator.vibrate(milliseconds);
				}
			}
		}, "landApp");
		// The sound manager itself is exposed to page JavaScript as "landSound".
		mWebView.addJavascriptInterface(mSound, "landSound");
	}
	
	/**
	 *  Create custom bar
	 */
	private void createCustomBar() {
		// Repeat calls return at once, so the bars are built and linked a single time.
		if (isCreated) return;
		
		if (mTopBar == null) {
			mTopBar = new WebViewAppSampleTopCustomBar(this);
		}
		if (mBottomBar == null) {
			mBottomBar = new WebViewAppSampleBottomCustomBar(this);
		}	
		// Links the bars both ways. The top bar reads the popup's visibility, and the bottom bar
		// reports menu open and close to the top bar.
		mTopBar.setBottomCustomBar(mBottomBar);
		mBottomBar.setBottomCustomBarListener(mTopBar);
		isCreated = true;
	}

    /**
     * Removes global layout listener
     *
     * @param observer
     * @param victim
     */
    @SuppressWarnings("deprecation")
    private static void removeOnGlobalLayoutListener(ViewTreeObserver observer, ViewTreeObserver.OnGlobalLayoutListener victim) {
        // A null observer is ignored.
        if (observer == null) {
            return;
        }

        // Below API 16 only the older removeGlobalOnLayoutListener name exists.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            observer.removeGlobalOnLayoutListener(victim);
        } else {
            observer.removeOnGlobalLayoutListener(victim);
        }
    }

	/*--------------------------------------------------------------------------------
	 |  Variable of Activity
	 --------------------------------------------------------------------------------*/
	
	/**
	 * Whether the custom bars have been created
	 */
	private boolean isCreated = false;
	
	/**
	 * Own object which implements WebViewAppCustomBarBase (Top Bar)
	 */
	private WebViewAppSampleTopCustomBar mTopBar = null;
	
	/**
	 * Own object which implements WebViewAppCustomBarBase (Bottom Bar)
	 */
	private WebViewAppSampleBottomCustomBar mBottomBar = null;
}
