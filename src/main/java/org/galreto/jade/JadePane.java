/*
 * Builds the main Jade Swing panel: a toolbar, one or two editor panels, a one-line message area
 * and, in the standalone form, a progress bar and menu bar. Library-level commands (new, open,
 * open URL, close, save, save as, save all, listener, exit) are handled in actionPerformed, and
 * every other command goes to whichever JadePanel is selected. Message text and progress values
 * set from non-GUI threads are kept in shared fields, and the Runnables that apply them are posted
 * with SwingUtilities.invokeLater. Image resources are cached by path, and command failures are
 * shown in the message line and may also be logged according to a "reporterrors" command-line
 * argument.
 */
package org.galreto.jade;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.ImageProducer;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.galreto.gui.GuiDialog;
import org.galreto.gui.UI;

/** Main Jade UI component. */

public class JadePane extends JPanel implements ActionListener, ProgressTracker {
    /**
     * These strings are both the labels of buttons and menu items and their action commands, and
     * actionPerformed matches the command against them with equals. Because they are public and
     * not final, reassigning one before the pane is built changes the label and the string that is
     * matched.
     */
    static public String NEW = "New Library";
    static public String OPEN = "Open Library";
    static public String OPEN_URL = "Open Library URL";
    static public String CLOSE = "Close Library";
    static public String SAVE = "Save Library";
    static public String SAVEAS = "Save Library As";
    static public String SAVEALL = "Save All Libraries";
    static public String NEWMODULE = "New Module";
    static public String DELMODULE = "Delete Module";
    static public String ADDASPECT = "Add Aspect";
    static public String LISTENER = "Script Listener";

    /**
     * Stays null in the simpler constructor, and the loop in GetParameter checks for null, so
     * GetParameter then always returns null.
     */
    public String cmdargs[]; // If we are run as an application

    public Jade parent; // Parent application

    public JToolBar bbar; // Toolbar at top of editor window

    /**
     * In the simpler constructor editR is the same object as editL, so Select and Selectee see a
     * single panel.
     */
    JadePanel editL, editR; // Divided editor window

    JButton chan1, chan2, chan4, chan8, chan16;

    JMenuBar menuBar; // The global menu bar
    JMenu menu1, menu2, menu3, menu4;

    JSplitPane split; // Side-by-side panes

    Font displayFont;
    public JTextArea message; // Text message area at bottom of window

    JScrollPane mscroll;

    /**
     * Message writes this field and UpdateMessage reads it later. If several calls are made before
     * a posted Runnable runs, every Runnable shows the latest value.
     */
    String nextMessage; // A way to change message from non GUI thread.

    JCheckBoxMenuItem interpCheckBox;

    JProgressBar progress;
    /**
     * Null while the progress bar is free. ProgressStart claims it, and only the same owner object
     * can report progress or stop it.
     */
    Object progressOwner;
    /**
     * Percentage from 0 to 100 that ProgressReport derives from a completion fraction.
     */
    int progressValue;

    /**
     * Null until actionPerformed first runs, so Thread.currentThread() never matches before then.
     * Every Message call made before the first command, including the banner shown by the
     * standalone constructor, goes through nextMessage and invokeLater.
     */
    public Thread eventThread; // For detecting GUI vs. non-GUI calls

    // Progress and message updaters, run on the event thread
    Runnable UpdateProgress = new Runnable() {
      // The null check is needed because only the standalone constructor creates a bar. The
      // percentage text is painted only when the value is nonzero, so an idle bar at 0 shows no
      // text.
      public void run() {
        if (progress != null) {
          progress.setStringPainted(progressValue != 0);
          progress.setValue(progressValue);
        }
      }
    };

    Runnable UpdateMessage = new Runnable() {
      // Repeats the direct path of Message: a null message clears the text, and an unchanged one
      // is not set again.
      public void run() {
        if (nextMessage != null) {
          if (!message.getText().equals(nextMessage)) {
            message.setText(nextMessage);
          }
        } else {
          message.setText("");
        }
      }
    };

    /**
     * Keyed by resource path. Only images that loaded are stored, so a path that failed is tried
     * again on each call.
     */
    HashMap imageResources;

    // Constructor for non-standalone (simple frame) window
    public JadePane(Jade parentPar) {
        // This form adds the toolbar and message area only when the parent's policy flags ask for
        // them. It creates no progress bar, so progress stays null and ProgressStart returns
        // false, and it adds no tool buttons and no menu bar.
        parent = parentPar;

        imageResources = new HashMap();
        eventThread = null;

        this.setBackground(UI.BGCOLOR);
        displayFont = new Font("SansSerif", Font.PLAIN, 12);

        // Content panel
        setLayout(new BorderLayout());

        // Toolbar
        bbar = new JToolBar();
        bbar.putClientProperty("JToolBar.isRollover", Boolean.TRUE);
        if (parent.getPolicy().showJadeToolBar) {
            add(bbar, BorderLayout.NORTH);
        }

        ////////////////////////////////////////////////////////////////////////////
        // Module edit pane: a single panel serves as both sides
        editL = new JadePanel(this, true); // Select left panel
        editR = editL;
        add(editL, BorderLayout.CENTER);
        ////////////////////////////////////////////////////////////////////////////

        // Bottom message panel
        JPanel msgPane = new JPanel();
        msgPane.setLayout(new BorderLayout());
        // The text area and scroll pane below are created even when this panel is not added, so
        // Message and MessageSetup still work on them.
        if (parent.getPolicy().showMessageArea) {
            add(msgPane, BorderLayout.SOUTH);
        }

        // A one-row, read-only text area with no selection highlight. Its scrollbars stay off
        // until MessageSetup turns them on.
        message = new JTextArea(1, 10);
        message.setEditable(false);
        message.setHighlighter(null);
        message.setBackground(Color.white);
        message.setFont(displayFont);

        mscroll = new JScrollPane(message,
            JScrollPane.VERTICAL_SCROLLBAR_NEVER,
            JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        mscroll.setBorder(BorderFactory.createLoweredBevelBorder());
        msgPane.add(mscroll, BorderLayout.CENTER);

        // UIManager.put changes the look-and-feel default for every JToggleButton created
        // afterwards in the application, not only those in this pane.
        UIManager.put("ToggleButton.margin", new Insets(0, 0, 0, 0));

    } // end constructor

    // Constructor for the application window
    public JadePane(Jade parentPar, String cmdargsPar[], boolean standalone) {
        cmdargs = cmdargsPar;
        parent = parentPar;

        imageResources = new HashMap();
        eventThread = null;

        this.setBackground(UI.BGCOLOR);
        displayFont = new Font("SansSerif", Font.PLAIN, 12);

        // Layout
        setLayout(new BorderLayout());

        // Toolbar
        bbar = new JToolBar();
        bbar.putClientProperty("JToolBar.isRollover", Boolean.TRUE);
        add(bbar, BorderLayout.NORTH);

        // Module edit pane
        editL = new JadePanel(this, true); // Select left panel
        // The standalone form has two separate panels, so Select can choose between them.
        editR = new JadePanel(this, false);

        split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, editL, editR);
        split.setOneTouchExpandable(true);
        // A resize weight of 1.0 gives all extra width to the left panel. The divider location of
        // 1.0 asks for the divider at the far right edge.
        split.setResizeWeight(1.0);
        split.setMinimumSize(new Dimension(0, 0));
        split.setDividerLocation(1.0);

        add(split, BorderLayout.CENTER);

        // Bottom message panel
        JPanel msgPane = new JPanel();
        msgPane.setLayout(new BorderLayout());
        add(msgPane, BorderLayout.SOUTH);

        message = new JTextArea(1, 10);
        message.setEditable(false);
        message.setHighlighter(null);
        message.setBackground(Color.white);
        message.setFont(displayFont);

        mscroll = new JScrollPane(message,
            JScrollPane.VERTICAL_SCROLLBAR_NEVER,
            JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        mscroll.setBorder(BorderFactory.createLoweredBevelBorder());
        msgPane.add(mscroll, BorderLayout.CENTER);

        // Only the standalone window gets a bar. When progress is null, all the progress methods
        // do nothing.
        if (standalone) {
            progress = new JProgressBar();
            progress.setPreferredSize(new Dimension(75, 20));
            progress.setBorder(BorderFactory.createLoweredBevelBorder());
            msgPane.add(progress, BorderLayout.EAST);
        } else {
            progress = null;
        }

        UIManager.put("ToggleButton.margin", new Insets(0, 0, 0, 0));

        // Add the tool buttons
        AddToolButton("/org/galreto/icons/exit.gif", "Exit", this);
        AddToolSeparator();

        AddToolButton("/org/galreto/icons/newFolder.gif", NEW, this);
        AddToolButton("/org/galreto/icons/openFolder.gif", OPEN, this);
        AddToolButton("/org/galreto/icons/openFolder.gif", OPEN_URL, this);
        AddToolButton("/org/galreto/icons/closeFolder.gif", CLOSE, this);
        AddToolButton("/org/galreto/icons/save.gif", SAVE, this);
        AddToolButton("/org/galreto/icons/saveas.gif", SAVEAS, this);
        AddToolButton("/org/galreto/icons/saveall.gif", SAVEALL, this);
        AddToolSeparator();

        AddToolButton("/org/galreto/icons/newDoc.gif", NEWMODULE, this);
        AddToolButton("/org/galreto/icons/deleteDoc.gif", DELMODULE, this);
        AddToolButton("/org/galreto/icons/newAspect.gif", ADDASPECT, this);

        // Top message line: splash identification
        Message(parent.getBanner());

        // The parent is passed as the JFrame that receives the menu bar. Menu items use the same
        // command strings as the toolbar buttons.
        AddMenuBar(parent);
    } // end constructor

    /**
     * If the resource cannot be loaded, this returns a text button whose label is the resource
     * path, so the command can still be clicked.
     */
    public JButton ImageButton(String fname) {
        Image im = GetImageResource(fname);
        if (im == null) {
            return new JButton(fname);
        } else {
            ImageIcon imIcon = new ImageIcon(im);
            return new JButton(imIcon);
        }
    }

    public JButton AddToolButton(String fname, String name,
                                 ActionListener listener) {
        return AddToolButton(bbar, fname, name, listener);
    }

    public JButton AddToolButton(JToolBar bar, String fname, String name,
                                 ActionListener listener)
    {
        // The tooltip and the action command both come from name, so the listener receives name,
        // not the icon path.
        JButton b = ImageButton(fname);
        b.setToolTipText(name);
        b.setActionCommand(name);
        b.addActionListener(listener);
        bar.add(b);
        return b;
    }

    public JToggleButton ImageToggleButton(String fname) {
        Image im = GetImageResource(fname);
        if (im == null) {
            // As ImageButton: with no image, a text button labelled with the resource path.
            return new JToggleButton(fname);
        }
        ImageIcon imIcon = new ImageIcon(im);
        return new JToggleButton(imIcon);
    }

    public JToggleButton AddToolToggleButton(String fname, String name,
                                             ActionListener listener) {
        return AddToolToggleButton(bbar, fname, name, listener);
    }

    public JToggleButton AddToolToggleButton(JToolBar bar, String fname,
                                             String name,
                                             ActionListener listener)
    {
        JToggleButton b = ImageToggleButton(fname);
        b.setToolTipText(name);
        b.setActionCommand(name);
        b.addActionListener(listener);
        bar.add(b);
        return b;
    }

    public void AddToolSeparator() {
        AddToolSeparator(bbar);
    }

    public void AddToolSeparator(JToolBar bar) {
        bar.addSeparator();
    }

    public void ErrorDialog(String S) {
        GuiDialog errDialog = new GuiDialog(parent, "Error Message", true);
        errDialog.ShowErrorMessage(S);
    }

    public void ErrorMessage(String S) {
        // Prints the text to standard output and also shows it in the message line through
        // Message, which handles any thread.
        System.out.println(S); //leave a trace
        Message(S);
    }

    public String getLibURL() {
        // JOptionPane returns null when the dialog is cancelled, and the OPEN_URL branch checks
        // for that.
        return JOptionPane.showInputDialog(null, "Enter URL for library:");
    }

    public void MessageSetup(int lines, boolean scrollOK) {
        // The row count sets the height of the message area. scrollOK switches both scrollbars
        // between as-needed and never.
        message.setRows(lines);
        mscroll.setHorizontalScrollBarPolicy(scrollOK ?
            JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED :
            JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        mscroll.setVerticalScrollBarPolicy(scrollOK ?
            JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED :
            JScrollPane.VERTICAL_SCROLLBAR_NEVER);
    }

    public void Message(String S) {
        // On the event thread the text is set at once, with null clearing it. From any other
        // thread the text is stored and UpdateMessage is posted.
        if (Thread.currentThread() == eventThread) {
            if (S != null) {
                if (!message.getText().equals(S)) {
                    message.setText(S);
                }
            } else {
                message.setText("");
            }
            // Toolkit.sync pushes pending display output, so the new text can appear while the
            // event thread is still busy with the current command.
            Toolkit.getDefaultToolkit().sync();
        } else {
            nextMessage = S;
            SwingUtilities.invokeLater(UpdateMessage);
        }
    }

    public void ClearMessage(String S) {
        // Clears only when S is null or S is still the text shown. For example, a caller that
        // showed "Loading" and later calls ClearMessage("Loading") leaves alone a newer "Saved"
        // message. Passing null always clears.
        if ((S == null) || message.getText().equals(S)) {
            Message("");
        }
    }

    /** Merge a filename against a pathname holding a file or directory. */
    public String MergePathnames(File origPath, String merge) {
        // The path is resolved to its canonical form and cut at the last separator. If
        // canonicalization throws, getParent is used instead. For /a/b/lib.xml merged with
        // "x.xml", the base becomes /a/b.
        String originalPathname;
        try {
            originalPathname = origPath.getCanonicalPath();
            int index = originalPathname.lastIndexOf(File.separatorChar);
            if (index != -1) {
                originalPathname = originalPathname.substring(0, index);
            }
        } catch (Exception e) {
            originalPathname = origPath.getParent();
        }
        return MergePathnames(originalPathname, merge);
    }

    /** Merge a filename against a pathname holding a directory. */
    public String MergePathnames(String originalPathname, String newFile) {
        // A name is treated as absolute and returned unchanged when it starts with the separator
        // or has a drive colon as its second character and is longer than two characters, or when
        // there is no base. For example, "C:\\x.xml" is returned as is, while "x.xml" against
        // "/a/b" gives "/a/b/x.xml" with "/" as the separator.
        if (newFile.startsWith(File.separator) ||
                (newFile.length() > 2 && newFile.charAt(1) == ':') ||
                (originalPathname == null)) {
            return newFile;
        }
        return originalPathname + File.separator + newFile;
    }

    public File GetFile(int inputOrOutput) {
        return GetFile(inputOrOutput, null, null);
    }

    public File GetFile(int inputOrOutput, String title) {
        return GetFile(inputOrOutput, title, null);
    }

    public File GetFile(int inputOrOutput, String title, File defaultFile) {
        // The chooser opens in the parent's last directory, and an approved choice updates that
        // directory for the next dialog.
        JFileChooser chooser = new JFileChooser(parent.lastDirectory);
        if (title != null) {
            chooser.setDialogTitle(title);
        }
        if (defaultFile != null) {
            chooser.setSelectedFile(defaultFile);
        }
        int retValue;
        // A value of 0 selects an open dialog. Any other value selects a save dialog.
        if (inputOrOutput == 0) {
            retValue = chooser.showOpenDialog(this);
        } else {
            retValue = chooser.showSaveDialog(this);
        }
        if (retValue == JFileChooser.CANCEL_OPTION) {
            return null; // User cancelled ok
        }
        if (retValue == JFileChooser.APPROVE_OPTION) {
            parent.lastDirectory = chooser.getCurrentDirectory().toString();
            return chooser.getSelectedFile();
        } else {
            ErrorMessage("File open failed");
            return null;
        }
    }

    public void testLoadLib() {
    }

    /** Get an image from an absolute pathname. */
    public Image GetImage(String fname, boolean isEncoded) {
        Image im = null;
        try {
            Toolkit toolkit = getToolkit();
            // Toolkit.getImage loads the image in the background. Callers that need the pixels can
            // wait with waitForImage.
            im = toolkit.getImage(fname);
            if (im == null) {
                System.out.println("Can't find image " + fname);
                return null;
            }
        } catch (Exception e) {
            System.out.println("Exception from getImage " + fname);
            return null;
        }
        return im;
    }

    /** Load an image from a resource, caching it by name. */
    public Image GetImageResource(String fname) {
        // Cached images are returned without touching the class path. A path beginning with "/" is
        // looked up from the class-path root.
        Image im = (Image)imageResources.get(fname);
        if (im == null) {
            try {
                URL fileURL = getClass().getResource(fname);
                // A missing resource makes fileURL null, and content that is not an ImageProducer
                // fails the cast. Both throw, and the catch below turns them into a null result.
                ImageProducer producer = (ImageProducer)fileURL.getContent();
                im = createImage(producer);
            } catch (Exception e) {
                System.out.println("Exception in GetImageResource(" + fname +
                    "): " + e);
                im = null;
            }
            if (im != null) {
                imageResources.put(fname, im);
            }
        }
        return im;
    }

    /** Wait for an image to load. */
    public static void waitForImage(Image image, Component o) {
        // Blocks until image id 0 has finished loading or has failed. An interruption or other
        // exception is ignored, so the method always returns.
        try {
            MediaTracker tracker = new MediaTracker(o);
            tracker.addImage(image, 0 /* id */);
            tracker.waitForID(0 /* id */);
        } catch (Exception e) {
        }
    }

    /** Use the progress bar (if present). */
    public synchronized boolean ProgressStart(Object owner) {
        // Synchronized with ProgressStop so that only one owner can claim the bar at a time.
        // Returns false when there is no bar or it is already in use, and otherwise resets the
        // value to 0 and posts a repaint.
        if (progress != null && progressOwner == null) {
            progressOwner = owner;
            progressValue = 0;
            SwingUtilities.invokeLater(UpdateProgress);
            return true;
        }
        return false;
    }

    public boolean ProgressStart(Object owner, Color c) {
        return ProgressStart(owner);
    }

    /**
     * A stop from an object that does not own the bar changes nothing. The value is reset to 0 so
     * the next user starts from an empty bar.
     */
    public synchronized long ProgressStop(Object owner) {
        if (progress != null && progressOwner == owner) {
            progressOwner = null;
            progressValue = 0;
            SwingUtilities.invokeLater(UpdateProgress);
        }
        return 0;
    }

    public void ProgressReport(Object owner, double completionFraction) {
        if (progress != null && progressOwner == owner) {
            // The fraction is scaled to a whole percentage, and the cast truncates, so 0.375
            // becomes 37. Reports from an object that does not own the bar are dropped.
            progressValue = (int)(100.0 * completionFraction);
            SwingUtilities.invokeLater(UpdateProgress);
        }
    }

    // See if a command-line argument has been defined.
    public String GetParameter(String param) {
        // A "--name value" argument returns the following argument, and a "-name" flag returns the
        // flag itself. Matching uses endsWith, so the leading dashes are not part of the name. For
        // example, {"--reporterrors", "err.log"} gives "err.log", while {"-reporterrors"} gives
        // "-reporterrors", which actionPerformed treats as "print to the console". The "--" test
        // must come first because such arguments also start with "-". A "--name" with no value
        // after it, or a pane with no arguments, gives null.
        for (int i = 0; cmdargs != null && i < cmdargs.length; i++) {
            // The "--" test has to come first because a "--name" argument also starts with "-".
            if (cmdargs[i].startsWith("--") && cmdargs[i].endsWith(param)) {
                return i + 1 < cmdargs.length ? cmdargs[i + 1] : null;
            } else if (cmdargs[i].startsWith("-") && cmdargs[i].endsWith(param)) {
                return cmdargs[i];
            }
        }
        return null;
    }

    /** Return the selected pane. */
    public Component Selectee() {
        // Returns the right panel whenever the left one is not selected, even if neither is marked
        // selected.
        return editL.getSelected() ? editL : editR;
    }

    public void Select(JadePanel thePane) {
        // Marks only the given panel as selected and clears the other. When both fields refer to
        // one panel, it ends selected only if it is thePane.
        editL.setSelected(editL == thePane);
        editR.setSelected(editR == thePane);
    }

    public void actionPerformed(ActionEvent event) {
        // Records the dispatching thread, so Message calls made from here on this thread update
        // the text directly.
        eventThread = Thread.currentThread();
        String cmd = event.getActionCommand();
        // A null argument makes ClearMessage always clear, so no message from an earlier command
        // stays on screen.
        ClearMessage(null); // Clobber message at start of command
        try {
            // Each branch returns after handling its command. Commands that match no branch, such
            // as NEWMODULE, DELMODULE, ADDASPECT and the View and Simulate menu items, are passed
            // to the selected JadePanel's actionPerformed.
            if (cmd.equals("Exit")) {
                if (parent != null) {
                    // Exit goes through the parent's windowClosing handler with a null event.
                    parent.windowClosing(null);
                }
                return;
            }

            if (cmd.equals(NEW)) {
                // Interactively create a new library.
                Library L = Library.NewLibrary(parent);
                ((JadePanel)Selectee()).SelectLibrary(L);
                return;
            }

            if (cmd.equals(CLOSE)) {
                // The library shown in the selected side leaves the list, and neither side shows it.
                Library L = ((JadePanel)Selectee()).library;
                // Closing with no library shown in the selected panel does nothing. Otherwise both
                // panels are told, because either one may be showing the closed library.
                if (L != null) {
                    Library.libraries.remove(L);
                    editL.LibraryClosed(L);
                    editR.LibraryClosed(L);
                }
                return;
            }

            if (cmd.equals(OPEN)) {
                // GetFile(0) shows an open dialog and returns null on cancel. getCanonicalPath can
                // throw, and the catch below reports that failure.
                File fp = GetFile(0);
                if (fp != null) {
                    Library.LoadLibrary(this, fp.getCanonicalPath());
                }
                return;
            }

            if (cmd.equals(OPEN_URL)) {
                String urlString = getLibURL();
                if (urlString != null) {
                    Library.LoadLibraryURL(this, urlString);
                }
                return;
            }

            if (cmd.equals(SAVE)) {
                // Save acts on the library of the module shown in the selected panel and passes a
                // null file, while SAVEAS passes the file the user chose.
                Module module = ((JadePanel)Selectee()).currentModule;
                if (module != null) {
                    module.library.domSave(this, null);
                }
                return;
            }
            if (cmd.equals(SAVEAS)) {
                Module module = ((JadePanel)Selectee()).currentModule;
                if (module == null) {
                    return;
                }
                // The dialog is titled with the library name and starts at the library's source
                // file.
                File fp = GetFile(1, "Save library: " + module.library.name,
                    module.library.sourceFile());
                if (fp == null) {
                    return; // User cancelled
                }
                String name = module.library.name;
                // Because of short-circuit evaluation, the confirmation dialog appears only when
                // the chosen name differs from the library name plus ".xml". For example, library
                // "gates" saved as "gates.xml" is written at once, while "other.xml" asks first
                // and is saved only when ShowMessage returns true.
                if (fp.getName().equals(name + ".xml") ||
                        new GuiDialog(parent, "Veryify library name", true)
                    .ShowMessage("Library " + name +
                    " should be saved in a file called\n" + name +
                    ".xml otherwise Jade won't be able to find it!\nClick OKAY to proceed, or CANCEL to specify a new name.")) {
                    if (fp != null) {
                        module.library.domSave(this, fp);
                    }
                }
                return;
            }
            if (cmd.equals(SAVEALL)) {
                SaveAllFiles();
                return;
            }
            if (cmd.equals(LISTENER)) {
                parent.getInterpWindow().setVisible(true);
                return;
            }
            // Pass on to JadePanel
            ((JadePanel)Selectee()).actionPerformed(event);
            return;
        } catch (Exception e) {
            // Any exception from a command is shown in the message line first, whatever
            // reporterrors says.
            Message("Internal error: " + e);

            // No reporterrors argument gives null and no report. The bare flag "-reporterrors"
            // sends the stack trace to the console. "--reporterrors file" gives a file name to
            // append to.
            String outfilename = GetParameter("reporterrors");
            if (outfilename != null) {
                if (outfilename.equals("-reporterrors")) {
                    // Goes to console.
                    e.printStackTrace(System.out);
                } else {
                    try {
                        // The true argument opens the file in append mode, so each failure adds
                        // one line describing it plus a stack trace after earlier reports.
                        PrintWriter warningFile =
                            new PrintWriter(new FileOutputStream(outfilename,
                            true));
                        String timestamp = DateFormat.getDateTimeInstance(
                            DateFormat.MEDIUM, DateFormat.SHORT).
                            format(new Date());
                        // Properties that are not set fall back to "???" so the record line is
                        // always complete.
                        String user = System.getProperty("user.name", "???");
                        String host = System.getProperty("hostname", "???");
                        String version = parent.getBanner();
                        warningFile.println("version=\"" + version + "\" time=\"" +
                            timestamp + "\" user=\"" + user + "@" + host +
                            "\" action=\"" + cmd + "\"");
                        // Any failure while writing the report is swallowed, so logging never
                        // raises a second exception from the listener.
                        e.printStackTrace(warningFile);
                        warningFile.close();
                    } catch (Exception ee) {}
                }
            }
            return;
        }
    } // end actionPerformed

    /** Offer to save all libraries that need saving. */
    public boolean SaveAllFiles() {
        // The two lists are parallel: the check box at index i stands for the library at index i.
        ArrayList cbList = new ArrayList();
        ArrayList libList = new ArrayList();
        int nLibs = Library.libraries.size();
        for (int i = 0; i < nLibs; i++) {
            Library lib = (Library)Library.libraries.elementAt(i);
            // Only libraries that need saving are offered, and each check box starts ticked.
            if (lib.NeedsSaving()) {
                cbList.add(new JCheckBox(lib.toString(), null, true));
                libList.add(lib);
            }
        }
        // When no library needs saving, no dialog is shown and the method returns true.
        if (!cbList.isEmpty()) {
            GuiDialog saveBuffers =
                new GuiDialog(parent, "Save Buffers", false);
            JButton quitButton =
                new JButton("Exit without saving");
            JButton saveButton =
                new JButton("Exit");
            JButton cancelButton = new JButton("Cancel");
            // The button labelled "Exit" saves the ticked libraries. "Exit without saving" saves
            // nothing but still lets the method return true.
            saveBuffers.AddButton(saveButton);
            saveBuffers.AddButton(quitButton);
            saveBuffers.AddButton(cancelButton);
            JPanel cbPanel = new JPanel();
            saveBuffers.getContentPane().add("North",
                new JLabel("Select which libraries to save:"));
            saveBuffers.getContentPane().add("Center", cbPanel);
            cbPanel.setLayout(new GridLayout(0, 1));
            int n = cbList.size();
            for (int i = 0; i < n; i++) {
                cbPanel.add((JCheckBox)cbList.get(i));
            }

            saveBuffers.pack();
            // A true result from Show makes the method return false without saving, as Cancel
            // does.
            if (saveBuffers.Show(0, 0)) {
                return false;
            }

            if (saveBuffers.exitButton == cancelButton) {
                return false;
            }

            // After the dialog closes, exitButton holds the button that closed it. Only the save
            // button leads to domSave for each library still ticked.
            if (saveBuffers.exitButton == saveButton) {
                for (int i = 0; i < n; i++) {
                    if (((JCheckBox)cbList.get(i)).isSelected()) {
                        ((Library)libList.get(i)).domSave(this, null);
                    }
                }
            }
        }
        // True means there was nothing to save, or the user chose one of the two exit buttons.
        return true;
    }

    public void AddMenuBar(JFrame frame) {
        // The menu bar is installed on the given frame. Every item is labelled with its command
        // string and sends its action to this pane.
        menuBar = new JMenuBar();
        frame.setJMenuBar(menuBar);

        menu1 = AddToMenuBar(menuBar, "File");
        AddMenuItem(this, menu1, JadePane.NEW);
        AddMenuItem(this, menu1, JadePane.OPEN);
        AddMenuItem(this, menu1, JadePane.OPEN_URL);
        AddMenuItem(this, menu1, JadePane.SAVE);
        AddMenuItem(this, menu1, JadePane.SAVEAS);
        AddMenuItem(this, menu1, JadePane.SAVEALL);
        AddMenuItem(this, menu1, JadePane.NEWMODULE);
        AddMenuItem(this, menu1, JadePane.DELMODULE);
        AddMenuItem(this, menu1, JadePane.ADDASPECT);
        AddMenuItem(this, menu1, JadePane.CLOSE);
        AddMenuItem(this, menu1, "Exit");

        //Build second menu in the menu bar.
        menu2 = AddToMenuBar(menuBar, "View");
        // These View items match no branch in actionPerformed here, so they reach the selected
        // JadePanel, as the Simulate items below do.
        AddMenuItem(this, menu2, "Display 1 plot channel");
        AddMenuItem(this, menu2, "Display 2 plot channels");
        AddMenuItem(this, menu2, "Display 4 plot channels");
        AddMenuItem(this, menu2, "Display 8 plot channels");
        AddMenuItem(this, menu2, "Display 16 plot channels");

        menu3 = AddToMenuBar(menuBar, "Simulate");
        AddMenuItem(this, menu3, "Device-level Simulation");
        AddMenuItem(this, menu3, "Fast Transient Analysis");
        AddMenuItem(this, menu3,
            "Gate-level Simulation");
        AddMenuItem(this, menu3,
            "Stop Simulation");
        AddMenuItem(this, menu3,
            "Switch to plot window");
        AddMenuItem(this, menu3,
            "Complete checkoff");

        menu4 = AddToMenuBar(menuBar, "Options");
        // A check-box item with the LISTENER command, which actionPerformed handles by showing the
        // parent's interpreter window.
        AddCheckBoxMenuItem(this, menu4, JadePane.LISTENER);
    }

    public JMenu AddToMenuBar(JMenuBar menuBar, String name) {
        // Creates the named menu, appends it to the bar in call order, and returns it so items can
        // be added.
        JMenu menu = new JMenu(name);
        menu.getAccessibleContext().setAccessibleDescription(
            "The only menu in this program that has menu items");
        menuBar.add(menu);
        return menu;
    }

    public void AddMenuItem(ActionListener aListener, JMenu menu,
                            String name,
                            int mnem, int aKeyCode, int modifier) {
        // The mnemonic is given to the item's constructor. The key code and modifier mask are
        // combined into the accelerator keystroke through KeyStroke.getKeyStroke.
        JMenuItem menuItem = new JMenuItem(name, mnem);
        menuItem.setAccelerator(KeyStroke.getKeyStroke(
            aKeyCode, modifier));
        menuItem.getAccessibleContext().setAccessibleDescription(
            "This doesn't really do anything");
        menu.add(menuItem);
        menuItem.addActionListener(aListener);
    }

    public void AddMenuItem(ActionListener aListener, JMenu menu,
                            String name) {
        JMenuItem menuItem = new JMenuItem(name);
        menu.add(menuItem);
        menuItem.addActionListener(aListener);
    }

    public void AddCheckBoxMenuItem(ActionListener aListener, JMenu menu,
                                    String name,
                                    int mnem, int aKeyCode, int modifier) {
        // A JCheckBoxMenuItem toggles its check mark on each click and also fires an action event
        // to the listener.
        JMenuItem menuItem = new JCheckBoxMenuItem(name);
        menuItem.setAccelerator(KeyStroke.getKeyStroke(aKeyCode, modifier));
        menuItem.getAccessibleContext().setAccessibleDescription(
            "This doesn't really do anything");
        menu.add(menuItem);
        menuItem.addActionListener(aListener);
    }

    public void AddCheckBoxMenuItem(ActionListener aListener, JMenu menu,
                                    String name) {
        // A check-box item with no mnemonic or accelerator. Its label is also its action command.
        JMenuItem menuItem = new JCheckBoxMenuItem(name);
        menu.add(menuItem);
        menuItem.addActionListener(aListener);
    }

} // end class JadePane
