/*
 * Acts as a download progress callback taking bytes received and total bytes, and redraws the bar
 * and labels on the UI thread only when the whole percentage changes.
 */
package ai.tallavik.guest

import android.widget.ProgressBar
import android.widget.TextView
import java.util.Locale
import kotlin.jvm.internal.Ref

/** Updates the progress views only when the whole percentage changes. */
internal class DirectUpdateProgress(
    private val shown: Ref.IntRef,
    private val activity: MainActivity,
    private val bar: ProgressBar,
    private val percent: TextView,
    private val size: TextView,
) : (Long, Long) -> Unit {
    override fun invoke(got: Long, total: Long) {
        // A zero or unknown total gives -1, which skips the update; 5 MiB of 8 MiB gives 62.
        val pct = if (total > 0) (100 * got / total).toInt() else -1
        if (pct < 0 || pct == shown.element) return
        shown.element = pct
        activity.runOnUiThread {
            bar.isIndeterminate = false
            // The bar counts in tenths of a percent, as in monitorUpdate, so 62% becomes 620.
            bar.progress = pct * 10
            percent.text = String.format(Locale.US, "%d%%", pct)
            size.text = activity.getString(R.string.update_size,
                String.format(Locale.US, "%.1f", got / 1048576.0),
                String.format(Locale.US, "%.1f", total / 1048576.0))
        }
    }
}
