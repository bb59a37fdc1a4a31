/*
 * Stand-in for WireGuard's GoBackend, which drives a VPN device that does not exist here (a Robolectric
 * shadow, registered in robolectric.properties). A tunnel "comes up" and "goes down" by telling the
 * Tunnel, and the app's packets go straight over loopback; drop() takes the VPN away mid-call.
 */
package ai.tallavik.guest.stubs

import android.content.Context
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(GoBackend::class)
class GoBackendStandIn {
    companion object {
        /** Each config a tunnel came up with, in order. */
        val configs = CopyOnWriteArrayList<Config>()
        @Volatile private var running: Tunnel? = null

        /** The VPN is taken away (revoked, or another VPN took over): the running tunnel goes down. */
        fun drop() {
            val tunnel = running ?: return
            running = null
            tunnel.onStateChange(Tunnel.State.DOWN)
        }
    }

    @Suppress("FunctionName", "UNUSED_PARAMETER")
    @Implementation
    fun __constructor__(context: Context) = Unit

    @Implementation
    fun setState(tunnel: Tunnel, state: Tunnel.State, config: Config?): Tunnel.State {
        val up = state == Tunnel.State.UP || (state == Tunnel.State.TOGGLE && running !== tunnel)
        if (up) {
            configs.add(config!!)
            running = tunnel
        } else if (running === tunnel) {
            running = null
        }
        val now = if (up) Tunnel.State.UP else Tunnel.State.DOWN
        tunnel.onStateChange(now)
        return now
    }

    @Implementation
    fun getState(tunnel: Tunnel): Tunnel.State = if (running === tunnel) Tunnel.State.UP else Tunnel.State.DOWN
}
