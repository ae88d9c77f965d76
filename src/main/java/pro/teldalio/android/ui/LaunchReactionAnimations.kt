/*
 * Runs the opacity fade and the scale spring concurrently in the receiver scope.
 */
package pro.teldalio.android.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

fun CoroutineScope.launchReactionAnimations (opacity: Animatable<kotlin.Float, AnimationVector1D>, scale: Animatable<kotlin.Float, AnimationVector1D>): Job { val block = run { 
    launch { opacity.animateReactionOpacity() }
    // Only the scale job is returned, so cancelling or joining it does not reach the opacity fade.
    return launch { scale.animateReactionScale() }
} }
