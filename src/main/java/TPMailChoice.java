/**
 * One selectable mail message parsed from a MAILSEL catalog line.
 */
class TPMailChoice {
  String id, date, from, subject;
  int size;
}
