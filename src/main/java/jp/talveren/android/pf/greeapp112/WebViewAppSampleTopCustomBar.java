/*
 * Top bar shown above the WebView, holding a progress spinner that swaps places with a reload
 * button while a page loads, a back button and a platform menu button. It also listens to the
 * bottom bar's menu events. It disables back and reload while the bottom popup menu is open and
 * restores them when the menu closes. setBottomCustomBar, which MainActivity's createCustomBar
 * calls, must run before any page load finishes or fails, because those callbacks query the bottom
 * bar's popup visibility.
 */
package jp.talveren.android.pf.greeapp112;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import net.talveren.asdk.api.webviewapp.WebViewAppCustomBarBase;

public class WebViewAppSampleTopCustomBar extends WebViewAppCustomBarBase implements WebViewAppSampleBottomCustomBar.BottomCustomBarListener
{
	/**
	 * Set the bottom custombar to connect at top custom bar
	 * @param bottomCustomBar bottom custombar
	 */
	public void setBottomCustomBar(WebViewAppSampleBottomCustomBar bottomCustomBar)
	{
		mBottomCustomBar = bottomCustomBar;
	}
	
	@Override
	public void onPageLoadStarted(String url)
	{
		mProgress.setVisibility(View.VISIBLE);
		mReloadButton.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onPageLoadFinished(String url)
	{
		mProgress.setVisibility(View.INVISIBLE);
		mReloadButton.setVisibility(View.VISIBLE);
		// Back stays disabled while the bottom popup is visible, so a page finishing under an open
		// menu cannot re-enable it.
		mBackButton.setEnabled(canGoBack() && !mBottomCustomBar.isVisiblePopupLayout());
	}

	@Override
	public void onPageLoadError(int errorCode, String description, String failingUrl)
	{
		mProgress.setVisibility(View.INVISIBLE);
		mReloadButton.setVisibility(View.VISIBLE);
		mBackButton.setEnabled(canGoBack() && !mBottomCustomBar.isVisiblePopupLayout());
	}

	public WebViewAppSampleTopCustomBar(Context context)
	{
		super(context);
		init();
	}

    public WebViewAppSampleTopCustomBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WebViewAppSampleTopCustomBar(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init();
    }
	
	/**
	 * Initialize
	 */
	private void init() {
		// The inflated layout is added as a child first, so the findViewById calls below can find
		// its views.
		addView(inflate(getContext(), R.layout.topcustombar_layout, null));
		mProgress = (ProgressBar)findViewById(R.id.progressBar);
		mBackButton = (ImageButton)findViewById(R.id.imageButtonBack);
		mReloadButton = (ImageButton)findViewById(R.id.imageButtonReload);
		mHomeButton = (ImageButton)findViewById(R.id.imageButtonHome);
		
		// Initial state comes from canGoBack; the load callbacks and onMenuClosed keep it current
		// afterwards.
		mBackButton.setEnabled(canGoBack());
		mBackButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				goBack();
			}
			
		});
		
		mReloadButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				reload();
			}
			
		});
		
		mHomeButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
                // Platform menu start
                launchPlatformMenu();
            }
			
		});
		
	}

	/**
	 * Called when the menu is opened
	 */
	public void onMenuOpened() {
		// Reload is disabled too; onMenuClosed re-enables it unconditionally, while back comes
		// back only if there is history.
		mBackButton.setEnabled(false);
		mReloadButton.setEnabled(false);
	}
	/**
	 * Called when the menu is closed
	 */
	public void onMenuClosed() {
		mBackButton.setEnabled(canGoBack());
		mReloadButton.setEnabled(true);
	}

	/**
	 * Processing bar (at the time of loading)
	 */
	private ProgressBar mProgress;
	/**
	 * Return to previous screen button
	 */
	private ImageButton mBackButton;
	/**
	 * Reload button
	 */
	private ImageButton mReloadButton;
	/**
	 * Platform menu button
	 */
	private ImageButton mHomeButton;
	/**
	 * Bottom custombar
	 */
	private WebViewAppSampleBottomCustomBar mBottomCustomBar;
}
