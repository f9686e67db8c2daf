/*
 * Seeds and adjusts payroll data in two passes. The global pass sets system text __045__, then
 * refreshes four payroll formulas in a fixed order, reporting to the listener before each. It then
 * inserts nine payroll concepts, each only when no concept with the same clave and tipo exists,
 * and marks deduction concepts 024 to 101 capturable. The per-company pass adds cost columns,
 * drops certificadopersona with its indexes, creates calculoanualnomina and compensacionnomina
 * with their foreign keys, adds incidence and employee flag columns, and backfills SubEmpl
 * metadata from stored payroll XML. The schema and seed steps check for existing objects first, so
 * a rerun skips work already done.
 */
package com.belnovio.cofac.migration2;

import com.belnovio.aux.catalog.PayrollConceptCatalog;
import com.belnovio.aux.catalog.PerceptionTypeCatalog;
import com.belnovio.cofac.migration.DatabaseUpdate;
import com.belnovio.cofac.dto.common.ConceptoNominaDto;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.pdfbox.io.IOUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;
import org.springframework.context.ApplicationContext;

public class PayrollConceptSeeder extends DatabaseUpdate {
  public PayrollConceptSeeder(final ApplicationContext context) {
    super(NumericUtils.newBg(2.9965), context);
  }

  @Override
  protected void applyGlobalChanges() {
    // Sets the system text __045__ to the literal list "006, 020" without any check, so every run
    // overwrites the stored value.
    getSystemService().setText("__045__", "006, 020");
    getListener().onMessage("Actualizando fórmula para el cálculo de nómina...");
    // The four formula updates run in this order, each after its listener message. There is no
    // try/catch here, so an exception from any of them leaves applyGlobalChanges and skips the
    // concept seeding below.
    addPayrollFormulaUpdate();

    getListener().onMessage("Actualizando fórmula para el cálculo de asimilables...");
    addAsimilablesFormulaUpdate();

    getListener().onMessage("Actualizando fórmula para el cálculo de aguinaldo...");
    addSeveranceFormulaUpdate();

    getListener().onMessage("Actualizando fórmula para el cálculo de finiquito...");
    addFinalSettlementFormulaUpdate();

    // Existence is judged by clave and tipo together, and a null result from findConceptoNomina
    // means absent. A concept with the same clave but another tipo does not block the insert, so a
    // Percepcion and a Deduccion may share a clave.
    if (getSystemService().findConceptoNomina(
        CollectionUtils.toList(
            FilterFactory.eq("e.clave", PerceptionTypeCatalog.otherSalaryIncome.getName()),
            FilterFactory.eq("e.tipo", "Percepcion"))) == null) {
      // The catalog name serves as both clave and SAT clave, and its description fills both
      // description fields. The concept is non-virtual and capturable.
      final ConceptoNominaDto otherConcept = new ConceptoNominaDto();
      otherConcept.setClave(PerceptionTypeCatalog.otherSalaryIncome.getName());
      otherConcept.setDescripcion(PerceptionTypeCatalog.otherSalaryIncome.getDescription());
      otherConcept.setTipo("Percepcion");
      otherConcept.setVirtual(false);
      otherConcept.setCapturable(true);
      otherConcept.setSatClave(PerceptionTypeCatalog.otherSalaryIncome.getName());
      otherConcept.setSatDescripcion(PerceptionTypeCatalog.otherSalaryIncome.getDescription());
      getSystemService().saveConceptoNomina(otherConcept);
    }

    // Concept 160 is the one seeded Percepcion that is virtual and not capturable. Its SAT clave
    // and SAT description are empty strings rather than catalog values.
    if (getSystemService().findConceptoNomina(
        CollectionUtils.toList(FilterFactory.eq("e.clave", "160"), FilterFactory.eq("e.tipo", "Percepcion"))) == null) {
      final ConceptoNominaDto subsidyCorrectedConcept = new ConceptoNominaDto();
      subsidyCorrectedConcept.setClave("160");
      subsidyCorrectedConcept.setDescripcion("Subsidio al Empleo Correspondido");
      subsidyCorrectedConcept.setTipo("Percepcion");
      subsidyCorrectedConcept.setVirtual(true);
      subsidyCorrectedConcept.setCapturable(false);
      subsidyCorrectedConcept.setSatClave("");
      subsidyCorrectedConcept.setSatDescripcion("");
      getSystemService().saveConceptoNomina(subsidyCorrectedConcept);
    }

    // The six Deduccion concepts from here through LUMP_SUM_JUDICIAL_EXEMPT follow one pattern:
    // the catalog name is clave and SAT clave, the catalog description fills both descriptions,
    // and the concept is non-virtual. Only PRIOR_YEAR_ISR_WITHHELD is capturable; the five
    // retirement and lump-sum ones are saved with capturable false.
    if (getSystemService()
        .findConceptoNomina(CollectionUtils.toList(FilterFactory.eq("e.clave", PayrollConceptCatalog.PRIOR_YEAR_ISR_WITHHELD.getName()),
            FilterFactory.eq("e.tipo", "Deduccion"))) == null) {
      final ConceptoNominaDto othersProvisionSettingConcept = new ConceptoNominaDto();
      othersProvisionSettingConcept.setClave(PayrollConceptCatalog.PRIOR_YEAR_ISR_WITHHELD.getName());
      othersProvisionSettingConcept.setDescripcion(PayrollConceptCatalog.PRIOR_YEAR_ISR_WITHHELD.getDescription());
      othersProvisionSettingConcept.setTipo("Deduccion");
      othersProvisionSettingConcept.setVirtual(false);
      othersProvisionSettingConcept.setCapturable(true);
      othersProvisionSettingConcept.setSatClave(PayrollConceptCatalog.PRIOR_YEAR_ISR_WITHHELD.getName());
      othersProvisionSettingConcept.setSatDescripcion(PayrollConceptCatalog.PRIOR_YEAR_ISR_WITHHELD.getDescription());
      getSystemService().saveConceptoNomina(othersProvisionSettingConcept);
    }

    // Capturable is false here and in the next four blocks, so these concepts are not part of the
    // capturable set that the loop at the end enables.
    if (getSystemService()
        .findConceptoNomina(CollectionUtils.toList(FilterFactory.eq("e.clave", PayrollConceptCatalog.PARTIAL_RETIREMENT_PAYMENTS_TAXABLE.getName()),
            FilterFactory.eq("e.tipo", "Deduccion"))) == null) {
      final ConceptoNominaDto othersProvisionConcept = new ConceptoNominaDto();
      othersProvisionConcept.setClave(PayrollConceptCatalog.PARTIAL_RETIREMENT_PAYMENTS_TAXABLE.getName());
      othersProvisionConcept.setDescripcion(PayrollConceptCatalog.PARTIAL_RETIREMENT_PAYMENTS_TAXABLE.getDescription());
      othersProvisionConcept.setTipo("Deduccion");
      othersProvisionConcept.setVirtual(false);
      othersProvisionConcept.setCapturable(false);
      othersProvisionConcept.setSatClave(PayrollConceptCatalog.PARTIAL_RETIREMENT_PAYMENTS_TAXABLE.getName());
      othersProvisionConcept.setSatDescripcion(PayrollConceptCatalog.PARTIAL_RETIREMENT_PAYMENTS_TAXABLE.getDescription());
      getSystemService().saveConceptoNomina(othersProvisionConcept);
    }

    if (getSystemService()
        .findConceptoNomina(CollectionUtils.toList(FilterFactory.eq("e.clave", PayrollConceptCatalog.PARTIAL_JUDICIAL_RETIREMENT_TAXABLE.getName()),
            FilterFactory.eq("e.tipo", "Deduccion"))) == null) {
      final ConceptoNominaDto allOthersProvisionConcept = new ConceptoNominaDto();
      allOthersProvisionConcept.setClave(PayrollConceptCatalog.PARTIAL_JUDICIAL_RETIREMENT_TAXABLE.getName());
      allOthersProvisionConcept.setDescripcion(PayrollConceptCatalog.PARTIAL_JUDICIAL_RETIREMENT_TAXABLE.getDescription());
      allOthersProvisionConcept.setTipo("Deduccion");
      allOthersProvisionConcept.setVirtual(false);
      allOthersProvisionConcept.setCapturable(false);
      allOthersProvisionConcept.setSatClave(PayrollConceptCatalog.PARTIAL_JUDICIAL_RETIREMENT_TAXABLE.getName());
      allOthersProvisionConcept.setSatDescripcion(PayrollConceptCatalog.PARTIAL_JUDICIAL_RETIREMENT_TAXABLE.getDescription());
      getSystemService().saveConceptoNomina(allOthersProvisionConcept);
    }

    if (getSystemService()
        .findConceptoNomina(CollectionUtils.toList(FilterFactory.eq("e.clave", PayrollConceptCatalog.PARTIAL_JUDICIAL_RETIREMENT_EXEMPT.getName()),
            FilterFactory.eq("e.tipo", "Deduccion"))) == null) {
      final ConceptoNominaDto allOtherProvisionsConcept = new ConceptoNominaDto();
      allOtherProvisionsConcept.setClave(PayrollConceptCatalog.PARTIAL_JUDICIAL_RETIREMENT_EXEMPT.getName());
      allOtherProvisionsConcept.setDescripcion(PayrollConceptCatalog.PARTIAL_JUDICIAL_RETIREMENT_EXEMPT.getDescription());
      allOtherProvisionsConcept.setTipo("Deduccion");
      allOtherProvisionsConcept.setVirtual(false);
      allOtherProvisionsConcept.setCapturable(false);
      allOtherProvisionsConcept.setSatClave(PayrollConceptCatalog.PARTIAL_JUDICIAL_RETIREMENT_EXEMPT.getName());
      allOtherProvisionsConcept.setSatDescripcion(PayrollConceptCatalog.PARTIAL_JUDICIAL_RETIREMENT_EXEMPT.getDescription());
      getSystemService().saveConceptoNomina(allOtherProvisionsConcept);
    }

    if (getSystemService()
        .findConceptoNomina(CollectionUtils.toList(FilterFactory.eq("e.clave", PayrollConceptCatalog.LUMP_SUM_JUDICIAL_TAXABLE.getName()),
            FilterFactory.eq("e.tipo", "Deduccion"))) == null) {
      final ConceptoNominaDto allOtherProvisionsConcept = new ConceptoNominaDto();
      allOtherProvisionsConcept.setClave(PayrollConceptCatalog.LUMP_SUM_JUDICIAL_TAXABLE.getName());
      allOtherProvisionsConcept.setDescripcion(PayrollConceptCatalog.LUMP_SUM_JUDICIAL_TAXABLE.getDescription());
      allOtherProvisionsConcept.setTipo("Deduccion");
      allOtherProvisionsConcept.setVirtual(false);
      allOtherProvisionsConcept.setCapturable(false);
      allOtherProvisionsConcept.setSatClave(PayrollConceptCatalog.LUMP_SUM_JUDICIAL_TAXABLE.getName());
      allOtherProvisionsConcept.setSatDescripcion(PayrollConceptCatalog.LUMP_SUM_JUDICIAL_TAXABLE.getDescription());
      getSystemService().saveConceptoNomina(allOtherProvisionsConcept);
    }

    if (getSystemService()
        .findConceptoNomina(CollectionUtils.toList(FilterFactory.eq("e.clave", PayrollConceptCatalog.LUMP_SUM_JUDICIAL_EXEMPT.getName()),
            FilterFactory.eq("e.tipo", "Deduccion"))) == null) {
      final ConceptoNominaDto allOtherProvisionsConcept = new ConceptoNominaDto();
      allOtherProvisionsConcept.setClave(PayrollConceptCatalog.LUMP_SUM_JUDICIAL_EXEMPT.getName());
      allOtherProvisionsConcept.setDescripcion(PayrollConceptCatalog.LUMP_SUM_JUDICIAL_EXEMPT.getDescription());
      allOtherProvisionsConcept.setTipo("Deduccion");
      allOtherProvisionsConcept.setVirtual(false);
      allOtherProvisionsConcept.setCapturable(false);
      allOtherProvisionsConcept.setSatClave(PayrollConceptCatalog.LUMP_SUM_JUDICIAL_EXEMPT.getName());
      allOtherProvisionsConcept.setSatDescripcion(PayrollConceptCatalog.LUMP_SUM_JUDICIAL_EXEMPT.getDescription());
      getSystemService().saveConceptoNomina(allOtherProvisionsConcept);
    }

    // Concept 207 has its own clave, but its SAT clave is 002 with SAT description ISR. This
    // differs from the catalog-backed deductions, whose SAT clave equals their clave.
    if (getSystemService().findConceptoNomina(
        CollectionUtils.toList(FilterFactory.eq("e.clave", "207"), FilterFactory.eq("e.tipo", "Deduccion"))) == null) {
      final ConceptoNominaDto annualISRConcept = new ConceptoNominaDto();
      annualISRConcept.setClave("207");
      annualISRConcept.setDescripcion("ISR por Ajuste Anual en el Ejercicio");
      annualISRConcept.setTipo("Deduccion");
      annualISRConcept.setVirtual(false);
      annualISRConcept.setCapturable(true);
      annualISRConcept.setSatClave("002");
      annualISRConcept.setSatDescripcion("ISR");
      getSystemService().saveConceptoNomina(annualISRConcept);
    }

    // Deduction concepts from 024 to 101 to be capturable
    for (int i = 24; i <= 101; i++) {
      // The loop index is formatted to match the stored three-digit claves. For example, i = 24
      // gives "024", and i = 101 gives "101".
      final String clave = FormatUtils.ThreeDigitsFormat.format(i);
      final ConceptoNominaDto deductionConcept = getSystemService().findConceptoNomina(
          CollectionUtils.toList(FilterFactory.eq("e.clave", clave), FilterFactory.eq("e.tipo", "Deduccion")));
      // Missing concepts are skipped, and concepts already capturable are not rewritten, so only
      // changed rows trigger an update. The range 24..101 covers 78 claves.
      if (deductionConcept != null && !deductionConcept.isCapturable()) {
        deductionConcept.setCapturable(true);
        getSystemService().updateConceptoNomina(deductionConcept);
      }
    }
  }

  @Override
  protected void applyCompanyChanges(final EmpresaDto company, final String esquemaEmpresa) {
    // Both movement tables get the same nullable decimal(16,6) cost column. decimal(16,6) allows
    // up to 10 integer digits and 6 decimals, for example 9999999999.999999.
    addColumnIfMissing(esquemaEmpresa, "productomovimiento", "costo", "decimal(16,6)");
    addColumnIfMissing(esquemaEmpresa, "productomovimientovirtual", "costo", "decimal(16,6)");

    // Each drop is guarded by an existence check and also uses if exists, so a schema that lacks
    // the index or table passes through. The indexes are dropped before the table itself.
    if (indexExists(esquemaEmpresa, "certificadopersona", "certificadopersona_serie_unique")) {
      executeSql("drop index if exists " + esquemaEmpresa + ".certificadopersona_serie_unique");
    }

    if (indexExists(esquemaEmpresa, "certificadopersona", "certificadopersona_archivocer_id_fk")) {
      executeSql("drop index if exists " + esquemaEmpresa + ".certificadopersona_archivocer_id_fk");
    }

    if (indexExists(esquemaEmpresa, "certificadopersona", "certificadopersona_persona_id_fk")) {
      executeSql("drop index if exists " + esquemaEmpresa + ".certificadopersona_persona_id_fk");
    }

    // Dropping certificadopersona removes its rows with it; nothing in this method copies them
    // elsewhere first.
    if (tableExists(esquemaEmpresa, "certificadopersona")) {
      executeSql("drop table if exists " + esquemaEmpresa + ".certificadopersona");
    }

    // In calculoanualnomina, each row ties an employee (empleado_id) to a year (anio) with period
    // bounds, contract count, hire and leave dates, perception and deduction totals, the ISR
    // figures, and a required JSON detail. fechabaja, motivo and ajuste are the only nullable
    // columns. id is a plain integer primary key with no default, so every insert must supply it.
    if (!tableExists(esquemaEmpresa, "calculoanualnomina")) {
      final StringBuilder calculoAnualNominaTableBuilder = new StringBuilder();
      calculoAnualNominaTableBuilder.append("create table " + esquemaEmpresa + ".calculoanualnomina(")
          .append("  id integer primary key,").append("  empleado_id integer not null,")
          .append("  anio integer not null,").append("  tipo text not null,")
          .append("  periodo text not null,").append("  desde timestamp not null,")
          .append("  hasta timestamp not null,").append("  contratos integer not null,")
          .append("  fechaingreso timestamp not null,").append("  fechabaja timestamp null,")
          .append("  calcular boolean not null,").append("  motivo text null,")
          .append("  totalpercepciones decimal(16,6) not null,")
          .append("  percepcionesexentas decimal(16,6) not null,")
          .append("  deducciones decimal(16,6) not null,")
          .append("  impuestolocal decimal(16,6) not null,")
          .append("  basegravable decimal(16,6) not null,")
          .append("  isranual decimal(16,6) not null,")
          .append("  subsidiocorrespondido decimal(16,6) not null,")
          .append("  subsidioentregado decimal(16,6) not null,")
          .append("  isrneto decimal(16,6) not null,").append("  isrprovisional decimal(16,6) not null,")
          .append("  isrprovisionalsig decimal(16,6) not null,")
          .append("  isrreintegrado decimal(16,6) not null,")
          .append("  isrreintegradosig decimal(16,6) not null,")
          .append("  isrretenido decimal(16,6) not null,").append("  isrcargo decimal(16,6) not null,")
          .append("  isrfavor decimal(16,6) not null,").append("  isrcompensado decimal(16,6) not null,")
          .append("  ajuste text null,").append("  detallejson text not null)");

      // The table is created without foreign keys; those are added by the separately guarded step
      // below.
      executeSql(calculoAnualNominaTableBuilder.toString());
    }

    // Adding the foreign key apart from create table means a table that exists without the
    // constraint still receives it on a later run. empleadonomina must already exist in the
    // schema, or the alter fails.
    if (!constraintExists(esquemaEmpresa, "calculoanualnomina", "calculoanualnomina_empleado_id_fk")) {
      executeSql("alter table " + esquemaEmpresa + ".calculoanualnomina add constraint " +
          "calculoanualnomina_empleado_id_fk foreign key (empleado_id) references " + esquemaEmpresa +
          ".empleadonomina (id)");
    }

    // In compensacionnomina, empleado_id, anio and the three amounts are required, while
    // calculo_id and nomina_id are nullable, so a row may link to neither. As with
    // calculoanualnomina, the id must be supplied on insert.
    if (!tableExists(esquemaEmpresa, "compensacionnomina")) {
      final StringBuilder compensacionNominaTableBuilder = new StringBuilder();
      compensacionNominaTableBuilder.append("create table " + esquemaEmpresa + ".compensacionnomina(")
          .append("  id integer primary key,").append("  empleado_id integer not null,")
          .append("  calculo_id integer null,").append("  nomina_id integer null,")
          .append("  anio integer not null,").append("  saldofavor decimal(16,6) not null,")
          .append("  monto decimal(16,6) not null,").append("  remanente decimal(16,6) not null)");

      executeSql(compensacionNominaTableBuilder.toString());
    }

    if (!constraintExists(esquemaEmpresa, "compensacionnomina", "compensacionnomina_empleado_id_fk")) {
      executeSql("alter table " + esquemaEmpresa + ".compensacionnomina add constraint " +
          "compensacionnomina_empleado_id_fk foreign key (empleado_id) references " + esquemaEmpresa +
          ".empleadonomina (id)");
    }

    // calculo_id references calculonomina, not the calculoanualnomina table created above.
    if (!constraintExists(esquemaEmpresa, "compensacionnomina", "compensacionnomina_calculo_id_fk")) {
      executeSql("alter table " + esquemaEmpresa + ".compensacionnomina add constraint " +
          "compensacionnomina_calculo_id_fk foreign key (calculo_id) references " + esquemaEmpresa +
          ".calculonomina (id)");
    }

    if (!constraintExists(esquemaEmpresa, "compensacionnomina", "compensacionnomina_nomina_id_fk")) {
      executeSql("alter table " + esquemaEmpresa + ".compensacionnomina add constraint " +
          "compensacionnomina_nomina_id_fk foreign key (nomina_id) references " + esquemaEmpresa +
          ".nomina (id)");
    }

    // fecha is added nullable with no backfill, unlike the two boolean columns below.
    addColumnIfMissing(esquemaEmpresa, "incidencianomina", "fecha", "timestamp");
    // The backfill and the not-null change run only when addColumnIfMissing returns true. The
    // update must come first, because set not null fails while any row holds null.
    if (addColumnIfMissing(esquemaEmpresa, "incidencianomina", "automatica", "boolean")) {
      executeSql("update " + esquemaEmpresa + ".incidencianomina set automatica = false");
      executeSql("alter table " + esquemaEmpresa + ".incidencianomina alter column automatica set not null");
    }

    // Existing employees default to calcularsubsidio = true, whereas existing incidences default
    // to automatica = false.
    if (addColumnIfMissing(esquemaEmpresa, "empleadonomina", "calcularsubsidio", "boolean")) {
      executeSql("update " + esquemaEmpresa + ".empleadonomina set calcularsubsidio = true");
      executeSql("alter table " + esquemaEmpresa + ".empleadonomina alter column calcularsubsidio set not null");
    }

    // The query selects perception rows whose satclave is the employment-subsidy or
    // operation-annual-bonus catalog name, whose income was issued after the cutoff date, and
    // whose payroll has no metadatonomina row with a metadato. Each returned row holds nomina_id
    // and the stored XML bytes. Because a null fechaexpedicion never compares greater, rows
    // without an ingreso are dropped despite the left join. A payroll with any existing metadata
    // row, not just SubEmpl, is excluded.
    final List<Object[]> noSubsidiosSearch = queryList(
        Query.select(esquemaEmpresa, "percepcion as e").setProjection(Projections.createList()
            .add(Projections.property("e.nomina_id")).add(Projections.property("a.contenido")))
            .add(Restrictions.isNull("md.metadato"))
            .add(Restrictions.in("e.satclave",
                new Object[] { PerceptionTypeCatalog.employmentSubsidy.getName(),
                    PerceptionTypeCatalog.operationAnnualBonus.getName() }))
            .add(Restrictions.gt("i.fechaexpedicion",
                FormatUtils.parse(FormatUtils.SimpleDateFormat, "01/01/2017")))
            .leftJoin("ingreso i", "i.nomina_id", "e.nomina_id").leftJoin("archivo a", "a.id", "i.xml_id")
            .leftJoin("metadatonomina md", "md.nomina_id", "e.nomina_id"),
        new IntBytesRowMapper(this));
    // A payroll that matches through several perception rows comes back once per row. This set
    // keeps only its first row, so at most one SubEmpl row is inserted per payroll in a run.
    final Set<Integer> processedNominaIds = new HashSet<Integer>();
    for (final Object[] kv : noSubsidiosSearch) {
      // The row mapper's output is read positionally: index 0 is cast to Integer for nomina_id,
      // and index 1 to byte[] for the XML content.
      final int nominaId = (Integer) kv[0];
      if (!processedNominaIds.add(Integer.valueOf(nominaId))) {
        continue;
      }
      final byte[] xmlData = (byte[]) kv[1];

      final ByteArrayInputStream xmlInputStream = new ByteArrayInputStream(xmlData);
      try {
        // Jsoup's XML parser keeps the prefixed tag name as written. In the selector, the pipe
        // stands for the colon of the prefix, so nomina12|SubsidioAlEmpleo matches the element
        // nomina12:SubsidioAlEmpleo.
        final Document xmlDocument = Jsoup.parse(xmlInputStream, "UTF-8", "", Parser.xmlParser());
        final Element subsidioElement = xmlDocument.select("nomina12|SubsidioAlEmpleo").first();
        // Payrolls without the element get no metadata row, so they match the search again on the
        // next run. The continue still passes through the finally block.
        if (subsidioElement == null) {
          continue;
        }

        // Jsoup's attr returns an empty string when SubsidioCausado is absent, so such a payroll
        // still gets a SubEmpl row, with an empty valor.
        final String subEmplValue = subsidioElement.attr("SubsidioCausado");
        execute(Query.insert(esquemaEmpresa, "metadatonomina")
            .addValue("nomina_id", Integer.valueOf(nominaId)).addValue("metadato", "SubEmpl")
            .addValue("valor", subEmplValue));
      } catch (IOException e) {
        // An IOException for one payroll is printed, and the loop continues with the next payroll,
        // leaving this one without metadata.
        e.printStackTrace();
      } finally {
        // The stream is closed here whether the payroll was inserted, skipped or failed to parse.
        if (xmlInputStream != null) {
          IOUtils.closeQuietly(xmlInputStream);
        }
      }
    }
  }
}
