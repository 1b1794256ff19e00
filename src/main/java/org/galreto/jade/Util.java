/*
 * Static helpers that build and parse DOM documents, read typed attributes with defaults,
 * URL-encode and decode strings, and quote strings as escaped literals; the class keeps no state.
 * Both parsing methods take a fresh factory from newParserFactory, so loaded files are read with
 * external entities turned off where the parser allows it. A parser configuration failure prints
 * to standard output and yields null, while SAX and I/O errors reach the caller. The attribute
 * readers return the given default when the attribute is absent and report a malformed value as a
 * LoadException.
 */
package org.galreto.jade;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

/** This class contains miscellaneous utility functions. It hides
* some of the complexities of the org.w3c.dom interface. */

public class Util {

  /**
   * Builds an empty document from the default factory; on a configuration failure it prints the
   * error and returns null, so callers must allow for null.
   */
  public static Document newDocument() {
    try {
      return
        DocumentBuilderFactory
          .newInstance()
          .newDocumentBuilder()
          .newDocument();

    } catch (ParserConfigurationException e) {
      System.out.println("Exception in Util.newDocument: " + e);
      e.printStackTrace(System.out);
      return null;
    }
  }

  // Factory for parsing loaded files; external entities are not resolved.
  private static DocumentBuilderFactory newParserFactory() {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    try {
      // Both features are set in one try, so if the first is rejected the second is not attempted
      // and the factory is returned with its defaults.
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    } catch (ParserConfigurationException e) {
      // The parser does not support these features; use it as it is.
    }
    return factory;
  }

  /**
   * Parses the file with the entity-restricted factory; only a configuration failure gives null.
   */
  public static Document parseDocument(File f)
  throws SAXException, IOException {
    try {
      return
        newParserFactory()
          .newDocumentBuilder()
          .parse(f);
    } catch (ParserConfigurationException e) {
      System.out.println("Exception in Util.parseDocument: " + e);
      e.printStackTrace(System.out);
      return null;
    }
  }

  public static Document parseDocument(InputStream i)
  throws SAXException, IOException {
    try {
      return
        newParserFactory()
          .newDocumentBuilder()
          .parse(i);
    } catch (ParserConfigurationException e) {
      System.out.println("Exception in Util.parseDocument: " + e);
      e.printStackTrace(System.out);
      return null;
    }
  }

  /**
   * Returns the data of an element whose children are all text and number exactly one. For
   * example, <a>hi</a> gives "hi"; <a>hi<b/></a> throws "Unexpected element type", and two
   * adjacent text nodes throw the multiple-text error.
   */
  public static String getTextChild(Element e) throws LoadException {
    String text = null;
    Node n = e.getFirstChild();
    // The loop ends without returning only when a non-text child is reached, which leads to the
    // throw below.
    while (n.getNodeType() == Node.TEXT_NODE) {
      Text child = (Text) n;
      if (text != null)
        throw new LoadException("Multiple Text nodes inside choice??");
      text = child.getData();
      n = n.getNextSibling();
      if (n == null) return text;
    }
    throw new LoadException("Unexpected element type.");
  }

  /**
   * Scans direct children only, skipping non-elements, and returns the first element with a
   * matching tag, or null after the last sibling.
   */
  public static Node getChildElementNamed(Element e, String tagName) {
    Node n = e.getFirstChild();
    for (;;) {
      if (n.getNodeType() == Node.ELEMENT_NODE) {
        Element child = (Element) n;
        if (child.getTagName().equals(tagName)) {
          return n;
        }
      }
      n = n.getNextSibling();
      if (n == null) return null;
    }
  }

  /**
   * An absent attribute gives def; a present but non-numeric value such as "12x" becomes a
   * LoadException wrapping the parse error.
   */
  public static long getLongAttribute(Element e, String name, long def)
  throws LoadException {
    if (!e.hasAttribute(name)) return def;
    try {
      return Long.parseLong(e.getAttribute(name));
    } catch (NumberFormatException ex) {
      throw new LoadException(ex);
    }
  }

  /**
   * Like getLongAttribute but limited to int range, so "3000000000" throws a LoadException.
   */
  public static int getIntAttribute(Element e, String name, int def)
  throws LoadException {
    if (!e.hasAttribute(name)) return def;
    try {
      return Integer.parseInt(e.getAttribute(name));
    } catch (NumberFormatException ex) {
      throw new LoadException(ex);
    }
  }

  /**
   * Matching ignores case, so "TRUE" and "False" are accepted; anything else, such as "yes",
   * throws.
   */
  public static boolean getBooleanAttribute(Element e, String name, boolean def)
  throws LoadException {
    if (!e.hasAttribute(name)) return def;
    String value = e.getAttribute(name);
    if (value.equalsIgnoreCase("true"))
      return true;
    if (value.equalsIgnoreCase("false"))
      return false;
    throw new LoadException("Unknown boolean value " + value + ".");
  }

  /**
   * Returns the raw attribute text without decoding it; decode is a separate step.
   */
  public static String getEncodedAttribute(Element e, String name, String def)
  throws LoadException {
    if (!e.hasAttribute(name)) return def;
    return e.getAttribute(name);
  }

  public static String getAttribute(Element e, String name, String def)
  throws LoadException {
    if (!e.hasAttribute(name)) return def;
    return e.getAttribute(name);
  }

  // URL-encodes the string using UTF-8.
  public static String encode(String s) {
    // Null passes through as null; otherwise spaces become '+' and reserved characters become %XX,
    // e.g. "a b&c" gives "a+b%26c".
    if (s == null) return null;
    try {
      return URLEncoder.encode(s, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      System.out.println("Exception in jade.Util.encode " + e);
      return "***error***";
    }
  }

  /**
   * Reverses encode, so "a+b%26c" gives back "a b&c"; null stays null.
   */
  public static String decode(String s) throws LoadException {
    if (s == null) return null;
    try {
      return URLDecoder.decode(s, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      System.out.println("Exception in jade.Util.decode " + e);
      return "***error***";
    }
  }

  public static String quote(String s) {
    try {
      StringReader in = new StringReader(s);
      StringWriter out = new StringWriter();

      out.write('\"');
      int c;
      while ((c = in.read()) != -1) {
        char ch = (char) c;
        switch (ch) {
          case '\"':
          case '\\':
            out.write('\\');
            out.write(ch);
            break;
          case '\n':
            out.write("\\n");
            break;
          case '\r':
            out.write("\\r");
            break;
          default:
            if (c < 32 || c >= 256) {
              out.write('\\');
              out.write('u');
              out.write(hexchar((c>>12)&0xf));
              out.write(hexchar((c>> 8)&0xf));
              out.write(hexchar((c>> 4)&0xf));
              out.write(hexchar( c&0xf));
            } else {
              out.write(ch);
            }
            break;
        }
      }
      out.write('\"');
      return out.toString();
    } catch (IOException e) {
      // If reading or writing fails, the input is returned unquoted.
      return s;
    }
  }

  static char hexchar(int n) {
    char[] hexchars = {'0', '1', '2', '3',
                       '4', '5', '6', '7',
                       '8', '9', 'A', 'B',
                       'C', 'D', 'E', 'F' };
    // Masking keeps any int within the table, so 10 gives 'A' and 17 gives '1'.
    return hexchars[n & 0xf];
  }

}
