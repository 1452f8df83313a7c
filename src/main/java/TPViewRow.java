/**
 * Display entry: identifying code, title, subtitle, optional detail text and a checked flag.
 */
class TPViewRow {
  String code, title, detail, sub;
  boolean checked;
  TPViewRow(String code, String title, String sub) { this.code = code; this.title = title; this.sub = sub; }
  TPViewRow(String code, String title, String sub, boolean checked) { this.code = code; this.title = title; this.sub = sub; this.checked = checked; }
}
