/*
 * Runs a PostgreSQL schema dump or restore from command-line style arguments: runTool parses the
 * flag pairs, chooses the mode and turns checked failures into RuntimeException. Both modes start
 * the external tools through run, which streams the tool's output to the static sink by way of
 * message, and use JDBC through connect for catalog queries and schema renames. The sink is static
 * state shared by every call in the process, and messages are dropped while it is null.
 */
package com.belnovio.cofac.facade2.jobs.index;

import com.belnovio.cofac.metadata.index.ScriptSink;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Dumps and restores company schemas with the PostgreSQL client tools (pg_dump and pg_restore,
 * taken from the PATH). Arguments come as on a command line: -m dump|restore, -h server, -p port,
 * -d database, -U user, -P password, -s schema, -n schema to restore into, -f zip file.
 * <p>
 * A dump writes a zip that holds one pg_dump archive per schema, under
 * pg_backup/schemas/&lt;schema&gt;/; without -s every schema of the database is dumped. A restore
 * reads the archive of schema -s from the zip and loads it as schema -n (-s when -n is absent).
 */
public class CommandRunner {

    /**
     * Every schema gets a directory entry ENTRY_PREFIX + schema + "/" and one ENTRY_NAME file
     * inside it, and restore looks the file up by exactly that path, for example
     * pg_backup/schemas/ventas/schema.backup for schema ventas.
     */
    private static final String ENTRY_PREFIX = "pg_backup/schemas/";
    private static final String ENTRY_NAME = "schema.backup";

    /**
     * Receives progress lines and tool output; while it is null, message discards them.
     */
    private static ScriptSink sink;

    public static void setSink(ScriptSink scriptSink) {
        sink = scriptSink;
    }

    public static void runTool(String[] args) {
        Map<String, String> options = new HashMap<>();
        // Arguments are read strictly as flag/value pairs: a trailing odd argument is ignored, a
        // repeated flag keeps its last value, and a missing value shifts every later pair.
        // Example: {"-m","dump","-f","a.zip"} gives -m=dump and -f=a.zip.
        for (int i = 0; i + 1 < args.length; i += 2) {
            options.put(args[i], args[i + 1]);
        }
        try {
            if ("dump".equals(options.get("-m"))) {
                dump(options);
            } else if ("restore".equals(options.get("-m"))) {
                restore(options);
            } else {
                // A missing -m also ends here, and the message then ends in null.
                throw new IllegalArgumentException("Modo desconocido: " + options.get("-m"));
            }
        } catch (IOException | SQLException ex) {
            // Checked I/O and SQL failures, including a tool's non-zero exit reported by run,
            // leave as unchecked exceptions that keep the cause.
            throw new RuntimeException(ex.getMessage(), ex);
        } catch (InterruptedException ex) {
            // Restores the interrupt flag before rethrowing, so code further up the thread can
            // still see the interruption.
            Thread.currentThread().interrupt();
            throw new RuntimeException(ex.getMessage(), ex);
        }
    }

    private static void dump(Map<String, String> options) throws IOException, SQLException, InterruptedException {
        List<String> schemas = new ArrayList<>();
        // With -s only that schema is dumped and no JDBC connection is opened.
        if (options.get("-s") != null) {
            schemas.add(options.get("-s"));
        } else {
            // Lists the schemas in name order, skipping information_schema and names that start
            // with pg_, where the backslash escapes the LIKE underscore wildcard; the connection
            // closes before any dump starts.
            try (Connection connection = connect(options);
                 Statement statement = connection.createStatement();
                 ResultSet rs = statement.executeQuery("select nspname from pg_namespace where nspname not like 'pg\\_%' and nspname <> 'information_schema' order by nspname")) {
                while (rs.next()) {
                    schemas.add(rs.getString(1));
                }
            }
        }
        // The zip at -f is created or overwritten; an empty schema list still produces a valid
        // empty zip.
        File zip = new File(options.get("-f"));
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip.toPath()))) {
            for (String schema : schemas) {
                message("Exportando schema " + schema + " ...");
                // Each schema goes to its own temporary file, and that file is copied into the zip
                // only after pg_dump has exited with code 0.
                File archive = File.createTempFile("schema", ".backup");
                try {
                    // If the tool fails, run throws before any entry is written for this schema,
                    // and closing the stream still finishes the zip with the schemas already
                    // added.
                    run(options, "pg_dump", "-h", options.get("-h"), "-p", options.get("-p"), "-U", options.get("-U"),
                            "-F", "c", "-n", schema, "-f", archive.getAbsolutePath(), options.get("-d"));
                    // The explicit directory entry comes before the file entry; restore only reads
                    // the file entry.
                    out.putNextEntry(new ZipEntry(ENTRY_PREFIX + schema + "/"));
                    out.closeEntry();
                    out.putNextEntry(new ZipEntry(ENTRY_PREFIX + schema + "/" + ENTRY_NAME));
                    Files.copy(archive.toPath(), out);
                    out.closeEntry();
                } finally {
                    // The temporary file is removed whether or not the dump succeeded.
                    archive.delete();
                }
            }
        }
    }

    private static void restore(Map<String, String> options) throws IOException, SQLException, InterruptedException {
        String source = options.get("-s");
        // Example: -s ventas -n ventas2 restores ventas as ventas2; without -n the schema keeps
        // its name.
        String target = options.get("-n") != null ? options.get("-n") : source;
        // pg_restore takes a file path, so the archive is extracted to a temporary file, which the
        // outer finally removes whatever the outcome.
        File archive = File.createTempFile("schema", ".backup");
        try {
            try (ZipFile zip = new ZipFile(options.get("-f"))) {
                // Without -s the lookup name becomes pg_backup/schemas/null/schema.backup, which
                // normally ends in the exception below.
                ZipEntry entry = zip.getEntry(ENTRY_PREFIX + source + "/" + ENTRY_NAME);
                if (entry == null) {
                    throw new IllegalArgumentException("El respaldo no contiene el schema " + source);
                }
                // transferTo copies the whole entry, and the zip is closed before any database
                // work begins.
                try (InputStream in = zip.getInputStream(entry); OutputStream out = Files.newOutputStream(archive.toPath())) {
                    in.transferTo(out);
                }
            }
            try (Connection connection = connect(options)) {
                // The archive creates schema source; a schema of that name already in the database is
                // moved aside while the archive loads, and the loaded one is then renamed to target.
                String aside = source.equals(target) || !schemaExists(connection, source) ? null : source + "_restore";
                // Example: restoring ventas as ventas2 while ventas exists renames ventas to
                // ventas_restore, loads the archive into a new ventas, renames that to ventas2 and
                // then renames ventas_restore back to ventas. No schema named source + "_restore"
                // may already exist, or this rename fails with SQLException.
                if (aside != null) {
                    execute(connection, "alter schema \"" + source + "\" rename to \"" + aside + "\"");
                }
                // An existing target is dropped only when it has no pg_class relations; a
                // non-empty target is kept, and the final rename to that name then fails.
                if (!source.equals(target) && schemaExists(connection, target) && isEmpty(connection, target)) {
                    execute(connection, "drop schema \"" + target + "\"");
                }
                // When source equals target and the schema already exists, it is not recreated and
                // the archive loads into it as it is.
                if (!schemaExists(connection, source)) {
                    // pg_restore -n loads the objects of the schema, not the schema itself.
                    execute(connection, "create schema \"" + source + "\"");
                }
                // The inner finally runs even when pg_restore or the rename fails, so the
                // moved-aside schema is put back under its own name.
                try {
                    message("Importando schema " + source + " como " + target + " ...");
                    run(options, "pg_restore", "-h", options.get("-h"), "-p", options.get("-p"), "-U", options.get("-U"),
                            "-d", options.get("-d"), "-n", source, "--no-owner", "--no-privileges", archive.getAbsolutePath());
                    if (!source.equals(target)) {
                        execute(connection, "alter schema \"" + source + "\" rename to \"" + target + "\"");
                    }
                } finally {
                    if (aside != null) {
                        // Drops, with cascade, whatever the restore left under source before the
                        // aside schema is renamed back; after a successful rename to target no
                        // source schema remains, so nothing is dropped.
                        if (schemaExists(connection, source)) {
                            execute(connection, "drop schema \"" + source + "\" cascade");
                        }
                        execute(connection, "alter schema \"" + aside + "\" rename to \"" + source + "\"");
                    }
                }
            }
        } finally {
            archive.delete();
        }
    }

    private static Connection connect(Map<String, String> options) throws SQLException {
        String url = "jdbc:postgresql://" + options.get("-h") + ":" + options.get("-p") + "/" + options.get("-d");
        return DriverManager.getConnection(url, options.get("-U"), options.get("-P"));
    }

    /**
     * Compares nspname with =, so the match is on the exact, case-sensitive name.
     */
    private static boolean schemaExists(Connection connection, String schema) throws SQLException {
        try (PreparedStatement ps = connection.prepareStatement("select count(*) from pg_namespace where nspname = ?")) {
            ps.setString(1, schema);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() && rs.getInt(1) > 0;
            }
        }
    }

    /**
     * Empty means no pg_class entries in the schema (tables, indexes, sequences, views and the
     * like); functions and types are not counted.
     */
    private static boolean isEmpty(Connection connection, String schema) throws SQLException {
        try (PreparedStatement ps = connection.prepareStatement("select count(*) from pg_class c join pg_namespace n on n.oid = c.relnamespace where n.nspname = ?")) {
            ps.setString(1, schema);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() && rs.getInt(1) == 0;
            }
        }
    }

    /**
     * Connections from DriverManager start in auto-commit mode, so each DDL statement takes effect
     * at once.
     */
    private static void execute(Connection connection, String sql) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            statement.execute(sql);
        }
    }

    /**
     * Runs a client tool with the password in PGPASSWORD and passes its output to the sink line by
     * line. A non-zero exit code fails the call.
     */
    private static void run(Map<String, String> options, String... command) throws IOException, InterruptedException {
        // Merging stderr into stdout leaves one stream to drain, so the tool cannot block on an
        // unread error pipe.
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        // The password reaches the tool through the environment rather than its arguments; without
        // -P, PGPASSWORD is set to an empty value.
        builder.environment().put("PGPASSWORD", options.get("-P") != null ? options.get("-P") : "");
        Process process = builder.start();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
            // Output is read to the end, decoded as UTF-8, before waitFor, so the pipe is drained
            // while the process is still running.
            for (String line; (line = reader.readLine()) != null; ) {
                message(line);
            }
        }
        int code = process.waitFor();
        if (code != 0) {
            throw new IOException(command[0] + " terminó con el código " + code);
        }
    }

    private static void message(String text) {
        // The static field is read once into a local, so a concurrent setSink(null) between the
        // check and the call cannot cause a NullPointerException.
        ScriptSink current = sink;
        if (current != null) {
            current.onMessage(text);
        }
    }
}
