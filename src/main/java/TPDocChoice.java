/**
 * One selectable document parsed from a DOCSEL catalog line.
 */
class TPDocChoice {
  String id, title;
  int size;
  long mtime;
}
