/*
 * Polls the DownloadManager every half second while the update dialog is open, copying the bytes
 * done into the bar, percentage and size labels. When the download succeeds, it checks the file
 * against the expected hash. If the file matches, it marks the update ready and enables the
 * button; if not, it forgets the download and shows the failure. A failed status or -1 fails the
 * same way. Any of these outcomes ends the loop, as does the dialog closing.
 */
package ai.tallavik.guest

import android.app.DownloadManager
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.util.Locale
import kotlinx.coroutines.delay

/** Ticks while the dialog is showing, until the download settles. */
internal suspend fun MainActivity.monitorUpdate(
    dialog: AlertDialog, dm: DownloadManager, bar: ProgressBar, percent: TextView,
    size: TextView, update: AvailableUpdate, button: Button, subtitle: TextView,
    progressBlock: View,
) {
    while (dialog.isShowing) {
        val p = downloadProgress(dm, updateDownloadId)
        if (p.total > 0) {
            bar.isIndeterminate = false
            // The bar counts in tenths of a percent, so 3 of 8 bytes gives 375 here and 37% in the
            // label.
            bar.progress = (p.done * 1000 / p.total).toInt()
            percent.text = String.format(Locale.US, "%d%%", p.done * 100 / p.total)
            size.text = getString(R.string.update_size,
                String.format(Locale.US, "%.1f", p.done / 1048576.0),
                String.format(Locale.US, "%.1f", p.total / 1048576.0))
        }
        when (p.status) {
            DownloadManager.STATUS_SUCCESSFUL -> {
                // Checks the downloaded file against the expected hash.
                if (AppUpdater.isIntact(this, updateDownloadId, update.sha256)) {
                    updateReady = true
                    bar.isIndeterminate = false
                    bar.progress = 1000
                    percent.text = "100%"
                    subtitle.setText(R.string.update_downloaded)
                    button.setText(R.string.update_open_downloads)
                    button.isEnabled = true
                } else {
                    AppUpdater.forgetDownload(this)
                    updateDownloadId = -1L
                    failUpdate(button, subtitle, progressBlock)
                }
                return
            }
            // A status of -1 is treated the same as a failed download.
            DownloadManager.STATUS_FAILED, -1 -> {
                AppUpdater.forgetDownload(this)
                updateDownloadId = -1L
                failUpdate(button, subtitle, progressBlock)
                return
            }
        }
        delay(500)
    }
}
