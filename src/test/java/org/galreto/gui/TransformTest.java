package org.galreto.gui;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

import org.galreto.jade.Jade;
import org.galreto.jade.Policy;
import org.junit.jupiter.api.Test;

class TransformTest {
    /** On screen (y down) 1 turns right, 3 left, 4 flips x, 6 flips y; getOldRot gives each code back. */
    @Test
    void orientationCodesAndTheirInverse() {
        int[][] images = { {2, 1}, {-1, 2}, {-2, -1}, {1, -2}, {-2, 1}, {-1, -2}, {2, -1}, {1, 2} };
        for (int k = 0; k < 8; k++) {
            AffineTransform t = new Transform(10, 20, k, 1.0).toAffineTransform();
            assertEquals(new Point2D.Double(10 + images[k][0], 20 + images[k][1]),
                         t.transform(new Point2D.Double(2, 1), null), "code " + k);
            assertEquals(k, Transform.getOldRot(t));
            // as DiagramEditor turns an instance: the turn applied after its placement
            t.preConcatenate(new Transform(0, 0, 1, 1.0).toAffineTransform());
            assertEquals(k < 4 ? (k + 1) % 4 : 4 + (k + 1) % 4, Transform.getOldRot(t));
        }
    }

    /** The alignment InstanceObject uses under a text turn keeps the text on the same side. */
    @Test
    void transformAlignmentKeepsAnchor() {
        assertEquals(8, Transform.TransformAlignment(2, 0)); // turned 180: north-west becomes south-east
        assertEquals(2, Transform.TransformAlignment(4, 0)); // mirrored x
        assertEquals(6, Transform.TransformAlignment(6, 0)); // mirrored y
        assertEquals(4, Transform.TransformAlignment(6, 4));
        assertEquals(5, Transform.TransformAlignment(0, 5));
    }

    @Test
    void onGridSnapsToNearestPoint() {
        EditCanvas c = new EditFrame(new Jade(new Policy()).contentPane).canvas;
        c.SetGrid(8);
        assertEquals(0, c.OnGrid(3));
        assertEquals(8, c.OnGrid(5));
        assertEquals(-8, c.OnGrid(-5));
        c.SetGrid(0); // ListObject.GridSize with nothing selected
        assertEquals(5, c.OnGrid(5));
    }
}
