/*
 * Tests the context actions on a running app. action downloads the Contacts source, opens the
 * actions screen through the ACTIONS command, selects the row with the given title and presses 5.
 * The tests cover the text size cycle, clearing the cache, sign-out across a restart, and labels
 * following the locale.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

public class ActionsTest extends TPHarness {
  void action(String title) throws Exception {
    download(app, "Contacts");
    app.commandAction(app.actionsCmd, app.canvas);
    assertEquals(7, app.screen);
    select(app, title);
    app.keyPressed(Canvas.KEY_NUM5);
  }

  /**
   * Three presses go from 9 to 10, 12 and back to 9. The row subtitle changes with each press
   * because the actions rows are rebuilt.
   */
  @Test public void textSizeCyclesThroughNineTenAndTwelve() throws Exception {
    app = start("TickerPocket");
    action("Text size");
    assertEquals(10, app.canvas.requestedPx);
    assertEquals("10 px", row(app, app.selected).sub);
    app.keyPressed(Canvas.KEY_NUM5);
    app.keyPressed(Canvas.KEY_NUM5);
    assertEquals(9, app.canvas.requestedPx);
    // [0] pops the home screen that the ACTIONS command pushed.
    app.keyPressed(Canvas.KEY_NUM0);
    assertEquals(1, app.screen);
  }

  @Test public void clearCacheEmptiesHomeAndKeepsTheSession() throws Exception {
    app = start("TickerPocket");
    action("Clear cache");
    showing(app, 1);
    assertTrue(rows(app).startsWith("Nothing stored"));
    assertNotNull(app.store.loadSession());
  }

  @Test public void signOutShowsTheFormNowAndAfterARestart() throws Exception {
    app = start("TickerPocket");
    action("Sign out");
    await("the sign-in form shows", () -> current(app) == app.signIn);
    assertNull(app.store.loadSession());
    app = restart(app);
    assertEquals(app.signIn, current(app));
  }

  @Test public void textsFollowTheLocale() throws Exception {
    // Set before start, so labels built during startup follow it too.
    System.setProperty("microedition.locale", "de-DE");
    try {
      app = start("TickerPocket");
      assertEquals("Anmelden", app.signIn.getTitle());
      assertEquals("Textgröße", ((TPViewRow) app.actionRows().elementAt(1)).title);
    } finally {
      // Cleared in finally, so later tests get English labels.
      System.clearProperty("microedition.locale");
    }
  }
}
