/*
 * Turns a verified catalog text into a TPCatalog: after validate() checks the CEND trailer, each
 * line is split on '|' and dispatched on its first field into nav entries, per-category counts and
 * byte sizes, reminder and calendar options, and document and mail choices. Failures are reported
 * through error rather than thrown, and missing option lines are filled from the totals so callers
 * can read the same fields either way.
 */
import java.util.Vector;

class TPCatalog {
  String error;
  int[] theme;
  Vector nav = new Vector();
  Vector docs = new Vector();
  Vector mails = new Vector();
  int remCount, remBytes, remActiveCount, remActiveBytes, remDoneCount, remDoneBytes;
  boolean remOptions;
  int contactCount, contactBytes, mailCount, mailBytes, eventCount, eventBytes;
  /**
   * Supported calendar windows in days; the four per-window arrays below use the same index.
   */
  int[] calDays = new int[] { 1, 7, 30, 90, 365 };
  int[] calCounts = new int[5], calBytes = new int[5], calLocalCounts = new int[5], calLocalBytes = new int[5];
  boolean calOptions;

  static TPCatalog parse(String s) {
    TPCatalog c = new TPCatalog();
    String err = TPProtocol.validate(s, "CEND");
    // On a bad package the catalog is returned empty except for error.
    if (err != null) { c.error = err; return c; }
    Vector lines = TickerPocket.lines(s);
    boolean ok = false;
    // The final entry is left out; validate() has already checked the text after the last newline
    // as the CEND trailer.
    for (int i = 0; i < lines.size() - 1; i++) {
      String[] f = TickerPocket.split((String) lines.elementAt(i), '|');
      if (f.length == 0) continue;
      // Only format version 1 is accepted; other lines are still parsed, but error is set at the
      // end if no such CAT line appeared.
      if ("CAT".equals(f[0]) && f.length >= 5 && "1".equals(f[1])) ok = true;
      else if ("THEME".equals(f[0])) c.theme = TPProtocol.theme(f);
      else if ("NAV".equals(f[0]) && f.length >= 4) {
        TPNav n = new TPNav();
        n.id = f[1]; n.key = f[2]; n.label = TickerPocket.b64(f[3]);
        c.nav.addElement(n);
      } else if ("COUNT".equals(f[0]) && f.length >= 4) {
        int n = TickerPocket.parseInt(f[2], 0), b = TickerPocket.parseInt(f[3], 0);
        if ("reminders".equals(f[1])) { c.remCount = n; c.remBytes = b; }
        else if ("contacts".equals(f[1])) { c.contactCount = n; c.contactBytes = b; }
        else if ("mail".equals(f[1])) { c.mailCount = n; c.mailBytes = b; }
        else if ("calendar".equals(f[1])) { c.eventCount = n; c.eventBytes = b; }
      } else if ("REMOPT".equals(f[0]) && f.length >= 4) {
        c.remOptions = true;
        if ("active".equals(f[1])) { c.remActiveCount = TickerPocket.parseInt(f[2], 0); c.remActiveBytes = TickerPocket.parseInt(f[3], 0); }
        else if ("completed".equals(f[1])) { c.remDoneCount = TickerPocket.parseInt(f[2], 0); c.remDoneBytes = TickerPocket.parseInt(f[3], 0); }
      } else if ("CALOPT".equals(f[0]) && f.length >= 6) {
        // Windows outside calDays, e.g. 14 days, give -1 and the line is skipped.
        int ix = c.calendarIndex(TickerPocket.parseInt(f[1], 0));
        if (ix >= 0) {
          c.calOptions = true;
          c.calCounts[ix] = TickerPocket.parseInt(f[2], 0); c.calBytes[ix] = TickerPocket.parseInt(f[3], 0);
          c.calLocalCounts[ix] = TickerPocket.parseInt(f[4], 0); c.calLocalBytes[ix] = TickerPocket.parseInt(f[5], 0);
        }
      } else if ("DOCSEL".equals(f[0]) && f.length >= 5) {
        TPDocChoice d = new TPDocChoice(); d.id = f[1]; d.size = TickerPocket.parseInt(f[2], 0);
        d.mtime = TickerPocket.parseLong(f[3], 0L); d.title = TickerPocket.b64(f[4]);
        c.docs.addElement(d);
      } else if ("MAILSEL".equals(f[0]) && f.length >= 6) {
        TPMailChoice m = new TPMailChoice(); m.id = f[1]; m.size = TickerPocket.parseInt(f[2], 0);
        m.date = TickerPocket.b64(f[3]); m.from = TickerPocket.b64(f[4]); m.subject = TickerPocket.b64(f[5]);
        c.mails.addElement(m);
      }
    }
    if (!ok) c.error = "Unsupported catalog response.";
    // Without REMOPT lines all reminders count as active, and without CALOPT lines the event
    // totals fill the 90-day slot for both server and local figures.
    if (!c.remOptions) { c.remActiveCount = c.remCount; c.remActiveBytes = c.remBytes; }
    if (!c.calOptions) {
      int ix = c.calendarIndex(90);
      c.calCounts[ix] = c.eventCount; c.calBytes[ix] = c.eventBytes;
      c.calLocalCounts[ix] = c.eventCount; c.calLocalBytes[ix] = c.eventBytes;
    }
    return c;
  }

  int calendarIndex(int days) {
    for (int i = 0; i < calDays.length; i++) if (calDays[i] == days) return i;
    return -1;
  }

  int calendarBytes(int days, boolean server) {
    int i = calendarIndex(days);
    // Unknown windows report 0 bytes.
    if (i < 0) return 0;
    return server ? calBytes[i] : calLocalBytes[i];
  }

  /**
   * Linear search returning the first entry with this id, or null; findMail works the same way.
   */
  TPDocChoice findDoc(String id) {
    for (int i = 0; i < docs.size(); i++) {
      TPDocChoice d = (TPDocChoice) docs.elementAt(i);
      if (d.id.equals(id)) return d;
    }
    return null;
  }

  TPMailChoice findMail(String id) {
    for (int i = 0; i < mails.size(); i++) {
      TPMailChoice m = (TPMailChoice) mails.elementAt(i);
      if (m.id.equals(id)) return m;
    }
    return null;
  }
}
