/*
 * Stand-in for the USB clock device, as a Robolectric shadow of UsbDeviceConnection (enabled with
 * @Config(shadows = ShadowClockConnection.class)). Robolectric's own shadow sends IN and OUT
 * transfers to one pipe; this one behaves as the clock: an IN transfer returns the next report the
 * clock sends, or -1 once the timeout passes with none (at once while it is unplugged or the
 * connection is closed); OUT and control transfers keep what the host wrote. device() builds the
 * clock's UsbDevice.
 */
package device;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

@Implements(UsbDeviceConnection.class)
public class ShadowClockConnection extends ShadowUsbDeviceConnection {
  public static final int VENDOR_ID = 0x2D80;
  public static final UsbEndpoint IN = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 1);
  public static final UsbEndpoint OUT = new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 1);

  /** Reports the clock sends, in order. */
  public static final BlockingQueue<byte[]> reports = new LinkedBlockingQueue<>();
  /** What the host wrote to the clock, one entry a transfer. */
  public static final List<String> received = new CopyOnWriteArrayList<>();
  public static volatile boolean plugged = true;
  /** IN transfers tried on a closed connection. */
  public static volatile int closedReads;

  public volatile boolean closed;

  /** The clock sends a report with the button state at byte 2. */
  public static void press(int button) {
    reports.add(new byte[] {1, 0, (byte) button, 0});
  }

  public static void reset() {
    reports.clear();
    received.clear();
    plugged = true;
    closedReads = 0;
  }

  /** A device with one interface of the given class holding the given endpoints. */
  public static UsbDevice device(String name, int vendorId, int interfaceClass, UsbEndpoint... endpoints) {
    UsbInterface hid = new UsbInterface(0, 0, "clock", interfaceClass, 0, 0);
    hid.setEndpoints(endpoints);
    UsbConfiguration configuration = new UsbConfiguration(1, "clock", 0x80, 50);
    configuration.setInterfaces(new UsbInterface[] {hid});
    return new UsbDevice.Builder(name, vendorId, 0x0001, 0, 0, 0, "Renvitix", "Clock", "1.00",
        new UsbConfiguration[] {configuration}, "0001", false, false, false, false, false)
        .build(new IUsbSerialReader.Stub() {
          public String getSerial(String packageName) {
            return "0001";
          }
        });
  }

  @Implementation
  @Override
  protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
    if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
      received.add("bulk OUT " + Arrays.toString(Arrays.copyOf(buffer, length)));
      return length;
    }
    // As on the device, a transfer on a closed connection fails at once.
    if (!plugged || closed) {
      closedReads += closed ? 1 : 0;
      return -1;
    }
    // As a native transfer, this one is not ended by an interrupt; once its connection closes it
    // takes no report and fails when its timeout passes.
    for (long end = System.currentTimeMillis() + timeout; System.currentTimeMillis() < end;) {
      byte[] report;
      synchronized (reports) {
        report = closed ? null : reports.poll();
      }
      if (report != null) {
        int count = Math.min(report.length, length);
        System.arraycopy(report, 0, buffer, 0, count);
        return count;
      }
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        // Not ended by it.
      }
    }
    return -1;
  }

  @Implementation
  @Override
  protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length,
      int timeout) {
    received.add(String.format("control 0x%02x 0x%02x 0x%04x %d %s", requestType, request, value, index,
        Arrays.toString(Arrays.copyOf(buffer, length))));
    return length;
  }

  @Implementation
  protected void close() {
    synchronized (reports) {
      closed = true;
    }
  }
}
