/*
 * Base class for the slide-in panels. animateIn and animateOut shift a container view 300 px
 * horizontally while fading the whole fragment view, both lasting
 * Constants.SLIDE_ANIMATION_DURATION. Subclasses call animateIn from onStart and pass animateOut a
 * Runnable that dismisses them once it ends. It also stores a Trace handed in through
 * TraceFieldInterface.
 */
package com.velmetix.activities.fragments;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Fragment;
import android.view.View;

import com.velmetix.Constants;
import com.newrelic.agent.android.api.v2.TraceFieldInterface;
import com.newrelic.agent.android.tracing.Trace;

public class PanelFragment extends Fragment implements TraceFieldInterface {

    /**
     * Set by _nr_setTrace.
     */
    public Trace _nr_trace;

    @Override
    public void _nr_setTrace(Trace trace) {
        this._nr_trace = trace;
    }

    /**
     * Needs getView() to be non-null and id to name a view inside it; the container moves from
     * translationX 300 to 0 while the fragment view's alpha goes from 0 to 1, in parallel.
     */
    protected void animateIn(final int id)
    {
        View fragmentView = getView();
        View containerView = fragmentView.findViewById(id);

        ObjectAnimator translation = ObjectAnimator.ofFloat(containerView, "translationX", 300.0f, 0.0f);
        ObjectAnimator fade = ObjectAnimator.ofFloat(fragmentView,  "alpha", 0.0f, 1.0f);

        AnimatorSet animation = new AnimatorSet();
        animation.setDuration(Constants.SLIDE_ANIMATION_DURATION);
        animation.play(translation).with(fade);
        animation.start();
    }

    /**
     * Reverses animateIn, moving translationX from 0 to 300 and alpha from 1 to 0; the runnable
     * runs from onAnimationEnd, so dismissal waits for the animation.
     */
    protected void animateOut(final int id, final Runnable runnable)
    {
        View fragmentView = getView();
        View containerView = fragmentView.findViewById(id);

        ObjectAnimator translation = ObjectAnimator.ofFloat(containerView, "translationX", 0.0f, 300.0f);
        ObjectAnimator fade = ObjectAnimator.ofFloat(fragmentView, "alpha", 1.0f, 0.0f);

        AnimatorSet animation = new AnimatorSet();
        animation.setDuration(Constants.SLIDE_ANIMATION_DURATION);
        animation.play(translation).with(fade);
        animation.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(final Animator animation) {

            }

            @Override
            public void onAnimationEnd(final Animator animation) {
                runnable.run();
            }

            @Override
            public void onAnimationCancel(final Animator animation) {

            }

            @Override
            public void onAnimationRepeat(final Animator animation) {

            }
        });
        animation.start();
    }

    /** Lifecycle Methods **/

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

}
