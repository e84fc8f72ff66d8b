/*
 * Shows a full-screen advert below the header: a scrolling title, a picture, a box of wrapped text
 * that scrolls upward, and an animated loader icon at the top right. show() takes the ad from
 * AdManager when user settings slot 0 is set, or falls back to built-in text. It then shows this
 * screen and starts a timer whose task updates the title offset, the text offset and the icon
 * frame and asks the screen to refresh; renderFrame() draws from those same fields. stopTimer()
 * and release() end the animation, handleCommand() maps soft keys to going back, following the ad
 * or asking to send an SMS, and sendSms() does the sending on its own thread.
 */
package unnamed;

import com.rennevan.autumn.main.MainMidlet;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class AdScreen extends Widget {

  private DataListener host = null;
  private Image loaderIcon = null;
  private Image adImage = null;
  private int frameIndex = 0;
  public boolean visible = false;
  private Timer timer = null;
  private TimerTask timerTask = null;
  /**
   * Screen width minus 25, e.g. 240 gives 215. The title clip ends just before this x and the
   * 21-px loader frame is drawn starting at it.
   */
  private int textWidth = 0;
  private int iconY = 0;
  /**
   * Timer ticks since show(); its value mod 3 picks the loader frame, so frames run 0, 1, 2, 0 and
   * so on.
   */
  public int tick = 0;
  private int cursorY = 0;
  private String[] wrappedLines = null;
  private boolean scrollable = false;
  /**
   * Number of lines the scroll resets to below the text top; it is capped at the line count, so it
   * is 1 for a single-line text.
   */
  private int visibleLines = 2;
  /**
   * Vertical step between wrapped lines: the score font height plus 5 px of spacing.
   */
  private int lineHeight = AppContext.getInstance().getScoreFont().height + 5;
  /**
   * Offset added to the text's top y; the timer lowers it by 1 per tick, which moves the lines up.
   */
  private int scrollPos = 0;
  private int lineY = 0;
  /**
   * Screen that was current when show() ran; cancel and ok both return to it.
   */
  private Widget previousScreen = null;
  private SavedItem adData = null;
  private String title = "CrickZenga";
  /**
   * Height in px of the white, clipped box that the ad text scrolls inside.
   */
  private int textAreaHeight = 41;
  /**
   * Left x of the title text; stays 5 unless the title is too wide and the marquee moves it.
   */
  private int titleX = 5;
  private int titleWidth = 0;

  public AdScreen() {
    loaderIcon = TextUtils.loadImage(AppContext.getInstance().pathSeparator + "loader_connnector.png");
    adImage = TextUtils.loadImage(AppContext.getInstance().pathSeparator + "ad_1.gif");
    textWidth = AppContext.getInstance().screen.getWidth() - 25;
  }

  public final void show(DataListener host) {
    scrollPos = 0;
    this.host = host;
    if ((AppContext.getInstance().userSettings.getSlot(0) != null) && (!AppContext.getInstance().userSettings.getSlot(0).equals(""))) {
      adData = AdManager.getInstance().getDisplayAd();
    }
    if (adData != null) {
      // The ad's bytes are decoded into the picture, replacing the default image loaded by the
      // constructor.
      adImage = Image.createImage(adData.data, 0, adData.data.length);
      wrappedLines = null;
      // Wrapped 10 px narrower than the content width to leave room for the 5-px left inset that
      // renderFrame draws with.
      wrappedLines = TextUtils.wrapText(adData.key, AppContext.getInstance().getScoreFont(), contentWidth() - 10);
      // Text with one line stays still; two or more lines scroll. With 3 lines visibleLines stays
      // 2 and scrollable is true, with 1 line visibleLines drops to 1 and scrollable is false.
      visibleLines = 2;
      if (visibleLines > wrappedLines.length) {
        visibleLines = wrappedLines.length;
        scrollable = false;
      } else {
        scrollable = true;
      }
      title = adData.label;
    } else {
      wrappedLines = null;
      wrappedLines = TextUtils.wrapText("CrickZenga is a free mobile application for java enabled mobile phones. It not only provides live ball by ball coverage of all international cricket matches but also provides on demand statistics with a rich user experience.",
          AppContext.getInstance().getScoreFont(),
          contentWidth() - 10);
      visibleLines = 2;
      if (visibleLines > wrappedLines.length) {
        visibleLines = wrappedLines.length;
        scrollable = false;
      } else {
        scrollable = true;
      }
    }
    // Measured once here, as the marquee test in the timer compares this width with textWidth.
    titleWidth = AppContext.getInstance().getTeamFont().measureWidth(title);
    try {
      // Must be read before showScreen below, which replaces the current screen with this one.
      previousScreen = AppContext.getInstance().screen.currentScreen;
    } catch (Exception ignored) {
    }
    AppContext.getInstance().ticker.stop();
    AppContext.getInstance().screen.showScreen(this, 0, AppContext.getInstance().getImageStore().getCcHeader().getHeight());
    tick = 0;
    // Set before the timer starts, since a tick that finds visible false releases the screen
    // instead of refreshing it.
    visible = true;
    timer = new Timer();
    timerTask = new TimerTask() {
      public final void run() {
        setFrameIndex(AdScreen.this, tick++ % 3);
        // scroll a title that is wider than the title area
        if (getTitleWidth(AdScreen.this) > getTextWidth(AdScreen.this) - 10) {
          // Marquee: the title moves 1 px left per tick until its right end passes x 5, then
          // restarts at textWidth - 10. With textWidth 215 and titleWidth 300, it runs from 205
          // down to -295. titleX is used as the x coordinate.
          if (getTitleX(AdScreen.this) > 5 - getTitleWidth(AdScreen.this)) {
            setTitleX(AdScreen.this, getTitleX(AdScreen.this) - 1);
          } else {
            setTitleX(AdScreen.this, getTextWidth(AdScreen.this) - 10);
          }
        } else {
          setTitleX(AdScreen.this, 5);
        }
        if (isScrollable(AdScreen.this)) {
          // Scrolls until the last line's top reaches the text top, then jumps back down. With
          // lineHeight 17 and 4 lines it runs down to -51, then restarts at 17 * 2 = 34, so the
          // text re-enters from below.
          if (getScrollPos(AdScreen.this) > (-getLineHeight(AdScreen.this) * (getWrappedLines(AdScreen.this).length - 1))) {
            AdScreen.scrollBy(AdScreen.this, 1);
          } else {
            setScrollPos(AdScreen.this, getLineHeight(AdScreen.this) * getVisibleLines(AdScreen.this));
          }
        }
        if (visible) {
          AppContext.getInstance().screen.refresh();
        } else {
          // A tick after stopTimer() set visible false cleans up through release() instead of
          // repainting.
          release();
        }
      }
    };
    // First tick after 100 ms, then one every 35 ms.
    timer.schedule(timerTask, 100L, 35L);
  }

  /**
   * Clears visible first, so a tick already running releases the screen instead of refreshing it;
   * nulling timer makes a second call skip the cancel.
   */
  public final void stopTimer() {
    try {
      visible = false;
      if (timer != null) {
        timerTask.cancel();
        timer.cancel();
        timer = null;
      }
    } catch (Exception ignored) {
    }
    timerTask = null;
  }

  /**
   * The left soft key for following the ad is offered only when there is real ad data; cancel is
   * always offered.
   */
  public final void updateSoftKeys() {
    if (adData != null) {
      AppContext.getInstance().screen.setSoftKeys(AppContext.getInstance().gotoLabel, AppContext.getInstance().cancelLabel, true);
    } else {
      AppContext.getInstance().screen.setSoftKeys(null, AppContext.getInstance().cancelLabel, true);
    }
  }

  public final void paint(Graphics g) {
  }

  public final void handleKey(int keyCode) {
  }

  public final void handleCommand(CommandLabel command) {
    if (command == AppContext.getInstance().cancelLabel) {
      // Cancel also releases the host and asks the previous screen's data to be requested again.
      returnToPrevious();
    } else if (command == AppContext.getInstance().okLabel) {
      // Ok returns without releasing the host or re-requesting data.
      stopTimer();
      AppContext.getInstance().screen.altMode = false;
      AppContext.getInstance().screen.showScreen(previousScreen, 0, AppContext.getInstance().getImageStore().getCcHeader().getHeight());
      if (AppContext.registrationPending) {
        // Cleared before the form is shown so the register form appears only once.
        AppContext.registrationPending = false;
        AppContext.getInstance().display.setCurrent(AppContext.getInstance().getRegisterForm());
      }
    } else if (command == AppContext.getInstance().gotoLabel) {
      if (adData != null) {
        try {
          // Type 2 ads send an SMS, and only after the user confirms: this screen is stored in the
          // context so the confirmation can reach sendSms(). Other types hand adData.owner to the
          // platform request.
          if (adData.type == 2) {
            AppContext.getInstance().confirmPending = true;
            AppContext.getInstance().smsAdScreen = this;
            AppContext.getInstance().getNotifier().show(6, "Info", "Application wants to send an SMS. Do you want to continue?", true);
            AppContext.getInstance().screen.refresh();
          } else {
            MainMidlet.performPlatformRequest(adData.owner);
          }
        } catch (Exception ignored) {
          // Any failure in following the ad just repaints the current screen.
          AppContext.getInstance().midlet.repaintScreen();
        }
      }
    } else if (command == AppContext.getInstance().updateLabel) {
      AppContext.getInstance().screen.altMode = false;
      AppContext.getInstance().openPlatformLink();
    } else {
      AppContext.getInstance().screen.onCommand(command);
    }
  }

  /**
   * Lays out from the top: a title strip at y 2 to 21, the picture centred at y 23, then the text
   * box 5 px below the picture. With a 50-px picture the box starts at y 78 and the first line at
   * 80 plus scrollPos.
   */
  public final Image renderFrame(Graphics g) {
    g.setColor(0x00FFFFFF);
    g.fillRect(0, 0, contentWidth(), contentHeight());
    cursorY = 23;
    g.setColor(0x00FFFFFF);
    g.fillRect(3, 2, contentWidth() - 6, 19);
    // Clip ends just left of the loader icon at textWidth, so the moving title never draws over
    // it.
    g.setClip(5, 2, textWidth - 6, 21);
    AppContext.getInstance().getTeamFont().drawText(title, titleX, 3, g);
    g.setClip(0, 0, contentWidth(), contentHeight());

    g.drawImage(adImage, (contentWidth() - adImage.getWidth()) / 2, cursorY, 0);
    cursorY = cursorY + adImage.getHeight() + 5;
    g.setColor(0x00FFFFFF);
    g.fillRect(3, cursorY, contentWidth() - 6, textAreaHeight);
    cursorY += 2;
    // Clipped to the text box so lines scrolled above or below it are hidden.
    g.setClip(3, cursorY, contentWidth() - 6, textAreaHeight);
    lineY = cursorY + scrollPos;
    for (int i = 0; i < wrappedLines.length; i++) {
      AppContext.getInstance().getScoreFont().drawText(wrappedLines[i], 5, lineY, g);
      lineY += lineHeight;
    }
    g.setClip(0, 0, contentWidth(), contentHeight());
    iconY = 3;
    // loader icon is a strip of 21px wide frames
    g.setClip(textWidth, iconY, 21, loaderIcon.getHeight());
    // Only a 21-px window is visible, so shifting the strip left by frameIndex * 21 shows that
    // frame; frame 2 is drawn at textWidth - 42.
    g.drawImage(loaderIcon, textWidth - (frameIndex * 21), iconY, 0);
    g.setClip(0, 0, AppContext.getInstance().screen.getWidth(), AppContext.getInstance().screen.getHeight());
    // Returns the screen's shared offscreen image rather than an image of its own.
    return AppContext.getInstance().screen.offscreenImage;
  }

  /**
   * Only acts when a previous screen was recorded; any exception is swallowed, leaving the current
   * screen in place.
   */
  private void returnToPrevious() {
    try {
      stopTimer();
      if (previousScreen != null) {
        previousScreen.needsRepaint = true;
        host.release();
        // A live scorecard or live matches screen gets its request sent again, with a 3000L
        // argument, before it is shown.
        if (previousScreen instanceof LiveCardScreen) {
          RequestSender.requestLiveScorecard(AppContext.getInstance().getLiveCardScreen(), LiveScreen.selectedMatchId, 3000L);
        } else if (previousScreen instanceof LiveScreen) {
          RequestSender.requestLiveMatches(AppContext.getInstance().getLiveScreen(), 3000L);
        }
        AppContext.getInstance().screen.altMode = false;
        AppContext.getInstance().screen.showScreen(previousScreen, 0, AppContext.getInstance().getImageStore().getCcHeader().getHeight());
      }
    } catch (Exception e) {
    }
  }

  public final void sendSms() {
    // Both values are copied into locals before the thread starts, so release() clearing adData
    // later doesn't affect the send.
    final String address = adData.owner;
    final String text = adData.extra;
    // Runs on its own thread so the command handler does not wait for the connection and send.
    new Thread() {
      public final void run() {
        MessageConnection messageConnection = null;
        try {
          // adData.owner serves both as the connection string and as the message address.
          messageConnection = (MessageConnection) Connector.open(address);
          TextMessage textMessage = (TextMessage) messageConnection.newMessage(MessageConnection.TEXT_MESSAGE);
          textMessage.setAddress(address);
          textMessage.setPayloadText(text);
          messageConnection.send(textMessage);
        } catch (Throwable throwable) {
          throwable.printStackTrace();
        }
        // The connection is closed whether or not the send succeeded, once it was opened.
        if (messageConnection != null) {
          try {
            messageConnection.close();
          } catch (Exception ignored) {
          }
        }
      }
    }.start();
  }

  /**
   * Stops the timer, then drops the host, the ad data and the context's SMS ad screen. The screen's
   * own images, title, lines and previous screen are kept, so show() can run again.
   */
  public final void release() {
    // Stops the timer first so no further tick uses the fields cleared below.
    stopTimer();
    host = null;
    timer = null;
    timerTask = null;
    adData = null;
    AppContext.getInstance().smsAdScreen = null;
    Runtime.getRuntime().gc();
    System.gc();
  }

  /**
   * Static accessors through which the timer task reads and updates this screen's private
   * animation state.
   */
  public static int setFrameIndex(AdScreen adScreen, int i) {
    return adScreen.frameIndex = i;
  }

  public static int getTitleWidth(AdScreen adScreen) {
    return adScreen.titleWidth;
  }

  public static int getTextWidth(AdScreen adScreen) {
    return adScreen.textWidth;
  }

  public static int getTitleX(AdScreen adScreen) {
    return adScreen.titleX;
  }

  public static int setTitleX(AdScreen adScreen, int i) {
    return adScreen.titleX = i;
  }

  public static boolean isScrollable(AdScreen adScreen) {
    return adScreen.scrollable;
  }

  public static int getScrollPos(AdScreen adScreen) {
    return adScreen.scrollPos;
  }

  public static int getLineHeight(AdScreen adScreen) {
    return adScreen.lineHeight;
  }

  public static String[] getWrappedLines(AdScreen adScreen) {
    return adScreen.wrappedLines;
  }

  public static int scrollBy(AdScreen adScreen, int i) {
    return adScreen.scrollPos -= i;
  }

  public static int setScrollPos(AdScreen adScreen, int i) {
    return adScreen.scrollPos = i;
  }

  public static int getVisibleLines(AdScreen adScreen) {
    return adScreen.visibleLines;
  }
}
