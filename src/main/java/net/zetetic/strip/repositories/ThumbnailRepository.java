/*
 * Reads thumbnail rows from the thumbnails table through the default data store. ThumbnailMapper
 * maps the rows for both list lookups and id lookups.
 */
package net.zetetic.strip.repositories;

import com.google.common.base.Optional;

import java.util.List;

import net.zetetic.strip.models.attachments.Thumbnail;
import net.zetetic.strip.repositories.mappers.RowMapper;
import net.zetetic.strip.repositories.mappers.ThumbnailMapper;

public class ThumbnailRepository extends BaseRepository<Thumbnail> {
	public ThumbnailRepository() {
		super(new DefaultDataStore());
	}

	/**
	 * Returns the first thumbnail whose attachment_id matches. An empty result and an exception
	 * during the query both give absent, so callers cannot tell the two apart.
	 */
	public Optional<Thumbnail> findByAttachmentId(String attachmentId) {
		try {
			String sql = String.format("SELECT * FROM %s WHERE %s = ?;", "thumbnails", "attachment_id");
			List<Thumbnail> models = find(sql, new Object[] { attachmentId });
			return first(models);
		} catch(Exception e) {
			return Optional.absent();
		}
	}
	@Override
	protected String getTableName() {
		return "thumbnails";
	}

	@Override
	protected void onDelete(Thumbnail item) {

	}

	@Override
	protected void onInsert(Thumbnail item) {

	}

	@Override
	protected void onUpdate(Thumbnail item) {

	}

	@Override
	protected RowMapper<Thumbnail> getFindAllRowMapper() {
		return new ThumbnailMapper();
	}

	@Override
	protected RowMapper<Thumbnail> getFindByIdRowMapper() {
		return new ThumbnailMapper();
	}
}
