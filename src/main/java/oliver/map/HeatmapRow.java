/*
 * Holds one heatmap row: its label, values, extra-column values and the kind of identifier the
 * label is. Labels follow a template such as the default, where bracket characters separate
 * fields; splitting label and template the same way lines up each field name with the label part
 * at the same index. Split templates are cached in a static map shared by all rows.
 */
package oliver.map;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import oliver.util.GeneIdentifier;

public class HeatmapRow implements Serializable {
	private static final long serialVersionUID = 46L;
	
	
	public static final String defaultLabelTemplate = "name[selection][flat][experiment][camera]";
	/**
	 * Regex matching either ] or [, so empty strings appear between adjacent brackets; the default
	 * template splits to name, selection, empty, flat, empty, experiment, empty, camera, putting
	 * flat at index 3.
	 */
	private static final String labelDelim = Pattern.quote("]") + "|" + Pattern.quote("[");
	private static final Map<String, String[]> knownTemplates = new HashMap<>();
	public static String[] getPartsForLabelTemplate(String labelTemplate) {
		if(!knownTemplates.containsKey(labelTemplate)) knownTemplates.put(labelTemplate, labelTemplate.split(labelDelim));
		return knownTemplates.get(labelTemplate);
	}
	
	private static final List<String> atgNumonics = Arrays.asList("atg", "atnumber", "atgnumber", "at"); // note that "at" is a substr of the first 3, need to catch those if doing startsWith()
	
	
	private final String label;
	private final String labelTemplate;
	private final String[] labelParts;
	public double[] values;
	public HashMap<String, Serializable> extraColumnValues;
	public GeneIdentifier.Header rowLabelType = GeneIdentifier.Header.RowLabel;
	
	
	
	public HeatmapRow(String label, String labelTemplate) {
		this.label = label;
		labelParts = label.split(labelDelim);
		this.labelTemplate = labelTemplate;
		
		if(atgNumonics.stream().anyMatch(numonic -> label.toLowerCase().startsWith(numonic)))
			rowLabelType = GeneIdentifier.Header.AtNumber;
	}
	
	public String getRowLabelTemplate() { return labelTemplate; }
	
	public boolean hasLabelField(String fieldName) { return getFieldIndex(fieldName) > -1; }
	/**
	 * Drops the first part and the empty pieces between brackets, giving selection, flat,
	 * experiment, camera for the default template.
	 */
	public List<String> getLabelFieldNames(){
		String[] templateParts = getPartsForLabelTemplate(labelTemplate);
		List<String> result =
			Arrays.stream(templateParts).skip(1) // remove "name" from list, always first in template
			.filter(part -> part.trim().length() > 0)
			.collect(Collectors.toList());
		
		return result;
	}
	/**
	 * A label such as g[s][f] under the default template has only indexes 0 to 3, so asking for
	 * experiment (index 5) raises the second exception.
	 */
	public String getLabelField(String fieldName) throws Exception {
		int fieldIndex = getFieldIndex(fieldName);
		if(fieldIndex == -1) throw new Exception(MessageFormat.format("could not find index for field \"{0}\", label template: \"{1}\"", fieldName, labelTemplate));
		if(fieldIndex >= labelParts.length) throw new Exception(MessageFormat.format("error parseing {0} from row label \"{1}\", based on row label template \"{2}\"", fieldName, label, labelTemplate));
		return labelParts[fieldIndex];
	}
	
	public String getLabel(boolean includePlaceholders){
		if(includePlaceholders) return label;
		// Drops empty [] placeholders: g[][x] becomes g[x].
		return label.replaceAll(Pattern.quote("[]"), "");
	}
	
	private int getFieldIndex(String fieldName) {
		String[] templateParts = getPartsForLabelTemplate(labelTemplate);
		for(int i = 0; i < templateParts.length; i++) {
			// Field names match case-insensitively, and the first matching part wins.
			if(templateParts[i].equalsIgnoreCase(fieldName)) return i;
		}
		return -1;
	}
}
