/*
 * Dumps company data from the cofac database through ProcessRunner into a target file, then adds
 * two text entries to that same file. The file is opened as an archive file system: one entry
 * lists the dumped companies and one records the requesting user. backupEmpresa and backupEmpresas
 * share one sequence: read the connection settings, report a start message, attach the listener to
 * ProcessRunner, run the dump, write the entries, report completion, and finally detach the
 * listener. Connection settings come from propertyLookup, which must be set beforehand, either
 * through setEnvironment or setPropertyLookup.
 */
package com.belnovio.cofac.egreso.importacion;

import com.belnovio.cofac.AppHelpers.CurrencyUtils;
import com.belnovio.cofac.egreso.BackupService;
import com.belnovio.cofac.egreso.importacion.process.ProcessRunner;
import com.belnovio.cofac.egreso.importacion.process.ProgressListener;
import com.belnovio.cofac.dto.global.EmpresaDto;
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
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.function.Function;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;

public class DatabaseBackupService implements BackupService {
    /**
     * Resolves the connection keys database.server, database.port and database.admin.pass; it is
     * null until one of the two setters runs, so calling a backup method before then fails on the
     * first lookup.
     */
    Function<String, String> propertyLookup;

    @Autowired
    public void setEnvironment(final Environment environment) {
        // Adapts the Spring Environment to a plain function, so the same field can instead be
        // filled directly through setPropertyLookup without an Environment.
        setPropertyLookup(v -> environment.getProperty(v));
    }

    public void setPropertyLookup(final Function<String, String> lookup) {
        this.propertyLookup = lookup;
    }

    @Override
    public String getFormat() {
        return "zip";
    }

    @Override
    public File createBackupFile(final File baseFile) {
        throw new RuntimeException("not yet implemented");
    }

    @Override
    public void backupEmpresa(final String userName, final EmpresaDto empresaDto, final File file, final ProgressListener listener) {
        final String server = propertyLookup.apply("database.server");
        final String port = propertyLookup.apply("database.port");
        final String adminPassword = propertyLookup.apply("database.admin.pass");
        try {
            // The schema name is derived from the company id and passed with -s, so this dump is
            // limited to that one company's schema.
            final String schema = Query.buildEmpresaSchema(empresaDto.getId());
            String[] runnerArgs = { "-m", "dump", "-h", server, "-p", port, "-d", "cofac", "-U", "postgres", "-P", adminPassword, "-s", schema, "-f", file.getAbsolutePath() };
            if(listener != null) {
                listener.onProgress("Comenzando respaldo de informaci\u00f3n a las " +FormatUtils.FullDateTimeSecsFormat.format(new Date())+"...");
            }
            // The listener is static state on ProcessRunner, so it is attached right before
            // execute, and the finally block clears it even when the dump or the archive writing
            // throws.
            ProcessRunner.setListener(listener);
            ProcessRunner.execute(runnerArgs);
            try {
                // Runs only after execute returns, because the entries are added into the file the
                // dump just wrote.
                writeBackupZip(userName, Arrays.asList(empresaDto), file);
            } catch (IOException e) {
                e.printStackTrace();
                // The IOException is rethrown unchecked because the BackupService method signature
                // declares no checked exception.
                throw new RuntimeException(e.getMessage());
            }
            if(listener != null) {
                listener.onProgress("Respaldo terminado a las " +FormatUtils.FullDateTimeSecsFormat.format(new Date()));
            }
        } finally {
            ProcessRunner.setListener(null);
        }
    }

    @Override
    public void backupEmpresas(final String userName, final List<EmpresaDto> empresaDtos, final File file, final ProgressListener listener) {
        final String server = propertyLookup.apply("database.server");
        final String port = propertyLookup.apply("database.port");
        final String adminPassword = propertyLookup.apply("database.admin.pass");
        try {
            // Unlike backupEmpresa there is no -s option, so the dump covers the whole cofac
            // database while the empresa list only feeds the empresas.txt entry.
            String[] runnerArgs = { "-m", "dump", "-h", server, "-p", port, "-d", "cofac", "-U", "postgres", "-P", adminPassword, "-f", file.getAbsolutePath() };
            if(listener != null) {
                listener.onProgress("Comenzando respaldo de informaci\u00f3n a las " +FormatUtils.FullDateTimeSecsFormat.format(new Date())+"...");
            }
            ProcessRunner.setListener(listener);
            ProcessRunner.execute(runnerArgs);
            try {
                writeBackupZip(userName, empresaDtos, file);
            } catch (IOException e) {
                e.printStackTrace();
                throw new RuntimeException(e.getMessage());
            }
            if(listener != null) {
                listener.onProgress("Respaldo terminado a las " +FormatUtils.FullDateTimeSecsFormat.format(new Date()));
            }
        } finally {
            ProcessRunner.setListener(null);
        }
    }

    /**
     * Builds the text of empresas.txt in memory, then writes empresas.txt and uid.txt as entries
     * inside the existing file.
     */
    private void writeBackupZip(final String userName, final List<EmpresaDto> empresaDtos, final File file) throws IOException {
        StringBuilder builder = new StringBuilder();
        String endOfLine = System.getProperty("line.separator");
        // The separator goes only between records: three companies give A, SEP, B, SEP, C with no
        // trailing separator, and an empty list gives an empty entry.
        for(int i=0; i< empresaDtos.size(); i+=1) {
            EmpresaDto dto = empresaDtos.get(i);
            if(i > 0) {
                builder.append(endOfLine);
            }
            String line = CurrencyUtils.formatEmpresa(dto);
            builder.append(line);
        }
        // Opens the file through whichever installed file system provider accepts it, such as zip,
        // so paths taken from zipfs refer to entries inside that file rather than to the disk.
        FileSystem zipfs = FileSystems.newFileSystem(Paths.get(file.toURI()), null);
        Path zipFilePath = zipfs.getPath("empresas.txt");
        Writer writer = null;
        try {
            writer = Files.newBufferedWriter(zipFilePath, StandardCharsets.UTF_8, StandardOpenOption.CREATE);
            writer.write(builder.toString());
            writer.flush();
        } finally {
            if(writer != null) {
                try {
                    writer.close();
                } catch (IOException e) { /* do nothing */ }
            }
        }
        // uid.txt holds only the userName that requested the backup.
        zipFilePath = zipfs.getPath("uid.txt");
        writer = null;
        try {
            writer = Files.newBufferedWriter(zipFilePath, StandardCharsets.UTF_8, StandardOpenOption.CREATE);
            writer.write(userName);
            writer.flush();
        } finally {
            if(writer != null) {
                try {
                    writer.close();
                } catch (IOException e) { /* do nothing */ }
            }
            // Closing the archive file system is what writes the new entries back into the file.
            zipfs.close();
        }
    }
}
