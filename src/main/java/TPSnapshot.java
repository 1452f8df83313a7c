/*
 * Holds the rows of one cached package and turns them into display rows. fromRows scans the rows
 * once for the packet id, theme, handoff transaction and navigation entries, and rejects any row
 * set without an accepted PKT row. items rescans the same rows on each call to build TPViewRow
 * entries for one kind, joining child rows (STEP, MBODY, DBODY) to their parent row by id. Field
 * values are passed through TickerPocket.b64 before display.
 */
import java.util.Vector;

class TPSnapshot {
  Vector rows;
  int[] theme;
  Vector nav = new Vector();
  String snapshotId = "", handoffTxn = "";

  static TPSnapshot fromRows(Vector rows) {
    // Null and empty input both give null, the same result as rows lacking an accepted PKT row.
    if (rows == null || rows.size() == 0) return null;
    TPSnapshot s = new TPSnapshot();
    s.rows = rows;
    boolean pkt = false;
    for (int i = 0; i < rows.size(); i++) {
      String[] p = TickerPocket.split((String) rows.elementAt(i), '|');
      if (p.length == 0) continue;
      // Only a PKT row with at least six fields and "1" in field 1 is accepted; a later accepted
      // PKT row overwrites snapshotId, and the HANDOFF id is used only while snapshotId is still
      // empty.
      if ("PKT".equals(p[0]) && p.length >= 6 && "1".equals(p[1])) { pkt = true; s.snapshotId = p[2]; }
      else if ("THEME".equals(p[0])) s.theme = TPProtocol.theme(p);
      else if ("HANDOFF".equals(p[0]) && p.length >= 3) { s.handoffTxn = p[1]; if (s.snapshotId.length()==0) s.snapshotId = p[2]; }
      else if ("NAV".equals(p[0]) && p.length >= 4) { TPNav n = new TPNav(); n.id=p[1]; n.key=p[2]; n.label=TickerPocket.b64(p[3]); s.nav.addElement(n); }
    }
    // Without an accepted PKT row the whole snapshot is dropped, even if theme, handoff or nav
    // rows were parsed.
    return pkt ? s : null;
  }

  int count(String tag) {
    int n = 0;
    // Appending "|" makes the match exact on the tag: count("REM") counts "REM|..." rows but not
    // "REMIND|..." rows.
    for (int i = 0; i < rows.size(); i++) if (((String) rows.elementAt(i)).startsWith(tag + "|")) n++;
    return n;
  }

  Vector items(String kind) {
    Vector out = new Vector();
    for (int i = 0; i < rows.size(); i++) {
      String[] f = TickerPocket.split((String) rows.elementAt(i), '|');
      TPViewRow v = null;
      // The kind letters r, c, m, e and d select REM, CONTACT, MAIL, EVENT and DOC rows; a
      // matching row with too few fields is skipped without notice.
      if ("r".equals(kind) && f.length >= 7 && "REM".equals(f[0])) {
        String id = TickerPocket.b64(f[1]);
        // A "1" in field 2 replaces the stored status with DONE.
        String st = "1".equals(f[2]) ? "DONE" : TickerPocket.b64(f[3]).toUpperCase();
        String when = TickerPocket.formatTime(TickerPocket.parseLong(f[4], 0));
        v = new TPViewRow("item", TickerPocket.b64(f[5]), when + "  " + st);
        StringBuffer sb = new StringBuffer();
        sb.append(TickerPocket.b64(f[6]));
        // Every row is rescanned for each reminder, matching STEP rows by their decoded id; each
        // step becomes its own line, "[x] " when field 3 is "1", otherwise "[ ] ".
        for (int j = 0; j < rows.size(); j++) {
          String[] sp = TickerPocket.split((String) rows.elementAt(j), '|');
          if (sp.length >= 5 && "STEP".equals(sp[0]) && id.equals(TickerPocket.b64(sp[1]))) {
            sb.append("\n").append("1".equals(sp[3]) ? "[x] " : "[ ] ").append(TickerPocket.b64(sp[4]));
          }
        }
        v.detail = sb.toString();
      } else if ("c".equals(kind) && f.length >= 5 && "CONTACT".equals(f[0])) {
        String n = TickerPocket.b64(f[2]), em = TickerPocket.b64(f[3]), ph = TickerPocket.b64(f[4]);
        // An empty name falls back to the email address as the title.
        v = new TPViewRow("contact:" + f[1], n.length() == 0 ? em : n, em);
        v.detail = "Email: " + em + (ph.length() == 0 ? "" : "\nPhone: " + ph);
      } else if ("m".equals(kind) && f.length >= 10 && "MAIL".equals(f[0])) {
        String cc = TickerPocket.b64(f[4]), em = TickerPocket.b64(f[5]), disp = TickerPocket.b64(f[6]), subj = TickerPocket.b64(f[7]);
        // When field 9 is a non-negative number the body is assembled from the
        // MBODY rows and field 8 holds the sender status; otherwise field 8 is
        // the body and field 9 the status.
        boolean pageCursor = TickerPocket.parseInt(f[9], -1) >= 0;
        StringBuffer bb = new StringBuffer();
        for (int j = 0; j < rows.size(); j++) {
          String[] sp = TickerPocket.split((String) rows.elementAt(j), '|');
          // Body pieces are joined raw in row order and decoded once as a whole, so MBODY rows
          // must be stored in sequence; the match compares the raw mail id, not a decoded one.
          if (sp.length >= 5 && "MBODY".equals(sp[0]) && f[1].equals(sp[1])) bb.append(sp[4]);
        }
        String body = pageCursor ? TickerPocket.b64(bb.toString()) : TickerPocket.b64(f[8]);
        String status = pageCursor ? TickerPocket.b64(f[8]) : TickerPocket.b64(f[9]);
        String tag = disp.length() == 0 ? em : disp;
        v = new TPViewRow("mail:" + f[1], subj, tag + (cc.length() == 0 ? "" : " / " + cc));
        // The address line is left out when it is empty or equal to the display tag; only the
        // status values "verified" and "fail" add a sender line.
        v.detail = "From: " + tag + (em.length() == 0 || em.equals(tag) ? "" : "\n<" + em + ">") +
          (cc.length() == 0 ? "" : "\n" + cc) +
          ("verified".equals(status) ? "\nVerified sender" : "fail".equals(status) ? "\nSender verification failed" : "") +
          ("1".equals(f[3]) ? "\nAttachment present" : "") + "\n\n" + body;
      } else if ("e".equals(kind) && f.length >= 9 && "EVENT".equals(f[0])) {
        String title = TickerPocket.b64(f[5]), note = TickerPocket.b64(f[6]), loc = TickerPocket.b64(f[7]), att = TickerPocket.b64(f[8]);
        // An unparsable time field becomes 0 before formatting.
        String when = TickerPocket.formatTime(TickerPocket.parseLong(f[3], 0));
        v = new TPViewRow("event:" + f[1], title, when);
        v.detail = when + (loc.length() == 0 ? "" : "\nLocation: " + loc) + (att.length() == 0 ? "" : "\nSource: " + att) + (note.length() == 0 ? "" : "\n\n" + note);
      } else if ("d".equals(kind) && f.length >= 6 && "DOC".equals(f[0])) {
        String did = f[1];
        StringBuffer bb = new StringBuffer();
        for (int j = 0; j < rows.size(); j++) {
          String[] sp = TickerPocket.split((String) rows.elementAt(j), '|');
          // As with mail, DBODY pieces are joined raw in row order and decoded once.
          if (sp.length >= 5 && "DBODY".equals(sp[0]) && did.equals(sp[1])) bb.append(sp[4]);
        }
        // The subtitle is the document size text from field 3, using 0 when that field is not a
        // number.
        v = new TPViewRow("doc:" + did, TickerPocket.b64(f[4]), TickerPocket.sizeText(TickerPocket.parseInt(f[3], 0)));
        v.detail = TickerPocket.b64(bb.toString());
      }
      if (v != null) out.addElement(v);
    }
    return out;
  }

}
