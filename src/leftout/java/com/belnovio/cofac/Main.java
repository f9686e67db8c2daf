/*
 * Entry point of the program. Unless run.method is "remoto" or "vende", it adds every jar in lib/
 * except cofac-main.jar to the class path. It does this either by calling URLClassLoader.addURL on
 * the context loader through reflection, or by installing a new child URLClassLoader as the
 * context loader. It then forces the SNI property on, sets the XSLT base directory and constructs
 * the launcher. Any exception prints its stack trace and exits with -1.
 */
package com.belnovio.cofac;

import com.belnovio.cfdi.TaxLabels.CfdiUtil;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

public class Main
{
    public static void main(String[] arguments)
    {
        try
        {
            String method = System.getProperty("run.method");
            // Remote and vende runs skip jar loading entirely.
            if (!"remoto".equals(method) && ! "vende".equals(method))
            {
                File lib = new File("lib/");
                if (!lib.exists() || !lib.canRead())
                {
                    throw new RuntimeException("Error de iniciación, no existe la carpeta lib");
                }

                File[] jars = lib.listFiles();

                // An empty lib directory fails here; a directory holding only non-jar entries
                // fails at the size check below.
                if (jars.length == 0)
                {
                    throw new RuntimeException("Error de iniciación, la carpeta lib se encuentra vacía");
                }

                List<URL> libs = new ArrayList<URL>();
                for (File file : jars)
                {
                    String fileName = file.getName().toLowerCase();
                    // The comparison runs on the lowercased name, so "Cofac-Main.JAR" is also
                    // excluded; subdirectories are skipped.
                    if (file.isFile() && fileName.endsWith(".jar") && ! fileName.endsWith("cofac-main.jar"))
                    {
                        libs.add(file.toURI().toURL());
                    }
                }

                if (libs.size() == 0)
                {
                    throw new RuntimeException("Error de iniciación, la carpeta lib no contiene ningun archivo jar");
                }

                ClassLoader loader = Thread.currentThread().getContextClassLoader();
                if (loader instanceof URLClassLoader)
                {
                    URLClassLoader urlClassLoader = (URLClassLoader) loader;

                    // addURL is protected, so it is reached through reflection and made accessible
                    // before jars are appended to the existing loader.
                    Method method2 = URLClassLoader.class.getDeclaredMethod("addURL",
                            URL.class);
                    method2.setAccessible(true);
                    for (URL url : libs)
                    {
                        method2.invoke(urlClassLoader, url);
                    }
                }
                else
                {
                    // The new loader delegates to the previous one, and only code that loads
                    // classes through the thread's context loader sees these jars.
                    URLClassLoader urlClassLoader =
                            new URLClassLoader(libs.toArray(new URL[libs.size()]), loader);
                    Thread.currentThread().setContextClassLoader(urlClassLoader);
                }
            }

            // Any value other than "true", including "false" or no value, is overwritten with
            // "true".
            if (! "true".equals(System.getProperty("jsse.enableSNIExtension")))
            {
                System.setProperty("jsse.enableSNIExtension", "true");
            }

            CfdiUtil.setBaseDir("data/global/xslt/");

            new CofacLauncher(arguments);
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
            System.exit(-1);
        }
    }
}
