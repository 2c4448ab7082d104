/*
 * Finds the ImageJ image stack for a heatmap row and day, and opens it in ImageJ with the row's
 * selection rectangles drawn on top. The row's Experiment label is matched to a directory under
 * rootDirPath by parsing a year, month and day out of the id. The Camera label and the day index
 * then lead to day_N/target/<imagePrefix>_.tif. Rectangles from rows that share the experiment and
 * camera are gathered and kept in a bounded least-recently-used cache for each target directory. A
 * launch writes them to a shared macro file on a background thread, then starts an external or the
 * bundled ImageJ.
 */
package oliver.util;

import ij.ImageJ;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oliver.io.FileChooserUtil;
import oliver.map.Heatmap;
import oliver.map.HeatmapRow;
import oliver.ui.components.TooltipComp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CaappImageFetcher {
    
    private static final Logger logger = LoggerFactory.getLogger(CaappImageFetcher.class);
    /**
     * Heap size in megabytes passed as -Xmx to an external ImageJ process; the bundled ImageJ runs
     * in this JVM and ignores it.
     */
    private static final int ijXmxMbSetting = 1000;
    
    /**
     * Eager singleton, so every caller shares expDirsById and the public path settings below.
     */
    private static final CaappImageFetcher instance = new CaappImageFetcher();
    
    public static CaappImageFetcher getInstance() {
    	return instance;
    }
    private CaappImageFetcher() { }
    
    /**
     * rootDirPath and imagePrefix must be set before any lookup, or buildImageJLaunchSpecs throws;
     * imageJPath is optional.
     */
    public String rootDirPath = null;
    public String imagePrefix = null;
    public String imageJPath = null;

    
    /**
     * Maps an experiment id as the row spells it to its resolved directory; only successful
     * lookups are stored, so a failed id is searched again on each call.
     */
    private Map<String, File> expDirsById = new HashMap<>();
    
    private class ImageJLaunchSpecs {
        
        int[] targetSelection;

        /**
         * Stays an empty map when neither the cache nor the target row supplies selections, so the
         * macro writer can always iterate it.
         */
        Map<String, int[]> allSelections = new HashMap<>();

        File imageStack;
    }
    
    /**
     * Acts as an LRU cache: a hit is removed and put back to move it to the end of insertion
     * order, and eviction removes from the front.
     */
    private static final LinkedHashMap<File, Map<String, int[]>> selectionsByTargetDir = new LinkedHashMap<>();
    private static final int maxSelectionsByTargetDir = 100;
    
    /**
     * @param hm The currently-in-view heatmap
     * @param targetRow The selected row from the selected heatmap
     * @param dayIndex in [0..N]
     * @param timeIndexInDay in [0..N]
     */
    private ImageJLaunchSpecs buildImageJLaunchSpecs(Heatmap hm, HeatmapRow targetRow, int dayIndex, int timeIndexInDay) throws Exception {
        
        if (rootDirPath == null)   throw new Exception("rootDirPath not set");
        if (imagePrefix == null)    throw new Exception("image type not set");
        
        String targetRowExpField = targetRow.getLabelField("Experiment");
        String targetRowCamField = targetRow.getLabelField("Camera");
        
        File expDir = findExpDir(targetRowExpField);
        File camDir = new File(expDir, targetRowCamField);
        
        // The stack is expected at <expDir>/<Camera>/day_<dayIndex>/target, e.g. day 3 gives
        // .../day_3/target.
        File targetDir = FileChooserUtil.getCaseSensitiveFile(new File(camDir, "day_"+dayIndex + File.separator + "target"));
        if (!targetDir.exists())
            throw new Exception(MessageFormat.format("could not find target dir \"{0}\"", targetDir));
        
        File imageStack = FileChooserUtil.getCaseSensitiveFile(new File(targetDir, imagePrefix + "_.tif"));
        if (!imageStack.exists()) {
            throw new Exception(MessageFormat.format("could not find image stack \"{0}\"", imageStack));
        }
        
        ImageJLaunchSpecs result = new ImageJLaunchSpecs();
        result.targetSelection = targetRow.hasLabelField("selection") ? parseSelection(targetRow.getLabelField("selection")) : null;
        // A cached entry wins even if the heatmap has changed since it was stored, so the rows are
        // not rescanned.
        if (selectionsByTargetDir.containsKey(targetDir)) {
            result.allSelections = selectionsByTargetDir.get(targetDir);
            selectionsByTargetDir.remove(targetDir);
            selectionsByTargetDir.put(targetDir, result.allSelections);
        }
        else if (result.targetSelection != null) {
            result.allSelections = new HashMap<>();
            for (int rowIndex=0, numRows=hm.getRowCount(); rowIndex<numRows; rowIndex++) {
                HeatmapRow hmr = hm.getRow(rowIndex);
                if (hmr.hasLabelField("selection") &&
                        hmr.getLabelField("Experiment").equals(targetRowExpField) &&
                        hmr.getLabelField("Camera").equals(targetRowCamField)
                ) {
                    // Keys are the full row labels; a duplicate label keeps the last row's
                    // rectangle.
                    result.allSelections.put(hmr.getLabel(false), parseSelection(hmr.getLabelField("selection")));
                }
            }
            
            selectionsByTargetDir.put(targetDir, result.allSelections);
            // Evicts the oldest entries until at most maxSelectionsByTargetDir (100) remain.
            while (selectionsByTargetDir.size() > maxSelectionsByTargetDir) {
                selectionsByTargetDir.remove(selectionsByTargetDir.entrySet().iterator().next().getKey());
            }
        }
        result.imageStack = imageStack;
        return result;
    }
    
    
    
    /**
     * Runs the full path resolution, so a missing directory or stack shows up here as an
     * exception, and the selection cache gets filled as a side effect.
     */
    public List<TooltipComp> getToolTipComps(Heatmap map, HeatmapRow hmr, int dayIndex, int timeIndexInDay) throws Exception {
        
        ImageJLaunchSpecs specs = buildImageJLaunchSpecs(map, hmr, dayIndex, timeIndexInDay);
        
        List<TooltipComp> result = new ArrayList<>();
        result.add(new TooltipComp("double-click to view in ImageJ: \"" + specs.imageStack.getAbsolutePath() + "\""));
        result.add(new TooltipComp("right-click to copy path to clipboard"));    
        return result;
    }
    
    public String getImageStackPath(Heatmap map, HeatmapRow hmr, int dayIndex, int timeIndexInDay) throws Exception {
        return buildImageJLaunchSpecs(map, hmr, dayIndex, timeIndexInDay).imageStack.getAbsolutePath();
    }
    
    
    public void launchInImageJ(final Heatmap map, final HeatmapRow targetRow, final int dayIndex, final int timeIndexInDay) throws Exception {
        
        ImageJLaunchSpecs specs = buildImageJLaunchSpecs(map, targetRow, dayIndex, timeIndexInDay);
        final File imageStack = specs.imageStack;

        boolean useExternalImageJ;
        if (imageJPath == null || imageJPath.isEmpty()) {
            logger.info("no ImageJ executable path supplied, using a copy of ImageJ bundled with OLIVER...");
            useExternalImageJ = false;
        } else {
            useExternalImageJ = true;
        }
        
        // Writing the macro and starting ImageJ happen off the caller's thread; an exception is
        // rethrown as an Error on this thread and never reaches the caller of launchInImageJ.
        new Thread(() -> {
            
            // Must finish before ImageJ starts, because ImageJ reads the macro file passed with
            // -macro.
            buildSelectionMacro(specs);
            
            try {
                if (useExternalImageJ) {
                    logger.info("ijPath: " + imageJPath);
                    ProcessBuilder pb = new ProcessBuilder(
                        "java", 
                        MessageFormat.format("-Xmx{0}m", String.valueOf(ijXmxMbSetting)), 
                        "-jar", 
                        imageJPath, 
                        imageStack.getAbsolutePath(), 
                        "-macro", 
                        selectionMacroFile.getAbsolutePath()
                    );
                    // The child's output and errors go to this process's console; the call does
                    // not wait for the process to end.
                    pb.redirectError(ProcessBuilder.Redirect.INHERIT);
                    pb.redirectOutput(ProcessBuilder.Redirect.INHERIT);
                    pb.start();
                }
                else {
                    // Runs the bundled ImageJ inside this JVM with the same stack and macro
                    // arguments.
                    ImageJ.main(new String[] {imageStack.getAbsolutePath(), "-macro", selectionMacroFile.getAbsolutePath() });}
                
            }
            catch (Exception ex) { throw new Error(ex);}
            
        }).start();
    }
    
   
    /**
     * A relative path, so it lands in the working directory and each launch overwrites the
     * previous macro.
     */
    private static final File selectionMacroFile = new File("temp.ijm");
    
    /**
     * Write an ImageJ macro that selects all regions from the heatmaps.
     */
    private void buildSelectionMacro(ImageJLaunchSpecs specs) {
        
        try (PrintStream ps = new PrintStream(new FileOutputStream(selectionMacroFile))) {
            
            // The target rectangle is made first; the Add Selection that opens each block below
            // commits it to the overlay.
            if (specs.targetSelection != null) {
                ps.println(
                    "makeRectangle(" + 
                    specs.targetSelection[0] + ", " + 
                    specs.targetSelection[1] + ", " + 
                    specs.targetSelection[2] + ", " + 
                    specs.targetSelection[3] + " );"
                );
            }
            
            // Each block first commits the previous selection (the target rectangle or the prior
            // label), then draws this rectangle and its label. The last label stays the active
            // selection. Iteration order follows the HashMap.
            for (String selLabel : specs.allSelections.keySet()) {
                int[] sel = specs.allSelections.get(selLabel);
                
                // drop the bracketed suffix from the label
                if (selLabel.contains("[")) {
                    // For example, "cellA[2]" becomes "cellA".
                    selLabel = selLabel.substring(0, selLabel.indexOf("["));
                }
                
                ps.println(String.join(
                    "\n", 
                    "run(\"Add Selection...\");",
                    MessageFormat.format("makeRectangle( {0}, {1}, {2}, {3} );", String.valueOf(sel[0]), String.valueOf(sel[1]), String.valueOf(sel[2]), String.valueOf(sel[3])),
                    "run(\"Add Selection...\");",
                    MessageFormat.format("makeText(\"{0}\",{1},{2})", selLabel.replace("\\", "\\\\").replace("\"", "\\\""), String.valueOf(sel[0]), String.valueOf(sel[1]+sel[3]))
                ));
            }
        } catch (Exception e) { e.printStackTrace(); }
    }
    
    /**
     * @param coordsText four integers separated either by underscores or by commas
     */
    private int[] parseSelection(String coordsText) {
        
        try {
            // Any underscore makes underscores the separator; otherwise commas split the text.
            // "10_20_30_40" and "10,20,30,40" both give {10, 20, 30, 40}.
            String[] parts = coordsText.contains("_") ? coordsText.split("_") : coordsText.split(",");
            int[] result = new int[4];
            for (int i=0; i<4; i++) {
                // Parts past the fourth are ignored; fewer than four, or a non-integer, fall to
                // the catch below.
                result[i] = Integer.parseInt(parts[i]);
            }
            return result;
        }
        catch (Exception e) {
            logger.error(MessageFormat.format("error parsing integers from selections coords \"{0}\"", coordsText));
            // Callers store this null as the selection, as if the row had none.
            return null;
        }
    }
    
    /**
     * @throws Exception If no matching experiment subdirectory is found in the year/month directory.
     */
    private File findExpDir(String expId) throws Exception {
        
        if (expDirsById.containsKey(expId)) {
            return expDirsById.get(expId);
        }
        // The caller's spelling is the cache key, since expId is rewritten below.
        String cacheKey = expId;
        
        expId = expId.replaceAll("_", "");
        // Example: "HELIUS_5NOV13" becomes "HELIUS5NOV13"; it does not end in 14, so the year is
        // 2013.
        String expYear = expId.endsWith("14") ? "2014" : "2013";
        // Continuing, removing HELIUS leaves "5NOV13", and trimming digits from both ends gives
        // the month "NOV".
        String expMonth = trimNumbers(expId.toUpperCase().replace("HELIUS", ""));
        // The day is what comes before the month, without HELIUS: "HELIUS5" gives "5".
        String expDay = expId.toUpperCase().substring(0, expId.toUpperCase().indexOf(expMonth)).replace("HELIUS", "");

        File parent = null;
        // The first directory whose name starts with the year and ends with the month is used,
        // e.g. one named "2013_NOV"; listFiles order is not fixed, so among several matches any
        // one may win.
        for (File f : new File(rootDirPath).listFiles()) {
            if (
                f.isDirectory() && 
                f.getName().startsWith(expYear) && 
                f.getName().toUpperCase().endsWith(expMonth)
            ) {
                parent = f;
                break;
            }
        }
        if (parent == null)
            throw new Exception(MessageFormat.format("could not find experiment dir for expId \"{0}\"", expId));
        
        final String match1 = "HELIUS_" + expDay;
        // Also accepts a zero-padded day, so day "5" matches names that begin HELIUS_5 or
        // HELIUS_05.
        final String match2 = "HELIUS_0" + expDay;
        File result = null;
        for (File f : parent.listFiles()) {
            if (
                f.isDirectory() && 
                (f.getName().toUpperCase().startsWith(match1) || f.getName().toUpperCase().startsWith(match2))
            ) {
                result = f;
                break;
            }
        }
        
        if (result == null) {
            throw new Exception(MessageFormat.format(
                "could not find experiment directory for expId \"{0}\", parent: \"{1}\", day: \"{2}\", match1: \"{3}\", match2: \"{4}\"",
                expId, parent, expDay, match1, match2
            ));
        }
        
        expDirsById.put(cacheKey, result);
        return result;
    }
    
    private static final char[] nums = "0123456789".toCharArray();
    
    private String trimNumbers(String text) {            
        // Strips digits from the front first, one per recursive call, then from the back, e.g.
        // "12NOV13" gives "NOV12"... then "NOV".
        char c = text.toCharArray()[0];
        for (char x : nums)
            if (x == c)
                return trimNumbers(text.substring(1));
        c = text.toCharArray()[text.length()-1];
        for (char x : nums)
            if (x == c)
                return trimNumbers(text.substring(0, text.length()-1));
        return text;
    }
}
