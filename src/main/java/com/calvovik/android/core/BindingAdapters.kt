/*
 * Data binding adapters that toggle strikethrough on text, set view visibility and animate a
 * view's rotation. rotate keeps the target of a running animation in a view tag, so a repeated
 * binding to the same angle does not restart it, while a new target cancels the older animation.
 */
package com.calvovik.android.core

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.graphics.Paint
import android.view.View
import android.widget.TextView
import androidx.databinding.BindingAdapter
import com.calvovik.android.R

@BindingAdapter("strikethrough")
fun setStrikethrough(textView: TextView, strikethrough: Boolean) {
    if (strikethrough) {
        textView.paintFlags = textView.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
    } else {
        textView.paintFlags = textView.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()
    }
}

@BindingAdapter("hide")
fun hide(view: View, hide: Boolean) {
    view.visibility = if (hide) View.VISIBLE else View.GONE
}

@BindingAdapter("rotate")
fun rotate(view: View, endRotation: Float) {
    // Compares against the angle a running animation is heading for, or the current rotation if
    // none is running, so a rebind with the same value is ignored.
    val finalRotation = view.getTag(R.id.finalRotation) as Float?
        ?: view.rotation
    if (finalRotation == endRotation) return

    val animator = ObjectAnimator.ofFloat(view, View.ROTATION, view.rotation, endRotation)
    // Starting this animator cancels any earlier rotation animator on the same view, and that
    // canceled one then skips its own final snap.
    animator.setAutoCancel(true)

    animator.addListener(object : AnimatorListenerAdapter() {
        private var isCanceled: Boolean = false

        override fun onAnimationStart(animation: Animator) {
            view.setTag(R.id.finalRotation, endRotation)
        }

        override fun onAnimationCancel(animation: Animator) {
            isCanceled = true
        }

        override fun onAnimationEnd(animation: Animator) {
            view.setTag(R.id.finalRotation, null)
            // Only an uncanceled run snaps to the exact end angle; a canceled one leaves the
            // rotation to the newer animator.
            if (!isCanceled) view.rotation = endRotation
        }
    })

    animator.start()
}

@BindingAdapter("goneIfNullOrBlank")
fun goneIfNullOrBlank(view: View, text: String?) {
    if (text == null || text.isBlank()) {
        view.visibility = View.GONE
    } else {
        view.visibility = View.VISIBLE
    }
}
