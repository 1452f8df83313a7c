import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * TickerPocket plus the Bluetooth relay: a paired peer's length-prefixed requests go to the server
 * as the app's own do. Lengths are 4 bytes, big-endian.
 */
public class TickerPocketBT extends TickerPocket {
  TPBluetoothRelay relay;

  Vector actionRows() {
    Vector v = super.actionRows();
    boolean on = relay != null && relay.running;
    // Before Exit, which stays last.
    v.insertElementAt(new TPViewRow("relay", tr("Bluetooth relay", "Bluetooth-Relais", "Bluetooth-relay", "Przekaźnik Bluetooth"),
      on ? tr("On", "An", "Aan", "Wł.") : tr("Off", "Aus", "Uit", "Wył.")), v.size() - 1);
    return v;
  }

  void runAction(String code) {
    if ("relay".equals(code) && relay != null && relay.running) { relay.stop(); relay = null; }
    else if ("relay".equals(code)) { relay = new TPBluetoothRelay(this); new Thread(relay).start(); }
    super.runAction(code);
  }

  protected void destroyApp(boolean unconditional) {
    if (relay != null) relay.stop();
    super.destroyApp(unconditional);
  }

  String relayHttpPost(String request) {
    return post(request);
  }

  // -1 when the stream ends first.
  static int readLength(InputStream in) throws IOException {
    byte[] b = readFully(in, 4);
    return b == null ? -1 : (b[0] & 0xff) << 24 | (b[1] & 0xff) << 16 | (b[2] & 0xff) << 8 | b[3] & 0xff;
  }

  // Null when the stream ends first.
  static byte[] readFully(InputStream in, int n) throws IOException {
    byte[] b = new byte[n];
    for (int at = 0, r; at < n; at += r) if ((r = in.read(b, at, n - at)) < 0) return null;
    return b;
  }

  static void writeLength(OutputStream out, int n) throws IOException {
    out.write(new byte[] { (byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n });
  }

  static String utf8(byte[] b) {
    try { return new String(b, "UTF-8"); } catch (IOException e) { return new String(b); }
  }

  static byte[] utf8(String s) {
    try { return s.getBytes("UTF-8"); } catch (IOException e) { return s.getBytes(); }
  }
}
