/*
 * Backs up the database into a file by running an external dump tool through CommandRunner, then
 * opens that same file as a zip file system and adds a company listing and the uid to it. generate
 * dumps one company's schema, chosen from its id, while generateBatch dumps the whole database and
 * lists every given company. Host, port and password come from propertyResolver, which must be set
 * through setEnvironment or setPropertyResolver before either call. The sink is handed to
 * CommandRunner through a static call for the length of one run and cleared in a finally block.
 */
package com.belnovio.cofac.jobs;

import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.facade2.PdfGenerator;
import com.belnovio.cofac.facade2.jobs.index.CommandRunner;
import com.belnovio.cofac.metadata.index.ScriptSink;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.querier.Query;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Date;
import java.util.List;
import java.util.function.Function;

import org.apache.commons.io.IOUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;

public class BackupService implements PdfGenerator {

  /**
   * Turns a configuration key into its value; it stays null until one of the two setters runs, so
   * both generate methods would throw NullPointerException before that.
   */
  Function<String, String> propertyResolver;

  @Autowired
  public void setEnvironment(final Environment environment) {
    // Wraps the Environment lookup as a plain function, the same form that setPropertyResolver
    // accepts.
    this.setPropertyResolver(s -> environment.getProperty(s));
  }

  public void setPropertyResolver(Function<String, String> propertyResolver) {
    this.propertyResolver = propertyResolver;
  }

  @Override
  public String getOutputDir() {
    return ("zip");
  }

  @Override
  public void generate(String uid, EmpresaDto empresa, File file, ScriptSink sink) {
    // The values are resolved again on every call. A key that resolves to nothing is placed into
    // the tool arguments as is.
    String server = propertyResolver.apply("database.server");
    String port = propertyResolver.apply("database.port");
    String pass = propertyResolver.apply("database.admin.pass");
    String schemaName = "";

    try {
      // The schema name is derived from the company id and limits the dump to that schema through
      // -s.
      schemaName = Query.buildEmpresaSchema(empresa.getId());
      // The arguments give the mode, host, port, database, user, password, the single schema and
      // the output path. The path is absolute, so the tool's working directory does not affect
      // where the file goes.
      String[] args =
            new String[] {
              "-m",
              "dump",
              "-h",
              server,
              "-p",
              port,
              "-d",
              "cofac",
              "-U",
              "postgres",
              "-P",
              pass,
              "-s",
              schemaName,
              "-f",
              file.getAbsolutePath()
            };
        // sets console output
        if (sink != null) {
          sink.onMessage(
               "Comenzando respaldo de informaci\u00f3n a las "
                      + FormatUtils.FullDateTimeSecsFormat.format(new Date())
                      + "...");
        }

        // The sink is set through a static call and cleared in finally, so CommandRunner's
        // messages reach this caller's sink only for this run.
        CommandRunner.setSink(sink);
        // The dump must be complete before writeArchive, which opens the resulting file as an
        // archive and adds entries to it.
        CommandRunner.runTool(args);

        try {
        // The single company is wrapped in a one-element list so that both generate methods share
        // writeArchive.
        this.writeArchive(uid,CollectionUtils.toList(new EmpresaDto[] {empresa}), file);
        } catch (IOException ex) {
          ex.printStackTrace();
          // The checked IOException is rethrown unchecked with only its message, because generate
          // does not declare it.
          throw new RuntimeException(ex.getMessage());
        }

        if (sink != null) {
          sink.onMessage(
             "Respaldo terminado a las " + FormatUtils.FullDateTimeSecsFormat.format(new Date()));
        }
      }

      finally {
        // This runs even when the tool or the archive step throws, so later CommandRunner output
        // is not sent to this sink.
        CommandRunner.setSink(null);
      }
  }

  @Override
  public void generateBatch(String uid, List<EmpresaDto> list, File file, ScriptSink sink) {
    String server = propertyResolver.apply("database.server");
    String port = propertyResolver.apply("database.port");
    String pass = propertyResolver.apply("database.admin.pass");

    try {
      // These are the same arguments as in generate without -s, so the whole database is dumped
      // rather than one company schema.
      String[] args =
            new String[] {
              "-m",
              "dump",
              "-h",
              server,
              "-p",
              port,
              "-d",
              "cofac",
              "-U",
              "postgres",
              "-P",
              pass,
              "-f",
              file.getAbsolutePath()
            };
        // sets console output
        if (sink != null) {
          sink.onMessage(
               "Comenzando respaldo de informaci\u00f3n a las "
                      + FormatUtils.FullDateTimeSecsFormat.format(new Date())
                      + "...");
        }

        CommandRunner.setSink(sink);
        CommandRunner.runTool(args);

        try {
        // The order of the given list decides the line order in empresas.txt.
        this.writeArchive(uid,list, file);
        } catch (IOException ex) {
          ex.printStackTrace();
          throw new RuntimeException(ex.getMessage());
        }

        if (sink != null) {
          sink.onMessage(
             "Respaldo terminado a las " + FormatUtils.FullDateTimeSecsFormat.format(new Date()));
        }
      }

      finally {
        CommandRunner.setSink(null);
      }
    }

  /**
   * Builds one line per company with the platform line separator and no trailing break. It then
   * opens the dump file through the zip file system provider and writes empresas.txt followed by
   * uid.txt. For companies A and B the text is A, separator, B, and an empty list gives an empty
   * empresas.txt. The file must be readable as a zip archive.
   */
  private void writeArchive(String uid, List<EmpresaDto> empresas, File file) throws IOException {
    StringBuilder sb = new StringBuilder();
    final String lineend = System.getProperty("line.separator");
    for(int i=0;i<empresas.size();i++){
      EmpresaDto empresa = empresas.get(i);
      // The separator goes before every entry except the first, so the text never ends with a line
      // break.
      if (i>0) {
        sb.append(lineend);
      } // skips the first new line
      sb.append(CfdiReportUtils.empresaToString(empresa));
    } // one line per company

    // A null class loader limits the lookup to installed providers. The zip provider then exposes
    // the archive's entries as paths.
    FileSystem fs = FileSystems.newFileSystem(Paths.get(file.toURI()), (ClassLoader) null);
    Path path = fs.getPath("empresas.txt");
    try (Writer writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8, StandardOpenOption.CREATE)) {
          writer.write(sb.toString());
        writer.flush();
      } catch (IOException ex) {
        // On a failed write the file system is closed here, because the finally block of the
        // second try is never reached. Closing a zip file system is what writes its changes into
        // the archive.
        IOUtils.closeQuietly(fs);
          throw new RuntimeException(ex);
    }
    path = fs.getPath("uid.txt");
    // The writer closes before the finally block closes fs, so uid.txt is complete when the
    // archive is written out.
    try(Writer writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8, StandardOpenOption.CREATE)){
      writer.write(uid);
      writer.flush();
    }finally {
      IOUtils.closeQuietly(fs);
    }
    }

  @Override
  public File resolveFile(File file) {
      throw new RuntimeException("not yet implemented");
  }
}
