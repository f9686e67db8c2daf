/*
 * Reads the database server, port and admin password from the Spring Environment, then prepares a
 * titled text-area dialog. It starts a background OwnershipFixTask that is given this action, the
 * dialog and those values, and shows the dialog on the calling thread. buildOwnerQuery produces a
 * PostgreSQL catalog query listing user objects outside the system schemas, optionally limited to
 * one owning role.
 */
package com.belnovio.cofac.Con.actions7;

import com.belnovio.cofac.Con.dialogs.TextAreaDialog;
import com.belnovio.cofac.ui2.MainFrame;

import org.springframework.context.ApplicationContext;
import org.springframework.core.env.Environment;

public class DatabaseOwnerCheckAction extends MenuAction {

    public DatabaseOwnerCheckAction(ApplicationContext context, MainFrame screenManager, String label) {
        super(context, screenManager, label, null);
    }

    @Override
    public void execute() {
        Environment environment = context.getBean(Environment.class);
        String dbServer = environment.getProperty("database.server");
        String dbPort = environment.getProperty("database.port");
        String dbPassword = environment.getProperty("database.admin.pass");
        TextAreaDialog dialog = new TextAreaDialog(screenManager);
        dialog.setTitle("Herramienta de Verificación");
        dialog.setFormTitle("Comprobar Propietario");
        dialog.setFormDescription("Verifica los permisos de utilización de la base de datos para CoFac");
        // The worker thread is started before resetAndShow, so the check is already under way
        // while the dialog is being shown.
        Thread thread = new Thread(new OwnershipFixTask(this, dialog, dbServer, dbPort, dbPassword));
        thread.setName("ComprobarPropietarioThread");
        thread.start();
        dialog.resetAndShow();
    }

    /**
     * A null changeOwner lists objects of every owner; otherwise only objects whose owning role
     * name matches are listed. Rows are ordered by schema, then by raw relkind code, then by name,
     * so the output is grouped per schema.
     */
    final String buildOwnerQuery(String changeOwner) {
        StringBuilder sb = new StringBuilder();
        sb.append("select");
        sb.append(" nsp.nspname as object_schema,");
        sb.append(" case cls.relkind");
        sb.append("   when 'r' then 'TABLE'");
        sb.append("   when 'i' then 'INDEX'");
        sb.append("   when 'S' then 'SEQUENCE'");
        sb.append("   when 'v' then 'VIEW'");
        sb.append("   when 'c' then 'TYPE'");
        // Relkind codes without a label here are shown as their raw code text.
        sb.append("   else cls.relkind::text");
        sb.append(" end as object_type,");
        sb.append(" cls.relname as object_name");
        sb.append(" from pg_class cls");
        sb.append(" join pg_roles rol on rol.oid = cls.relowner");
        sb.append(" join pg_namespace nsp on nsp.oid = cls.relnamespace");
        sb.append(" where nsp.nspname not in ('information_schema', 'pg_catalog')");
        // TOAST schemas hold out-of-line storage for large values and are excluded together with
        // the catalog schemas.
        sb.append(" and nsp.nspname not like 'pg_toast%'");
        if (changeOwner != null) {
            // Se duplican las comillas simples para no romper el literal SQL
            sb.append(" and rol.rolname = '" + changeOwner.replace("'", "''") + "'");
        }
        sb.append(" order by nsp.nspname, cls.relkind, cls.relname");
        return sb.toString();
    }

}
