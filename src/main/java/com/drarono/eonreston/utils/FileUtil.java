/*
 * Makes sure a file exists in a given folder, creating missing folders and an empty file. Errors
 * are logged rather than passed to the caller.
 */
package com.drarono.eonreston.utils;

import java.io.File;
import java.io.IOException;

/**
 * File helpers.
 */
public class FileUtil {

	/**
	 * Creates the folder dir (with its parents) and the empty file name inside it, unless the file
	 * already exists. Never throws: when creation fails the File is still returned, and opening it
	 * reports the error.
	 */
	public static File createFile(String dir, String name) {
		File folder = new File(dir);
		if (!folder.exists()) {
			// The result of mkdirs is not checked; if it fails, createNewFile below throws an
			// IOException, which is logged.
			folder.mkdirs();
		}
		File file = new File(folder, name);
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				LogUtil.showMsg("FileUtil cannot create " + file.getPath() + ": " + e.getMessage());
			}
		}
		return file;
	}
}
