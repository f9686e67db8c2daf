/*
 * Static JDBC helpers that open PostgreSQL and SQL Server connections, from separate arguments or
 * from a JSON config, and then close, commit, roll back or run SQL on them. Each open method
 * checks its arguments with Spring Assert, builds a driver URL and calls DriverManager, turning an
 * SQLException into a RuntimeException. The close, auto-commit and rollback helpers accept null
 * and only print SQLExceptions, so they can run in cleanup code, while commit and execute rethrow.
 * The SQL Server driver class is loaded once, when the class initializes.
 */
package com.belnovio.cofac.util2;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.json.JSONObject;
import org.springframework.util.Assert;

/**
 * Static JDBC helpers. Apart from the open methods, commit and execute, SQLExceptions are logged
 * and swallowed.
 */
public class DbConnections {
  static {
    // A missing SQL Server driver class is only printed here, so class initialization still
    // succeeds and the PostgreSQL methods keep working.
    try {
      Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
    } catch (ClassNotFoundException e) {
      e.printStackTrace();
    }
  }

  public static Connection openPostgresConnection(String server,
                                                  String port,
                                                  String database,
                                                  String username,
                                                  String password) {
    // Assert.hasText throws IllegalArgumentException for a null, empty or whitespace-only value,
    // so no connection is attempted with a blank part.
    Assert.hasText(server, "El servidor es requerido");
    Assert.hasText(port, "El puerto es requerido");
    Assert.hasText(database, "La base es requerida");
    Assert.hasText(username, "El usuario es requerido");
    Assert.hasText(password, "La clave es requerida");
    StringBuilder builder = new StringBuilder();
    builder.append("jdbc:postgresql:");
    builder.append("//");
    builder.append(server);
    builder.append(":");
    builder.append(port);
    builder.append("/");
    builder.append(database);
    builder.append("?user=");
    // URL-encoding keeps credentials from breaking the query string; a password "a&b=c" is written
    // as "a%26b%3Dc", so it is not split into extra parameters.
    builder.append(URLEncoder.encode(username, StandardCharsets.UTF_8));
    builder.append("&password=");
    builder.append(URLEncoder.encode(password, StandardCharsets.UTF_8));
    try {
      return DriverManager.getConnection(builder.toString(), username, password);
    } catch (SQLException e) {
      e.printStackTrace();
      // This RuntimeException carries only the message text from CatalogConstants.errorMessage,
      // not the SQLException as its cause.
      throw new RuntimeException(CatalogConstants.errorMessage(e));
    }

  }
  public static Connection openConnectionFromJson(JSONObject config) {
    // The config must hold the keys servidor, instancia, puerto (read as an int), base, usuari and
    // clave; a missing key makes org.json throw JSONException before any check runs.
    return openSqlServerConnection(config.getString("servidor"),
            config.getString("instancia"),
            config.getInt("puerto"),
            config.getString("base"),
            config.getString("usuari"),
            config.getString("clave"));
  }

  public static Connection openSqlServerConnection(String server,
                                                   String instanceName,
                                                   int port,
                                                   String database,
                                                   String userName,
                                                   String password) {
    Assert.hasText(server, "El servidor es requerido");
    Assert.hasText(instanceName, "La instancia es requerida");
    // Only a positive port is required; there is no upper bound.
    Assert.isTrue(port > 0, "El puerto es requerido");
    Assert.hasText(database, "La base es requerida");
    Assert.hasText(userName, "El usuario es requerido");
    Assert.hasText(password, "La clave es requerida");

    StringBuilder builder = new StringBuilder("jdbc:sqlserver://");
    builder.append(server);
    builder.append(":");
    builder.append(port);
    builder.append(";");
    builder.append("instance=");
    builder.append(instanceName);
    builder.append(";");
    builder.append("databaseName=");
    builder.append(database);
    try {
      return DriverManager.getConnection(builder.toString(), userName, password);
    } catch (SQLException e) {
      e.printStackTrace();
      // Unlike the PostgreSQL path, the original SQLException is kept as the cause.
      throw new RuntimeException(e);
    }
  }

  /**
   * Returns null when the connection was closed, was already closed or was null, and returns the
   * exception message only when closing fails.
   */
  public static String closeConnection(Connection connection) {
    try {
      if (connection != null && connection.isClosed() == false) {
        connection.close();
      }
    } catch (SQLException e) {
      e.printStackTrace();
      return e.getMessage();
    }
    return null;
  }

  public static void closeStatement(Statement st) {
    try {
      if (st != null && st.isClosed() == false) {
        st.close();
      }
    } catch (SQLException e) {
      e.printStackTrace();
    }
  }

  public static void closeResultSet(ResultSet result) {
    try {
      if (result != null && result.isClosed() == false) {
        result.close();
      }
    } catch (SQLException e) {
      e.printStackTrace();
    }
  }

  /**
   * A failure is only printed, so a caller cannot tell that the auto-commit mode stayed unchanged.
   */
  public static void setAutoCommit(Connection con, boolean enabled) {
    try {
      if (con != null) {
        con.setAutoCommit(enabled);
      }
    } catch (SQLException e) {
      e.printStackTrace();
    }
  }

  /**
   * Commit failures are rethrown so that the caller can react, for example by calling rollback; a
   * null connection is a no-op.
   */
  public static void commit(Connection con) {
    try {
      if (con != null) {
        con.commit();
      }
    } catch (SQLException e) {
      e.printStackTrace();
      throw new RuntimeException(e);
    }
  }

  /**
   * Rollback failures are only printed, so calling this from an error path does not replace the
   * exception already being handled.
   */
  public static void rollback(Connection con) {
    try {
      if (con != null) {
        con.rollback();
      }
    } catch (SQLException e) {
      e.printStackTrace();
    }
  }

  /**
   * Like commit, and unlike the other helpers, a failing statement is rethrown as a
   * RuntimeException. The statement is closed either way, and a null connection throws
   * NullPointerException.
   */
  public static void execute(Connection con, String sql) {
    Statement st = null;
    try {
      st = con.createStatement();
      st.execute(sql);
    } catch (SQLException e) {
      throw new RuntimeException(e);
    } finally {
      if (st != null) {
        try {
          // A close failure is only printed, so it does not replace a RuntimeException thrown from
          // the try block.
          st.close();
        } catch (SQLException e) {
          e.printStackTrace();
        }
      }
    }
  }
}
