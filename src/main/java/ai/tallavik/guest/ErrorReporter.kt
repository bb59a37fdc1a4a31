package ai.tallavik.guest

import android.util.Log

/** Logs errors that the app handles and carries on from. */
object ErrorReporter {
    fun report(where: String, error: Throwable) {
        Log.w("TallavikGuest", where, error)
    }
}
