/*
 * Models an entry stored in the entries table: category, name, type code, icon, favorite and
 * template flags, position and last-touched timestamp. getImage supplies a default icon based on
 * the type. touch() restamps touchedAt once at least a minute has passed, reading its clock from
 * the application singleton. copy() duplicates the stored fields, and isEqual() compares identity
 * plus the visible fields.
 */
package net.zetetic.strip.models;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import net.zetetic.strip.core.Clock;
import net.zetetic.strip.core.Copyable;
import net.zetetic.strip.core.generic.Equal;
import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.helpers.DateFormatter;
import net.zetetic.strip.helpers.StringHelper;
import timber.log.Timber;

public class Entry extends BaseModel implements Equal<Entry>, Copyable<Entry> {

	@Override
	public boolean exists() {
		// A new Entry() reports false until a non-empty id is assigned; an empty string counts the
		// same as null.
		return this.id != null && this.id.length() > 0;
	}

	public Entry() { }

	public Entry(String id, String category, String name, String image, String touchedAt) {
		this.id = id;
		this.categoryId = category;
		this.name = name;
		this.setImage(image);
		this.touchedAt = touchedAt;
	}

	/**
	 * Any code other than these two makes isDefaultEntry and isNoteEntry both false, and getImage
	 * still gives it the folder icon.
	 */
	public static class EntryType {
		public final static int DefaultEntry = 0;
		public final static int Note = 1;
	}

	public static class Images {
		public static final String DefaultEntryImage = "icon_folder.png";
		public static final String DefaultNoteImage = "icon_notepad.png";
	}
	public static class Table {
		public static final String Name = "entries";
	}
	
	public static class Columns {
		public static final String ID = "id";
		public static final String CATEGORY_ID = "category_id";
		public static final String IDX = "idx";
		public static final String IS_TEMPLATE = "is_template";
		public static final String NAME = "name";
		public static final String TYPE = "type";
		public static final String IMAGE = "image";
		public static final String IS_FAVORITE = "is_favorite";
		public static final String TOUCHED_AT = "touched_at";
		public static final String CREATED_AT = "created_at";
		public static final String UPDATED_AT = "updated_at";
	}
	
	private final String TAG = this.getClass().getSimpleName();

	public String categoryId; // nullable
	public String name = "";
	private int type = 0;
	private String image; // nullable
	/**
	 * Not carried over by copy(), so copies start with false.
	 */
	private boolean hasAttachments;
	public boolean is_favorite;
	public boolean is_template;
	public String touchedAt; // nullable
	public long idx = 0;

	public boolean getHasAttachments() { return this.hasAttachments; }

	public int getType() {
		return this.type;
	}

	public boolean isDefaultEntry() {
		return this.type == EntryType.DefaultEntry;
	}

	public boolean isNoteEntry() {
		return this.type == EntryType.Note;
	}

	public void setHasAttachments(boolean hasAttachments) {
		this.hasAttachments = hasAttachments;
	}

	public void setImage(String image) {
		this.image = image;
	}

	/**
	 * The default is stored into the field, so the fallback is fixed at first read. A Note entry
	 * with no image returns icon_notepad.png, and a later setType(EntryType.DefaultEntry) still
	 * returns that name until setImage is called.
	 */
	public String getImage() {
		if(StringHelper.isNullOrEmpty(this.image)) {
			this.image = this.type == EntryType.Note ? Images.DefaultNoteImage : Images.DefaultEntryImage;
		}

		return this.image;
	}

	public void setType(int type) {
		this.type = type;
	}

	public boolean touch() {
		// touch when never touched before, or when the last touch is at least a minute old
		boolean touched = false;
		try {
			if (!StringHelper.isNullOrEmpty(this.touchedAt)) {
				net.zetetic.strip.core.Clock clock = CodebookApplication.getInstance().getClock();
				Date previousTouchDate = DateFormatter.dateWithTimestamp(touchedAt);
				// toMinutes truncates, so 59,999 ms gives 0 and no touch, while 60,000 ms gives 1.
				// A stored time in the future gives a negative value and no touch.
				long diffInMs = clock.getCurrentDate().getTime() - previousTouchDate.getTime();
				long diffInMin = TimeUnit.MILLISECONDS.toMinutes(diffInMs);
				if (diffInMin >= 1) {
					touched = true;
				}
			} else {
				touched = true;
			}
		} catch(Exception e) {
			// A timestamp that fails to parse, or any other error, leaves touched false, so
			// touchedAt keeps its old value.
			Timber.tag(TAG).e(e, "Failed to determine touch behavior of entry");
		}

		// Only a true result rewrites touchedAt, so the return value tells the caller whether the
		// timestamp changed.
		if(touched)
			this.touchedAt = DateFormatter.currentTimestamp();

		return touched;
	}

	@Override
	public Entry copy() {
		Entry entryToCopy = new Entry();
		entryToCopy.categoryId = this.categoryId;
		entryToCopy.id = this.id;
		entryToCopy.name = this.name;
		entryToCopy.type = this.type;
		entryToCopy.createdAt = this.createdAt;
		entryToCopy.updatedAt = this.updatedAt;
		entryToCopy.touchedAt = this.touchedAt;
		entryToCopy.is_favorite = this.is_favorite;
		entryToCopy.is_template = this.is_template;
		entryToCopy.idx = this.idx;
		// Copies the raw field rather than calling getImage(), so an unset image stays unset and
		// is later resolved from the copy's own type.
		entryToCopy.setImage(this.image);
		return entryToCopy;
	}

	@Override
	public boolean isEqual(Entry other) {
		boolean isEqual = false;
		if(other == null) {
			return isEqual;
		}

		try {
			// Both ids and both category ids must be non-empty, so an unsaved entry or one without
			// a category is never equal, not even to itself.
			isEqual = !StringHelper.isNullOrEmpty(id) && !StringHelper.isNullOrEmpty(other.id) && id.equals(other.id);
			isEqual = isEqual && !StringHelper.isNullOrEmpty(categoryId) && !StringHelper.isNullOrEmpty(other.categoryId)
					&& categoryId.equals(other.categoryId);
			isEqual = isEqual && (name.equals(other.name));
			isEqual = isEqual && (this.is_favorite == other.is_favorite);
			// type, idx, touchedAt and is_template are not compared. getImage() may write the
			// default icon into either entry, and a null name throws into the catch, giving false.
			isEqual = isEqual && (getImage().equals(other.getImage()));
		} catch (Exception e) {
			isEqual = false;
		}

		return isEqual;
	}
}
