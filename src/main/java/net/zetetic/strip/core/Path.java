/*
 * Joins segments with File.separator, trimming each one and dropping one leading and one trailing
 * separator from it. For example, combine("/a/", " b ") gives "/a/b".
 */
package net.zetetic.strip.core;

import java.io.File;

import net.zetetic.strip.helpers.StringHelper;

public class Path {
	public static String combine(String... paths){
		if(paths == null || paths.length == 0){
			return "";
		}
		if(paths.length == 1){
			// A single segment comes back as given, untrimmed.
			return !StringHelper.isNullOrEmpty(paths[0]) ? paths[0] : "";
		}
		StringBuilder output = new StringBuilder();
		for(int i = 0; i < paths.length; ++i){
			String path = paths[i];
			// A null segment in a call with several segments throws NullPointerException here.
			if(path.trim().length() == 0){
				continue;
			}
			path = path.trim();
			if(path.startsWith(File.separator)){
				path = path.substring(1);
			}
			if(path.endsWith(File.separator)){
				path = path.substring(0, path.length() - 1);
			}

			// When segment 0 is blank, the first segment written gets no leading separator:
			// combine("", "a") gives "a".
			String beginSeparator = (path.length() > 0 && (i == 0 || output.length() > 0)) ? File.separator : "";
			String endSeparator = "";

			output.append(String.format("%s%s%s", beginSeparator, path, endSeparator));
		}
		return output.toString();
	}
}
