/*
 * Parses one sample of each electronic accounting report and compares the exact pipe-delimited
 * string that AccountingReports builds from it. Each report is written inline, turned into its
 * model by that model's parse, and checked field by field in stylesheet order. root sets the
 * stylesheet folder before parsing, so every build resolves its stylesheet relative to the working
 * directory.
 */
package com.belnovio.certs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.belnovio.aux.Aux.accounting.AccountCatalog;
import com.belnovio.aux.Aux.aux.auxiliar.AuxiliarCuentas;
import com.belnovio.aux.Aux.aux.balance.Balanza;
import com.belnovio.aux.Aux.aux.polizas.PolizasPeriodo;
import com.belnovio.aux.Aux.folios.FolioReport;

import org.jsoup.nodes.Element;
import org.junit.jupiter.api.Test;

/**
 * The cadena original that the electronic accounting reports are sealed over
 * (ElectronicAccountingService signs it): the report written back to XML and run through its
 * stylesheet in the run folder's data/global/xslt/contabilidad/.
 */
class AccountingReportsTest {

	/**
	 * This is the namespace base, and each report appends its own schema name to it, such as
	 * CatalogoCuentas.
	 */
	static final String NS = "http://www.sat.gob.mx/esquemas/ContabilidadE/1_3/";
	/**
	 * This upper-case UUID is shared by the vouchers and the folio report, so both strings must
	 * carry it unchanged.
	 */
	static final String UUID = "6F4E8C3A-1B2D-4E5F-8A9B-0C1D2E3F4A5B";

	static Element root(String xml) {
		// This is a static setting on CfdiXml, so it stays set for later tests in the same run.
		CfdiXml.setBaseDir("data/global/xslt/");
		// The XML declaration is prepended, and the first child of the parsed document is taken,
		// which is the report's root element.
		return CfdiXml.parseXml(CfdiXml.xmlDeclaration + xml).children().first();
	}

	@Test
	void buildsTheCadenaOriginalOfEachReport() {
		// The description "Banco  Uno " comes out as Banco Uno, so doubled and trailing spaces are
		// removed. SubCtaDe 102 sits between the description and the level, and the first account,
		// which has no SubCtaDe, leaves no empty field.
		assertEquals("||1.3|EKU9003173C9|01|2024|102|102|Bancos|1|D|102.01|102-01|Banco Uno|102|2|D||",
				AccountingReports.buildAccountCatalog(new AccountCatalog().parse(root("<catalogocuentas:Catalogo"
						+ " xmlns:catalogocuentas=\"" + NS + "CatalogoCuentas\" Version=\"1.3\" RFC=\"EKU9003173C9\" Mes=\"01\" Anio=\"2024\">"
						+ "<catalogocuentas:Ctas CodAgrup=\"102\" NumCta=\"102\" Desc=\"Bancos\" Nivel=\"1\" Natur=\"D\"/>"
						+ "<catalogocuentas:Ctas CodAgrup=\"102.01\" NumCta=\"102-01\" Desc=\"Banco  Uno \" SubCtaDe=\"102\" Nivel=\"2\" Natur=\"D\"/>"
						+ "</catalogocuentas:Catalogo>"))));

		Balanza balanza = new Balanza().parse(root("<BCE:Balanza xmlns:BCE=\"" + NS + "BalanzaComprobacion\""
				+ " Version=\"1.3\" RFC=\"EKU9003173C9\" Mes=\"13\" Anio=\"2024\">"
				+ "<BCE:Ctas NumCta=\"102\" SaldoIni=\"1000.00\" Debe=\"500.00\" Haber=\"200.00\" SaldoFin=\"1300.00\"/></BCE:Balanza>"));
		// a complementary balance, as ElectronicAccountingService sets it
		balanza.setTipoEnvio("C");
		balanza.setFechaModBal("2025-01-31");
		// The two set values follow the year: C first, then the modification date. The account's
		// closing balance matches 1000.00 + 500.00 − 200.00 = 1300.00.
		assertEquals("||1.3|EKU9003173C9|13|2024|C|2025-01-31|102|1000.00|500.00|200.00|1300.00||", AccountingReports.buildBalanza(balanza));

		// a transaction's vouchers and payments come in the order of the schema
		assertEquals("||1.3|EKU9003173C9|01|2024|AF|ABC6912345/12|AB123456789012|I-1|2024-01-15|Cobro|102|Bancos|Cobro A 100|1160.00|0.00|"
				+ UUID + "|URE180429TM6|1160.00|002|1234|012|2024-01-15|Escuela Kemper Urgate|EKU9003173C9|1160.00||",
				AccountingReports.buildPolizas(new PolizasPeriodo().parse(root("<PLZ:Polizas xmlns:PLZ=\"" + NS + "PolizasPeriodo\""
						+ " Version=\"1.3\" RFC=\"EKU9003173C9\" Mes=\"01\" Anio=\"2024\" TipoSolicitud=\"AF\" NumOrden=\"ABC6912345/12\""
						+ " NumTramite=\"AB123456789012\">"
						+ "<PLZ:Poliza NumUnIdenPol=\"I-1\" Fecha=\"2024-01-15\" Concepto=\"Cobro\">"
						+ "<PLZ:Transaccion NumCta=\"102\" DesCta=\"Bancos\" Concepto=\"Cobro A 100\" Debe=\"1160.00\" Haber=\"0.00\">"
						+ "<PLZ:Transferencia BancoOriNal=\"002\" CtaDest=\"1234\" BancoDestNal=\"012\" Fecha=\"2024-01-15\""
						+ " Benef=\"Escuela Kemper Urgate\" RFC=\"EKU9003173C9\" Monto=\"1160.00\"/>"
						+ "<PLZ:CompNal UUID_CFDI=\"" + UUID + "\" RFC=\"URE180429TM6\" MontoTotal=\"1160.00\"/>"
						+ "</PLZ:Transaccion></PLZ:Poliza></PLZ:Polizas>"))));

		AuxiliarCuentas auxiliar = new AuxiliarCuentas().parse(root("<AuxiliarCtas:AuxiliarCtas xmlns:AuxiliarCtas=\"" + NS
				+ "AuxiliarCtas\" Version=\"1.3\" RFC=\"EKU9003173C9\" Mes=\"01\" Anio=\"2024\" TipoSolicitud=\"DE\" NumTramite=\"AB123456789012\">"
				+ "<AuxiliarCtas:Cuenta NumCta=\"102\" DesCta=\"Bancos\" SaldoIni=\"0.00\" SaldoFin=\"1160.00\">"
				+ "<AuxiliarCtas:DetalleAux Fecha=\"2024-01-15\" NumUnIdenPol=\"I-1\" Concepto=\"Cobro\" Debe=\"1160.00\" Haber=\"0.00\"/>"
				+ "</AuxiliarCtas:Cuenta></AuxiliarCtas:AuxiliarCtas>"));
		// The auxiliary carries no order number, so only the procedure number follows DE, before
		// the account's number, description, and opening and closing balances.
		assertEquals("||1.3|EKU9003173C9|01|2024|DE|AB123456789012|102|Bancos|0.00|1160.00|2024-01-15|I-1|Cobro|1160.00|0.00||",
				AccountingReports.buildAuxiliaryAccounts(auxiliar));

		// The order and procedure numbers come after CO. They are followed by the voucher's id and
		// date, then its invoice's UUID, amount, RFC, payment method and currency.
		assertEquals("||1.3|EKU9003173C9|01|2024|CO|ABC6912345/12|AB123456789012|I-1|2024-01-15|" + UUID + "|1160.00|URE180429TM6|03|MXN||",
				AccountingReports.buildAuxiliaryFolios(new FolioReport().parse(root("<RepAux:RepAuxFol xmlns:RepAux=\"" + NS
						+ "AuxiliarFolios\" Version=\"1.3\" RFC=\"EKU9003173C9\" Mes=\"01\" Anio=\"2024\" TipoSolicitud=\"CO\""
						+ " NumOrden=\"ABC6912345/12\" NumTramite=\"AB123456789012\">"
						+ "<RepAux:DetAuxFol NumUnIdenPol=\"I-1\" Fecha=\"2024-01-15\"><RepAux:ComprNal UUID_CFDI=\"" + UUID + "\""
						+ " MontoTotal=\"1160.00\" RFC=\"URE180429TM6\" MetPagoAux=\"03\" Moneda=\"MXN\"/></RepAux:DetAuxFol></RepAux:RepAuxFol>"))));
	}
}
