/*
 * Opens the Capacitor bridge with three app plugins, registered before super.onCreate so the
 * bridge it builds includes them.
 */
package com.lanvavan.app

import android.os.Bundle
import com.getcapacitor.BridgeActivity

class MainActivity : BridgeActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        registerPlugin(LanvavanPlugin::class.java)
        registerPlugin(IntercomPlugin::class.java)
        registerPlugin(PreviewPlugin::class.java)
        super.onCreate(savedInstanceState)
    }
}
