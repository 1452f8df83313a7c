/*
 * Tests the Bluetooth relay of TickerPocketBT on BlueCove's in-process emulator. A peer on a stack
 * of its own sends a length-prefixed request and gets the server's answer back. The tests cover
 * forwarding and switching off, lengths that get no answer, and the error a peer gets when the
 * server is down.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import javax.microedition.lcdui.Canvas;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class RelayTest extends TPHarness {
  // On BlueCove's in-process emulator the phone's device serves every thread but the peers',
  // which get devices of their own.
  @BeforeClass public static void startBluetooth() throws Exception {
    EmulatorTestsHelper.useThreadLocalEmulator();
    BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
  }

  @AfterClass public static void stopBluetooth() {
    EmulatorTestsHelper.stopInProcessServer();
  }

  // Signs in and turns the relay on from the context actions.
  TickerPocketBT relayOn() throws Exception {
    // The Bluetooth variant is started so that the actions list has the relay row.
    TickerPocketBT bt = (TickerPocketBT) (app = start("TickerPocketBT"));
    signIn(app, USER, TOKEN);
    showing(app, 3);
    app.commandAction(app.actionsCmd, app.canvas);
    select(app, "Bluetooth relay");
    app.keyPressed(Canvas.KEY_NUM5);
    // The relay runs on a thread of its own, so the test waits until it listens.
    await("the relay listens", () -> bt.relay.notifier != null);
    return bt;
  }

  // The peer on a Bluetooth stack of its own: the reply, or null.
  static String peer(int length, String body) throws Exception {
    // A one-slot array lets the lambda hand back either the reply or the exception it caught.
    Object[] reply = new Object[1];
    EmulatorTestsHelper.runNewEmulatorStack(() -> {
      try { reply[0] = BluetoothPeer.send(length, body.getBytes(StandardCharsets.UTF_8)); } catch (Exception e) { reply[0] = e; }
      // A peer that is gone leaves the emulator, as the stand-alone peer's exit does.
      BlueCoveImpl.shutdownThreadBluetoothStack();
    }).join(30000);
    if (reply[0] instanceof Exception) throw (Exception) reply[0];
    return (String) reply[0];
  }

  @Test public void theRelayForwardsARequestAndItsAnswerAndStopsWhenOff() throws Exception {
    TickerPocketBT bt = relayOn();
    // The prefix equals the UTF-8 length of the body: 24 bytes here and 20 bytes in the next
    // request.
    assertTrue(peer(24, "CATALOG|1|anna|tp-7f3k9q").startsWith("CAT|1|"));
    assertEquals("ERR|Unknown user or wrong token.", peer(20, "CATALOG|1|anna|wrong"));
    TPBluetoothRelay relay = bt.relay;
    // 5 on the relay row, still selected, switches the relay off.
    app.keyPressed(Canvas.KEY_NUM5);
    assertEquals("Off", row(app, app.selected).sub);
    await("the relay stops listening", () -> relay.notifier == null);
    try {
      peer(24, "CATALOG|1|anna|tp-7f3k9q");
      fail("a peer found the relay");
    } catch (IOException e) {
      assertEquals("No relay is listening.", e.getMessage());
    }
  }

  @Test public void aLengthOutsideTheLimitsGetsNoAnswer() throws Exception {
    relayOn();
    // Both lengths get no reply, and the normal request after them is still answered, so a bad
    // length does not stop the relay.
    assertNull(peer(0, ""));
    assertNull(peer(16385, ""));
    assertEquals("ERR|Unknown user or wrong token.", peer(20, "CATALOG|1|anna|wrong"));
  }

  @Test public void aRelayWhoseServerIsDownAnswersAnError() throws Exception {
    relayOn();
    // With the test server stopped, the relay's HTTP post fails.
    server.stop(0);
    try {
      assertEquals("ERR|Relay HTTP failed", peer(20, "CATALOG|1|anna|wrong"));
    } finally {
      // Restarted in finally so that later tests find the server again.
      server = AccountServer.start(8765, "stubs/account.txt");
    }
  }
}
