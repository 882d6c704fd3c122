/*
 * Copies the packaged assets whose top-level names contain "shaders" into the app's private files
 * directory and keeps their folder layout. loadAssets lists the asset root and hands each matching
 * entry to processFile, which recurses through it. For each path, openAsset tries to open it as a
 * file. If that fails, the path is treated as a directory: it is created and its children are
 * walked. Files are streamed to disk by saveToFile. Any IOException ends the whole copy and is
 * only logged.
 */
package com.galvirix.tizi;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AssetLoader
{
	private static final String TAG = "TiziAssetLoader";
	private static final String DIR = "shaders";

	public static void loadAssets(Context context) {

		Log.i(TAG, "> loadAssets()");

		AssetManager assetManager = context.getAssets();

		String[] files = null;
		try {
			files = assetManager.list("");

			// The filter is a substring test on top-level names only, so every root entry
			// containing "shaders" is copied with all of its nested contents, which are not
			// filtered again.
			for (String file : files)
				if (file.contains(DIR))
					processFile(assetManager, file, context);

		} catch (IOException e) {
			Log.e(TAG, "IOException thrown while loading assets: " + e.getMessage());
		}

		Log.i(TAG, "< loadAssets()");
	}

	private static void processFile(AssetManager assetManager, String filename, Context context)
			throws IOException {
	
		File destinationDir = context.getFilesDir();
		if (destinationDir == null)
			throw new IOException(
					"Function getFilesDir() returned null. Possibly an installation problem occurred. Perform full package reinstallation (adb uninstall, adb install).");
		// The destination mirrors the asset path, so the asset "shaders/a.glsl" goes to
		// <filesDir>/shaders/a.glsl. A parent directory is always made by mkdir before the
		// recursion reaches its children.
		String destinationPath = destinationDir.getAbsolutePath() + "/" + filename;

		Log.d(TAG, "  destination path: " + destinationPath);

		File out = new File(destinationPath);

		InputStream is = openAsset(assetManager, filename);
		if (is != null) {
			// createNewFile leaves an existing file in place, but the FileOutputStream in
			// saveToFile truncates it, so each run overwrites earlier copies.
			out.createNewFile();
			saveToFile(is, out);
		} else {
			out.mkdir();
			// list returns child names relative to the directory, so each child path is rebuilt as
			// parent + "/" + child before recursing.
			String[] fileNames = assetManager.list(filename);
			for (String fileName : fileNames)
				processFile(assetManager, filename + "/" + fileName, context);
		}
	}

	/**
	 * Returns null instead of throwing when the path cannot be opened as a file, and processFile
	 * takes null to mean a directory. Other IOExceptions still propagate.
	 */
	private static InputStream openAsset(AssetManager assetManager,
			String filename) throws IOException 
	{
		InputStream in = null;

		try {
			in = assetManager.open(filename);
		} catch (FileNotFoundException e) {
			// File is missing - it is a directory.
		}
		return in;
	}

	private static void saveToFile(InputStream in, File outFile)
			throws IOException
	{
		// Copies in 1024-byte chunks until read returns zero or less. Both streams are closed in
		// finally, and errors from close are swallowed so they cannot replace an exception from
		// the copy.
		OutputStream out = new FileOutputStream(outFile);
		byte[] buf = new byte[1024];
		int len;

		try
		{
			while ((len = in.read(buf)) > 0)
				out.write(buf, 0, len);
		}
		finally
		{
			// Close both streams.
			if (in != null)
				try
				{
					in.close();
				}
				catch (Throwable t)
				{
				}

			if (out != null)
				try
				{
					out.close();
				}
				catch (Throwable t)
				{
				}
		}
	}
}
