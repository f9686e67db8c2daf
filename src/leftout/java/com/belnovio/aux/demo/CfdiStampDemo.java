/*
 * Builds a one-concept income CFDI in code, stamps it through SatStampClient, and reads the
 * stamped file back to print its UUID. A static initializer first marks CFDI, stamp, payroll,
 * donation and local-tax tags as self-closing in jsoup. It runs once, when the class is
 * initialized, so it always runs before stampInvoice. stampInvoice loads the FIEL and CSD files
 * and derives the certificate serial, the Base64 certificate and the private key from the CSD
 * pair. It fills the Comprobante header, issuer, receiver, concept and taxes, then logs in, loads
 * the form, seals and downloads, and logs out, in that order.
 */
package com.belnovio.aux.demo;

import com.belnovio.aux.catalog.ExpenseTypeCatalog;
import com.belnovio.aux.catalog.MovementTypes;
import com.belnovio.aux.catalog.PaymentCatalog;
import com.belnovio.aux.catalog.PaymentFormCatalog;
import com.belnovio.aux.catalog.TaxFactor;
import com.belnovio.aux.catalog.TaxRegimeCatalog;
import com.belnovio.aux.catalog.TaxTypeCatalog;
import com.belnovio.aux.auX.AuX.records.SatStampClient;
import com.belnovio.aux.auX.AUx.taxes.Comprobante;
import com.belnovio.aux.auX.AUx.taxes.ConceptComplement;
import com.belnovio.aux.auX.AUx.taxes.ConceptItem;
import com.belnovio.aux.auX.AUx.taxes.ConceptTransferTax;
import com.belnovio.aux.auX.AUx.taxes.Emisor;
import com.belnovio.aux.auX.AUx.taxes.Impuestos;
import com.belnovio.aux.auX.AUx.taxes.ReceiverInfo;
import com.belnovio.aux.auX.AUx.taxes.TaxesCfdi;
import com.belnovio.aux.auX.AUx.taxes.TransferTax;
import com.belnovio.aux.base.NodeAccessors;
import com.belnovio.certs.CertificateUtils;
import com.belnovio.certs.CfdiXml;
import com.belnovio.certs.ConstantsHolder;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.NumericUtils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.util.ArrayList;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.jsoup.parser.Tag;

/**
 * Only static code: beyond stampInvoice, its one effect is the tag registration below, which
 * changes jsoup's static tag settings rather than any state of this class.
 */
public class CfdiStampDemo {

    static {
        //Registra en jsoup como autocerradas las etiquetas del CFDI que no tienen cierre explícito.
        try {
            // register and selfClosing are looked up as declared members and opened with
            // setAccessible. If the jsoup on the classpath lacks either member, the lookup throws
            // NoSuchMethodException or NoSuchFieldException, which ends in the RuntimeException
            // below.
            Class<?> clazz = Class.forName("org.jsoup.parser.Tag");

            Method register = clazz.getDeclaredMethod("register", Tag.class);
            Field fieldSelfCLosing = clazz.getDeclaredField("selfClosing");

            // Make accessible
            register.setAccessible(true);
            fieldSelfCLosing.setAccessible(true);

            // Each block repeats three steps: get the Tag for the prefixed name, set its
            // selfClosing flag to true, and pass it to the static register method, hence the null
            // receiver. To cover another tag, add one more block of the same shape.
            Tag tagDomicilioFiscal = Tag.valueOf("cfdi:DomicilioFiscal");
            fieldSelfCLosing.set(tagDomicilioFiscal, true);
            register.invoke(null, tagDomicilioFiscal);

            Tag tagRegimenFiscal = Tag.valueOf("cfdi:RegimenFiscal");
            fieldSelfCLosing.set(tagRegimenFiscal, true);
            register.invoke(null, tagRegimenFiscal);

            Tag tagDomicilio = Tag.valueOf("cfdi:Domicilio");
            fieldSelfCLosing.set(tagDomicilio, true);
            register.invoke(null, tagDomicilio);

            Tag tagExpedidoEn = Tag.valueOf("cfdi:ExpedidoEn");
            fieldSelfCLosing.set(tagExpedidoEn, true);
            register.invoke(null, tagExpedidoEn);

            Tag tagConcepto = Tag.valueOf("cfdi:Concepto");
            fieldSelfCLosing.set(tagConcepto, true);
            register.invoke(null, tagConcepto);

            Tag tagRetencion = Tag.valueOf("cfdi:Retencion");
            fieldSelfCLosing.set(tagRetencion, true);
            register.invoke(null, tagRetencion);

            Tag tagTraslado = Tag.valueOf("cfdi:Traslado");
            fieldSelfCLosing.set(tagTraslado, true);
            register.invoke(null, tagTraslado);

            // Tags with the tfd, donat, implocal and nomina prefixes get the same flag as the cfdi
            // ones, so complement and payroll nodes are covered too.
            Tag tagTimbreFiscalDigital = Tag.valueOf("tfd:TimbreFiscalDigital");
            fieldSelfCLosing.set(tagTimbreFiscalDigital, true);
            register.invoke(null, tagTimbreFiscalDigital);

            Tag tagDonatarias = Tag.valueOf("donat:Donatarias");
            fieldSelfCLosing.set(tagDonatarias, true);
            register.invoke(null, tagDonatarias);

            Tag tagRetencionesLocales = Tag.valueOf("implocal:RetencionesLocales");
            fieldSelfCLosing.set(tagRetencionesLocales, true);
            register.invoke(null, tagRetencionesLocales);

            Tag tagTrasladosLocales = Tag.valueOf("implocal:TrasladosLocales");
            fieldSelfCLosing.set(tagTrasladosLocales, true);
            register.invoke(null, tagTrasladosLocales);

            Tag tagNominaPercepcion = Tag.valueOf("nomina:Percepcion");
            fieldSelfCLosing.set(tagNominaPercepcion, true);
            register.invoke(null, tagNominaPercepcion);

            Tag tagNominaDeduccion = Tag.valueOf("nomina:Deduccion");
            fieldSelfCLosing.set(tagNominaDeduccion, true);
            register.invoke(null, tagNominaDeduccion);

            Tag tagNominaIncapacidad = Tag.valueOf("nomina:Incapacidad");
            fieldSelfCLosing.set(tagNominaIncapacidad, true);
            register.invoke(null, tagNominaIncapacidad);

            Tag tagHorasExtra = Tag.valueOf("nomina:HorasExtra");
            fieldSelfCLosing.set(tagHorasExtra, true);
            register.invoke(null, tagHorasExtra);

            // Access is switched back off once registration is done; the flags already set on the
            // registered Tag objects stay as they are.
            register.setAccessible(false);
            fieldSelfCLosing.setAccessible(false);
        } catch (Exception e) {
            throw new RuntimeException("No se pudo asignar las etiquetas como selfClose: " + e.getMessage());
        }
    }

    public static void stampInvoice(String[] args) {
        String rfc = "EJEM800101AA1";
        String fielPassword = "keyPass";
        String csdPassword = "keyPass";

        byte[] fielCer;
        byte[] fielKey;
        byte[] csdCer;
        byte[] csdKey;

        try {
            fielCer = FileUtils.readFileToByteArray(new File("C:\\fiel.cer"));
            fielKey = FileUtils.readFileToByteArray(new File("C:\\fiel.key"));
            csdCer = FileUtils.readFileToByteArray(new File("C:\\csd.cer"));
            csdKey = FileUtils.readFileToByteArray(new File("C:\\csd.key"));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        // All signing material comes from the CSD pair: the certificate's serial, converted by
        // toByteString, becomes NoCertificado, and its encoded bytes in MIME Base64 become
        // Certificado. The key is decrypted with the CSD password; the FIEL pair is used only for
        // login.
        X509Certificate certificado = CertificateUtils.readCertificate(csdCer);
        String serie = CertificateUtils.toByteString(certificado.getSerialNumber());
        String certificadoContent = CertificateUtils.encodeBase64Mime(CertificateUtils.encodeCertificate(certificado));

        PrivateKey key = CertificateUtils.decryptPrivateKey(csdKey, csdPassword);

        //Paso 1. Definir desde un objeto los datos de encabezado
        Comprobante comprobante = new Comprobante();
        comprobante.setVersion("");
        comprobante.setSerie("1");
        //Se define el folio con base al formato requerido por le SAT.
        comprobante.setFolio(FormatUtils.TimestampSatFormat.format(new Date()));
        comprobante.setNoCertificado(serie);
        comprobante.setCertificado(certificadoContent);
        comprobante.setTipoDeComprobante(MovementTypes.ingreso.getName());
        comprobante.setFormaPago(PaymentFormCatalog.cash.getName());
        comprobante.setMetodoPago(PaymentCatalog.SINGLE_PAYMENT.getName());
        comprobante.setLugarExpedicion("79030");
        comprobante.setCondicionesDePago("Contado");
        comprobante.setMoneda("MXN");
        comprobante.setTipoCambio(null);
        // The amounts are kept consistent. One concept of 1 × 100.00 gives a SubTotal of 100, the
        // IVA rate gives 100 × 0.160000 = 16.00, and the Total is 100 + 16 = 116. SubTotal and
        // Total are formatted with six decimals, while the concept and tax fields are literal
        // two-decimal strings.
        comprobante.setSubTotal(ConstantsHolder.SixDecimalFormat.format(NumericUtils.newBg(100)));
        comprobante.setDescuento(null);
        comprobante.setTotal(ConstantsHolder.SixDecimalFormat.format(NumericUtils.newBg(116)));
        comprobante.setConfirmacion(null);

        //Paso 2. Definir el informe de datos del emisor
        comprobante.setEmisor(new Emisor());
        comprobante.getEmisor().setRfc("EJEM800101AA1");
        comprobante.getEmisor().setNombre("Emisor de Ejemplo");
        comprobante.getEmisor().setRegimenFiscal(TaxRegimeCatalog.fiscalIncorporation.getName());

        //Paso 3. Definir el informe de datos del receptor
        comprobante.setReceptor(new ReceiverInfo());
        comprobante.getReceptor().setRfc("EJE030101AB2");
        comprobante.getReceptor().setNombre("Receptor Ejemplo SA de CV");
        comprobante.getReceptor().setUsoCfdi(ExpenseTypeCatalog.GENERAL_EXPENSES.getName());

        //Paso 4. Definir el informe de datos de los conceptos
        comprobante.setConceptos(new ArrayList<>());

        ConceptItem concepto = new ConceptItem();
        concepto.setClaveProdServ("01010101");
        concepto.setClaveUnidad("A9");
        concepto.setCantidad("1");
        concepto.setUnidad("");
        concepto.setNoIdentificacion(null);
        concepto.setDescripcion("Servicio de desarrollo");
        concepto.setValorUnitario("100.00");
        // Importe equals Cantidad × ValorUnitario, 1 × 100.00 = 100.00, and the same value is the
        // Base of the concept's transfer tax below.
        concepto.setImporte("100.00");
        concepto.setDescuento(null);
        // The cast picks the setComplement overload that takes a ConceptComplement for the null
        // argument.
        concepto.setComplement((ConceptComplement) null);

        //Se crea el impuesto trasladado a nivel de concepto
        ConceptTransferTax conceptoImpueto = new ConceptTransferTax();
        conceptoImpueto.setBase("100.00");
        conceptoImpueto.setTaxType(TaxTypeCatalog.iva.getName());
        conceptoImpueto.setFactorType(TaxFactor.RATE.getName());
        conceptoImpueto.setRateOrFee("0.160000");
        conceptoImpueto.setAmount("16.00");
        concepto.setTaxes(new TaxesCfdi());
        concepto.getTaxes().setTraslados(new ArrayList<>());
        concepto.getTaxes().getTraslados().add(conceptoImpueto);

        //Se crea el impuesto trasladado a nivel de comprobante
        TransferTax impuesto = new TransferTax();
        impuesto.setTaxType(TaxTypeCatalog.iva.getName());
        impuesto.setFactorType(TaxFactor.RATE.getName());
        impuesto.setRateOrFee("0.160000");
        impuesto.setAmount("16.00");

        //Paso 5. Agregar el concepto al comprobante
        comprobante.getConceptos().add(concepto);

        //Paso 6. Definir el informe de datos de los impuestos trasladados
        comprobante.setImpuestos(new Impuestos());
        comprobante.getImpuestos().setTraslados(new ArrayList<>());
        comprobante.getImpuestos().getTraslados().add(impuesto);
        // TotalImpuestosTrasladados is the sum of the document-level transfers, here the single
        // 16.00 IVA amount.
        comprobante.getImpuestos().setTotalImpuestosTrasladados("16.00");


        SatStampClient client = new SatStampClient(rfc);
        client.login(fielCer, fielKey, fielPassword);
        client.loadForm();

        // The cast to RSAPrivateKey throws ClassCastException if the decrypted CSD key uses
        // another algorithm. The returned File is read only after logout, without the client.
        File file = client.sealAndDownload(1, "Factura", comprobante, (RSAPrivateKey) key, false);

        client.logout();

        // The printed UUID comes from the stamp node in the complement of the downloaded file, not
        // from anything set on comprobante.
        NodeAccessors result = CfdiXml.readCfdi(file);
        System.out.println("CFDI timbrado con UUID: " + result.getComplemento().getTimbreFiscalDigital().getUuid());
    }
}
