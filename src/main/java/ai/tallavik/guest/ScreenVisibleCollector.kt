package ai.tallavik.guest

import kotlinx.coroutines.flow.FlowCollector

internal class ScreenVisibleCollector(private val activity: MainActivity) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // Acts only on versions above this build's, and only while the screen is visible.
        if (value > BuildConfig.VERSION_CODE && AppUpdater.screenVisible) activity.checkForUpdate(openIfAvailable = true)
    }
}
