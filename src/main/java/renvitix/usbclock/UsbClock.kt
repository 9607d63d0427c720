/*
 * Drives a USB clock: it finds the clock by vendor ID, gets permission through a broadcast
 * PendingIntent, claims its HID interface and runs a daemon thread that turns interrupt-IN reports
 * into button events. start registers the receiver and connects if the clock is present. After
 * that, attach, detach and permission broadcasts open and close the connection. A read loop that
 * ends on its own starts a 2-second polling reconnect thread, as long as started stays true. The
 * connection fields are volatile and are shared by the caller, the read thread, the reconnect
 * thread and the receiver, while connectDevice, closeConnection and disconnectAndReconnect
 * synchronize on the instance.
 */
package renvitix.usbclock

import android.app.ActivityManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Build
import android.util.Log

/**
 * Talks to the Renvitix clock over USB through UsbManager.
 *
 * Button presses arrive as interrupt-IN packets with the button state at
 * byte 2 (0 = left, 1 = right) and are reported through [emit], as are
 * connection state changes. The active side is set with a 3-byte write:
 * {2, 1, 1} or {1, 1, 2}.
 */
class UsbClock(private val context: Context, private val emit: (Map<String, String>) -> Unit) {
    private val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager

    /**
     * Non-null only while a HID interface with an IN endpoint is claimed, and the other methods
     * use it as their test for being connected.
     */
    @Volatile private var connection: UsbDeviceConnection? = null
    @Volatile private var usbInterface: UsbInterface? = null
    @Volatile private var inEndpoint: UsbEndpoint? = null
    @Volatile private var outEndpoint: UsbEndpoint? = null
    private var readThread: Thread? = null
    /**
     * Cleared by closeConnection before the interrupt, so the read loop stops and does not start a
     * reconnect.
     */
    @Volatile private var reading = false
    /**
     * Gates reconnect polling and the connect on attach, and is cleared first in stop so neither
     * restarts a connection.
     */
    @Volatile private var started = false
    /**
     * Keeps a second polling thread from starting while one is still running.
     */
    @Volatile private var reconnecting = false

    private var receiverRegistered = false
    /**
     * Reset to -1 on each connection, so the first report with byte 2 equal to 0 or 1 always
     * counts as a change.
     */
    private var lastButton = -1

    // Last requested active side, written again by freeDevice2 and
    // hasLostWriteAccess.
    @Volatile private var activeSide = true

    /**
     * The receiver is registered first so it can catch the permission result that
     * connectOrRequestPermission may trigger. With no clock present, the attach broadcast takes
     * over later.
     */
    fun start() {
        started = true
        registerReceiver()
        val device = findClockDevice() ?: return
        connectOrRequestPermission(device)
    }

    /**
     * started is cleared before closing, so neither the ending read loop nor a polling thread
     * reconnects.
     */
    fun stop() {
        started = false
        closeConnection()
        unregisterReceiver()
    }

    /** True if the clock is currently plugged in (matches by vendor ID). */
    fun hasClockDevice(): Boolean = findClockDevice() != null

    /** True if a connection exists but writing the active side to it fails. */
    fun hasLostWriteAccess(): Boolean {
        // With no connection there is nothing to test, so this reports false rather than lost
        // access.
        connection ?: return false
        return !setActiveSide(activeSide)
    }

    /**
     * Asks the system to kill the given packages' background processes,
     * then drops and reclaims the clock connection and returns whether
     * writing to the clock works.
     */
    fun freeDevice2(packages: List<String>): Boolean {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        for (pkg in packages) {
            // runCatching lets a failure for one package, such as a thrown exception, be logged
            // without skipping the rest.
            runCatching { am?.killBackgroundProcesses(pkg) }
                .onSuccess { Log.i("RenvitixUsbClock", "killBackgroundProcesses($pkg) requested") }
                .onFailure { Log.w("RenvitixUsbClock", "killBackgroundProcesses($pkg) failed: ${it.message}") }
        }
        val device = findClockDevice()
        // Reconnection happens only when permission is already held; otherwise any existing
        // connection is left as it is and just tested.
        if (device != null && usbManager.hasPermission(device)) {
            // The connection must be closed first, because connectDevice returns at once while one
            // exists.
            closeConnection()
            connectDevice(device)
        }
        val writeAccess = connection != null && setActiveSide(activeSide)
        Log.i(
            "RenvitixUsbClock",
            "freeDevice(${packages.joinToString()}) -> writeAccess=$writeAccess",
        )
        return writeAccess
    }

    /**
     * Switches which side the clock hardware lights/activates, and returns
     * whether the USB write went through. False means the device
     * connection is missing or the write did not send the whole payload.
     */
    fun setActiveSide(active: Boolean): Boolean {
        activeSide = active  // remember even if the write can't happen now
        val conn = connection ?: return false
        val payload = if (active) byteArrayOf(2, 1, 1) else byteArrayOf(1, 1, 2)
        val expected = payload.size
        // Without an OUT endpoint, fall back to a HID SET_REPORT control transfer.
        val sent = outEndpoint?.let { conn.bulkTransfer(it, payload, payload.size, 2000) }
            ?: run {
                val intf = usbInterface ?: return false
                // 0x21 is a host-to-device class request to an interface, 0x09 is SET_REPORT, and
                // 0x0200 puts the Output report type in the high byte and report ID 0 in the low
                // byte.
                conn.controlTransfer(0x21, 0x09, 0x0200, intf.id, payload, payload.size, 2000)
            }
        // Transfers return the byte count, or a negative value on failure, so a short write or a
        // -1 against the expected 3 both give false.
        val ok = sent == expected
        if (!ok) {
            Log.w(
                "RenvitixUsbClock",
                "setActiveSide write failed (sent=$sent, want=$expected); " +
                    "another app may be holding the clock's USB device",
            )
        }
        return ok
    }

    private fun connectOrRequestPermission(device: UsbDevice) {
        if (usbManager.hasPermission(device)) {
            connectDevice(device)
        } else {
            requestPermission(device)
        }
    }

    // Claims the device's HID interface and starts reading from its
    // interrupt-IN endpoint.
    @Synchronized
    private fun connectDevice(device: UsbDevice) {
        // Makes repeated calls from the receiver, the polling thread and freeDevice2 do nothing
        // while connected.
        if (connection != null) return
        if (!usbManager.hasPermission(device)) { requestPermission(device); return }
        // Only the first HID-class interface is used, and with none the method returns without any
        // event.
        val hidInterface = (0 until device.interfaceCount)
            .map { device.getInterface(it) }
            .firstOrNull { it.interfaceClass == UsbConstants.USB_CLASS_HID }
            ?: return
        val conn = usbManager.openDevice(device) ?: return
        // Passing true as the force flag detaches any kernel driver bound to the interface.
        if (!conn.claimInterface(hidInterface, true)) {
            conn.close()
            return
        }
        var inEp: UsbEndpoint? = null
        var outEp: UsbEndpoint? = null
        for (i in 0 until hidInterface.endpointCount) {
            val ep = hidInterface.getEndpoint(i)
            // Only interrupt endpoints count, and if several share a direction the last one seen
            // wins.
            if (ep.type != UsbConstants.USB_ENDPOINT_XFER_INT) continue
            if (ep.direction == UsbConstants.USB_DIR_IN) inEp = ep else outEp = ep
        }
        val endpoint = inEp
        // With no IN endpoint no buttons can be read, so the claim is undone. An OUT endpoint is
        // optional because setActiveSide falls back to a control transfer.
        if (endpoint == null) {
            conn.releaseInterface(hidInterface)
            conn.close()
            return
        }
        connection = conn
        usbInterface = hidInterface
        inEndpoint = endpoint
        outEndpoint = outEp
        lastButton = -1
        startReadThread(conn, endpoint)
        sendEvent("connected")
    }

    private fun requestPermission(device: UsbDevice) {
        // From API 31 the PendingIntent must be mutable so the system can add the device and the
        // granted flag to the broadcast.
        val mutable = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.FLAG_MUTABLE
        } else {
            0
        }
        // setPackage makes the broadcast explicit, so it reaches this app's receiver even though
        // the receiver is registered as not exported.
        val intent = Intent(USB_PERMISSION_ACTION).setPackage(context.packageName)
        val permissionIntent = PendingIntent.getBroadcast(
            context, 0, intent,
            mutable,
        )
        usbManager.requestPermission(device, permissionIntent)
    }

    @Synchronized
    private fun closeConnection() {
        reading = false
        // When reached from the read thread through disconnectAndReconnect, the thread does not
        // interrupt itself.
        if (readThread !== Thread.currentThread()) readThread?.interrupt()
        readThread = null
        val conn = connection
        val intf = usbInterface
        // "disconnected" is emitted only when a connection existed, so a repeated close stays
        // silent.
        if (conn != null) {
            if (intf != null) runCatching { conn.releaseInterface(intf) }
            runCatching { conn.close() }
            sendEvent("disconnected")
        }
        connection = null
        usbInterface = null
        inEndpoint = null
        outEndpoint = null
    }

    /**
     * Matching is by vendor ID alone, and the first match wins.
     */
    private fun findClockDevice(): UsbDevice? =
        usbManager.deviceList.values.firstOrNull { it.vendorId == RENVITIX_VENDOR_ID }

    private fun sendEvent(state: String) =
        emit(mapOf("type" to "connection", "state" to state))

    private fun emitButton(which: String) =
        emit(mapOf("type" to "button", "button" to which))

    /**
     * Polls every 2 seconds for the clock while started and not connected,
     * connecting (or requesting permission) when it shows up.
     */
    private fun startReconnect() {
        if (reconnecting) return
        reconnecting = true
        val thread = Thread {
            try {
                // Ends when stop clears started or a connection appears. While permission stays
                // ungranted, it asks again every 2 seconds.
                while (started && connection == null) {
                    try {
                        Thread.sleep(2000L)
                    } catch (e: InterruptedException) {
                        return@Thread
                    }
                    // stop may have come during the sleep.
                    if (!started) break
                    val device = findClockDevice() ?: continue
                    connectOrRequestPermission(device)
                }
            } finally {
                // Runs on every exit path, including an interrupt, so a later startReconnect can
                // run again.
                reconnecting = false
            }
        }
        thread.isDaemon = true
        thread.name = "renvitix-usb-clock-reconnect"
        thread.start()
    }

    @Synchronized
    private fun disconnectAndReconnect() {
        // Called when the read loop ended on its own, not through stop().
        closeConnection()
        // Polls only if stop has not been called in the meantime.
        if (started) startReconnect()
    }

    private fun startReadThread(conn: UsbDeviceConnection, endpoint: UsbEndpoint) {
        reading = true
        Thread {
            val buffer = ByteArray(64)
            // The loop also ends once conn is no longer the connection, since a newer connection
            // sets reading again.
            while (reading && connection === conn) {
                val n = try {
                    conn.bulkTransfer(endpoint, buffer, buffer.size, 2000)
                } catch (e: Throwable) {
                    break
                }
                // A result that arrives after closeConnection is dropped.
                if (!reading || connection !== conn) break
                if (n >= 3) {
                    // Only byte values 0 and 1 emit events. Any other value still updates
                    // lastButton, so a sequence such as 1, 5, 1 emits "right" twice.
                    val button = buffer[2].toInt()
                    if (button != lastButton) {
                        lastButton = button
                        when (button) {
                            0 -> emitButton("left")
                            1 -> emitButton("right")
                        }
                    }
                } else if (n < 0) {
                    // A failed read only ends the loop once the clock is gone.
                    if (findClockDevice() == null) break
                }
            }
            // reading is still true, with conn still the connection, only when the loop ended on an
            // exception or because the clock disappeared, not through closeConnection.
            synchronized(this@UsbClock) { if (reading && connection === conn) disconnectAndReconnect() }
        }.apply {
            isDaemon = true
            name = "renvitix-usb-clock-read"
            // readThread is set before start so closeConnection can always find the thread and
            // interrupt it.
            readThread = this
            start()
        }
    }

    private fun registerReceiver() {
        if (receiverRegistered) return
        val filter = IntentFilter().apply {
            addAction(USB_PERMISSION_ACTION)
            addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
            addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
        }
        // From API 33, a dynamically registered receiver must state whether it is exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            context.registerReceiver(receiver, filter)
        }
        receiverRegistered = true
    }

    private fun unregisterReceiver() {
        if (!receiverRegistered) return
        // unregisterReceiver throws if the receiver is not registered, and runCatching swallows
        // that.
        runCatching { context.unregisterReceiver(receiver) }
        receiverRegistered = false
    }

    @Suppress("DEPRECATION")  // getParcelableExtra(String) pre-API-33 compat
    private fun getDeviceExtra(intent: Intent): UsbDevice? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice::class.java)
        } else {
            intent.getParcelableExtra(UsbManager.EXTRA_DEVICE)
        }

    /**
     * Same as stop.
     */
    fun shutdown() {
        stop()
    }

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent) {
            when (intent.action) {
                USB_PERMISSION_ACTION -> {
                    // A denial and a missing device extra are both reported as "permissionDenied".
                    val granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
                    val device = getDeviceExtra(intent)
                    if (granted && device != null) {
                        connectDevice(device)
                    } else {
                        sendEvent("permissionDenied")
                    }
                }
                UsbManager.ACTION_USB_DEVICE_ATTACHED -> {
                    val device = getDeviceExtra(intent) ?: return
                    // Broadcasts for other USB devices are ignored.
                    if (device.vendorId == RENVITIX_VENDOR_ID) {
                        sendEvent("attached")
                        if (started) connectOrRequestPermission(device)
                    }
                }
                UsbManager.ACTION_USB_DEVICE_DETACHED -> {
                    val device = getDeviceExtra(intent) ?: return
                    if (device.vendorId == RENVITIX_VENDOR_ID) {
                        // "detached" comes first, then "disconnected" if a connection existed. No
                        // polling starts here, so reconnection waits for the next attach
                        // broadcast.
                        sendEvent("detached")
                        closeConnection()
                    }
                }
            }
        }
    }

    companion object {
        private const val RENVITIX_VENDOR_ID = 0x2D80  // 11648
        private const val USB_PERMISSION_ACTION = "town.pawn.renvitix_usb_clock.USB_PERMISSION"
    }
}
