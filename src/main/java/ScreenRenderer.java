/*
 * Static drawing routines for a 240×320 screen: a loading bar, paged menus and lists, a dialogue
 * box with a speaker name tag, and a unit info card. They draw from images, a font and text tables
 * held in GameDataTable. Each routine takes the Graphics to draw into. Every routine that narrows
 * the clip resets it to the full screen before drawing text; drawList never touches the clip.
 */
import javax.microedition.lcdui.Graphics;

public final class ScreenRenderer {
  public static void drawProgress(Graphics g, int done, int total) {
    g.setClip(0, 0, 240, 320);
    g.setColor(0);
    g.fillRect(0, 0, 240, 320);
    // Anchor 3 centres the icon on the point; anchor 20 below is top-left and 17 is top-centre.
    g.drawImage(GameDataTable.iconImages[0], 120, 170, 3);
    for (int i = 0; i < 16; i++) {
      // The track is sixteen 6-pixel cells from x 72 to 168. Drawing the image 6 pixels left of
      // each clip shows its columns 6 to 11, while the fill loop below draws it flush and shows
      // columns 0 to 5.
      g.setClip(72 + i * 6, 186, 6, 6);
      g.drawImage(GameDataTable.iconImages[1], 66 + i * 6, 186, 20);
    }
    // Filled cells are percent / 6 with integer division. For example, done 30 of total 60 gives
    // 50% and 8 cells, while 100% gives 16, the full track; total must be nonzero.
    for (int i = 0; i < done * 100 / total / 6; i++) {
      g.setClip(72 + i * 6, 186, 6, 6);
      g.drawImage(GameDataTable.iconImages[1], 72 + i * 6, 186, 20);
    }
    g.setClip(0, 0, 240, 320);
    g.setColor(3, 53, 254);
    g.drawString(done * 100 / total + "%", 120, 200, 17);
  }

  public static void drawMenu(Graphics g, int page, String[] items) {
    g.setClip(0, 0, 240, 320);
    g.setColor(0);
    g.fillRect(0, 0, 240, 320);
    // Pages below 1 get the first header image and every later page gets the second.
    if (page < 1) {
      g.drawImage(GameDataTable.dramaImages[0], 34, 30, 20);
    } else {
      g.drawImage(GameDataTable.dramaImages[1], 34, 30, 20);
    }
    g.setFont(GameDataTable.font);
    g.setColor(16777215);
    // Seven items per page, with i % 7 giving the row, so page 1 draws items 7 to 13 at y 140 to
    // 260; a short last page stops at items.length.
    int i = page * 7;
    for (;
         (i < page * 7 + 7) && (i < items.length);
         i++) {
      g.drawString(items[i], 7, 140 + i % 7 * 20, 20);
    }
  }

  /**
   * Works like drawMenu but with five rows per page, and it neither clears the screen nor sets the
   * clip, so callers paint the background first.
   */
  public static void drawList(Graphics g, int page, String[] items) {
    g.setFont(GameDataTable.font);
    g.setColor(16777215);
    int i = page * 5;
    for (;
         (i < page * 5 + 5) && (i < items.length);
         i++) {
      g.drawString(items[i], 7, 140 + i % 5 * 20, 20);
    }
  }

  public static void drawTextPanel(Graphics g, int lineIndex, int stage, String[] lines,
                                   int offset) {
    // The speaker index picks both the side of the name tag and the name drawn in it.
    int speaker = GameDataTable.dialogueSpeakers[stage][lineIndex];
    // These speakers get their name box on the left, all others on the right
    boolean portraitLeft = (speaker == 0) || (speaker == 1) ||
                            (speaker == 3) || (speaker == 5) ||
                            (speaker == 8) || (speaker == 9);
    if (portraitLeft) {
      // The 81-pixel tag is built from two clipped slices of one image: its first 13 rows, then
      // its rows 8 to 16 placed below them, making a tag 22 rows tall.
      g.setClip(0, 243, 81, 13);
      g.drawImage(GameDataTable.panelImages[0], 0, 243, 20);
      g.setClip(0, 256, 81, 9);
      g.drawImage(GameDataTable.panelImages[0], 0, 248, 20);
    } else {
      g.setClip(159, 243, 81, 13);
      g.drawImage(GameDataTable.panelImages[0], 159, 243, 20);
      g.setClip(159, 256, 81, 9);
      g.drawImage(GameDataTable.panelImages[0], 159, 248, 20);
    }
    // The text box spans y 265 to 320 in three bands, each showing a slice of the same image
    // shifted up. The box is repeated at x 176 to extend past the 176-pixel slice; that clip runs
    // off the 240-pixel screen.
    g.setClip(0, 265, 176, 20);
    g.drawImage(GameDataTable.panelImages[1], 0, 265, 20);
    g.setClip(0, 285, 176, 14);
    g.drawImage(GameDataTable.panelImages[1], 0, 281, 20);
    g.setClip(0, 299, 176, 21);
    g.drawImage(GameDataTable.panelImages[1], 0, 295, 20);
    g.setClip(176, 265, 176, 20);
    g.drawImage(GameDataTable.panelImages[1], 176, 265, 20);
    g.setClip(176, 285, 176, 14);
    g.drawImage(GameDataTable.panelImages[1], 176, 281, 20);
    g.setClip(176, 299, 176, 21);
    g.drawImage(GameDataTable.panelImages[1], 176, 295, 20);
    g.setClip(0, 0, 240, 320);
    g.setColor(16777215);
    g.setFont(GameDataTable.font);
    if (portraitLeft) {
      g.drawString(GameDataTable.characterNames[speaker], 4, 247, 20);
    } else {
      g.drawString(GameDataTable.characterNames[speaker], 163, 247, 20);
    }
    // Up to two lines starting at offset are shown, stopping early at the end of lines.
    for (int i = 0; i < 2; i++) {
      if (offset + i >= lines.length) {
        break;
      }
      g.drawString(lines[(offset + i)], 1, 270 + i * 20, 20);
    }
  }

  /**
   * Draws a unit card from a four-band background and four name tags at (0,101), (81,101), (0,198)
   * and (81,198), with the unit portrait centred at (60,160) and four text fields in the tags.
   */
  public static void drawInfoPanel(Graphics g, int unitType, int itemIndex) {
    g.setClip(0, 122, 176, 22);
    g.drawImage(GameDataTable.panelImages[1], 0, 122, 20);
    g.setClip(0, 144, 176, 19);
    g.drawImage(GameDataTable.panelImages[1], 0, 141, 20);
    g.setClip(0, 163, 176, 19);
    g.drawImage(GameDataTable.panelImages[1], 0, 160, 20);
    g.setClip(0, 182, 176, 16);
    g.drawImage(GameDataTable.panelImages[1], 0, 173, 20);
    g.setClip(176, 122, 176, 22);
    g.drawImage(GameDataTable.panelImages[1], 176, 122, 20);
    g.setClip(176, 144, 176, 19);
    g.drawImage(GameDataTable.panelImages[1], 176, 141, 20);
    g.setClip(176, 163, 176, 19);
    g.drawImage(GameDataTable.panelImages[1], 176, 160, 20);
    g.setClip(176, 182, 176, 16);
    g.drawImage(GameDataTable.panelImages[1], 176, 173, 20);

    g.setClip(0, 101, 81, 13);
    g.drawImage(GameDataTable.panelImages[0], 0, 101, 20);
    g.setClip(0, 114, 81, 9);
    g.drawImage(GameDataTable.panelImages[0], 0, 106, 20);

    g.setClip(81, 101, 81, 13);
    g.drawImage(GameDataTable.panelImages[0], 81, 101, 20);
    g.setClip(81, 114, 81, 9);
    g.drawImage(GameDataTable.panelImages[0], 81, 106, 20);

    g.setClip(0, 198, 81, 13);
    g.drawImage(GameDataTable.panelImages[0], 0, 198, 20);
    g.setClip(0, 211, 81, 9);
    g.drawImage(GameDataTable.panelImages[0], 0, 203, 20);

    g.setClip(81, 198, 81, 13);
    g.drawImage(GameDataTable.panelImages[0], 81, 198, 20);
    g.setClip(81, 211, 81, 10);
    g.drawImage(GameDataTable.panelImages[0], 81, 203, 20);

    g.setClip(0, 0, 240, 320);
    g.drawImage(GameDataTable.portraitImages[unitType], 60, 160, 3);
    g.setColor(16777215);
    // An itemIndex of -1 shows the unit type's own first text field; any other value shows that
    // character's name instead.
    if (itemIndex == -1) {
      g.drawString(GameDataTable.unitInfo[unitType][0], 40, 103, 17);
    } else {
      g.drawString(GameDataTable.characterNames[itemIndex], 40, 103, 17);
    }
    g.drawString(GameDataTable.unitInfo[unitType][1], 122, 103, 17);
    g.drawString(GameDataTable.unitInfo[unitType][2], 40, 200, 17);
    g.drawString(GameDataTable.unitInfo[unitType][3], 122, 200, 17);
  }
}
