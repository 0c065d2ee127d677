/*
 * Maps the animator's 0–1 value onto progress, so 0.537 gives 53, and finishes the splash when
 * progress reaches 100.
 */
package app.ads

import android.animation.ValueAnimator
import com.elridex.arrowvpn.ui.SplashActivity

class SplashProgressListener(val activity: SplashActivity) : ValueAnimator.AnimatorUpdateListener {

    override fun onAnimationUpdate(animation: ValueAnimator) {
        val progress = ((animation.animatedValue as Float) * 100).toInt()
        activity.binding.progressBar.progress = progress

        if (progress >= 100) {
            activity.onSplashFinished()
        }
    }
}
