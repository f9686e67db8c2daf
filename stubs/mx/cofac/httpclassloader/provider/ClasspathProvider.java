// Stand-in for mx.cofac.httpclassloader.provider.ClasspathProvider (the maker's http class loader,
// served by no registry): finds a class or resource in the jars that the applications name, under
// the given directories.
package mx.cofac.httpclassloader.provider;

import com.belnovio.system.classloader.servlet.AppJars;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

public class ClasspathProvider {

	private final List<String> directories;

	private final List<AppJars> apps;

	public ClasspathProvider(List<String> directories, AppJars[] apps) {
		this.directories = new ArrayList<>(directories);
		this.apps = Arrays.asList(apps);
	}

	/**
	 * The bytes of the entry (e.g. "com/acme/Foo.class") from the first jar that holds it, jars
	 * taken in the applications' order and each looked up in the directories' order; null when no
	 * jar holds it.
	 */
	public byte[] findResource(String path) throws IOException {
		for (AppJars app : apps) {
			for (String jarName : app.getAllJarNames()) {
				for (String directory : directories) {
					File file = new File(directory, jarName);
					if (!file.isFile()) {
						continue;
					}
					try (JarFile jar = new JarFile(file)) {
						ZipEntry entry = jar.getEntry(path);
						if (entry != null && !entry.isDirectory()) {
							try (InputStream in = jar.getInputStream(entry)) {
								ByteArrayOutputStream out = new ByteArrayOutputStream();
								in.transferTo(out);
								return out.toByteArray();
							}
						}
					}
				}
			}
		}
		return null;
	}
}
