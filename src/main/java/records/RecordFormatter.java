/*
 * Builds a record-style string such as Point[x=1, y=2] from semicolon-separated field names and a
 * parallel array of values.
 */
package records;

public abstract class RecordFormatter {
	public static String format(Object[] values, Class<?> recordClass, String names) {
		// An empty names string gives zero fields, so the result is just Point[].
		String[] fieldNames = !names.isEmpty() ? names.split(";") : new String[0];
		StringBuilder builder = new StringBuilder();
		builder.append(recordClass.getSimpleName());
		builder.append("[");

		for (int i = 0; i < fieldNames.length; ++i) {
			builder.append(fieldNames[i]);
			builder.append("=");
			// The values array needs at least as many entries as there are names.
			builder.append(values[i]);
			if(i != fieldNames.length - 1) {
				builder.append(", ");
			}
		}

		builder.append("]");
		return builder.toString();
	}
}
