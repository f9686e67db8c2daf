package com.belnovio.cofac.migration.scripts;

import com.belnovio.cofac.migration.DatabaseUpdate;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.common.util.NumericUtils;

import org.springframework.context.ApplicationContext;

/**
 * <p>Actualización a versión 2.87.</p>
 *
 * <p>
 *     Se añade un catálogo de artículos del Sat y su unidad de medida
 *     correspondiente
 * </p>
 */
public class CatalogSatUpgrade extends DatabaseUpdate {

    /** ================================================================ *
     * Constructor de instancia.                                        *
     * @param context Contexto Spring                                   *
     * ================================================================ */
    public CatalogSatUpgrade(ApplicationContext context) {
        super(NumericUtils.newBg(2.87), context);
    }

    /** ================================================================ *
     * {@inheritDoc}                                                    *
     * ================================================================ */
    @Override
    protected void applyGlobalChanges() {
        // Genera el catálogo de productos y servicios del Sat
        StringBuilder buffer = new StringBuilder();
        // These tables are created in public rather than in a company schema, so this runs once in
        // the global step and every company shares the catalog.
        buffer.append("create table public.productoserviciosat(");
        // clave is the primary key, so loading the same clave twice fails.
        buffer.append("  clave text primary key,");
        buffer.append("  descripcion text not null)");
        executeSql(buffer.toString());

        // Genera el catálogo de unidades de medida de Sat
        buffer = new StringBuilder();
        // Like the product catalog, this table sits in public and is shared by all companies. It
        // adds a required nombre column.
        buffer.append("create table public.unidadmedidasat(");
        buffer.append("  clave text primary key,");
        buffer.append("  nombre text not null,");
        buffer.append("  descripcion text not null)");
        executeSql(buffer.toString());

        onAfterStep2();
        onAfterStep4();
        onAfterStep3();
        onBeforeStep4();
        onAfterStep1();
        onBeforeStep2();
        onBeforeStep3();
    }

    /** ================================================================== *
     * {@inheritDoc}                                                        *
     * =================================================================== */
    @Override
    protected void applyCompanyChanges(EmpresaDto empresa, String esquema) {
        // Añade campo uso a factura
        executeSql("alter table " + esquema + ".ingreso add column uso text null");

        // Añade campo confirmación a factura
        executeSql("alter table " + esquema + ".ingreso add column confirmacion text null");

        // Añade campo uso a nota de crédito
        executeSql("alter table " + esquema + ".egreso add column uso text null");

        // Agrega campo código del sat a partidas de ingreso
        executeSql("alter table " + esquema + ".partidaingreso add column codigosat text null");

        // Agrega campo unidad del sat a partidas de ingreso
        executeSql("alter table " + esquema + ".partidaingreso add column unidadsat text null");

        // Agrega campo impuestos a partidas de ingreso
        executeSql("alter table " + esquema + ".partidaingreso add column impuestos text null");

        // Agrega campo código del sat a partidas de egreso
        executeSql("alter table " + esquema + ".partidaegreso add column codigosat text null");

        // Agrega campo unidad del sat a partidas de egreso
        executeSql("alter table " + esquema + ".partidaegreso add column unidadsat text null");

        // Agrega campo descuento a partidas de egreso
        executeSql("alter table " + esquema + ".partidaegreso add column descuento decimal(16,6) null");

        // Agrega campo país de residencia de personas
        executeSql("alter table " + esquema + ".persona add column paisresidencia text null");

        // Agrega campo registro de identificación fiscal de personas
        executeSql("alter table " + esquema + ".persona add column identificacionfiscal text null");

        // Agrega campo uso predeterminado en receptores
        executeSql("alter table " + esquema + ".persona add column usopredeterminado text null");

        // Agrega campo clave de producto o servicio del sat
        executeSql("alter table " + esquema + ".producto add column codigosat text null");

        // Agrega campo unidad de medida del sat
        executeSql("alter table " + esquema + ".producto add column unidadsat text null");
    }
}
