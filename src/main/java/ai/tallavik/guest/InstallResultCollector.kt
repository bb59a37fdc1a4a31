package ai.tallavik.guest

import android.content.pm.PackageInstaller
import kotlinx.coroutines.flow.FlowCollector

/**
 * Reports a failed install on the update sheet, if one is showing. The result
 * is cleared first so the same outcome is not reported again.
 */
internal class InstallResultCollector(private val activity: MainActivity) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // Success needs no report; it is also the cleared state written below.
        if (value == PackageInstaller.STATUS_SUCCESS) return
        AppUpdater.installResult.value = PackageInstaller.STATUS_SUCCESS
        // An aborted install is passed on differently from any other failure.
        val view = activity.updateView ?: return
        activity.showInstallFailed(view, value != PackageInstaller.STATUS_FAILURE_ABORTED)
    }
}
