/*
 * Converts SAT data into the application's billing DTOs and opens SAT connections or portal
 * sessions, asking the user to solve captchas when needed. Connection and session setup read the
 * authentication mode and credentials from a DataService or a CrudFacade, then loop through
 * captcha rounds on the Swing thread until none is pending or the user declines, which ends in
 * CancelledException. The conversion methods dispatch on the record's version string to a
 * version-specific converter. The cancellation methods copy status, date and reason from a SAT
 * record onto an existing DTO, merging the reason into the DTO's JSON extra field.
 */
package com.belnovio.cofac.accounting2;

import com.belnovio.aux.cancel.CfdiRecord;
import com.belnovio.sat.cfdi.cancel.RetentionCancelRecord;
import com.belnovio.aux.cancel.SatConnection;
import com.belnovio.aux.cancel.SatFielCfdiConnection;
import com.belnovio.aux.cancel.SatFielConnection;
import com.belnovio.aux.cancel.SatPasswordCfdiConnection;
import com.belnovio.aux.cancel.SatPasswordConnection;
import com.belnovio.sat.cfdi.comprobante.v32.CfdiIngreso32;
import com.belnovio.sat.cfdi.comprobante.v33.CfdiIngreso33;
import com.belnovio.sat.cfdi.comprobante.v40.CfdiIngreso40;
import com.belnovio.sat.cfdi.legacy.CfdiEgreso22;
import com.belnovio.sat.cfdi.model.LicenseManager;
import com.belnovio.sat.cfdi.model.RetentionRecord;
import com.belnovio.sat.cfdi.retention.v10.RetentionRecord10;
import com.belnovio.sat.cfdi.retention.v20.RetentionRecord20;
import com.belnovio.cofac.cfdi.CfdiMapper;
import com.belnovio.cofac.cfdi.CfdiConverter32;
import com.belnovio.cofac.cfdi.CfdiLegacyConverter;
import com.belnovio.cofac.cfdi.CfdiRetentionConverter;
import com.belnovio.cofac.cfdi.CfdiRetentionLegacyConverter;
import com.belnovio.cofac.cfdi.PeriodoNominaService;
import com.belnovio.cofac.dialogs2.CaptchaDialog;
import com.belnovio.cofac.dto.empresa.support.FacturacionEgresoDto;
import com.belnovio.cofac.dto.empresa.support.FacturacionIngresoDto;
import com.belnovio.cofac.dto.empresa.support.FacturacionRetencionPagoEmitidoDto;
import com.belnovio.cofac.dto.empresa.support.FacturacionRetencionPagoRecibidoDto;
import com.belnovio.cofac.dto.empresa.support.extra.CancelacionExtra;
import com.belnovio.cofac.dto.global.support.PortalSatDtoSupport;
import com.belnovio.cofac.report.CrudFacade;
import com.belnovio.cofac.report.DataService;
import com.belnovio.cofac.util.exceptions.CancelledException;
import com.belnovio.cofac.util.CofacUtils;
import com.belnovio.common.util.FormatUtils;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Month;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.util.Assert;

public class CfdiSatHelper {

    /**
     * Passes false as the FIEL flag of buildPortalSatSupport; resolveSessionIdForCfdi below
     * differs only in passing true.
     */
    public static String resolveSessionId(CrudFacade crud, Window dialog, String cfdi) {
        return resolveSessionIdInternal(crud, dialog, cfdi, false);
    }

    public static String resolveSessionIdForCfdi(CrudFacade crud, Window dialog, String cfdi) {
        return resolveSessionIdInternal(crud, dialog, cfdi, true);
    }

    /**
     * The portal support object carries both the session id and any pending captcha image; the
     * loop updates that captcha in place, so the id returned at the end is the one from the first
     * call.
     */
    private static String resolveSessionIdInternal(CrudFacade crud, Window dialog, String cfdi, boolean fiel) {
        // The first flag is true only for the exact text "CFDI 4.0"; any other value, including
        // null, gives false.
        PortalSatDtoSupport session = crud.buildPortalSatSupport("CFDI 4.0".equals(cfdi), fiel);
        // When the first response needs no captcha, no dialog is built and the id is returned at
        // once.
        if (session.getCaptcha() != null) {
            CaptchaDialog captchaDialog = new CaptchaDialog(dialog);
            boolean accepted = false;
            try {
                // Keep asking for the captcha until none is required or the user cancels
                while (session.getCaptcha() != null) {
                    // Each round writes the current image bytes to a fresh temporary file so the
                    // dialog can load it from disk; deleteOnExit removes it when the JVM ends.
                    File imageFile = File.createTempFile("captcha", ".jpg");
                    imageFile.deleteOnExit();
                    FileUtils.writeByteArrayToFile(imageFile, session.getCaptcha());

                    Map<String, Object> attributes = new HashMap<>();
                    // The task must store a Boolean under "result" before invoke returns, because
                    // the next line reads it and unboxes it at once.
                    SwingInvoker.invoke(new CaptchaCallback2(attributes, captchaDialog, imageFile));

                    accepted = (Boolean) attributes.get("result");

                    if (accepted) {
                        // The user's answer is sent with the session id, and the bytes that come
                        // back become the next captcha; null ends the loop, while more bytes start
                        // another round.
                        session.setCaptcha(crud.downloadPortalSatFile(session.getId(), captchaDialog.getAnswer()));
                    } else {
                        // Clearing the captcha is what ends the loop when the user declines,
                        // leaving accepted false for the check below.
                        session.setCaptcha(null);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Only the last round decides: an earlier accepted round followed by a declined one
            // still ends here.
            if (!accepted) {
                throw new CancelledException("Conexión cancelada");
            }
        }

        return session.getId();
    }

    /**
     * The cast holds because portal mode without FIEL always builds a SatPasswordConnection;
     * createFielConnection and createPasswordConnection rely on the same match between their flags
     * and their return types.
     */
    public static SatPasswordConnection createConnection(DataService dataService, Window dialog, String cfdi, boolean log) {
        return (SatPasswordConnection) buildConnection(dataService, dialog, cfdi, true, false, log);
    }

    public static SatFielConnection createFielConnection(DataService dataService, Window dialog, String cfdi, boolean log) {
        return (SatFielConnection) buildConnection(dataService, dialog, cfdi, true, true, log);
    }

    public static SatPasswordCfdiConnection createPasswordConnection(DataService dataService, Window dialog, String cfdi, boolean log) {
        return (SatPasswordCfdiConnection) buildConnection(dataService, dialog, cfdi, false, false, log);
    }

    /**
     * The two flags choose the connection class: portal without FIEL gives SatPasswordConnection,
     * portal with FIEL gives SatFielConnection, and a non-portal connection depends on portalFiel. The
     * public wrappers cast the result, so the flags they pass must match their return types.
     */
    private static SatConnection buildConnection(DataService dataService, Window dialog, String cfdi, boolean satPortal, boolean portalFiel, boolean log) {
        // This setting selects which other settings are required: password mode needs only
        // __040__, FIEL mode needs __041__, __043__ and __044__, and any other value fails.
        String authMode = dataService.getValue("__045__");
        String password = null;
        String certificateData = null;
        String keyData = null;
        String keyPassword = null;

        if ("Con Contraseña".equals(authMode)) {
            // trimToNull makes a blank setting count as missing, so the assertion below rejects
            // whitespace-only values as well as absent ones.
            password = StringUtils.trimToNull(dataService.getValue("__040__"));
            Assert.notNull(password, "No tiene configurada la contraseña de acceso");
        } else if ("Con Fiel".equals(authMode)) {
            certificateData = StringUtils.trimToNull(dataService.getValue("__041__"));
            keyData = StringUtils.trimToNull(dataService.getValue("__043__"));
            keyPassword = StringUtils.trimToNull(dataService.getValue("__044__"));

            Assert.notNull(certificateData, "No ha asignado el archivo cer de la FIEL");
            Assert.notNull(keyData, "No ha asignado el archivo key de la FIEL");
            Assert.notNull(keyPassword, "No ha asignado la contraseña del archivo key de la FIEL");
        } else {
            throw new RuntimeException("No se ha especificado el método de autentificación de conexión a la página del SAT");
        }

        String plainPassword = password;
        // The base64 settings are written to temporary files only in FIEL mode; in password mode
        // both files stay null and are never used.
        File certificate = certificateData != null ? CofacUtils.base64ToTempFile(certificateData, "cer") : null;
        File key = keyData != null ? CofacUtils.base64ToTempFile(keyData, "key") : null;
        String plainKeyPassword = keyPassword;
        Object support = null;

        SatConnection connection;

        // The connection class depends only on the two flags, not on the authentication mode, so a
        // FIEL-class connection can still go through the password and captcha path below.
        if ((satPortal) && (!portalFiel)) {
            connection = new SatPasswordConnection(cfdi, log);
        } else if ((satPortal) && (portalFiel)) {
            connection = new SatFielConnection(cfdi, log);
        } else if (portalFiel) {
            connection = new SatFielCfdiConnection(cfdi);
        } else {
            connection = new SatPasswordCfdiConnection(cfdi);
        }

        // Password mode answers captchas instead of calling login, while FIEL mode logs in
        // directly with the certificate, key and key password.
        if ("Con Contraseña".equals(authMode)) {
            byte[] captchaImage = connection.getCaptcha();
            CaptchaDialog captchaDialog = new CaptchaDialog(dialog);
            boolean accepted = false;
            try {
                // Keep asking for the captcha until none is required or the user cancels
                while (captchaImage != null) {
                    File imageFile = File.createTempFile("captcha", ".jpg");
                    imageFile.deleteOnExit();
                    FileUtils.writeByteArrayToFile(imageFile, captchaImage);

                    Map<String, Object> attributes = new HashMap<>();
                    // FileResultTask must put a Boolean under "result" before invoke returns, for
                    // the same reason as in the portal session loop above.
                    SwingInvoker.invoke(new FileResultTask(attributes, captchaDialog, imageFile));

                    accepted = (Boolean) attributes.get("result");

                    if (accepted) {
                        // loadCaptcha sends the password with the user's answer; a null result
                        // means no further captcha is needed and ends the loop, while more bytes
                        // start another round.
                        captchaImage = connection.loadCaptcha(plainPassword, captchaDialog.getAnswer());
                    } else {
                        captchaImage = null;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            // On cancellation the connection is not returned, so the caller never receives a
            // half-authenticated object.
            if (!accepted) {
                throw new CancelledException("Conexión cancelada");
            }
        } else {
            connection.login(certificate, key, plainKeyPassword);
        }

        return connection;
    }

    /**
     * Dispatches on the exact version string and casts to the matching class, e.g. "3.3" goes to
     * PeriodoNominaService.toIncomeDto as a CfdiIngreso33; a record whose class differs from its
     * reported version fails with ClassCastException.
     */
    public static FacturacionIngresoDto toIncomeDto(LicenseManager data) {
        if ("4.0".equals(data.getVersion())) {
            return CfdiMapper.toIncomeDto((CfdiIngreso40) data);
        } else if ("3.3".equals(data.getVersion())) {
            return PeriodoNominaService.toIncomeDto((CfdiIngreso33) data);
        } else if ("3.2".equals(data.getVersion())) {
            return CfdiConverter32.toIncomeDto((CfdiIngreso32) data);
        } else {
            // Version "2.2" also ends here, because only toExpenseDto below has a converter for
            // it.
            throw new RuntimeException("La version '" + data.getVersion() + "' del comprobante no es soportada");
        }
    }

    /**
     * Same dispatch as toIncomeDto, with one extra branch so that version "2.2" records go to the
     * legacy converter as CfdiEgreso22.
     */
    public static FacturacionEgresoDto toExpenseDto(LicenseManager data) {
        if ("4.0".equals(data.getVersion())) {
            return CfdiMapper.toEgresoDto((CfdiIngreso40) data);
        } else if ("3.3".equals(data.getVersion())) {
            return PeriodoNominaService.toExpenseDto((CfdiIngreso33) data);
        } else if ("3.2".equals(data.getVersion())) {
            return CfdiConverter32.toExpenseDto((CfdiIngreso32) data);
        } else if ("2.2".equals(data.getVersion())) {
            return CfdiLegacyConverter.toExpenseDto((CfdiEgreso22) data);
        } else {
            throw new RuntimeException("La version '" + data.getVersion() + "' del comprobante no es soportada");
        }
    }

    /**
     * The status is always overwritten. The date and the extra data change only when the record
     * has non-blank values, so a blank timestamp leaves any earlier cancellation date in place.
     */
    public static void applyCancellationToIncome(FacturacionIngresoDto comprobante, CfdiRecord data, ObjectMapper objectMapper) {
        comprobante.setStatus(data.getStatus());

        if (StringUtils.trimToNull(data.getCancelTimestamp()) != null) {
            // The timestamp is parsed with FormatUtils.TimestampSatFormat, unlike the retention
            // variants below, which use ISO_DATE_TIME.
            comprobante.setFechaCancelacion(FormatUtils.parse(FormatUtils.TimestampSatFormat, data.getCancelTimestamp()));
        }

        if (StringUtils.trimToNull(data.getCancelReason()) != null) {
            // The replacement UUID is stored only together with a non-blank reason, and it may
            // itself be null.
            CancelacionExtra cancelacionExtra = new CancelacionExtra();
            cancelacionExtra.setMotivo(data.getCancelReason());
            cancelacionExtra.setUuidSustitucion(data.getReplacementUuid());
            org.json.JSONObject extraCancelacion = ExtraJsonParser.toJson(objectMapper, cancelacionExtra);
            org.json.JSONObject extraComprobante = ExtraJsonParser.parseExtra(comprobante.getExtra());
            // The existing extra JSON is parsed and kept; only its "cancelacion" key is replaced,
            // so other keys survive and a second call overwrites the first.
            extraComprobante.put("cancelacion", extraCancelacion);
            comprobante.setExtra(extraComprobante.toString());
        }
    }

    /**
     * Same steps as applyCancellationToIncome, applied to an expense DTO.
     */
    public static void applyCancellationToExpense(FacturacionEgresoDto comprobante, CfdiRecord data, ObjectMapper objectMapper) {
        comprobante.setStatus(data.getStatus());

        if (StringUtils.trimToNull(data.getCancelTimestamp()) != null) {
            comprobante.setFechaCancelacion(FormatUtils.parse(FormatUtils.TimestampSatFormat, data.getCancelTimestamp()));
        }

        if (StringUtils.trimToNull(data.getCancelReason()) != null) {
            CancelacionExtra cancelacionExtra = new CancelacionExtra();
            cancelacionExtra.setMotivo(data.getCancelReason());
            cancelacionExtra.setUuidSustitucion(data.getReplacementUuid());
            org.json.JSONObject extraCancelacion = ExtraJsonParser.toJson(objectMapper, cancelacionExtra);
            org.json.JSONObject extraComprobante = ExtraJsonParser.parseExtra(comprobante.getExtra());
            extraComprobante.put("cancelacion", extraCancelacion);
            comprobante.setExtra(extraComprobante.toString());
        }
    }

    /**
     * The comparison is strict, so the method returns false on the fixed date itself and true from
     * the next day onward, judged by the system clock and default time zone.
     */
    public static boolean isAfterCutoffDate() {
        return LocalDate.now().isAfter(LocalDate.of(2023,Month.MARCH,31));
    }

    /**
     * Dispatches on "2.0" or "1.0"; only the 2.0 converter receives the ObjectMapper, and any
     * other version throws.
     */
    public static FacturacionRetencionPagoEmitidoDto toRetentionIssuedDto(RetentionRecord data, ObjectMapper objectMapper) {
        if ("2.0".equals(data.getVersion())) {
            return CfdiRetentionConverter.toRetentionIssuedDto((RetentionRecord20) data, objectMapper);
        } else if ("1.0".equals(data.getVersion())) {
            return CfdiRetentionLegacyConverter.toRetentionIssuedDto((RetentionRecord10) data);
        } else {
            throw new RuntimeException("La version '" + data.getVersion() + "' del comprobante no es soportada");
        }
    }

    /**
     * Mirrors toRetentionIssuedDto for received retention records.
     */
    public static FacturacionRetencionPagoRecibidoDto toRetentionReceivedDto(RetentionRecord data, ObjectMapper objectMapper) {
        if ("2.0".equals(data.getVersion())) {
            return CfdiRetentionConverter.toRetentionReceivedDto((RetentionRecord20) data, objectMapper);
        } else if ("1.0".equals(data.getVersion())) {
            return CfdiRetentionLegacyConverter.toRetentionReceivedDto((RetentionRecord10) data);
        } else {
            throw new RuntimeException("La version '" + data.getVersion() + "' del comprobante no es soportada");
        }
    }

    /**
     * Same merge rules as the income variant, but the timestamp must be in the form
     * DateTimeFormatter.ISO_DATE_TIME accepts; any other text makes LocalDateTime.parse throw.
     */
    public static void applyCancellationToRetentionIssued(
            FacturacionRetencionPagoEmitidoDto comprobante, RetentionCancelRecord data, ObjectMapper objectMapper) {
        comprobante.setStatus(data.getStatus());

        if (StringUtils.trimToNull(data.getCancelTimestamp()) != null) {
            comprobante.setFechaCancelacion(LocalDateTime.parse(data.getCancelTimestamp(), DateTimeFormatter.ISO_DATE_TIME));
        }

        if (StringUtils.trimToNull(data.getCancelReason()) != null) {
            CancelacionExtra cancelacionExtra = new CancelacionExtra();
            cancelacionExtra.setMotivo(data.getCancelReason());
            cancelacionExtra.setUuidSustitucion(data.getReplacementUuid());
            org.json.JSONObject extraCancelacion = ExtraJsonParser.toJson(objectMapper, cancelacionExtra);
            org.json.JSONObject extraComprobante = ExtraJsonParser.parseExtra(comprobante.getExtra());
            extraComprobante.put("cancelacion", extraCancelacion);
            comprobante.setExtra(extraComprobante.toString());
        }
    }

    /**
     * Mirrors applyCancellationToRetentionIssued for received retention DTOs.
     */
    public static void applyCancellationToRetentionReceived(
            FacturacionRetencionPagoRecibidoDto comprobante, RetentionCancelRecord data, ObjectMapper objectMapper) {
        comprobante.setStatus(data.getStatus());

        if (StringUtils.trimToNull(data.getCancelTimestamp()) != null) {
            comprobante.setFechaCancelacion(LocalDateTime.parse(data.getCancelTimestamp(), DateTimeFormatter.ISO_DATE_TIME));
        }

        if (StringUtils.trimToNull(data.getCancelReason()) != null) {
            CancelacionExtra cancelacionExtra = new CancelacionExtra();
            cancelacionExtra.setMotivo(data.getCancelReason());
            cancelacionExtra.setUuidSustitucion(data.getReplacementUuid());
            org.json.JSONObject extraCancelacion = ExtraJsonParser.toJson(objectMapper, cancelacionExtra);
            org.json.JSONObject extraComprobante = ExtraJsonParser.parseExtra(comprobante.getExtra());
            extraComprobante.put("cancelacion", extraCancelacion);
            comprobante.setExtra(extraComprobante.toString());
        }
    }
}
