/*
 * Draws the app's list and reading screens and maps keys and touches onto them. paint() stacks a
 * header, a centered menu hint, a heading strip chosen by app.screen, bordered rows or plain text
 * lines, and a footer hint. Fonts, row height and paddings come from layout(), which is cached per
 * width and also runs before pointer and wrap measurements, so touches hit the rows paint() drew.
 * Row data, scroll offset and selection live in the app; this class updates app.first and
 * app.selected.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class TPCanvas extends Canvas {
  TickerPocket app;
  Font titleFont;
  Font textFont;
  int rowHeight = 27;
  // Text size requested by the user. Layout may use a larger effective size
  // on a roomy canvas without changing this value.
  int requestedPx = 9;
  /**
   * Width the fonts were last laid out for; -1 forces layout() to recompute.
   */
  int layoutW = -1;
  /**
   * Row under the current press, or -1 when the press missed the rows or turned into a drag.
   */
  int pressedRow = -1;
  /**
   * pressY and pressFirst record where the press began, so drags scroll relative to it.
   */
  int pressY;
  int pressFirst;
  boolean roomy;
  /**
   * Set once the pointer moves more than half a row, which cancels activation on release.
   */
  boolean dragged;

  TPCanvas(TickerPocket app) {
    this.app = app;
    refreshFonts(app.fontPx);
    setFullScreenMode(false);
  }

  /**
   * Resets layoutW so the next layout() reapplies the roomy adjustments on top of the fonts set
   * here.
   */
  void refreshFonts(int px) {
    requestedPx = px;
    layoutW = -1;
    applyFonts(px);
  }

  void applyFonts(int px) {
    // <10 = small, 10-11 = medium, >=12 = large.
    int size = px >= 12 ? Font.SIZE_LARGE : (px >= 10 ? Font.SIZE_MEDIUM : Font.SIZE_SMALL);
    titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, size);
    textFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, size);
    // Room for one title line and one text line plus 5 px, never below 27 px.
    rowHeight = Math.max(27, titleFont.getHeight() + textFont.getHeight() + 5);
  }

  void layout(int w) {
    if (w == layoutW) return;
    layoutW = w;
    // Example: at width 320 with requestedPx 9 the fonts are built for 10 px (medium) and
    // rowHeight becomes at least 44; at width 240 the requested size is used as is.
    roomy = w >= 300;
    // Roomy canvases use at least medium text and taller rows.
    applyFonts(roomy && requestedPx < 10 ? 10 : requestedPx);
    if (roomy && rowHeight < 44) rowHeight = 44;
  }

  int pad() { return roomy ? 8 : 3; }
  int sectionHeight() { return roomy ? Math.max(24, titleFont.getHeight() + 8) : 15; }
  int footerHeight() { return roomy ? Math.max(22, textFont.getHeight() + 8) : 12; }
  /**
   * Must equal the rowsY computed in paint() (header, 1, text line, 2, strip, 3), since
   * hit-testing and visibleRows() measure from it.
   */
  int contentTop() {
    return headerHeight() + 1 + textFont.getHeight() + 2 + sectionHeight() + 3;
  }

  protected void paint(Graphics g) {
    int w = getWidth(), h = getHeight();
    layout(w);
    // Background
    g.setColor(app.pageBg);
    g.fillRect(0, 0, w, h);
    int headerH = headerHeight();
    // Header band with bottom border
    g.setColor(app.headerBg);
    g.fillRect(0, 0, w, headerH);
    g.setColor(app.headerBd);
    g.fillRect(0, headerH - 2, w, 2);
    g.setFont(titleFont);
    g.setColor(0xffffff);
    int logoW = app.logoSmall == null ? 0 : 17;
    int titleWidth = logoW + titleFont.stringWidth(app.screenTitle);
    // Centered first, then moved left if it would overlap the right-aligned version label, but
    // never past the left padding.
    int titleX = Math.max(pad(), (w - titleWidth) / 2);
    int versionW = textFont.stringWidth("0.2.10");
    int safeRight = w - pad() - versionW - 3;
    if (titleX + titleWidth > safeRight) {
      titleX = Math.max(pad(), safeRight - titleWidth);
    }
    if (app.logoSmall != null) g.drawImage(app.logoSmall, titleX, (headerH - 14) / 2, Graphics.LEFT | Graphics.TOP);
    g.drawString(app.screenTitle, titleX + logoW, (headerH - titleFont.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
    // Version label: small, muted
    g.setFont(textFont);
    g.setColor(0x888888);
    g.drawString("0.2.10", w - pad(), (headerH - textFont.getHeight()) / 2, Graphics.RIGHT | Graphics.TOP);
    // Sub-bar: centered key hint
    int infoY = headerH + 1;
    g.setFont(textFont);
    g.setColor(app.accent);
    String infoText = "[2] " + app.tr("MENU", "MENÜ", "MENU", "MENU");
    g.drawString(infoText, (w - textFont.stringWidth(infoText)) / 2, infoY,
      Graphics.LEFT | Graphics.TOP);
    int sectionY = infoY + textFont.getHeight() + 2;
    int strip = sectionHeight();
    g.setColor(app.surface);
    g.fillRect(pad(), sectionY, w - pad() * 2, strip);
    g.setColor(app.line);
    g.drawRect(pad(), sectionY, w - pad() * 2 - 1, strip - 1);
    g.setColor(app.accent);
    g.setFont(titleFont);
    boolean reading = app.screen == 5
      || app.screen == 6;
    String heading = app.screen == 3
        ? app.tr("SELECT SOURCES", "QUELLEN WÄHLEN", "BRONNEN KIEZEN", "WYBIERZ ŹRÓDŁA")
        : app.screen == 2
        ? app.tr("NAVIGATION", "NAVIGATION", "NAVIGATIE", "NAWIGACJA")
        : app.screen == 7
        ? app.tr("CONTEXT ACTIONS", "KONTEXTAKTIONEN", "CONTEXTACTIES", "AKCJE KONTEKSTOWE")
        : reading
        ? app.tr("READING", "LESEN", "LEZEN", "CZYTANIE")
        : app.tr("OFFLINE KONTO", "OFFLINE-KONTO", "OFFLINE KONTO", "KONTO OFFLINE");
    g.drawString(clip(heading, w - pad() * 4, titleFont),
      pad() * 2, sectionY + (strip - titleFont.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);

    int rowsY = sectionY + strip + 3;
    int textStep = textFont.getHeight() + (roomy ? 4 : 1);
    int foot = footerHeight();
    // Reading screens step by text lines and list screens by rowHeight; at least one row counts as
    // visible even on a very short canvas.
    int visible = Math.max(1, (h - rowsY - foot - 2) / (reading ? textStep : rowHeight));
    int end = Math.min(app.viewRows.size(), app.first + visible);
    if (reading) {
      int y = rowsY;
      g.setFont(textFont);
      g.setColor(0xe0e0e0);
      for (int i = app.first; i < end; i++) {
        TPViewRow row = (TPViewRow) app.viewRows.elementAt(i);
        g.drawString(row.title, pad() + 2, y, Graphics.LEFT | Graphics.TOP);
        y += textStep;
      }
    } else {
      int y = rowsY;
      for (int i = app.first; i < end; i++) {
        TPViewRow row = (TPViewRow) app.viewRows.elementAt(i);
        boolean selected = i == app.selected;
        // Selected row highlight
        g.setColor(selected ? app.buttonBg : app.surface);
        // Rows are drawn 2 or 4 px shorter than rowHeight, leaving a gap before the next row.
        g.fillRect(pad(), y, w - pad() * 2, rowHeight - (roomy ? 4 : 2));
        g.setColor(selected ? app.buttonBd : app.line);
        g.drawRect(pad(), y, w - pad() * 2 - 1, rowHeight - (roomy ? 5 : 3));
        g.setColor(selected ? app.buttonText : 0xe0e0e0);
        g.setFont(titleFont);
        String prefix = "";
        if (app.screen == 3) prefix = row.checked ? "[x] " : "[ ] ";
        Image icon =
            app.screen == 2 ? app.navIcon(row.code) : null;
        // titleX is reused here as the row text start; rows with an icon shift the text 13 px
        // right.
        titleX = icon == null ? pad() * 2 : pad() * 2 + 13;
        int itemY = y + (roomy ? 6 : 2);
        if (icon != null) g.drawImage(icon, pad() * 2, itemY + 1, Graphics.LEFT | Graphics.TOP);
        g.drawString(clip(prefix + row.title, w - titleX - pad() * 2, titleFont), titleX, itemY, Graphics.LEFT | Graphics.TOP);
        if (row.sub != null && row.sub.length() > 0) {
          g.setColor(selected ? app.accent : 0x888888);
          g.setFont(textFont);
          g.drawString(clip(row.sub, w - titleX - pad() * 2, textFont), titleX,
            itemY + titleFont.getHeight() + (roomy ? 4 : 1), Graphics.LEFT | Graphics.TOP);
        }
        y += rowHeight;
      }
    }

    // Footer
    g.setColor(app.line);
    g.fillRect(0, h - foot, w, 1);
    g.setColor(0x888888);
    g.setFont(textFont);
    String hint = app.screen == 1
      ? app.tr("ACTIONS  [5] OPEN  [2] MENU", "AKTIONEN  [5] ÖFFNEN  [2] MENÜ",
               "ACTIES  [5] OPENEN  [2] MENU", "AKCJE  [5] OTWÓRZ  [2] MENU")
      : app.tr("ACTIONS  [0] BACK  [5] OPEN", "AKTIONEN  [0] ZURÜCK  [5] ÖFFNEN",
               "ACTIES  [0] TERUG  [5] OPENEN", "AKCJE  [0] WSTECZ  [5] OTWÓRZ");
    if (app.screen == 3) {
      hint = app.tr("ACTIONS  [5] TOGGLE  [2] MENU", "AKTIONEN  [5] UMSCHALTEN  [2] MENÜ",
        "ACTIES  [5] OMSCHAKELEN  [2] MENU", "AKCJE  [5] PRZEŁĄCZ  [2] MENU");
    } else if (app.screen == 7) {
      hint = app.tr("[5] CHOOSE  [0] CLOSE  [2] MENU", "[5] WÄHLEN  [0] SCHLIESSEN  [2] MENÜ",
        "[5] KIEZEN  [0] SLUITEN  [2] MENU", "[5] WYBIERZ  [0] ZAMKNIJ  [2] MENU");
    } else if (reading) {
      // The counter is one-based, e.g. selected 0 of 12 rows reads 1/12.
      hint = app.tr("ACTIONS  UP/DOWN ", "AKTIONEN  HOCH/RUNTER ",
        "ACTIES  OMHOOG/OMLAAG ", "AKCJE  GÓRA/DÓŁ ") + (app.selected + 1) + "/"
        + app.viewRows.size() + "  [0] " + app.tr("BACK", "ZURÜCK", "TERUG", "WSTECZ");
    }
    g.drawString(clip(hint, w - pad() * 2, textFont), pad(), h - foot + (foot - textFont.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
  }

  protected void keyPressed(int code) { app.keyPressed(code); }

  protected void pointerPressed(int x, int y) {
    layout(getWidth());
    pressedRow = -1; pressY = y; pressFirst = app.first; dragged = false;
    int top = contentTop();
    if (y < top || y >= getHeight() - footerHeight()) return;
    int step = app.screen == 5
      || app.screen == 6
      ? textFont.getHeight() + (roomy ? 4 : 1) : rowHeight;
    // Example: top 60, rowHeight 27, first 4 and y 100 give row 4 + 40 / 27 = 5; indexes past the
    // list end are ignored.
    int i = app.first + (y - top) / step;
    if (i >= 0 && i < app.viewRows.size()) { pressedRow = i; app.selected = i; repaint(); }
  }

  protected void pointerDragged(int x, int y) {
    int step = app.screen == 5
      || app.screen == 6
      ? textFont.getHeight() + (roomy ? 4 : 1) : rowHeight;
    int delta = pressY - y;
    if (delta > step / 2 || delta < -step / 2) dragged = true;
    if (!dragged) return;
    // Example: step 27, press at y 200, pointer now at 140 gives delta 60 and scrolls two rows
    // past pressFirst; dragging down gives a negative delta and scrolls back.
    int first = pressFirst + delta / Math.max(1, step);
    int max = Math.max(0, app.viewRows.size() - visibleRows());
    // Clamped so the offset is never negative and never scrolls past the last full page.
    if (first < 0) first = 0; if (first > max) first = max;
    app.first = first; pressedRow = -1; repaint();
  }

  protected void pointerReleased(int x, int y) {
    // A drag, or a press outside the rows, ends here without activating anything.
    if (dragged || pressedRow < 0) { dragged = false; pressedRow = -1; return; }
    int row = pressedRow; pressedRow = -1;
    // pointerPressed already set app.selected, so a tap normally selects and activates in one go;
    // it does not activate if the selection changed before release.
    if (row == app.selected) app.activateSelected();
  }

  int visibleRows() {
    layout(getWidth());
    int top = contentTop();
    boolean reading = app.screen == 5
      || app.screen == 6;
    // Same division as paint(), so drag clamping agrees with what is drawn.
    return Math.max(1, (getHeight() - top - footerHeight() - 2) / (reading ? textFont.getHeight() + (roomy ? 4 : 1) : rowHeight));
  }

  Vector wrapText(String s) {
    Vector out = new Vector();
    layout(getWidth());
    // Falls back to 118 px when the canvas has no width yet.
    int maxW = getWidth() > 0 ? getWidth() - pad() * 2 - 4 : 118;
    String[] lines = TickerPocket.split(TickerPocket.replace(s, "\r", ""), '\n');
    for (int i = 0; i < lines.length; i++) {
      String ln = lines[i];
      // Blank lines stay as empty entries, keeping paragraph gaps.
      if (ln.length() == 0) { out.addElement(""); continue; }
      StringBuffer cur = new StringBuffer();
      String[] words = TickerPocket.split(ln, ' ');
      for (int j = 0; j < words.length; j++) {
        String w = words[j];
        String candidate = cur.length() == 0 ? w : cur.toString() + " " + w;
        // Greedy packing: when adding the word overflows, the current line is emitted and the word
        // starts a new one.
        if (textFont.stringWidth(candidate) > maxW && cur.length() > 0) {
          out.addElement(cur.toString());
          cur = new StringBuffer();
          candidate = w;
        }
        // A word wider than a whole line is cut into the longest prefixes that fit, at least one
        // character each so the loop progresses; the leftover tail becomes the current line.
        if (textFont.stringWidth(w) > maxW) {
          String rest = w;
          while (textFont.stringWidth(rest) > maxW && rest.length() > 1) {
            int cut = rest.length();
            while (cut > 1 && textFont.stringWidth(rest.substring(0, cut)) > maxW) cut--;
            out.addElement(rest.substring(0, cut));
            rest = rest.substring(cut);
          }
          cur = new StringBuffer(rest);
        } else cur = new StringBuffer(candidate);
      }
      out.addElement(cur.toString());
    }
    return out;
  }

  int headerHeight() { return Math.max(22, titleFont.getHeight() + 8); }

  static String clip(String s, int maxW, Font f) {
    if (f.stringWidth(s) <= maxW) return s;
    String e = "...";
    int n = s.length();
    while (n > 0 && f.stringWidth(s.substring(0, n) + e) > maxW) n--;
    return s.substring(0, n) + e;
  }
}
