/*
 * Slide choices for fragment transactions; NONE sets no animation.
 */
package com.dalratix.sc.hpcontroller.ui

enum class FragmentTransitionAnimation {
    NONE,
    NEXT,
    BACK,
    UP,
    DOWN
}
