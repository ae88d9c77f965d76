/*
 * Forwards the lifecycle owner's start and stop events to the view model's stories feed as a
 * foreground flag.
 */
package pro.teldalio.android.stories

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

import pro.teldalio.android.data.TeldalioViewModel

@Composable
fun StoriesLifecycle(vm: TeldalioViewModel) {
    val owner = LocalLifecycleOwner.current
    DisposableEffect(owner, vm) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> vm.storiesFeed.foreground(true)
                Lifecycle.Event.ON_STOP -> vm.storiesFeed.foreground(false)
                else -> Unit
            }
        }
        owner.lifecycle.addObserver(observer)
        // Also reports the current state right away, where STARTED or RESUMED counts as
        // foreground.
        vm.storiesFeed.foreground(owner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED))
        onDispose {
            owner.lifecycle.removeObserver(observer)
            // Runs when the effect leaves composition or when owner or vm changes, so the old feed
            // is marked background.
            vm.storiesFeed.foreground(false)
        }
    }
}
