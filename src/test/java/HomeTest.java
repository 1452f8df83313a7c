/*
 * Stores a package taken straight from the test server, restarts, and checks that home lists each
 * kind with its count in TAGS order.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import org.junit.Test;

public class HomeTest extends TPHarness {
  @Test public void homeShowsTheStoredPackageKindByKind() throws Exception {
    app = start("TickerPocket");
    String pkg = app.post("PACKAGE|1|" + USER + "|" + TOKEN + "\nSEL|reminders|active\nSEL|contacts\nSEL|doc|d2");
    assertEquals(null, app.store.commitStream(new ByteArrayInputStream(pkg.getBytes("UTF-8")), USER));
    // The session is saved by hand, since no catalog fetch ran.
    app.store.saveSession("", USER, TOKEN);
    app = restart(app);
    showing(app, 1);
    String home = rows(app);
    assertEquals("Reminders (2 items)\nContacts (3 items)\nDocuments (1 items)\n", home.substring(0, home.lastIndexOf("anna")));
  }
}
