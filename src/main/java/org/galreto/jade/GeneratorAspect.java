package org.galreto.jade;

import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

/** An aspect that builds another aspect (its target) from a script. */

public class GeneratorAspect extends Aspect {
    public Aspect targetAspect;
    public Document scriptDocument = new PlainDocument();

    public GeneratorAspect() {
    }

    public GeneratorAspect(Aspect target) {
        targetAspect = target;
    }

    /** The script that rebuilds the module's current target aspect. */
    public String generateScriptFromAspect() { return ""; }
}
