/*
 * Opens authenticated sessions of several client kinds to the SAT portal, using credentials stored
 * in a CatalogoDao. It logs in either with a password and a captcha loop shown on the Swing event
 * thread, or with a FIEL certificate and private key. It also converts parsed CFDI and retention
 * document nodes into DTOs, choosing the converter by the node's version string. It then copies
 * portal status, cancellation date and cancellation details into the DTO, storing those details
 * under the "cancelacion" key of the DTO's extra JSON.
 */
package com.belnovio.cofac.util2;

import com.belnovio.cofac.cfdi.Cfd22Converter;
import com.belnovio.cofac.cfdi.Cfdi32Converter;
import com.belnovio.cofac.cfdi.Cfdi33Converter;
import com.belnovio.cofac.cfdi.CfdiMapper;
import com.belnovio.cofac.cfdi.RetencionPagoConverter;
import com.belnovio.cofac.cfdi.RetencionPagoMapper;
import com.belnovio.cofac.dto.empresa.support.FacturacionEgresoDto;
import com.belnovio.cofac.dto.empresa.support.FacturacionIngresoDto;
import com.belnovio.cofac.dto.empresa.support.FacturacionRetencionPagoEmitidoDto;
import com.belnovio.cofac.dto.empresa.support.FacturacionRetencionPagoRecibidoDto;
import com.belnovio.cofac.dto.empresa.support.extra.CancelacionExtra;
import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.cofac.dialogs.CaptchaDialog;
import com.belnovio.cofac.util.exception.CofacException;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.certs.CertificateUtils;
import com.belnovio.aux.base.InvoiceNode;
import com.belnovio.aux.base.NodeAccessors;
import com.belnovio.cfdi.nodos.ComprobanteCfd22;
import com.belnovio.cfdi.complemento.ComprobanteCFDI32;
import com.belnovio.aux.auX.AUx.impuestos.Comprobante;
import com.belnovio.aux.auX.AuX.records.CfdiPortalClient;
import com.belnovio.aux.auX.AuX.records.CfdiStamper;
import com.belnovio.aux.auX.AuX.records.InvoiceSummary;
import com.belnovio.aux.auX.AuX.records.SatCancelacion;
import com.belnovio.aux.auX.AuX.records.SatClient;
import com.belnovio.aux.auX.AuX.records.SatSession;
import com.belnovio.aux.auX.AuX.records.SatStampClient;
import com.belnovio.aux.auX.AuX.records.ScrapedInvoice;
import com.belnovio.aux.auX.aUX.retenciones.RetencionesXml;
import com.belnovio.aux.retenciones.v20.Retenciones;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.awt.Window;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Month;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.springframework.util.Assert;

public class SatInvoiceSupport {

    /**
     * Each public opener casts the session from openConnection to the type its caller needs. The
     * cast succeeds only if the class that openConnection builds for that OperationType has that
     * type.
     */
    public static SatStampClient openStampingConnection(CatalogoDao catalogo, Window window, String fielPath) {
        return (SatStampClient) openConnection(catalogo, window, fielPath, OperationType.TIMBRAR);
    }

    public static SatCancelacion openCancelConnection(CatalogoDao catalogo, Window window, String fielPath) {
        return (SatCancelacion) openConnection(catalogo, window, fielPath, OperationType.CANCELAR);
    }

    /**
     * SOLICITUDES_CANCELACION builds the same SatCancelacion client as CANCELAR; only the
     * OperationType passed down differs.
     */
    public static SatCancelacion openCancellationRequestConnection(CatalogoDao catalogo, Window window, String fielPath) {
        return (SatCancelacion) openConnection(catalogo, window, fielPath, OperationType.SOLICITUDES_CANCELACION);
    }

    public static CfdiPortalClient openDownloadConnection(CatalogoDao catalogo, Window window, String fielPath) {
        return (CfdiPortalClient) openConnection(catalogo, window, fielPath, OperationType.DESCARGA);
    }    
    
    public static SatClient openRetentionDownloadConnection(CatalogoDao catalogo, Window window, String fielPath) {
        return (SatClient) openConnection(catalogo, window, fielPath, OperationType.DESCARGA_RET);
    }    

    /**
     * Reads and checks the configured credentials before any client is constructed, then builds
     * the client for the operation type and logs it in. A missing password, a missing or expired
     * FIEL certificate, or an unknown authentication method throws before any client is
     * constructed.
     */
    private static SatSession openConnection(CatalogoDao catalogo, Window window, String fielPath, OperationType type) {
        final var authentication = catalogo.nombrePorClave("__045__");
        String pass = null;
        byte[] certificado = null;
        byte[] llave = null;
        String contrasenaLlave = null;

        // The authentication method is matched by exact text, so a value with different wording or
        // case falls through to the unsupported-method exception.
        if ("Con Contraseña".equals(authentication)) {
            pass = StringUtils.trimToNull(catalogo.nombrePorClave("__040__"));
            // Spring's Assert.notNull throws IllegalArgumentException with this message when the
            // trimmed password is null, which includes blank values.
            Assert.notNull(pass, "No tiene configurada la contraseña de acceso");
        } else if ("Con Fiel".equals(authentication)) {
            final var b64Certificado = StringUtils.trimToNull(catalogo.nombrePorClave("__041__"));
            if (b64Certificado == null) {
                throw new RuntimeException("No ha asignado la FIEL");
            }
            // The certificate is stored Base64-encoded; it is decoded, parsed and checked with
            // CertificateUtils.isValid so that an expired FIEL is rejected before any login
            // attempt.
            certificado = Base64.getDecoder().decode(b64Certificado);
            final var fiel = CertificateUtils.readCertificate(certificado);
            if (!CertificateUtils.isValid(fiel)) {
                throw new RuntimeException("Su FIEL ha expirado");
            }
            final var b64Llave = StringUtils.trimToNull(catalogo.nombrePorClave("__043__"));
            llave = Base64.getDecoder().decode(b64Llave);
            // The key password is trimmed to null, so a blank stored value reaches loginWithFiel
            // as null.
            contrasenaLlave = StringUtils.trimToNull(catalogo.nombrePorClave("__044__"));
        } else {
            throw new RuntimeException("No se ha especificado el método de autentificación de conexión a la página del SAT");
        }
        final var pass_final = pass;
        final var fiel_final = certificado;
        final var llave_final = llave;
        final var contrasenaLlave_final = contrasenaLlave;
        SatSession cliente = null;
        switch (type) {
            case TIMBRAR:
                cliente = new CfdiStamper(fielPath);
                break;
            case CANCELAR:
                cliente = new SatCancelacion(fielPath, true);
                break;
            case SOLICITUDES_CANCELACION:
                cliente = new SatCancelacion(fielPath, true);
                break;
            case DESCARGA:
                cliente = new CfdiPortalClient(fielPath, true);
                break;
            case DESCARGA_RET:
                cliente = new SatClient(fielPath, true);
                break;
            default:
                break;
        }
        // In password mode, the first fetchCaptcha result starts the loop. If it returns null, the
        // loop body never runs, proceder stays false, and the method throws the
        // cancelled-connection exception.
        if ("Con Contraseña".equals(authentication)) {
            var captcha = cliente.fetchCaptcha();
            final var dialogo = new CaptchaDialog(window);
            boolean proceder = false;
            // The portal answers with a new captcha image until the login succeeds
            while (captcha != null) {
                Map<String, Object> params = new HashMap<>();
                // The dialog runs on the Swing event thread. ResultPutTask must store the user's
                // Boolean choice under "result" before runOnEventThread returns, because unboxing
                // a missing value throws.
                SwingInvoker.runOnEventThread(new ResultPutTask(params, dialogo, captcha));
                final var respuesta = (boolean) params.get("result");
                if (respuesta) {
                    captcha = cliente.login(pass_final, dialogo.getCaptchaText());
                } else {
                    captcha = null;
                }
                // proceder holds the last answer given. The loop ends with true only after a
                // confirmed attempt returns no new captcha, and it ends with false as soon as the
                // user cancels.
                proceder = respuesta;
            }
            if (!proceder) {
                throw new CofacException("Conexión cancelada");
            }
        } else {
            // FIEL mode needs no user interaction; the decoded certificate, the decoded key and
            // the key password go straight to loginWithFiel.
            cliente.loginWithFiel(fiel_final, llave_final, contrasenaLlave_final);
        }
        return cliente;
    }
    
    /**
     * The version string selects both the cast and the converter: 4.0 and 3.3 use two different
     * Comprobante classes, and 3.2 uses ComprobanteCFDI32. The conversion is wrapped in a Supplier
     * so that applyIncomeCancellation runs it first and then applies the portal data.
     */
    public static FacturacionIngresoDto toIncomeDto(NodeAccessors con, ScrapedInvoice cfdi, ObjectMapper om) {
        if ("4.0".equals(con.getVersion())) {
            return applyIncomeCancellation(() -> CfdiMapper.toIngresoDto((Comprobante) con), cfdi, om);
        } else if ("3.3".equals(con.getVersion())) {
            return applyIncomeCancellation(() -> Cfdi33Converter.toIngresoDto((com.belnovio.aux.auX.AUx.taxes.Comprobante) con), cfdi, om);
        } else if ("3.2".equals(con.getVersion())) {
            return applyIncomeCancellation(() -> Cfdi32Converter.toIngresoDto((ComprobanteCFDI32) con), cfdi, om);
        } else {
            throw new RuntimeException("La version '" + con.getVersion()
                    + "' del comprobante no es soportada");
        }
    }
    
    /**
     * A null cfdi returns the converted DTO unchanged. Otherwise the status is always overwritten,
     * and the date and cancellation details are set only when their source strings are not blank.
     * put replaces any earlier "cancelacion" entry in the parsed extra JSON and leaves its other
     * keys as they are.
     */
    private static FacturacionIngresoDto applyIncomeCancellation(Supplier<FacturacionIngresoDto> toDtoFn, ScrapedInvoice cfdi, ObjectMapper om) {
        final var dto = toDtoFn.get();
        if (cfdi != null) {
            dto.setStatus(cfdi.getDisplayStatus());
            if (StringUtils.trimToNull(cfdi.getCancellationTimestamp()) != null) {
                dto.setFechaCancelacion(FormatUtils.parse(FormatUtils.TimestampSatFormat, cfdi.getCancellationTimestamp()));
            }
            if (StringUtils.trimToNull(cfdi.getSubstitutionFolio()) != null) {
                final var cancelacion = new CancelacionExtra();
                cancelacion.setMotivo(cfdi.getSubstitutionFolio());
                cancelacion.setUuidSustitucion(cfdi.getCancelAck());
                final JSONObject cancelacionExtra = VentaJsonUtils.toJsonObject(om, cancelacion);
                final JSONObject container = VentaJsonUtils.parseJsonOrEmpty(dto.getExtra());
                container.put("cancelacion", cancelacionExtra);
                dto.setExtra(container.toString());
            }
        }
        return dto;
    }
    
    /**
     * Same dispatch as toIncomeDto, with one added branch: version 2.2 nodes are converted through
     * Cfd22Converter.
     */
    public static FacturacionEgresoDto toExpenseDto(NodeAccessors con, ScrapedInvoice cfdi, ObjectMapper om) {
        if ("4.0".equals(con.getVersion())) {
            return applyExpenseCancellation(() -> CfdiMapper.toEgresoDto((Comprobante) con), cfdi, om);
        } else if ("3.3".equals(con.getVersion())) {
            return applyExpenseCancellation(() -> Cfdi33Converter.toEgresoDto((com.belnovio.aux.auX.AUx.taxes.Comprobante) con), cfdi, om);
        } else if ("3.2".equals(con.getVersion())) {
            return applyExpenseCancellation(() -> Cfdi32Converter.toEgresoDto((ComprobanteCFDI32) con), cfdi, om);
        } else if ("2.2".equals(con.getVersion())) {
            return applyExpenseCancellation(() -> Cfd22Converter.toEgresoDto((ComprobanteCfd22) con), cfdi, om);
        } else {
            throw new RuntimeException("La version '" + con.getVersion()
                    + "' del comprobante no es soportada");
        }
    }
    
    /**
     * Mirrors applyIncomeCancellation for expense DTOs. motivo comes from getSubstitutionFolio and
     * uuidSustitucion from getCancelAck.
     */
    private static FacturacionEgresoDto applyExpenseCancellation(Supplier<FacturacionEgresoDto> toDtoFn, ScrapedInvoice cfdi, ObjectMapper om) {
        final var dto = toDtoFn.get();
        if (cfdi != null) {
            dto.setStatus(cfdi.getDisplayStatus());
            if (StringUtils.trimToNull(cfdi.getCancellationTimestamp()) != null) {
                dto.setFechaCancelacion(FormatUtils.parse(FormatUtils.TimestampSatFormat, cfdi.getCancellationTimestamp()));
            }
            if (StringUtils.trimToNull(cfdi.getSubstitutionFolio()) != null) {
                final var cancelacion = new CancelacionExtra();
                cancelacion.setMotivo(cfdi.getSubstitutionFolio());
                cancelacion.setUuidSustitucion(cfdi.getCancelAck());
                final JSONObject cancelacionExtra = VentaJsonUtils.toJsonObject(om, cancelacion);
                final JSONObject container = VentaJsonUtils.parseJsonOrEmpty(dto.getExtra());
                container.put("cancelacion", cancelacionExtra);
                dto.setExtra(container.toString());
            }
        }
        return dto;
    }
    
    /**
     * Uses LocalDate.now, so the answer follows the system clock and default time zone. It is true
     * only strictly after the reference day, and false on that day itself.
     */
    public static boolean isAfterMarch2023() {
        final var referencia = LocalDate.of(2023, Month.MARCH, 31);
        final var actual = LocalDate.now();
        return actual.isAfter(referencia);
    }

    /**
     * Version 2.0 nodes go through RetencionPagoMapper, which takes the ObjectMapper. Version 1.0
     * nodes go through RetencionPagoConverter, which does not use it.
     */
    public static FacturacionRetencionPagoEmitidoDto toEmittedRetentionDto(InvoiceNode con, ObjectMapper om) {
        if ("2.0".equals(con.getVersion())) {
            return RetencionPagoMapper.toEmitidoDto((Retenciones) con, om);
        } else if ("1.0".equals(con.getVersion())) {
            return RetencionPagoConverter.toEmitidoDto((RetencionesXml) con);
        } else {
            throw new RuntimeException("La version '" + con.getVersion()
                    + "' del comprobante no es soportada");
        }
    }

    /**
     * The same version dispatch as toEmittedRetentionDto, producing the received-side DTO.
     */
    public static FacturacionRetencionPagoRecibidoDto toReceivedRetentionDto(InvoiceNode con, ObjectMapper om) {
        if ("2.0".equals(con.getVersion())) {
            return RetencionPagoMapper.toRecibidoDto((Retenciones) con, om);
        } else if ("1.0".equals(con.getVersion())) {
            return RetencionPagoConverter.toRecibidoDto((RetencionesXml) con);
        } else {
            throw new RuntimeException("La version '" + con.getVersion()
                    + "' del comprobante no es soportada");
        }
    }

    /**
     * Unlike the CFDI variants, cfdi is used at once, so it must not be null. The cancel date must
     * parse with ISO_DATE_TIME, which needs both date and time. motivo comes from getReason and
     * uuidSustitucion from getSubstituteFolio.
     */
    public static void applyEmittedRetentionCancellation(FacturacionRetencionPagoEmitidoDto dto, InvoiceSummary cfdi, ObjectMapper om) {
        dto.setStatus(cfdi.getStatusLabel());
        if (StringUtils.trimToNull(cfdi.getCancelDate()) != null) {
            dto.setFechaCancelacion(LocalDateTime.parse(cfdi.getCancelDate(), DateTimeFormatter.ISO_DATE_TIME));
        }
        if (StringUtils.trimToNull(cfdi.getReason()) != null) {
            final var cancelacion = new CancelacionExtra();
            cancelacion.setMotivo(cfdi.getReason());
            cancelacion.setUuidSustitucion(cfdi.getSubstituteFolio());
            final JSONObject cancelacionExtra = VentaJsonUtils.toJsonObject(om, cancelacion);
            final JSONObject container = VentaJsonUtils.parseJsonOrEmpty(dto.getExtra());
            container.put("cancelacion", cancelacionExtra);
            dto.setExtra(container.toString());
        }
    }

    /**
     * The received-side twin of applyEmittedRetentionCancellation. It uses the same non-null
     * requirement on cfdi, the same ISO date-time parsing, and the same merge of the "cancelacion"
     * entry into the extra JSON.
     */
    public static void applyReceivedRetentionCancellation(FacturacionRetencionPagoRecibidoDto dto, InvoiceSummary cfdi, ObjectMapper om) {
        dto.setStatus(cfdi.getStatusLabel());
        if (StringUtils.trimToNull(cfdi.getCancelDate()) != null) {
            dto.setFechaCancelacion(LocalDateTime.parse(cfdi.getCancelDate(), DateTimeFormatter.ISO_DATE_TIME));
        }
        if (StringUtils.trimToNull(cfdi.getReason()) != null) {
            final var cancelacion = new CancelacionExtra();
            cancelacion.setMotivo(cfdi.getReason());
            cancelacion.setUuidSustitucion(cfdi.getSubstituteFolio());
            final JSONObject cancelacionExtra = VentaJsonUtils.toJsonObject(om, cancelacion);
            final JSONObject container = VentaJsonUtils.parseJsonOrEmpty(dto.getExtra());
            container.put("cancelacion", cancelacionExtra);
            dto.setExtra(container.toString());
        }
    }
}
