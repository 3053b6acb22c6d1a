/*
 * Predicate over Drive file metadata that matches one fixed file name by delegating the comparison
 * to the sync provider's matchesFileName helper. The and, or and negate methods build composite
 * predicates through the Predicates factory.
 */
package drive.filter;

import com.google.api.services.drive.model.File;

import net.zetetic.strip.core.Predicate;
import net.zetetic.strip.core.Predicates;
import net.zetetic.strip.services.sync.drive.GoogleDriveSessionSyncProvider;

public final class DriveFileNamePredicate implements Predicate<File> {
	public final String fileName;

	public DriveFileNamePredicate(String fileName) {
		super();
		this.fileName = fileName;
	}

	@Override
	public Predicate<File> and(Predicate<? super File> other) {
		return Predicates.andOf(this, other);
	}

	@Override
	public Predicate<File> negate() {
		return Predicates.negationOf(this);
	}

	@Override
	public Predicate<File> or(Predicate<? super File> other) {
		return Predicates.orOf(this, other);
	}

	@Override
	public final boolean test(File arg) {
		return GoogleDriveSessionSyncProvider.matchesFileName(this.fileName, arg);
	}
}
