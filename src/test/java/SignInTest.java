/*
 * Signs in to TickerPocket through TPHarness: good credentials reach screen 3 and reopen on screen
 * 1 after a restart; a blank or wrong token just shows a notice and stores no session.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class SignInTest extends TPHarness {
  @Test public void signInKeepsTheSessionAcrossARestart() throws Exception {
    app = start("TickerPocket");
    assertEquals(app.signIn, current(app));
    signIn(app, USER, TOKEN);
    showing(app, 3);
    app = restart(app);
    showing(app, 1);
    assertEquals(USER, app.store.loadSession()[1]);
  }

  @Test public void anEmptyFieldOrAWrongTokenIsRefused() throws Exception {
    app = start("TickerPocket");
    // A token of only a space counts as empty.
    signIn(app, USER, " ");
    assertEquals("Enter user and token.", notice(app));
    signIn(app, USER, "wrong");
    assertEquals("Unknown user or wrong token.", notice(app));
    assertNull(app.store.loadSession());
    assertEquals(app.signIn, current(app));
  }
}
