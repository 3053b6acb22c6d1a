/*
 * Category model with a name, an image and entry counters, plus column-name constants and two
 * comparisons. One is a duplicate check on content, and the other is an equality check that also
 * needs matching ids.
 */
package net.zetetic.strip.models;

import net.zetetic.strip.core.generic.Equal;

public class Category extends BaseModel implements DuplicateCheck<Category>, Equal<Category> {
    public static final String DEFAULT_IMAGE = "icon_folder.png";
    public String name;
    public String image;
    public int childEntries;
    public long idx;

    public static class Columns {

        public static final String ID = "id";
        public static final String NAME = "name";
        public static final String IMAGE_NAME = "image";
        public static final String ENTRY_COUNT = "entry_count";
        public static final String IDX = "idx";
        public static final String CREATED_AT = "created_at";
        public static final String UPDATED_AT = "updated_at";
    }

    /**
     * Duplicates match on name and image only, treating two nulls as equal and ignoring id. Two
     * categories with different ids but the same name and image therefore count as duplicates.
     */
    @Override
    public boolean isDuplicateOf(Category otherCategory) {
        if (otherCategory == null) {
            return false;
        }
        return ((this.name == null && otherCategory.name == null) || (this.name != null && this.name.equals(otherCategory.name)))
                &&
                ((this.image == null && otherCategory.image == null) || (this.image != null && this.image.equals(otherCategory.image)));
    }

    @Override
    public boolean isEqual(Category otherCategory) {
        // Needs a non-null id, name and image on this object; a null otherCategory throws when its
        // fields are read, and the catch turns that into false.
        try {
            return this.id != null && this.id.equals(otherCategory.id) &&
                    this.name != null &&  this.name.equals(otherCategory.name) &&
                    this.image != null && this.image.equals(otherCategory.image);
        } catch (Exception ex) {
            return false;
        }
    }

    public Category() {
        image = DEFAULT_IMAGE;
    }

    public Category(String id, String name, String image, int childEntries) {
        this.id = id;
        this.name = name;
        this.image = image;
        this.childEntries = childEntries;
    }
}
