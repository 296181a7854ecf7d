/*
 * Holds one drawable element, such as a shape, a text block or an image region. Its kind chooses
 * what paint draws and how the generic params, flags and extras slots are read, and kinds other
 * than the built-in negative constants are passed to GameMidlet.instance as sprites. Setters such
 * as setLine, setRegion, setFont and setWrappedText fill those slots and the element's size. paint
 * then draws at a position the caller gives, through GameScreen.canvasGraphics or GameMidlet's
 * text helpers. Position can also be tweened: animateTo builds tween arrays and update advances
 * them each frame.
 */
package lib;

import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Updateable element that is drawn onto the screen.
 */
public final class Painter {

    public static final int KIND_FILL_RECT = -1;
    public static final int KIND_FILL_ROUND_RECT = -2;
    public static final int KIND_FILL_OVAL = -3;
    public static final int KIND_FILL_THICK_LINE = -4;
    public static final int KIND_FILL_ARC = -5;
    public static final int KIND_TEXT_LABEL = -6;
    public static final int KIND_TEXT_LINES = -7;
    public static final int KIND_IMAGE_REGION = -8;
    public static final int KIND_FILL_TRIANGLE = -9;
    /**
     * Chooses the drawing routine and the meaning of the slot arrays; negative values are the
     * built-in KIND constants.
     */
    public int kind;
    public int x;
    public int y;
    public int width;
    public int height;
    public boolean visible = true;
    /**
     * Generic slots whose meaning depends on kind. extras[2] holds the font or image, extras[3]
     * the text and extras[4] the Vector of wrapped lines. flags[0] is both the fill switch for
     * shapes and the x direction for thick lines.
     */
    public int[] params;
    public boolean[] flags;
    public Object[] extras;
    /**
     * Tween arrays from GameMidlet.createTween plus the elapsed time; update compares animTime
     * with element 5, takes element 2 as the final position and sets animX to null when done.
     */
    public long[] animX;
    public long[] animY;
    public int animTime;

    public Painter(int kind) {
        this.kind = kind;
        // Built-in kinds always get slot arrays; any other kind gets them only if acceptSprite
        // returns true, otherwise they stay null.
        switch (this.kind) {
            case KIND_FILL_TRIANGLE:
            case KIND_IMAGE_REGION:
            case KIND_TEXT_LINES:
            case KIND_TEXT_LABEL:
            case KIND_FILL_THICK_LINE:
            case KIND_FILL_ARC:
            case KIND_FILL_OVAL:
            case KIND_FILL_ROUND_RECT:
            case KIND_FILL_RECT:
                extras = new Object[5];
                flags = new boolean[2];
                params = new int[7];
                break;
            default:
                if (GameMidlet.instance.acceptSprite(this)) {
                    extras = new Object[5];
                    flags = new boolean[2];
                    params = new int[7];
                }

        }

        switch (this.kind) {
            // Text blocks start with an empty line list, so getLineCount and paint work before any
            // text is set.
            case KIND_TEXT_LINES:
                extras[4] = new Vector();
                break;
        }
    }

    /**
     * Draws the element onto the screen.
     */
    public final void paint(int xPos, int yPos) {
        if (visible) {
            switch (kind) {
                case KIND_FILL_TRIANGLE:
                    paintTriangle(xPos, yPos);
                    break;
                case KIND_IMAGE_REGION:
                    drawImageRegion(xPos, yPos);
                    break;
                case KIND_TEXT_LINES:
                    paintTextLines(xPos, yPos);
                    break;
                case KIND_TEXT_LABEL:
                    drawString(xPos, yPos);
                    break;
                case KIND_FILL_ARC:
                    paintArc(xPos, yPos);
                    break;
                case KIND_FILL_THICK_LINE:
                    paintThickLine(xPos, yPos);
                    break;
                case KIND_FILL_OVAL:
                    paintOval(xPos, yPos);
                    break;
                case KIND_FILL_ROUND_RECT:
                    paintRoundRect(xPos, yPos);
                    break;
                case KIND_FILL_RECT:
                    paintRect(xPos, yPos);
                    break;
                default:
                    GameMidlet.instance.paintSprite(this, xPos, yPos);
            }
        }
    }

    /**
     * Draws a solid triangle.
     *
     * Params: color
     */
    private void paintTriangle(int xPos, int yPos) {
        // The three corners are params 1 to 6 as x, y pairs relative to the given position.
        GameScreen.canvasGraphics.setColor(params[0]);
        GameScreen.canvasGraphics.fillTriangle(
            xPos + params[1],
            yPos + params[2],
            xPos + params[3],
            yPos + params[4],
            xPos + params[5],
            yPos + params[6]
        );
    }

    /**
     * Draws part of an image.
     *
     * Params: xSrc, wSrc, ySrc, hSrc, transform
     * Extras: image
     */
    private void drawImageRegion(int xPos, int yPos) {
        // The region is stored as x, width, y, height, so it is reordered here into drawRegion's
        // x, y, width, height; anchor 0 is treated by MIDP as top-left.
        GameScreen.canvasGraphics.drawRegion(
            (Image) extras[2],
            params[0],
            params[2],
            params[1],
            params[3],
            params[4],
            xPos,
            yPos,
            0
        );
    }

    /**
     * Draws a list of text lines.
     *
     * Extras: font, text lines
     * Params: firstLine, align, color
     */
    private void paintTextLines(int xPos, int yPos) {
        // y advances only for lines at or after the first shown line params[0], so earlier lines
        // take no space.
        int y = yPos;
        int lineNumber = 0;
        int lines = ((Vector) extras[4]).size();
        for (int i = 0; i < lines; i++) {
            // Stops at the canvas bottom or when the next line would not fit in height. Example
            // with height 50 and font height 12: lines start at offsets 0, 12, 24 and 36, and 48
            // exceeds 38, so four lines show.
            if (y >= GameMidlet.getCanvasHeight()
                    || y > yPos + height - GameMidlet.getFontHeight(extras[2])) {
                break;

            }

            if (lineNumber >= params[0]) {
                // Lines more than one font height above the canvas top are not drawn but still
                // advance y.
                if (y >= -GameMidlet.getFontHeight(extras[2])) {
                    String s = (String) ((Vector) extras[4]).elementAt(i);
                    int x = xPos;
                    if (params[1] == 1) {
                        x += (width - GameMidlet.measureString(extras[2], s)) >> 1;
                    } else if (params[1] == 2) {
                        x += width - GameMidlet.measureString(extras[2], s);
                    }
                    GameMidlet.drawText(extras[2], params[2], s, x, y, 0);
                }
                y += GameMidlet.getFontHeight(extras[2]);
            }
            lineNumber++;
        }
    }

    /**
     * Params: color
     * Extras: font, text.
     */
    private void drawString(int xPos, int yPos) {
        GameMidlet.drawText(
            extras[2],
            params[0],
            (String) extras[3],
            xPos,
            yPos,
            0
        );
    }

    /**
     * Params: arc shape (1-8)
     */
    private void paintArc(int xPos, int yPos) {
        // w and h are the far corner; Math.min and Math.abs keep the box right even if width or
        // height is negative.
        int w = xPos + width;
        int h = yPos + height;

        // Shapes 1 to 4 are quarter arcs; their ellipse box is doubled and shifted so the drawn
        // quarter fills the element's rectangle. For example, shape 2 with x 10 and width 20 uses
        // a box that starts at -10 and is 40 wide, so its upper-right quarter spans 10 to 30.
        // Shapes 5 and 6 are the lower and upper halves of a box centred about on the top edge,
        // and 7 and 8 are the left and right halves of the element's own box. Any other value
        // draws nothing.
        switch (params[0]) {
            case 5:
                paintVerticalArc(
                    Math.min(xPos, w),
                    Math.min(yPos, h) - (height >> 1),
                    Math.abs(xPos - w),
                    height,
                    180,
                    180);

                break;
            case 6:
                paintVerticalArc(
                    Math.min(xPos, w),
                    Math.min(yPos, h) - (height >> 1),
                    Math.abs(xPos - w),
                    height,
                    0,
                    180);

                break;
            case 7:
                paintHorizontalArc(
                    Math.min(xPos, w),
                    Math.min(yPos, h),
                    width,
                    Math.abs(yPos - h),
                    90,
                    180);

                break;
            case 8:
                paintHorizontalArc(
                    Math.min(xPos, w),
                    Math.min(yPos, h),
                    width,
                    Math.abs(yPos - h),
                    270,
                    180);

                break;
            case 1:
                paintHorizontalArc(
                    Math.min(xPos, w),
                    Math.min(yPos, h),
                    Math.abs(xPos - w) << 1,
                    Math.abs(yPos - h) << 1,
                    90,
                    90);

                break;
            case 2:
                paintHorizontalArc(
                    Math.min(xPos, w) - (Math.abs(xPos - w) << 1 >> 1),
                    Math.min(yPos, h),
                    Math.abs(xPos - w) << 1,
                    Math.abs(yPos - h) << 1,
                    0,
                    90);

                break;
            case 3:
                paintHorizontalArc(
                    Math.min(xPos, w),
                    Math.min(yPos, h) - (Math.abs(yPos - h) << 1 >> 1),
                    Math.abs(xPos - w) << 1,
                    Math.abs(yPos - h) << 1,
                    180,
                    90);

                break;
            case 4:
                paintHorizontalArc(
                    Math.min(xPos, w) - (Math.abs(xPos - w) << 1 >> 1),
                    Math.min(yPos, h) - (Math.abs(yPos - h) << 1 >> 1),
                    Math.abs(xPos - w) << 1,
                    Math.abs(yPos - h) << 1,
                    270,
                    90);

                break;
        }
    }

    /**
     * Params: color, edge color, thickness.
     * Flags: x direction, y direction.
     */
    private void paintThickLine(int xPos, int yPos) {
        // The flags choose which corner each coordinate starts from, so the line follows the
        // direction setLine recorded.
        int startX;
        int endX;
        int startY;
        int endY;

        if (flags[0]) {
            startX = xPos;
            endX = xPos + width;
        } else {
            startX = xPos + width;
            endX = xPos;
        }

        if (flags[1]) {
            startY = yPos;
            endY = yPos + height;
        } else {
            startY = yPos + height;
            endY = yPos;
        }

        // off extra lines go on each side of the centre line, so thickness 5 gives off 2 and five
        // pixels in all, while thickness 1 or 2 adds none. Mostly vertical lines are widened
        // sideways and the others up and down, with edge lines in params[1] and the centre in
        // params[0].
        int off = (params[2] - 1) >> 1;
        if (Math.abs(startX - endX) < Math.abs(startY - endY)) {
            GameScreen.canvasGraphics.setColor(params[1]);
            for (int i = 0; i < off; i++) {
                GameScreen.canvasGraphics.drawLine(startX - i - 1, startY, endX - i - 1, endY);
            }
            GameScreen.canvasGraphics.setColor(params[0]);
            GameScreen.canvasGraphics.drawLine(startX, startY, endX, endY);
            GameScreen.canvasGraphics.setColor(params[1]);
            for (int i = 0; i < off; i++) {
                GameScreen.canvasGraphics.drawLine(startX + i + 1, startY, endX + i + 1, endY);
            }
        } else {
            GameScreen.canvasGraphics.setColor(params[1]);
            for (int i = 0; i < off; i++) {
                GameScreen.canvasGraphics.drawLine(startX, startY - i - 1, endX, endY - i - 1);
            }
            GameScreen.canvasGraphics.setColor(params[0]);
            GameScreen.canvasGraphics.drawLine(startX, startY, endX, endY);
            GameScreen.canvasGraphics.setColor(params[1]);
            for (int i = 0; i < off; i++) {
                GameScreen.canvasGraphics.drawLine(startX, startY + i + 1, endX, endY + i + 1);
            }
        }
    }

    /**
     * Params: color.
     * Flags: fill.
     */
    private void paintOval(int xPos, int yPos) {
        // An arc from 0 through 360 degrees covers the whole ellipse inside the element's box;
        // flags[0] chooses filled or outline.
        GameScreen.canvasGraphics.setColor(params[0]);
        if (flags[0]) {
            GameScreen.canvasGraphics.fillArc(xPos, yPos, width, height, 0, 360);
        } else {
            GameScreen.canvasGraphics.drawArc(xPos, yPos, width, height, 0, 360);
        }
    }

    /**
     * Params: color, radius.
     * Flags: fill.
     */
    private void paintRoundRect(int xPos, int yPos) {
        GameScreen.canvasGraphics.setColor(params[0]);
        if (flags[0]) {
            // params[1] serves as both the width and the height of the corner arcs.
            GameScreen.canvasGraphics.fillRoundRect(xPos, yPos, width, height, params[1], params[1]);
        } else {
            GameScreen.canvasGraphics.drawRoundRect(xPos, yPos, width, height, params[1], params[1]);
        }
    }

    /**
     * Params: color.
     * Flags: fill.
     */
    private void paintRect(int xPos, int yPos) {
        GameScreen.canvasGraphics.setColor(params[0]);
        if (flags[0]) {
            GameScreen.canvasGraphics.fillRect(xPos, yPos, width, height);
        } else {
            GameScreen.canvasGraphics.drawRect(xPos, yPos, width, height);
        }
    }

    /**
     * Params (1-3): color, edge color, thickness.
     */
    private void paintHorizontalArc(int xPos, int yPos, int ww, int hh, int start, int arc) {
        // Widens the arc by redrawing it at horizontal offsets from -off to off-1, where off is
        // (thickness-1)/2. The first copy in each loop uses params[2] and the rest use params[1],
        // so thickness 5 draws offsets -2 and 1 in params[2] and -1 and 0 in params[1].
        int off = (params[3] - 1) >> 1;

        GameScreen.canvasGraphics.setColor(params[2]);
        for (int i = off; i >= 0; i--) {
            GameScreen.canvasGraphics.drawArc(xPos - i, yPos, ww, hh, start, arc);
            GameScreen.canvasGraphics.setColor(params[1]);
        }
        GameScreen.canvasGraphics.drawArc(xPos, yPos, ww, hh, start, arc);
        GameScreen.canvasGraphics.setColor(params[2]);
        for (int i = 1; i < off; i++) {
            GameScreen.canvasGraphics.drawArc(xPos + i, yPos, ww, hh, start, arc);
            GameScreen.canvasGraphics.setColor(params[1]);
        }
    }

    /**
     * Params (1-3): color, edge color, thickness.
     */
    private void paintVerticalArc(int xPos, int yPos, int ww, int hh, int start, int arc) {
        // Works like paintHorizontalArc but moves the copies vertically.
        int off = (params[3] - 1) >> 1;
        GameScreen.canvasGraphics.setColor(params[2]);
        for (int i = off; i >= 0; i--) {
            GameScreen.canvasGraphics.drawArc(xPos, yPos - i, ww, hh, start, arc);
            GameScreen.canvasGraphics.setColor(params[1]);
        }

        GameScreen.canvasGraphics.drawArc(xPos, yPos, ww, hh, start, arc);
        GameScreen.canvasGraphics.setColor(params[2]);
        for (int i = 1; i < off; i++) {
            GameScreen.canvasGraphics.drawArc(xPos, yPos + i, ww, hh, start, arc);
            GameScreen.canvasGraphics.setColor(params[1]);
        }
    }

    /**
     * Sets position of the element.
     */
    public final void setLine(int xLeft, int yTop, int xRight, int yBottom) {
        // Turns the points into a box of non-negative size and keeps the direction in flags.
        // Example: setLine(30, 5, 10, 20) gives x 10, width 20, flags[0] false, y 5, height 15 and
        // flags[1] true, so paintThickLine draws from (30, 5) to (10, 20).
        if (xLeft < xRight) {
            flags[0] = true;
            x = xLeft;
            width = xRight - xLeft;
        } else {
            flags[0] = false;
            x = xRight;
            width = xLeft - xRight;
        }
        if (yTop < yBottom) {
            flags[1] = true;
            y = yTop;
            height = yBottom - yTop;
        } else {
            flags[1] = false;
            y = yBottom;
            height = yTop - yBottom;
        }
    }

    /**
     * Sets part of the image to be drawn.
     */
    public final void setRegion(int xPos, int yPos, int ww, int hh) {
        // The region size is also stored as the element's width and height.
        params[0] = xPos;
        params[2] = yPos;
        width = params[1] = ww;
        height = params[3] = hh;
    }

    /**
     * Sets the image to be drawn.
     */
    public final void setImage(Image image) {
        // A null image changes nothing; otherwise the whole image becomes the region.
        if (image != null) {
            setRegion(0, 0, image.getWidth(), image.getHeight());
            extras[2] = image;
        }
    }

    /**
     * Scrolls multiline text.
     */
    public final void scroll(int distance) {
        // Passes GameMidlet.clamp the bounds 0 and the line count minus the lines that fit in
        // height; for example, 10 lines, height 48 and font height 12 give 4 visible lines and a
        // largest first line of 6.
        params[0] = GameMidlet.clamp(params[0] + distance, 0, Math.max(0, ((Vector) extras[4]).size()
                - (height / GameMidlet.getFontHeight(extras[2]))));
    }

    /**
     * Sets text to display.
     */
    public final void setWrappedText(String value) {
        // Wrapping measures with the font in extras[2] against width, so both must be set
        // beforehand; display restarts at the first line.
        if (extras[4] == null) {
            extras[4] = new Vector();
        } else {
            ((Vector) extras[4]).removeAllElements();
        }
        params[0] = 0;
        extras[3] = value;
        String text = value;
        StringBuffer line = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            boolean newLine = false;
            if (i < text.length() - 1) {
                // A real newline and the two-character sequence backslash n both end a line, and
                // the latter skips its second character.
                newLine = c == '\\' && text.charAt(i + 1) == 'n';
            }
            if (c == '\n' || newLine) {
                ((Vector) extras[4]).addElement(line.toString());
                line.setLength(0);
                if (c == '\\') {
                    i++;
                }
                continue;
            }

            line.append(c);
            // A line that grows past width breaks at its last space, and that space is dropped.
            // With no space, it keeps the longest prefix that still fits with a hyphen added.
            // Example with a width of five equal-width characters: abcdefg overflows at f, abcde-
            // is too wide, so abcd- is added and ef carries on.
            if (GameMidlet.measureString(extras[2], line.toString()) > width) {
                String rest;
                int space = line.toString().lastIndexOf(' ');
                if (space < 0) {
                    space = line.length() - 1;
                    while (GameMidlet.measureString(
                            extras[2],
                            line.toString().substring(0, space) + "-") > width) {
                        space--;
                    }

                    ((Vector) extras[4]).addElement(line.toString().substring(0, space) + "-");
                    rest = line.toString().substring(space);
                } else {
                    ((Vector) extras[4]).addElement(line.toString().substring(0, space));
                    rest = line.toString().substring(space + 1);
                }
                // Inserting and then truncating to rest's length leaves exactly rest in the buffer
                // and drops the part already added.
                line.insert(0, rest);
                line.setLength(rest.length());
            }
        }
        // The last line is added even if empty, so text that ends in a newline gets an empty last
        // line; empty text yields no lines.
        if (text.length() > 0) {
            ((Vector) extras[4]).addElement(line.toString());
        }
    }

    /**
     * Gets the number of lines in text.
     */
    public final int getLineCount() {
        return ((Vector) extras[4]).size();
    }

    /**
     * Width follows the measured text only once a font is set; height is left to setFont.
     */
    public final void setText(String text) {
        extras[3] = text;
        if (extras[2] != null) {
            width = GameMidlet.measureString(extras[2], text);
        }
    }

    /**
     * Sets font, changes size of the element.
     */
    public final void setFont(Object f) {
        // Height becomes one font line and width the stored text's width, so a label resizes to
        // its text.
        extras[2] = f;
        height = GameMidlet.getFontHeight(f);
        if (extras[3] != null) {
            width = GameMidlet.measureString(f, (String) extras[3]);
        }
    }

    /**
     * Sets font and word-wraps text.
     */
    public final void setFontAndWrap(Object f) {
        // Re-wraps the stored text with the new font at the current width; height is left
        // unchanged.
        extras[2] = f;
        if (extras[3] != null) {
            setWrappedText((String) extras[3]);
        }
    }

    /**
     * Starts a tween from the current position to the given one; a non-positive time jumps there at once.
     */
    public final void animateTo(int xPos, int yPos, int xControl, int yControl, int time) {
        // Both tweens start from the current x and y with start time 0, and animTime restarts at
        // zero.
        animX = GameMidlet.createTween(x, xControl, xPos, 0L, time);
        animY = GameMidlet.createTween(y, yControl, yPos, 0L, time);
        animTime = 0;
        if (time <= 0) {
            x = xPos;
            y = yPos;
        }
    }

    /**
     * Animates to the given position, with the control point halfway between the current and the target position.
     *
     * @param xPos destination x coordinate
     * @param yPos destination y coordinate
     * @param time time of the transition
     */
    public final void moveTo(int xPos, int yPos, int time) {
        // The right shift rounds down, so moving x from 10 to 30 puts the control point at 20, and
        // moving from 0 to -3 puts it at -2.
        animateTo(
            xPos,
            yPos,
            x + ((xPos - x) >> 1),
            y + ((yPos - y) >> 1),
            time);
    }

    /**
     * Places the element at the first point, then animates it to the second.
     */
    public final void moveFromTo(int xFrom, int yFrom, int xTo, int yTo, int time) {
        x = xFrom;
        y = yFrom;
        moveTo(xTo, yTo, time);
    }

    /**
     * Advances the running animation by the given time.
     */
    public final boolean update(int delta) {
        // Until animTime reaches animX[5], x and y follow the tweens. After that, a positive
        // animX[5] snaps them to element 2 of each array and clears animX; otherwise the arrays
        // stay in place.
        animTime += delta;
        if (animX != null) {
            if (animTime < animX[5]) {
                x = GameMidlet.tweenValue(animX, animTime);
                y = GameMidlet.tweenValue(animY, animTime);
                return GameMidlet.instance.handleBack();
            } else {
                if (animX[5] > 0) {
                    x = (int) animX[2];
                    y = (int) animY[2];
                    animX = null;
                }
            }
        }
        // The result comes from GameMidlet.instance.handleBack on both paths, whether or not an
        // animation ran.
        return GameMidlet.instance.handleBack();
    }
}
