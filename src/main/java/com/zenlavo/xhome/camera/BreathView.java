/*
 * Image view that shows a red drawable when idle and a green one whose alpha pulses while
 * breathing. The isBreathing flag makes repeated start or stop calls return at once, and both fade
 * listeners read it to decide whether to chain the next fade.
 */
package com.zenlavo.xhome.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.zenlavo.xhome.R;

public class BreathView extends ImageView {
    private boolean isBreathing;

    public BreathView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Starts in the same red, idle state that stopBreathDevice returns to.
        setImageResource(R.drawable.ic_breath_red);
    }

    public void stopBreathDevice() {
        if (!isBreathing) return;
        // Cleared first, so the end listener that clearAnimation fires starts no further fade.
        isBreathing = false;
        clearAnimation();
        // Puts the idle image back at full opacity.
        setAlpha(1f);
        setImageResource(R.drawable.ic_breath_red);
    }

    /**
     * Two 500 ms fades restart each other from their end listeners: 0.1→1.0, then 1.0→0.1. One
     * pulse takes 1000 ms and repeats until stopBreathDevice.
     */
    public void startBreathDevice() {
        if (isBreathing) return;
        setImageResource(R.drawable.ic_breath_green);
        final AlphaAnimation fadeIn = new AlphaAnimation(0.1f, 1.0f);
        fadeIn.setDuration(500);
        final AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.1f);
        fadeOut.setDuration(500);
        fadeIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // Each fade starts the opposite one only while the flag is set, so clearing it in
                // stopBreathDevice ends the chain.
                if (isBreathing) startAnimation(fadeOut);
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                if (isBreathing) startAnimation(fadeIn);
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        startAnimation(fadeIn);
        // Set after startAnimation, yet the chain still runs, because fadeIn's listener reads the
        // flag only when that 500 ms fade ends.
        isBreathing = true;
    }
}
