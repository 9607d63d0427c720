/*
 * The tests drive UsbClock and UsbClockPlugin against ShadowClockConnection. The shadow fakes a
 * clock with IN and OUT endpoints, logs what is sent to it, simulates button presses and can be
 * marked unplugged. Events reach the listener while the test polls, so the event list is
 * synchronized and await idles the main looper between short sleeps. The tests cover button
 * changes, how the active side is written, which devices are accepted, permission denial,
 * replacing a connection and reconnecting after the read loop ends on its own.
 */
package renvitix.usbclock;

import static device.ShadowClockConnection.IN;
import static device.ShadowClockConnection.OUT;
import static device.ShadowClockConnection.VENDOR_ID;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import device.ShadowClockConnection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowClockConnection.class)
public class UsbClockTest {
  final Context context = RuntimeEnvironment.getApplication();
  final UsbManager usbManager = context.getSystemService(UsbManager.class);
  final List<Object> events = Collections.synchronizedList(new ArrayList<>());
  /**
   * Only the second value of each event map is kept, for example "connected" or "left", so
   * assertions compare short strings.
   */
  final UsbClock clock = new UsbClock(context, event -> {
    events.add(event.values().toArray()[1]);
    return kotlin.Unit.INSTANCE;
  });

  @Before
  public void reset() {
    // The shadow's static state is cleared so that one test's presses and logs do not reach the
    // next.
    ShadowClockConnection.reset();
  }

  UsbDevice plug(int vendorId, int interfaceClass, boolean permission, UsbEndpoint... endpoints) {
    UsbDevice device = ShadowClockConnection.device("/dev/bus/usb/001/00" + events.size(), vendorId, interfaceClass, endpoints);
    shadowOf(usbManager).addOrUpdateUsbDevice(device, permission);
    return device;
  }

  /** Idles the main looper until list holds count items, or for at most ms milliseconds. */
  static List<Object> await(List<Object> list, int count, int ms) throws InterruptedException {
    // There are at most ms/10 rounds of 10 ms each, so 5000 allows 500 rounds. The returned copy
    // is a snapshot that later events cannot change.
    for (int i = 0; i < ms / 10 && list.size() < count; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
    return new ArrayList<>(list);
  }

  List<Object> await(int count, int ms) throws InterruptedException {
    return await(events, count, ms);
  }

  @Test
  public void pluginDrivesClockThroughChannels() throws Exception {
    BinaryMessenger messenger = new BinaryMessenger();
    FlutterPlugin.FlutterPluginBinding binding = new FlutterPlugin.FlutterPluginBinding(context, messenger);
    UsbClockPlugin plugin = new UsbClockPlugin();
    // After attaching, the test subscribes to the event channel directly with events::add, so in
    // this test whole event maps are recorded rather than their second value.
    plugin.onAttachedToEngine(binding);
    ((EventChannel.StreamHandler) messenger.handlers.get("renvitix_usb_clock/events")).onListen(null, events::add);
    plug(VENDOR_ID, UsbConstants.USB_CLASS_HID, true, IN, OUT);
    List<Object> replies = new ArrayList<>();
    MethodChannel.Result result = new MethodChannel.Result() {
      public void success(Object value) {
        replies.add(value);
      }

      public void error(String code, String message, Object details) {
        replies.add(code);
      }

      public void notImplemented() {
        replies.add("notImplemented");
      }
    };
    MethodChannel.MethodCallHandler methods = (MethodChannel.MethodCallHandler) messenger.handlers.get("renvitix_usb_clock/methods");
    // connect replies null. press(0) then produces a left button event after the connected event.
    methods.onMethodCall(new MethodCall("connect", null), result);
    ShadowClockConnection.press(0);
    await(2, 5000);
    // The reply to this call arrives after the next two. The call with no side fails with bad_args
    // and reset is not implemented, both at once, while the side write answers true later. That is
    // why the test awaits four replies.
    methods.onMethodCall(new MethodCall("setActiveSide", Map.of("side", "right")), result);
    methods.onMethodCall(new MethodCall("setActiveSide", Map.of()), result);
    methods.onMethodCall(new MethodCall("reset", null), result);
    await(replies, 4, 5000);
    methods.onMethodCall(new MethodCall("disconnect", null), result);
    await(3, 5000);
    assertEquals(List.of(Map.of("type", "connection", "state", "connected"), Map.of("type", "button", "button", "left"),
        Map.of("type", "connection", "state", "disconnected")), events);
    // With an OUT endpoint present, the side write goes as a single bulk transfer.
    assertEquals(List.of("bulk OUT [1, 1, 2]"), ShadowClockConnection.received);
    assertEquals(Arrays.asList(null, "bad_args", "notImplemented", true, null), replies);
    plugin.onDetachedFromEngine(binding);
    // Detaching removes both channel handlers.
    assertEquals(0, messenger.handlers.size());
  }

  @Test
  public void onlyChangesOfLeftOrRightEmit() throws Exception {
    plug(VENDOR_ID, UsbConstants.USB_CLASS_HID, true, IN, OUT);
    clock.start();
    // Trace: 0 emits left, the repeated 0 nothing, 1 right, and 5 nothing since it is neither
    // side. The last 1 emits right again because it differs from the previous 5.
    for (int button : new int[] {0, 0, 1, 5, 1}) {
      ShadowClockConnection.press(button);
    }
    assertEquals(List.of("connected", "left", "right", "right"), await(4, 5000));
    clock.stop();
  }

  @Test
  public void setActiveSideFallsBackToControlTransfer() throws Exception {
    // With only an IN endpoint, each setActiveSide call is sent as a control transfer instead of a
    // bulk write.
    plug(VENDOR_ID, UsbConstants.USB_CLASS_HID, true, IN);
    clock.start();
    clock.setActiveSide(true);
    clock.setActiveSide(false);
    assertEquals(List.of("control 0x21 0x09 0x0200 0 [2, 1, 1]", "control 0x21 0x09 0x0200 0 [1, 1, 2]"),
        ShadowClockConnection.received);
    clock.stop();
  }

  @Test
  public void noConnectionWithoutHidInterfaceOrInEndpoint() throws Exception {
    // A vendor-specific interface is not accepted even with both endpoints, and a HID device
    // without an IN endpoint is not accepted either. setActiveSide then returns false, and no
    // connected event arrives within 200 ms.
    UsbDevice vendorSpecific = plug(VENDOR_ID, UsbConstants.USB_CLASS_VENDOR_SPEC, true, IN, OUT);
    clock.start();
    shadowOf(usbManager).removeUsbDevice(vendorSpecific);
    plug(VENDOR_ID, UsbConstants.USB_CLASS_HID, true, OUT);
    clock.start();
    assertFalse(clock.setActiveSide(true));
    assertEquals(List.of(), await(1, 200));
  }

  @Test
  public void deniedPermissionAndOtherVendorsAreReported() throws Exception {
    UsbDevice device = plug(VENDOR_ID, UsbConstants.USB_CLASS_HID, false, IN, OUT);
    clock.start();
    // A permission broadcast with granted=false produces permissionDenied. Attach and detach of
    // another vendor's device emit nothing, so only one event arrives while the test waits for
    // two.
    context.sendBroadcast(new Intent("town.pawn.renvitix_usb_clock.USB_PERMISSION")
        .putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
    UsbDevice other = plug(0x1234, UsbConstants.USB_CLASS_HID, true, IN, OUT);
    context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, other));
    context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, other));
    assertEquals(List.of("permissionDenied"), await(2, 300));
    clock.stop();
  }

  @Test
  public void freeDevice2LeavesOneReadThreadOnTheNewConnection() throws Exception {
    plug(VENDOR_ID, UsbConstants.USB_CLASS_HID, true, IN, OUT);
    clock.start();
    // freeDevice2 with an empty list returns true and reconnects, emitting disconnected then
    // connected. The press then reads through the new connection.
    assertTrue(clock.freeDevice2(List.of()));
    ShadowClockConnection.press(1);
    assertEquals(List.of("connected", "disconnected", "connected", "right"), await(4, 5000));
    // After 2.5 s the events are unchanged and the shadow has counted no closed reads.
    Thread.sleep(2500);
    assertEquals(0, ShadowClockConnection.closedReads);
    assertEquals(List.of("connected", "disconnected", "connected", "right"), events);
    clock.stop();
  }

  @Test
  public void readLoopEndingOnItsOwnReconnectsUntilStopped() throws Exception {
    UsbDevice device = plug(VENDOR_ID, UsbConstants.USB_CLASS_HID, true, IN, OUT);
    clock.start();
    // Unplugging ends the read loop without stop being called, which emits disconnected. Plugging
    // back in lets the clock connect again.
    ShadowClockConnection.plugged = false;
    shadowOf(usbManager).removeUsbDevice(device);
    assertEquals(List.of("connected", "disconnected"), await(2, 5000));
    ShadowClockConnection.plugged = true;
    shadowOf(usbManager).addOrUpdateUsbDevice(device, true);
    assertEquals(List.of("connected", "disconnected", "connected"), await(3, 5000));

    ShadowClockConnection.plugged = false;
    shadowOf(usbManager).removeUsbDevice(device);
    await(4, 5000);
    // After stop, replugging brings no new connection. Only the disconnected event from the second
    // unplug is added.
    clock.stop();
    ShadowClockConnection.plugged = true;
    shadowOf(usbManager).addOrUpdateUsbDevice(device, true);
    assertEquals(List.of("connected", "disconnected", "connected", "disconnected"), await(5, 3000));
  }
}
