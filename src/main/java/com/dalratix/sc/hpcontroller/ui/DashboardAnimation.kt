/*
 * Runs the dashboard's opening sequence as extension functions on DashboardFragment.
 * openingAnimation hides the battery indicator and control container, then starts the model image
 * and background shadow animations together, each given 1500 ms. When the model image's
 * doAnimation calls its doneCallback, the battery indicator and control container fade in in
 * parallel over 500 ms each. The shadow's completion callback is empty, so nothing waits on it.
 * Every step finds its view through requireView, so the fragment's view must exist when
 * openingAnimation is called.
 */
package com.dalratix.sc.hpcontroller.ui

import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.RotateAnimation
import android.view.animation.ScaleAnimation
import android.view.animation.TranslateAnimation
import android.widget.ImageView
import com.dalratix.sc.hpcontroller.R

/**
 * Slides the model image up from 1200 px below its place while fading it in; with duration 1500
 * the slide takes 1500*2/3 = 1000 ms and the fade the full 1500 ms, so the image arrives before it
 * is fully opaque.
 */
private fun DashboardFragment.openingAnimationModelImageTranslate(duration:Long, done: () -> Unit) {
    val transAnim = TranslateAnimation(
        TranslateAnimation.ABSOLUTE,  0.0f,  // fromXDelta
        TranslateAnimation.ABSOLUTE,  0.0f,  // toXDelta
        TranslateAnimation.ABSOLUTE,  1200f,     // fromYDelta
        TranslateAnimation.ABSOLUTE,  0.0f
    ) // toYDelta
    transAnim.duration = duration * 2 / 3
    transAnim.repeatCount = 0
    transAnim.fillAfter = true
    val alphaAnim = AlphaAnimation(0.0f, 1.0f);
    alphaAnim.duration = duration;
    alphaAnim.repeatCount = 0;
    alphaAnim.fillAfter = true;
    // Passing true makes both child animations share one interpolator.
    val set = AnimationSet(true)
    set.addAnimation(transAnim)
    set.addAnimation(alphaAnim)
    val targetView = requireView().findViewById<ImageView>(R.id.modelImage)
    targetView.doAnimation(
        set,
        doneCallback = { _ ->
            done()
        }
    )
}

private fun DashboardFragment.openingAnimationBkgrndShadowTranslate(duration:Long, done: () -> Unit) {
    val transAnim = TranslateAnimation(
        TranslateAnimation.ABSOLUTE,  0.0f,  // fromXDelta
        TranslateAnimation.ABSOLUTE,  0.0f,  // toXDelta
        TranslateAnimation.ABSOLUTE,  1100f,     // fromYDelta
        TranslateAnimation.ABSOLUTE,  0.0f
    ) // toYDelta
    transAnim.duration = duration
    transAnim.repeatCount = 0
    transAnim.fillAfter = true
    
    val transAlphaAnim = AlphaAnimation(0.0f, 1.0f);
    transAlphaAnim.duration = duration;
    transAlphaAnim.repeatCount = 0;
    transAlphaAnim.fillAfter = true;
    
    // Swings the shadow from 30 degrees back to level around a pivot at the parent's left edge,
    // half way down the parent.
    val rotateAnim = RotateAnimation(
        30.0f, 0.0f,
        Animation.RELATIVE_TO_PARENT, 0.0f,
        Animation.RELATIVE_TO_PARENT, 0.5f
    )
    rotateAnim.duration = duration
    transAlphaAnim.repeatCount = 0
    rotateAnim.fillAfter = true;
    
    // Shrinks the width from 1.5 times to normal about the view's centre, while the height stays
    // unscaled.
    val scaleAnim = ScaleAnimation(
        1.5f,
        1.0f,
        1.0f,
        1.0f,
        ScaleAnimation.RELATIVE_TO_SELF,
        0.5f,
        ScaleAnimation.RELATIVE_TO_SELF,
        0.5f
    )
    scaleAnim.duration = duration
    scaleAnim.repeatCount = 0
    scaleAnim.fillAfter = true
    
    val set = AnimationSet(true)
    set.addAnimation(transAnim)
    set.addAnimation(transAlphaAnim)
    set.addAnimation(rotateAnim)
    set.addAnimation(scaleAnim)
    set.repeatCount = 0;
    set.fillAfter=true;
    
    val targetView = requireView().findViewById<ImageView>(R.id.bkgrndShadow)
    targetView.doAnimation(
        set,
        doneCallback = { _ ->
            done()
        }
    )
}

private fun DashboardFragment.openingAnimationBatteryIndicatorFaeIn(duration:Long, done: () -> Unit) {
    val fadeInAnim = AlphaAnimation( 0f, 1f);
    fadeInAnim.duration = duration
    // Because fillAfter is false the ending alpha is not held; the VISIBLE set in the callback is
    // what keeps the indicator shown afterwards.
    fadeInAnim.fillAfter = false
    requireView().findViewById<BattLevelIndicator>(R.id.batteryLevelIndicator).visibility = View.INVISIBLE
    val targetView = requireView().findViewById<BattLevelIndicator>(R.id.batteryLevelIndicator)
    targetView.doAnimation(
        fadeInAnim,
        doneCallback = { _ ->
            requireView().findViewById<BattLevelIndicator>(R.id.batteryLevelIndicator).visibility = View.VISIBLE
            done()
        }
    )
}

private fun DashboardFragment.openingAnimationControlContainerFaeIn(duration:Long, done: () -> Unit) {
    val fadeInAnim = AlphaAnimation( 0f, 1f);
    fadeInAnim.duration = duration
    fadeInAnim.fillAfter = false
    requireView().findViewById<View>(R.id.controlContainer).visibility = View.INVISIBLE
    val targetView = requireView().findViewById<View>(R.id.controlContainer)
    targetView.doAnimation(
        fadeInAnim,
        doneCallback = { _ ->
            requireView().findViewById<View>(R.id.controlContainer).visibility = View.VISIBLE
            done()
        }
    )
}

fun DashboardFragment.openingAnimation() {
    requireView().findViewById<BattLevelIndicator>(R.id.batteryLevelIndicator).visibility = View.INVISIBLE
    requireView().findViewById<View>(R.id.controlContainer).visibility = View.INVISIBLE
    
    // The battery and control fades start only inside the model image's completion callback, while
    // the shadow animation below starts at once.
    openingAnimationModelImageTranslate(1500) {
        openingAnimationBatteryIndicatorFaeIn(500) {
        
        }
        openingAnimationControlContainerFaeIn(500) {
        
        }
    }
    openingAnimationBkgrndShadowTranslate(1500) {
    }
}
