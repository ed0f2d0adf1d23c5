/*
 * Two directions of a fragment transition, BACK and FORWORD.
 */
package com.dalratix.sc.hpcontroller.ui

enum class FragmentTransitionAction {
    BACK,
    FORWORD
}
