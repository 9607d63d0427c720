/*
 * Connects Flutter's method and event channels to a UsbClock service. Attaching creates the
 * service and registers this object as both the method-call handler and the event-stream handler;
 * detaching unregisters both and shuts down the service and the executor. Calls that may block run
 * on the single-thread executor and post their reply back to the main looper, while quick calls
 * reply inline on the calling thread. eventSink is set by onListen and cleared by onCancel or
 * detach. Service events are always delivered on the main thread and are dropped while it is null.
 */
package renvitix.usbclock;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import kotlin.Unit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Flutter plugin for USB clock communication.
 *
 * Exposes a method channel and an event channel to Flutter for clock operations.
 */
public final class UsbClockPlugin
    implements FlutterPlugin,
               MethodChannel.MethodCallHandler,
               EventChannel.StreamHandler {

  private static final String METHOD_CHANNEL = "renvitix_usb_clock/methods";
  private static final String EVENT_CHANNEL = "renvitix_usb_clock/events";

  public UsbClock service;
  public MethodChannel methodChannel;
  public EventChannel eventChannel;
  public EventChannel.EventSink eventSink;

  // Single background thread for USB operations, which may block
  public final ExecutorService executor = Executors.newSingleThreadExecutor();
  /**
   * Bound to the main looper; all event deliveries and background replies are posted through it.
   */
  public final Handler handler = new Handler(Looper.getMainLooper());

  @Override
  public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding binding) {
    final Context context = binding.getApplicationContext();
    
    // Create service with structured event listener
    service = new UsbClock(context, event -> {
      // Post event to Flutter on main thread
      handler.post(() -> {
        // The check sits inside the posted runnable because the sink can be cleared between
        // posting and running.
        if (eventSink != null) {
          eventSink.success(event);
        }
      });
      return Unit.INSTANCE;
    });

    // Setup MethodChannel
    methodChannel = new MethodChannel(
        binding.getBinaryMessenger(),
        METHOD_CHANNEL
    );
    // Paired with setMethodCallHandler(null) in onDetachedFromEngine, which removes this handler
    // again.
    methodChannel.setMethodCallHandler(this);

    // Setup EventChannel
    eventChannel = new EventChannel(binding.getBinaryMessenger(), EVENT_CHANNEL);
    eventChannel.setStreamHandler(this);
  }

  @Override
  public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
    // Channels are unregistered before the service and executor shut down. executor.shutdown()
    // stops new tasks but lets queued ones run.
    methodChannel.setMethodCallHandler(null);
    eventChannel.setStreamHandler(null);
    service.shutdown();
    executor.shutdown();
    eventSink = null;
  }

  @Override
  public void onMethodCall(final MethodCall call, final MethodChannel.Result result) {
    final String method = call.method;
    // A null method name is answered as not implemented, not as an error.
    if (method == null) {
      result.notImplemented();
      return;
    }

    switch (method) {
      case "connect":
        // Connect to the clock
        service.start();
        // connect and disconnect call the service directly on the calling thread and reply null
        // right away.
        result.success(null);
        break;

      case "disconnect":
        // Disconnect from the clock
        service.stop();
        result.success(null);
        break;

      case "isClockPresent":
        // Check if clock device is present
        result.success(service.hasClockDevice());
        break;

      case "isDeviceBusy":
        // Check if USB device is busy
        executor.execute(() -> isDeviceBusy(result));
        break;

      case "freeDevice":
        // Package names from Flutter; entries that are not strings are skipped
        final List<?> packagesArg = (List<?>) call.argument("packages");
        final List<String> packages;
        if (packagesArg != null) {
          packages = new ArrayList<>();
          for (Object item : packagesArg) {
            if (item instanceof String) {
              packages.add((String) item);
            }
          }
        } else {
          packages = Collections.emptyList();
        }
        // Free USB device on the background thread
        executor.execute(() -> freeDevice(result, packages));
        break;

      case "setActiveSide":
        final String rawSide = (String) call.argument("side");
        // The check is case-sensitive, so "LEFT" or a missing side yields bad_args with the raw
        // value as details.
        if (!"left".equals(rawSide) && !"right".equals(rawSide)) {
          result.error("bad_args", "side must be 'left' or 'right'", rawSide);
          break;
        }
        // "left" maps to true, "right" to false.
        final boolean isLeft = "left".equals(rawSide);
        // Run USB operation on the background thread
        executor.execute(() -> setActiveSide(result, isLeft));
        break;

      default:
        result.notImplemented();
        break;
    }
  }

  @Override
  public void onCancel(Object arguments) {
    // After cancel, service events are posted but then dropped.
    eventSink = null;
  }

  @Override
  public void onListen(Object arguments, EventChannel.EventSink sink) {
    this.eventSink = sink;
  }

  /**
   * Sets active side on the background thread.
   *
   * @param side true for the left side, false for the right side
   */
  public void setActiveSide(MethodChannel.Result result, boolean side) {
    // Runs on the executor thread, so a blocking USB call does not stall the main thread.
    final boolean success = service.setActiveSide(side);

    // The reply is posted to the main thread, since channel results are answered there.
    handler.post(() -> replySetActiveSide(result, success));
  }

  /** Replies setActiveSide on the MAIN thread. */
  private static void replySetActiveSide(MethodChannel.Result result, boolean success) {
    result.success(success);
  }

  /**
   * Checks if USB device is busy on background thread.
   */
  private void isDeviceBusy(MethodChannel.Result result) {
    final boolean isBusy = service.hasLostWriteAccess();

    handler.post(() -> replyDeviceBusy(result, isBusy));
  }

  /** Replies device busy status. */
  private static void replyDeviceBusy(MethodChannel.Result result, boolean isBusy) {
    result.success(isBusy);
  }

  /**
   * Frees USB device on background thread.
   */
  private void freeDevice(MethodChannel.Result result, List<String> packages) {
    // packages may be empty when Flutter sent no list.
    final boolean freed = service.freeDevice2(packages);

    handler.post(() -> replyFreeDevice(result, freed));
  }

  /** Replies free device status. */
  private static void replyFreeDevice(MethodChannel.Result result, boolean freed) {
    result.success(freed);
  }
}
