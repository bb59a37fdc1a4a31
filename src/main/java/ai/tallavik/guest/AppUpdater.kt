package ai.tallavik.guest

import android.app.DownloadManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings

import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONObject

/**
 * Checks the backend for a newer Android build, downloads it and hands it to
 * the system installer.
 */
object AppUpdater {
    @Volatile
    var screenVisible = false

    val announcedVersion = MutableStateFlow(0)

    val installResult = MutableStateFlow(0)

    private const val KEY_DOWNLOAD = "download_id"
    private const val KEY_VERSION = "version_code"

    // Downloads take their time, so the call timeout is long.
    internal val client = OkHttpClient.Builder()
        .callTimeout(10, TimeUnit.MINUTES)
        .build()

    suspend fun check(): AvailableUpdate? = withContext(Dispatchers.IO) {
        try {
            val url = BuildConfig.PORTAL_ORIGIN.trimEnd('/') + "/api/guest-app/android/latest"
            val request = Request.Builder()
                .url(url)
                .header("Accept", "application/json")
                .header("User-Agent", "LodgioGuestApp/${BuildConfig.VERSION_NAME}")
                .build()
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@withContext null
                val json = JSONObject(response.body?.string().orEmpty())
                if (!json.optBoolean("available", false)) return@withContext null

                val versionCode = json.optInt("versionCode", 0)
                if (versionCode <= BuildConfig.VERSION_CODE) return@withContext null

                val sha256 = json.optString("sha256").orEmpty()
                val downloadUrl = json.optString("downloadUrl").orEmpty()

                // An update without a hash or a download URL is ignored.
                if (sha256.isBlank() || downloadUrl.isBlank()) return@withContext null

                AvailableUpdate(
                    versionName = json.optString("version").ifBlank { versionCode.toString() },
                    versionCode = versionCode,
                    sizeBytes = json.optLong("size", 0),
                    sha256 = sha256,
                    downloadUrl = absolute(downloadUrl) ?: return@withContext null,
                )
            }
        } catch (error: Exception) {
            // Failures are reported and treated as no update.
            ErrorReporter.report("Update check", error)
            null
        }
    }

    /**
     * Resolves [path] against the backend base URL; anything that isn't on the
     * backend yields null.
     */
    internal fun absolute(path: String): String? {
        val base = BuildConfig.PORTAL_ORIGIN.trimEnd('/')
        val url = if (path.startsWith("http")) path else base + path
        return url.takeIf { it.startsWith(base) }
    }

    fun installAllowed(context: Context): Boolean =
        context.packageManager.canRequestPackageInstalls()

    fun permissionIntent(context: Context): Intent =
        Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:${context.packageName}"),
        )

    private val fetchLock = Mutex()

    /**
     * Downloads the update into the cache, resuming a partial file, and returns it
     * once its hash matches; null otherwise. Only one fetch runs at a time.
     */
    suspend fun fetch(
        context: Context,
        update: AvailableUpdate,
        onProgress: (downloaded: Long, total: Long) -> Unit,
    ): File? = fetchLock.withLock {
        withContext(Dispatchers.IO) {
            try {
                val dir = File(context.cacheDir, "update").apply { mkdirs() }

                // Anything left over from an older build is of no use any more.
                dir.listFiles()
                    ?.filterNot { it.name.startsWith("${update.versionCode}.") }
                    ?.forEach { it.delete() }

                val apk = File(dir, "${update.versionCode}.apk")
                if (apk.exists() && apk.matches(update.sha256)) return@withContext apk

                val part = File(dir, "${update.versionCode}.part")
                val resumeFrom = part.length()

                val request = Request.Builder()
                    .url(update.downloadUrl)
                    .header("User-Agent", "LodgioGuestApp/${BuildConfig.VERSION_NAME}")
                    .apply { if (resumeFrom > 0) header("Range", "bytes=$resumeFrom-") }
                    .build()

                client.newCall(request).execute().use { response ->
                    val body = response.body
                    if (!response.isSuccessful || body == null) return@withContext null

                    val resumed = response.code == 206
                    var downloaded = if (resumed) resumeFrom else 0L
                    val total = update.sizeBytes.takeIf { it > 0 } ?: (downloaded + body.contentLength())

                    FileOutputStream(part, resumed).use { out ->
                        val buffer = ByteArray(64 * 1024)
                        body.byteStream().use { input ->
                            while (true) {
                                val read = input.read(buffer)
                                if (read < 0) break
                                out.write(buffer, 0, read)
                                downloaded += read
                                onProgress(downloaded, total)
                            }
                        }
                    }
                }

                // Installing a file we haven't verified would defeat the whole check.
                if (!part.matches(update.sha256)) {
                    part.delete()
                    return@withContext null
                }
                if (part.renameTo(apk)) apk else null
            } catch (error: Exception) {
                ErrorReporter.report("Update download", error)
                null
            }
        }
    }

    internal fun File.matches(sha256: String): Boolean {
        val digest = MessageDigest.getInstance("SHA-256")
        inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        val hex = digest.digest().joinToString("") { "%02x".format(Locale.US, it) }
        return hex.equals(sha256, ignoreCase = true)
    }

    private var lastQuietAttempt = 0L

    /**
     * Checks for, fetches and installs an update without any UI, at most once
     * every half hour. The attempt is recorded whether or not it finds anything.
     */
    suspend fun updateQuietly(context: Context) {
        val now = System.currentTimeMillis()
        if (now - lastQuietAttempt < 30 * 60 * 1000) return
        lastQuietAttempt = now

        val update = check() ?: return
        val file = fetch(context, update) { _, _ -> } ?: return
        install(context, file)
    }

    /**
     * Hands the APK to the system's download manager, which installs nothing: it
     * just saves the file to the Downloads folder and notifies when it's there.
     */
    fun openDownload(context: Context, update: AvailableUpdate): Long {
        val manager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val prefs = prefs(context)

        // Drop the previous download before starting a new one.
        prefs.getLong(KEY_DOWNLOAD, -1).takeIf { it >= 0 }
            ?.let { manager.remove(it) }

        val id = manager.enqueue(
            DownloadManager.Request(Uri.parse(update.downloadUrl))
                .setTitle(context.getString(R.string.update_download_title, context.getString(R.string.app_name), update.versionName))
                .setMimeType("application/vnd.android.package-archive")
                .addRequestHeader("User-Agent", "LodgioGuestApp/${BuildConfig.VERSION_NAME}")
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalPublicDir(
                    Environment.DIRECTORY_DOWNLOADS,
                    "LodgioStaff-${update.versionName}.apk",
                ),
        )
        prefs.edit()
            .putInt(KEY_VERSION, update.versionCode)
            .putLong(KEY_DOWNLOAD, id)
            .apply()
        return id
    }

    /**
     * The download id saved for [versionCode], or -1 when none was saved for it.
     */
    fun savedDownload(context: Context, versionCode: Int): Long {
        val prefs = prefs(context)
        return if (prefs.getInt(KEY_VERSION, 0) == versionCode) prefs.getLong(KEY_DOWNLOAD, -1) else -1
    }

    fun forgetDownload(context: Context) {
        prefs(context).edit().remove(KEY_VERSION).apply()
    }

    /**
     * Whether the file kept by the download manager still matches [sha256].
     */
    suspend fun isIntact(context: Context, id: Long, sha256: String): Boolean = withContext(Dispatchers.IO) {
        try {
            val manager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            val uri = manager.getUriForDownloadedFile(id) ?: return@withContext false
            val digest = MessageDigest.getInstance("SHA-256")

            context.contentResolver.openInputStream(uri)?.use { input ->
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    digest.update(buffer, 0, read)
                }
            } ?: return@withContext false

            digest.digest().joinToString("") { "%02x".format(Locale.US, it) }.equals(sha256, ignoreCase = true)
        } catch (error: Exception) {
            ErrorReporter.report("Update verify", error)
            false
        }
    }

    private fun prefs(context: Context) = context.getSharedPreferences("app_update", Context.MODE_PRIVATE)

    /**
     * Writes the APK into a PackageInstaller session and commits it; the outcome
     * is delivered to [UpdateInstallReceiver]. Returns whether the session was committed.
     */
    suspend fun install(context: Context, file: File): Boolean = withContext(Dispatchers.IO) {
        // Set once the session exists, so a failed write or commit abandons it with what it staged.
        var session = -1
        try {
            val installer = context.packageManager.packageInstaller
            session = installer.createSession(
                PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
                    setAppPackageName(context.packageName)
                    setSize(file.length())

                    // Ask to skip the user confirmation where the system supports it.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
                    }
                },
            )
            installer.openSession(session).use { write ->
                write.openWrite("base.apk", 0, file.length()).use { out ->
                    file.inputStream().use { it.copyTo(out) }
                    write.fsync(out)
                }
                // A mutable PendingIntent lets the system fill in the install outcome.
                val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                    (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
                val status = PendingIntent.getBroadcast(
                    context,
                    session,
                    Intent(context, UpdateInstallReceiver::class.java),
                    flags,
                )
                write.commit(status.intentSender)
                true
            }
        } catch (error: Exception) {
            ErrorReporter.report("Update install", error)
            if (session >= 0) runCatching { context.packageManager.packageInstaller.abandonSession(session) }
            false
        }
    }
}
