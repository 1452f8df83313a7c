import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs the MIDlets in MicroEmulator's headless host, as the suite's JAD describes them, against the
 * server stand-in on the port that the JAD names.
 */
public abstract class TPHarness {
  static final String USER = "anna", TOKEN = "tp-7f3k9q";
  static HttpServer server;
  TickerPocket app;

  @BeforeClass public static void startServer() throws Exception {
    server = AccountServer.start(8765, "stubs/account.txt");
  }

  @AfterClass public static void stopServer() {
    server.stop(0);
  }

  @After public void destroy() throws Exception {
    MIDletBridge.getMIDletAccess(app).destroyApp(true);
  }

  // A fresh phone: empty record stores.
  static TickerPocket start(String midlet) throws InterruptedException {
    Headless.main(new String[] { "--appclassloader", "system", "--propertiesjad", "TickerPocket.jad", midlet });
    return shown((TickerPocket) MIDletBridge.getCurrentMIDlet());
  }

  // Display.setCurrent takes effect later: waits until startApp's screen is there.
  static TickerPocket shown(TickerPocket app) throws InterruptedException {
    await("the MIDlet shows", () -> current(app) != null);
    return app;
  }

  // The same MIDlet started again over the same record stores, as after the user exits and reopens it.
  static TickerPocket restart(TickerPocket app) throws Exception {
    Method start = Common.class.getDeclaredMethod("startMidlet", Class.class, MIDletAccess.class);
    start.setAccessible(true);
    start.invoke(MIDletBridge.getMicroEmulator(), app.getClass(), MIDletBridge.getMIDletAccess(app));
    return shown((TickerPocket) MIDletBridge.getCurrentMIDlet());
  }

  static Displayable current(TickerPocket app) {
    return Display.getDisplay(app).getCurrent();
  }

  static void await(String what, BooleanSupplier done) throws InterruptedException {
    for (int i = 0; i < 200 && !done.getAsBoolean(); i++) Thread.sleep(50);
    assertTrue(what, done.getAsBoolean());
  }

  static void showing(TickerPocket app, int screen) throws InterruptedException {
    await("screen " + screen + " shows", () -> current(app) == app.canvas && app.screen == screen);
  }

  // The notice's text; then OK dismisses it, as the user does.
  static String notice(TickerPocket app) throws Exception {
    await("a notice shows", () -> current(app) instanceof Alert);
    Alert alert = (Alert) current(app);
    Field dismiss = Alert.class.getDeclaredField("defaultListener");
    dismiss.setAccessible(true);
    ((CommandListener) dismiss.get(null)).commandAction(Alert.DISMISS_COMMAND, alert);
    await("the notice closes", () -> current(app) != alert);
    return alert.getString();
  }

  static void signIn(TickerPocket app, String user, String token) {
    app.userField.setString(user);
    app.tokenField.setString(token);
    app.commandAction(app.okCmd, app.signIn);
  }

  // Signs in, checks the rows whose titles are given and downloads them; waits for home.
  static void download(TickerPocket app, String... titles) throws InterruptedException {
    signIn(app, USER, TOKEN);
    showing(app, 3);
    for (String t : titles) { select(app, t); app.keyPressed(Canvas.KEY_NUM5); }
    select(app, "DOWNLOAD");
    app.keyPressed(Canvas.KEY_NUM5);
    showing(app, 1);
  }

  static void key(TickerPocket app, int gameAction) {
    app.keyPressed(app.canvas.getKeyCode(gameAction));
  }

  // Moves the selection to the row with that title with the UP and DOWN keys.
  static void select(TickerPocket app, String title) {
    while (app.selected > 0) key(app, Canvas.UP);
    for (int i = 0; i < app.viewRows.size() && !title.equals(row(app, app.selected).title); i++) key(app, Canvas.DOWN);
    assertTrue(title + " in " + rows(app), title.equals(row(app, app.selected).title));
  }

  static TPViewRow row(TickerPocket app, int i) {
    return (TPViewRow) app.viewRows.elementAt(i);
  }

  // "title (sub)" of every row, one a line.
  static String rows(TickerPocket app) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < app.viewRows.size(); i++) sb.append(row(app, i).title).append(" (").append(row(app, i).sub).append(")\n");
    return sb.toString();
  }
}
