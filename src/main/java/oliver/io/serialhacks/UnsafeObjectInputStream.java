package oliver.io.serialhacks;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * Reads serialized objects written by older versions: renamed classes are mapped through
 * {@link LegacyClassConversion}, and a mismatched serialVersionUID is ignored by reading with the
 * local class descriptor. Unsafe because the stored fields are then read with the local field
 * layout; if they really changed, the result is garbage or a StreamCorruptedException. Only the
 * classes that a saved heatmap (.hm) or workspace (.hms) holds are read; any other class is
 * rejected with an InvalidClassException before an object of it is made.
 */
public class UnsafeObjectInputStream extends ObjectInputStream {

	/** checked after renaming; an array is checked by its element type */
	private static final ObjectInputFilter savedClasses = ObjectInputFilter.Config.createFilter(String.join(";",
			"oliver.map.Heatmap", "oliver.map.Heatmap$ExtraRow", "oliver.map.Heatmap$DayIndexSpecifier",
			"oliver.map.HeatmapRow", "oliver.map.AveragedHeatmap", "oliver.map.AveragedHeatmap$AveragedHeatmapRow",
			"oliver.map.enums.HmCellRenderStyle", "oliver.map.enums.HmColumnWidthScheme", "oliver.map.enums.HmRowHeightScheme",
			"oliver.map.renderers.RowRenderer", "oliver.map.renderers.LinePlotRowRenderer",
			"oliver.color.ColorMapping", "oliver.color.HmColorMapping", "oliver.color.CategoricalColorMap",
			"oliver.color.InherentColorMap", "oliver.util.GeneIdentifier$Header",
			"java.lang.Object", "java.io.Serializable", "java.lang.String", "java.lang.Enum", "java.lang.Number", "java.lang.Boolean",
			"java.lang.Character", "java.lang.Byte", "java.lang.Short", "java.lang.Integer", "java.lang.Long",
			"java.lang.Float", "java.lang.Double", "java.util.ArrayList", "java.util.HashMap", "java.util.LinkedHashMap",
			"java.util.Map$Entry", "java.util.Date", "java.awt.Color", "java.awt.Point", "java.awt.Dimension", "!*"));

	public UnsafeObjectInputStream(InputStream in) throws IOException {
		super(in);
		// Set here, before any object is read, because the filter cannot be changed once reading
		// has begun.
		setObjectInputFilter(savedClasses);
	}

	@Override
	protected ObjectStreamClass readClassDescriptor() throws IOException, ClassNotFoundException {
		ObjectStreamClass streamDesc = super.readClassDescriptor();
		String fixedName = LegacyClassConversion.getFixedClassName(streamDesc.getName());
		Class<?> localClass;
		try {
			// initialize is false, so looking up a class does not run its static initializer.
			localClass = Class.forName(fixedName, false, getClass().getClassLoader());
		} catch(ClassNotFoundException e) {
			// let resolveClass report it
			return streamDesc;
		}
		// lookup gives null for a class that is not Serializable; the stream's descriptor is then
		// kept.
		ObjectStreamClass localDesc = ObjectStreamClass.lookup(localClass);
		// The local descriptor replaces the stream's when the class was renamed or its
		// serialVersionUID differs; its local field layout is then used to read the stored fields.
		if(localDesc != null && (!fixedName.equals(streamDesc.getName())
				|| localDesc.getSerialVersionUID() != streamDesc.getSerialVersionUID())) {
			return localDesc;
		}
		return streamDesc;
	}

	@Override
	protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
		String fixedName = LegacyClassConversion.getFixedClassName(desc.getName());
		// Unrenamed names use the default lookup; renamed ones load the current name with this
		// class's loader, which throws ClassNotFoundException if it is absent.
		if(fixedName.equals(desc.getName())) return super.resolveClass(desc);
		return Class.forName(fixedName, false, getClass().getClassLoader());
	}

}
