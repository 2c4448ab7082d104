/*
 * Runs the main application window: a JFrame whose content pane is a desktop that holds internal
 * frames (heatmap editors and dialogs) and draws overlay elements on top of them. The static main
 * method builds the workspace, starts a py4j gateway bound to it and, unless the first argument is
 * "headless", shows the window. Heatmaps reach the screen through the display and add methods.
 * Files, zip archives, spreadsheets and saved workspaces are loaded through the load methods,
 * which feed the recent-files menu. State shared across the class includes the overlay list, the
 * unsaved-changes flag that guards window closing, and a countdown that a timer uses to move
 * frames back into view after a resize.
 */
package oliver.ui.workspace;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDesktopPane;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

import net.lingala.zip4j.model.FileHeader;

import oliver.io.FileChooserUtil;
import oliver.io.SpreadsheetReader;
import oliver.io.heatmapio.HeatmapIo;
import oliver.io.heatmapio.SpreadsheetHeatmapIo;
import oliver.io.workspaceio.WorkspaceIo;
import oliver.listener.InternalFrameAdditionListener;
import oliver.logic.Logic;
import oliver.logic.LogicalBranchingInterface;
import oliver.logic.impl.LoadFromZip;
import oliver.map.Heatmap;
import oliver.overlay.LinkBandSet;
import oliver.overlay.OverlayElement;
import oliver.scripting.ScriptRunner;
import oliver.ui.HmInternalFrame;
import oliver.ui.components.DragAndDropFiles;
import oliver.ui.components.RecentFilesMenu;
import oliver.ui.components.ScriptingUi;
import oliver.ui.components.TryWithErrorDialog;
import oliver.ui.logicdialog.LoadFromZipDialog;
import oliver.ui.logicdialog.SeriesSelectionDialogUi;
import oliver.ui.mapeditor.HeatmapEditorUi;
import oliver.util.Preferences;
import oliver.util.UpdateChecker;

import org.apache.log4j.BasicConfigurator;

import py4j.GatewayServer;
import py4j.Py4JNetworkException;

/**
 * Class to encapsulate a JFrame, managed JDesktopPane, JPanes and their data (currently workspace logic and loaded
 * heatmaps).
 */
public final class HmWorkspace {
    
    private static final Preferences prefs = Preferences.getInstance();

    /**
     * Tooltips get an unlimited dismiss delay, so they stay until the pointer leaves. The gateway
     * is started even in headless mode, so scripts can still drive a workspace that is never
     * shown. A socket error only shows a message and startup continues.
     */
    public static void main(String[] args) throws Exception {

        BasicConfigurator.configure();
        ToolTipManager.sharedInstance().setDismissDelay(Integer.MAX_VALUE);
        
        System.out.println("Maximum Memory Available: " + reportBytes(Runtime.getRuntime().maxMemory()));

        final HmWorkspace workspace = new HmWorkspace();

        GatewayServer gatewayServer = new GatewayServer(workspace);
        try {
            gatewayServer.start(true);
        } catch (Py4JNetworkException e) {
            JOptionPane.showMessageDialog(null, 
                    "It appears that another program (perhaps another instance of OLIVER) is occupying the socket needed to connect to a python editor.", 
                    "Unable to initialize python connection (py4j)", 
                    JOptionPane.ERROR_MESSAGE);
        }

        // If workspace was not opened headless, then check if an update is available and
        // display an alert dialog if so.
        if (args.length > 0 && args[0].equalsIgnoreCase("headless")) {
            // Returning here skips setVisible, so the drop target and the frame-nudge timer are
            // never installed.
            return;
        }
        
        // Update-check failures are only printed, so a network problem never blocks startup.
        try {
            if (UpdateChecker.isUpdateAvailable()) {
                UpdateChecker.showUpdateWarning();
            }
        }
        catch (Exception e) { // Catch any exceptions thrown by the checker and print them, but don't display
            e.printStackTrace();
        }
        workspace.setVisible(true);
    }
    
    /**
     * Uses decimal units and integer division, so values are truncated rather than rounded:
     * 999,999 gives "999 kilobytes" and 2,147,483,648 gives "2 gigabytes".
     */
    private static String reportBytes(long count) {
        if (count < 1000) {
            return count + " bytes";
        } else if (count < 1000000) {
            return (count / 1000) + " kilobytes";
        } else if (count < 1000000000) {
            return (count / 1000000) + " megabytes";
        } else {
            return (count / 1000000000) + " gigabytes";
        }
    }

    final JFrame frame = new JFrame();
    private final List<InternalFrameAdditionListener> listeners = new ArrayList<>();

    /**
     * Painted after all child components and sent every mouse move, drag and click on the bare
     * desktop, so overlays appear above the frames.
     */
    final List<OverlayElement> overlays = new ArrayList<>();
    
    private JCheckBoxMenuItem showBandsItem;
    
    /**
     * Set when a heatmap editor is added or closed, cleared only by a successful save, and checked
     * when the window is closing.
     */
    private boolean unsavedChanges = false;

    private final ScriptRunner scriptRunner;

    /**
     * A resize sets this to 3 and each 100 ms timer tick decrements it. Nudging runs only on the
     * tick that sees exactly 0, so it happens about four ticks after the last resize and then
     * stays idle as the value goes negative. Repeated resizes keep resetting it, which delays the
     * nudge.
     */
    int frameNudgeCountdown = 0;
    private Timer frameNudgeTimer = null;

    private final RecentFilesMenu recentFilesMenu;

    public HmWorkspace() throws Exception {

        // Created first because the script menu built below and every heatmap editor added later
        // use this runner.
        this.scriptRunner = new ScriptRunner(this);

        String version = this.getClass().getPackage().getImplementationVersion();
        // The implementation version comes from the package manifest; when it is null, as in an
        // unpackaged run, the title has no version suffix.
        frame.setTitle("OLIVER" + (version == null ? "" : " V" + version));
        frame.setContentPane(new JDesktopPane() {
            {
                this.setBackground(Color.WHITE);
            }

            @Override
            public void paint(Graphics gfx) {
                // following line paints the JFrame, images, and child components
                // overlays after so everything else appears under it.
                super.paint(gfx);
                for (OverlayElement oe : overlays) {
                    oe.draw(gfx);
                }
            }
        });

        // These events arrive when the pointer is over the desktop itself, so no internal frame
        // contains the mouse and every frame's flag is cleared. Overlays get the coordinates plus
        // a flag that is true while dragging.
        frame.getContentPane().addMouseMotionListener(new MouseMotionListener() {
            @Override
            public void mouseDragged(MouseEvent me) {
                for (OverlayElement oe : overlays) {
                    oe.mouseMoved(me.getX(), me.getY(), true);
                }
                for (HmInternalFrame hmif : getOpenInternalFrames()) {
                    hmif.mouseContained = false;
                }
            }

            @Override
            public void mouseMoved(MouseEvent me) {
                for (OverlayElement oe : overlays) {
                    oe.mouseMoved(me.getX(), me.getY(), false);
                }
                for (HmInternalFrame hmif : getOpenInternalFrames()) {
                    hmif.mouseContained = false;
                }
            }
        });
        frame.getContentPane().addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent me) {
                // A click count of 2 counts as a double click; every other count, including triple
                // clicks, is passed on as a single click.
                if (me.getClickCount() == 2) {
                    for (OverlayElement oe : overlays) {
                        oe.mouseDoubleClicked();
                    }
                } else {
                    for (OverlayElement oe : overlays) {
                        oe.mouseClicked();
                    }
                }
            }
        });

        // Check each time the window is resized
        // to see if any frames are not fully visible, if so
        // nudge them back onto the screen
        frame.addComponentListener(new ComponentAdapter(){
            @Override
            public void componentResized(ComponentEvent ce) {
                // Start countdown timer from 3 frame nudge checks
                frameNudgeCountdown = 3;
            }
        });
        
        // Closing is handled by the listener below, which can decline it; with any other default
        // the window could close before the unsaved-changes prompt.
        frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        frame.addWindowListener(new WindowAdapter(){
            @Override
            public void windowClosing(WindowEvent we) {
                if (unsavedChanges) {
                    if (!closingWarning()) {
                        return;
                    }
                }
                // The timer is cancelled and every frame disposed before exit, and only after the
                // user has agreed to close.
                frameNudgeTimer.cancel();
                for (HmInternalFrame hmif : getOpenInternalFrames()) {
                    hmif.dispose();
                }
                frame.dispose();
                System.exit(0);
            }
        });

        JMenuBar menuBar = new JMenuBar();
        
        WsFileMenu fileMenu = new WsFileMenu(this);
        // Kept as fields because loading records recent files here, and the close listener in
        // add() toggles the show-bands item.
        recentFilesMenu = fileMenu.recentFilesMenu;
        menuBar.add( fileMenu );
        menuBar.add( new WsToolsMenu( this ) );
        WsViewMenu viewMenu = new WsViewMenu(this);
        showBandsItem = viewMenu.showBandsItem;
        menuBar.add( viewMenu );
        menuBar.add( new WsHelpMenu( this ) );

        ScriptingUi scriptingUi = new ScriptingUi(scriptRunner);
        menuBar.add( scriptingUi.getScriptMenu(this));

        frame.setJMenuBar(menuBar);

        frame.setExtendedState(JFrame.NORMAL); // set whether the window is normal size or maximized.

        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        int width  = (int) screenSize.getWidth();  // screen width in pixels
        int height = (int) screenSize.getHeight(); // screen height in pixels

        // The window starts at 80% of the screen and centered, e.g. 1536 x 864 on a 1920 x 1080
        // screen.
        frame.setSize( width * 8 / 10, height * 8 / 10 );
        frame.setLocationRelativeTo( null );        // center on the screen
    }

    /**
     * Each axis is corrected on its own. A frame past the left or top edge moves to 0; one past
     * the right edge is placed 15 px inside the window width, and one past the bottom 62 px inside
     * the window height, never below 0. Example: window width 1000, frame width 400 at x = 700
     * gives x = 585.
     */
    private void nudgeOffsceenFrames() {
        for (HmInternalFrame hmif : getOpenInternalFrames()) {
            if (hmif.getX() < 0) {
                hmif.setLocation(0, hmif.getY());
            }
            else if (hmif.getX() + hmif.getWidth() > frame.getWidth()) {
                hmif.setLocation(Math.max(0, frame.getWidth() - hmif.getWidth() - 15), hmif.getY());
            }
            if (hmif.getY() < 0) {
                hmif.setLocation(hmif.getX(), 0);
            }
            else if (hmif.getY() + hmif.getHeight() > frame.getHeight()) {
                hmif.setLocation(hmif.getX(), Math.max(0, frame.getHeight() - hmif.getHeight() - 62));
            }
        }
    }
        

    public void setToolTipText(String tooltip) {
        ((JDesktopPane) frame.getContentPane()).setToolTipText(tooltip);
    }

    public void repaint() {
        frame.repaint();
    }

    public Container getContentPane() {
        return frame.getContentPane();
    }

    private void setVisible(boolean visible) {
        frame.setVisible(visible);

        if (visible) {
            // Each dropped file goes through the same loader as the recent-files menu, so
            // workspaces, zips and heatmap files are told apart by extension.
            frame.setDropTarget(new DragAndDropFiles(frame, filesToLoad -> {
                for (File file : filesToLoad) {
                    loadRecentFile(file);
                }
            }));
        }

        // The null check keeps a second setVisible(true) from starting another timer. The first
        // tick comes after 100 ms and then every 100 ms. The work is handed to the event thread,
        // which also handles resizes and owns the frames.
        if (visible && frameNudgeTimer == null) {
            // Start thread with timer that checks that all frames are on screen 10 times
            // a second
            frameNudgeTimer = new Timer() {{
                schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // each tick runs on the event thread, where resizes reset the countdown
                        // and the frames live
                        SwingUtilities.invokeLater(() -> {
                            if (frameNudgeCountdown == 0) {
                                nudgeOffsceenFrames();
                            }
                            frameNudgeCountdown--;
                        });
                    }
                }, 100, 100);
            }};
        }
    }

    /**
     * The zip is recorded as recent before the dialog opens. Entries load only when the dialog's
     * okay action runs, using the entries selected at that moment.
     */
    void launchLoadFromZipDialogUi(File zip) throws Exception {
        recentFilesMenu.addRecentFile(zip);
        LoadFromZipDialog lfz = new LoadFromZipDialog(this, zip);
        lfz.setOkayAction(() -> tryLoadHeatmapsFromZipEntries(lfz.logic, lfz.getSelectedEntries()));
        add(lfz);
    }

    /**
     * Each entry is wrapped in its own error dialog, so a failing entry is reported and skipped
     * while the rest still load and are displayed together.
     */
    private void tryLoadHeatmapsFromZipEntries(LoadFromZip lfz, List<FileHeader> entriesToLoad) {
        List<Heatmap> loadedHeatmaps = new ArrayList<>();
        for (FileHeader entry : entriesToLoad) {
            TryWithErrorDialog.tryWithErrorDialog(() -> {
                Heatmap hm = HeatmapIo.readFromStream(lfz.getInputStreamForEntry(entry), entry.getFileName());
                if (hm.getTitle() == null || hm.getTitle().trim().isEmpty()) {
                    hm.setTitle(entry.getFileName());
                }
                loadedHeatmaps.add(hm);
            }, frame, "There was an error loading a heatmp from the entry \"" + entry.getFileName() + "\"");
        }
        this.display(loadedHeatmaps.toArray(new Heatmap[0]));
    }

    /**
     * Loads the contents of the entries specified by entriesToLoad from lfz to Heatmap objects and displays them.
     * 
     * Entries without a title are titled with their file name.
     * 
     * @param lfz
     *            The LoadFromZip object from which to copy the entry contents.
     * @param entriesToLoad
     *            A List of entries (FileHeader objects) that could be loaded from the file represented by lfz.
     * @throws Exception
     *             Throws (or rethrows) any exceptions that occur when loading the entry contents into Heatmap objects.
     */
    public void loadHeatmapsFromZipEntries(LoadFromZip lfz, List<FileHeader> entriesToLoad) throws Exception {
        // Unlike the dialog path, the first failing entry throws out of the loop, and none of the
        // heatmaps read before it are displayed.
        List<Heatmap> loadedHeatmaps = new ArrayList<>();
        for (FileHeader entry : entriesToLoad) {
            Heatmap hm = HeatmapIo.readFromStream(lfz.getInputStreamForEntry(entry), entry.getFileName());
            if (hm.getTitle() == null || hm.getTitle().trim().isEmpty()) {
                hm.setTitle(entry.getFileName());
            }
            loadedHeatmaps.add(hm);
        }
        this.display(loadedHeatmaps.toArray(new Heatmap[0]));
    }
    
    /**
     * Reads tab-separated lines, using the first field as key and the second as value. Lines with
     * fewer than two fields are skipped and extra fields ignored, so "a\tb\tc" maps a to b. A
     * repeated key keeps its last value.
     */
    public Map<String, String> loadLutFromPath(String path) throws Exception {
        Map<String, String> result = new HashMap<>();
        try (BufferedReader br = new BufferedReader(new FileReader(new File(path)))) {
            String line;
            while ((line = br.readLine()) != null) {
                String[] parts = line.split("\t");
                if (parts.length < 2) {
                    continue;
                }
                result.put(parts[0], parts[1]);
            }
        }
        return result;
    }

    public void display(Logic... dl) throws Exception {
        DisplayInWorkspace.display(this, dl);
    }

    /**
     * Display's each given Heatmap in its own window.
     * 
     * Each window is offset by 20 pixels from the previous one. Heatmaps with zero rows are not displayed and an
     * error dialog is shown instead.
     * 
     * @param hms
     *            The series of Heatmap objects to be displayed.
     */
    public void display(Heatmap... hms) {
        // The offset grows only for heatmaps actually shown: three heatmaps with an empty second
        // one open at (0,0) and (20,20).
        int windowOffset = 0;
        for (Heatmap hm : hms) {
            if (hm.getRowCount() == 0) {
                JOptionPane.showMessageDialog(frame, "Cannot display heatmap with zero rows.\n"
                        + "title: \"" + hm.getTitle() + "\"", "Cannot display heatmap", JOptionPane.ERROR_MESSAGE);
                continue;
            }

            HeatmapEditorUi hmeui = new HeatmapEditorUi(hm, this);
            hmeui.setLocation(windowOffset, windowOffset);

            windowOffset += 20;

            add(hmeui);
        }
    }

    /**
     * The new editor has the target's size and sits 20 px down and right of it; the target frame
     * stays open.
     */
    public void displayHeatmapOverExistingFrame(Heatmap hm, HmInternalFrame target) {
        HeatmapEditorUi hmeui = new HeatmapEditorUi(hm, this);
        Rectangle targetBounds = target.getBounds();
        hmeui.setBounds(targetBounds.x + 20, targetBounds.y + 20, targetBounds.width, targetBounds.height);

        add(hmeui);
    }

    public void displayHeatmap(Heatmap hm) {
        this.display(hm);
    }

    /**
     * Launches a file-chooser that allows users to browse to where they want to save the current workspace.
     * 
     * @return 
     *      False if the user canceled, otherwise the result of saving the workspace.
     */
    boolean browseToSaveWorkspaceToFile() {
        try {
            // "xlsx" is passed as the default extension. Cancelling the chooser arrives as an
            // exception, which is turned into false.
            return saveWorkspaceToFile(FileChooserUtil.browseToSaveFile("Save workspace to file", WorkspaceIo.getSupportedFiletypes(), "xlsx"));
        }
        catch (LogicalBranchingInterface.UserCanceledException e) {
            return false;
        }
    }

    public void addOverlayElement(OverlayElement oe) {
        overlays.add(oe);
        this.repaint();
    }

    public void removeOverlayElement(OverlayElement oe) {
        overlays.remove(oe);
        this.repaint();
    }

    /**
     * Removing first means a frame that is already present is added again rather than held twice;
     * it ends up as the most recently added component.
     */
    public void add(HmInternalFrame hmif) {
        this.frame.remove(hmif);
        this.frame.add(hmif);
        hmif.show();
        if (HeatmapEditorUi.class.isAssignableFrom(hmif.getClass())) {
            HeatmapEditorUi hmeui = (HeatmapEditorUi)hmif;
            // Only heatmap editors are bound to the script runner and count as unsaved changes.
            hmeui.bindToScriptRunner(getScriptRunner());
            hmeui.addInternalFrameListener(new InternalFrameAdapter() {
                @Override
                public void internalFrameClosed(InternalFrameEvent ife) {
                    // When bands are shown, two clicks turn them off and on again, so the item's
                    // action runs twice and rebuilds the bands without the closed editor.
                    if (showBandsItem.isSelected()) {
                        showBandsItem.doClick();
                        showBandsItem.doClick();
                    }
                    unsavedChanges = true;
                }
            });
            unsavedChanges = true;
        }
        try {
            // Selection can be vetoed; this is only printed and the frame stays added.
            hmif.setSelected(true);
        } catch (Exception e) {
            e.printStackTrace();

        }

        // Listeners run after the frame is shown and selected, then the nudge moves it into view
        // at once without waiting for the timer.
        for (InternalFrameAdditionListener ifal : listeners) {
            ifal.frameAdded(hmif);
        }
        
        nudgeOffsceenFrames();

    }

    public List<HmInternalFrame> getAllInternalFrames() {
        return getAllInternalFrames(HmInternalFrame.class);
    }

    @SuppressWarnings("unchecked")
    public List<HmInternalFrame> getAllInternalFrames(Class<? extends HmInternalFrame> clazz) {

        // getAllFrames on the desktop also returns iconified frames, unlike getOpenInternalFrames,
        // which reads only the pane's direct children.
        JDesktopPane jdp = (JDesktopPane) frame.getContentPane();
        List<HmInternalFrame> result = new ArrayList<>();
        for (JInternalFrame jif : jdp.getAllFrames()) {
            if (clazz.isAssignableFrom(jif.getClass())) {
                result.add((HmInternalFrame) jif);
            }
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    public List<HmInternalFrame> getOpenInternalFrames(Class<? extends HmInternalFrame> clazz) {

        List<HmInternalFrame> result = new ArrayList<>();
        // Iconified frames are represented on the desktop by their icons, not by the frame, so
        // they are left out here.
        for (Component comp : frame.getContentPane().getComponents()) {
            if (clazz.isAssignableFrom(comp.getClass())) {
                result.add((HmInternalFrame) comp);
            }
        }
        return result;
    }

    public List<HmInternalFrame> getOpenInternalFrames() {
        return getOpenInternalFrames(HmInternalFrame.class);
    }

    @SuppressWarnings("unchecked")
    public List<HeatmapEditorUi> getOpenHeatmapUIs() {
        // Returns a new list, so callers such as DisplayInWorkspace.updateDisplays can dispose
        // editors while iterating over it.
        return new ArrayList<HeatmapEditorUi>() {
            {
                for (HmInternalFrame hmeui : getOpenInternalFrames(HeatmapEditorUi.class)) {
                    this.add((HeatmapEditorUi) hmeui);
                }
            }
        };
    }

    @SuppressWarnings("unchecked")
    public List<Heatmap> getOpenHeatmaps() {
        return new ArrayList<Heatmap>() {
            {
                for (HmInternalFrame hmeui : getOpenInternalFrames(HeatmapEditorUi.class)) {
                    this.add(((HeatmapEditorUi) hmeui).getHeatmap());
                }
            }
        };
    }

    /**
     * Compares with equals and returns the first matching open editor, or null when none shows the
     * heatmap.
     */
    public HeatmapEditorUi getUiForHeatmap(Heatmap heatmap) {
        for (HmInternalFrame hmeui : getOpenInternalFrames(HeatmapEditorUi.class)) {
            if (((HeatmapEditorUi) hmeui).getHeatmap().equals(heatmap)) {
                return (HeatmapEditorUi) hmeui;
            }
        }
        return null;
    }

    public void updateDisplays() {
        
        DisplayInWorkspace.updateDisplays(this);
    }

    void loadRecentFile(File inputFile) {
        TryWithErrorDialog.tryWithErrorDialog(() -> {
            String name = inputFile.getName().toLowerCase();
            // The extension is the lowercased text after the last dot; a name with no dot yields
            // the whole name.
            String ext = name.substring(name.lastIndexOf(".") + 1);
            // Workspace types are checked first, then ".zip", and any other file is tried as a
            // heatmap.
            if (WorkspaceIo.getSupportedFiletypes().contains(ext)) {
                loadWorkspaceFromFile(inputFile);
            } else {
                if (inputFile.getName().toLowerCase().endsWith(".zip")) {
                    launchLoadFromZipDialogUi(inputFile);
                } else {
                    Heatmap hm = loadHeatmapFromFile(inputFile);
                    // A null result means the transpose offer was declined or a series dialog took
                    // over, so nothing is added now.
                    if (hm == null) {
                        return;
                    }
                    HeatmapEditorUi hmeui = new HeatmapEditorUi(hm, this);
     
                    // Added directly rather than through display, so it opens at its default
                    // position.
                    add(hmeui);
                }
            }

        }, frame, MessageFormat.format("Exception while loading recent file \"{0}\"", inputFile.getName()));

    }

    private boolean saveWorkspaceToFile(File outputFile) {

        // a save that reports false (e.g. the HMS warning declined) is not a success
        boolean[] saved = {false};
        // True only when the error wrapper's result is true and the save itself reported true; a
        // saved workspace clears the flag and confirms with a message.
        return TryWithErrorDialog.tryWithErrorDialog(() -> {
            saved[0] = WorkspaceIo.saveToFile(this, outputFile);
            if (saved[0]) {
                this.unsavedChanges = false;
                JOptionPane.showMessageDialog(this.frame, MessageFormat.format("Finished saving file \"{0}\"", outputFile.getName()));
            }

        }, frame, "Exception while saving workspace") && saved[0];
    }

    /**
     * Loads a previously saved workspace from the given file back into the workspace.
     *
     * @param inputFile The file to load from.
     */
    void loadWorkspaceFromFile(File inputFile) {
        // The file is recorded as recent before loading, so it appears in the menu even if loading
        // fails.
        recentFilesMenu.addRecentFile(inputFile);
        TryWithErrorDialog.tryWithErrorDialog(() -> {
            // The result is combined with OR, so a load never clears changes that were already
            // pending.
            this.unsavedChanges = WorkspaceIo.loadFromFile(inputFile, this) || this.unsavedChanges;
        }, frame, MessageFormat.format("Error loading Workspace from file \"{0}\"", inputFile.getName()));
    }

    public Heatmap loadHeatmapFromPath(String path) throws Exception {
        return loadHeatmapFromFile(new File(path));
    }

    /**
     * Basic utility method for loading heatmaps from files.
     *
     * @param inputFile The file to load from.
     */
    public Heatmap loadHeatmapFromFile(File inputFile) throws Exception {
        // Recorded as recent before reading, whichever path is taken below.
        recentFilesMenu.addRecentFile(inputFile);
        try {
            return HeatmapIo.loadFromFile(inputFile);
        } catch (SpreadsheetHeatmapIo.SpreadsheetMissingTimeSeriesException ex) {
            // Declining the transposed load falls through to return null.
            int rval = JOptionPane.showConfirmDialog(frame, 
                    MessageFormat.format("It appears that the spreadsheet \"{0}\" is missing a time series (incrementing numbers on the first row),\n"
                            + "Would you like to load the transposed version of this spreadsheet?",
                             ex.spreadsheetName), 
                    "Missing Time Series", 
                    JOptionPane.YES_NO_OPTION);
            if (rval == JOptionPane.YES_OPTION) {
                SpreadsheetReader sr = SpreadsheetReader.readTransposed(inputFile);
                // The transposed heatmap is titled with the sheet name plus " (transposed)".
                return SpreadsheetHeatmapIo.loadHeatmapFromSpreadsheet(sr, ex.spreadsheetName + " (transposed)");
            }
        } catch (SpreadsheetHeatmapIo.SpreadsheetContainsMultipleSeriesException ex) {
            SeriesSelectionDialogUi ssd = new SeriesSelectionDialogUi(this, ex.subSheets.keySet());
            ssd.setOkayAction(() -> {
                List<String> selectedSeries = ssd.getSelectionSeries();
                List<Heatmap> loadedHeatmaps = new ArrayList<>();
                for (String serName : selectedSeries) {
                    TryWithErrorDialog.tryWithErrorDialog(() -> {
                        Heatmap hm = SpreadsheetHeatmapIo.loadHeatmapFromSpreadsheet(ex.subSheets.get(serName), null);
                        hm.setTitle(serName + " from " + inputFile.getName());
                        loadedHeatmaps.add(hm);
                    }, frame, MessageFormat.format("Error loading series \"{0}\" as a heatmap", serName));
                }
                this.display(loadedHeatmaps.toArray(new Heatmap[0]));
            });
            add(ssd);
        }
        return null;
    }

    public ScriptRunner getScriptRunner() {
        return scriptRunner;
    }

    public void addInternalFrameAdditionListener(InternalFrameAdditionListener ifal) {
        listeners.add(ifal);
    }

    /**
     * The image covers the whole JFrame, including its decorations and menu bar, and is as wide
     * and tall as the window.
     */
    public BufferedImage captureWorkspaceImage(int imageType) {

        int width = frame.getWidth();
        int height = frame.getHeight();
        
        BufferedImage result = new BufferedImage(width, height, imageType);
        frame.paint(result.getGraphics());
        
        return result;
    }

    public void updateOverlays() {
        // Only LinkBandSet overlays are recalculated; every overlay is redrawn by the repaint.
        for (OverlayElement oe : overlays) {
            if (LinkBandSet.class.isAssignableFrom(oe.getClass())) {
                ((LinkBandSet) oe).update();
            }
        }
        this.repaint();
    }

    /**
     * Returns true only when the window may close: Cancel or dismissing the dialog keeps it open,
     * "Exit Without Saving" allows closing, and "Save Workspace..." allows it only if the save
     * succeeds, so a cancelled or failed save keeps the window open.
     */
    private boolean closingWarning() {
        Object [] options = {
                     "Cancel",
                     "Save Workspace...",
                     "Exit Without Saving"};
        
        switch (JOptionPane.showOptionDialog(frame, "Are you sure you want to exit? Unsaved changes will be lost", 
                "Warning", 
                JOptionPane.YES_NO_CANCEL_OPTION, 
                JOptionPane.QUESTION_MESSAGE, 
                null,
                options, 
                options[0])) {
        case JOptionPane.CLOSED_OPTION: // dialog closed without a choice, treat as cancel
        case 0:
            return false;
        case 1:
            return browseToSaveWorkspaceToFile();
        case 2:
            return true;
        default:
            throw new Error("Invalid JOptionPane retun value, mistake in source code");
        }
    }
}
