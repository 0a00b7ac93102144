/*
 * Subclasses draw in drawScreen, which each paint call runs with a new PaintContext around the
 * Graphics; requestRepaint only queues a repaint.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * A Canvas that paints through a PaintContext.
 */
public abstract class BaseCanvas extends Canvas {

    protected void paint(Graphics g) {
        // Any exception thrown while drawing is swallowed here, so it ends that frame's painting
        // without leaving paint.
        try {
            drawScreen(new PaintContext(g));
        } catch (Exception e) {
        }
    }

    public abstract void drawScreen(PaintContext pc);

    public void requestRepaint() {
        repaint();
    }
}
