/*
 * Reassigns ownership of database objects to the cofac role in the background and reports progress
 * to a TextAreaDialog. It waits until the dialog is visible, then connects to the cofac database
 * as postgres. It runs the owner query that DatabaseOwnerCheckAction builds and turns each row
 * into a DatabaseParams entry. Each entry then gets an ALTER ... OWNER TO cofac statement chosen
 * by its object type. When all is done, or after any failure, resources are closed and the dialog
 * may be closed.
 */
package com.belnovio.cofac.Con.actions7;

import com.belnovio.cofac.Con.dialogs.TextAreaDialog;
import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.cofac.util2.DbConnections;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
   * Tarea que corrige el propietario de los objetos de la base de datos.
   */
  class OwnershipFixTask implements Runnable
  {
    /**
     * Connection settings come from the caller; the database name and the user name are fixed in
     * run.
     */
    final String host;
    final String port;
    final String password;
    /**
     * Supplies the owner query, and is passed to each DatabaseParams created from a result row.
     */
    final DatabaseOwnerCheckAction context;

    final TextAreaDialog view;

    OwnershipFixTask(final DatabaseOwnerCheckAction cls, final TextAreaDialog view, final String host, final String port, final String password)
    {
      context = cls;

      this.view = view;
      this.host = host;
      this.port = port;
      this.password = password;
    }//OwnershipFixTask

    @Override
    public void run()
    {
      try
      {
        // The half-second pause and the loop below hold back every message until the dialog is on
        // screen; an interrupt only prints its trace, and the task goes on.
        Thread.sleep(500);
      }
      catch (InterruptedException e)
      {
        e.printStackTrace();
      }

      while (!view.isVisible())
      {
        /*
         * Espera activa hasta que la ventana del mensaje al usuario sea visible.
         */
      }

      Connection conn = null;
      ResultSet rs = null;
      Statement stm = null;

      try
      {
        view.onMessage("Estableciendo conexión con la base de datos...");

        conn = DbConnections.openPostgresConnection(host, port, "cofac", "postgres", password);
        // Auto-commit is on, so each ALTER below takes effect by itself, and a later failure does
        // not undo earlier ones.
        DbConnections.setAutoCommit(conn, true);

        view.onMessage("Consultando objetos...");

        try
        {
          stm = conn.createStatement();
        }
        catch (SQLException e)
        {
          // SQL failures at these steps are rethrown unchecked and land in the outer catch, which
          // writes them as ERROR. and moves on to the finally block.
          throw new RuntimeException(e);
        }

        final List<DatabaseParams> queue = new ArrayList<>();

        try
        {
          rs = stm.executeQuery(context.buildOwnerQuery("postgres"));
        }
        catch (SQLException e)
        {
          throw new RuntimeException(e);
        }

        try
        {
          while (rs.next())
          {
            final DatabaseParams params = new DatabaseParams(context);

            // The DatabaseParams fields hold the row as the code stores it: dbServer gets the
            // schema, dbPort the object type and dbPassword the object name.
            params.dbServer = rs.getString("object_schema");
            params.dbPort = rs.getString("object_type");
            params.dbPassword = rs.getString("object_name");

            queue.add(params);
          }
        }
        catch (SQLException e)
        {
          throw new RuntimeException(e);
        }

        if (queue.size() > 0)
        {
          view.onMessage("Se encontraron " + queue.size() + " objetos con asignación incorrecta, procediendo a corregir...");

          for (final DatabaseParams queueItem : queue)
          {
            String sql = null;

            // For a row with schema public, type TABLE and name factura, this builds alter table
            // public.factura owner to cofac.
            if ("TABLE".equals(queueItem.dbPort))
            {
              sql = String.format("alter table %s.%s owner to %s", queueItem.dbServer, queueItem.dbPassword, "cofac");
            }
            else if ("INDEX".equals(queueItem.dbPort))
            {
              // Indexes are skipped and get no statement.
              continue;
            }
            else if ("SEQUENCE".equals(queueItem.dbPort))
            {
              sql = String.format("alter sequence %s.%s owner to %s", queueItem.dbServer, queueItem.dbPassword, "cofac");
            }
            else if ("VIEW".equals(queueItem.dbPort))
            {
              sql = String.format("alter view %s.%s owner to %s", queueItem.dbServer, queueItem.dbPassword, "cofac");
            }
            else if ("TYPE".equals(queueItem.dbPort))
            {
              sql = String.format("alter type %s.%s owner to %s", queueItem.dbServer, queueItem.dbPassword, "cofac");
            }
            else
            {
              // Any other type leaves sql null, so this error line is the only output for that
              // object.
              view.onMessage("[ERROR] Objeto no identificado: " + queueItem.dbServer + "." + queueItem.dbPassword + "(" + queueItem.dbPort + ")");
            }

            if (sql != null)
            {
              try
              {
                DbConnections.execute(conn, sql);
              }
              catch (Exception ex)
              {
                // A failed ALTER is reported, and the loop goes on to the next object.
                view.onMessage("[ERROR] " + CatalogConstants.errorMessage(ex));
              }
            }
          }
        }
        else
        {
          view.onMessage("Todos los objetos se encuentran debidamente asignados");
        }
      }
      catch (Exception ex)
      {
        view.onMessage("ERROR. " + CatalogConstants.errorMessage(ex));
      }
      finally
      {
        // Runs on every path, so the dialog always gets the end message before enableClose.
        DbConnections.closeResultSet(rs);
        DbConnections.closeStatement(stm);
        DbConnections.closeConnection(conn);

        view.onMessage("PROCESO TERMINADO");
        view.enableClose();
      }
    }
  }//OwnershipFixTask
