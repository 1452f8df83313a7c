/**
 * One navigation entry parsed from a NAV catalog line.
 */
class TPNav {
  String id, key, label;
}
