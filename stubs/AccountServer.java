/*
 * Stand-in for the account's server, which is not here. It serves the three requests of the
 * protocol (CATALOG, PACKAGE, HANDOFF) as HTTP POSTs on 127.0.0.1, from the account data file
 * (stubs/account.txt), and computes every count, size, trailer, snapshot id and handoff txn from
 * that file and the request. Prints one line a request.
 *
 *   java stubs/AccountServer.java [port, 8765] [data file, stubs/account.txt]
 */
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Answers text requests whose first line is "TAG|1|user|token|…", using data lines loaded once by
 * the constructor, which skips blank and "#" lines, splits the rest on '|' and keeps the USER and
 * THEME lines apart. answer() checks the version field and the user and token against USER, then
 * goes to catalog(), pkg() or the HANDOFF check. catalog() and pkg() close their rows with
 * trailed(). The catalog's record and byte figures are worked out with the same select() and
 * rows() that build a package. pkg() stores each txn with its snapshot in issued, and HANDOFF
 * checks against that map. answer() is synchronized, so requests update issued one at a time.
 */
public class AccountServer {
  static final int PART = 64;
  // Kind letter, NAV key and label of each record tag, in package order.
  static final String[][] KINDS = { { "REM", "r", "reminders", "Reminders" }, { "CONTACT", "c", "contacts", "Contacts" },
    { "MAIL", "m", "mail", "Mail" }, { "EVENT", "e", "calendar", "Calendar" }, { "DOC", "d", "documents", "Documents" } };
  final List<String[]> data = new ArrayList<>();
  final Map<String, String> issued = new HashMap<>();
  String[] user;
  String theme;

  AccountServer(String file) throws IOException {
    for (String l : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
      if (l.isEmpty() || l.startsWith("#")) continue;
      String[] f = l.replace("\\n", "\n").split("\\|", -1);
      if (f[0].equals("USER")) user = f;
      else if (f[0].equals("THEME")) theme = l;
      else data.add(f);
    }
  }

  public static void main(String[] args) throws IOException {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
    start(port, args.length > 1 ? args[1] : "stubs/account.txt");
    System.out.println("account server on http://127.0.0.1:" + port + "/");
  }

  static HttpServer start(int port, String file) throws IOException {
    AccountServer account = new AccountServer(file);
    HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    http.createContext("/", ex -> {
      byte[] b = account.answer(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
      ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
      ex.sendResponseHeaders(200, b.length);
      ex.getResponseBody().write(b);
      ex.close();
    });
    http.start();
    return http;
  }

  synchronized String answer(String request) {
    String[] lines = request.split("\n");
    String[] f = lines[0].split("\\|", -1);
    long now = System.currentTimeMillis();
    String answer;
    if (f.length < 4 || !f[1].equals("1")) answer = "ERR|Unsupported request.";
    else if (!f[2].equals(user[1]) || !f[3].equals(user[2])) answer = "ERR|Unknown user or wrong token.";
    else if (f[0].equals("CATALOG")) answer = catalog(now);
    else if (f[0].equals("PACKAGE")) answer = pkg(Arrays.asList(lines).subList(1, lines.length), now);
    else if (f[0].equals("HANDOFF") && f.length >= 6) answer = f[4].equals(issued.get(f[5])) ? "OK" : "ERR|Unknown handoff.";
    else answer = "ERR|Unsupported request.";
    System.out.println(f[0] + " " + (f.length > 2 ? f[2] : "") + (f[0].equals("HANDOFF") && f.length >= 6 ? " " + f[4] + " " + f[5] : "")
      + " -> " + answer.substring(answer.lastIndexOf('\n') + 1));
    return answer;
  }

  String catalog(long now) {
    List<String> out = new ArrayList<>();
    out.add(String.join("|", "CAT", "1", b(user[3]), "" + now, user[1]));
    if (theme != null) out.add(theme);
    for (String[] k : KINDS) out.add(String.join("|", "NAV", k[1], k[2], b(k[3])));
    out.add("COUNT|reminders|" + figures(now, "SEL|reminders|active", "SEL|reminders|completed"));
    out.add("COUNT|contacts|" + figures(now, "SEL|contacts"));
    out.add("COUNT|mail|" + figures(now, "SEL|mail"));
    out.add("COUNT|calendar|" + figures(now, "SEL|calendar|365"));
    out.add("REMOPT|active|" + figures(now, "SEL|reminders|active"));
    out.add("REMOPT|completed|" + figures(now, "SEL|reminders|completed"));
    // No local calendar here, so the local figures equal the server's.
    for (int days : new int[] { 1, 7, 30, 90, 365 }) {
      String fig = figures(now, "SEL|calendar|" + days);
      out.add("CALOPT|" + days + "|" + fig + "|" + fig);
    }
    for (String[] r : data) {
      if (r[0].equals("DOC")) out.add(String.join("|", "DOCSEL", r[1], bytes(now, "SEL|doc|" + r[1]), "" + at(now, r[2]), b(r[3])));
      if (r[0].equals("MAIL")) out.add(String.join("|", "MAILSEL", r[1], bytes(now, "SEL|mail|" + r[1]),
        b(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(at(now, r[2])))), b(r[3]), b(r[6])));
    }
    return trailed(out, "CEND");
  }

  String pkg(List<String> sels, long now) {
    List<String> body = select(sels, now), out = new ArrayList<>();
    String snapshot = Integer.toHexString((user[1] + sels + now).hashCode());
    String txn = Integer.toHexString((snapshot + issued.size()).hashCode());
    issued.put(txn, snapshot);
    out.add(String.join("|", "PKT", "1", snapshot, "" + now, b(user[3]), b(user[1])));
    if (theme != null) out.add(theme);
    for (String[] k : KINDS) {
      if (body.stream().anyMatch(r -> r.startsWith(k[0] + "|"))) out.add(String.join("|", "NAV", k[1], k[2], b(k[3])));
    }
    out.add("HANDOFF|" + txn + "|" + snapshot);
    out.addAll(body);
    return trailed(out, "END");
  }

  // "records|bytes" of what these SEL lines would download.
  String figures(long now, String... sels) {
    int n = 0;
    for (String[] r : data) if (selected(r, Arrays.asList(sels))) n++;
    return n + "|" + bytes(now, sels);
  }

  String bytes(long now, String... sels) {
    int n = 0;
    for (String r : select(Arrays.asList(sels), now)) n += r.getBytes(StandardCharsets.UTF_8).length + 1;
    return "" + n;
  }

  List<String> select(List<String> sels, long now) {
    List<String> out = new ArrayList<>();
    for (String[] r : data) if (selected(r, sels)) out.addAll(rows(r, now));
    return out;
  }

  boolean selected(String[] r, List<String> sels) {
    for (String s : sels) {
      String[] p = s.split("\\|", -1);
      String what = p.length > 1 ? p[1] : "", arg = p.length > 2 ? p[2] : null;
      if (r[0].equals("REM") && what.equals("reminders") && r[2].equals("completed".equals(arg) ? "1" : "0")
        || r[0].equals("CONTACT") && what.equals("contacts")
        || r[0].equals("MAIL") && what.equals("mail") && (arg == null || arg.equals(r[1]))
        || r[0].equals("EVENT") && what.equals("calendar") && Long.parseLong(r[2]) >= 0 && Long.parseLong(r[2]) <= 1440L * parse(arg)
        || r[0].equals("DOC") && what.equals("doc") && r[1].equals(arg)) return true;
    }
    return false;
  }

  // The package rows of one record; long bodies go in parts of Base64 text.
  List<String> rows(String[] r, long now) {
    List<String> out = new ArrayList<>();
    if (r[0].equals("REM")) {
      out.add(String.join("|", "REM", b(r[1]), r[2], b(r[3]), "" + at(now, r[4]), b(r[5]), b(r[6])));
      int n = 0;
      for (String[] s : data) if (s[0].equals("STEP") && s[1].equals(r[1])) out.add(String.join("|", "STEP", b(s[1]), "" + ++n, s[2], b(s[3])));
    } else if (r[0].equals("CONTACT")) {
      out.add(String.join("|", "CONTACT", r[1], b(r[2]), b(r[3]), b(r[4])));
    } else if (r[0].equals("MAIL")) {
      String body = b(r[9]);
      boolean parts = body.length() > PART;
      out.add(String.join("|", "MAIL", r[1], "" + at(now, r[2]), r[8], b(r[5]), b(r[4]), b(r[3]), b(r[6]),
        parts ? b(r[7]) : body, parts ? "0" : b(r[7])));
      if (parts) out.addAll(parts("MBODY", r[1], body));
    } else if (r[0].equals("EVENT")) {
      long start = at(now, r[2]);
      out.add(String.join("|", "EVENT", r[1], "0", "" + start, "" + (start + 60000L * parse(r[3])), b(r[4]), b(r[5]), b(r[6]), b(r[7])));
    } else if (r[0].equals("DOC")) {
      out.add(String.join("|", "DOC", r[1], "" + at(now, r[2]), "" + r[4].getBytes(StandardCharsets.UTF_8).length, b(r[3]), "text/plain"));
      out.addAll(parts("DBODY", r[1], b(r[4])));
    }
    return out;
  }

  static List<String> parts(String tag, String id, String b64) {
    List<String> out = new ArrayList<>();
    int n = (b64.length() + PART - 1) / PART;
    for (int i = 0; i < n; i++) out.add(String.join("|", tag, id, "" + (i + 1), "" + n, b64.substring(i * PART, Math.min(b64.length(), (i + 1) * PART))));
    return out;
  }

  // The rows, then the trailer that counts them and the UTF-8 bytes of them joined by '\n'.
  static String trailed(List<String> rows, String end) {
    String body = String.join("\n", rows);
    return body + "\n" + end + "|" + rows.size() + "|" + body.getBytes(StandardCharsets.UTF_8).length;
  }

  static long at(long now, String minutes) {
    return now + 60000L * parse(minutes);
  }

  static long parse(String s) {
    return s == null || s.isEmpty() ? 0 : Long.parseLong(s);
  }

  static String b(String s) {
    return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
  }
}
