/*
 * Extends DefaultItemAnimator so that a change on the same holder carrying a known payload runs a
 * custom AnimatorSet instead of the default change animation. recordPreLayoutInformation stores
 * the payload in a ChargeHolderInfo, animateChange reads it back and calls play, and play records
 * the set in running so that endAnimation, endAnimations and isRunning cover it as well as the
 * superclass's own animations. The set's end listener resets the view and reports completion once
 * per holder.
 */
package com.lormevio.accounting.adapter;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The home list's item animator. A row changed with the payload "add" slides and fades in, one
 * changed with "modify" pulses; either way its highlight (the row's foreground) then fades out. Other changes
 * animate as DefaultItemAnimator's.
 */
public class ChargeItemAnimator extends DefaultItemAnimator {
    public static final String PAYLOAD_ADD = "add";
    public static final String PAYLOAD_MODIFY = "modify";

    /**
     * Animations this class started, by holder; an entry is removed when its animation ends.
     */
    private final Map<RecyclerView.ViewHolder, Animator> running = new HashMap<>();

    @Override
    public ItemHolderInfo obtainHolderInfo() {
        // Makes the superclass's pre-layout record a ChargeHolderInfo that can carry the payload.
        return new ChargeHolderInfo();
    }

    @NonNull
    @Override
    public ItemHolderInfo recordPreLayoutInformation(@NonNull RecyclerView.State state, @NonNull RecyclerView.ViewHolder viewHolder,
                                                     int changeFlags, @NonNull List<Object> payloads) {
        // The superclass fills the info it obtained from obtainHolderInfo; the payload is added on
        // top.
        ItemHolderInfo info = super.recordPreLayoutInformation(state, viewHolder, changeFlags, payloads);
        if (info instanceof ChargeHolderInfo) {
            ((ChargeHolderInfo) info).action = payloads.contains(PAYLOAD_ADD) ? PAYLOAD_ADD
                    : payloads.contains(PAYLOAD_MODIFY) ? PAYLOAD_MODIFY : null;
        }
        return info;
    }

    @Override
    public boolean animateChange(@NonNull RecyclerView.ViewHolder oldHolder, @NonNull RecyclerView.ViewHolder newHolder,
                                 @NonNull ItemHolderInfo preInfo, @NonNull ItemHolderInfo postInfo) {
        String action = preInfo instanceof ChargeHolderInfo ? ((ChargeHolderInfo) preInfo).action : null;
        // Different holders, or a change without a known payload, animate as
        // DefaultItemAnimator's.
        if (oldHolder != newHolder || action == null) {
            return super.animateChange(oldHolder, newHolder, preInfo, postInfo);
        }
        // Finishes any animation still running on this holder, so the new one starts from rest
        // values.
        endAnimation(newHolder);
        play(newHolder, PAYLOAD_ADD.equals(action));
        // False: the animation is already running, so there is no pending work for
        // runPendingAnimations.
        return false;
    }

    private void play(final RecyclerView.ViewHolder holder, boolean add) {
        final View view = holder.itemView;
        List<Animator> parts = new ArrayList<>();
        if (add) {
            // Start values are set before the set starts, so the row never draws at rest first.
            // For a 900 px wide row it starts at -300.
            view.setAlpha(0);
            view.setTranslationX(-view.getWidth() / 3f);
            parts.add(ObjectAnimator.ofFloat(view, View.ALPHA, 0, 1));
            parts.add(ObjectAnimator.ofFloat(view, View.TRANSLATION_X, -view.getWidth() / 3f, 0));
        } else {
            // A 6% grow and shrink back over the set's duration.
            parts.add(ObjectAnimator.ofFloat(view, View.SCALE_X, 1, 1.06f, 1));
            parts.add(ObjectAnimator.ofFloat(view, View.SCALE_Y, 1, 1.06f, 1));
        }
        // The adapter marks a highlighted row with a translucent foreground.
        Drawable highlight = view instanceof FrameLayout ? ((FrameLayout) view).getForeground() : null;
        if (highlight != null) {
            // Fades the drawable's alpha; the end listener then removes the foreground outright.
            ObjectAnimator fade = ObjectAnimator.ofInt(highlight, "alpha", 255, 0);
            // With the set's 400 ms duration applied to each part, the fade runs from 300 to 700
            // ms, after the slide or pulse.
            fade.setStartDelay(300);
            parts.add(fade);
        }
        AnimatorSet set = new AnimatorSet();
        set.playTogether(parts);
        set.setDuration(400);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Rest values are restored, because the holder may be recycled for another row.
                view.setAlpha(1);
                view.setTranslationX(0);
                view.setScaleX(1);
                view.setScaleY(1);
                if (view instanceof FrameLayout) {
                    ((FrameLayout) view).setForeground(null);
                }
                // Only a holder still recorded is reported, so completion is dispatched once even
                // if both end and endAnimation call in.
                if (running.remove(holder) != null) {
                    dispatchAnimationFinished(holder);
                    // When nothing of this class or the superclass is still running, the
                    // all-finished callback goes out.
                    if (!isRunning()) {
                        dispatchAnimationsFinished();
                    }
                }
            }
        });
        running.put(holder, set);
        dispatchAnimationStarted(holder);
        set.start();
    }

    @Override
    public void endAnimation(@NonNull RecyclerView.ViewHolder item) {
        Animator animator = running.get(item);
        if (animator != null) {
            // end() runs the end listener at once, which removes the holder and dispatches its
            // completion.
            animator.end();
        }
        super.endAnimation(item);
    }

    @Override
    public void endAnimations() {
        // A copy is iterated, because each end() removes its holder from running.
        for (Animator animator : new ArrayList<>(running.values())) {
            animator.end();
        }
        super.endAnimations();
    }

    @Override
    public boolean isRunning() {
        // Running while either this class's or the superclass's animations are.
        return !running.isEmpty() || super.isRunning();
    }

    /** A holder's pre-layout information with the change payload it was given, if any. */
    static class ChargeHolderInfo extends ItemHolderInfo {
        /**
         * The payload given to the change, or null when it was neither add nor modify.
         */
        String action;
    }
}
