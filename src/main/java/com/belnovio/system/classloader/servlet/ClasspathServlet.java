/*
 * Serves jar files to remote clients from a map that configure builds once. The setters fill the
 * directory and application lists, and configure resolves each application's merged jar names
 * against those directories. doGet only reads the result, so requests see nothing before configure
 * runs, and they keep getting the old files after a setter until configure runs again.
 */
package com.belnovio.system.classloader.servlet;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Hands out the class path of the configured applications to remote clients.
 * <ul>
 * <li>GET /classpath/ lists the applications, one a line.</li>
 * <li>GET /classpath/APP lists the jars of APP, one a line: name, size and last modification.</li>
 * <li>GET /classpath/APP/JAR sends the jar file.</li>
 * </ul>
 * Jar names are looked up in the jar directories, then in the library directories. Call
 * {@link #configure()} after the setters.
 */
public class ClasspathServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private static final Logger logger = Logger.getLogger(ClasspathServlet.class);

	private List<String> jarDirectories = new ArrayList<>();

	private List<String> libDirectories = new ArrayList<>();

	private List<AppJars> apps = new ArrayList<>();

	/**
	 * Maps each application to its jar names and each name to its file, both in insertion order,
	 * so the listings follow the configured order.
	 */
	private final Map<String, Map<String, File>> classpaths = new LinkedHashMap<>();

	public void setJarDirectories(List<?> jarDirectories) {
		// String.valueOf turns each element into text, so a null list gives an empty list and a
		// null element becomes the text null.
		this.jarDirectories = toStrings(jarDirectories);
	}

	public void setLibDirectories(List<?> libDirectories) {
		this.libDirectories = toStrings(libDirectories);
	}

	public void setApps(List<AppJars> apps) {
		this.apps = apps == null ? new ArrayList<>() : apps;
	}

	/**
	 * Resolves every jar of every application to its file.
	 */
	public void configure() {
		// Clearing first drops the applications removed since the last run. An application whose
		// jars are all missing still gets an empty map, so it is listed and answers with no lines
		// instead of a 404.
		classpaths.clear();
		for (AppJars app : apps) {
			final Map<String, File> files = new LinkedHashMap<>();
			for (String name : app.getAllJarNames()) {
				final File file = find(name);
				if (file == null) {
					logger.warn("Jar not found for " + app.getApplication() + ": " + name);
				} else {
					files.put(name, file);
				}
			}
			classpaths.put(app.getApplication(), files);
			logger.debug(app.getApplication() + ": " + files.size() + " jars");
		}
	}

	private File find(String name) {
		// Jar directories are searched before library directories, each in list order, and the
		// first regular file wins, so a jar directory hides a library jar of the same name.
		final List<String> directories = new ArrayList<>(jarDirectories);
		directories.addAll(libDirectories);
		for (String directory : directories) {
			final File file = new File(directory, name);
			if (file.isFile()) {
				return file;
			}
		}
		return null;
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		final String path = request.getPathInfo() == null ? "" : request.getPathInfo();
		// Slashes at both ends are stripped and the rest is split once. For example, /a/b/c/ gives
		// [a, b/c], and no path gives [""], which selects the application list.
		final String[] parts = path.replaceAll("^/+|/+$", "").split("/", 2);
		if (parts[0].isEmpty()) {
			writeLines(response, new ArrayList<>(classpaths.keySet()));
			return;
		}
		final Map<String, File> files = classpaths.get(parts[0]);
		if (files == null) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND, "Unknown application: " + parts[0]);
			return;
		}
		if (parts.length == 1) {
			final List<String> lines = new ArrayList<>();
			for (Map.Entry<String, File> entry : files.entrySet()) {
				lines.add(entry.getKey() + "\t" + entry.getValue().length() + "\t" + entry.getValue().lastModified());
			}
			writeLines(response, lines);
			return;
		}
		// Only names that configure resolved for this application can be served.
		final File file = files.get(parts[1]);
		// The file is checked again because it may have been removed since configure ran.
		if (file == null || !file.isFile()) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND, "Unknown jar: " + parts[1]);
			return;
		}
		response.setContentType("application/java-archive");
		response.setContentLengthLong(file.length());
		response.setDateHeader("Last-Modified", file.lastModified());
		Files.copy(file.toPath(), response.getOutputStream());
	}

	private static void writeLines(HttpServletResponse response, List<String> lines) throws IOException {
		response.setContentType("text/plain");
		response.setCharacterEncoding(StandardCharsets.UTF_8.name());
		final PrintWriter writer = response.getWriter();
		for (String line : lines) {
			writer.println(line);
		}
		writer.flush();
	}

	private static List<String> toStrings(List<?> values) {
		final List<String> strings = new ArrayList<>();
		if (values != null) {
			for (Object value : values) {
				strings.add(String.valueOf(value));
			}
		}
		return strings;
	}
}
