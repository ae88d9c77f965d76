/*
 * Animates a float Animatable to 1f with a 160 ms tween, suspending the caller until it finishes.
 */
package pro.teldalio.android.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

suspend fun Animatable<kotlin.Float, AnimationVector1D>.animateReactionOpacity (): Unit { val block = run { 
    animateTo(1f, tween(160))
} }
