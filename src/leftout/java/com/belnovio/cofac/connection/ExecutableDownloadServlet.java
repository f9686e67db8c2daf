/*
 * Serves an HTML page on GET that builds a download link. A GET with descargar=true plus address
 * and port instead generates a Windows executable with launch4j and streams it back. doGet picks
 * the path. The page's script calls this same URL with those three parameters, which leads to
 * sendLaunch4jExecutable. That method writes a launch4j XML config, runs launch4jc from
 * data/global/launch4j, deletes the config and sends the resulting file, which stays in the
 * working directory and is reused for later requests with the same address and port.
 */
package com.belnovio.cofac.connection;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.log4j.Logger;

public class ExecutableDownloadServlet extends HttpServlet {

  Logger logger = Logger.getLogger(ExecutableDownloadServlet.class);

  public ExecutableDownloadServlet() {
  }

  @Override
  public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
    // Returns a Map of the parameters of this request
    Map<String, String[]> parametros = request.getParameterMap();

    logger.debug("params: " + parametros);

    boolean descargar = false;
    String host = null;
    String puerto = null;

    // Only the first value of a repeated parameter is used. Boolean.parseBoolean yields true only
    // for "true" in any letter case, so descargar=1 or descargar=yes falls through to the
    // installer page.
    if (parametros.containsKey("descargar")) {
      descargar = Boolean.parseBoolean(parametros.get("descargar")[0]);
    }

    if (parametros.containsKey("address")) {
      host = parametros.get("address")[0];
    }

    if (parametros.containsKey("port")) {
      puerto = parametros.get("port")[0];
    }

    // All three must hold: descargar=true&address=h with no port still gets the page rather than
    // an error.
    if (descargar && host != null && puerto != null) {
      sendLaunch4jExecutable(request, response, host, puerto);
    } else {
      writeInstallerPage(request, response);
    }
  }

  private void writeInstallerPage(HttpServletRequest request, HttpServletResponse response) throws IOException {
    StringBuilder builder = new StringBuilder();
    builder.append("<html><head><title>Descarga del Cliente Remoto para CoFac</title>");
    builder.append("<script>");
    builder.append("function armarUrl() {");
    builder.append("\tconst address = document.getElementById('address');");
    builder.append("\tconst port = document.getElementById('port');");
    builder.append("\tif(!address.value){ alert('ERROR. La Dirección no está definida'); return false; }");
    builder.append("\tif(!port.value){ alert('ERROR. El Puerto no está definido'); return false; }");
    // The request URL is escaped for a JavaScript string because it sits inside single quotes in
    // the script. getRequestURL excludes the query string, so the built link always starts with
    // ?descargar=true.
    builder.append("\tvar url = '" + StringEscapeUtils.escapeEcmaScript(request.getRequestURL().toString()) + "?descargar=true';");
    builder.append("\turl = url + '&address=' + address.value;");
    builder.append("\turl = url + '&port=' + port.value;");
    builder.append("\tconst link = document.getElementById('link');");
    builder.append("\tlink.href = url;");
    builder.append("\treturn true;");
    builder.append("}");
    builder.append("</script>");
    builder.append("</head><body>");
    builder.append("<h1>Página para la generación del ejecutable de acceso remoto a CoFac</h1>");
    builder.append("<br>");
    builder.append("<span style=\"font-weight: bold\">Se utilizar&aacute;n los siguientes par&aacute;metros predeterminados " +
        "(modif&iacute;quelos si sabe lo que hace):</span><br> ");
    builder.append("<table>");
    builder.append("<tr><td>");
    builder.append("<span style=\"color: #900000; font-weight: bold\">Servidor:</span>");
    builder.append("</td>");
    builder.append("<td>");
    builder.append("<input type=\"text\" value=\"" + request.getServerName() + "\" " +
        "id=\"address\" style=\"color: #5F9EA0\"/>");
    builder.append("</td></tr>");
    builder.append("<tr><td>");
    builder.append("<span style=\"color: #900000; font-weight: bold\">Puerto:</span>");
    builder.append("</td><td>");
    builder.append("<input type=\"number\" value=\"" + request.getLocalPort() + "\" " +
        "id=\"port\" style=\"color: #5F9EA0\"/>");
    builder.append("</td></tr>");
    builder.append("</table>");
    builder.append("<p><br>");
    // armarUrl runs before the browser follows the anchor, so it can rewrite href in place. When a
    // field is empty it alerts and href stays "#", and the page stays where it is.
    builder.append("<br><a href=\"#\" onclick=\"armarUrl();\" id=\"link\">");
    builder.append("Click aqu&iacute; para generar y descargar el ejecutable de acceso remoto");
    builder.append("</a>");
    builder.append("</body></html>");
    response.getWriter().println(builder.toString());
    // Closing the writer commits the response, so nothing can be added to this page afterwards.
    closeWriter(response.getWriter());
  }

  /**
   * The executable name carries both address and port, while the config name carries only the
   * address. An existing executable is served as is and is never rebuilt while the file remains.
   */
  private void sendLaunch4jExecutable(HttpServletRequest request, HttpServletResponse response, String address,
                                      String port) throws IOException {
    // gui makes launch4j produce a windowed executable rather than a console one.
    String type = "gui";
    File exe = new File("cofac-remoto-" + address + '_' + port + ".exe");
    File config = new File("cofac-remoto-" + address + ".xml");
    // Rejects any value that would place either file outside the working directory. For example,
    // address ../x gives cofac-remoto-../x_80.exe, whose canonical parent is a subdirectory, so
    // the request gets 400 before anything is written.
    if (!isInWorkingDirectory(exe) || !isInWorkingDirectory(config)) {
      response.sendError(HttpServletResponse.SC_BAD_REQUEST);
      return;
    }
    if (!exe.exists()) {
      StringBuilder builder = new StringBuilder();
      builder.append("<launch4jConfig>");
      builder.append("<outfile>" + escapeXml(exe.getName()) + "</outfile>");
      builder.append("<jar>lib/http-classloader-1.6.jar</jar>");
      builder.append("<headerType>" + type + "</headerType>");
      builder.append("<cmdLine>--org_name BELNOVIO --app_name COFAC " +
          "--host " + escapeXml(address) + " --port " + escapeXml(port) + " --main com.belnovio.cofac.Main" +
          "</cmdLine>");
      builder.append("<dontWrapJar>false</dontWrapJar>");
      builder.append("<errTitle>Error</errTitle>");
      builder.append("<chdir></chdir>");
      builder.append("<priority>normal</priority>");
      builder.append("<downloadUrl>http://java.com/download</downloadUrl>");
      builder.append("<supportUrl>http://www.nortesoft.example/contacto</supportUrl>");
      builder.append("<stayAlive>false</stayAlive>");
      builder.append("<icon>data/global/cofac.ico</icon>");
      builder.append("<jre>");
      builder.append("<minVersion>1.8.0</minVersion>");
      builder.append("<initialHeapSize>64</initialHeapSize>");
      builder.append("<maxHeapSize>1024</maxHeapSize>");
      builder.append("<opt>-Dencoding=UTF-8</opt>");
      builder.append("<opt>-Dfile.encoding=UTF-8</opt>");
      builder.append("<opt>-Drun.method=remoto</opt>");
      // Address and port also become the JVM properties cofac.http.server and cofac.http.port,
      // which RemoteClientEndpoint.connect reads to build its WebSocket URL.
      builder.append("<opt>-Dcofac.http.server=" + escapeXml(address) + "</opt>");
      builder.append("<opt>-Dcofac.http.port=" + escapeXml(port) + "</opt>");
      builder.append("</jre>");
      builder.append("<versionInfo>");
      builder.append("<fileVersion>3.0.0.0</fileVersion>");
      builder.append("<txtFileVersion>3.0 Release</txtFileVersion>");
      builder.append("<fileDescription>CoFac - Contabilidad Facil</fileDescription>");
      builder.append("<productVersion>3.0.0.0</productVersion>");
      builder.append("<txtProductVersion>3.0</txtProductVersion>");
      builder.append("<productName>CoFac</productName>");
      builder.append("<internalName>CoFac</internalName>");
      builder.append("<originalFilename>cofac-remoto.exe</originalFilename>");
      builder.append("<companyName>Nortesoft</companyName>");
      builder.append("<copyright>Jorge Alberto Ramos Vega</copyright>");
      builder.append("</versionInfo>");
      builder.append("</launch4jConfig>");
      // Without a charset argument, this Commons IO call writes with the platform default
      // encoding.
      FileUtils.writeStringToFile(config, builder.toString());
      File launch4jExe = new File("data/global/launch4j/launch4jc.exe"); // windows
      // This check runs after the config is written, so a missing tool leaves the config on disk
      // and fails the request with a RuntimeException.
      if (!launch4jExe.exists()) {
        throw new RuntimeException("El ejecutable de launch4j no existe");
      }
      // Absolute paths are passed because the process runs with data/global/launch4j as its
      // working directory, where these relative names would not resolve.
      ProcessBuilder pb = new ProcessBuilder(launch4jExe.getAbsolutePath(), config.getAbsolutePath());
      pb.directory(new File("data/global/launch4j/").getAbsoluteFile());
      pb.redirectErrorStream(true);

      Process process = pb.start();
      int exitStatus;
      try {
        // Blocks the request thread until launch4j exits. An interrupt is rethrown as a
        // RuntimeException.
        exitStatus = process.waitFor();
      } catch (InterruptedException e) {
        e.printStackTrace();
        throw new RuntimeException(e);
      }
      if (exitStatus != 0) {
        throw new RuntimeException("Ocurrió un error al generar el ejecutable");
      }
      // A zero exit status alone is not accepted: the output must also exist at the path this
      // method serves from.
      if (!exe.exists()) {
        throw new RuntimeException("Despues de generado el ejecutable sin error, éste no existe");
      }
      // The config is removed only on this success path; any exception above leaves it in place.
      FileUtils.deleteQuietly(config);
    }
    response.setContentType("application/x-msdownload");
    // The length comes from the finished file, so the client knows the full size before the bytes
    // arrive.
    response.setContentLengthLong(exe.length());
    response.setHeader("Content-Disposition", "attachment; filename=\"" + exe.getName() + "\"");

    InputStream inputStream = null;
    OutputStream outputStream = null;
    try {
      inputStream = FileUtils.openInputStream(exe);
      outputStream = response.getOutputStream();

      byte[] buffer = new byte[1024];
      int index = 0;
      // read returns -1 at end of stream. Each chunk is written with its actual length, so a short
      // final read of, say, 300 bytes writes only those 300.
      while ((index = inputStream.read(buffer)) > -1) {
        outputStream.write(buffer, 0, index);
      }
    } finally {
      // The output is flushed and closed before the input. Failures while closing either are
      // ignored, so they never replace an exception thrown during the copy.
      if (outputStream != null) {
        try {
          outputStream.flush();
          outputStream.close();
        } catch (IOException ignored) {
        }
      }

      if (inputStream != null) {
        try {
          inputStream.close();
        } catch (IOException ignored) {
        }
      }
    }
  }

  private void closeWriter(Writer writer) throws IOException {
    writer.flush();
    writer.close();
  }

  /**
   * Compares canonical files, which resolve . and .. segments and symbolic links. Only a file
   * whose resolved parent is exactly the working directory passes; a file in any subdirectory
   * fails.
   */
  private static boolean isInWorkingDirectory(File file) throws IOException {
    File base = new File(".").getCanonicalFile();
    return base.equals(file.getCanonicalFile().getParentFile());
  }

  // Escapes the characters that have a meaning in XML so request values cannot alter the launch4j configuration
  private static String escapeXml(String value) {
    return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        .replace("\"", "&quot;").replace("'", "&apos;");
  }
}
