/*
 * Full-screen ad overlay added directly to the WindowManager as a system-alert window, showing the
 * ad image in a nine-patch frame with a button image at its top-right. Sizes live in static fields
 * that ImageLoadTask fills and onLayout reads, so all instances share them. show adds the wrapping
 * container and plays a scale-up. hide plays a scale-down whose end listener calls dismiss, or
 * dismisses at once when closing is disabled. dismiss removes the container and clears the static
 * shown flag that show and hide check.
 */
package net.talveren.android.tracker.ad;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import net.talveren.android.tracker.GreeServiceTracker;

public final class InterstitialView extends AdView
{
	// Static section.
	public static boolean dismissing = true;
	/**
	 * NONE after construction, SHOW after a successful show, HIDE when an animated hide starts,
	 * and SHOW_FAILED when hide removes the window without animating.
	 */
	public static int showState;
	public static final int NONE = 0;
	public static final int SHOW = 1;
	public static final int HIDE = 3;
	public static final int SHOW_FAILED = -1;
	
	private static boolean shown = false;
	/**
	 * Ad bitmap {width, height}, 300x300 until ImageLoadTask sets it.
	 */
	private static int [] adSize = { 300, 300 };
	private static int [] diffSize = { 0, 0 };
	private static int [] offset = { 0, 0 };
	private static int [] frameSize = { 0, 0 };

	
	// Non static section.
	private int displayDuration = 40000;

	private WindowManager windowManager;
	private RelativeLayout container;
	private ImageView buttonView;
	private DismissHandler topLayer;
	private ShowHandler bottomLayer;
	ScaleAnimation showAnimation;
	ScaleAnimation hideAnimation;

	/**
	 * When false, hide removes the window without animating; canClose reports it only once the
	 * frame is ready.
	 */
	private boolean closable;

	protected static void setAdWidth(int width) {
		adSize[0] = width;
	}

	protected static void setAdHeight(int height) {
		adSize[1] = height;
	}

	protected static void setDiffWidth(int width) {
		diffSize[0] = width;
	}

	protected static void setDiffHeight(int height) {
		diffSize[1] = height;
	}

	protected static void setFrameWidth(int width) {
		frameSize[0] = width;
	}

	protected static void setFrameHeight(int height) {
		frameSize[1] = height;
	}

	protected static void setOffset(int[] offsets) {
		offset[0] = offsets[0];
		offset[1] = offsets[1];
	}

	/**
	 * Black rectangle sized to the whole display with the given alpha (0 to 255); both branches
	 * overwrite the -1 placeholders.
	 */
	static Drawable createBackground(int alpha)
	{
		int[] dims = { -1, -1 };
		Activity activity = GreeServiceTracker.getInstance().getActivity();
		if (Build.VERSION.SDK_INT >= 14) {
		    Display disp = activity.getWindowManager().getDefaultDisplay();
		    Point size = new Point();
		    disp.getSize(size);
		    dims[0] = size.x;
		    dims[1] = size.y;
		}
		else {
		    WindowManager wm = (WindowManager)activity.getSystemService(Activity.WINDOW_SERVICE);
		    Display display = wm.getDefaultDisplay();
		    dims[0] = display.getWidth();
		    dims[1] = display.getHeight();
		}
		ShapeDrawable drawable = new ShapeDrawable(new RectShape());
		drawable.setBounds(0, 0, dims[0], dims[1]);
		Paint paint = drawable.getPaint();
		paint.setColor(0xff000000);
		paint.setStyle(Paint.Style.FILL);
		paint.setAlpha(alpha);
		return drawable;
	}

	public InterstitialView(Context context)
	{
		super(context);

		// showState and shown are static, so constructing any instance resets them for all.
		showState = NONE;

		InterstitialAnimationListener listener = new InterstitialAnimationListener(this);
		closable = true;
		DisplayMetrics metrics = GreeServiceTracker.getInstance().getContext().getResources().getDisplayMetrics();
		// Both animations scale around the screen centre in pixels, e.g. 1080x1920 gives pivot
		// (540, 960); show lasts 300 ms and hide 200 ms.
		showAnimation = new ScaleAnimation(0, 1, 0, 1, metrics.widthPixels / 2, metrics.heightPixels / 2);
		hideAnimation = new ScaleAnimation(1, 0, 1, 0, metrics.widthPixels / 2, metrics.heightPixels / 2);
		showAnimation.setDuration(300);
		hideAnimation.setDuration(200);
		showAnimation.setAnimationListener(listener);
		hideAnimation.setAnimationListener(listener);

		windowManager = (WindowManager) GreeServiceTracker.getInstance().getActivity().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

		if (Build.VERSION.SDK_INT >= 16) {
			setBackground(createBackground(0));
		} else {
			setBackgroundDrawable(createBackground(0));
		}
		shown = false;

		topLayer = new DismissHandlerImpl(this);
		bottomLayer = new ShowHandlerImpl(this);

		// Button
		buttonView = new ImageView(context);
		buttonView.setLayoutParams(imageView.getLayoutParams());
		buttonView.setOnClickListener(new ImageClickListener(this));
		addView(buttonView);

		container = new RelativeLayout(context);
		// The container, not this view, is what show adds to and dismiss removes from the
		// WindowManager.
		container.addView(this);
	}
	
	public static boolean isShowing() {
		return shown;
	}

	/**
	 * Reached from HideRunnable after the hide animation or directly from hide; removing an
	 * unattached container throws IllegalArgumentException, which is swallowed, so a repeat call
	 * only clears shown.
	 */
	final void dismiss()
	{
		shown = false;
		try {
			windowManager.removeViewImmediate(container);
		} catch (IllegalArgumentException e) {
		}
	}


	public final void setImage(Bitmap image)
	{
		buttonView.setImageBitmap(image);
	}

	@Override
	protected final int getScaledWidth() {
		return adSize[0];
	}

	@Override
	protected final int getScaledHeight() {
		return adSize[1];
	}

	public static int getState() {
		return showState;
	}

	public final void hide()
	{
		if (!isFrameReady())
			cancelLoads();
		if (shown) {
			InterstitialView interstitial = GreeServiceTracker.getInstance().getInterstitial();
			// The closable check and the animation target the tracker's interstitial, while
			// hideAnimation belongs to this instance, whose listener ends in dismiss.
			if (interstitial.closable) {
				if (Build.VERSION.SDK_INT >= 16) {
					setBackground(createBackground(0));
				} else {
					setBackgroundDrawable(createBackground(0));
				}
				interstitial.startAnimation(hideAnimation);
				dismissing = true;
				showState = HIDE;
			} else {
				interstitial.dismiss();
				dismissing = false;
				showState = SHOW_FAILED;
			}
		}
	}

	public final boolean show()
	{
		// Returns false if the frame isn't ready, the overlay is already shown, or addView throws
		// any exception; shown is set only after addView succeeds.
		if (!isFrameReady())
			return false;
		if (shown)
			return false;

		try {
			WindowManager.LayoutParams params = new WindowManager.LayoutParams(
						WindowManager.LayoutParams.FILL_PARENT,
						WindowManager.LayoutParams.FILL_PARENT,
						WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
						WindowManager.LayoutParams.FLAG_FULLSCREEN |
							WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
						PixelFormat.TRANSLUCENT);
			windowManager.addView(container, params);
			shown = true;
			invalidate();
			GreeServiceTracker.getInstance().getInterstitial().startAnimation(showAnimation);
			showState = SHOW;
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	public final void disableClose()
	{
		closable = false;
	}

	public final boolean canClose()
	{
		return !isFrameReady() || closable;
	}


	/**
	 * When the framed ad exceeds 75% of the root view on either axis, both ad dimensions are
	 * scaled by one factor, chosen by the tighter axis but computed from the ad alone, without the
	 * frame. Example: root 800x1200, ad 1000x500, frame 40x40: 1040 exceeds 600, and 800/1040 ≈
	 * 0.77 is below 1200/540 ≈ 2.22, so factor = 600/1000 = 0.6 and the ad becomes 600x300.
	 */
	@Override
	protected final void onLayout(boolean changed, int l, int t, int r, int b)
	{
		int width = r - l;
		int height = b - t;
	
		int ad_width = getScaledWidth();
		int ad_height = getScaledHeight();
	
		int frame_height = frameSize[1];
		int frame_width = frameSize[0];

		int parentWidth = imageView.getRootView().getWidth();
		int parentHeight = imageView.getRootView().getHeight();
		if ((parentWidth * 0.75f < ad_width+frame_width) || (parentHeight * 0.75f < ad_height+frame_height)) {
			double factorWidth = (double)parentWidth / (ad_width+frame_width);
			double factorHeight = (double)parentHeight / (ad_height+frame_height);
			double factor = 0;
			if (factorWidth < factorHeight) {
				factor = parentWidth * 0.75f / ad_width;
			} else {
				factor = parentHeight * 0.75f / ad_height;
			}
			ad_width = (int)(ad_width * factor);
			ad_height = (int)(ad_height * factor);
		}	

		// Centres the framed box, e.g. width 800, ad 600 and frame 40 give left (800-640)/2 = 80
		// and right 720.
		int left = (width - ad_width - frame_width) / 2;
		int top = (height - ad_height - frame_height) / 2;
		int right = left+ad_width + frame_width;
		
		int diff_height = diffSize[1];
		int diff_width = diffSize[0];
	
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		imageView.layout(left, top, left+ad_width+frame_width,
			top+ad_height+frame_height);
 
		// The button's right and top edges meet those of the framed box, both shifted by offset.
		buttonView.layout(right-diff_width+offset[0], top+offset[1],
					right+offset[0], top+diff_height+offset[1]);

		windowManager.updateViewLayout(container, container.getLayoutParams());
	}
}
