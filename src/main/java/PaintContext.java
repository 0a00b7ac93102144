/*
 * Paints through one Graphics, shifting most coordinates by an adjustable origin, and adds helpers
 * for text aligned in a box, a two-colour split fill and a layered bevel frame. save and restore
 * keep colour, stroke and font in a single slot, and saveClip and restoreClip keep a single clip
 * rectangle. Neither pair nests: a second save before restore overwrites the first. The text and
 * split-fill helpers use these slots themselves.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Wraps Graphics with a translation origin. Most helpers add originX and originY. fillSplitRect,
 * and drawText with isClip false, use raw coordinates.
 */
public final class PaintContext {

    public Graphics graphics;
    private int savedColor;
    private int savedStroke;
    private int clipX;
    private int clipY;
    private int clipWidth;
    private int clipHeight;
    private Font font;
    public int originY;
    public int originX;

    public PaintContext(Graphics graphics) {
        savedColor = 0;
        savedStroke = 0;
        clipX = 0;
        clipY = 0;
        clipWidth = 0;
        clipHeight = 0;
        // restore falls back to this default font if it runs before any save; save later
        // overwrites it with the Graphics font.
        font = Font.getDefaultFont();

        originY = 0;
        originX = 0;

        this.graphics = graphics;

    }

    public final void save() {
        savedColor = graphics.getColor();
        savedStroke = graphics.getStrokeStyle();
        font = graphics.getFont();
    }

    public final void restore() {
        graphics.setColor(savedColor);
        graphics.setStrokeStyle(savedStroke);
        graphics.setFont(font);
    }

    public final void saveClip() {
        clipX = graphics.getClipX();
        clipY = graphics.getClipY();
        clipWidth = graphics.getClipWidth();
        clipHeight = graphics.getClipHeight();
    }

    public final void restoreClip() {
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public final void setOrigin(int x, int y) {
        originX = x;
        originY = y;
    }

    public final void setColor(int color) {
        graphics.setColor(color);
    }

    public final void setStrokeStyle(int strokeStyle) {
        graphics.setStrokeStyle(strokeStyle);
    }

    public final void setFont(Font font) {
        graphics.setFont(font);
    }

    /**
     * Graphics.setClip replaces the clip rather than intersecting it, so this can widen drawing
     * beyond an enclosing clip.
     */
    public final void setClipRect(int x, int y, int width, int height) {
        graphics.setClip(originX + x, originY + y, width, height);
    }

    public final void drawLine(int x1, int y1, int x2, int y2) {
        graphics.drawLine(originX + x1, originY + y1, originX + x2, originY + y2);
    }

    public final void fillRect(int x, int y, int width, int height) {
        graphics.fillRect(originX + x, originY + y, width, height);
    }

    public final void drawRect(int x, int y, int width, int height) {
        graphics.drawRect(originX + x, originY + y, width, height);
    }

    public final void drawText(String text, int x, int y, int anchor) {
        // Always draws with TOP|LEFT, whatever anchor is passed.
        graphics.drawString(text, originX + x, originY + y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Calls the full form with vertical fixed at 2 and isClip true, so the text is centred
     * vertically whatever vertical holds.
     */
    public final void drawText(String text, int startX, int startY, int width, int height, int horizontal, int vertical) {
        drawText(text, startX, startY, width, height, horizontal, 2, true);
    }

    public final void drawText(String text, int startX, int startY, int width, int height, int horizontal, int vertical, boolean isClip) {
        drawText(text, startX, startY, width, height, horizontal, vertical, isClip, 0);
    }

    /**
     * For horizontal, 2 centres, 3 right-aligns and any other value left-aligns; for vertical, 2
     * centres, 3 bottom-aligns and others top-align. Style 0 limits drawing to the box and
     * restores the previous clip afterwards, while any other style leaves the caller's clip in
     * force. isClip true treats the box as origin-relative, and false treats it as raw device
     * coordinates.
     */
    public final void drawText(String text, int startX, int startY, int width, int height, int horizontal, int vertical, boolean isClip, int style) {
        Font font = graphics.getFont();

        if (style == 0) {
            saveClip();

            if (isClip) {
                setClipRect(startX, startY, width, height);
            } else {
                graphics.setClip(startX, startY, width, height);
            }
        }

        int stringWidth = font.stringWidth(text);
        int fontHeight = font.getHeight();
        // Text as wide as the box or wider is left-aligned so its start stays visible.
        if (stringWidth >= width) {
        	horizontal = 1;
        }
        if (fontHeight >= height) {
        	vertical = 3;
        }

        int x = startX;
        int y = startY;
        int xOffset = 0;

        if (horizontal == 2) {
            xOffset = (width - stringWidth) >> 1;
        }
        if (horizontal == 3) {
            xOffset = width - stringWidth;
        }
        x += (xOffset > 0) ? xOffset : 0;

        int yOffset = 0;

        // height now holds the spare vertical space. Example: a box 20 high with a 14-pixel font
        // leaves 6, so centring gives yOffset 3; a box 15 high leaves 1, whose half is 0, so
        // yOffset becomes 1.
        height -= fontHeight;
        if (height >= 0) {
            if (vertical == 2) {
                yOffset = (yOffset = (height) >> 1) == 0 ? 1 : yOffset;
            }
            if (vertical == 3) {
                yOffset = height;
            }
        } else {
            // When the font is taller than the box, the overflow is halved and the text moves up
            // by that amount, always at least one pixel. Example: a box 10 high with a 14-pixel
            // font gives height -4 and yOffset -2.
            yOffset = -(((-height) >> 1) == 0 ? 1 : ((-height) >> 1));
        }
        y += yOffset;

        // x and y already include the box position; only the isClip path adds the origin on top of
        // it.
        if (isClip) {
            drawText(text, x, y, Graphics.TOP | Graphics.LEFT);
        } else {
            graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
        }

        if (style == 0) {
            restoreClip();
        }
    }

    public final void drawImage(Image image, int x, int y, int anchor) {
        graphics.drawImage(image, originX + x, originY + y, anchor);
    }

    /**
     * Uses raw coordinates. Direction 0 stacks the two colours and 1 puts them side by side, while
     * any other value draws nothing. With an odd size the second colour gets the extra pixel, so
     * height 7 splits into 3 and 4. It calls save and restore, which replaces any colour, stroke
     * and font a caller saved earlier.
     */
    public final void fillSplitRect(int topColor, int bottomColor, int x, int y, int width, int height, int direction, boolean single) {
        save();

        if (direction == 0) {
            int firstPart = height >> 1;
            int secondPart = height - firstPart;
            setColor(topColor);
            graphics.fillRect(x, y, width, firstPart);
            setColor(bottomColor);
            graphics.fillRect(x, y + firstPart, width, secondPart);
        } else if (direction == 1) {
            int firstPart = width >> 1;
            int secondPart = width - firstPart;
            setColor(topColor);
            graphics.fillRect(x, y, firstPart, height);
            setColor(bottomColor);
            graphics.fillRect(x + firstPart, y, secondPart, height);
        }

        restore();
    }

    /**
     * Draws one ring per highlight colour, with ring i inset by i pixels: highlight on the top and
     * left edges, shadow on the bottom and right. shadowColors needs at least as many entries as
     * highLightColors. The colour current on entry is restored at the end.
     */
    public final void drawGradientFrame(int x, int y, int width, int height, int highLightColors[], int shadowColors[], boolean isFlat) {
        int size = highLightColors.length;
        int color = graphics.getColor();
        int endX = x + width - 1;
        int endY = y + height - 1;

        for (int i = 0; i < size; i++) {
            int foreColor = highLightColors[i];
            setColor(foreColor);
            drawLine(x + i, y + i, endX - i, y + i);
            drawLine(x + i, y + i, x + i, endY - i);

            foreColor = shadowColors[i];
            setColor(foreColor);
            drawLine(x + i + 1, endY - i, endX - i, endY - i);
            drawLine(endX - i, y + i + 1, endX - i, endY - i);

            // corner pixels get the average of highlight and shadow
            int topColor = highLightColors[i];
            int bottomColor = shadowColors[i];
            int topRed = (topColor >> 16) & 0xff;
            int topGreen = (topColor >> 8) & 0xff;
            int topBlue = topColor & 0xff;
            int bottomRed = (bottomColor >> 16) & 0xff;
            int bottomGreen = (bottomColor >> 8) & 0xff;
            int bottomBlue = bottomColor & 0xff;
            int base = 10;
            int split = base >> 1;

            // split over base is one half, so each channel is the midpoint of the two colours.
            // Example: highlight red 200 and shadow red 100 give 100 + 100*5/10 = 150.
            int red = bottomRed + ((topRed - bottomRed) * split / base);
            int green = bottomGreen + ((topGreen - bottomGreen) * split / base);
            int blue = bottomBlue + ((topBlue - bottomBlue) * split / base);

            setColor((red << 16) | (green << 8) | blue);
            // The top-right and bottom-left pixels of the ring get the blended colour, overwriting
            // the highlight the edges drew there.
            drawLine(endX - i, y + i, endX - i, y + i);
            drawLine(x + i, endY - i, x + i, endY - i);
        }
        setColor(color);
    }
}
