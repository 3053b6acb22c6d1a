/*
 * Declares the file operations, with every result wrapped in Either so that a failure comes back
 * as an Error value instead of an exception. DefaultFileSystem in this package implements it with
 * plain string paths. Results that carry Unit signal only success or failure, while the Boolean,
 * Long, String, Date, stream and buffer variants carry data on success.
 */
package net.zetetic.strip.core;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Date;

/**
* FileSystem abstracts the file system
 */
public interface FileSystem {
	Either<net.zetetic.strip.core.Error, Unit> copyFile(String sourceFilename, String destinationFilename);
	Either<net.zetetic.strip.core.Error, Unit> createFile(String path);
	Either<net.zetetic.strip.core.Error, Unit> createDirectory(String path);
	Either<net.zetetic.strip.core.Error, String> createTempFilePath();
	Either<net.zetetic.strip.core.Error, Boolean> deleteDirectory(String path, boolean recursive);
	Either<net.zetetic.strip.core.Error, Unit> deleteFile(String path);
	Either<net.zetetic.strip.core.Error, Boolean>directoryExists(String path);
	/**
	 * Takes a path and reports that file's size as a human-readable string.
	 */
	Either<net.zetetic.strip.core.Error, String> getDisplayableFileSize(String path);
	/**
	 * Formats a raw byte count directly, with no file access.
	 */
	Either<net.zetetic.strip.core.Error, String> getDisplayableFileSize(Long exportFileSize);
	Either<net.zetetic.strip.core.Error, InputStream> getFileInputStream(String path);
	Either<net.zetetic.strip.core.Error, OutputStream> getFileOutputStream(String path);
	Either<net.zetetic.strip.core.Error, Long> getFileSize(String path);
	/**
	 * extension is a lower-case name mask in which * matches any run of characters, as in *.db.
	 */
	Either<net.zetetic.strip.core.Error, String[]> getFiles(String path, final String extension);
	Either<net.zetetic.strip.core.Error, Date> getLastModifiedTime(String path);
	Either<net.zetetic.strip.core.Error, Long> getUsableSpace();
	Either<net.zetetic.strip.core.Error, Boolean> fileExists(String path);
	Either<net.zetetic.strip.core.Error, ByteBuffer> readFile(String path);
	/**
	 * Reads only length bytes starting at byte offset, instead of the whole file.
	 */
	Either<net.zetetic.strip.core.Error, ByteBuffer> readFilePartial(String path, long offset, long length);
	Either<net.zetetic.strip.core.Error, Boolean> renameFile(String oldPath, String newPath);
	Either<net.zetetic.strip.core.Error, Unit> writeFile(String path, byte[] data);
}
