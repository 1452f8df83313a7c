/*
 * Checks package trailers and parses theme color lines for parsers such as TPCatalog.
 */
import java.util.Vector;

class TPProtocol {
  static String validate(String s, String end) {
    if (s == null || s.length() == 0) return "Empty package.";
    int lf = s.lastIndexOf('\n');
    if (lf < 0) return "Incomplete package.";
    String body = s.substring(0, lf);
    String[] f = TickerPocket.split(s.substring(lf + 1), '|');
    // The text after the last newline must be "end|count|bytes", with count matching the body's
    // lines and bytes its UTF-8 length; missing or bad numbers become -1 and fail, and success
    // returns null.
    if (f.length < 3 || !end.equals(f[0])) return "Incomplete package.";
    Vector lines = TickerPocket.lines(body);
    int count = TickerPocket.parseInt(f[1], -1), bytes = TickerPocket.parseInt(f[2], -1);
    int actual;
    try { actual = body.getBytes("UTF-8").length; } catch (Exception e) { actual = body.length(); }
    if (count != lines.size() || bytes != actual) return "Package verification failed.";
    return null;
  }

  static int[] theme(String[] f) {
    if (f.length < 11) return null;
    int[] t = new int[10];
    for (int i = 0; i < 10; i++) t[i] = TickerPocket.color(f[i + 1], 0);
    return t;
  }
}
