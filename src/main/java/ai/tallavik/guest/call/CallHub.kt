package ai.tallavik.guest.call

/**
 * Shared, process-wide call state, held in memory only.
 */
object CallHub {
    enum class Phase { Idle, Incoming, Preparing, Ringing, Active, Ended }
    @Volatile var phase = Phase.Idle
    @Volatile var outgoing = true
    @Volatile var step = 0
    @Volatile var message: String? = null
    /**
     * reset sets this back to 0.
     */
    @Volatile var answeredAtMs = 0L

    /** Called on the caller's thread by [changed]; a listener's exception is ignored. */
    private val listeners = mutableListOf<() -> Unit>()
    fun listen(l: () -> Unit) = synchronized(listeners) { listeners.add(l) }
    fun unlisten(l: () -> Unit) = synchronized(listeners) { listeners.remove(l) }
    /**
     * The list is copied under the lock and the listeners run outside it. This lets a listener
     * call listen or unlisten without a deadlock or a concurrent modification.
     */
    fun changed() { synchronized(listeners) { listeners.toList() }.forEach { try { it() } catch (_: Exception) {} } }

    /** Clear the call back to idle. */
    fun reset() {
        phase = Phase.Idle; step = 0; message = null; answeredAtMs = 0L
        // staffName, projectTitle, photoUrl and outgoing keep their values through a reset.
        muted = false; speaker = false; held = false; inviteId = null
    }

    /** In-call toggles and details of the call. */
    @Volatile var muted = false
    @Volatile var speaker = false
    @Volatile var held = false
    @Volatile var inviteId: String? = null
    @Volatile var staffName = ""
    @Volatile var projectTitle = ""
    @Volatile var photoUrl: String? = null
}
