/*
 * Runs the dashboard's paged control area. Each headphone model maps to an ordered list of pages,
 * and each page names up to three property types for the top, mid and bottom slots.
 * initControlPage needs the fragment's view to exist: it clamps the shared page index, wires the
 * paging and item buttons, and draws the current page. The paging buttons go through
 * updateCurrentControlPage and changeControlPage, which slide and fade the old page out, redraw
 * the three slots, then slide the new page in. Every lookup reads the primary device's model on
 * each access, so the page list follows whichever device is current.
 */
package com.dalratix.sc.hpcontroller.ui

import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.TranslateAnimation
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

import com.dalratix.sc.core.headphone.Models.ep_e30a
import com.dalratix.sc.core.headphone.Models.ep_e50a
import com.dalratix.sc.core.headphone.Models.ep_e70a
import com.dalratix.sc.core.headphone.Models.tw_e3a
import com.dalratix.sc.core.headphone.Models.tw_e3b
import com.dalratix.sc.core.headphone.Models.tw_e3by
import com.dalratix.sc.core.headphone.Models.tw_e5a
import com.dalratix.sc.core.headphone.Models.tw_e7a
import com.dalratix.sc.core.headphone.Models.tw_es5a
import com.dalratix.sc.core.headphone.Models.yh_e500a
import com.dalratix.sc.core.headphone.Models.yh_e700a
import com.dalratix.sc.core.headphone.Models.yh_l700a
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.HeadphoneAmbMode
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.HeadphoneAmbientSoundMode
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.HeadphoneAutoPowerOffTime
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.HeadphoneEXOptimizerMode
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.HeadphoneHeadTrackingMode
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.HeadphoneKikuVREnable
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.HeadphoneKikuVRMode
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.HeadphoneVCareControlMode
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.HeadphoneWearDetectionMode
import com.dalratix.sc.hpcontroller.Application
import com.dalratix.sc.hpcontroller.R
import com.dalratix.sc.hpcontroller.getHeadphoneCommandEnable
import com.dalratix.sc.hpcontroller.getHeadphonePropertyName
import com.dalratix.sc.hpcontroller.getHeadphonePropertyValueNegative
import com.dalratix.sc.hpcontroller.getHeadphonePropertyValueText

import kotlin.math.max
import kotlin.math.min
import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Page index shared by every dashboard instance and kept while the process lives. It is not reset
 * when the primary device changes; initControlPage brings it back into the new model's pages.
 */
private var currentControlPageIndex = 0

// Control pages (top, mid, bottom items) shown on the dashboard for each headphone model
val modelControlPages = mapOf<String, Array<ControlPageItems>>(
    ep_e30a.modelName to arrayOf(
        ControlPageItems(
            typeOf<HeadphoneVCareControlMode>(), null, typeOf<HeadphoneAutoPowerOffTime>()
        )
    ),
    ep_e50a.modelName to arrayOf(
        ControlPageItems(
            typeOf<HeadphoneVCareControlMode>(),
            typeOf<HeadphoneAmbMode>(),
            typeOf<HeadphoneAutoPowerOffTime>()
        )
    ),
    ep_e70a.modelName to arrayOf(
        ControlPageItems(
            typeOf<HeadphoneVCareControlMode>(),
            typeOf<HeadphoneEXOptimizerMode>(),
            typeOf<HeadphoneAmbMode>()
        ),
        ControlPageItems(
            typeOf<HeadphoneAutoPowerOffTime>(), null, null
        )
    ),
    yh_e500a.modelName to arrayOf(
        ControlPageItems(
            typeOf<HeadphoneVCareControlMode>(),
            typeOf<HeadphoneAmbMode>(),
            typeOf<HeadphoneAutoPowerOffTime>()
        )
    ),
    yh_e700a.modelName to arrayOf(
        ControlPageItems(
            typeOf<HeadphoneVCareControlMode>(),
            typeOf<HeadphoneEXOptimizerMode>(),
            typeOf<HeadphoneAmbMode>()
        ),
        ControlPageItems(
            typeOf<HeadphoneAutoPowerOffTime>(), null, null
        )
    ),
    yh_l700a.modelName to arrayOf(
        ControlPageItems(
            typeOf<HeadphoneKikuVREnable>(),
            typeOf<HeadphoneKikuVRMode>(),
            typeOf<HeadphoneHeadTrackingMode>()
        ),
        ControlPageItems(
            typeOf<HeadphoneVCareControlMode>(),
            typeOf<HeadphoneEXOptimizerMode>(),
            typeOf<HeadphoneAmbMode>()
        ),
        ControlPageItems(
            typeOf<HeadphoneAutoPowerOffTime>(), null, null
        )
    ),
    tw_e3a.modelName to arrayOf(
        ControlPageItems(
            typeOf<HeadphoneVCareControlMode>(), null, typeOf<HeadphoneAutoPowerOffTime>()
        )
    ),
    tw_e3b.modelName to arrayOf(
        ControlPageItems(
            typeOf<HeadphoneVCareControlMode>(), null, typeOf<HeadphoneAutoPowerOffTime>()
        )
    ),
    tw_e3by.modelName to arrayOf(
        ControlPageItems(
            typeOf<HeadphoneVCareControlMode>(), null, typeOf<HeadphoneAutoPowerOffTime>()
        )
    ),
    tw_e5a.modelName to arrayOf(
        ControlPageItems(
            typeOf<HeadphoneVCareControlMode>(),
            typeOf<HeadphoneAmbMode>(),
            typeOf<HeadphoneAutoPowerOffTime>()
        )
    ),
    tw_es5a.modelName to arrayOf(
        ControlPageItems(
            typeOf<HeadphoneVCareControlMode>(),
            typeOf<HeadphoneAmbientSoundMode>(),
            typeOf<HeadphoneAutoPowerOffTime>()
        ),
        ControlPageItems(
            typeOf<HeadphoneWearDetectionMode>(), null, null
        )
    ),
    tw_e7a.modelName to arrayOf(
        ControlPageItems(
            typeOf<HeadphoneVCareControlMode>(),
            typeOf<HeadphoneAmbMode>(),
            typeOf<HeadphoneAutoPowerOffTime>()
        )
    )
)

/**
 * Recomputed on every read from the primary device's model name. With no device, or with a model
 * that is not in the map, this is an empty array, so every page lookup below finds nothing.
 */
private val controlPages: Array<ControlPageItems>
    get() {
        val modelName = Application.primaryDevice?.modelName ?: ""
        return modelControlPages[modelName] ?: emptyArray()
    }

/**
 * Null whenever the index is outside the current model's pages. For example, with an empty page
 * list, index 0 is not in indices, so all three slot types read as null.
 */
private val currentControlPage: ControlPageItems?
    get() {
        val pages = controlPages
        return if (currentControlPageIndex in pages.indices) {
            pages[currentControlPageIndex]
        } else null
    }

/**
 * The item buttons read this at click time rather than capturing it when the listener is set, so a
 * click always acts on the slot of the page shown at that moment.
 */
private val controlItem1Type: KType?
    get() {
        return currentControlPage?.top
    }

/**
 * Null when the page leaves the mid slot empty, as ep_e30a's only page does.
 */
private val controlItem2Type: KType?
    get() {
        return currentControlPage?.mid
    }

private val controlItem3Type: KType?
    get() {
        return currentControlPage?.bottom
    }

/**
 * Clamps the request into 0..size-1, so with three pages 5 becomes 2 and -1 becomes 0. It returns
 * the clamped index but does not store it. The click listeners assign the result back, so
 * currentControlPageIndex still holds the old page while the direction is chosen here.
 */
fun DashboardFragment.updateCurrentControlPage(newPage: Int): Int {
    val page = max(0, min(controlPages.size - 1, newPage))
    // A request for the page already shown returns early: no animation runs and the button states
    // are left as they are.
    if (currentControlPageIndex == page) return page

    // Moving to a lower index counts as Left. Going from page 2 to page 1, the old page slides out
    // to the right and the new one enters from the left (see changeControlPage).
    val direction = if (currentControlPageIndex > page)
        ControlPageChangeDirection.Left
    else
        ControlPageChangeDirection.Right

    changeControlPage(controlPages[page], direction)

    val prevPageButton =
        view!!.findViewById<AppearanceImageButton>(R.id.prev_controls_button)
    val nextPageButton =
        view!!.findViewById<AppearanceImageButton>(R.id.next_controls_button)

    // The buttons are disabled at the ends. With three pages, landing on page 2 disables next, and
    // landing on page 0 disables prev.
    prevPageButton.isEnabled = page > 0
    nextPageButton.isEnabled = page < controlPages.size - 1

    return page
}

/**
 * Length in milliseconds of every slide-and-fade used for page changes.
 */
private val controlChangeAnimDuration = 200L
/**
 * A new set is built on each read. It moves the control area left by half its parent's width while
 * fading it out. fillAfter keeps the area in that hidden end state until the in animation replaces
 * it.
 */
private val controlChangeLeftOutAnimation: Animation
    get() {
        val slideOutAnimation = TranslateAnimation(
            TranslateAnimation.RELATIVE_TO_SELF,
            0.0f,
            TranslateAnimation.RELATIVE_TO_PARENT,
            -0.5f,
            TranslateAnimation.RELATIVE_TO_SELF,
            0.0f,
            TranslateAnimation.RELATIVE_TO_SELF,
            0.0f
        ).apply {
            duration = controlChangeAnimDuration
            repeatCount = 0
            fillAfter = true
        }

        val fadeOutAnimation = AlphaAnimation(1.0f, 0.0f).apply {
            duration = controlChangeAnimDuration
            repeatCount = 0
            fillAfter = true
        }

        // Passing true shares the set's interpolator with both children, so the slide and the fade
        // stay in step.
        return AnimationSet(true).apply {
            addAnimation(slideOutAnimation)
            addAnimation(fadeOutAnimation)
            fillAfter = true
        }
    }

/**
 * The same motion toward the right. It is paired with the left-in set when moving to a lower page.
 */
private val controlChangeRightOutAnimation: Animation
    get() {
        val slideOutAnimation = TranslateAnimation(
            TranslateAnimation.RELATIVE_TO_SELF,
            0.0f,
            TranslateAnimation.RELATIVE_TO_PARENT,
            0.5f,
            TranslateAnimation.RELATIVE_TO_SELF,
            0.0f,
            TranslateAnimation.RELATIVE_TO_SELF,
            0.0f
        ).apply {
            duration = controlChangeAnimDuration
            repeatCount = 0
            fillAfter = true
        }

        val fadeOutAnimation = AlphaAnimation(1.0f, 0.0f).apply {
            duration = controlChangeAnimDuration
            repeatCount = 0
            fillAfter = true
        }

        return AnimationSet(true).apply {
            addAnimation(slideOutAnimation)
            addAnimation(fadeOutAnimation)
            fillAfter = true
        }
    }

/**
 * Starts half the parent's width to the right and fully transparent, then settles at the view's
 * own position. It is used for the Right direction.
 */
private val controlChangeRightInAnimation: Animation
    get() {
        val slideInAnimation = TranslateAnimation(
            TranslateAnimation.RELATIVE_TO_PARENT,
            0.5f,
            TranslateAnimation.RELATIVE_TO_SELF,
            0.0f,
            TranslateAnimation.RELATIVE_TO_SELF,
            0.0f,
            TranslateAnimation.RELATIVE_TO_SELF,
            0.0f
        ).apply {
            duration = controlChangeAnimDuration
            repeatCount = 0
            fillAfter = true
        }

        val fadeInAnimation = AlphaAnimation(0.0f, 1.0f).apply {
            duration = controlChangeAnimDuration
            repeatCount = 0
            fillAfter = true
        }

        return AnimationSet(true).apply {
            addAnimation(slideInAnimation)
            addAnimation(fadeInAnimation)
            fillAfter = true
        }
    }

/**
 * Mirror of the right-in set, starting half the parent's width to the left. It is used for the
 * Left direction.
 */
private val controlChangeLeftInAnimation: Animation
    get() {
        val slideInAnimation = TranslateAnimation(
            TranslateAnimation.RELATIVE_TO_PARENT,
            -0.5f,
            TranslateAnimation.RELATIVE_TO_SELF,
            0.0f,
            TranslateAnimation.RELATIVE_TO_SELF,
            0.0f,
            TranslateAnimation.RELATIVE_TO_SELF,
            0.0f
        ).apply {
            duration = controlChangeAnimDuration
            repeatCount = 0
            fillAfter = true
        }
        val fadeInAnimation = AlphaAnimation(0.0f, 1.0f).apply {
            duration = controlChangeAnimDuration
            repeatCount = 0
            fillAfter = true
        }
        return AnimationSet(true).apply {
            addAnimation(slideInAnimation)
            addAnimation(fadeInAnimation)
            fillAfter = true
        }
    }


/**
 * Forwards to the View's doAnimation extension. changeControlPage redraws the slots inside the
 * callback, so the content swap happens whenever that call invokes it.
 */
private fun doAnimation(view: View, animation: Animation, callback: (Animation) -> Unit) = view.doAnimation(animation, callback)

// Animates the current page out, swaps in the new page's items, then animates it back in
private fun DashboardFragment.changeControlPage(
    pageInfo: ControlPageItems,
    direction: ControlPageChangeDirection
) {
    // Left pairs right-out with left-in, and Right pairs left-out with right-in, so the outgoing
    // and incoming pages move the same way across the screen.
    val fadeOutAnimation =
        if (direction == ControlPageChangeDirection.Left) controlChangeRightOutAnimation else controlChangeLeftOutAnimation
    val fadeInAnimation =
        if (direction == ControlPageChangeDirection.Left) controlChangeLeftInAnimation else controlChangeRightInAnimation

    val controlContainer = view!!.findViewById<LinearLayout>(R.id.control_page)

    // The new page's items are drawn inside the out callback with animate left false, so the
    // labels change without their own transition while the area is faded out. The view is looked
    // up again for the in animation, and nothing runs after it ends.
    doAnimation(controlContainer, fadeOutAnimation) {
        refreshControlPage(pageInfo)
        doAnimation(
            view!!.findViewById<LinearLayout>(R.id.control_page), fadeInAnimation
        ) {
        }
    }

}

fun DashboardFragment.initControlPage() {
    // An index left by a model with more pages points at this model's last page.
    currentControlPageIndex = max(0, min(controlPages.size - 1, currentControlPageIndex))
    // These listeners are the only place the page index moves forward or back, and they store
    // updateCurrentControlPage's clamped result.
    view!!.findViewById<AppearanceImageButton>(R.id.prev_controls_button)
        .setOnClickListener {
            currentControlPageIndex = updateCurrentControlPage(currentControlPageIndex - 1)
        }
    view!!.findViewById<AppearanceImageButton>(R.id.next_controls_button)
        .setOnClickListener {
            currentControlPageIndex = updateCurrentControlPage(currentControlPageIndex + 1)
        }

    // Each item button passes its slot's type for the page shown at click time. A null type
    // reaches changeControlPageItemValue when that slot is empty.
    view!!.findViewById<ImageButton>(R.id.controlItem1Button).setOnClickListener {
        changeControlPageItemValue(controlItem1Type)
    }
    view!!.findViewById<ImageButton>(R.id.controlItem2Button).setOnClickListener {
        changeControlPageItemValue(controlItem2Type)
    }
    view!!.findViewById<ImageButton>(R.id.controlItem3Button).setOnClickListener {
        changeControlPageItemValue(controlItem3Type)
    }
    // The first draw passes animate true, so the labels and any change in availability fade in.
    refreshControlPage(currentControlPage, true)

    // The paging buttons are shown only when the model has more than one page. INVISIBLE keeps
    // their layout space, and next simply copies prev's visibility.
    view!!.findViewById<AppearanceImageButton>(R.id.prev_controls_button).visibility =
        if (controlPages.size > 1) View.VISIBLE else View.INVISIBLE

    view!!.findViewById<AppearanceImageButton>(R.id.next_controls_button).visibility =
        view!!.findViewById<AppearanceImageButton>(R.id.prev_controls_button).visibility

    // Same enabled rule as updateCurrentControlPage, applied here to the index just clamped above.
    view!!.findViewById<AppearanceImageButton>(R.id.prev_controls_button).isEnabled =
        currentControlPageIndex > 0
    view!!.findViewById<AppearanceImageButton>(R.id.next_controls_button).isEnabled =
        currentControlPageIndex < controlPages.size - 1
}

/**
 * Scans every page of the model, not only the one shown, and stops at the first page that holds
 * the type; the slot position on that page decides which label is asked. For yh_l700a,
 * HeadphoneAutoPowerOffTime is top on the third page, so the first label is checked even while
 * another page is shown. Within a page, top is tested before mid and mid before bottom. Returns
 * false when no page holds the type, including when there is no device.
 */
fun DashboardFragment.isControlBusy(type: KType): Boolean {
    for (i in 0 until controlPages.size) {
        val page = controlPages[i]
        if (page.top == type) {
            return !view!!.findViewById<AnimationLabel>(R.id.controlItem1Label).isChangeable()
        }
        if (page.mid == type) {
            return !view!!.findViewById<AnimationLabel>(R.id.controlItem2Label).isChangeable()
        }
        if (page.bottom == type) {
            return !view!!.findViewById<AnimationLabel>(R.id.controlItem3Label).isChangeable()
        }
    }
    return false
}

/**
 * Only the visible page is touched, so a value for a type on another page is dropped here. That
 * page shows whatever refreshControlPage draws with a null value when it next appears. Each slot
 * is tested separately, and the update is always animated.
 */
fun DashboardFragment.updateControlWithType(type: KType, value: Any) {
    val currentPage = currentControlPage
    if (currentPage?.top == type) {
        val title = view!!.findViewById<TextView>(R.id.controlItem1Title)
        val label = view!!.findViewById<AnimationLabel>(R.id.controlItem1Label)
        val button = view!!.findViewById<ImageButton>(R.id.controlItem1Button)
        refreshControl(title, label, button, type, value, true)
    }
    if (currentPage?.mid == type) {
        val title = view!!.findViewById<TextView>(R.id.controlItem2Title)
        val label = view!!.findViewById<AnimationLabel>(R.id.controlItem2Label)
        val button = view!!.findViewById<ImageButton>(R.id.controlItem2Button)
        refreshControl(title, label, button, type, value, true)
    }
    if (currentPage?.bottom == type) {
        val title = view!!.findViewById<TextView>(R.id.controlItem3Title)
        val label = view!!.findViewById<AnimationLabel>(R.id.controlItem3Label)
        val button = view!!.findViewById<ImageButton>(R.id.controlItem3Button)
        refreshControl(title, label, button, type, value, true)
    }
}

/**
 * Every slot is drawn with a null value, so its label shows whatever getHeadphonePropertyValueText
 * returns for that type without a value. A null page passes null types to all three slots.
 */
private fun DashboardFragment.refreshControlPage(
    info: ControlPageItems?, animate: Boolean = false
) {
    val title1 = view!!.findViewById<TextView>(R.id.controlItem1Title)
    val label1 = view!!.findViewById<AnimationLabel>(R.id.controlItem1Label)
    val button1 = view!!.findViewById<ImageButton>(R.id.controlItem1Button)
    refreshControl(title1, label1, button1, info?.top, null, animate)

    val title2 = view!!.findViewById<TextView>(R.id.controlItem2Title)
    val label2 = view!!.findViewById<AnimationLabel>(R.id.controlItem2Label)
    val button2 = view!!.findViewById<ImageButton>(R.id.controlItem2Button)
    refreshControl(title2, label2, button2, info?.mid, null, animate)

    val title3 = view!!.findViewById<TextView>(R.id.controlItem3Title)
    val label3 = view!!.findViewById<AnimationLabel>(R.id.controlItem3Label)
    val button3 = view!!.findViewById<ImageButton>(R.id.controlItem3Button)
    refreshControl(title3, label3, button3, info?.bottom, null, animate)
}

// Items without a title are hidden; visible items fade their value when the command availability changes
private fun DashboardFragment.refreshControl(
    titleView: TextView,
    valueView: AnimationLabel,
    button: ImageButton,
    type: KType?,
    value: Any?,
    animate: Boolean
) {
    // The title is set first because the visibility decision below reads it back from the view.
    titleView.text = getHeadphonePropertyName(type)
    // The label's text and negative flag both come from the same type and value pair.
    valueView.changeStatus(
        getHeadphonePropertyValueText(type, value),
        getHeadphonePropertyValueNegative(type, value),
        animate,
        false
    )
    val visibility = if (titleView.text.isEmpty()) View.INVISIBLE else View.VISIBLE

    titleView.visibility = visibility
    valueView.visibility = visibility
    button.visibility = visibility

    // Clearing here also removes a kept alpha from an earlier enable fade, so a slot shown again
    // later starts fully opaque.
    if (visibility == View.INVISIBLE) {
        valueView.clearAnimation()
    } else {
        // The fade runs only when the enabled state actually changes, and it is applied to the
        // value label rather than the button. For example, when a command becomes unavailable the
        // label goes from 1.0 to 0.2 alpha over 100 ms, or instantly when animate is false.
        val enable = getHeadphoneCommandEnable(type)
        if (button.isEnabled != enable) {
            // Both alphas are computed before isEnabled is overwritten, since the starting alpha
            // depends on the old state.
            val alphaFrom = if (button.isEnabled) 1.0f else 0.2F
            val alphaTo = if (enable) 1.0f else 0.2F
            button.isEnabled = enable
            val animation = AlphaAnimation(alphaFrom, alphaTo).apply {
                duration = if (animate) 100L else 0L
                repeatCount = 0
                fillAfter = true
            }
            valueView.startAnimation(animation)
        }

    }
}
