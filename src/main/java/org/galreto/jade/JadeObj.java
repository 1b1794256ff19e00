package org.galreto.jade;

import java.io.PrintWriter;
import java.text.DateFormat;
import java.util.Date;
import java.util.TimeZone;

// -------------------------------------------------
// JadeObj, base class for IWB Jade model objects.

public class JadeObj {
    /**
     * Last-modified time in epoch milliseconds. A loadTime of -1 means the object was never
     * loaded.
     */
    public long timestamp;
    public long loadTime = -1;

    public String Name() { return ""; }

    /** Convert an Epoch timestamp to a user-visible string.
     * @see JadeObj#timestamp
     */
    public String TimestampToString(long timestamp) {
        // Zero or negative values, such as the unloaded -1, are shown as the bare number rather
        // than a date.
        if(timestamp <= 0) return String.valueOf(timestamp);
        Date date = new Date(timestamp);
        DateFormat formatter = DateFormat.getDateTimeInstance();
        formatter.setTimeZone(TimeZone.getDefault());
        return formatter.format(date);
    }

    public String ModifiedTime() { return TimestampToString(timestamp); }
    public String LoadTime() { return TimestampToString(loadTime); }

    public JadeObj() {
       timestamp = System.currentTimeMillis();
    }

    /** Set the object's modify timestamp to "now". */
    public void UpdateTimestamp() {
       timestamp = System.currentTimeMillis();
    }

    /** Report when the object has been modified since the module's load time.
     * @return true if modifyTime > loadTime, false otherwise
     */
    public boolean Modified() { return (timestamp > loadTime); }

    /** Report whether the object is current with another object.
     * @param object another object relative to which to compare
     * @return true if this object >= the other object, false otherwise
     */
    public boolean UpToDate(JadeObj object)
    {
        return (timestamp >= object.timestamp);
    }

    /** Report whether the object is current with another object timestamp.
     * @param timestamp a timestamp relative to which to compare
     * @return true if this object >= the other object, false otherwise
     */
    public boolean UpToDate(long timestamp) {
        return this.timestamp >= timestamp;
    }


    /**
     * attr holds epoch milliseconds. A null or non-numeric attr gives -1. Setting timestamp equal
     * to loadTime makes Modified() false until UpdateTimestamp.
     */
    public void StartLoad(String attr) {
        try {
            loadTime = Long.parseLong(attr);
        }
        catch(NumberFormatException f) {
            loadTime = -1;
        }
        timestamp = loadTime;
    }

    public void FinishLoad() {
        // Changes made during loading are discarded so they do not count as modifications.
        timestamp = loadTime;
    }

    public void PrintTimestamp(PrintWriter s)
    {
        // Writes a space, the raw millisecond value and a newline, for example " 1700000000000\n".
        s.print(' ');
        s.print(timestamp);
        s.print('\n');
    }
}
