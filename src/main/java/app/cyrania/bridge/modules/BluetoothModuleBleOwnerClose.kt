package app.cyrania.bridge.modules

/**
 * Runs when the BLE owner closes: tears down the peripheral side and
 * every central connection.
 */
internal class BluetoothModuleBleOwnerClose(private val module: BluetoothModule) : () -> Unit {
    override fun invoke() {
        // Peripheral side is closed first, then every central connection.
        module.peripheral.close()
        module.central.closeAll()
    }
}
