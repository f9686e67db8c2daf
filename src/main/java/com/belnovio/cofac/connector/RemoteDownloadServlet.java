/*
 * Serves a page from which a user downloads a Windows launcher for remote CoFac access, or the
 * launcher itself. A GET without descargar=true renders an HTML form. With descargar=true,
 * serveExecutable returns an .exe named after the request's scheme, host and port. It reuses that
 * file if it already sits in the working directory, and otherwise writes a launch4j XML config and
 * runs launch4jc to build it. Failures are rethrown unchecked through sneakyThrow, so the servlet
 * container handles them.
 */
package com.belnovio.cofac.connector;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Writer;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Keeps no per-request state; the only shared state is the set of generated executables in the
 * process working directory, which later requests reuse.
 */
public class RemoteDownloadServlet extends HttpServlet {


    Logger logger = Logger.getLogger(RemoteDownloadServlet.class);

    /**
     * Chooses between the HTML page and the binary download on a single query parameter; the
     * page's link points back here with descargar=true.
     */
    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) {
        // The raw map holds String[] values, so each value is cast and only its first element is
        // read.
        Map parameters = request.getParameterMap();
        logger.debug("params: " + parameters);
        boolean download = false;
        if(parameters.containsKey("descargar")) {
            // parseBoolean gives true only for "true" in any case, so descargar=TRUE downloads
            // while descargar=1 or an empty value renders the page.
            download = Boolean.parseBoolean(((String[])parameters.get("descargar"))[0]);
        }

        if (!download) {
            renderPage(request, response);
        } else {
            serveExecutable(request, response);
        }

    }

    private void renderPage(HttpServletRequest request, HttpServletResponse response) {
        try {
            StringBuilder content = new StringBuilder();
            content.append("<html><head><title>Descarga del Cliente Remoto para CoFac</title>");
            content.append("<script>");
            content.append("function armarUrl() {");
            content.append("\tconst address = document.getElementById('address');");
            content.append("\tconst port = document.getElementById('port');");
            content.append("\tif(!address.value){ alert('ERROR. La Dirección no está definida'); return false; }");
            content.append("\tif(!port.value){ alert('ERROR. El Puerto no está definido'); return false; }");
            // getRequestURL has no query string, so "?descargar=true" starts the query cleanly;
            // escapeEcmaScript keeps the URL inside the single-quoted JavaScript literal.
            content.append("\tvar url = '" + StringEscapeUtils.escapeEcmaScript(request.getRequestURL().toString()) + "?descargar=true';");
            content.append("\turl = url + '&address=' + address.value;");
            content.append("\turl = url + '&port=' + port.value;");
            content.append("\tconst link = document.getElementById('link');");
            content.append("\tlink.href = url;");
            content.append("\treturn true;");
            content.append("}");
            content.append("</script>");
            content.append("</head><body>");
            content.append("<h1>Página para la generación del ejecutable de acceso remoto a CoFac</h1>");
            content.append("<br>");
            content.append("<span style=\"font-weight: bold\">Se utilizar&aacute;n los siguientes par&aacute;metros predeterminados (modif&iacute;quelos si sabe lo que hace):</span>");
            content.append("<br> ");

            content.append("<table>");
            content.append("<tr><td>");
            content.append("<span style=\"color: #900000; font-weight: bold\">Servidor:</span>");
            content.append("</td>");
            content.append("<td>");
            // Defaults to the host and local port the request arrived on, so the user usually
            // edits nothing.
            content.append("<input type=\"text\" value=\""+ request.getServerName() +"\" id=\"address\" style=\"color: #5F9EA0\"/>");
            content.append("</td></tr>");
            content.append("<tr><td>");
            content.append("<span style=\"color: #900000; font-weight: bold\">Puerto:</span>");
            content.append("</td><td>");
            content.append("<input type=\"number\" value=\""+ request.getLocalPort() +"\" id=\"port\" style=\"color: #5F9EA0\"/>");
            content.append("</td></tr>");
            content.append("</table>");

            content.append("<p><br>");
            // armarUrl rewrites the link's href before the browser follows it; if a field is empty
            // it alerts and leaves the href unchanged, "#" on the first click.
            content.append("<br><a href=\"#\" onclick=\"armarUrl();\" id=\"link\">");
            content.append("Click aqu&iacute; para generar y descargar el ejecutable de acceso remoto");
            content.append("</a>");

            content.append("</body></html>");

            response.getWriter().println(content.toString());
            // getWriter returns the same writer that printed the page, which closeWriter then
            // flushes and closes.
            closeWriter(response.getWriter());
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    private void serveExecutable(HttpServletRequest request, HttpServletResponse response) {
        try {

            String headerType = "gui";
            String serverProtocol = request.getScheme();
            String serverAddress = request.getServerName();
            int serverPort = request.getServerPort();

            // For example https, host.example and port 8443 give
            // "cofac-remoto-https-host.example-8443", so each distinct server address gets its own
            // cached launcher.
            String fileName = String.format("cofac-remoto-%s-%s-%s", serverProtocol, serverAddress, serverPort);

            File remoteClientExecutableFile = new File(fileName + ".exe");

            // The host name comes from the request and may contain path segments; the name must
            // resolve directly inside the working directory before any file is written or served.
            if (!isInWorkingDirectory(remoteClientExecutableFile)) {
                throw new RuntimeException("Nombre de archivo inválido");
            }

            // An existing file is served as it is, with no rebuild.
            if (!remoteClientExecutableFile.exists()) {
                String serverUrl;
                if(serverPort == 80){
                    serverUrl = String.format("%s://%s", serverProtocol, serverAddress);
                } else {
                    serverUrl = String.format("%s://%s:%d", serverProtocol, serverAddress, serverPort);
                }

                StringBuilder xml = new StringBuilder();
                xml.append("<launch4jConfig>");
                xml.append("<outfile>"+ StringEscapeUtils.escapeXml10(remoteClientExecutableFile.getName()) +"</outfile>");
                xml.append("<jar>lib/http-classloader-2.0.jar</jar>");
                xml.append("<headerType>"+ headerType +"</headerType>");
                // The wrapped jar receives the server URL and the main class to load from it;
                // escapeXml10 keeps characters from the host out of the XML markup.
                xml.append("<cmdLine>--base_url "+ StringEscapeUtils.escapeXml10(serverUrl) +" --main com.belnovio.cofac.Main</cmdLine>");
                xml.append("<dontWrapJar>false</dontWrapJar>");
                xml.append("<errTitle>Error</errTitle>");
                xml.append("<chdir></chdir>");
                xml.append("<priority>normal</priority>");
                xml.append("<stayAlive>false</stayAlive>");
                xml.append("<downloadUrl>https://adoptium.net</downloadUrl>");
                xml.append("<supportUrl>http://www.soporte.example/contacto</supportUrl>");
                xml.append("<icon>data/global/cofac_v2.ico</icon>");

                xml.append("<jre>");
                xml.append("<path>%JRE8%;%JDK8%;%JAVA_HOME%;%PATH%</path>");
                xml.append("<minVersion>1.8.0</minVersion>");
                xml.append("<requiresJdk>false</requiresJdk>");
                xml.append("<requires64Bit>false</requires64Bit>");
                xml.append("<initialHeapSize>128</initialHeapSize>");
                xml.append("<maxHeapSize>4096</maxHeapSize>");
                xml.append("<initialHeapPercent>2</initialHeapPercent>");
                xml.append("<maxHeapPercent>80</maxHeapPercent>");
                xml.append("<opt>-Dencoding=UTF-8</opt>");
                xml.append("<opt>-Dfile.encoding=UTF-8</opt>");
                xml.append("<opt>-Drun.method=remoto</opt>");
                xml.append("</jre>");

                xml.append("<versionInfo>");
                xml.append("<fileVersion>4.0.0.0</fileVersion>");
                xml.append("<txtFileVersion>4.0 Release</txtFileVersion>");
                xml.append("<fileDescription>CoFac - Contabilidad Fácil</fileDescription>");
                xml.append("<productVersion>4.7001.0.0</productVersion>");
                xml.append("<txtProductVersion>4.7001.0.0</txtProductVersion>");
                xml.append("<productName>CoFac</productName>");
                xml.append("<internalName>CoFac</internalName>");
                xml.append("<originalFilename>cofac-remoto.exe</originalFilename>");
                xml.append("<companyName>Empresa Ejemplo SA</companyName>");
                xml.append("<copyright>Autor Ejemplo</copyright>");
                xml.append("</versionInfo>");

                xml.append("<messages>");
                xml.append("<startupErr>Error al iniciar, comuníquese con soporte CoFac</startupErr>");
                xml.append("<jreNotFoundErr>No se encontró una instalación de Java válida</jreNotFoundErr>");
                xml.append("<jreVersionErr>La versión de java encontrada no es soportada</jreVersionErr>");
                xml.append("<launcherErr>Error al cargar, comuníquese con soporte CoFac</launcherErr>");

                xml.append("</messages>");

                xml.append("</launch4jConfig>");

                File remoteClientExecutableXMLFile = new File(fileName + ".xml");

                FileUtils.writeStringToFile(remoteClientExecutableXMLFile, xml.toString());

                // Resolved against the working directory, like the XML config and the output
                // executable.
                File launch4jBin = new File("data/global/launch4j/launch4jc.exe");

                if (!launch4jBin.exists()) {
                    throw new RuntimeException("El ejecutable de launch4j no existe");
                }

                ProcessBuilder pb = new ProcessBuilder(launch4jBin.getAbsolutePath(), remoteClientExecutableXMLFile.getAbsolutePath());
                // launch4jc runs in its own directory, while both of its arguments are absolute
                // paths, so they do not depend on that directory.
                pb.directory(new File("data/global/launch4j/").getAbsoluteFile());
                // Merging stderr into stdout leaves a single stream to read for the error text.
                pb.redirectErrorStream(true);

                Process p = pb.start();

                try {
                    // Blocks until launch4jc exits; its output is read only when the exit code is
                    // nonzero.
                    int statusCode = p.waitFor();
                    if (statusCode != 0) {
                        BufferedReader reader = null;
                        reader = new BufferedReader(new InputStreamReader(p.getInputStream()));

                        String line = null;
                        StringBuilder errorMessage = new StringBuilder();
                        // trimToNull turns a blank line into null, so reading stops at end of
                        // stream or at the first empty line; the lines before it are joined with
                        // the platform line separator.
                        while ((line = StringUtils.trimToNull(reader.readLine())) != null) {
                            if (errorMessage.length() > 0) {
                                errorMessage.append(System.getProperty("line.separator"));
                            }
                            errorMessage.append(line);
                        }

                        if (errorMessage.length() > 0) {
                            throw new RuntimeException(errorMessage.toString());
                        } else {
                            // Used when launch4jc failed without printing anything.
                            throw new RuntimeException("Ocurrió un error al generar el ejecutable");
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    throw new RuntimeException(e);
                }

                // A zero exit code alone does not prove the build worked, so the output file is
                // checked as well.
                if (!remoteClientExecutableFile.exists()) {
                    throw new RuntimeException("Despues de generado el ejecutable sin error, éste no existe");
                }

                // The config is removed only after a successful build; any earlier exception
                // leaves it in the working directory.
                FileUtils.deleteQuietly(remoteClientExecutableXMLFile);
            }

            response.setContentType("application/x-msdownload");
            // The length comes from the file on disk, so it matches the bytes the loop below
            // copies.
            response.setContentLengthLong(remoteClientExecutableFile.length());
            response.setHeader("Content-Disposition", "attachment; filename=\"" + remoteClientExecutableFile.getName() + "\"");

            InputStream inputStream = FileUtils.openInputStream(remoteClientExecutableFile);

            OutputStream outputStream = response.getOutputStream();

            int bytesRead = 0;
            byte[] buffer = new byte[1024];
            // read returns -1 at end of file; each chunk of up to 1024 bytes is written with its
            // actual count.
            while ((bytesRead = inputStream.read(buffer)) > -1) {
                outputStream.write(buffer, 0, bytesRead);
            }

            // Close errors are ignored because the whole body has already been written.
            try {
                outputStream.flush();
                outputStream.close();
            } catch (IOException e) {
                /* Do nothing */
            }
            try {
                inputStream.close();
            } catch (IOException e) {
                /* Do nothing */
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * new File("") canonicalises to the working directory. For example, "a/../x.exe" has that
     * directory as its parent and passes, while "sub/x.exe" fails.
     */
    private static boolean isInWorkingDirectory(File file) throws IOException {
        File base = new File("").getCanonicalFile();
        File parent = file.getCanonicalFile().getParentFile();
        return base.equals(parent);
    }

    private void closeWriter(Writer writer){
        try {
            writer.flush();
            writer.close();
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows any throwable, checked or not, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Declaring a RuntimeException return type lets callers write "throw sneakyThrow(t)", so
        // the compiler sees the statement end the method.
        throw (T) thrown;
    }
}
