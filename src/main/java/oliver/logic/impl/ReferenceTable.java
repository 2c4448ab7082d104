/*
 * Finds, for every row of a heatmap, the row indices that act as its references, using one of
 * three strategies chosen with setReferenceType. The strategies are: reference ids from
 * GeneIdentifier matched against plant names, a custom look-up table matched against row labels,
 * or one fixed list of rows shared by all rows. getReferenceIndices builds the raw candidate lists
 * for the current strategy. It then passes each list through filterRefs, which keeps only
 * candidates whose label fields equal the row's own on every field flagged true in
 * optionalMatchingReqs.
 */
package oliver.logic.impl;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import oliver.logic.Logic;
import oliver.map.Heatmap;
import oliver.map.HeatmapRow;
import oliver.util.GeneIdentifier;

public class ReferenceTable extends Logic {
    public interface ReferencePicker
    {
        String getReferenceSalkId(HeatmapRow row, String key);
    }

    public enum ReferenceType
    {
        BuiltInLUT,
        CustomLUT,
        FixedSelection
    };

    /**
     * Defaults to the built-in table; getReferenceIndices switches on it at each call, so a change
     * takes effect on the next call.
     */
    private ReferenceType referenceType = ReferenceType.BuiltInLUT;
    /**
     * Only read by the CustomLUT branch, which throws an Exception while it is still null.
     */
    private CustomLut customLut = null;

    /**
     * Replaced, not mutated, by setSelectionRowIndices; in FixedSelection mode each row receives
     * its own copy of it.
     */
    private List<Integer> fixedSelectionRowIndices = new ArrayList<Integer>();

    /**
     * Maps each label field name to whether a candidate must share that field's value with the
     * row; the constructor seeds the keys from the heatmap's first row, all false.
     */
    private final Map<String, Boolean> optionalMatchingReqs = new HashMap<String, Boolean>();
    public ReferenceTable(Heatmap hm, String... matchingReqs) {
        this(hm, null, matchingReqs);
    }
    /**
     * Requires the heatmap to have at least one row, since field names come from row 0. Names in
     * matchingReqs are switched on after the seeding, and a name not among row 0's fields is still
     * added as a key set to true. customLut may be null; that only matters once CustomLUT mode is
     * selected.
     */
    public ReferenceTable(Heatmap hm, CustomLut customLut, String... matchingReqs) {
        for (String req : hm.getRow(0).getLabelFieldNames()) {
            optionalMatchingReqs.put(req, false);
        }
        for (String s : matchingReqs) {
            setOptionalMatchingReqRequired(s, true);
        }
        this.customLut = customLut;
    }
    
    /**
     * Returns the candidates whose values for every field in matchFields equal the row's own,
     * compared case-sensitively. When nothing is rejected the input list itself is returned;
     * otherwise a filtered copy is returned, so a list shared between rows is not modified here.
     * Example: matching on field A, with the row's A = "x" and candidates [3, 5, 7] where row 5
     * has A = "y", gives a new list [3, 7]. An empty matchFields rejects nothing.
     */
    private List<Integer> filterRefs(
        Heatmap map,
        List<String> matchFields,
        int rowIndex,
        List<Integer> referenceCandidates)
        throws Exception
    {
        HeatmapRow mainRow = map.getRow(rowIndex);

        List<String> matchVals = new ArrayList<String>();
        for (String field : matchFields)
            matchVals.add(mainRow.getLabelField(field));

        List<Integer> rejectedCandidates = new ArrayList<Integer>();

        for (int ri : referenceCandidates) {
            HeatmapRow candidate = map.getRow(ri);

            for (int fieldIndex = 0; fieldIndex < matchFields.size(); fieldIndex++) {
                String candidateFieldValue = candidate.getLabelField(matchFields.get(fieldIndex));
                if (!candidateFieldValue.equals(matchVals.get(fieldIndex))) {
                    // One mismatching field is enough to reject, and the break keeps a candidate
                    // from being added to the rejected list more than once.
                    rejectedCandidates.add(ri);
                    break;
                }
            }
        }

        if (rejectedCandidates.isEmpty())
            return referenceCandidates;

        referenceCandidates = new ArrayList<Integer>(referenceCandidates);
        referenceCandidates.removeAll(rejectedCandidates);
        return referenceCandidates;
    }

    /**
     * Built-in strategy: each row's PlantName id and its Reference_Mutant ids are read through
     * GeneIdentifier, and a reference id resolves to every row whose plant name equals it,
     * ignoring case.
     */
    public static List<Integer>[] getArabidopsisReferenceIndicesByRowIndex(Heatmap map) {
        int numRows = map.getRowCount();

        String[] salkIDs = new String[numRows];
        String[][] refSalkIDs = new String[numRows][];

        for (int rowIndex = 0; rowIndex < numRows; rowIndex++) {
            HeatmapRow row = map.getRow(rowIndex);
            salkIDs[rowIndex] = GeneIdentifier.lookupInfoSingle(row, GeneIdentifier.Header.PlantName);
            refSalkIDs[rowIndex] = GeneIdentifier.lookupInfo(row, GeneIdentifier.Header.Reference_Mutant);
        }
        
        // Caches the rows for each reference id string, so each distinct id scans all rows only
        // once. Keys keep their original case, so ids that differ only in case are scanned and
        // stored separately.
        Map<String, List<Integer>> indicesBySalkId = new HashMap<String, List<Integer>>();

        for (String[] refIds : refSalkIDs) {
            for (String salkId : refIds) {
                if (!indicesBySalkId.containsKey(salkId)) {
                    List<Integer> indices = new ArrayList<Integer>();

                    for (int rowIndex = 0; rowIndex < numRows; rowIndex++) {
                        if (salkIDs[rowIndex].equalsIgnoreCase(salkId)) {
                            indices.add(rowIndex);
                        }
                    }
                    indicesBySalkId.put(salkId, indices);
                }
            }
        }
        // Rows that name the same reference id share one list instance in this result.
        List<Integer>[] result = new List[numRows];
        
        for (int rowIndex = 0; rowIndex < numRows; rowIndex++) {
            // The first reference id is preferred, and the second is used only when the first
            // matches no row. Example: ids {"r1", "r2"}, where no plant is named r1 but rows 4 and
            // 9 are named R2, give [4, 9].
            result[rowIndex] = indicesBySalkId.get(refSalkIDs[rowIndex][0]);
            
            if (result[rowIndex] == null || result[rowIndex].isEmpty())
                result[rowIndex] = indicesBySalkId.get(refSalkIDs[rowIndex][1]);
        }
        return result;
    }

    /**
     * Returns one list per row index, and throws when CustomLUT is selected without a table.
     * Required match fields are collected first; then the chosen strategy builds raw candidates,
     * and filterRefs narrows every row's list.
     */
    public List<Integer>[] getReferenceIndices(Heatmap heatMap) throws Exception {
        
        List<String> matchFields = new ArrayList<String>();

        for (String key : optionalMatchingReqs.keySet())
            if (optionalMatchingReqs.get(key))
                matchFields.add(key);

        int numRows = heatMap.getRowCount();
        List<Integer>[] result;
        switch (referenceType)
        {
            case BuiltInLUT:
                result = getArabidopsisReferenceIndicesByRowIndex(heatMap);
                break; 
            case FixedSelection:
                result = new List[numRows];
                for (int rowIndex = 0; rowIndex < numRows; rowIndex++)
                    result[rowIndex] = new ArrayList<Integer>(fixedSelectionRowIndices);
                break;
            case CustomLUT:
                if (customLut == null)
                    throw new Exception("\"useBuiltInReferenceTable\" is set to false and no custom LUT has been set");
                
                // Labels are computed once up front because the loop below compares every row
                // against every other row.
                String[][] shortNamesByRowIndex = new String[numRows][];
                for (int rowIndex = 0; rowIndex < numRows; rowIndex++)
                    shortNamesByRowIndex[rowIndex] = getShortNames(heatMap, rowIndex);

                result = new List[numRows];
                for (int rowIndex = 0; rowIndex < numRows; rowIndex++) {
                    List<Integer> referenceIndicesforThisRow = new ArrayList<Integer>();

                    // The table is queried with the row's three label forms. A null key leaves the
                    // row with an empty list.
                    Serializable referenceKey = customLut.getFirstRealLutValue(shortNamesByRowIndex[rowIndex]);
                    if (referenceKey != null)
                    {
                        String strRefKey = referenceKey.toString();
                        
                        for (int testRowIndex = 0; testRowIndex < numRows; testRowIndex++) {
                            boolean match = false;
                            // A row counts as a reference when any of its three label forms equals
                            // the key, ignoring case. This can include the row itself.
                            for (String shortName : shortNamesByRowIndex[testRowIndex]) {
                                if (shortName.equalsIgnoreCase(strRefKey)) {
                                    match = true;
                                    break;
                                }
                            }
                            if (match)
                                referenceIndicesforThisRow.add(testRowIndex);
                        }
                    }
                    result[rowIndex] = referenceIndicesforThisRow;
                }
                break;
            default:
                // Unreachable with the three declared constants, since each has its own branch
                // above.
                throw new Error(MessageFormat.format("unrecognized referenceType \"{0}\"", referenceType));
        }
        for (int rowIndex = 0; rowIndex < numRows; rowIndex++) {
            result[rowIndex] = filterRefs(heatMap, matchFields, rowIndex, result[rowIndex]);
        }
        return result;
    }

    /**
     * Returns the label fetched with the flag true, the label fetched with false, and that second
     * label cut before its first '['. Example: "abc1[x2]" gives the short name "abc1"; a label
     * without '[' is returned unchanged as the third entry.
     */
    public static String[] getShortNames(Heatmap heatMap, int rowIndex) {
        String fullRowLabelWithPlaceholders = heatMap.getRowLabel(rowIndex, true);
        String fullRowLabelWithoutPlaceholders = heatMap.getRowLabel(rowIndex, false); 
        
        String shortRowLabel = fullRowLabelWithoutPlaceholders;
        int bracketIndex = shortRowLabel.indexOf("[");
        if (bracketIndex > -1)
            shortRowLabel = shortRowLabel.substring(0, bracketIndex);

        return new String[] {
            fullRowLabelWithPlaceholders,
            fullRowLabelWithoutPlaceholders,
            shortRowLabel
        };
    }

    public ReferenceType getReferenceType() { return referenceType; }
    public void setReferenceType(ReferenceType type) { referenceType = type; }
    public void setCustomLut(CustomLut customLut) { this.customLut = customLut; }
    /**
     * Stores a copy, so later changes to the caller's list do not alter the selection.
     */
    public void setSelectionRowIndices(List<Integer> selection) {
        fixedSelectionRowIndices = new ArrayList<Integer>(selection);
    }
    /**
     * Despite the name, the list holds the fixed selection's Integer row indices, as a copy.
     */
    public List<Integer> getFixedSelectionRowLabels() {
        return new ArrayList<Integer>(fixedSelectionRowIndices);
    }
    /**
     * Collects only the requirements currently flagged true into a new set.
     */
    public Set<String> getSelectedOptionalMatchingReqs() {
        return optionalMatchingReqs.entrySet().stream()
            .filter(entry -> entry.getValue())
            .map(entry -> entry.getKey())
            .collect(Collectors.toSet());
    }
    /**
     * Returns the map's live key set view, not a copy, so removing an entry from it removes the
     * requirement from this table.
     */
    public Set<String> getAllOptionalMatchingReqs() {
        return optionalMatchingReqs.keySet();
    }
    /**
     * Also adds req as a new key when it is not yet present.
     */
    public void setOptionalMatchingReqRequired(String req, boolean required) {
        optionalMatchingReqs.put(req, required);
    }
}
