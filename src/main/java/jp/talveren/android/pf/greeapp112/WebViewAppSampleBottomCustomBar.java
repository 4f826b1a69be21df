package jp.talveren.android.pf.greeapp112;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import net.talveren.asdk.api.webviewapp.WebViewAppCustomBarBase;

/**
 * Bottom bar with a popup menu of platform screens and six shortcut buttons that load fixed URLs.
 */
public class WebViewAppSampleBottomCustomBar extends WebViewAppCustomBarBase
{
	/**
	 * Set the bottom custombar listener
	 * 
	 * @param listener
	 *            listener
	 */
	public void setBottomCustomBarListener(BottomCustomBarListener listener)
	{
		// May stay null, and then menu open and close events are not reported.
		mListener = listener;
	}
	
	/**
	 * Every constructor calls init, so bars built in code or inflated from XML get the same views
	 * and handlers.
	 */
	public WebViewAppSampleBottomCustomBar(Context context)
	{
		super(context);
		init();
	}

    public WebViewAppSampleBottomCustomBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WebViewAppSampleBottomCustomBar(Context context, AttributeSet attrs,
                                           int defStyle)
    {
        super(context, attrs, defStyle);
        init();
    }

	@Override
	public void onPageLoadStarted(String url) {}

	@Override
	public void onPageLoadFinished(String url) {}
	
	@Override
	public void onPageLoadError(int errorCode, String description, String failingUrl) {}
	
	/**
	 * do Initialize
	 */
	private void init() {
		// The layout must be added before the findViewById calls below, which search this view's
		// children.
		addView(inflate(getContext(), R.layout.bottomcustombar_layout, null));
        // Create URL array
        mUrlStrings = getResources().getStringArray(R.array.url_string_array);
		
		/**
		 * Look up the popup menu and the buttons
		 */
		mGreePopupLayout = (LinearLayout)findViewById(R.id.popupGreeLayout);
		mGreeReturnButton = (ImageButton)findViewById(R.id.imageButtonGreeReturn);
		mCommunityButton = (ImageButton)findViewById(R.id.imageButtonCommunity);
		mSettingButton = (ImageButton)findViewById(R.id.imageButtonSetting);
		mVersionButton = (ImageButton)findViewById(R.id.imageButtonVersion);
		mPolicyButton = (ImageButton)findViewById(R.id.imageButtonPolicy);
		mHelpButton = (ImageButton)findViewById(R.id.imageButtonHelp);
		mDepositButton = (ImageButton)findViewById(R.id.imageButtonDeposit);
		mDepositHistoryButton = (ImageButton)findViewById(R.id.imageButtonDepositHistory);
		mPaymentHistoryButton = (ImageButton)findViewById(R.id.imageButtonPaymentHistory);
		mTopButton = (ImageButton)findViewById(R.id.imageButtonURL1);
		mHomeTopButton = (ImageButton)findViewById(R.id.imageButtonURL2);
		mEventButton = (ImageButton)findViewById(R.id.imageButtonURL3);
		mGachaButton = (ImageButton)findViewById(R.id.imageButtonURL4);
		mCombineButton = (ImageButton)findViewById(R.id.imageButtonURL5);
		mShopButton = (ImageButton)findViewById(R.id.imageButtonURL6);
		
		/**
		 * If GREE return button is clicked hide popup menu
		 */
		mGreeReturnButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each popup action follows the same order: hide the popup, run the action, then
				// report the menu closed so the top bar re-enables back and reload.
				mGreePopupLayout.setVisibility(View.GONE);
				closeMenu();
			}
			
		});
		
		/**
		 * If Community icon is clicks hide first click popup menu and then to the launch community
		 */
		mCommunityButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mGreePopupLayout.setVisibility(View.GONE);
				launchCommunity();
				closeMenu();
			}
			
		});
		/**
		 * If Settings icon is clicked hide first click the popup menu and then to launch Settings
		 */
		mSettingButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mGreePopupLayout.setVisibility(View.GONE);
				launchApplicationSetting();
				closeMenu();
			}
			
		});
		/**
		 * If Version icon is clicked hide first popup menu and then to the launch Version
		 */
		mVersionButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mGreePopupLayout.setVisibility(View.GONE);
				launchVersionInfo();
				closeMenu();
			}
			
		});
		/**
		 * If Policy icon is clicked hide first popup menu and then to the launch policy confirmation screen
		 */
		mPolicyButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mGreePopupLayout.setVisibility(View.GONE);
				launchPolicy();
				closeMenu();
			}
			
		});
		
		/**
		 * If Help icon is clicked hide first popup menu and then to launch the help popup menu
		 */
		mHelpButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mGreePopupLayout.setVisibility(View.GONE);
				launchHelp();
				closeMenu();
			}
			
		});
		
		/**
		 * If deposit icon is clicked hide first popup menu and then to launch payment start screen
		 */
		mDepositButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mGreePopupLayout.setVisibility(View.GONE);
				launchDeposit();
				closeMenu();
			}
			
		});
		
		/**
		 * If deposit history icon is clicked hide first popup menu and then to launch deposit history screen
		 */
		mDepositHistoryButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mGreePopupLayout.setVisibility(View.GONE);
				launchDepositHistory();
				closeMenu();
			}
			
		});

		// Same order as the other popup buttons: hide the popup, launch the screen, then report
		// the close.
		mPaymentHistoryButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mGreePopupLayout.setVisibility(View.GONE);
				launchPaymentHistory();
				closeMenu();
			}
			
		});

        // Start Toptop icon
        mTopButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // url_string_array needs at least six entries. Indexes 0 to 5 map to these six
                // buttons in order, and a shorter array throws ArrayIndexOutOfBoundsException on
                // click.
                loadUrl(mUrlStrings[0]);
            }
        });
        // Start Home Toptop icon
        mHomeTopButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                loadUrl(mUrlStrings[1]);
            }
        });
        // Start Event icon
        mEventButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                loadUrl(mUrlStrings[2]);
            }
        });
        // Start Gacha icon
        mGachaButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                loadUrl(mUrlStrings[3]);
            }
        });
        // Start Combine icon
        mCombineButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                loadUrl(mUrlStrings[4]);
            }
        });
        // Start Shop icon
        mShopButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                loadUrl(mUrlStrings[5]);
            }
        });
        // End each button icon

	}

	/**
	 * open the Menu
	 */
	protected void openMenu() {
		mGreePopupLayout.setVisibility(View.VISIBLE);
		if (mListener != null) {
			mListener.onMenuOpened();
		}
	}
	
	/**
	 * Close the menu
	 */
	private void closeMenu() {
		// Skipped when no listener is set.
		if (mListener != null) {
			mListener.onMenuClosed();
		}
	}

    public boolean isVisiblePopupLayout() {
        // Only VISIBLE counts as open; INVISIBLE and GONE both read as closed.
        return mGreePopupLayout.getVisibility() == View.VISIBLE;
    }

    /*--------------------------------------------------------------------------------
	 |	Variables of the custom bar
	 --------------------------------------------------------------------------------*/
	
	/**
	 * GREE popup menu
	 */
	private LinearLayout mGreePopupLayout;
	
	/**
	 * Each button icon
	 */
	private ImageButton mGreeReturnButton;
	private ImageButton mCommunityButton;
	private ImageButton mSettingButton;
	private ImageButton mVersionButton;
	private ImageButton mPolicyButton;
	private ImageButton mHelpButton;
	private ImageButton mDepositButton;
	private ImageButton mDepositHistoryButton;
	private ImageButton mPaymentHistoryButton;

    private ImageButton mTopButton;
    private ImageButton mHomeTopButton;
    private ImageButton mEventButton;
    private ImageButton mGachaButton;
    private ImageButton mCombineButton;
    private ImageButton mShopButton;
	
    /**
     * Array of URLs which apps to use
     */
    private String[] mUrlStrings = null;

	/**
	 * Listener for bottom custombar event
	 */
	private BottomCustomBarListener mListener;
	
	/**
	 * Listener Interface of bottom custombar event
	 */
	public interface BottomCustomBarListener {
		/**
		 * If the menu is opened this method will be called to
		 */
		public void onMenuOpened();
		/**
		 * If the menu is closed, this method will be called to
		 */
		public void onMenuClosed();
	}
}
