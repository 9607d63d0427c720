/*
 * Connects Flutter's method and event channels to a UsbClock service. Attaching creates the
 * service and registers this object as both the method-call handler and the event-stream handler;
 * detaching unregisters both and shuts down the service and the executor. Calls that may block run
 * on the single-thread executor and post their reply back to the main looper, while quick calls
 * reply inline on the calling thread. eventSink is set by onListen and cleared by onCancel or
 * detach. Service events are always delivered on the main thread and are dropped while it is null.
 */
package renvitix.usbclock;

import K4.a_2;

import P4.c_2;
import P4.i_2;
import P4.j_2;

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
    implements a_2,
               j_2.c_2,
               c_2.d_2 {

  private static final String METHOD_CHANNEL = "renvitix_usb_clock/methods";
  private static final String EVENT_CHANNEL = "renvitix_usb_clock/events";

  public UsbClock service;
  public j_2 methodChannel;
  public c_2 eventChannel;
  public c_2.b_2 eventSink;

  // Single background thread for USB operations, which may block
  public final ExecutorService executor = Executors.newSingleThreadExecutor();
  /**
   * Bound to the main looper; all event deliveries and background replies are posted through it.
   */
  public final Handler handler = new Handler(Looper.getMainLooper());

  @Override
  public void onAttachedToEngine(a_2.b_2 binding) {
    final Context context = binding.a();
    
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
    methodChannel = new j_2(
        binding.b(),
        METHOD_CHANNEL
    );
    // Paired with e(null) in onDetachedFromEngine, which removes this handler again.
    methodChannel.e(this);

    // Setup EventChannel
    eventChannel = new c_2(binding.b(), EVENT_CHANNEL);
    eventChannel.d(this);
  }

  @Override
  public void onDetachedFromEngine(a_2.b_2 binding) {
    // Channels are unregistered before the service and executor shut down. executor.shutdown()
    // stops new tasks but lets queued ones run.
    methodChannel.e(null);
    eventChannel.d(null);
    service.shutdown();
    executor.shutdown();
    eventSink = null;
  }

  @Override
  public void onMethodCall(final i_2 call, final j_2.d_2 result) {
    final String method = call.a;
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
        final List<?> packagesArg = (List<?>) call.a("packages");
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
        final String rawSide = (String) call.a("side");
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
  public void onListen(Object arguments, c_2.b_2 sink) {
    this.eventSink = sink;
  }

  /**
   * Sets active side on the background thread.
   *
   * @param side true for the left side, false for the right side
   */
  public void setActiveSide(j_2.d_2 result, boolean side) {
    // Runs on the executor thread, so a blocking USB call does not stall the main thread.
    final boolean success = service.setActiveSide(side);

    // The reply is posted to the main thread, since channel results are answered there.
    handler.post(() -> replySetActiveSide(result, success));
  }

  /** Replies setActiveSide on the MAIN thread. */
  private static void replySetActiveSide(j_2.d_2 result, boolean success) {
    result.success(success);
  }

  /**
   * Checks if USB device is busy on background thread.
   */
  private void isDeviceBusy(j_2.d_2 result) {
    final boolean isBusy = service.hasLostWriteAccess();

    handler.post(() -> replyDeviceBusy(result, isBusy));
  }

  /** Replies device busy status. */
  private static void replyDeviceBusy(j_2.d_2 result, boolean isBusy) {
    result.success(isBusy);
  }

  /**
   * Frees USB device on background thread.
   */
  private void freeDevice(j_2.d_2 result, List<String> packages) {
    // packages may be empty when Flutter sent no list.
    final boolean freed = service.freeDevice2(packages);

    handler.post(() -> replyFreeDevice(result, freed));
  }

  /** Replies free device status. */
  private static void replyFreeDevice(j_2.d_2 result, boolean freed) {
    result.success(freed);
  }
}
