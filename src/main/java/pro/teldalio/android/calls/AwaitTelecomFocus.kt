/*
 * Suspends until the controller's telecom focus flow first emits true, then returns true.
 */
package pro.teldalio.android.calls

import kotlinx.coroutines.flow.first

private suspend fun awaitTelecomFocus(controller: CallController): Boolean = controller.telecomFocus.first { it }
