package org.galreto.gui;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import javax.swing.JComboBox;

/**
 * A placement: position, orientation code and scale. Orientation k mirrors x when k >= 4, then
 * turns (k % 4) quarter turns clockwise on screen (y points down), then scales and translates.
 * So 1 rotates right, 3 rotates left, 4 flips horizontally and 6 flips vertically.
 */
public class Transform {
    public int x, y, rot;
    public double scale;

    static final String[] ALIGNMENTS = {
        "north-west", "north", "north-east",
        "west", "center", "east",
        "south-west", "south", "south-east" };

    public Transform(int x, int y, int rot, double scale) {
        this.x = x;
        this.y = y;
        this.rot = rot;
        this.scale = scale;
    }

    public AffineTransform toAffineTransform() {
        AffineTransform t = AffineTransform.getTranslateInstance(x, y);
        t.scale(scale, scale);
        t.quadrantRotate(rot & 3);
        if ((rot & 7) >= 4) t.scale(-1, 1);
        return t;
    }

    /** The orientation code of a transform built from one (scale and translation aside). */
    public static int getOldRot(AffineTransform t) {
        // The image of the x axis gives the quarter turns, the determinant's sign the mirror.
        int q = (int) Math.round(Math.atan2(t.getShearY(), t.getScaleX()) / (Math.PI / 2));
        q = (q + 4) % 4;
        if (t.getDeterminant() >= 0) return q;
        return 4 + (q + 2) % 4;
    }

    /** The same rectangle with non-negative width and height. */
    public static Rectangle fixRect(Rectangle r) {
        Rectangle f = new Rectangle(r);
        if (f.width < 0) { f.x += f.width; f.width = -f.width; }
        if (f.height < 0) { f.y += f.height; f.height = -f.height; }
        return f;
    }

    /** Bounding box of the rectangle after the transform. */
    public static Rectangle2D transformRectangle(AffineTransform t, Rectangle2D r) {
        return t.createTransformedShape(r).getBounds2D();
    }

    /** Bounding box of the rectangle after the inverse of the transform. */
    public static Rectangle2D inverseTransformRectangle(AffineTransform t, Rectangle2D r) {
        try {
            return transformRectangle(t.createInverse(), r);
        } catch (NoninvertibleTransformException e) {
            return new Rectangle2D.Double(r.getX(), r.getY(), r.getWidth(), r.getHeight());
        }
    }

    /**
     * Draws text, lines split on '\n', so that the point of its box named by the alignment
     * (0-8, north-west to south-east row by row) lies on (x, y).
     */
    public static void drawText(Graphics2D g, int x, int y, String text,
                                String familyAndStyle, int size, int alignment) {
        if (text == null || text.length() == 0) return;
        Font font = Font.decode(familyAndStyle + size);
        Font oldFont = g.getFont();
        g.setFont(font);
        Rectangle2D box = getTextSize(font, g.getFontRenderContext(), text);
        int col = (alignment >= 0 && alignment <= 8) ? alignment % 3 : 0;
        int row = (alignment >= 0 && alignment <= 8) ? alignment / 3 : 0;
        double left = x - col * box.getWidth() / 2;
        double top = y - row * box.getHeight() / 2;
        FontMetrics fm = g.getFontMetrics();
        String[] lines = text.split("\n", -1);
        double lineHeight = box.getHeight() / lines.length;
        for (int i = 0; i < lines.length; i++) {
            double w = font.getStringBounds(lines[i], g.getFontRenderContext()).getWidth();
            double lx = left + col * (box.getWidth() - w) / 2;
            g.drawString(lines[i], (float) lx, (float) (top + i * lineHeight + fm.getAscent()));
        }
        g.setFont(oldFont);
    }

    /** Size of the text (lines split on '\n') in the font; the box starts at (0,0). */
    public static Rectangle2D getTextSize(Font font, FontRenderContext frc, String text) {
        if (text == null) text = "";
        String[] lines = text.split("\n", -1);
        double width = 0;
        for (int i = 0; i < lines.length; i++)
            width = Math.max(width, font.getStringBounds(lines[i], frc).getWidth());
        double lineHeight = font.getLineMetrics(text, frc).getHeight();
        return new Rectangle2D.Double(0, 0, width, lineHeight * lines.length);
    }

    /** A menu of the nine alignments in code order, with the given one selected. */
    public static JComboBox ChooseAlignment(int alignment) {
        JComboBox box = new JComboBox(ALIGNMENTS);
        if (alignment >= 0 && alignment < ALIGNMENTS.length)
            box.setSelectedIndex(alignment);
        return box;
    }

    /**
     * The alignment that, used under orientation rot, keeps text on the same side of its anchor
     * as the given alignment does without it.
     */
    public static int TransformAlignment(int rot, int alignment) {
        if (alignment < 0 || alignment > 8) return alignment;
        // Offset of the box centre from the anchor, mapped back through the orientation.
        Point2D d = new Point2D.Double(1 - alignment % 3, 1 - alignment / 3);
        AffineTransform t = new Transform(0, 0, rot, 1.0).toAffineTransform();
        try {
            t.createInverse().deltaTransform(d, d);
        } catch (NoninvertibleTransformException e) {
            return alignment;
        }
        return (int) (1 - Math.round(d.getX())) + 3 * (int) (1 - Math.round(d.getY()));
    }
}
