/*
 * Springs a float Animatable to 1f with damping ratio 0.64 and stiffness 480, suspending until it
 * settles.
 */
package pro.teldalio.android.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

suspend fun Animatable<kotlin.Float, AnimationVector1D>.animateReactionScale (): Unit { val block = run { 
    animateTo(1f, spring(0.64f, 480f))
} }
