/*
 * Returns a bound reference that calls requestServiceStart on the given activity.
 */
package com.belvetec.ang.ui.main

fun requestServiceStartReference(activity: MainActivity): () -> Unit = activity::requestServiceStart
