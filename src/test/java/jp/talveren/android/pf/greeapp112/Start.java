/*
 * Launches MainActivity under Robolectric with native graphics, after registering the billing
 * service's binder and a media info provider, so the start runs as it would on a device. It then
 * draws the window's decor view into a bitmap, writes target/start.png and prints the last URL
 * loaded by the first WebView found in the view tree.
 */
package jp.talveren.android.pf.greeapp112;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.android.vending.billing.BillingServiceStandIn;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import standin.StandInServer;

/**
 * The app's start (README): launches MainActivity as a phone would, with the stand-ins running,
 * saves target/start.png and prints the URL the web view loaded. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        // The phone's part: the servers, the store app's billing service and the media player.
        StandInServer.start();
        // Registered before the activity is built, so a bind to BillingServiceStandIn.COMPONENT
        // during setup gets this binder.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                BillingServiceStandIn.COMPONENT, BillingServiceStandIn.binder(RuntimeEnvironment.getApplication()));
        // Every data source reports a duration of 3000 ms and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(
                (DataSource source) -> new ShadowMediaPlayer.MediaInfo(3000, 0));

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the work posted during setup, so the drawing and the printed URL reflect it.
        shadowOf(Looper.getMainLooper()).idle();

        View decor = activity.getWindow().getDecorView();
        // Sized to the decor view's laid-out size; createBitmap throws if layout left either side
        // at zero.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to " + png.getAbsolutePath());
        System.out.println("The web view loaded " + shadowOf(findWebView(decor)).getLastLoadedUrl());
    }

    private static WebView findWebView(View view) {
        // Depth-first, in child order: the first WebView reached is returned, and null when the
        // tree has none.
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
