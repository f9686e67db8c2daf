/*
 * Entry point that prepares the class path and JVM properties before startup. Unless run.method is
 * remoto or vende, it adds every jar in lib/ to the context class loader. It then sets
 * certificate-fetching and SNI system properties and the XSLT base directory, and hands args to
 * StartupLauncher. Any exception is printed and ends the process with status -1.
 */
package com.belnovio.cofac;

import com.belnovio.certs.CfdiXml;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

public class Main {
	public static void main(String[] args) {
		try {
			String method = System.getProperty("run.method");
			// An unset run.method, or any value other than the two names, takes the jar-loading
			// path; remoto and vende skip class-path setup.
			if (!"remoto".equals(method) && !"vende".equals(method)) {
				File lib = new File("lib/");
				// A missing or unreadable lib/, an empty folder or a folder with no usable jar
				// each stop startup with a RuntimeException.
				if (!lib.exists() || !lib.canRead())
					throw new RuntimeException("Error de iniciación, no existe la carpeta lib");
				File[] list = lib.listFiles();
				if (list.length == 0)
					throw new RuntimeException("Error de iniciación, la carpeta lib se encuentra vacía");
				List<URL> urls = new ArrayList<>();
				for (File f : list) {
					String name = f.getName().toLowerCase();
					// Skips directories, non-jar files and any name ending in cofac-main.jar;
					// comparing the lowercased name makes ".JAR" match too.
					if (!f.isFile() || !name.endsWith(".jar") || name.endsWith("cofac-main.jar"))
						continue;
					urls.add(f.toURI().toURL());
				}
				if (urls.size() == 0)
					throw new RuntimeException("Error de iniciación, la carpeta lib no contiene ningun archivo jar");

				ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
				if (classLoader instanceof URLClassLoader) {
					URLClassLoader urlClassLoader = (URLClassLoader) classLoader;
					// addURL is protected, so it is opened by reflection to append each jar to the
					// existing loader; the context loader is a URLClassLoader on Java 8 but not on
					// later runtimes.
					Method method1 = URLClassLoader.class.getDeclaredMethod("addURL", URL.class);
					method1.setAccessible(true);
					for (URL url : urls) {
						method1.invoke(urlClassLoader, url);
					}
				} else {
					// Otherwise a new loader over the jars, with the old loader as parent, becomes
					// this thread's context loader.
					URLClassLoader urlClassLoader = new URLClassLoader(urls.toArray(new URL[urls.size()]), classLoader);
					Thread.currentThread().setContextClassLoader(urlClassLoader);
				}
			}
			// Lets certificate path building download missing issuer certificates named in the
			// Authority Information Access extension, from any location.
			System.setProperty("com.sun.security.enableAIAcaIssuers", "true");
			System.setProperty("com.sun.security.allowedAIALocations", "any");
			// Whatever value was passed, SNI ends up enabled.
			if (!"true".equals(System.getProperty("jsse.enableSNIExtension")))
				System.setProperty("jsse.enableSNIExtension", "true");
			CfdiXml.setBaseDir("data/global/xslt/");
			new StartupLauncher(args);
		} catch (Exception exception) {
			exception.printStackTrace();
			System.exit(-1);
		}
	}
}
