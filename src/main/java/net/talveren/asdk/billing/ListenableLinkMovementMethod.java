/*
 * Movement method for a TextView that lets a listener take over taps on URL links. On a touch, the
 * point is mapped into text coordinates and the clickable span at that offset is looked up. On
 * release over a URLSpan, with a listener set, the parsed Uri goes to the listener instead of the
 * span's own onClick. Other clickable spans, and URLSpans with no listener, get onClick. A press
 * selects the link's text range, and a touch away from links clears the selection.
 */
package net.talveren.asdk.billing;

import android.net.Uri;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

public class ListenableLinkMovementMethod extends LinkMovementMethod {

    /**
     * While null, URL links open through the span's own onClick.
     */
    private OnUrlClickListener mListener;

    public interface OnUrlClickListener {

        public void onUrlClick(TextView widget, Uri uri);

    }

    public ListenableLinkMovementMethod() {
    }

    public void setOnUrlClickListener(OnUrlClickListener listener) {
        mListener = listener;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        int action = event.getAction();

        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
            // Subtracting padding and adding scroll turns view coordinates into layout
            // coordinates; a touch at x 50 with padding 10 and scroll 0 gives x 40.
            int x = (int) event.getX();
            int y = (int) event.getY();

            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();

            x += widget.getScrollX();
            y += widget.getScrollY();

            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);

            // Spans covering the touched offset; only the first one is used.
            ClickableSpan[] links = buffer.getSpans(off, off, ClickableSpan.class);

            if (links.length != 0) {
                if (action == MotionEvent.ACTION_UP) {
                    if ((links[0] instanceof URLSpan) && (mListener != null)) {
                        Uri uri = Uri.parse(((URLSpan) links[0]).getURL());
                        mListener.onUrlClick(widget, uri);
                    } else {
                        links[0].onClick(widget);
                    }
                } else if (action == MotionEvent.ACTION_DOWN) {
                    Selection.setSelection(buffer,
                            buffer.getSpanStart(links[0]),
                            buffer.getSpanEnd(links[0]));
                }
                // Touches on a link are consumed here and never reach the superclass.
                return true;
            } else {
                Selection.removeSelection(buffer);
            }
        }
        // Moves, cancels and touches away from links fall through to the default handling.
        return super.onTouchEvent(widget, buffer, event);
    }
}
