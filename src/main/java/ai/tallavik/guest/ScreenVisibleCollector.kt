package ai.tallavik.guest

import kotlinx.coroutines.flow.FlowCollector

internal class ScreenVisibleCollector(private val activity: MainActivity) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // Acts only on values above 18, and only while the screen is visible.
        if (value > 18 && AppUpdater.screenVisible) activity.checkForUpdate(openIfAvailable = true)
    }
}
