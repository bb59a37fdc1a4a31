package ai.tallavik.guest

/** A newer build offered by the portal. */
data class AvailableUpdate(
    val versionName: String,
    val versionCode: Int,
    val sizeBytes: Long,
    val sha256: String,
    val downloadUrl: String,
)
