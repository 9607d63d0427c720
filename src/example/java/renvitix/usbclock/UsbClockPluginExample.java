/*
 * Does the Flutter engine's part for UsbClockPlugin under Robolectric, with the clock stand-in
 * (ShadowClockConnection) as the device: attaches the plugin, listens on the event channel, calls
 * the method channel, plugs, presses and unplugs the clock, and prints each event and reply.
 */
package renvitix.usbclock;

import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import device.ShadowClockConnection;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Config installs ShadowClockConnection as a shadow for this test class, so its static fields and
 * helpers below act as the USB device.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowClockConnection.class)
public class UsbClockPluginExample {
  final Context context = RuntimeEnvironment.getApplication();
  final UsbManager usbManager = context.getSystemService(UsbManager.class);
  /**
   * The plugin registers its handlers into this messenger's handlers map, which call and run read
   * by channel name.
   */
  final BinaryMessenger messenger = new BinaryMessenger();
  /**
   * Filled by the event sink passed to onListen; expectEvents counts against its size.
   */
  final List<Object> events = new ArrayList<>();

  /** Idles the main looper until the condition holds (or ten seconds pass). */
  static void waitFor(BooleanSupplier condition) throws InterruptedException {
    // At most 1000 rounds of idle then a 10 ms sleep, roughly ten seconds; on timeout it returns
    // without any error.
    for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
  }

  /**
   * Needs the method handler registered by onAttachedToEngine; it prints whichever of the three
   * replies arrives, then waits for it.
   */
  void call(String method, Map<String, Object> arguments) throws InterruptedException {
    // An array, because the anonymous Result cannot assign a captured local.
    boolean[] replied = new boolean[1];
    String sent = "call " + method + (arguments == null ? "" : " " + arguments);
    ((MethodChannel.MethodCallHandler) messenger.handlers.get("renvitix_usb_clock/methods")).onMethodCall(new MethodCall(method, arguments),
        new MethodChannel.Result() {
          public void success(Object result) {
            replied[0] = true;
            System.out.println(sent + " -> " + result);
          }

          public void error(String code, String message, Object details) {
            replied[0] = true;
            System.out.println(sent + " -> error " + code + ": " + message + " (" + details + ")");
          }

          public void notImplemented() {
            replied[0] = true;
            System.out.println(sent + " -> not implemented");
          }
        });
    waitFor(() -> replied[0]);
  }

  void expectEvents(int count) throws InterruptedException {
    // The target is fixed before waiting: with 3 events so far and a count of 2, it waits for 5.
    int target = events.size() + count;
    waitFor(() -> events.size() >= target);
  }

  void setActiveSide(String side) throws InterruptedException {
    // Remembers how many bytes the clock already received so only what this call sent is printed.
    int before = ShadowClockConnection.received.size();
    call("setActiveSide", Map.of("side", side));
    System.out.println("  clock received: " + ShadowClockConnection.received.subList(before, ShadowClockConnection.received.size()));
  }

  void broadcast(String action, UsbDevice device) throws InterruptedException {
    context.sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device));
    // Each plug change is expected to produce two events.
    expectEvents(2);
  }

  @Test
  public void run() throws Exception {
    // The shadow's state is static and would carry over from an earlier test without this reset.
    ShadowClockConnection.reset();
    UsbClockPlugin plugin = new UsbClockPlugin();
    FlutterPlugin.FlutterPluginBinding binding = new FlutterPlugin.FlutterPluginBinding(context, messenger);
    // Attaching registers both handlers; the listener is started with null arguments and its sink
    // records and prints each event.
    plugin.onAttachedToEngine(binding);
    ((EventChannel.StreamHandler) messenger.handlers.get("renvitix_usb_clock/events")).onListen(null, event -> {
      events.add(event);
      System.out.println("event " + event);
    });

    // Asked before any device is added.
    call("isClockPresent", null);
    UsbDevice clock = ShadowClockConnection.device("/dev/bus/usb/001/002", ShadowClockConnection.VENDOR_ID,
        UsbConstants.USB_CLASS_HID, ShadowClockConnection.IN, ShadowClockConnection.OUT);
    // The second argument false adds the device without USB permission.
    shadowOf(usbManager).addOrUpdateUsbDevice(clock, false);
    System.out.println("clock plugged in, no permission yet");
    call("connect", null);

    // The system answers the permission request through the PendingIntent the plugin gave it.
    PendingIntent request = PendingIntent.getBroadcast(context, 0,
        new Intent("town.pawn.renvitix_usb_clock.USB_PERMISSION").setPackage(context.getPackageName()),
        PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_NO_CREATE);
    // FLAG_NO_CREATE returns an existing matching PendingIntent or null, so non-null means the
    // plugin asked for permission with this intent and flags.
    System.out.println("permission requested: " + (request != null) + "; the user grants it");
    // Permission is granted in the manager first, then the request is answered with the device and
    // EXTRA_PERMISSION_GRANTED true; one event is expected.
    usbManager.grantPermission(clock);
    request.send(context, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, clock)
        .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
    expectEvents(1);

    System.out.println("the clock reports left, then right");
    // Each press is awaited separately so the two events arrive in order.
    ShadowClockConnection.press(0);
    expectEvents(1);
    ShadowClockConnection.press(1);
    expectEvents(1);

    setActiveSide("left");
    setActiveSide("right");
    // Upper-case "LEFT" is sent after the two lower-case sides.
    setActiveSide("LEFT");
    call("isClockPresent", null);
    call("isDeviceBusy", null);
    // Two events are awaited after freeDevice.
    call("freeDevice", Map.of("packages", List.of("com.other.clockapp", "org.another.app")));
    expectEvents(2);

    System.out.println("clock unplugged");
    // The flag is cleared before the device is removed and the detach is broadcast, and set again
    // before it is re-added with permission true and the attach is broadcast.
    ShadowClockConnection.plugged = false;
    shadowOf(usbManager).removeUsbDevice(clock);
    broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED, clock);
    System.out.println("clock plugged in again");
    ShadowClockConnection.plugged = true;
    shadowOf(usbManager).addOrUpdateUsbDevice(clock, true);
    broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, clock);

    // Disconnect is expected to produce one event before the plugin is detached.
    call("disconnect", null);
    expectEvents(1);
    plugin.onDetachedFromEngine(binding);
    // Prints which channel names are still in the handlers map after detaching.
    System.out.println("detached: handlers left " + messenger.handlers.keySet());
  }
}
