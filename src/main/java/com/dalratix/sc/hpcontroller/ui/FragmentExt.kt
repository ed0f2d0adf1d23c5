/*
 * Keeps a stack of fragments in the activity's main container: new fragments are added on top with
 * an optional slide animation, and a fragment can drop everything above it or check whether it is
 * last. Each helper does nothing, or returns false, when the fragment has no activity. The status
 * bar height comes from the window's visible display frame.
 */
package com.dalratix.sc.hpcontroller.ui

import android.graphics.Rect

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction

import com.dalratix.sc.hpcontroller.R

fun Fragment.pushSubFragment(
    fragment: Fragment,
    transType: FragmentTransitionAnimation = FragmentTransitionAnimation.NONE
) {
    activity?.supportFragmentManager?.let{fm->
        fm.beginTransaction()?.let { transaction->
            transaction.setTransitionAnimation(transType)
            // Adding rather than replacing keeps lower fragments alive underneath, which
            // popSubFragments relies on.
            transaction.add(R.id.main_container, fragment,null)
            transaction.commit()
        }
    }
}

fun FragmentTransaction.setTransitionAnimation(transType: FragmentTransitionAnimation = FragmentTransitionAnimation.NONE) {
    // NONE matches no branch, so no custom animation is set.
    if (transType == FragmentTransitionAnimation.NEXT)
        this.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left)
    if (transType == FragmentTransitionAnimation.BACK)
        this.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right)
    if (transType == FragmentTransitionAnimation.DOWN)
        this.setCustomAnimations(R.anim.slide_in_top, R.anim.slide_out_bottom)
    if (transType == FragmentTransitionAnimation.UP)
        this.setCustomAnimations(R.anim.slide_in_bottom, R.anim.slide_out_top)
}

// Removes every fragment stacked above this one, starting from the top
fun Fragment.popSubFragments()
{
    activity?.supportFragmentManager?.let {fm->
        for (i in (fm.fragments.size-1) downTo 0)
        {
            val frg = fm.fragments[i]
            // If this fragment is not in the list, the loop runs down to index 0 and removes every
            // fragment.
            if (frg == this){
                break
            }
            fm.beginTransaction().let {
                it.remove(frg)
                it.commit()
            }
        }
    }
}

fun Fragment.isTopFragment(): Boolean {
    return activity?.supportFragmentManager?.let{fm->
        fm.fragments?.let{frgs->
            if (frgs.size > 0) {
                frgs.last() == this
            } else
                false
        } ?: false
    } ?: false
}


val Fragment.statusBarHeight: Int
    get() {
        val rect = Rect()
        activity?.window?.decorView?.getWindowVisibleDisplayFrame(rect)
        // The frame's top offset stands for the bar height; it stays 0 when there is no activity.
        return rect.top
    }

@JvmName("getStatusBarHeightOf")
fun getStatusBarHeight(fragment: Fragment): Int = fragment.statusBarHeight
