/*
 * Places a piece of text in a schematic at an anchor point and draws it with one of nine
 * alignments relative to that point, with a small plus marking the anchor. The anchor lives in
 * localTransform, which Place and Rotate update by pre-concatenation. Drawing therefore maps the
 * local origin to the anchor and draws the text at (0,0). The font is kept both as a Font and as a
 * "family-style-" prefix, so XML output, script output and drawing can rebuild the spec as prefix
 * plus size. The bounding box is recomputed from the measured text size, the alignment and the
 * transform.
 */
package org.galreto.schematic;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.io.PrintWriter;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.galreto.gui.GuiDialog;
import org.galreto.gui.Transform;
import org.galreto.gui.UI;
import org.galreto.jade.LoadException;
import org.galreto.jade.Util;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

class TextObject extends DrawObject {

  String			text;
  /**
   * Alignment code from 0 to 8, ordered as the switch statements list them from north-west to
   * south-east; EditProperties takes it from the alignment menu's selected index.
   */
  int 			alignment;
  Font			font;

  protected AffineTransform localTransform;	/* transform from parent's */
  /**
   * Prefix shared by every rebuilt font spec: domAddElements, saveAsScript and the drawText calls
   * all append the current size to it.
   */
  private String familyAndStyle;

  static final int RPSIZE = 2;		/* Pixel size of red plus */
  /**
   * Used when a loaded element has no font attribute.
   */
  static final String DEFAULT_FONT = "SansSerif-plain-12";

  public TextObject(String t, int x, int y, int a, String fontSpec) {
    super();
    text = t;
    this.localTransform = AffineTransform.getTranslateInstance(x, y);
    alignment = a;
    font = Font.decode(fontSpec);
    // Keeps the spec up to and including its last '-', so "SansSerif-plain-12" gives
    // "SansSerif-plain-"; a size is appended to this prefix when saving.
    familyAndStyle = fontSpec.substring(0, fontSpec.lastIndexOf('-') + 1);
  }

  /**
   * Only the font is set here; text is null and localTransform is not created.
   */
  public TextObject(String fontSpec) {
    super();
    text = null;
    font = Font.decode(fontSpec);
    familyAndStyle = fontSpec.substring(0, fontSpec.lastIndexOf('-') + 1);
  }

  /**
   * The transform is copied into a new AffineTransform, so moving the copy leaves the source's
   * anchor where it is; the Font is shared, as java.awt.Font is immutable.
   */
  public TextObject(TextObject o) {
    super(o);
    text = o.text;
    localTransform = new AffineTransform(o.localTransform);
    alignment = o.alignment;
    font = o.font;
    familyAndStyle = o.familyAndStyle;
  }

  public DrawObject Copy() {
    return new TextObject(this);
  }

  /**
   * Reads the attributes written by domAddElements; missing ones give empty text, anchor (0,0),
   * alignment 0 and DEFAULT_FONT.
   */
  public TextObject(Element e) throws LoadException {
    super();
    text = Util.getEncodedAttribute(e, "value", "");
    localTransform = AffineTransform.getTranslateInstance(Util.getIntAttribute(e, "x", 0),
							  Util.getIntAttribute(e, "y", 0));
    alignment = Util.getIntAttribute(e, "alignment", 0);

    String fontSpec = Util.getEncodedAttribute(e, "font", DEFAULT_FONT);
    font = Font.decode(fontSpec);
    familyAndStyle = fontSpec.substring(0, fontSpec.lastIndexOf('-') + 1);
  }

  public void domAddElements(Document document, Element parentNode) {
    Element text = document.createElement("text");
    parentNode.appendChild(text);

    text.setAttribute("value", this.text);
    // Only the translation part of localTransform is stored, cast to int.
    text.setAttribute("x", String.valueOf((int)localTransform.getTranslateX()));
    text.setAttribute("y", String.valueOf((int)localTransform.getTranslateY()));
    text.setAttribute("alignment", String.valueOf(alignment));
    // Rebuilds the spec from prefix and current size, e.g. "SansSerif-plain-" and 12 give
    // "SansSerif-plain-12", which the Element constructor reads back.
    text.setAttribute("font", familyAndStyle + String.valueOf(font.getSize()));
  }

  /**
   * Writes one addText call whose arguments are, in order: the text, x, y, alignment and the
   * quoted font spec rebuilt from prefix and size.
   */
  public void saveAsScript(PrintWriter ps) {
    ps.print("        self.addText(");
    UI.Print(ps, text);
    ps.print(",");
    UI.PrintNumber(ps, (int)localTransform.getTranslateX());
    ps.print(",");
    UI.PrintNumber(ps, (int)localTransform.getTranslateY());
    ps.print(",");
    UI.PrintNumber(ps, alignment);
    ps.print(",");
    ps.print(' ');
    ps.print("\"" + familyAndStyle + font.getSize() + "\"");
    ps.print(")");
    ps.print('\n');
  }

  /**
   * Pre-concatenation applies the transform after the existing anchor transform, so the rotation
   * acts in parent coordinates and carries the anchor point with it.
   */
  public void Rotate(AffineTransform transform) {

    super.Rotate(transform);
    localTransform.preConcatenate(transform);
  }

  public void Place(int dx, int dy) {

    // Pre-concatenating keeps dx and dy in parent coordinates, whatever rotation localTransform
    // already holds.
    localTransform.preConcatenate(AffineTransform.getTranslateInstance(dx, dy));
    super.Place(dx, dy);
  }

  public void SetText(String value) {

    text = value;
    // New text has a new measured size, so the cached box is marked invalid.
    InvalidateBoundingBox();
  }

  public void UpdateBoundingBox() {

    // Measures the text around the local origin, maps that rectangle through localTransform and
    // takes its integer bounds. It then grows the box by RPSIZE toward the anchor side so the plus
    // is covered. For alignment 0 the anchor is the top-left corner, so the box grows left and up;
    // for 4 the anchor is inside and nothing is added.
    Rectangle r = TextObject.GetTextBoundingBox(0, 0, alignment, text, font);
    Rectangle bbox = Transform.transformRectangle(localTransform, r).getBounds();

    /* Grow the box so it also covers the red plus at the anchor point */
    switch (alignment) {
      case 0:	/* north-west */
	setBounds(bbox.x - RPSIZE, bbox.y - RPSIZE, bbox.width + RPSIZE, bbox.height + RPSIZE);
	break;
      case 1:	/* north-center */
	setBounds(bbox.x, bbox.y - RPSIZE, bbox.width, bbox.height + RPSIZE);
	break;
      case 2:	/* north-east */
	setBounds(bbox.x, bbox.y - RPSIZE, bbox.width + RPSIZE, bbox.height + RPSIZE);
	break;
      case 3:	/* center-left */
	setBounds(bbox.x - RPSIZE, bbox.y, bbox.width + RPSIZE, bbox.height);
	break;
      case 4:	/* center-center */
	setBounds(bbox);
	break;
      case 5:	/* center-right */
	setBounds(bbox.x, bbox.y, bbox.width + RPSIZE, bbox.height);
	break;
      case 6:	/* south-west */
	setBounds(bbox.x - RPSIZE, bbox.y, bbox.width + RPSIZE, bbox.height + RPSIZE);
	break;
      case 7:	/* south-center */
	setBounds(bbox.x, bbox.y, bbox.width, bbox.height + RPSIZE);
	break;
      case 8:	/* south-east */
	setBounds(bbox.x, bbox.y, bbox.width + RPSIZE, bbox.height + RPSIZE);
	break;
    }
  }

  /**
   * Shared measuring context with an identity transform, antialiasing and fractional metrics, so
   * text sizes don't depend on any screen device.
   */
  static FontRenderContext stdfrc = new FontRenderContext(null, true, true);

  /**
   * Returns the rectangle that string s occupies when anchored at (x,y). Width and height are
   * padded by RPSIZE, and the halves use a shift, so odd sizes round down. Example: text measuring
   * 40 by 10 gives 42 by 12; alignment 4 at (0,0) yields (-21,-6,42,12), and alignment 8 yields
   * (-42,-12,42,12). An alignment outside 0..8 leaves the top-left corner at (x,y).
   */
  public static Rectangle GetTextBoundingBox(int x, int y, int alignment, String s, Font font)
  {
    int x1 = x, y1 = y;
    Rectangle2D r = Transform.getTextSize(font, stdfrc, s);
    int width = (int)r.getWidth() + RPSIZE;
    int height = (int)r.getHeight() + RPSIZE;
    int ew2 = width >> 1;
    int eh2 = height >> 1;

    switch (alignment) {
      case 0:	/* north-west */
	break;

      case 3:	/* center-left */
	y1 -= eh2;
	break;

      case 6:	/* south-west */
	y1 -= height;
	break;

      case 1:	/* north-center */
	x1 -= ew2;
	break;

      case 4:	/* center-center */
	x1 -= ew2;
	y1 -= eh2;
	break;

      case 7:	/* south-center */
	x1 -= ew2;
	y1 -= height;
	break;

      case 2:	/* north-east */
	x1 -= width;
	break;

      case 5:	/* center-right */
	x1 -= width;
	y1 -= eh2;
	break;

      case 8:	/* south-east */
	x1 -= width;
	y1 -= height;
	break;
    }
    return new Rectangle(x1, y1, width, height);
  }



  public void Draw(Graphics2D g2) {

    AffineTransform t;

    // The caller's transform is saved and restored at the end, so later objects are not drawn
    // through this anchor transform.
    t = g2.getTransform();
    g2.transform(localTransform);

    // The anchor plus is drawn only while the object is selected.
    if (selected) {
      g2.drawLine(-RPSIZE, 0, RPSIZE, 0);
      g2.drawLine(0, -RPSIZE, 0, RPSIZE);
    }

    Transform.drawText(g2, 0, 0, text, familyAndStyle, font.getSize(), alignment);

    g2.setTransform(t);
  }

  /**
   * Draws the text inside an instance icon: obj.textTrans is applied on top of the anchor
   * transform, and the alignment passed to drawText is derived from obj.textTrans and this
   * object's alignment.
   */
  public void DrawIcon(Graphics2D g2, InstanceObject obj) {

    AffineTransform t;

    t = g2.getTransform();
    g2.transform(localTransform);
    g2.transform(new Transform(0, 0, obj.textTrans, 1.0).toAffineTransform());

    if (selected) {
      g2.drawLine(-RPSIZE, 0, RPSIZE, 0);
      g2.drawLine(0, -RPSIZE, 0, RPSIZE);
    }

    Transform.drawText(g2, 0, 0, text, familyAndStyle, font.getSize(),
		       Transform.TransformAlignment(obj.textTrans, alignment));

    g2.setTransform(t);
  }

  /**
   * Same as the two-argument DrawIcon, but it draws the given text and never the plus.
   */
  public void DrawIcon(Graphics2D g2, InstanceObject obj, String text) {

    AffineTransform t;
    t = g2.getTransform();

    g2.transform(localTransform);
    g2.transform(new Transform(0, 0, obj.textTrans, 1.0).toAffineTransform());

    Transform.drawText(g2, 0, 0, text, familyAndStyle, font.getSize(),
		       Transform.TransformAlignment(obj.textTrans, alignment));

    g2.setTransform(t);
  }

  /**
   * Draws overrideText in place of text, and always shows the plus.
   */
  public void Draw(Graphics2D g2, String overrideText) {

    AffineTransform t;
    t = g2.getTransform();
    g2.transform(localTransform);

    g2.drawLine(-RPSIZE, 0, RPSIZE, 0);
    g2.drawLine(0, -RPSIZE, 0, RPSIZE);

    Transform.drawText(g2, 0, 0, overrideText, familyAndStyle, font.getSize(), alignment);

    g2.setTransform(t);
  }

  /**
   * Opens a modal editor for the text, font family, style, size and alignment; changes are applied
   * only when Show returns false, and the method then returns true.
   */
  public boolean EditProperties(JFrame frame, int x, int y) {

    String[] fontlist;
    int maxColumns, newidx;
    int rows;
    int i;

    // Sizes the text area from the text. rows counts newlines, so rows + 1 lines are shown, and
    // maxColumns is the longest line but never below 30. Example: for "ab\ncdef", rows becomes 1
    // and maxColumns stays 30.
    rows = 0;
    maxColumns = 30;
    for (i = 0; i < text.length(); i = newidx + 1) {
      newidx = text.indexOf('\n', i);
      if (newidx == -1) {
	maxColumns = Math.max(maxColumns, text.length() - i);
	break;
      }
      maxColumns = Math.max(maxColumns, newidx - i);
      rows++;
    }
    JTextArea tv = new JTextArea(text, rows + 1, maxColumns);

    JComboBox fontmenu = new JComboBox();
    fontlist = Toolkit.getDefaultToolkit().getFontList();
    for (i = 0; i < fontlist.length; i++) {
      fontmenu.addItem(fontlist[i]);
    }
    // On an uneditable JComboBox, setSelectedItem leaves the selection unchanged for an item that
    // isn't listed. A mismatch therefore means the logical font is missing, and it is appended.
    fontmenu.setSelectedItem("Serif");
    if (!"Serif".equals(fontmenu.getSelectedItem())) fontmenu.addItem("Serif");

    fontmenu.setSelectedItem("SansSerif");
    if (!"SansSerif".equals(fontmenu.getSelectedItem())) fontmenu.addItem("SansSerif");

    fontmenu.setSelectedItem("Monospaced");
    if (!"Monospaced".equals(fontmenu.getSelectedItem())) fontmenu.addItem("Monospaced");

    fontmenu.setSelectedItem(font.getName());
    JComboBox stylemenu = new JComboBox();
    stylemenu.addItem("plain");
    stylemenu.addItem("italic");
    stylemenu.addItem("bold");
    stylemenu.addItem("bolditalic");
    // Font.BOLD+Font.ITALIC equals the combined style bits, so the four branches cover each style
    // value a Font can report.
    int style = font.getStyle();
    if (style == Font.ITALIC) {
      stylemenu.setSelectedItem("italic");
    } else if (style == Font.BOLD) {
      stylemenu.setSelectedItem("bold");
    } else if (style == Font.BOLD+Font.ITALIC) {
      stylemenu.setSelectedItem("bolditalic");
    } else {
      stylemenu.setSelectedItem("plain");
    }

    JComboBox amenu = Transform.ChooseAlignment(alignment);
    JTextField sizetext = new JTextField(String.valueOf(font.getSize()), 5);

    GuiDialog dialog = new GuiDialog(frame, "Edit Text Properties", true);
    dialog.SetupGridBag();
    dialog.AddItem("text", tv);
    dialog.AddItem("font", fontmenu);
    dialog.AddItem("style", stylemenu);
    dialog.AddItem("size", sizetext);
    dialog.AddItem("alignment", amenu);

    dialog.pack();
    if (!dialog.Show(x, y)) {
      MakeDirty();
      // Rebuilds the spec as "family-style-size" from the three inputs, for example
      // "Serif-bold-14", in the form Font.decode and the constructors accept.
      String sfont = fontmenu.getSelectedItem() + "-" + stylemenu.getSelectedItem() + "-" + sizetext.getText();
      font = Font.decode(sfont);
      familyAndStyle = sfont.substring(0, sfont.lastIndexOf('-') + 1);
      SetText(tv.getText());
      // The selected index is used directly as the alignment code, so the menu from
      // ChooseAlignment must list alignments in code order.
      alignment = amenu.getSelectedIndex();
      InvalidateBoundingBox();
      Redraw();
      return true;
    }
    return false;
  }

}
