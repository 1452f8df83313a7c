/*
 * Keeps the session, handoff state and cached packages in MIDP record stores. Packages alternate
 * between two banks: a commit fills the inactive bank and only then rewrites META with that bank's
 * letter and the server time, so the old bank stays readable until the switch. Rows longer than
 * 800 characters are split into "~"-prefixed chunk records that loadRows joins back together. The
 * session, META and handoff stores each hold one value in record 1, read and written through
 * readOne and writeOne.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

class TPStore {
  static final String SESSION = "TPSession", META = "TPMeta";
  static final String BANK_A = "TPBankA", BANK_B = "TPBankB", HANDOFF = "TPHandoff";

  /**
   * The values must not contain '|', because loadSession splits on it.
   */
  void saveSession(String snapshotId, String user, String token) {
    writeOne(SESSION, snapshotId + "|" + user + "|" + token);
  }
  String[] loadSession() {
    String s = readOne(SESSION);
    if (s == null) return null;
    String[] p = TickerPocket.split(s, '|');
    // A stored session whose user field is empty is treated as no session.
    return p.length >= 3 && p[1].length() > 0 ? new String[] { p[0], p[1], p[2] } : null;
  }
  void clearSession() { delete(SESSION); }

  /**
   * When the same snapshot id and transaction are already stored, nothing is written, so a handoff
   * already marked done ("D") is not set back to pending ("P").
   */
  void rememberHandoff(String snapshotId, String txn) {
    String s = readOne(HANDOFF);
    if (s != null) {
      String[] p = TickerPocket.split(s, '|');
      if (p.length >= 3 && p[0].equals(snapshotId) && p[1].equals(txn)) return;
    }
    writeOne(HANDOFF, snapshotId + "|" + txn + "|P");
  }
  /**
   * Returns the snapshot id and transaction only while the state is still "P".
   */
  String[] pendingHandoff() {
    String s = readOne(HANDOFF), p[];
    if (s == null) return null;
    p = TickerPocket.split(s, '|');
    return p.length >= 3 && "P".equals(p[2]) ? new String[] { p[0], p[1] } : null;
  }
  void finishHandoff(String snapshotId, String txn) {
    writeOne(HANDOFF, snapshotId + "|" + txn + "|D");
  }

  String activeBank() {
    String s = readOne(META);
    // The first character of META, 'A' or 'B', selects the bank; any other value, or no META,
    // means no cached package.
    return s == null || s.length() == 0 ? "" : s.charAt(0) == 'A' ? BANK_A : s.charAt(0) == 'B' ? BANK_B : "";
  }
  long lastSync() {
    String s = readOne(META);
    String[] p = s == null ? null : TickerPocket.split(s, '|');
    // META "A|1234" gives 1234; a META without a second field gives 0.
    return p == null || p.length <= 1 ? 0 : TickerPocket.parseLong(p[1], 0);
  }
  /**
   * Loads the whole active bank just to find the first PKT row and return its decoded field 5.
   */
  String cachedOwner() {
    String[] p;
    Vector rows = loadRows();
    if (rows == null) return "";
    for (int i = 0; i < rows.size(); i++) {
      p = TickerPocket.split((String) rows.elementAt(i), '|');
      if (p.length >= 6 && "PKT".equals(p[0])) return TickerPocket.b64(p[5]);
    }
    return "";
  }

  Vector loadRows() {
    String bank = activeBank();
    if (bank.length() == 0) return null;
    RecordStore rs = null; Vector out = new Vector();
    try {
      rs = RecordStore.openRecordStore(bank, false);
      StringBuffer logical = new StringBuffer();
      // Record ids run from 1 to getNextRecordID() - 1; ids that cannot be read are skipped by the
      // inner catch. Chunks "~0|abc" then "~1|def" become the single row "abcdef".
      for (int i = 1, n = rs.getNextRecordID(); i < n; i++) {
        try {
          String s = new String(rs.getRecord(i), "UTF-8");
          if (s.length() >= 3 && s.charAt(0) == '~' && s.charAt(2) == '|') {
            logical.append(s.substring(3));
            if (s.charAt(1) == '1') { out.addElement(logical.toString()); logical = new StringBuffer(); }
          } else out.addElement(s);
        } catch (Exception e) {}
      }
      if (logical.length() > 0) return null; // incomplete, never adopt it
      return out;
    } catch (Exception e) { return null; }
    finally {
      if (rs != null) try { rs.closeRecordStore(); } catch (Exception e) {}
    }
  }

  /**
   * Validates the whole in-memory package, then takes the owner and server time from the first PKT
   * row; the owner check ignores case.
   */
  String commit(String pkg, String owner) {
    String err = TPProtocol.validate(pkg, "END");
    if (err != null) return err;
    Vector rows = TickerPocket.lines(pkg);
    String pktOwner = ""; long serverTime = 0;
    for (int i = 0; i < rows.size(); i++) {
      String[] p = TickerPocket.split((String) rows.elementAt(i), '|');
      if (p.length >= 6 && "PKT".equals(p[0])) { pktOwner = TickerPocket.b64(p[5]); serverTime = TickerPocket.parseLong(p[3], 0); break; }
    }
    if (!pktOwner.equalsIgnoreCase(owner)) return "Package owner mismatch.";
    // The target is bank B when A is active, otherwise A, including when no bank is active yet.
    String old = activeBank(), target = BANK_A.equals(old) ? BANK_B : BANK_A;
    // Old content in the target is removed first, because addLine only appends records.
    delete(target);
    RecordStore rs = null;
    try {
      rs = RecordStore.openRecordStore(target, true);
      for (int i = 0; i < rows.size(); i++) addLine(rs, (String) rows.elementAt(i));
      // The bank is closed before META is rewritten to point at it.
      rs.closeRecordStore(); rs = null;
      if (!writeOne(META, (BANK_A.equals(target) ? "A" : "B") + "|" + serverTime)) {
        // When META cannot be written the new bank is deleted.
        delete(target); return "Could not activate the complete package.";
      }
      return null;
    } catch (Exception e) {
      if (rs != null) try { rs.closeRecordStore(); } catch (Exception ignore) {}
      delete(target); return "Could not store the complete package.";
    }
  }
  // Writes the package into the inactive bank row by row while reading it,
  // then checks the END row's count and length before activating the bank.
  String commitStream(InputStream in, String owner) {
    // Same bank choice as commit: write to the bank that is not active.
    String old = activeBank(), target = BANK_A.equals(old) ? BANK_B : BANK_A;
    delete(target);
    RecordStore rs = null;
    // total counts every byte read, count the rows stored, and sum the byte lengths of those rows
    // plus one per separating newline.
    int total = 0, count = 0, sum = 0;
    String pktOwner = "", endLine = null, err = null;
    try {
      rs = RecordStore.openRecordStore(target, true);
      ByteArrayOutputStream line = new ByteArrayOutputStream(256);
      int c;
      while ((c = in.read()) >= 0) {
        // Caps the package at 786432 bytes (768 KiB), carriage returns included.
        if (++total > 786432) throw new IOException("package too large");
        // Dropping '\r' makes CRLF and LF line endings give the same rows and the same sum.
        if (c == '\r') continue;
        if (c == '\n') {
          // streamLine returns a tagged array; for "ROW" it carries the new count, sum and owner
          // as strings.
          String[] res = streamLine(rs, line.toByteArray(), count, sum, pktOwner);
          line.reset();
          if ("END".equals(res[0])) { endLine = res[1]; break; }
          if ("ERR".equals(res[0])) { err = res[1]; break; }
          count = TickerPocket.parseInt(res[1], count);
          sum = TickerPocket.parseInt(res[2], sum);
          pktOwner = res[3];
          continue;
        }
        // A single row longer than 8192 bytes aborts the whole commit.
        if (line.size() >= 8192) throw new IOException("row too large");
        line.write(c);
      }
      // A last row with no trailing newline is still processed.
      if (endLine == null && line.size() > 0) {
        String[] res = streamLine(rs, line.toByteArray(), count, sum, pktOwner);
        if ("END".equals(res[0])) endLine = res[1];
        else if ("ERR".equals(res[0])) err = res[1];
        else {
          count = TickerPocket.parseInt(res[1], count);
          sum = TickerPocket.parseInt(res[2], sum);
          pktOwner = res[3];
        }
      }
      // The ERR row text is returned as the error message, and the partly written bank is
      // discarded.
      if (err != null) {
        rs.closeRecordStore(); rs = null;
        delete(target);
        return err;
      }
      if (endLine == null) throw new IOException("missing end");
      String[] e = TickerPocket.split(endLine, '|');
      // Example: rows of 10 and 3 bytes give count 2 and sum 10 + 3 + 1 = 14, so the package must
      // end with "END|2|14".
      if (e.length < 3 || !"END".equals(e[0]) ||
          TickerPocket.parseInt(e[1], -1) != count || TickerPocket.parseInt(e[2], -1) != sum)
        throw new IOException("bad end");
      // The owner is checked only after every row is written; a mismatch discards the bank through
      // the catch.
      if (!pktOwner.equalsIgnoreCase(owner)) throw new IOException("owner");
      rs.closeRecordStore(); rs = null;
      // The server time is read back from the first stored record instead of being tracked while
      // streaming.
      if (!writeOne(META, (BANK_A.equals(target) ? "A" : "B") + "|" + streamServerTime(target))) {
        delete(target);
        return "Could not activate the complete package.";
      }
      return null;
    } catch (Exception e) {
      if (rs != null) try { rs.closeRecordStore(); } catch (Exception ignore) {}
      delete(target);
      return "Could not store the complete package.";
    }
  }
  String[] streamLine(RecordStore rs, byte[] bytes, int count, int sum, String pktOwner) throws Exception {
    // If UTF-8 decoding fails, the platform default encoding is used.
    String row; try { row = new String(bytes, "UTF-8"); } catch (Exception e) { row = new String(bytes); }
    if (row.startsWith("END|")) return new String[] { "END", row };
    // "ERR|" is treated as an error only as the first row; later it is stored like any other row.
    if (count == 0 && row.startsWith("ERR|")) return new String[] { "ERR", row };
    addLine(rs, row);
    // The sum counts raw bytes, so multi-byte UTF-8 characters count more than once.
    sum += bytes.length + (count == 0 ? 0 : 1);
    if (count == 0) {
      String[] p = TickerPocket.split(row, '|');
      // The owner is taken only from the first row, and only when it is a PKT row.
      if (p.length >= 6 && "PKT".equals(p[0])) pktOwner = TickerPocket.b64(p[5]);
    }
    return new String[] { "ROW", Integer.toString(count + 1), Integer.toString(sum), pktOwner };
  }
  long streamServerTime(String bank) {
    RecordStore rs = null;
    try {
      rs = RecordStore.openRecordStore(bank, false);
      // Record 1 holds the PKT row only when that row was first and not chunked; a chunked row
      // begins with "~", so the result is then 0.
      String[] p = TickerPocket.split(new String(rs.getRecord(1), "UTF-8"), '|');
      return p.length >= 4 && "PKT".equals(p[0]) ? TickerPocket.parseLong(p[3], 0) : 0;
    } catch (Exception e) { return 0; }
    finally { if (rs != null) try { rs.closeRecordStore(); } catch (Exception ignore) {} }
  }
  // -1 means the store could not be opened, not that no space is left.
  int available() {
    RecordStore rs = null; boolean temp = false;
    // With no active bank, a temporary "TPProbe" store is opened to ask for free space and is
    // deleted in finally.
    try { String b = activeBank(); if (b.length() == 0) { b = "TPProbe"; temp = true; } rs = RecordStore.openRecordStore(b, true); return rs.getSizeAvailable(); }
    catch (Exception e) { return -1; }
    finally { if (rs != null) try { rs.closeRecordStore(); } catch (Exception ignore) {} if (temp) delete("TPProbe"); }
  }
  /**
   * The session store is kept, so a login survives clearing the cache.
   */
  void clearCache() { delete(BANK_A); delete(BANK_B); delete(META); delete(HANDOFF); }
  static void addLine(RecordStore rs, String row) throws Exception {
    final int STORE_CHUNK = 800;
    // The limit counts characters, not bytes, so an 800-character record can be longer than 800
    // bytes in UTF-8.
    if (row.length() <= STORE_CHUNK) { byte[] b = row.getBytes("UTF-8"); rs.addRecord(b, 0, b.length); return; }
    for (int at = 0; at < row.length();) {
      // A 2000-character row becomes three records: characters 0-800 and 800-1600 tagged "~0|",
      // and 1600-2000 tagged "~1|".
      int to = Math.min(row.length(), at + STORE_CHUNK); boolean last = to == row.length();
      byte[] b = ("~" + (last ? "1" : "0") + "|" + row.substring(at, to)).getBytes("UTF-8");
      rs.addRecord(b, 0, b.length); at = to;
    }
  }
  static boolean writeOne(String name, String value) {
    RecordStore rs = null;
    // Overwrites record 1 when the store has records, otherwise adds it; any failure gives false.
    try { rs = RecordStore.openRecordStore(name, true); byte[] b = value.getBytes("UTF-8"); if (rs.getNumRecords() > 0) rs.setRecord(1, b, 0, b.length); else rs.addRecord(b, 0, b.length); return true; }
    catch (Exception e) { return false; }
    finally { if (rs != null) try { rs.closeRecordStore(); } catch (Exception ignore) {} }
  }
  static String readOne(String name) {
    RecordStore rs = null;
    // Gives null for a missing store, an empty store or a read error alike.
    try { rs = RecordStore.openRecordStore(name, false); if (rs.getNumRecords() == 0) return null; return new String(rs.getRecord(1), "UTF-8"); }
    catch (Exception e) { return null; }
    finally { if (rs != null) try { rs.closeRecordStore(); } catch (Exception ignore) {} }
  }
  /**
   * Errors are ignored, so deleting a store that does not exist does nothing.
   */
  static void delete(String name) { try { RecordStore.deleteRecordStore(name); } catch (Exception e) {} }
}
