/*
 * Relays Bluetooth requests to HTTP: run() makes the device discoverable, opens an authenticated,
 * encrypted RFCOMM service and handles accepted connections one at a time through proxy(). proxy()
 * reads one length-prefixed UTF-8 request, passes it to the owner's relayHttpPost and writes the
 * reply back with the same framing. stop() clears the shared running flag and closes the notifier
 * to end the loop.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

class TPBluetoothRelay implements Runnable {
  TickerPocketBT owner;
  volatile boolean running = true;
  StreamConnectionNotifier notifier;

  TPBluetoothRelay(TickerPocketBT owner) {
    this.owner = owner;
  }

  public void run() {
    try {
      LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.GIAC);
      notifier = (StreamConnectionNotifier) Connector.open("btspp://localhost:7a4b8d1e9c2f4a6b8d0e112233445566;name=TickerPocketSync;authenticate=true;encrypt=true");
      while (running) {
        StreamConnection con = null;
        try {
          con = notifier.acceptAndOpen();
          if (running) proxy(con);
        } catch (Throwable t) {
          // A failed connection is reported but the loop keeps listening; once stop() has cleared
          // running, the error from the closed notifier is not shown.
          if (running) owner.showNotice("Bluetooth relay", "A relay request failed; the service is still listening.", owner.canvas);
        } finally {
          if (con != null) try { con.close(); } catch (Exception e) {}
        }
      }
    } catch (Throwable t) {
      // Setup failed, so nothing is listening.
      running = false;
      owner.showNotice("Bluetooth relay", "This phone could not open the paired RFCOMM service.", owner.canvas);
    } finally {
      if (notifier != null) try { notifier.close(); } catch (Exception e) {}
      notifier = null;
      running = false;
    }
  }

  void proxy(StreamConnection con) throws IOException {
    InputStream in = null; OutputStream out = null;
    try {
      in = con.openInputStream();
      int n = TickerPocketBT.readLength(in);
      // Bounds are checked before the body is read: n = 0 or n = 20000 throws, and the connection
      // closes without a reply.
      if (n < 1 || n > 16384) throw new IOException("request length");
      byte[] req = TickerPocketBT.readFully(in, n);
      if (req == null) throw new IOException("request incomplete");
      String response = owner.relayHttpPost(TickerPocketBT.utf8(req));
      byte[] body = TickerPocketBT.utf8(response == null ? "ERR|Relay HTTP failed" : response);
      out = con.openOutputStream();
      TickerPocketBT.writeLength(out, body.length);
      out.write(body); out.flush();
    } finally {
      if (in != null) try { in.close(); } catch (Exception e) {}
      if (out != null) try { out.close(); } catch (Exception e) {}
    }
  }

  void stop() {
    running = false;
    if (notifier != null) try { notifier.close(); } catch (Exception e) {}
  }
}
