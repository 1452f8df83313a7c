/*
 * Runs a phone app that signs a user in against an HTTP server, lets them check sources from a
 * catalog, downloads the chosen package into the store and shows it on one canvas. Each screen is
 * a Vector of TPViewRow plus an int screen code: 1 home, 2 navigation, 3 catalog selection, 4 item
 * list, 5 reading, 7 actions. keyPressed, move and activateSelected branch on that code, and
 * forward pushes the current screen so that goBack can restore it with its scroll position. Server
 * calls go through work, which queues a job and starts a thread whose run hands it to
 * fetchCatalog, fetchPackage or handoff; these post over HttpConnection and then switch screens
 * from that thread. The static helpers at the end split, parse, decode base64 and format times and
 * sizes for the rows.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * Keeps the session and the active package, builds the rows of each canvas screen and runs every
 * server request on a thread of its own, never in a UI callback.
 */
public class TickerPocket extends MIDlet implements CommandListener, Runnable {
  // Kind letters as TPSnapshot.items takes them, and the package row tag that each one counts.
  static final String KINDS = "rcmed";
  /**
   * Index i of TAGS pairs with character i of KINDS, so showHome counts TAGS[3] rows for kind "e".
   * The two must keep the same order and length.
   */
  static final String[] TAGS = { "REM", "CONTACT", "MAIL", "EVENT", "DOC" };
  /**
   * A character's index in this alphabet is its 6-bit value in b64.
   */
  static final String B64 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

  TPStore store;
  TPCanvas canvas;
  TPSnapshot snap;
  /**
   * The catalog fetchCatalog parsed last. showCatalog and rowBytes read it, so screen 3 works only
   * once a catalog has arrived.
   */
  TPCatalog catalog;
  // {snapshotId, user, token}, or null when nobody is signed in.
  String[] session;
  /**
   * The text size action cycles this through 9, 10 and 12, and refreshFonts passes it on to the
   * canvas.
   */
  int fontPx = 9;
  // Dark defaults, in THEME order.
  int pageBg = 0x101418, headerBg = 0x1c2532, headerBd = 0x3d7edb, accent = 0x62b0ff, surface = 0x18202b,
    line = 0x2e3a4a, buttonBg = 0x24466e, buttonBd = 0x62b0ff, buttonText = 0xffffff;
  /**
   * Stays null when /logo.png cannot be loaded.
   */
  Image logoSmall;
  String screenTitle = "TickerPocket";
  /**
   * first is the index of the top visible row and selected the highlighted row, both into
   * viewRows.
   */
  int screen = 1, first, selected;
  Vector viewRows = new Vector();
  // Screens that [0] returns to, newest last: {screen, title, rows, first, selected}.
  Vector back = new Vector();
  /**
   * Pending server jobs, each a String[] whose [0] names the job. work appends them and run takes
   * them.
   */
  Vector jobs = new Vector();
  /**
   * Navigation icons by code, filled by navIcon on first use.
   */
  Hashtable icons = new Hashtable();
  Form signIn;
  TextField userField, tokenField;
  Command okCmd = new Command("OK", Command.OK, 1);
  /**
   * The label is chosen once, when the field is set, from the locale in force at that moment.
   */
  Command exitCmd = new Command(tr("Exit", "Beenden", "Afsluiten", "Wyjdź"), Command.EXIT, 2);
  Command actionsCmd = new Command(tr("ACTIONS", "AKTIONEN", "ACTIES", "AKCJE"), Command.SCREEN, 1);

  /**
   * Shows either the sign-in form or home. A handoff left pending by an earlier run is retried on
   * a worker thread.
   */
  protected void startApp() {
    // A resume after pauseApp keeps the screen it had.
    if (store != null) return;
    store = new TPStore();
    // A missing logo leaves logoSmall null instead of stopping startup.
    try { logoSmall = Image.createImage("/logo.png"); } catch (IOException e) {}
    canvas = new TPCanvas(this);
    canvas.addCommand(actionsCmd);
    canvas.setCommandListener(this);
    session = store.loadSession();
    // The package loads before the session check, so snap and the theme are ready whichever screen
    // shows first.
    loadPackage();
    if (session == null) { showSignIn(); return; }
    showHome();
    // Runs only with a stored session, because handoff posts session[1] and session[2].
    if (store.pendingHandoff() != null) work(new String[] { "handoff" });
  }

  protected void pauseApp() {}

  protected void destroyApp(boolean unconditional) {}

  /**
   * When snap comes back null, the colours keep their current values.
   */
  void loadPackage() {
    snap = TPSnapshot.fromRows(store.loadRows());
    if (snap != null) applyTheme(snap.theme);
  }

  /**
   * Takes nine RGB ints in the order of the colour fields. A null theme keeps the current colours.
   */
  void applyTheme(int[] t) {
    if (t == null) return;
    pageBg = t[0]; headerBg = t[1]; headerBd = t[2]; accent = t[3]; surface = t[4];
    line = t[5]; buttonBg = t[6]; buttonBd = t[7]; buttonText = t[8];
  }

  /**
   * Chooses by the prefix of the lower-cased microedition.locale property: "de-DE" gives de and
   * "pl" gives pl. Any other value, and a missing property, gives en. The property is read again
   * on every call.
   */
  String tr(String en, String de, String nl, String pl) {
    String l = System.getProperty("microedition.locale");
    l = l == null ? "" : l.toLowerCase();
    return l.startsWith("de") ? de : l.startsWith("nl") ? nl : l.startsWith("pl") ? pl : en;
  }

  /**
   * Maps a kind letter through its index in KINDS, so "e" gives the calendar label. A string not
   * found in KINDS is returned as it is.
   */
  String kindName(String kind) {
    switch (KINDS.indexOf(kind)) {
      case 0: return tr("Reminders", "Erinnerungen", "Herinneringen", "Przypomnienia");
      case 1: return tr("Contacts", "Kontakte", "Contacten", "Kontakty");
      case 2: return tr("Mail", "E-Mail", "E-mail", "Poczta");
      case 3: return tr("Calendar", "Kalender", "Agenda", "Kalendarz");
      case 4: return tr("Documents", "Dokumente", "Documenten", "Dokumenty");
      default: return kind;
    }
  }

  /**
   * Each image is loaded once and then cached. A missing image returns null and is tried again on
   * the next call, since nothing is cached for it.
   */
  Image navIcon(String code) {
    Image img = (Image) icons.get(code);
    if (img == null) try { img = Image.createImage("/nav/" + code + ".png"); icons.put(code, img); } catch (IOException e) {}
    return img;
  }

  /**
   * The alert stays until it is dismissed, and the display then moves to next.
   */
  void showNotice(String title, String text, Displayable next) {
    Alert a = new Alert(title, text, null, AlertType.INFO);
    a.setTimeout(Alert.FOREVER);
    Display.getDisplay(this).setCurrent(a, next);
  }

  /**
   * The form is built only once, so a later visit keeps what was typed in the fields.
   */
  void showSignIn() {
    if (signIn == null) {
      signIn = new Form(tr("Sign in", "Anmelden", "Aanmelden", "Logowanie"));
      userField = new TextField(tr("User", "Benutzer", "Gebruiker", "Użytkownik"), "", 64, TextField.ANY);
      tokenField = new TextField("Token", "", 128, TextField.PASSWORD);
      signIn.append(userField);
      signIn.append(tokenField);
      signIn.addCommand(okCmd);
      signIn.addCommand(exitCmd);
      signIn.setCommandListener(this);
    }
    Display.getDisplay(this).setCurrent(signIn);
  }

  /**
   * Replaces the current screen without saving it and resets scrolling to the top. Callers that
   * need [0] to come back here use forward.
   */
  void show(int screen, String title, Vector rows) {
    this.screen = screen; screenTitle = title; viewRows = rows; first = 0; selected = 0;
    Display.getDisplay(this).setCurrent(canvas);
    canvas.repaint();
  }

  // Opens a screen that [0] leaves again for the current one.
  void forward(int screen, String title, Vector rows) {
    // Saves the row Vector itself together with the scroll position, so goBack can restore both.
    back.addElement(new Object[] { new Integer(this.screen), screenTitle, viewRows, new Integer(first), new Integer(selected) });
    show(screen, title, rows);
  }

  /**
   * With nothing to return to, any screen but home falls back to home, and home stays as it is.
   * show resets first and selected, so the saved values are set after it returns.
   */
  void goBack() {
    if (back.size() == 0) { if (screen != 1) showHome(); return; }
    Object[] s = (Object[]) back.lastElement();
    back.removeElementAt(back.size() - 1);
    show(((Integer) s[0]).intValue(), (String) s[1], (Vector) s[2]);
    first = ((Integer) s[3]).intValue(); selected = ((Integer) s[4]).intValue();
  }

  /**
   * Clears the back stack, so [0] on home goes nowhere. There is one row per kind that has items,
   * in TAGS order, and its code is the kind letter. The last row has an empty code, shows owner,
   * last sync and free space, and opens nothing.
   */
  void showHome() {
    back.removeAllElements();
    Vector rows = new Vector();
    for (int i = 0; snap != null && i < TAGS.length; i++) {
      int n = snap.count(TAGS[i]);
      String kind = KINDS.substring(i, i + 1);
      if (n > 0) rows.addElement(new TPViewRow(kind, kindName(kind), n + " " + tr("items", "Einträge", "items", "pozycji")));
    }
    String owner = store.cachedOwner();
    // A value below zero means the free space is unknown, and the row shows "?".
    int free = store.available();
    rows.addElement(new TPViewRow("", owner.length() > 0 ? owner : tr("Nothing stored", "Nichts gespeichert", "Niets opgeslagen", "Nic nie zapisano"),
      tr("Sync ", "Sync ", "Sync ", "Synchr. ") + formatTime(store.lastSync()) + "  " + tr("Free ", "Frei ", "Vrij ", "Wolne ")
      + (free < 0 ? "?" : sizeText(free))));
    show(1, "TickerPocket", rows);
  }

  /**
   * Each source row's code is a SEL| request line that download sends as it is. The last row is
   * the download button, and downloadText fills its subtitle at once. Calendar spans without
   * events get no row, and completed reminders get one only when remOptions is set.
   */
  void showCatalog() {
    TPCatalog c = catalog;
    applyTheme(c.theme);
    Vector rows = new Vector();
    String items = " " + tr("items", "Einträge", "items", "pozycji") + "  ";
    rows.addElement(new TPViewRow("SEL|reminders|active", tr("Active reminders", "Offene Erinnerungen", "Open herinneringen", "Aktywne przypomnienia"),
      c.remActiveCount + items + sizeText(c.remActiveBytes), false));
    if (c.remOptions) rows.addElement(new TPViewRow("SEL|reminders|completed", tr("Completed reminders", "Erledigte Erinnerungen",
      "Voltooide herinneringen", "Ukończone przypomnienia"), c.remDoneCount + items + sizeText(c.remDoneBytes), false));
    rows.addElement(new TPViewRow("SEL|contacts", kindName("c"), c.contactCount + items + sizeText(c.contactBytes), false));
    rows.addElement(new TPViewRow("SEL|mail", kindName("m"), c.mailCount + items + sizeText(c.mailBytes), false));
    // calDays and calCounts are parallel arrays. A span of 7 days with events gives code
    // SEL|calendar|7 and the title "Calendar 7 days".
    for (int i = 0; i < c.calDays.length; i++) {
      if (c.calCounts[i] > 0) rows.addElement(new TPViewRow("SEL|calendar|" + c.calDays[i], kindName("e") + " " + c.calDays[i]
        + tr(" days", " Tage", " dagen", " dni"), c.calCounts[i] + items + sizeText(c.calendarBytes(c.calDays[i], true)), false));
    }
    for (int i = 0; i < c.docs.size(); i++) {
      TPDocChoice d = (TPDocChoice) c.docs.elementAt(i);
      rows.addElement(new TPViewRow("SEL|doc|" + d.id, d.title, formatTime(d.mtime) + "  " + sizeText(d.size), false));
    }
    for (int i = 0; i < c.mails.size(); i++) {
      TPMailChoice m = (TPMailChoice) c.mails.elementAt(i);
      rows.addElement(new TPViewRow("SEL|mail|" + m.id, m.subject, m.date + "  " + m.from + "  " + sizeText(m.size), false));
    }
    rows.addElement(new TPViewRow("download", tr("DOWNLOAD", "HERUNTERLADEN", "DOWNLOADEN", "POBIERZ"), null));
    // With the stack cleared, [0] from here falls back to home instead of an earlier list.
    back.removeAllElements();
    show(3, "TickerPocket", rows);
    downloadText();
  }

  // Bytes of one checked row: what the server sends, or what the phone stores when server is false.
  int rowBytes(String code, boolean server) {
    String[] f = split(code, '|');
    if ("reminders".equals(f[1])) return "active".equals(f[2]) ? catalog.remActiveBytes : catalog.remDoneBytes;
    if ("calendar".equals(f[1])) return catalog.calendarBytes(parseInt(f[2], 0), server);
    if ("doc".equals(f[1])) return catalog.findDoc(f[2]).size;
    if (f.length > 2) return catalog.findMail(f[2]).size;
    return "contacts".equals(f[1]) ? catalog.contactBytes : catalog.mailBytes;
  }

  // {download bytes, bytes needed, free bytes} of the checked rows, which the last row shows.
  int[] downloadText() {
    int[] b = new int[] { 0, 0, store.available() };
    for (int i = 0; i < viewRows.size() - 1; i++) {
      TPViewRow r = (TPViewRow) viewRows.elementAt(i);
      if (r.checked) { b[0] += rowBytes(r.code, true); b[1] += rowBytes(r.code, false); }
    }
    ((TPViewRow) viewRows.lastElement()).sub = sizeText(b[0]) + "  " + tr("needs ", "braucht ", "nodig ", "wymaga ") + sizeText(b[1])
      + " / " + (b[2] < 0 ? "?" : sizeText(b[2])) + tr(" free", " frei", " vrij", " wolne");
    return b;
  }

  void download() {
    int[] b = downloadText();
    // -1 free bytes is unknown, which refuses nothing.
    if (b[2] >= 0 && b[1] > b[2]) {
      showNotice(tr("Download", "Download", "Download", "Pobieranie"), tr("Not enough free space for this download.",
        "Nicht genug freier Speicher für diesen Download.", "Niet genoeg vrije ruimte voor deze download.",
        "Za mało wolnego miejsca na to pobieranie."), canvas);
      return;
    }
    // A header line with the session's user and token comes first, then one line per checked code.
    // With nothing checked, the request is the header alone.
    StringBuffer req = new StringBuffer("PACKAGE|1|" + session[1] + "|" + session[2]);
    for (int i = 0; i < viewRows.size() - 1; i++) {
      TPViewRow r = (TPViewRow) viewRows.elementAt(i);
      if (r.checked) req.append('\n').append(r.code);
    }
    // The request is sent on a worker thread through fetchPackage.
    work(new String[] { "package", req.toString() });
  }

  Vector actionRows() {
    Vector v = new Vector();
    v.addElement(new TPViewRow("sync", tr("Sync", "Synchronisieren", "Synchroniseren", "Synchronizuj"),
      tr("Choose what to carry", "Auswählen, was mitkommt", "Kiezen wat mee gaat", "Wybierz, co zabrać")));
    v.addElement(new TPViewRow("size", tr("Text size", "Textgröße", "Tekstgrootte", "Rozmiar tekstu"), fontPx + " px"));
    v.addElement(new TPViewRow("clear", tr("Clear cache", "Cache leeren", "Cache wissen", "Wyczyść pamięć"),
      tr("The session stays", "Die Sitzung bleibt", "De sessie blijft", "Sesja zostaje")));
    v.addElement(new TPViewRow("signout", tr("Sign out", "Abmelden", "Afmelden", "Wyloguj"), null));
    v.addElement(new TPViewRow("exit", tr("Exit", "Beenden", "Afsluiten", "Wyjdź"), null));
    return v;
  }

  /**
   * Text size steps from 9 to 10 to 12 and back to 9, and any other value goes to 9. Clear cache
   * drops snap as well, so home is rebuilt without kind rows. Sign out keeps snap and forgets only
   * the session.
   */
  void runAction(String code) {
    // Fetches the catalog again with the saved credentials, and fetchCatalog then opens the
    // selection screen.
    if ("sync".equals(code)) work(new String[] { "catalog", session[1], session[2] });
    else if ("size".equals(code)) { fontPx = fontPx == 9 ? 10 : fontPx == 10 ? 12 : 9; canvas.refreshFonts(fontPx); }
    else if ("clear".equals(code)) { store.clearCache(); snap = null; showHome(); }
    else if ("signout".equals(code)) { store.clearSession(); session = null; showSignIn(); }
    else if ("exit".equals(code)) { destroyApp(true); notifyDestroyed(); }
    // Rows that show a state, such as the text size, follow it.
    if (screen == 7) { viewRows = actionRows(); canvas.repaint(); }
  }

  /**
   * Does nothing without a package. The list is pushed, so [0] returns to the screen it was opened
   * from.
   */
  void openList(String kind) {
    if (snap != null) forward(4, kindName(kind), snap.items(kind));
  }

  /**
   * Number keys are tested before game actions, so on a phone where 2 also maps to UP, pressing 2
   * opens navigation. Key 2 does nothing on the navigation screen itself, so that screen is not
   * pushed twice.
   */
  void keyPressed(int code) {
    if (code == Canvas.KEY_NUM2) { if (screen != 2) openNav(); }
    else if (code == Canvas.KEY_NUM0) goBack();
    else if (code == Canvas.KEY_NUM5 || canvas.getGameAction(code) == Canvas.FIRE) activateSelected();
    else if (canvas.getGameAction(code) == Canvas.UP) move(-1);
    else if (canvas.getGameAction(code) == Canvas.DOWN) move(1);
  }

  /**
   * On row screens, selected is clamped to 0..n-1 and first scrolls just enough to keep it
   * visible. With 10 visible rows, first 0 and selected moving to 10, first becomes 1. An empty
   * list does not move.
   */
  void move(int d) {
    int n = viewRows.size(), visible = canvas.visibleRows();
    if (screen == 5) {
      // Reading scrolls the text one line; selected follows the top line for the footer.
      first = Math.max(0, Math.min(first + d, n - visible));
      selected = first;
    } else if (n > 0) {
      selected = Math.max(0, Math.min(selected + d, n - 1));
      if (selected < first) first = selected;
      if (selected >= first + visible) first = selected - visible + 1;
    }
    canvas.repaint();
  }

  /**
   * Row codes are the nav keys, which navIcon uses for its image. activateSelected opens the entry
   * at the same index, so rows must stay in snap.nav order.
   */
  void openNav() {
    Vector rows = new Vector();
    for (int i = 0; snap != null && i < snap.nav.size(); i++) {
      TPNav n = (TPNav) snap.nav.elementAt(i);
      rows.addElement(new TPViewRow(n.key, n.label, null));
    }
    forward(2, "TickerPocket", rows);
  }

  /**
   * Screen 4 turns the item into screen 5 rows: the title, an empty line, then the detail, wrapped
   * to the canvas one line per row. These rows have null codes and activate nothing. On screen 3
   * the button row downloads and any other row toggles its check. Home's summary row, with its
   * empty code, opens nothing.
   */
  void activateSelected() {
    if (selected < 0 || selected >= viewRows.size()) return;
    TPViewRow row = (TPViewRow) viewRows.elementAt(selected);
    if (screen == 1 && row.code.length() > 0) openList(row.code);
    else if (screen == 2) openList(((TPNav) snap.nav.elementAt(selected)).id);
    else if (screen == 3 && "download".equals(row.code)) download();
    else if (screen == 3) { row.checked = !row.checked; downloadText(); canvas.repaint(); }
    else if (screen == 4) {
      Vector text = canvas.wrapText(row.title + "\n\n" + row.detail), rows = new Vector();
      for (int i = 0; i < text.size(); i++) rows.addElement(new TPViewRow(null, (String) text.elementAt(i), null));
      forward(5, screenTitle, rows);
    } else if (screen == 7) runAction(row.code);
  }

  /**
   * While the actions screen is showing, ACTIONS does not push it again. OK trims both fields and
   * needs both filled before any request. The credentials are saved only when a catalog comes
   * back, in fetchCatalog.
   */
  public void commandAction(Command c, Displayable d) {
    if (c == actionsCmd && screen != 7) forward(7, "TickerPocket", actionRows());
    else if (c == exitCmd) runAction("exit");
    else if (c == okCmd) {
      String u = userField.getString().trim(), t = tokenField.getString().trim();
      if (u.length() == 0 || t.length() == 0) showNotice(signIn.getTitle(), tr("Enter user and token.",
        "Benutzer und Token eingeben.", "Vul gebruiker en token in.", "Podaj użytkownika i token."), signIn);
      else work(new String[] { "catalog", u, t });
    }
  }

  /**
   * Starts one new thread per job. Each thread takes whichever job is oldest when it runs, not
   * necessarily the one it was started for.
   */
  void work(String[] job) {
    jobs.addElement(job);
    new Thread(this).start();
  }

  // Each thread takes the oldest job, so jobs keep their order.
  public void run() {
    String[] job;
    // Taking and removing under one lock stops two threads from getting the same job.
    synchronized (jobs) { job = (String[]) jobs.elementAt(0); jobs.removeElementAt(0); }
    if ("catalog".equals(job[0])) fetchCatalog(job[1], job[2]);
    else if ("package".equals(job[0])) fetchPackage(job[1]);
    else handoff();
  }

  // A catalog that parses signs the user in and opens select sources.
  void fetchCatalog(String user, String token) {
    Displayable from = session == null ? signIn : canvas;
    String answer = post("CATALOG|1|" + user + "|" + token);
    TPCatalog c = answer == null || answer.startsWith("ERR|") ? null : TPCatalog.parse(answer);
    String err = answer == null ? unreachable() : c == null ? answer.substring(4) : c.error;
    if (err != null) { showNotice("TickerPocket", err, from); return; }
    // snapshotId is that of the package already loaded, or empty when there is none.
    session = new String[] { snap == null ? "" : snap.snapshotId, user, token };
    store.saveSession(session[0], user, token);
    catalog = c;
    showCatalog();
  }

  // The package in use stays unless the new one is stored whole.
  void fetchPackage(String request) {
    HttpConnection con = null;
    String err;
    try {
      con = open(request);
      InputStream in = con.openInputStream();
      err = store.commitStream(in, session[1]);
      in.close();
    } catch (IOException e) {
      // An IOException anywhere in the try is shown as unreachable.
      err = unreachable();
    } finally {
      if (con != null) try { con.close(); } catch (IOException e) {}
    }
    if (err != null) {
      showNotice(tr("Download", "Download", "Download", "Pobieranie"), err.startsWith("ERR|") ? err.substring(4) : err, canvas);
      return;
    }
    loadPackage();
    if (snap != null) session[0] = snap.snapshotId;
    store.saveSession(session[0], session[1], session[2]);
    showHome();
    handoff();
  }

  // Confirms the stored package to the server; one not confirmed stays pending for the next start.
  void handoff() {
    if (snap != null && snap.handoffTxn.length() > 0) store.rememberHandoff(snap.snapshotId, snap.handoffTxn);
    String[] h = store.pendingHandoff();
    if (h != null && "OK".equals(post("HANDOFF|1|" + session[1] + "|" + session[2] + "|" + h[0] + "|" + h[1]))) {
      store.finishHandoff(h[0], h[1]);
    }
  }

  String unreachable() {
    return tr("The server could not be reached.", "Der Server ist nicht erreichbar.", "De server is niet bereikbaar.",
      "Serwer jest nieosiągalny.");
  }

  /**
   * The server URL is the TickerPocket-URL application property. The body is written and its
   * stream closed before the caller opens the response.
   */
  HttpConnection open(String request) throws IOException {
    HttpConnection con = (HttpConnection) Connector.open(getAppProperty("TickerPocket-URL"));
    con.setRequestMethod(HttpConnection.POST);
    con.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
    OutputStream out = con.openOutputStream();
    out.write(request.getBytes("UTF-8"));
    out.close();
    return con;
  }

  // Returns the answer, or null on a failure.
  String post(String request) {
    HttpConnection con = null;
    try {
      con = open(request);
      InputStream in = con.openInputStream();
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buf = new byte[1024];
      // The loop ends when read returns -1 at the end of the stream.
      for (int n; (n = in.read(buf)) > 0;) out.write(buf, 0, n);
      in.close();
      return new String(out.toByteArray(), "UTF-8");
    } catch (IOException e) {
      return null;
    } finally {
      if (con != null) try { con.close(); } catch (IOException e) {}
    }
  }

  /**
   * Keeps empty fields: "a||b" gives three.
   */
  static String[] split(String s, char sep) {
    Vector v = new Vector();
    int at = 0;
    for (int i; (i = s.indexOf(sep, at)) >= 0; at = i + 1) v.addElement(s.substring(at, i));
    v.addElement(s.substring(at));
    String[] out = new String[v.size()];
    v.copyInto(out);
    return out;
  }

  /**
   * Replaces from left to right without rescanning replaced text: replace("aaa", "aa", "b") gives
   * "ba".
   */
  static String replace(String s, String from, String to) {
    StringBuffer sb = new StringBuffer();
    int at = 0;
    for (int i; (i = s.indexOf(from, at)) >= 0; at = i + from.length()) sb.append(s.substring(at, i)).append(to);
    return sb.append(s.substring(at)).toString();
  }

  /**
   * The '\n'-separated lines; none for "".
   */
  static Vector lines(String s) {
    Vector v = new Vector();
    String[] p = split(s, '\n');
    for (int i = 0; s.length() > 0 && i < p.length; i++) v.addElement(p[i]);
    return v;
  }

  /**
   * Trims before parsing. Null and text that is not a number both give def, since any exception is
   * caught.
   */
  static int parseInt(String s, int def) {
    try { return Integer.parseInt(s.trim()); } catch (Exception e) { return def; }
  }

  static long parseLong(String s, long def) {
    try { return Long.parseLong(s.trim()); } catch (Exception e) { return def; }
  }

  /**
   * Base64 to UTF-8 text. Padding and any other character outside the alphabet carry no bits.
   */
  static String b64(String s) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    int acc = 0, bits = 0;
    for (int i = 0; i < s.length(); i++) {
      int v = B64.indexOf(s.charAt(i));
      if (v < 0) continue;
      acc = acc << 6 | v; bits += 6;
      if (bits >= 8) { bits -= 8; out.write(acc >> bits & 0xff); }
    }
    // The catch returns "" only if the UTF-8 encoding is not supported.
    try { return new String(out.toByteArray(), "UTF-8"); } catch (IOException e) { return ""; }
  }

  /**
   * "yyyy-mm-dd hh:mm" in the phone's time zone; "-" for no time.
   */
  static String formatTime(long ms) {
    if (ms <= 0) return "-";
    Calendar c = Calendar.getInstance();
    c.setTime(new Date(ms));
    int[] f = { c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE) };
    String[] t = new String[4];
    for (int i = 0; i < 4; i++) t[i] = f[i] < 10 ? "0" + f[i] : "" + f[i];
    return c.get(Calendar.YEAR) + "-" + t[0] + "-" + t[1] + " " + t[2] + ":" + t[3];
  }

  /**
   * Below 1024 the count is exact. Above it, one truncated decimal is shown: 1536 gives 15360/1024
   * = 15 tenths, so 1.5 KB, and 1048575 gives 1023.9 KB. The MB branch multiplies as a long, so
   * bytes*10 cannot overflow.
   */
  static String sizeText(int bytes) {
    if (bytes < 1024) return bytes + " B";
    int tenths = bytes < 1048576 ? bytes * 10 / 1024 : (int) (bytes * 10L / 1048576);
    return tenths / 10 + "." + tenths % 10 + (bytes < 1048576 ? " KB" : " MB");
  }

  /**
   * Parses the text as a hex RGB int, and anything unparsable gives def.
   */
  static int color(String rrggbb, int def) {
    try { return Integer.parseInt(rrggbb, 16); } catch (Exception e) { return def; }
  }
}
