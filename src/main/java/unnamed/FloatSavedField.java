/*
 * Stores one float per document by converting it to its raw int bits, storing those through the
 * inherited int storage, and converting them back on read. Text that does not parse is logged and
 * stored as 0. Cursors are built only for Float or Segment query values.
 */
package unnamed;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Field storing floating point
 */

public class FloatSavedField extends SavedField {

	protected static String tag = "FlSF";

	public FloatSavedField(RandomAccessFile file)
			throws IOException {
		super(file);
	}

	public FloatSavedField(Config config) {
		super(config);
	}

	public int getType() {
		return 2;
	}

	public void setText(int doc, String text) {
		try {
			// The float is stored as its IEEE bit pattern, so a parsed "1.5" is held as the int
			// 0x3FC00000.
			setValue(doc, Float.floatToIntBits(Float.parseFloat(text)));
		} catch (NumberFormatException e) {
			LayoutResources.warn("FloatSavedField", 2,
					"Non-float value for FLOAT SAVED field: " + text + " \"" + e
							+ "\", using default value");
			setValue(doc, Float.floatToIntBits(0f));
		}
	}

	public Object getValue(int docNo) throws IOException {
		return getFloat(docNo);
	}

	public Object getFloat(int doc) throws IOException {
		// A null from the int storage comes back as a null float instead of being decoded.
		Integer v = (Integer) super.getInt(doc);
		if (v == null)
			return null;
		return new Float(Float.intBitsToFloat(v.intValue()));
	}

	public TermPostings createCursor(FieldInfo field, int flags, Object value) {
		if (value instanceof Float || value instanceof Segment)
			return new FloatCursor(this, field, flags, value);
		else
			return null;
	}

}
