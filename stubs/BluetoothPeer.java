/*
 * Stand-in for the paired Bluetooth peer device: over BlueCove's emulated stack it finds the
 * relay's RFCOMM service, sends one request with its length (4 bytes, big-endian) and prints the
 * reply. Needs BlueCove's emulator server running (see README).
 *
 *   java -cp "$(cat target/classpath.txt)" -Dbluecove.stack=emulator stubs/BluetoothPeer.java 'CATALOG|1|anna|tp-7f3k9q'
 */
import com.intel.bluetooth.MicroeditionConnector;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.StreamConnection;

public class BluetoothPeer {
  static final UUID RELAY = new UUID("7a4b8d1e9c2f4a6b8d0e112233445566", false);

  public static void main(String[] args) throws IOException {
    byte[] request = args[0].getBytes(StandardCharsets.UTF_8);
    System.out.println(send(request.length, request));
    System.exit(0);
  }

  // The reply, or null when the relay closes the connection without one.
  static String send(int length, byte[] body) throws IOException {
    String url = LocalDevice.getLocalDevice().getDiscoveryAgent().selectService(RELAY, ServiceRecord.AUTHENTICATE_ENCRYPT, false);
    if (url == null) throw new IOException("No relay is listening.");
    StreamConnection con = (StreamConnection) MicroeditionConnector.open(url);
    try (DataOutputStream out = con.openDataOutputStream(); DataInputStream in = con.openDataInputStream()) {
      out.writeInt(length);
      out.write(body);
      out.flush();
      byte[] reply = new byte[in.readInt()];
      in.readFully(reply);
      return new String(reply, StandardCharsets.UTF_8);
    } catch (EOFException e) {
      return null;
    } finally {
      con.close();
    }
  }
}
