/*
 * Runs downloads against the test server. Only the checked sources are stored, and they survive a
 * restart. A refused or malformed package leaves the stored rows unchanged. A download larger than
 * the free space is refused before any request. A handoff that fails is confirmed at the next
 * start.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

public class DownloadTest extends TPHarness {
  @Test public void aDownloadStoresExactlyTheCheckedSources() throws Exception {
    app = start("TickerPocket");
    download(app, "Active reminders", "Packing list");
    // Cut where the summary row's owner text starts, so only the kind rows are compared.
    assertEquals("Reminders (2 items)\nDocuments (1 items)\n", rows(app).substring(0, rows(app).indexOf("anna")));
    assertEquals(0, app.snap.count("CONTACT") + app.snap.count("MAIL") + app.snap.count("EVENT"));
    // The handoff runs on the download thread after home shows, so the test waits before it
    // restarts.
    await("the handoff is confirmed", () -> app.store.pendingHandoff() == null);
    app = restart(app);
    assertEquals(2, app.snap.count("REM"));
  }

  @Test public void aFailedDownloadKeepsThePackageInUse() throws Exception {
    app = start("TickerPocket");
    download(app, "Contacts");
    String kept = app.store.loadRows().toString();
    app.runAction("sync");
    showing(app, 3);
    // A wrong token in the session makes the server refuse the package request.
    app.session[2] = "wrong";
    select(app, "Mail");
    // '5' equals the key code of KEY_NUM5.
    app.keyPressed('5');
    select(app, "DOWNLOAD");
    app.keyPressed('5');
    assertEquals("Unknown user or wrong token.", notice(app));
    // A package of someone else, and one whose END row does not count its rows.
    String pkg = app.post("PACKAGE|1|" + USER + "|" + TOKEN + "\nSEL|mail");
    assertEquals("Could not store the complete package.", app.store.commitStream(new ByteArrayInputStream(pkg.getBytes("UTF-8")), "bob"));
    // Replaces the last field, the END row's count, with 1, so the count no longer matches.
    pkg = pkg.substring(0, pkg.lastIndexOf("|")) + "|1";
    assertEquals("Could not store the complete package.", app.store.commitStream(new ByteArrayInputStream(pkg.getBytes("UTF-8")), USER));
    // Neither rejected commit changed what was stored before.
    assertEquals(kept, app.store.loadRows().toString());
  }

  @Test public void aDownloadLargerThanTheFreeSpaceIsRefused() throws Exception {
    app = start("TickerPocket");
    signIn(app, USER, TOKEN);
    showing(app, 3);
    // A phone with 100 bytes free.
    ((Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager(new MemoryRecordStoreManager() {
      // Reports 100 bytes free, too little for the contacts source, so download stops at the space
      // check.
      public int getSizeAvailable(RecordStoreImpl store) { return 100; }
    });
    select(app, "Contacts");
    app.keyPressed('5');
    select(app, "DOWNLOAD");
    app.keyPressed('5');
    assertEquals("Not enough free space for this download.", notice(app));
    // Nothing was stored, because no request was sent.
    assertNull(app.store.loadRows());
  }

  @Test public void aHandoffThatFailedIsSentAtTheNextStart() throws Exception {
    app = start("TickerPocket");
    signIn(app, USER, TOKEN);
    showing(app, 3);
    String pkg = app.post("PACKAGE|1|" + USER + "|" + TOKEN + "\nSEL|contacts");
    app.store.commitStream(new ByteArrayInputStream(pkg.getBytes("UTF-8")), USER);
    app.loadPackage();
    // A wrong token makes the server refuse the HANDOFF, so it stays pending.
    app.session[2] = "wrong";
    app.handoff();
    assertNotNull(app.store.pendingHandoff());
    // On start, the pending handoff is retried with the session stored at sign-in, whose token is
    // still right.
    app = restart(app);
    await("the handoff is confirmed", () -> app.store.pendingHandoff() == null);
  }
}
