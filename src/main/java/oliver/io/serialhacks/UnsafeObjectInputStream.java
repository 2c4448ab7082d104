package oliver.io.serialhacks;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * Reads serialized objects written by older versions: renamed classes are mapped through
 * {@link LegacyClassConversion}, and a mismatched serialVersionUID is ignored by reading with the
 * local class descriptor. Unsafe because the stored fields are then read with the local field
 * layout; if they really changed, the result is garbage or a StreamCorruptedException.
 */
public class UnsafeObjectInputStream extends ObjectInputStream {

	public UnsafeObjectInputStream(InputStream in) throws IOException {
		super(in);
	}

	@Override
	protected ObjectStreamClass readClassDescriptor() throws IOException, ClassNotFoundException {
		ObjectStreamClass streamDesc = super.readClassDescriptor();
		String fixedName = LegacyClassConversion.getFixedClassName(streamDesc.getName());
		Class<?> localClass;
		try {
			localClass = Class.forName(fixedName, false, getClass().getClassLoader());
		} catch(ClassNotFoundException e) {
			// let resolveClass report it
			return streamDesc;
		}
		ObjectStreamClass localDesc = ObjectStreamClass.lookup(localClass);
		if(localDesc != null && (!fixedName.equals(streamDesc.getName())
				|| localDesc.getSerialVersionUID() != streamDesc.getSerialVersionUID())) {
			return localDesc;
		}
		return streamDesc;
	}

	@Override
	protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
		String fixedName = LegacyClassConversion.getFixedClassName(desc.getName());
		if(fixedName.equals(desc.getName())) return super.resolveClass(desc);
		return Class.forName(fixedName, false, getClass().getClassLoader());
	}

}
