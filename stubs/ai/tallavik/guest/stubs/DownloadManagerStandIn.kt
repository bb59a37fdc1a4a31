/*
 * Stand-in for Android's download service under Robolectric, whose own DownloadManager only records
 * requests: an enqueued request is fetched for real (HTTP, with its headers) into its destination, its
 * progress and status kept on the request, and the finished file's Uri handed out.
 */
package ai.tallavik.guest.stubs

import android.app.DownloadManager
import android.net.Uri
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDownloadManager

@Implements(DownloadManager::class)
class DownloadManagerStandIn : ShadowDownloadManager() {
    @Implementation
    override fun enqueue(request: DownloadManager.Request): Long {
        val id = super.enqueue(request)
        val shadow = Shadow.extract<ShadowRequest>(request)
        Thread {
            try {
                val connection = URL(shadow.uri.toString()).openConnection() as HttpURLConnection
                shadow.requestHeaders.forEach { connection.setRequestProperty(it.first, it.second) }
                if (connection.responseCode != 200) throw IllegalStateException("HTTP ${connection.responseCode}")
                shadow.status = DownloadManager.STATUS_RUNNING
                shadow.totalSize = connection.contentLengthLong
                val file = File(shadow.destination.path!!).apply { parentFile?.mkdirs() }
                connection.inputStream.use { input ->
                    file.outputStream().use { out ->
                        val buffer = ByteArray(64 * 1024)
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            out.write(buffer, 0, read)
                            shadow.bytesSoFar += read
                        }
                    }
                }
                shadow.status = DownloadManager.STATUS_SUCCESSFUL
            } catch (_: Exception) {
                // Every failure, including a non-200 answer, only sets STATUS_FAILED here with no
                // reason code, whereas Android's service also records a reason, such as the HTTP
                // status, for a failed download.
                shadow.status = DownloadManager.STATUS_FAILED
            }
        }.start()
        return id
    }

    @Implementation
    fun getUriForDownloadedFile(id: Long): Uri? = getRequest(id)
        ?.let { Shadow.extract<ShadowRequest>(it) }
        ?.takeIf { it.status == DownloadManager.STATUS_SUCCESSFUL }?.destination
}
