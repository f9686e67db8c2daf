/*
 * Lets the user view and change several per-company switches and a default payroll deduction
 * percentage, and can generate a self-signed test certificate with an encrypted private key.
 * createComponent lays out the controls, a button built on an UuidKeyListener and a clickable link
 * label that gets a ClickListener. reloadData fills the controls from catalogue keys when a
 * company is selected and resets them otherwise, and saveSettings writes each control back under
 * the same key. createFakeSeal uses Bouncy Castle to build the key pair and certificate, stores
 * them through the record service and refuses to run a second time.
 */
package com.belnovio.cofac.Con.actions6;

import com.belnovio.cofac.Con.actions.SessionAwarePanel;
import com.belnovio.cofac.Con.config.forms.GroovyScriptDialog;
import com.belnovio.cofac.dto.common.ArchivoDto;
import com.belnovio.cofac.dto.empresa.CertificadoEmisorDto;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.swing.components.LinkLabel;
import com.belnovio.common.util.DateUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NumericUtils;
import com.jgoodies.forms.factories.DefaultComponentFactory;

import java.awt.Color;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Date;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.PKCS8Generator;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.openssl.jcajce.JcaPKCS8Generator;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8EncryptorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OutputEncryptor;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bouncycastle.util.io.pem.PemObject;

/**
 * Panel para visualizar y modificar varias configuraciones misceláneas de la empresa actualmente
 * seleccionada.
*/
public class MiscConfigPanel extends SessionAwarePanel {
    JCheckBox enableSalesAgentsBox;
    JCheckBox enableAutoBreakdownBox;
    JCheckBox allowTaxEditBox;
    JCheckBox allowLocalTaxEditBox;
    /**
     * It is read with montoPorClave and written with setConfiguracionDecimal, both under __431__.
     */
    BigDecimalTextField payrollDeductionField;
    JCheckBox useFakeStamperBox;
    JCheckBox attemptStampOnlyBox;
    JCheckBox showIdsBox;
    @Override
    public String getTitle() {
        return StringUtils.EMPTY;
    }
    @Override
    public String getDescription() {
        return StringUtils.EMPTY;
    }
    @Override
    protected JComponent createComponent() {
        this.enableSalesAgentsBox = GuiUtils.createCheckBox("Habilitar el uso de agentes de venta en CFDIs emitidos");
        this.enableAutoBreakdownBox = GuiUtils.createCheckBox("Activar el desglose automático del precio antes de impuestos al crear partidas para los CFDI");
        this.allowTaxEditBox = GuiUtils.createCheckBox("Poder modificar el IVA, IEPS e ISR en cada partida");
        this.allowLocalTaxEditBox = GuiUtils.createCheckBox("Poder modificar los impuestos locales durante la creación de un CFDI");
        this.payrollDeductionField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormat);
        this.useFakeStamperBox = GuiUtils.createCheckBox("Utilizar Timbrador FALSO (para fines educativos solamente)");
        this.attemptStampOnlyBox = GuiUtils.createCheckBox("Realizar solo intento de timbrado con el SAT (no la active, es solo para propósitos de depuración)");
        this.showIdsBox = GuiUtils.createCheckBox("Mostrar ID's (no lo active, es solo para propósitos de depuración)");
        LinkLabel label = new LinkLabel(Color.blue, Color.blue, Color.red);
        label.setBold(true);
        label.setUnderline(true);
        label.setText("Clic para crear un CSD Falso para utilizar en conjunto con el Timbrador Falso (para uso Educativo solamente)");
        label.setToolTipText("Clic para ir a la página de certificados de prueba del SAT");

        // The columns are a fixed 60 pixel column holding the deduction field, a fixed 30 pixel
        // column, a free column, a 20 pixel gap, a column for the button and a growing last
        // column. The checkboxes span the first three columns.
        JPanel panel = new JPanel(new MigLayout("insets 10", "[60!]5[30!]5[]20[][grow]"));
        panel.add(DefaultComponentFactory.getInstance().createSeparator("Configuraciones Misceláneas"), "span, growx, wrap 10");
        panel.add(this.enableSalesAgentsBox, "span 3, wrap");
        panel.add(this.enableAutoBreakdownBox, "span 3");
        // The button spans two rows, so it sits beside both the auto-breakdown box and the
        // tax-edit box.
        panel.add(GuiUtils.reporteForm(GuiUtils.createButton(new UuidKeyListener(this))), "span 1 2, gapleft 20, wrap");
        panel.add(this.allowTaxEditBox, "span 3, wrap");
        panel.add(this.allowLocalTaxEditBox, "span 3, wrap");
        panel.add(this.payrollDeductionField, "growx");
        // The caption takes the remaining two of the first three columns, next to the deduction
        // field.
        panel.add(GuiUtils.createSimpleLabel("Porcentaje de deducción predeterminado para el pago de conceptos excentos de nómina"), "span 2, wrap");
        panel.add(new JSeparator(SwingConstants.HORIZONTAL), "span 3, growx, wrap");
        panel.add(this.useFakeStamperBox, "span 3, wrap");
        panel.add(label, "span, gapleft 30, wrap");
        panel.add(this.attemptStampOnlyBox, "span 3, wrap");
        panel.add(this.showIdsBox, "span 3, wrap");

        //------------------------------------------- listeners
        label.addMouseListener(new ClickListener(this));

        //------------------------------------------- retorna panel
        return panel;
    }
    /**
     * Builds a key pair, encrypts the private key, issues a certificate signed with that same key
     * and saves both as files of a certificate record. Any cryptographic failure aborts the method
     * before anything is stored.
     */
    final void createFakeSeal() {
        //------------------------------------------- verifica que no exista el certificado de prueba
        final String serie = "99999999999999999999";
        if(this.getCatalogoDao().findCertificadoEmisor(serie)!=null) {
            throw new RuntimeException("El certificado de prueba ya fué generado");
        }
        //------------------------------------------- genera llave privada PKCS8 (sin formato de archivo PEM)
        byte[] privateKeyBytes = null;
        KeyPair kp = null;
        try {
            final KeyPairGenerator kgen = KeyPairGenerator.getInstance("RSA");
            // Generates 2048-bit RSA keys seeded from a fresh SecureRandom. The same pair signs
            // the certificate below, so the certificate is self-signed with the very key that gets
            // stored.
            kgen.initialize(2048,new SecureRandom());
            kp = kgen.generateKeyPair();
            //---------------------------------------- encripta llave privada
            final JceOpenSSLPKCS8EncryptorBuilder encryptorBuilder  = new JceOpenSSLPKCS8EncryptorBuilder(PKCS8Generator.PBE_SHA1_RC2_128);
            encryptorBuilder.setRandom(new SecureRandom());
            encryptorBuilder.setPasssword("sellofalso".toCharArray());
            OutputEncryptor encryptor = encryptorBuilder.build();
            PemObject pemObj = new JcaPKCS8Generator(kp.getPrivate(),encryptor).generate();
            // Round-trips through a PEM string. The PemObject is written as text and then parsed
            // back into a PKCS8EncryptedPrivateKeyInfo, whose getEncoded returns the DER bytes
            // without the PEM armour.
            final StringWriter out = new StringWriter();
            try(JcaPEMWriter pem = new JcaPEMWriter(out)) {
                pem.writeObject(pemObj);
            }
            final StringReader sr = new StringReader(out.toString());
            try(PEMParser parser = new PEMParser(sr)) {
                final PKCS8EncryptedPrivateKeyInfo keyInfo = (PKCS8EncryptedPrivateKeyInfo) parser.readObject();
                privateKeyBytes = keyInfo.getEncoded();
            }
        } catch(Exception izEx) {
            izEx.printStackTrace();
            throw new RuntimeException(izEx);
        }
        //------------------------------------------- obtiene empresa actual
        final EmpresaDto ee = this.getCompanyService().findEmpresa(this.getSession().getEmpresaId());
        //------------------------------------------- genera certificado X509
        final byte[] certBytes;
        final Date desde = new Date();
        final Calendar fechaHasta = DateUtils.getCalendar();
        // Validity runs from the current moment to the same calendar moment thirty years ahead.
        fechaHasta.add(Calendar.YEAR, 30);
        final Date hasta = fechaHasta.getTime();
        try {
            final X500Name issuer = new X500NameBuilder(BCStyle.INSTANCE).addRDN(BCStyle.CN, "CoFac").build();
            final X500Name subject = new X500NameBuilder(BCStyle.INSTANCE).addRDN(BCStyle.CN, ee.getAlias()).build();
            // The X.509 serial number is a separate fixed constant, not the series string above.
            final BigInteger sn = new BigInteger("3939393939393939393939393939393939393939", 16);
            final ContentSigner signer = new JcaContentSignerBuilder("SHA256WithRSA").build(kp.getPrivate());
                final JcaX509v3CertificateBuilder certBuilder = new JcaX509v3CertificateBuilder(issuer, sn, desde, hasta, subject, kp.getPublic());
            // A BasicConstraints of false marks the certificate as not a CA. It is added as a
            // critical extension under the identifier on the next line.
            final BasicConstraints constraints = new BasicConstraints(false);
            certBuilder.addExtension(new ASN1ObjectIdentifier("2.5.29.19"), true, constraints);
            // Converts the Bouncy Castle certificate holder into a JCA X509Certificate, whose
            // getEncoded returns the DER bytes stored as the .cer file.
            final X509Certificate certificado = new JcaX509CertificateConverter().getCertificate(certBuilder.build(signer));
            certBytes = certificado.getEncoded();
        } catch(Exception izEx) {
            izEx.printStackTrace();
            throw new RuntimeException(izEx);
        }
        //------------------------------------------- genera certificado emisor
        final ArchivoDto archivoLlave = new ArchivoDto();
        archivoLlave.setNombre(serie + ".key");
        archivoLlave.setContenido(privateKeyBytes);
        final ArchivoDto archivoCert = new ArchivoDto();
        archivoCert.setNombre(serie + ".cer");
        archivoCert.setContenido(certBytes);
        CertificadoEmisorDto dto = new CertificadoEmisorDto();
        dto.setSerie(serie);
        dto.setAsunto(ee.getAlias());
        dto.setEmisor("CoFac");
        dto.setDesde(desde);
        dto.setHasta(hasta);
        dto.setCertificadoSat(StringUtils.repeat('0',20));
        // This is the same password literal used for the key encryption above; the two literals
        // must be changed together.
        dto.setClave("sellofalso");
        getRecordService().saveCertificadoEmisor(dto,archivoCert,archivoLlave);
        JOptionPane.showMessageDialog(this.getWindow(), "El Sello Falso ha sido creado", "Mensaje", JOptionPane.INFORMATION_MESSAGE);
    }
    /**
     * Enables every control only while a company is selected. A flag is true when its catalogue
     * key exists, and the deduction is read as an amount. With no company selected, every box is
     * cleared and the deduction is set to zero.
     */
    @Override
    protected void reloadData() {
        this.enableSalesAgentsBox.setEnabled(this.getSession().isCompanySelected());
        this.enableAutoBreakdownBox.setEnabled(this.getSession().isCompanySelected());
        this.allowTaxEditBox.setEnabled(this.getSession().isCompanySelected());
        this.allowLocalTaxEditBox.setEnabled(this.getSession().isCompanySelected());
        this.payrollDeductionField.setEnabled(this.getSession().isCompanySelected());
        this.useFakeStamperBox.setEnabled(this.getSession().isCompanySelected());
        this.attemptStampOnlyBox.setEnabled(this.getSession().isCompanySelected());
        this.showIdsBox.setEnabled(this.getSession().isCompanySelected());
        if(this.getSession().isCompanySelected()) {
            final boolean ventas = getCatalogoDao().existePorClave("__804__");
            final boolean abdd = getCatalogoDao().existePorClave("__800__");
            final boolean atax = getCatalogoDao().existePorClave("__802__");
            final boolean altax = getCatalogoDao().existePorClave("__801__");
            final BigDecimal deduc = getCatalogoDao().montoPorClave("__431__");
            final boolean useFake = getCatalogoDao().existePorClave("__830__");
            final boolean atemp = getCatalogoDao().existePorClave("__831__");
            final boolean showIds = getCatalogoDao().existePorClave("__832__");
            this.enableSalesAgentsBox.setSelected(ventas);
            this.enableAutoBreakdownBox.setSelected(abdd);
            this.allowTaxEditBox.setSelected(atax);
            this.allowLocalTaxEditBox.setSelected(altax);
            this.payrollDeductionField.setValue(deduc);
            this.useFakeStamperBox.setSelected(useFake);
            this.attemptStampOnlyBox.setSelected(atemp);
            this.showIdsBox.setSelected(showIds);
        } else {
            this.enableSalesAgentsBox.setSelected(false);
            this.enableAutoBreakdownBox.setSelected(false);
            this.allowTaxEditBox.setSelected(false);
            this.allowLocalTaxEditBox.setSelected(false);
            this.payrollDeductionField.setValue(NumericUtils.ZERO);
            this.useFakeStamperBox.setSelected(false);
            this.attemptStampOnlyBox.setSelected(false);
            this.showIdsBox.setSelected(false);
        }
    }
    /**
     * Writes each control under the same key reloadData reads it from, eight writes in all. A
     * control whose key differed between the two methods would not round-trip. The confirmation
     * appears only after every write has returned.
     */
    final void saveSettings() {
        getRecordService().setConfiguracionBoolean("__804__", this.enableSalesAgentsBox.isSelected());
        getRecordService().setConfiguracionBoolean("__800__", this.enableAutoBreakdownBox.isSelected());
        getRecordService().setConfiguracionBoolean("__802__", this.allowTaxEditBox.isSelected());
        getRecordService().setConfiguracionBoolean("__801__", this.allowLocalTaxEditBox.isSelected());
        getRecordService().setConfiguracionDecimal("__431__", NumericUtils.safeBg(this.payrollDeductionField.getValue()));
        getRecordService().setConfiguracionBoolean("__830__", this.useFakeStamperBox.isSelected());
        getRecordService().setConfiguracionBoolean("__831__", this.attemptStampOnlyBox.isSelected());
        getRecordService().setConfiguracionBoolean("__832__", this.showIdsBox.isSelected());
        JOptionPane.showMessageDialog(this.getWindow(), "Los cambios han sido guardados", "Información", JOptionPane.INFORMATION_MESSAGE);
    }
    /**
     * Opens a GroovyScriptDialog owned by this panel's window and given the record service. No
     * other state of this panel is involved.
     */
    final void openDialog() {
        final GroovyScriptDialog dlg = new GroovyScriptDialog(this.getWindow(), this.getRecordService());
        dlg.showDialog();
    }
}
