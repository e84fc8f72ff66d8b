/*
 * Lazily loads and keeps the app's images: most getters read a file, under the context's
 * pathSeparator prefix, on the first call and return the same object afterwards. Many getters
 * build a full-width bar instead. They draw the source image at the left, then repeat its
 * rightmost pixel column across a mutable image as wide as the screen or the popup box, some
 * ending with a separate right-cap image. The half-width getters reuse those bars, and clear()
 * drops most cached images so later calls build them again.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageCache {

  /**
   * Each field stays null until its getter first builds it, and most go back to null in clear().
   */
  public Image bottomBarRepeat = null;
  public Image ccHeader = null;
  public Image background = null;
  public Image checkBox = null;
  public Image fullscoreSel = null;
  public Image flags = null;
  public Image batIcon = null;
  public Image ballIcon = null;
  public Image poweredBy = null;
  public Image wBall = null;
  public Image popupCorners = null;
  public Image attention = null;
  public Image out = null;
  public Image four = null;
  public Image six = null;
  public Image congratulations = null;
  public Image buttonOver = null;
  public Image buttonOverRepeat = null;
  public Image buttonPress = null;
  public Image buttonPressRepeat = null;
  public Image liveSmallBg = null;
  public Image liveBigBg = null;
  public Image fullscoreNor = null;
  public Image icons = null;
  public Image mainMenuNor = null;
  public Image mainMenuSel = null;
  public Image scrollButton = null;
  public Image scrollTrack = null;
  public Image liveSmallHalf = null;
  public Image fullscoreHalf = null;
  public Image helpShareIcon = null;
  public Image share = null;
  public Image txtFieldRepeat = null;
  public Image txtFieldLeft = null;
  public Image arrow = null;
  /**
   * Three slots, of which getTopRightIcon fills and reads only the first two.
   */
  public Image[] headerLogos = null;
  /**
   * Static, so the alternation is shared by every ImageCache instance.
   */
  private static int headerLogoIndex = 0;

  /**
   * Plain lazy loader; arrow, like share, is kept by clear(), so it is loaded at most once.
   */
  public final Image hintImage() {
    if (arrow == null) {
      arrow = TextUtils.loadImage(AppContext.getInstance().pathSeparator + "arrow.png");
    }
    return arrow;
  }

  public final Image titleImage() {
    if (share == null) {
      share = TextUtils.loadImage(AppContext.getInstance().pathSeparator + "share.png");
    }
    return share;
  }

  public final Image fieldImage() {
    if (helpShareIcon == null) {
      helpShareIcon = TextUtils.loadImage(AppContext.getInstance().pathSeparator + "help_share_icon.png");
    }
    return helpShareIcon;
  }

  public final Image getWBall() {
    if (wBall == null) {
      wBall = TextUtils.loadImage(AppContext.getInstance().pathSeparator + "wball.png");
    }
    return wBall;
  }

  /**
   * Both logos are loaded together, only while the array is null.
   */
  public final Image getTopRightIcon() {
    if (headerLogos == null) {
      headerLogos = new Image[3];
      headerLogos[0] = TextUtils.loadImage(AppContext.getInstance().pathSeparator + "headerlogo0.gif");
      headerLogos[1] = TextUtils.loadImage(AppContext.getInstance().pathSeparator + "headerlogo1.gif");
    }
    // alternates between the two loaded logo frames
    return headerLogos[headerLogoIndex++ % 2];
  }

  public final Image getScrollTrack() {
    if (scrollTrack == null) {
      scrollTrack = TextUtils.loadImage(AppContext.getInstance().pathSeparator + "scroll_Track.png");
    }
    return scrollTrack;
  }

  public final Image getScrollButton() {
    if (scrollButton == null) {
      scrollButton = TextUtils.loadImage(AppContext.getInstance().pathSeparator + "scroll_button.png");
    }
    return scrollButton;
  }

  /**
   * Width comes from MainCanvas; the loaded source is kept only as the left part of the cached
   * bar.
   */
  public final Image menuBar() {
    if (mainMenuSel == null) {
      Image image = TextUtils.loadImage(AppContext.getInstance().pathSeparator + "main_menu_sel.gif");
      // last pixel column, repeated to stretch the image to full width
      Image source = Image.createImage(image, image.getWidth() - 1, 0, 1, image.getHeight(), 0);
      // If the source is already as wide as the canvas or wider, the loop below runs zero times
      // and the source's right part is cut off.
      mainMenuSel = Image.createImage(MainCanvas.getInstance().getWidth(), image.getHeight());
      Graphics g = mainMenuSel.getGraphics();
      g.drawImage(image, 0, 0, 0);
      // With a 40-px source on a 176-px canvas, columns 40 to 175 each get a copy of source column
      // 39.
      for (int x = image.getWidth(); x < mainMenuSel.getWidth(); x++) {
        g.drawImage(source, x, 0, 0);
      }
    }
    return mainMenuSel;
  }

  /**
   * Width here comes from the context's screen rather than MainCanvas.
   */
  public final Image normalBar() {
    if (mainMenuNor == null) {
      Image image = TextUtils.loadImage(AppContext.getInstance().pathSeparator + "main_menu_nor.gif");
      Image source = Image.createImage(image, image.getWidth() - 1, 0, 1, image.getHeight(), 0);
      Image sideImage = TextUtils.loadImage(AppContext.getInstance().pathSeparator + "main_nor_rite.gif");
      mainMenuNor = Image.createImage(AppContext.getInstance().screen.getWidth(), image.getHeight());
      Graphics g = mainMenuNor.getGraphics();
      g.drawImage(image, 0, 0, 0);
      // The stretch stops where the right cap begins. With a 240-px screen, a 30-px left image and
      // a 10-px cap, columns 30 to 229 are filled and the cap is drawn at x 230.
      for (int x = image.getWidth(); x < mainMenuNor.getWidth() - sideImage.getWidth(); x++) {
        g.drawImage(source, x, 0, 0);
      }
      g.drawImage(sideImage, mainMenuNor.getWidth() - sideImage.getWidth(), 0, 0);
    }
    return mainMenuNor;
  }

  public final Image getIconStrip() {
    if (icons == null) {
      icons = TextUtils.loadImage(AppContext.getInstance().pathSeparator + "icons.gif");
    }
    return icons;
  }

  /**
   * Same stretch as normalBar, with a right cap, but as wide as MainCanvas.
   */
  public final Image getFullscoreNor() {
    if (fullscoreNor == null) {
      Image image = TextUtils.loadImage(AppContext.getInstance().pathSeparator + "fullscore_card_nor.gif");
      Image source = Image.createImage(image, image.getWidth() - 1, 0, 1, image.getHeight(), 0);
      Image sideImage = TextUtils.loadImage(AppContext.getInstance().pathSeparator + "fullscore_card_nor_right.gif");
      fullscoreNor = Image.createImage(MainCanvas.getInstance().getWidth(), image.getHeight());
      Graphics g = fullscoreNor.getGraphics();
      g.drawImage(image, 0, 0, 0);
      for (int x = image.getWidth(); x < fullscoreNor.getWidth() - sideImage.getWidth(); x++) {
        g.drawImage(source, x, 0, 0);
      }
      g.drawImage(sideImage, fullscoreNor.getWidth() - sideImage.getWidth(), 0, 0);
    }
    return fullscoreNor;
  }

  /**
   * Stretched like menuBar with no right cap.
   */
  public final Image selectedRowBg() {
    if (liveBigBg == null) {
      Image image = TextUtils.loadImage(AppContext.getInstance().pathSeparator + "live_big_bg.gif");
      Image source = Image.createImage(image, image.getWidth() - 1, 0, 1, image.getHeight(), 0);
      liveBigBg = Image.createImage(MainCanvas.getInstance().getWidth(), image.getHeight());
      Graphics g = liveBigBg.getGraphics();
      g.drawImage(image, 0, 0, 0);
      for (int x = image.getWidth(); x < liveBigBg.getWidth(); x++) {
        g.drawImage(source, x, 0, 0);
      }
    }
    return liveBigBg;
  }

  /**
   * Keeps the left half of the live small bar: drawing the full-width bar into a buffer half as
   * wide keeps only its first width / 2 columns, e.g. 87 of 175. getLiveSmallBg builds the bar
   * first if it is not yet cached.
   */
  public final Image getLiveSmallHalf() {
    if (liveSmallHalf == null) {
      liveSmallHalf = Image.createImage(MainCanvas.getInstance().getWidth() / 2, getLiveSmallBg().getHeight());
      Graphics g = liveSmallHalf.getGraphics();
      g.drawImage(getLiveSmallBg(), 0, 0, 0);
    }
    return liveSmallHalf;
  }

  /**
   * Left half of getFullscoreNor, built the same way, including its right cap only if the screen
   * is narrow enough for it to fall in the first half.
   */
  public final Image getFullscoreHalf() {
    if (fullscoreHalf == null) {
      fullscoreHalf = Image.createImage(MainCanvas.getInstance().getWidth() / 2, getFullscoreNor().getHeight());
      Graphics g = fullscoreHalf.getGraphics();
      g.drawImage(getFullscoreNor(), 0, 0, 0);
    }
    return fullscoreHalf;
  }

  public final Image getLiveSmallBg() {
    if (liveSmallBg == null) {
      Image image = TextUtils.loadImage(AppContext.getInstance().pathSeparator + "live_small_bg.gif");
      Image source = Image.createImage(image, image.getWidth() - 1, 0, 1, image.getHeight(), 0);
      liveSmallBg = Image.createImage(MainCanvas.getInstance().getWidth(), image.getHeight());
      Graphics g = liveSmallBg.getGraphics();
      g.drawImage(image, 0, 0, 0);
      for (int x = image.getWidth(); x < liveSmallBg.getWidth(); x++) {
        g.drawImage(source, x, 0, 0);
      }
    }
    return liveSmallBg;
  }

  public final Image getCongratulations() {
    if (congratulations == null) {
      congratulations = TextUtils.loadImage(AppContext.getInstance().pathSeparator + "congratulations.gif");
    }
    return congratulations;
  }

  public final Image getSix() {
    if (six == null) {
      six = TextUtils.loadImage(AppContext.getInstance().pathSeparator + "six.png");
    }
    return six;
  }

  public final Image getFour() {
    if (four == null) {
      four = TextUtils.loadImage(AppContext.getInstance().pathSeparator + "four.png");
    }
    return four;
  }

  public final Image getOut() {
    if (out == null) {
      out = TextUtils.loadImage(AppContext.getInstance().pathSeparator + "out.png");
    }
    return out;
  }

  public final Image getAttentionIcon() {
    if (attention == null) {
      attention = TextUtils.loadImage(AppContext.getInstance().pathSeparator + "attention.png");
    }
    return attention;
  }

  /**
   * Sized to the notifier's box width, so that value must be set before the first call.
   */
  public final Image getPanelImage() {
    if (popupCorners == null) {
      Image leftImage = TextUtils.loadImage(AppContext.getInstance().pathSeparator + "popUP_lft_cor.gif");
      Image rightImage = TextUtils.loadImage(AppContext.getInstance().pathSeparator + "popUP_rte_cor.gif");
      Image source = Image.createImage(leftImage, leftImage.getWidth() - 1, 0, 1, leftImage.getHeight(), 0);
      popupCorners = Image.createImage(AppContext.getInstance().getNotifier().boxWidth, leftImage.getHeight());
      Graphics g = popupCorners.getGraphics();
      g.drawImage(leftImage, 0, 0, 0);
      for (int x = leftImage.getWidth(); x < popupCorners.getWidth() - rightImage.getWidth(); x++) {
        g.drawImage(source, x, 0, 0);
      }
      g.drawImage(rightImage, popupCorners.getWidth() - rightImage.getWidth(), 0, 0);
    }
    return popupCorners;
  }

  public final Image getPoweredBy() {
    if (poweredBy == null) {
      poweredBy = TextUtils.loadImage(AppContext.getInstance().pathSeparator + "poweredby.png");
    }
    return poweredBy;
  }

  public final Image getBallIcon() {
    if (ballIcon == null) {
      ballIcon = TextUtils.loadImage(AppContext.getInstance().pathSeparator + "ball_icon.png");
    }
    return ballIcon;
  }

  public final Image getBatIcon() {
    if (batIcon == null) {
      batIcon = TextUtils.loadImage(AppContext.getInstance().pathSeparator + "bat_icon.png");
    }
    return batIcon;
  }

  public final Image getFlagsImage() {
    if (flags == null) {
      flags = TextUtils.loadImage(AppContext.getInstance().pathSeparator + "Flags.png");
    }
    return flags;
  }

  public final Image getSelectedRowImage() {
    if (fullscoreSel == null) {
      Image image = TextUtils.loadImage(AppContext.getInstance().pathSeparator + "fullscore_card_sel.gif");
      Image source = Image.createImage(image, image.getWidth() - 1, 0, 1, image.getHeight(), 0);
      fullscoreSel = Image.createImage(MainCanvas.getInstance().getWidth(), image.getHeight());
      Graphics g = fullscoreSel.getGraphics();
      g.drawImage(image, 0, 0, 0);
      for (int x = image.getWidth(); x < fullscoreSel.getWidth(); x++) {
        g.drawImage(source, x, 0, 0);
      }
    }
    return fullscoreSel;
  }

  public final Image checkIcon() {
    if (checkBox == null) {
      checkBox = TextUtils.loadImage(AppContext.getInstance().pathSeparator + "checkBox.png");
    }
    return checkBox;
  }

  /**
   * Not cached: each call reads the file named by the index again, e.g. index 2 gives
   * "background2.gif", and replaces the field.
   */
  public final Image getBackground(int index) {
    background = TextUtils.loadImage(AppContext.getInstance().pathSeparator + "background" + index + ".gif");
    return background;
  }

  public final Image getCcHeader() {
    if (ccHeader == null) {
      Image image = TextUtils.loadImage(AppContext.getInstance().pathSeparator + "cc_header.gif");
      ccHeader = Image.createImage(MainCanvas.getInstance().getWidth(), image.getHeight());
      // The header is stretched only when the canvas is wider than the loaded image.
      if (ccHeader.getWidth() > image.getWidth()) {
        Image source = Image.createImage(image, image.getWidth() - 1, 0, 1, image.getHeight(), 0);
        Graphics g = ccHeader.getGraphics();
        g.drawImage(image, 0, 0, 0);
        for (int x = image.getWidth(); x < ccHeader.getWidth(); x++) {
          g.drawImage(source, x, 0, 0);
        }
      } else {
        // Otherwise the loaded image is used as-is and the blank buffer made above is dropped.
        ccHeader = image;
      }
    }
    return ccHeader;
  }

  /**
   * Stretched like the other bars; kept by clear(), so it is built once.
   */
  public final Image getBottomBarRepeat() {
    if (bottomBarRepeat == null) {
      Image image = TextUtils.loadImage(AppContext.getInstance().pathSeparator + "bottom_bar_repeat.gif");
      Image source = Image.createImage(image, image.getWidth() - 1, 0, 1, image.getHeight(), 0);
      bottomBarRepeat = Image.createImage(MainCanvas.getInstance().getWidth(), image.getHeight());
      Graphics g = bottomBarRepeat.getGraphics();
      g.drawImage(image, 0, 0, 0);
      for (int x = image.getWidth(); x < bottomBarRepeat.getWidth(); x++) {
        g.drawImage(source, x, 0, 0);
      }
      System.gc();
    }
    return bottomBarRepeat;
  }

  public final Image getButtonOverRepeat() {
    if (buttonOverRepeat == null) {
      // getButtonOver() is called as the first argument, and Java evaluates arguments left to
      // right, so the buttonOver field is loaded before buttonOver.getWidth() is read.
      Image source = Image.createImage(getButtonOver(), buttonOver.getWidth() - 1, 0, 1, buttonOver.getHeight(), 0);
      // The strip plus the button make 60 px: a 12-px button gives a 48-px strip. The button must
      // be narrower than 60 px, since Image.createImage rejects a width of zero or less.
      buttonOverRepeat = Image.createImage(60 - getButtonOver().getWidth(), source.getHeight());
      Graphics g = buttonOverRepeat.getGraphics();
      for (int x = 0; x < buttonOverRepeat.getWidth(); x++) {
        g.drawImage(source, x, 0, 0);
      }
      System.gc();
    }
    return buttonOverRepeat;
  }

  public final Image getButtonOver() {
    if (buttonOver == null) {
      buttonOver = TextUtils.loadImage(AppContext.getInstance().pathSeparator + "button_over.gif");
    }
    return buttonOver;
  }

  /**
   * Same 60-px rule as getButtonOverRepeat, built from the pressed button's last column.
   */
  public final Image getButtonPressRepeat() {
    if (buttonPressRepeat == null) {
      Image source = Image.createImage(getButtonPress(), buttonPress.getWidth() - 1, 0, 1, buttonPress.getHeight(), 0);
      buttonPressRepeat = Image.createImage(60 - getButtonPress().getWidth(), source.getHeight());
      Graphics g = buttonPressRepeat.getGraphics();
      for (int x = 0; x < buttonPressRepeat.getWidth(); x++) {
        g.drawImage(source, x, 0, 0);
      }
      System.gc();
    }
    return buttonPressRepeat;
  }

  public final Image getButtonPress() {
    if (buttonPress == null) {
      buttonPress = TextUtils.loadImage(AppContext.getInstance().pathSeparator + "button_press.gif");
    }
    return buttonPress;
  }

  public final Image getTxtFieldLeft() {
    if (txtFieldLeft == null) {
      txtFieldLeft = TextUtils.loadImage(AppContext.getInstance().pathSeparator + "txtfield_left.png");
    }
    return txtFieldLeft;
  }

  /**
   * width is used only on the first call; later calls return the cached strip whatever width they
   * pass, and clear() does not reset it.
   */
  public final Image getTxtFieldRepeat(int width) {
    if (txtFieldRepeat == null) {
      Image source = Image.createImage(getTxtFieldLeft(), getTxtFieldLeft().getWidth() - 1, 0, 1, getTxtFieldLeft().getHeight(), 0);
      txtFieldRepeat = Image.createImage(width, source.getHeight());
      Graphics g = txtFieldRepeat.getGraphics();
      for (int x = 0; x < width; x++) {
        g.drawImage(source, x, 0, 0);
      }
    }
    return txtFieldRepeat;
  }

  /**
   * Keeps ccHeader, bottomBarRepeat, buttonPress, txtFieldLeft, txtFieldRepeat, arrow, share and
   * headerLogos. Every other cached image is dropped and is rebuilt on its getter's next call.
   */
  public final void clear() {
    background = null;
    checkBox = null;
    fullscoreSel = null;
    flags = null;
    batIcon = null;
    ballIcon = null;
    poweredBy = null;
    wBall = null;
    popupCorners = null;
    attention = null;
    out = null;
    four = null;
    six = null;
    congratulations = null;
    buttonOver = null;
    buttonOverRepeat = null;
    buttonPressRepeat = null;
    liveSmallBg = null;
    liveBigBg = null;
    fullscoreNor = null;
    icons = null;
    mainMenuNor = null;
    mainMenuSel = null;
    scrollButton = null;
    scrollTrack = null;
    liveSmallHalf = null;
    fullscoreHalf = null;
    helpShareIcon = null;
    System.gc();
    Runtime.getRuntime().gc();
  }
}
