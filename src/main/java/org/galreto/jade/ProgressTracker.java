package org.galreto.jade;

import java.awt.Color;

/** Something that shows the progress of a long task, such as loading a library. */

public interface ProgressTracker {
    public boolean ProgressStart(Object owner);
    public boolean ProgressStart(Object owner, Color c);
    public void ProgressReport(Object owner, double completionFraction);
    public long ProgressStop(Object owner);
}
