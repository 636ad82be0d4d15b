// Stand-in for com.github.florent37:viewanimator (no registry serves it), on Android's property animators.
package com.github.florent37.viewanimator;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects animations of one or more views and plays them together.
 */
public class ViewAnimator {

    public static AnimationBuilder animate(View view) {
        return new AnimationBuilder(view);
    }

    public static class AnimationBuilder {
        private final List<Animator> mAnimators = new ArrayList<>();
        private View mView;
        private long mDuration = 3000;
        private AnimationListener.Start mStart;
        private AnimationListener.Stop mStop;

        AnimationBuilder(View view) {
            mView = view;
        }

        private AnimationBuilder add(String property, float... values) {
            mAnimators.add(ObjectAnimator.ofFloat(mView, property, values));
            return this;
        }

        public AnimationBuilder andAnimate(View view) {
            mView = view;
            return this;
        }

        public AnimationBuilder wave() {
            add("scaleX", 1f, 1.25f, 0.9f, 1.1f, 1f);
            return add("scaleY", 1f, 1.25f, 0.9f, 1.1f, 1f);
        }

        public AnimationBuilder slideTop() {
            add("translationY", -mView.getHeight(), 0f);
            return add("alpha", 0f, 1f);
        }

        public AnimationBuilder slideBottom() {
            add("translationY", 0f, -mView.getHeight());
            return add("alpha", 1f, 0f);
        }

        public AnimationBuilder rotation(float... rotation) {
            return add("rotation", rotation);
        }

        public AnimationBuilder duration(long duration) {
            mDuration = duration;
            return this;
        }

        public AnimationBuilder onStart(AnimationListener.Start start) {
            mStart = start;
            return this;
        }

        public AnimationBuilder onStop(AnimationListener.Stop stop) {
            mStop = stop;
            return this;
        }

        public ViewAnimator start() {
            AnimatorSet set = new AnimatorSet();
            set.playTogether(mAnimators);
            set.setDuration(mDuration);
            set.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    if (mStart != null) mStart.onStart();
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (mStop != null) mStop.onStop();
                }
            });
            set.start();
            // The returned ViewAnimator is new and holds nothing of the set just started, so
            // nothing can stop it later, unlike the library, whose ViewAnimator keeps its set and
            // can cancel it.
            return new ViewAnimator();
        }
    }
}
