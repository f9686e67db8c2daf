/*
 * Creates the shared table public.solicituddescargasat and ties its empresa_id to public.empresa
 * with a foreign key; company schemas are left unchanged. Each step checks first, the table with
 * tableExists and the key with constraintExists. So a rerun, or a database where the table exists
 * without the key, ends with both in place. The update is marked required.
 */
package com.belnovio.cofac.migration4;

import com.belnovio.cofac.migration.DatabaseUpdate;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.common.util.NumericUtils;

import org.springframework.context.ApplicationContext;

public class SatDownloadRequestTableMigration extends DatabaseUpdate {

    public SatDownloadRequestTableMigration(ApplicationContext context) {
        super(NumericUtils.newBg(4.36), context);
    }

    @Override
    protected void applyGlobalChanges() {
        // Each row records who made the request, its type, and its from/to time window, all not
        // null. The request id, status, message, last check time, paquetes, error, and download
        // time may be null. The four count columns are not null and have no default, so every
        // insert must supply them.
        if(!tableExists("public", "solicituddescargasat")){
            StringBuilder builder = new StringBuilder();
            builder.append("create table public.solicituddescargasat(");
            builder.append("  id integer primary key,");
            builder.append("  empresa_id integer not null,");
            builder.append("  creacion timestamp not null,");
            builder.append("  usuario text not null,");
            builder.append("  tipo text not null,");
            builder.append("  solicituddesde timestamp not null,");
            builder.append("  solicitudhasta timestamp not null,");
            builder.append("  idsolicitud text null,");
            builder.append("  statussolicitud text null,");
            builder.append("  mensajesolicitud text null,");
            builder.append("  ultimaverificacion timestamp null,");
            builder.append("  totalcfdis integer not null,");
            builder.append("  paquetes text null,");
            builder.append("  errordescarga text null,");
            builder.append("  fechadescarga timestamp null,");
            builder.append("  cfdisnuevos integer not null,");
            builder.append("  cfdisexistentes integer not null,");
            builder.append("  cfdisconerror integer not null)");

            executeSql(builder.toString());
        }

        // This check is kept apart from the table check so that the key is still added when the
        // table already existed. By PostgreSQL rules, adding the key fails if any existing
        // empresa_id has no matching empresa row.
        if(!constraintExists("public", "solicituddescargasat", "solicituddescargasat_empresa_id_fk")){
            executeSql("alter table public.solicituddescargasat add constraint " +
                    "solicituddescargasat_empresa_id_fk foreign key (empresa_id) references public.empresa (id)");
        }
    }

    @Override
    protected void applyCompanyChanges(EmpresaDto company, String schema) {

    }

    @Override
    public boolean isRequired() {
        return true;
    }
}
