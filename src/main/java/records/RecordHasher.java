/*
 * Combines the value array's hash, multiplied by 31, with the record class's hash.
 */
package records;

import java.util.Arrays;

public abstract class RecordHasher {
	public static int hash(Class<?> recordClass, Object[] values) {
		return Arrays.hashCode(values) * 31 + recordClass.hashCode();
	}
}
