/*
 * Replaces the global SAT product/service and unit-of-measure catalogue tables with freshly
 * downloaded data. It first makes sure the validity and similares columns exist in the public
 * schema. downloadCatalogLines fetches a zip, extracts one text file and returns its lines. Those
 * pipe-separated lines are then split and inserted in batches on one connection with auto-commit
 * on, after the old rows are deleted. The company step does nothing.
 */
package com.belnovio.cofac.migration2;

import com.belnovio.cofac.migration.DatabaseUpdate;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.NumericUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.springframework.context.ApplicationContext;

public class SatCatalogMigration2 extends DatabaseUpdate {
    public SatCatalogMigration2(ApplicationContext applicationContext) {
        super(NumericUtils.newBg(2.9955), applicationContext);
    }

    @Override
    protected void applyGlobalChanges() {
        // These columns must exist before the insert statements below are prepared, because both
        // inserts name them.
        this.addColumnIfMissing("public", "productoserviciosat", "iniciovigencia", "timestamp");
        this.addColumnIfMissing("public", "productoserviciosat", "terminovigencia", "timestamp");
        this.addColumnIfMissing("public", "productoserviciosat", "similares", "text");
        this.addColumnIfMissing("public", "unidadmedidasat", "iniciovigencia", "timestamp");
        this.addColumnIfMissing("public", "unidadmedidasat", "terminovigencia", "timestamp");
        this.getListener().onMessage("Actualizando catálogos del SAT (puede tardar algunos minutos)");
        this.getListener().onMessage("Descargando archivo actualizado de productos y servicios del SAT...");
        // Both catalogues are downloaded before anything is deleted. A failed download throws and
        // leaves the current tables untouched.
        final List<String> pysList = this.downloadCatalogLines("productoserviciosat");
        this.getListener().onMessage("Descargando archivo actualizado de unidades de medida del SAT...");
        final List<String> uniList = this.downloadCatalogLines("unidadmedidasat");
        Connection conn;
        PreparedStatement psPys = null;
        PreparedStatement psUni = null;
        try {
            conn = this.getDataSource().getConnection();
            // With auto-commit on, the deletes commit on their own before any insert runs. If a
            // batch fails, the tables stay empty or partly loaded.
            conn.setAutoCommit(true);
        } catch (final SQLException e) {
            // The RuntimeException thrown next carries no cause, so this printed stack trace is
            // the only record of the SQL error.
            e.printStackTrace();
            throw new RuntimeException();
        }
        try {
            psPys = conn.prepareStatement("insert into public.productoserviciosat (clave, descripcion, iniciovigencia, terminovigencia, similares) values (?, ?, ?, ?, ?)");
            psUni = conn.prepareStatement("insert into public.unidadmedidasat (clave, nombre, descripcion, iniciovigencia, terminovigencia) values (?, ?, ?, ?, ?)");
            this.getListener().onMessage("Eliminando catálogos actuales...");
            final Statement st = conn.createStatement();
            st.executeUpdate("delete from public.productoserviciosat");
            st.executeUpdate("delete from public.unidadmedidasat");
            st.close();
            this.getListener().onMessage("Cargando catálogo de productos y servicios actualizado...");
            for (int i = 0; i < pysList.size(); i++) {
                // splitPreserveAllTokens keeps empty fields. A line like clave|desc|inicio||
                // yields five tokens, with "" at indices 3 and 4. A plain split would drop the
                // trailing empties, and reading array[3] would go out of bounds.
                final String array[] = StringUtils.splitPreserveAllTokens(pysList.get(i), '|');
                psPys.setString(1, array[0]);                                                                                                                                                    // clave
                psPys.setString(2, array[1]);                                                                                                                                                    // descripcion
                // iniciovigencia is always parsed. An empty or malformed start value makes
                // FormatUtils.parse fail for that line.
                psPys.setTimestamp(3, new Timestamp(FormatUtils.parse(FormatUtils.SimpleDateFormatGuion, array[2]).getTime()));                                                                  // iniciovigencia
                // An empty terminovigencia field becomes SQL NULL instead of being parsed.
                psPys.setTimestamp(4, array[3].length() > 0 ? new Timestamp(FormatUtils.parse(FormatUtils.SimpleDateFormatGuion, array[3]).getTime()) : null);                                   // terminovigencia
                // trimToNull stores a blank or whitespace-only similares as NULL.
                psPys.setString(5, StringUtils.trimToNull(array[4]));                                                                                                                          // similares
                psPys.addBatch();
            }
            // All product lines are sent in one executeBatch call. Any rejected row surfaces here
            // as SQLException.
            psPys.executeBatch();
            this.getListener().onMessage("Cargando catálogo de unidades de medida actualizado...");
            for (int i = 0; i < uniList.size(); i++) {
                // Unit lines carry five fields: clave, nombre, descripcion, start and end. The end
                // field follows the same empty-to-NULL rule as products, but there is no similares
                // column.
                final String array[] = StringUtils.splitPreserveAllTokens(uniList.get(i), '|');
                psUni.setString(1, array[0]);                                                                                                                                                    // clave
                psUni.setString(2, array[1]);                                                                                                                                                    // nombre
                psUni.setString(3, array[2]);                                                                                                                                                    // descripcion
                psUni.setTimestamp(4, new Timestamp(FormatUtils.parse(FormatUtils.SimpleDateFormatGuion, array[3]).getTime()));                                                                  // iniciovigencia
                psUni.setTimestamp(5, array[4].length() > 0 ? new Timestamp(FormatUtils.parse(FormatUtils.SimpleDateFormatGuion, array[4]).getTime()) : null);                                   // terminovigencia
                psUni.addBatch();
            }
            psUni.executeBatch();
        } catch (final SQLException e) {
            e.printStackTrace();
            throw new RuntimeException();
        } finally {
            // Each close is wrapped in its own try, so a failure closing one statement does not
            // skip the remaining cleanup.
            if (psPys != null) {
                try {
                    psPys.close();
                } catch (final SQLException e) {
                    e.printStackTrace();
                }
            }
            if (psUni != null) {
                try {
                    psUni.close();
                } catch (final SQLException e) {
                    e.printStackTrace();
                }
            }
            try {
                // Auto-commit is set back to false before the connection is closed, so the
                // connection does not keep the mode switched on at the start.
                conn.setAutoCommit(false);
            } catch (final SQLException e) {
                e.printStackTrace();
            }
            try {
                conn.close();
            } catch (final SQLException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void applyCompanyChanges(EmpresaDto empresa, String schema) {
    }

    /**
     * Downloads the zip named after file from a fixed base URL and saves it to a temp file. It
     * then extracts the entry file + ".txt" next to that temp file and returns its lines read as
     * UTF-8. Both temp files are deleted in the finally block whether or not the read succeeds.
     */
    private List<String> downloadCatalogLines(String file) {
        // One 16 KB buffer serves both the HTTP copy and the zip extraction, since the two run one
        // after the other.
        byte buffer[] = new byte[16384];
        File tempFile = null, targetFile = null;
        final HttpGet request = new HttpGet("http://static.example/cofac/" + file + ".zip");
        try {
            try (final CloseableHttpClient httpClient = HttpClients.custom().build()) {
                try (final CloseableHttpResponse response = httpClient.execute(request)) {
                    final InputStream in = response.getEntity().getContent();
                    // Save compressed file
                    tempFile = File.createTempFile("pys", ".zip");
                    tempFile.deleteOnExit();
                    final FileOutputStream out = FileUtils.openOutputStream(tempFile, false);
                    int len;
                    // read returns -1 only at end of stream. Every chunk, including a short final
                    // one, is written with its actual length.
                    while ((len = in.read(buffer, 0, buffer.length)) != -1) {
                        out.write(buffer, 0, len);
                    }
                    try {
                        out.flush();
                    } catch (final IOException e) {
                        e.printStackTrace();
                        throw new RuntimeException(e);
                    }
                    try {
                        out.close();
                    } catch (final IOException e) {
                        e.printStackTrace();
                        throw new RuntimeException(e);
                    }
                    try {
                        in.close();
                    } catch (final IOException e) {
                        e.printStackTrace();
                        throw new RuntimeException(e);
                    }
                    // Unzip file
                    final ZipFile zip = new ZipFile(tempFile);
                    final Enumeration<? extends ZipEntry> entries = zip.entries();
                    while (entries.hasMoreElements()) {
                        final ZipEntry entry = entries.nextElement();
                        // Only a non-directory entry whose name is exactly file + ".txt" is
                        // extracted. The loop breaks after the first match.
                        if (!entry.isDirectory() && entry.getName().equals(file + ".txt")) {
                            targetFile = new File(tempFile.getParentFile(), entry.getName());
                            targetFile.deleteOnExit();
                            // If a file with that name already exists in the temp directory, it is
                            // not overwritten, and its existing content is what readLines returns.
                            if (!targetFile.exists()) {
                                final InputStream zipIn = zip.getInputStream(entry);
                                final FileOutputStream fileOut = new FileOutputStream(targetFile);
                                int count;
                                while ((count = zipIn.read(buffer)) != -1) {
                                    fileOut.write(buffer, 0, count);
                                }
                                fileOut.flush();
                                fileOut.close();
                                zipIn.close();
                            }
                            break;
                        }
                    }
                    zip.close();
                    // When the archive has no matching entry, targetFile is still null. readLines
                    // then throws, and the catch below wraps that in a RuntimeException.
                    return FileUtils.readLines(targetFile, "UTF-8");
                }
            }
        } catch (final Exception e) {
            throw new RuntimeException(e);
        } finally {
            // deleteQuietly accepts null and ignores errors, so cleanup also runs when the
            // download failed before either file was created.
            FileUtils.deleteQuietly(tempFile);
            FileUtils.deleteQuietly(targetFile);
        }
    }
}
