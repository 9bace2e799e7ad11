/*
 * A shared suspend lambda that animates an alpha Animatable to 1f over a 150 ms tween, suspending
 * until the animation ends.
 */
package iris.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

internal val fadeIn: suspend (Animatable<Float, AnimationVector1D>) -> Unit =
    { alpha -> alpha.animateTo(1f, tween(150)) }
