/*
 * Adds a View helper that plays an animation and runs a callback when it ends.
 */
package com.dalratix.sc.hpcontroller.ui

import android.view.View
import android.view.animation.Animation

/**
 * Runs doneCallback once the animation ends, after clearing it from this view.
 */
fun View.doAnimation(animation: Animation, doneCallback: (Animation) -> Unit) {
    // This replaces any listener already set on the animation.
    animation.setAnimationListener(object: Animation.AnimationListener {
        override fun onAnimationStart(anim: Animation?) { }
        override fun onAnimationRepeat(anim: Animation?) { }
        override fun onAnimationEnd(anim: Animation?) {
            if (anim == animation) {
                clearAnimation()
                doneCallback.invoke(animation)
            }
        }
    })
    // The listener is attached before starting, so the end event cannot be missed.
    startAnimation(animation)
}
