/*
 * Models one field of an entry: its entry id, position, type id and raw value, plus a FieldType
 * attached through setFieldType. Neither constructor nor copy() sets that FieldType, so
 * getDisplayableValue returns absent until it is supplied. copy and isEqual cover only the stored
 * columns.
 */
package net.zetetic.strip.models;

import com.google.common.base.Optional;

import java.util.UUID;

import net.zetetic.strip.R;
import net.zetetic.strip.core.Copyable;
import net.zetetic.strip.core.generic.Equal;
import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.helpers.StringHelper;

public class Field extends BaseModel implements Equal<Field>, Copyable<Field> {

	/**
	 * A fresh random UUID per instance, including each copy(), so it tells in-memory objects apart
	 * even before an id exists.
	 */
	public final String transientId = UUID.randomUUID().toString();
	public String entryId; // entry id
	public long idx;
	public String typeId; // field type id
	public String value;
	private FieldType fieldType;

	public static class Columns {
		public static final String ID = "id";
		public static final String ENTRY_ID = "entry_id";
		public static final String IDX = "idx";
		public static final String TYPE = "type_id";
		public static final String VALUE = "value";
		public static final String CREATED_AT = "created_at";
		public static final String UPDATED_AT = "updated_at";
	}

	@Override
	public boolean exists() {
		return this.id != null && this.id.length() > 0;
	}

	public Field(String id, String entryId, long idx, String typeId, String value) {
		this.id = id;
		this.entryId = entryId;
		this.idx = idx;
		this.typeId = typeId;
		this.value = value;
	}

	public Field() {}

	public Optional<String> getDisplayableValue() {
		String displayableValue = this.value;
		FieldType fieldType = this.getFieldType();
		if (fieldType == null) {
			return Optional.absent();
		}
		// TOTP fields show the type's name instead of the value. Masked types show the mask string
		// once per character: value abc gives three repetitions, and a null or empty value gives
		// none.
		if (fieldType.mode.equals(FieldType.Modes.TOTP)) {
			displayableValue = fieldType.name;
		} else if (fieldType.is_masked) {
			int length = StringHelper.isNullOrEmpty(displayableValue) ? 0 : displayableValue.length();
			displayableValue = StringHelper.repeatCharacter(CodebookApplication.getInstance().getString(R.string.field_mode_password_mask), length);
		}
		return Optional.of(displayableValue);
	}

	public FieldType getFieldType() {
		return fieldType;
	}

	public String insertCopyTextAtEndOfFirstLine(String value) {
		StringBuilder builder = new StringBuilder();
		if (StringHelper.isNullOrEmpty(value)) {
			return "";
		}

		// Start at the first non-\n char
		int startCopy = StringHelper.indexOfAnyBut(value, "\n");

		// End at the next line break, or else after at most 24 chars
		int endCopy = value.indexOf("\n", startCopy);
		// For abc with no newline, 0+24 is clamped to 3, giving "abc copy ". A 30-character single
		// line gets " copy " after its 24th character. Any newlines before startCopy are dropped
		// from the result.
		if(endCopy == -1) {
			endCopy = startCopy + 24;
		}
		if(endCopy > value.length()) {
			endCopy = value.length();
		}

		builder.append(value.substring(startCopy, endCopy)).append(" copy ");
		builder.append(value.substring(endCopy));

		return builder.toString();
	}

	public void setFieldType(FieldType type) {
		this.fieldType = type;
	}

	@Override
	public Field copy() {
		Field fieldToCopy = new Field(this.id, this.entryId, this.idx, this.typeId, this.value);
		fieldToCopy.createdAt = this.createdAt;
		fieldToCopy.updatedAt = this.updatedAt;
		return fieldToCopy;
	}

	@Override
	public boolean isEqual(Field other) {
		if(other == null) {
			return false;
		}
		boolean isEqual = false;
		try {
			if (!StringHelper.isNullOrEmpty(id) && !StringHelper.isNullOrEmpty(other.id)) {
				isEqual = id.equals(other.id);
			}
			// A null entryId, value or typeId on this side throws, and the catch returns false.
			// createdAt, updatedAt and the FieldType are ignored.
			isEqual = isEqual && entryId.equals(other.entryId);
			isEqual = isEqual && value.equals(other.value);
			isEqual = isEqual && typeId.equals(other.typeId);
			isEqual = isEqual && idx == other.idx;
		} catch (Exception e) {
			isEqual = false;
		}
		return isEqual;
	}
}
