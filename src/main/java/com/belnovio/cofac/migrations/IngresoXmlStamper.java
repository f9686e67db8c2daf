/*
 * Adds the TimbreFiscalDigital "tfd" namespace declaration to stored ingreso XML files that lack
 * it. Candidates are ingresos that are not imported, have an xml_id, and have a fechaexpedicion on
 * or after a fixed date; each one is kept only when its uuid has exactly one cfdigenerado row and
 * that row's trs is false. The XML is copied to a temp file, parsed, amended, written out again
 * and saved as a new archivo. The new archivo's id replaces the ingreso's xml_id, and then the old
 * archivo id goes to cancelCotizacionLegacy. The global step only posts a message and queues the
 * payroll formula update.
 */
package com.belnovio.cofac.migrations;

import com.belnovio.aux.base.NodeAccessors;
import com.belnovio.certs.CfdiXml;
import com.belnovio.cofac.mapper.common.BooleanRowMapper;
import com.belnovio.cofac.migration.DatabaseUpdate;
import com.belnovio.cofac.dto.common.ArchivoDto;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.util2.ReportCache;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.springframework.context.ApplicationContext;

public class IngresoXmlStamper extends DatabaseUpdate {

  public IngresoXmlStamper(final ApplicationContext context) {
    super(NumericUtils.newBg(2.73d), context);
  }

  @Override
  protected void applyGlobalChanges() {
    this.getListener().onMessage("Actualizando fórmula para el cálculo de nómina...");
    this.addPayrollFormulaUpdate();
  }

  @Override
  protected void applyCompanyChanges(final EmpresaDto currentCompany, final String schema) {
    // Parsed with FormatUtils.SimpleDateFormat; the filter below uses gte, so ingresos issued
    // exactly on this date are included.
    final Date start = FormatUtils.parse(FormatUtils.SimpleDateFormat, "01/12/2016");
    final List<IngresoDto> foundList = this.getTableService().findIngresos(
        CollectionUtils.toList(
            FilterFactory.eq("e.importado", false),
            FilterFactory.gte("e.fechaexpedicion", start),
            FilterFactory.notNull("e.xml_id")
        ),
        null,
        -1,
        -1
    );
    for (final IngresoDto ingreso : foundList) {
      final List<Boolean> trs = this.queryList(
          Query.select("cfdigenerado as e")
              .setProjection(Projections.property("e.trs"))
              .add(Restrictions.eq("e.uuid", ingreso.getUuid())),
          new BooleanRowMapper()
      );
      // The ingreso is skipped when there are zero or several cfdigenerado rows, or when trs is
      // true.
      if (trs.size() != 1 || trs.get(0)) {
        continue;
      }
      final ArchivoDto dto = this.getTableService().getArchivo(ingreso.getXmlId());
      File src = null;
      try {
        src = File.createTempFile("cofac_", ".xml");
        FileUtils.writeByteArrayToFile(src, dto.getContenido());
        src.deleteOnExit();
      } catch (final IOException e) {
        e.printStackTrace();
      }
      // src stays null only when createTempFile threw, and in that case the ingreso is skipped.
      if (src == null) {
        continue;
      }
      final NodeAccessors xml = CfdiXml.readCfdi(src);
      // Documents without a complement or without its timbre are left unchanged.
      if (xml.getComplemento() == null || xml.getComplemento().getTimbre() == null) {
        continue;
      }
      // Only documents without the "tfd" namespace declared get it added
      if (xml.hasNamespace("tfd") || xml.getComplemento().getTimbre().hasNamespace("tfd")) {
        continue;
      }
      xml.addNamespace(
          "tfd",
          "http://www.sat.gob.mx/TimbreFiscalDigital",
          "http://www.sat.gob.mx/sitio_internet/cfd/TimbreFiscalDigital/TimbreFiscalDigital.xsd"
      );
      // The input temp file is deleted once it has been parsed; the amended document is written to
      // a separate temp file.
      FileUtils.deleteQuietly(src);
      final File fTrs = CfdiXml.writeCfdiToTempFile(xml);
      final String filename = ReportCache.xmlFileName(ingreso.getUuid());
      try {
        final byte[] foundContent = FileUtils.readFileToByteArray(fTrs);
        // The new archivo is saved before xml_id is repointed, and the old archivo is passed to
        // cancelCotizacionLegacy last, so by then the ingreso already refers to the new file.
        final int xmlId = this.getUpdateService().saveArchivoConfiguracion(filename, foundContent);
        this.execute(
            Query.update(schema, "ingreso")
                .addValue("xml_id", xmlId)
                .add(Restrictions.eq("id", ingreso.getId())));
        this.getUpdateService().cancelCotizacionLegacy(dto.getId());
      } catch (final Exception e) {
        e.printStackTrace();
      } finally {
        FileUtils.deleteQuietly(fTrs);
      }
    }
  }
}
