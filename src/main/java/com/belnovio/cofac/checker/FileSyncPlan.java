/*
 * Builds a synchronization plan by comparing the files under a fixed set of local roots with a
 * server-supplied listing held in a JSON object. fromJson hashes every local file and parses the
 * listing lines. It then diffs paths and MD5 hashes into lists of files and directories to delete
 * or add, together with the expected sizes and hashes of the files to download. The connection
 * settings from the same JSON are kept alongside those lists, and a plan is returned only when at
 * least one list is non-empty, otherwise null.
 */
package com.belnovio.cofac.checker;

import com.belnovio.common.util.EncryptionUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONObject;

public class FileSyncPlan {

	String host;
	String port;
	String user;
	String password;
	String httpHost;

	List<String> dirsToDelete = new ArrayList<>();
	List<String> dirsToAdd;
	List<String> filesToDelete;
	List<String> filesToAdd;
	Map<String, Integer> fileSizes;
	Map<String, String> md5Hashes;

	private FileSyncPlan(String host, String port, String user, String password, String httpHost) {
		this.host = host;
		this.port = port;
		this.user = user;
		this.password = password;
		this.httpHost = httpHost;
		dirsToAdd = new ArrayList<>();
		filesToDelete = new ArrayList<>();
		filesToAdd = new ArrayList<>();
		fileSizes = new HashMap<>();
		md5Hashes = new HashMap<>();
	}

	public String getHost() {
		return host;
	}

	public String getPort() {
		return port;
	}
	
	public String getUser() {
		return user;
	}
	
	public String getPassword() {
		return password;
	}

	public String getHttpHost() {
		return httpHost;
	}

	public List<String> getDirsToDelete() {
		return dirsToDelete;
	}

	public List<String> getDirsToAdd() {
		return dirsToAdd;
	}

	public List<String> getFilesToDelete() {
		return filesToDelete;
	}

	public List<String> getFilesToAdd() {
		return filesToAdd;
	}

	public Map<String, Integer> getFileSizes() {
		return fileSizes;
	}

	public Map<String, String> getMd5Hashes() {
		return md5Hashes;
	}

	/**
	 * Reads the keys archivos, host, port, user, pass and httpHost, and getString throws if any is
	 * missing. Callers must handle null, which means local and remote already match.
	 */
	public static FileSyncPlan fromJson(JSONObject json) {

		String archivos = json.getString("archivos");

		List<String> localPaths = new ArrayList<>();
		Map<String, String> localHashes = new HashMap<>();
		List<File> files = new ArrayList<>();

		// Relative paths resolve against the working directory, and roots that do not exist
		// contribute nothing.
		files.add(new File("data\\global"));
		files.add(new File("lib"));
		files.add(new File("licencias"));
		files.add(new File("cofac.exe"));
		// data is registered as a local directory without being scanned itself, so it is scheduled
		// for deletion unless the listing has the exact line d:data.
		localPaths.add("data");

		for (File file : files) {
			collectFiles(localPaths, localHashes, file);
		}

		List<String> dirs = new ArrayList<>();
		Map<String, String> fileHashes = new HashMap<>();
		Map<String, Integer> fileSizes = new HashMap<>();

		// Each line is either "d:<dir>" or "<prefix>:<path>:<md5>:<size>"
		List<String> lines = splitLines(archivos);
		for (String line : lines) {
			if (line.isEmpty()) {
				continue;
			}
			if (line.startsWith("d:")) {
				String dir = line.substring(2);
				if (isWithinBase(dir)) {
					dirs.add(dir);
				}
				continue;
			}

			// Example: f:lib/a.jar:abc123:2048 drops the two-character prefix and yields path
			// lib/a.jar, hash abc123 and size 2048. A line with fewer fields throws.
			String[] parts = line.substring(2).split(":");
			if (!isWithinBase(parts[0])) {
				continue;
			}
			fileHashes.put(parts[0], parts[1]);
			fileSizes.put(parts[0], Integer.parseInt(parts[2]));

		}

		FileSyncPlan plan = new FileSyncPlan(json.getString("host"),
		   json.getString("port"), json.getString("user"),
		   json.getString("pass"), json.getString("httpHost"));

		// Keys are copied into a list first because the loop removes entries from localHashes.
		// Whatever stays in fileHashes afterwards exists only on the server.
		for (String key : localHashes.keySet().stream().collect(Collectors.toList())) {

			String local = localHashes.remove(key);
			String fromPlan = fileHashes.remove(key);

			if (fromPlan != null) {
				// A changed file is both deleted and re-downloaded, using the server's size and
				// hash.
				if (!fromPlan.equals(local)) {
					plan.getFilesToDelete().add(key);
					plan.getFilesToAdd().add(key);
					plan.getFileSizes().put(key, fileSizes.get(key));
					plan.getMd5Hashes().put(key, fromPlan);
				}
			} else {
				// The file exists locally but is absent from the listing.
				plan.getFilesToDelete().add(key);
			}
		}

		for (String key : fileHashes.keySet()) {
			plan.getFilesToAdd().add(key);
			plan.getFileSizes().put(key, fileSizes.get(key));
			plan.getMd5Hashes().put(key, fileHashes.get(key));
		}

		// Paths are matched as exact strings, so local paths from File.getPath must use the same
		// separators as the listing. Each matched remote directory is removed from dirs, leaving
		// only new ones for the add loop below.
		while (localPaths.size() > 0) {
			String path = localPaths.remove(0);
			if (!dirs.remove(path)) {
				plan.getDirsToDelete().add(path);
			}
		}

		for (String dir : dirs) {
			plan.getDirsToAdd().add(dir);
		}

		System.out.println("### Checker DUMP");
		System.out.println("--- Files to Delete ---");
		for (String path : plan.getFilesToDelete())
		{
			System.out.println("File: " + path);
		}

		System.out.println("--- Dirs to Delete ---");
		for (String path : plan.getDirsToDelete())
		{
			System.out.println("Dir: " + path);
		}

		System.out.println("--- Dirs to Add ---");
		for (String dir : plan.getDirsToAdd())
		{
			System.out.println("Dir: " + dir);
		}

		System.out.println("--- Files to Add ---");
		for (String file : plan.getFilesToAdd())
		{
			System.out.println("File: " + file);
		}

		if (plan.getDirsToAdd().size() > 0 ||
			plan.getDirsToDelete().size() > 0 ||
			plan.getFilesToAdd().size() > 0 ||
			plan.getFilesToDelete().size() > 0)
		{
			return plan;
		}

		return null;
	}
	
	/**
	 * Replaces backslashes, normalizes, and rejects rooted, absolute or parent-escaping paths. For
	 * example, lib/../../x normalizes to ../x and is rejected, while a/../b becomes b and passes,
	 * though the caller keeps the original string.
	 */
	private static boolean isWithinBase(String path) {
		try {
			Path p = Paths.get(path.replace('\\', '/')).normalize();
			return p.getRoot() == null && !p.isAbsolute() && !p.startsWith("..");
		} catch (InvalidPathException ex) {
			return false;
		}
	}

	/**
	 * Walks depth-first: each directory is added to dirs before its children, and each existing
	 * regular file is hashed into fileHashes under its path.
	 */
	private static void collectFiles(List<String> dirs, Map<String, String> fileHashes, File file) {

		String path = file.getPath();

		if (file.isDirectory()) {

			dirs.add(path);

			File[] files = file.listFiles();
			for (File childFile : files) {
				collectFiles(dirs, fileHashes, childFile);
			}

		} else if (file.exists()) {
			fileHashes.put(path, md5Of(file));
		}
	}

	private static String md5Of(File file) {
		try {
			// Any read failure becomes unchecked and aborts the whole plan.
			return EncryptionUtils.getMd5(readBytes(file));
		} catch (IOException ex) {
			throw new RuntimeException(ex);
		}
	}

	private static byte[] readBytes(File file) throws IOException {
		InputStream in = null;
		try {
			in = openForRead(file);
			// The file length is cast to int, and the whole file is buffered in memory before
			// hashing.
			return readFully(in, (int) file.length());
		} finally {
			// Close failures are ignored so they do not replace the read result or its exception.
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException ignored) {
			}
		}
	}
	
	private static FileInputStream openForRead(File file) throws IOException {
		if (file.exists()) {
			if (file.isDirectory()) {
				throw new IOException("File '" + file + "' exists but is a directory");
			}
			if (file.canRead() == false) {
				throw new IOException("File '" + file + "' cannot be read");
			}
		} else {
			throw new FileNotFoundException("File '" + file + "' does not exist");
		}
		return new FileInputStream(file);
	}
	
	private static byte[] readFully(InputStream input, int size) throws IOException {
		if (size < 0) {
			throw new IllegalArgumentException("Size must be equal or greater than zero: " + size);
		}
		if (size == 0) {
			return new byte[0];
		}
		byte[] data = new byte[size];
		int current = 0;
		// A read may return fewer bytes than requested, so this loops until the buffer is full or
		// the stream ends. A file that shrank after its length was taken ends short and throws.
		while (current < size) {
			int readed = input.read(data, current, size - current);
			if (readed == -1) {
				break;
			}
			current += readed;
		}
		if (current != size) {
			throw new IOException("Unexpected readed size. current: " + current + ", excepted: " + size);
		}
		return data;
	}

	/**
	 * Splits on newline and trims each line, which also strips a carriage return. Empty interior
	 * lines are kept and skipped by the caller, and a blank final fragment is dropped.
	 */
	private static List<String> splitLines(String hashes) {

		List<String> list = new ArrayList<>();
		StringBuilder sb = new StringBuilder();

		for (char c : hashes.toCharArray()) {

			if (c == '\n') {

				list.add(sb.toString().trim());
				sb = new StringBuilder();
			} else {
				sb.append(c);
			}
		}

		if (sb.toString().trim().length() > 0) {
			list.add(sb.toString().trim());
		}
		return list;
	}	
}
