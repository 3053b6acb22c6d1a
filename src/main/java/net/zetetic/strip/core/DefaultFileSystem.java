/*
 * Implements FileSystem on top of java.io.File and NIO channels, and turns each outcome into an
 * Either whose error side is an Error holding only the exception's message. Most methods catch
 * exceptions and pass them to the protected error helper, and wrap successes with result;
 * createTempFilePath, getUsableSpace and getDisplayableFileSize(Long) build the Either directly.
 * The only shared state is the log tag. The path overload of getDisplayableFileSize reads the size
 * through getFileSize and then formats it with the Long overload, and the public deleteDirectory
 * hands off to the recursive private helper.
 */
package net.zetetic.strip.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

import net.zetetic.strip.helpers.CodebookApplication;

import timber.log.Timber;

/**
 * DefaultFileSystem is the default implementation of FileSystem
 */
public class DefaultFileSystem implements FileSystem {
	/**
	 * getClass() returns the runtime class, so a subclass logs under its own simple name.
	 */
	private final String TAG = this.getClass().getSimpleName();

	/**
	 * Creates or truncates the destination and copies bytes from channel to channel. It loops
	 * because a single transferTo call may move fewer bytes than it was asked for.
	 */
	public Either<Error, Unit> copyFile(String sourceFilename, String destinationFilename) {
		File srcFile;
		FileInputStream srcStream = null;
		FileOutputStream dstStream = null;
		FileChannel srcChannel = null;
		FileChannel dstChannel = null;
		try{
			srcFile = new File(sourceFilename);
			srcStream = new FileInputStream(sourceFilename);
			dstStream = new FileOutputStream(destinationFilename);
			srcChannel = srcStream.getChannel();
			dstChannel = dstStream.getChannel();
			// The size is read once, before copying starts, so only that many bytes are copied
			// even if the source grows in the meantime.
			long size = srcFile.length();
			long position = 0;
			while(position < size){
				long transferred = srcChannel.transferTo(position, size - position, dstChannel);
				// transferTo returns 0 when the position is at or past the file's current end, for
				// example if the source shrank after its size was read. Without this check the
				// loop would never advance.
				if(transferred <= 0){
					return error(new IOException("Failed to copy file"));
				}
				position += transferred;
			}
			return result(Unit.getInstance());
		}catch (Exception ex){
			Timber.tag(TAG).e(ex, "Failed to copy file");
			return error(ex);
		} finally {
			if(srcChannel != null){
				try{
					srcChannel.close();
				}catch(Exception ex){
					Timber.tag(TAG).e(ex, "Failed to close input channel");
				}
			}
			if(dstChannel != null){
				try{
					dstChannel.close();
				}catch(Exception ex){
					Timber.tag(TAG).e(ex, "Failed to close output channel");
				}
			}
			if(dstStream != null){
				try{
					dstStream.close();
				}catch(Exception ex){
					Timber.tag(TAG).e(ex, "Failed to close output stream");
				}
			}
			if(srcStream != null){
				try{
					srcStream.close();
				}catch(Exception ex){
					Timber.tag(TAG).e(ex, "Failed to close input stream");
				}
			}
		}
	}

	public Either<Error, Unit> createDirectory(String path){
		try{
			File directory = new File(path);
			// Success means only that mkdirs did not throw. Its boolean result, which is also
			// false when the directory already exists, is not looked at.
			directory.mkdirs();
			return result(Unit.getInstance());
		}catch(SecurityException e){
			return error(e);
		}
	}

	public Either<Error, Unit> createFile(String path){
		try{
			File file = new File(path);
			// createNewFile leaves an existing file untouched and returns false, and that case
			// still comes back as success.
			file.createNewFile();
			return result(Unit.getInstance());
		} catch(IOException ex){
			return error(ex);
		}
	}

	public Either<Error,String> createTempFilePath() {
		try{
			// Creates an empty file in the default temp directory. The suffix is used as given,
			// with no dot added, so the name looks like tmp123db.
			File file = File.createTempFile("tmp", "db");
			return Either.value(file.getAbsolutePath());
		}catch(IOException ex){
			return Either.error(new Error(ex.getMessage()));
		}
	}


	public Either<Error, Boolean> deleteDirectory(String path, boolean recursive){
		File directory = new File(path);
		try{
			// The helper only logs entries it cannot delete, so true comes back unless an
			// exception escapes, even if part of the tree remains.
			deleteDirectory(directory);
		}catch(Exception ex){
			return error(ex);
		}
		return result(true);
	}

	public Either<Error, Unit> deleteFile(String path){
		try{
			File file = new File(path);
			// A file that was already missing makes delete return false but not exist, so it
			// counts as success.
			if(!file.delete() && file.exists()){
				return error(new IOException("Failed to delete file"));
			}
			return result(Unit.getInstance());
		}catch(Exception ex){
			return error(ex);
		}
	}

	public Either<Error, Boolean> directoryExists(String path) {
		File directory = new File(path);
		// File.exists is also true for a regular file, not only for a directory.
		return result(directory.exists());
	}

	public Either<Error, Boolean> fileExists(String path){
		try{
			File file = new File(path);
			return result(file.exists());
		}catch(Exception ex){
			return error(ex);
		}
	}

	public Either<Error, String> getDisplayableFileSize(String path){
		Either<Error, Long> fileSize =  getFileSize(path);
		if(fileSize.errorExists()){
			// The error is re-wrapped because the value type changes from Long to String.
			return Either.error(fileSize.getError());
		}
		return getDisplayableFileSize(fileSize.getValue());
	}

	public Either<Error,InputStream> getFileInputStream(String path){
		try{
			// The caller owns the returned stream and must close it.
			FileInputStream fis = new FileInputStream(path);
			return result(fis);
		}catch(Exception ex){
			return error(ex);
		}
	}

	public Either<Error, OutputStream> getFileOutputStream(String path){
		try{
			FileOutputStream fos = new FileOutputStream(path);
			return result(fos);
		}catch(Exception ex){
			return error(ex);
		}
	}

	public Either<Error, Long> getFileSize(String path){
		try{
			File file = new File(path);
			// File.length returns 0 for a missing path, so a missing file reports size 0 rather
			// than an error.
			return result(file.length());
		}catch(Exception ex){
			return error(ex);
		}
	}

	/**
	 * Only the file name is lower-cased, so pass the mask in lower case; * in it stands for any
	 * run of characters, as in *.db. The matching files come back as full paths.
	 */
	public Either<Error, String[]> getFiles(String path, final String extension){
		try{
			File file = new File(path);
			// Pattern.quote wraps the mask in \Q...\E. Each * is replaced so that quoting ends, .*
			// is inserted, and quoting starts again: *.db becomes \Q\E.*\Q.db\E, which matches
			// notes.db but not notes.dbx, because matches needs the whole name.
			final String pattern = Pattern.quote(extension).replace("*", "\\E.*\\Q");
			String[] files = file.list((dir, filename) -> filename.toLowerCase().matches(pattern));
			for (int i = 0; files != null && i < files.length; i++) {
				files[i] = new File(file, files[i]).getAbsolutePath();
			}
			// list returns null when the path is not a readable directory. result(null) then
			// reaches Optional.of, which throws NullPointerException, and the catch turns that
			// into an error.
			return result(files);
		}catch(Exception ex){
			return error(ex);
		}
	}

	public Either<Error, Date> getLastModifiedTime(String path){
		try{
			File file = new File(path);
			// lastModified returns 0 for a missing file, which gives the epoch date rather than an
			// error.
			return result(new Date(file.lastModified()));
		}catch(Exception ex){
			return error(ex);
		}
	}

	public Either<Error, Long> getUsableSpace(){
		try{
			// If getExternalFilesDir returns null, getAbsolutePath throws NullPointerException,
			// which the catch turns into an error.
			String absolutePath = CodebookApplication.getInstance().getExternalFilesDir(null).getAbsolutePath();
			// combine strips the lone separator segment, so for example combine("/data/files",
			// "/") gives back "/data/files".
			File path = new File(Path.combine(absolutePath, File.separator));
			return Either.value(path.getUsableSpace());
		}catch(Exception ex){
			return Either.error(new Error(ex.getMessage()));
		}
	}

	public Either<Error, ByteBuffer> readFile(String path) {
		FileInputStream inputStream = null;
		FileChannel fileChannel = null;

		try {
			inputStream = new FileInputStream(path);
			fileChannel = inputStream.getChannel();
			// The mapping stays valid after the channel is closed in finally, and load pulls its
			// pages into memory first. A file larger than Integer.MAX_VALUE bytes makes map throw
			// IllegalArgumentException, which this catch does not handle.
			MappedByteBuffer mappedDb = fileChannel.map(FileChannel.MapMode.READ_ONLY, 0, fileChannel.size());
			mappedDb.load();
			return result(mappedDb);
		} catch (IOException ex) {
			return error(ex);
		} finally {
			if(fileChannel != null){
				try {
					fileChannel.close();
				} catch (IOException ex) {
				}
			}
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException ex) {
				}
			}
		}
	}

	public Either<Error, ByteBuffer> readFilePartial(String path, long offset, long length) {
		FileInputStream inputStream = null;
		FileChannel fileChannel = null;

		try {
			inputStream = new FileInputStream(path );
			fileChannel = inputStream.getChannel();
			// offset and length are byte positions within the file, and both must be non-negative
			// for map to accept them.
			MappedByteBuffer mappedDb = fileChannel.map(FileChannel.MapMode.READ_ONLY, offset, length);
			mappedDb.load();
			return result(mappedDb);
		} catch (IOException ex) {
			return error(ex);
		} finally {
			if(fileChannel != null){
				try {
					fileChannel.close();
				} catch (IOException ex) {
				}
			}
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException ex) {
				}
			}
		}
	}

	public Either<Error, Boolean> renameFile(String oldPath, String newPath){
		try{
			File source = new File(oldPath);
			File dest = new File(newPath);
			// renameTo reports failure as false rather than throwing, so callers must check the
			// Boolean as well as the error side.
			return result(source.renameTo(dest));
		}catch(Exception ex){
			return error(ex);
		}
	}

	public Either<Error, Unit> writeFile(String path, byte[] data) {
		File file = new File(path);
		OutputStream outputStream = null;
		try {
			File tempDirectory = file.getParentFile();
			// Missing parent directories are created first, so writing to a new nested path does
			// not fail on open.
			if(tempDirectory != null && !tempDirectory.exists()){
				tempDirectory.mkdirs();
			}
			outputStream = new FileOutputStream(file);
			// A null data array throws NullPointerException here, and it escapes because only
			// IOException is caught.
			outputStream.write(data, 0, data.length);
			return result(Unit.getInstance());
		} catch (IOException e) {
			return error(e);
		} finally {
			// Errors from flush or close are ignored, so the result reflects only opening the file
			// and writing to it.
			if(outputStream!= null){
				try {
					outputStream.flush();
					outputStream.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Deletes depth-first, because File.delete removes only empty directories. If listFiles
	 * returns null (the path is not a directory), only the path itself is deleted.
	 */
	private void deleteDirectory(File directory){
		File[] files = directory.listFiles();
		if(files != null){
			for(File file : files){
				if(file.isDirectory()){
					deleteDirectory(file);
				}else{
					String path = file.getAbsolutePath();
					if(!file.delete()){
						Timber.tag(TAG).i("Delete file %s failed", path);
					}
				}
			}
		}
		String path = directory.getAbsolutePath();
		if(!directory.delete()){
			Timber.tag(TAG).i("Delete file %s failed", path);
		}
	}

	protected <T> Either<Error, T> result(T value){
		return Either.<Error,T>value(value);
	}

	protected <T> Either<Error, T> error(Exception ex){
		// Only the message is carried into Error; the exception's type and stack trace are
		// dropped.
		return Either.error(new Error(ex.getMessage()));
	}

	@Override
	public Either<Error,String> getDisplayableFileSize(Long fileSize) {
		try{
			String[] units = new String[] { "B", "KB", "MB", "GB", "TB" };
			// The index is the floor of the base-1024 logarithm: 1536 gives 1.06, so index 1 and
			// KB. A null fileSize fails on unboxing here and comes back as an error.
			int unitIndex = (int) (Math.log10(fileSize) / Math.log10(1024));
			// keep the index inside the units table (an empty file gives a negative index)
			unitIndex = Math.max(0, Math.min(unitIndex, units.length - 1));
			// "0.##" keeps at most two decimals and drops trailing zeros, so 1536 shows as 1.5 KB
			// and 1048576 as 1 MB. Sizes of 1024 TB or more stay in TB.
			String format = new DecimalFormat("0.##").format(fileSize / Math.pow(1024, unitIndex));
			String displayString = String.format(Locale.getDefault(), "%s %s" , format, units[unitIndex]);
			return Either.value(displayString);
		}catch(Exception ex){
			return Either.error(new Error(ex.getMessage()));
		}
	}
}
