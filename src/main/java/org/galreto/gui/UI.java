package org.galreto.gui;

import java.awt.Color;
import java.io.PrintWriter;
import java.util.ArrayList;

import org.galreto.jade.Util;

/** Colours and small helpers shared by the editors. */

public class UI {
    public static final Color BGCOLOR = new Color(230, 230, 230);
    public static final Color SELECTCOLOR = Color.red;

    /** Writes a number into a generator script. */
    public static void PrintNumber(PrintWriter out, int n) {
        out.print(n);
    }

    /** Writes a string into a generator script as a quoted literal. */
    public static void Print(PrintWriter out, String s) {
        out.print(Util.quote(s == null ? "" : s));
    }

    /**
     * Reads a colour given as a number ("0xff0000", "#ff0000", "16711680") or as the name of one
     * of java.awt.Color's constants ("red"). Anything else gives null.
     */
    public static Color ParseColor(String s) {
        if (s == null) return null;
        try {
            return Color.decode(s.trim());
        } catch (NumberFormatException e) {
            try {
                return (Color) Color.class.getField(s.trim()).get(null);
            } catch (Exception ex) {
                return null;
            }
        }
    }

    /**
     * Expands a node name into the names it stands for: "a,b" gives each part, a bus such as
     * "d[3:0]" gives d[3] d[2] d[1] d[0] (or upwards for "d[0:3]"), a plain name gives itself.
     * A null name gives an empty list.
     */
    public static ArrayList ExpandNodeName(String name) {
        ArrayList result = new ArrayList();
        if (name == null) return result;
        String[] parts = name.split(",");
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i].trim();
            int open = part.lastIndexOf('['), colon = part.lastIndexOf(':');
            if (open > 0 && colon > open && part.endsWith("]")) {
                try {
                    int from = Integer.parseInt(part.substring(open + 1, colon).trim());
                    int to = Integer.parseInt(part.substring(colon + 1, part.length() - 1).trim());
                    String base = part.substring(0, open);
                    int step = from <= to ? 1 : -1;
                    for (int n = from; n != to + step; n += step)
                        result.add(base + "[" + n + "]");
                    continue;
                } catch (NumberFormatException e) {
                    // not a bus range: the part is a plain name
                }
            }
            result.add(part);
        }
        return result;
    }

    /** Reads an integer token. */
    public static int ReadInt(Object token) {
        if (token instanceof Number) return ((Number) token).intValue();
        return Integer.parseInt(token.toString().trim());
    }
}
