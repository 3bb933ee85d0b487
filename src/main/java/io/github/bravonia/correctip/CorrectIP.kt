/*
 * Builds the tunnel controller and store once per process, at application start; activities reach
 * both through this Application, and since both are lateinit, reading either before onCreate
 * throws.
 */
package io.github.bravonia.correctip

import android.app.Application
import io.github.bravonia.correctip.model.GoConfig
import io.github.bravonia.correctip.model.KeystoreSecrets
import io.github.bravonia.correctip.model.TunnelFiles
import io.github.bravonia.correctip.model.TunnelStore
import io.github.bravonia.correctip.vpn.TunnelService
import io.github.bravonia.correctip.vpn.VpnTunnelController

// The process-wide singletons: one tunnel controller and one store over the
// tunnel directory.
class CorrectIP : Application() {
    lateinit var store: TunnelStore
        private set
    lateinit var controller: VpnTunnelController
        private set

    override fun onCreate() {
        super.onCreate()
        controller = VpnTunnelController(
            this,
            files = TunnelFiles(
                dir = TunnelService.tunnelsDir(this),
                secrets = KeystoreSecrets(),
            ),
        )
        // The store takes the controller just created above, so this assignment must stay after
        // it.
        store = TunnelStore(controller, GoConfig)
    }
}
