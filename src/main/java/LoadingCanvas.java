/*
 * Shows a one-line startup status on a white screen while the application initialises, then hands
 * the display to the browser. The constructor makes the canvas current and starts a thread whose
 * run loop repaints every 200 ms. Other code reports progress through setState, which waits until
 * the new text is painted. drawScreen turns the state code, the cancel flag or the first-run flag
 * into that text. When state reaches 99 the loop shows WebClient.browser and ends, and after a
 * Cancel press each later tick clears the busy state of the current tab's loader.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class LoadingCanvas extends BaseCanvas implements Runnable, CommandListener {
    private WebClient app;
    private Display display;
    private int width;
    private int height;
    /**
     * Stage code set through setState. drawScreen has text for 1, 2, 3, 20 to 23, 50, 51 and 99,
     * and any other value shows only the prefix; 99 also ends the run loop.
     */
    private int state;
    private int retryCount;
    private int retryDelay;
    private Font font;
    private Command cancelCommand;
    /**
     * Set to -1 by the Cancel command. Nothing in this class resets it, so once it is set the
     * cancel text and the per-tick busy clearing stay in effect.
     */
    private byte cancelFlag;
    boolean firstRun;
    boolean firstRunPainted;

    public LoadingCanvas(WebClient webclient) {
        app = null;
        display = null;
        width = 0;
        height = 0;
        state = 0;
        retryCount = 0;
        // Tick threshold for the backoff in run; setState puts it back to 32.
        retryDelay = 32;
        font = null;
        cancelCommand = new Command(WebClient.buttonLabels[1], Command.CANCEL, 0);
        cancelFlag = 0;
        firstRun = false;
        firstRunPainted = true;
        app = webclient;
        display = webclient.display;
        setFullScreenMode(false);
        // The canvas becomes current before its size is read, and drawScreen reads getWidth and
        // getHeight again on every paint anyway.
        display.setCurrent(this);
        width = getWidth();
        height = getHeight();
        font = ArrayUtil.getSystemFont();
        addCommand(cancelCommand);
        setCommandListener(this);
        // The first repaint is requested before the worker thread starts.
        requestRepaint();
        (new Thread(this)).start();

    }

    protected final void sizeChanged(int w, int h) {
        width = w;
        height = h;
    }

    /**
     * Only this canvas's own Cancel command has an effect. It only sets the flag; the run loop
     * does the actual work on its next tick.
     */
    public final void commandAction(Command cmd, Displayable disp) {
        if (cancelCommand == cmd) {
            cancelFlag = -1;
        }
    }

    public final void drawScreen(PaintContext paint) {
        width = getWidth();
        height = getHeight();

        // The first paint in first-run mode records that the first-run screen has been drawn.
        if (firstRun && !firstRunPainted) {
            firstRunPainted = true;
        }

        paint.setFont(font);

        paint.setColor(0xffffff);
        // Filled through paint.graphics directly, so the PaintContext origin does not shift the
        // background or the text.
        paint.graphics.fillRect(0, 0, width, height);

        paint.setColor(0x000000);
        String hint = null;
        if (firstRun) {
            hint = WebClient.startupMessages[10];
        } else {
            String info = null;
            // A pending cancel takes priority over the state text, and the first-run text takes
            // priority over both.
            if (cancelFlag == -1) {
                info = WebClient.startupMessages[7];
            } else {
                info = WebClient.startupMessages[0];
                switch (state) {
                    case 1:
                        info += WebClient.startupMessages[1];
                        break;
                    case 2:
                        info += WebClient.startupMessages[2];
                        break;
                    case 3:
                        info += WebClient.startupMessages[3];
                        break;
                    case 50:
                        info += WebClient.startupMessages[4];
                        break;
                    case 51:
                        info += WebClient.startupMessages[5];
                        break;
                    case 99:
                        info += WebClient.startupMessages[6];
                        break;
                    case 20:
                    case 21:
                    case 22:
                    case 23:
                        // network test steps are shown as [1]..[4]
                        info += (new StringBuffer()).append(WebClient.startupMessages[8]).append("[").append((state - 19)).append("]").toString();
                        break;
                }
            }
            hint = info;
        }
        // When the text is wider than the screen, x becomes negative and the text runs past both
        // edges equally.
        int textWidth = font.stringWidth(hint);
        // The text is centred horizontally. The anchor is TOP|LEFT, so y is the top edge and the
        // text sits just below the middle of the screen.
        int x = (width - textWidth) / 2;
        paint.graphics.drawString(hint, x, height / 2, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Synchronized and called from the startup thread while run loops on its own thread. It resets
     * the backoff counters, then calls serviceRepaints, which waits for the pending paint to
     * finish, so the new status is on screen before the caller starts its next long step.
     */
    public final synchronized void setState(int state) {
        this.state = state;
        retryCount = 0;
        retryDelay = 32;
        requestRepaint();
        serviceRepaints();
    }

    public final void run() {
        int ticks = 0;
        try {
            do {
                long timeToSleep = 200L;
                Thread.sleep(200L);
                // Backoff: ticks must exceed retryDelay, so the first bump comes on tick 34 (about 6.8
                // s). The delay doubles to 64, 128 and so on, at most 5 times.
                if (retryCount < 5 && ticks++ > retryDelay) {
                    retryCount++;
                    retryDelay <<= 1;
                    ticks = 0;
                }
                // State 99 is checked once per 200 ms tick. When it is seen, the thread waits one
                // more tick, shows WebClient.browser and exits, so this loop requests no further
                // repaints of the canvas.
                if (state == 99) {
                    Thread.sleep(timeToSleep);
                    display.setCurrent(WebClient.browser);
                    break;
                }
                requestRepaint();
                serviceRepaints();

                try {
                    // While cancelled, every tick, not just the first, calls clearBusy(true) on
                    // the current tab's loader. Any exception from that lookup is swallowed so the
                    // loop keeps running.
                    if (cancelFlag == -1) {
                        if (WebClient.browser != null) {
                            PageView tab = WebClient.browser.getTabAt();
                            if (tab != null) {
                                Callback loader = tab.loader;
                                if (loader != null) {
                                    loader.clearBusy(true);
                                }
                            }
                        }
                    }
                } catch (Exception exception1) {
                }
            } while (true);
        } catch (Exception exception) {
            // An exception from the loop, such as an interrupted sleep, ends it, and the browser
            // is shown at once if it already exists.
            try {
                if (WebClient.browser != null) {
                    // Back to Browser
                    display.setCurrent(WebClient.browser);
                } else {
                    // If there is no browser yet, the thread waits ten seconds and then shows
                    // whatever WebClient.browser holds at that moment.
                    Thread.sleep(10000L);
                    display.setCurrent(WebClient.browser);
                }
            } catch (Exception exception2) {
            }
        }
    }
}
