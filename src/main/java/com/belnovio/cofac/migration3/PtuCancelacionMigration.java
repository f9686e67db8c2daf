/*
 * Globally, it moves the end date of the 2015 zone A minimum wage record to the last day of
 * December in its stored end year. For each company schema, it creates the identificacionptu table
 * tied to empleadonomina and adds cancellation file links to ingreso and egreso, plus a sent
 * marker on ingreso. It then stores a cancellation email subject and an HTML body read from a
 * template file with the company name filled in.
 */
package com.belnovio.cofac.migration3;

import com.belnovio.cofac.migration.DatabaseUpdate;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.dto.global.fiscal.SalarioMinimoDto;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.NumericUtils;

import java.io.File;
import java.io.IOException;
import java.time.LocalDate;
import java.time.Month;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.context.ApplicationContext;

public class PtuCancelacionMigration extends DatabaseUpdate {

    public PtuCancelacionMigration(ApplicationContext applicationContext) {
        super(NumericUtils.newBg(2.55), applicationContext);
    }

    @Override
    protected void applyGlobalChanges() {
        // Arreglar fecha final del salario mínimo 2015 (zona A)
        try {
            // Any exception from the lookup, from a null end date or from the update is caught and
            // ignored, so the method ends normally with the record left unchanged.
            SalarioMinimoDto salarioMinimoDto = getSystemService().findSalarioMinimo(CollectionUtils.toList(
                    FilterFactory.eq("e.zona", "A"),
                    FilterFactory.eq("e.anio", 2015)
            ));
            if (salarioMinimoDto != null) {
                // Only month and day change: the year comes from the stored end date and the day
                // becomes the last day of December.
                salarioMinimoDto.setHasta(LocalDate.of(salarioMinimoDto.getHasta().getYear(), Month.DECEMBER, 31));
                getSystemService().updateSalarioMinimo(salarioMinimoDto);
            }
        } catch (Exception ignored) {}
    }

    @Override
    protected void applyCompanyChanges(EmpresaDto empresaDto, String empresaSchema) {
        StringBuilder builder = new StringBuilder();
        builder.append("create table " + empresaSchema + ".identificacionptu(");
        builder.append("  id integer primary key,");
        builder.append("  creacion timestamp not null,");
        builder.append("  creador varchar(128) not null,");
        builder.append("  anio integer not null,");
        builder.append("  empleado_id integer not null,");
        builder.append("  dias integer not null,");
        // decimal(16,6) keeps six places after the point within sixteen digits; the same type is
        // used for every money column in this table.
        builder.append("  salarios decimal(16,6) not null,");
        builder.append("  diasoriginal integer not null,");
        builder.append("  salariosoriginal decimal(16,6) not null,");
        builder.append("  recibe boolean not null,");
        builder.append("  comentarios text not null,");
        builder.append("  ultimosd decimal(16,6) not null,");
        builder.append("  ultimosdi decimal(16,6) not null,");
        builder.append("  salariomensual decimal(16,6) not null)");
        executeSql(builder.toString());
        // Added after the create; each row must then point to an existing empleadonomina id.
        executeSql("alter table " + empresaSchema + ".identificacionptu add constraint identificacionptu_empleado_id_fk foreign key (empleado_id) references " + empresaSchema + ".empleadonomina(id)");
        executeSql("alter table " + empresaSchema + ".ingreso add column cancelacion_id integer null");
        executeSql("alter table " + empresaSchema + ".ingreso add column enviadocancelacion varchar(128) null");
        executeSql("alter table " + empresaSchema + ".egreso add column cancelacion_id integer null");
        // Both cancellation_id columns are nullable, so existing ingreso and egreso rows stay
        // valid, and any value must be an existing archivo id.
        executeSql("alter table " + empresaSchema + ".ingreso add constraint ingreso_cancelacion_id_fk foreign key (cancelacion_id) references " + empresaSchema + ".archivo(id)");
        executeSql("alter table " + empresaSchema + ".egreso add constraint egreso_cancelacion_id_fk foreign key (cancelacion_id) references " + empresaSchema + ".archivo(id)");

        // A relative path, resolved against the working directory of the running process.
        File plantillas = new File("data/global/plantillas/");
        String htmlCancelacion = readTemplate(new File(plantillas, "plantilla_correo_cancelacion.html"));
        // When the template cannot be read, readTemplate gives null, the replacement is skipped
        // and null is passed on for __380__.
        if (htmlCancelacion != null) {
            // Every occurrence of the $$SUEMPRESA$$ marker becomes the company name.
            htmlCancelacion = StringUtils.replace(htmlCancelacion, "$$SUEMPRESA$$", empresaDto.getNombre());
        }
        // The subject starts with the company alias; $$SERIE and $$FOLIO stay in the stored text
        // as written.
        getUpdateService().setConfiguracionTexto("__063__", empresaDto.getAlias() + " - CANCELACIÓN de CFDI $$SERIE $$FOLIO");
        getUpdateService().setConfiguracionTexto("__380__", htmlCancelacion);
    }

    /**
     * Reads the whole file through FileUtils. On IOException it prints the stack trace and returns
     * null instead of throwing, so an unreadable template does not stop the company step.
     */
    private String readTemplate(File file) {
        try {
            return FileUtils.readFileToString(file);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

}
