/*
 * Turns a downward drag on its RecyclerView child into a "pull" while that list is at its top. The
 * list moves by half of the finger's travel beyond the touch slop, and a PullListener hears the
 * pull start, each new distance and the end. onInterceptTouchEvent decides when a drag becomes a
 * pull; after that, the move events arrive in onTouchEvent. On release, endPull reports whether
 * the pull reached 80 dp, then runs a 250 ms animation that feeds setProgress until the list is
 * back at rest. A new pull cancels that animation, and so does detaching the view.
 */
package com.lormevio.accounting.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * The home tab's list container. Pulling the list down while it is at its top moves the list with
 * the finger (at half speed) and reports the pull; released past the threshold it reports a
 * refresh, then the list springs back.
 */
public class MainPullView extends FrameLayout {
    private final int touchSlop;
    /**
     * 80 dp in pixels: 160 px at density 2. Because the offset grows at half speed, that needs
     * about 320 px of finger travel beyond the slop.
     */
    private final float threshold;
    private PullListener pullListener;
    private float downX, downY;
    private boolean pulling;
    private float offset;
    /**
     * The offset at the moment of release. setProgress scales down from this value, so endPull
     * stores it before starting the reset animation.
     */
    private float releaseOffset;
    private ValueAnimator resetAnimator;

    public MainPullView(Context context) {
        this(context, null);
    }

    public MainPullView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        threshold = 80 * context.getResources().getDisplayMetrics().density;
    }

    public void setPullListener(PullListener listener) {
        this.pullListener = listener;
    }

    /**
     * How far the list has sprung back after a pull: 0 where it was released, 1 back at rest.
     */
    public void setProgress(float progress) {
        // For example, a releaseOffset of 120 and a progress of 0.25 give an offset of 90 px.
        offset = releaseOffset * (1 - progress);
        View list = findList();
        if (list != null) {
            list.setTranslationY(offset);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                pulling = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - downY;
                View list = findList();
                // Only a downward drag of a list already at its top becomes a pull.
                if (dy > touchSlop && dy > Math.abs(ev.getX() - downX) && list != null && !list.canScrollVertically(-1)) {
                    startPull();
                }
                break;
            default:
                break;
        }
        // Once pulling is true, returning true here makes the framework send the child a cancel
        // and route the rest of the gesture to onTouchEvent. That method keeps measuring from the
        // downY stored here.
        return pulling;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                // A down reaches this method only when no child consumed it. Returning true claims
                // the gesture, so the moves that follow arrive here too.
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!pulling && event.getY() - downY > touchSlop) {
                    startPull();
                }
                if (pulling) {
                    // Half of the travel beyond the slop, and never negative. A finger 216 px
                    // below downY with a 16 px slop gives 100 px.
                    offset = Math.max(0, (event.getY() - downY - touchSlop) / 2);
                    View list = findList();
                    if (list != null) {
                        list.setTranslationY(offset);
                    }
                    if (pullListener != null) {
                        pullListener.onPulling(offset);
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (pulling) {
                    // Only an up event at or beyond the threshold counts as a refresh; a cancel
                    // always ends the pull without one.
                    endPull(event.getActionMasked() == MotionEvent.ACTION_UP && offset >= threshold);
                }
                return true;
            default:
                return pulling;
        }
    }

    private void startPull() {
        pulling = true;
        if (resetAnimator != null) {
            resetAnimator.cancel();
        }
        // Stops ancestors, such as a pager, from intercepting the gesture while the list is being
        // pulled.
        getParent().requestDisallowInterceptTouchEvent(true);
        if (pullListener != null) {
            pullListener.onPullStart();
        }
    }

    private void endPull(boolean refresh) {
        pulling = false;
        releaseOffset = offset;
        if (pullListener != null) {
            pullListener.onPullEnd(refresh);
        }
        resetAnimator = ValueAnimator.ofFloat(0, 1).setDuration(250);
        resetAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setProgress((Float) animation.getAnimatedValue());
            }
        });
        resetAnimator.start();
    }

    /** The list that is pulled: the first RecyclerView child. */
    private View findList() {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof RecyclerView) {
                return getChildAt(i);
            }
        }
        return null;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Keeps the reset animation from calling setProgress after the view has left the window.
        if (resetAnimator != null) {
            resetAnimator.cancel();
        }
        super.onDetachedFromWindow();
    }

    /**
     * Told about a pull: its start, its distance in pixels while it lasts, and its end (refresh is
     * true when it went past the threshold).
     */
    public interface PullListener {
        void onPullStart();

        void onPulling(float px);

        void onPullEnd(boolean refresh);
    }
}
