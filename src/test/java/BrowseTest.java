/*
 * Walks the browsing screens: home to a list, to an item, and back with 0, and the navigation
 * screen opening the list of an entry.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

public class BrowseTest extends TPHarness {
  @Test public void homeOpensAListAndAnItemAndZeroWalksBack() throws Exception {
    app = start("TickerPocket");
    download(app, "Mail", "Active reminders");
    select(app, "Mail");
    app.keyPressed(Canvas.KEY_NUM5);
    assertEquals("Mail", app.screenTitle);
    select(app, "Minutes of the board meeting");
    // Kept so the test can check that the return from reading restores the same selection.
    int mail = app.selected;
    app.keyPressed(Canvas.KEY_NUM5);
    assertEquals(5, app.screen);
    // The body comes from the MBODY parts, after the sender and the attachment note.
    String text = rows(app);
    assertTrue(text, text.contains("Attachment present") && text.contains("Best regards,"));
    // On the reading screen DOWN scrolls the text one line, so first becomes 1.
    key(app, Canvas.DOWN);
    assertEquals(1, app.first);
    // [0] pops the list screen together with its saved first and selected.
    app.keyPressed(Canvas.KEY_NUM0);
    assertEquals(4, app.screen);
    assertEquals(mail, app.selected);
    app.keyPressed(Canvas.KEY_NUM0);
    assertEquals(1, app.screen);
  }

  @Test public void navigationOpensTheListOfItsEntry() throws Exception {
    app = start("TickerPocket");
    download(app, "Contacts", "Wi-Fi at the cottage");
    app.keyPressed(Canvas.KEY_NUM2);
    assertEquals(2, app.screen);
    // Navigation rows are built without a subtitle, which the listing shows as (null).
    assertEquals("Contacts (null)\nDocuments (null)\n", rows(app));
    assertTrue(app.navIcon(row(app, 1).code) != null);
    select(app, "Documents");
    app.keyPressed(Canvas.KEY_NUM5);
    assertEquals("Documents", app.screenTitle);
    // 5 on the fresh list opens row 0, the only downloaded document.
    app.keyPressed(Canvas.KEY_NUM5);
    assertTrue(rows(app).contains("restart it if the light is red."));
    // A word wider than the screen after other words is split too, so every line fits.
    for (int i = 0; i < app.viewRows.size(); i++)
      assertTrue(row(app, i).title, app.canvas.textFont.stringWidth(row(app, i).title) <= app.canvas.getWidth() - app.canvas.pad() * 2 - 4);
  }
}
