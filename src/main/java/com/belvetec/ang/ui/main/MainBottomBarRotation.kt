/*
 * Suspends while animating the rotation value to 720 over three seconds; once it is there, later
 * calls move nothing.
 */
package com.belvetec.ang.ui.main

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

suspend fun animateRotation(rotationAnim: Animatable<Float, AnimationVector1D>) {
    rotationAnim.animateTo(720f, tween(durationMillis = 3000))
}
