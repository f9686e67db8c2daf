/*
 * Opens, completes, looks up and closes login sessions with the SAT portal through the shared
 * SatConnectionManager, each addressed by the id that openSession returns. connect checks for a
 * current CSD, a configured RFC and a supported authentication mode, then copies the CSD cer and
 * key to cached files and opens a session. In password mode the caller gets a captcha and must
 * then call submitCaptcha with the same id. In FIEL mode the login happens inside connect.
 * getConnection and disconnect take that id as their token.
 */
package com.belnovio.cofac.tax.sat;

import com.belnovio.aux.auX.AuX.records.StampContext;
import com.belnovio.certs.SatConnectionManager;
import com.belnovio.cofac.service.api.ingreso.sat.SatConnectionService;
import com.belnovio.cofac.ingreso.QueryDaoSupport;
import com.belnovio.cofac.dto.empresa.CertificadoEmisorDto;
import com.belnovio.cofac.dto.global.support.PortalSatDtoSupport;
import com.belnovio.cofac.spring.main.EmpresaDataContext;
import com.belnovio.cofac.spring.main.GlobalDataContext;
import com.belnovio.cofac.util2.ReportCache;

import java.io.File;
import java.util.Base64;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;

public class SatConnectionServiceImpl extends QueryDaoSupport implements SatConnectionService {

    @Autowired
    private GlobalDataContext globalContext;

    @Autowired
    private EmpresaDataContext empresaContext;

    @Override
    public PortalSatDtoSupport connect(boolean webService,
                                       boolean emitidos) {
        CertificadoEmisorDto csdVigente = empresaContext.certificadoEmisorDao()
                .findVigente();
        Assert.notNull(csdVigente, "No existen CSD Vigentes");

        // trimToNull turns blank settings into null, so a whitespace-only RFC fails the assertion
        // just like a missing one.
        final String rfcEmisor = StringUtils.trimToNull(
                empresaContext.configuracionDao().getString("__004__"));
        Assert.notNull(rfcEmisor, "No tiene configurado el RFC");

        // Only the two exact mode strings are accepted; any other value, null included, throws
        // before any file or session is created.
        final String tipoAuth = empresaContext.configuracionDao().getString("__045__");
        String cerBase64 = null, keyBase64 = null, passwordKey = null;
        if ("Con Contraseña".equals(tipoAuth)) {
            // The password is only checked for presence here; submitCaptcha reads it again when it
            // logs in.
            Assert.notNull(StringUtils.trimToNull(
                    empresaContext.configuracionDao().getString("__040__")),
                    "No tiene configurada la contraseña de acceso");
        } else if ("Con Fiel".equals(tipoAuth)) {
            cerBase64 = StringUtils.trimToNull(
                    empresaContext.configuracionDao().getString("__041__"));
            keyBase64 = StringUtils.trimToNull(
                    empresaContext.configuracionDao().getString("__043__"));
            passwordKey = StringUtils.trimToNull(
                    empresaContext.configuracionDao().getString("__044__"));
            Assert.notNull(cerBase64, "No ha asignado el archivo cer de la FIEL");
            Assert.notNull(keyBase64, "No ha asignado el archivo key de la FIEL");
            Assert.notNull(passwordKey, "No ha asignado la contraseña del archivo key de la FIEL");
        } else {
            throw new RuntimeException("No se ha especificado el método de autentificación de conexión a la página del SAT");
        }

        // These files come from the current CSD and are named by archive id plus extension. They
        // are separate from the FIEL cer and key, which are kept as base64 settings.
        File cerFile = ReportCache.cachedFileFromBytes(empresaContext.archivoDao(), getQueryContext().getEmpresaId(),
                csdVigente.getArchivoCerId(), csdVigente.getArchivoCerId() + ".cer");
        File keyFile = ReportCache.cachedFileFromBytes(empresaContext.archivoDao(), getQueryContext().getEmpresaId(),
                csdVigente.getArchivoKeyId(), csdVigente.getArchivoKeyId() + ".key");

        SatConnectionManager satManager = globalContext.satManager();
        // The RFC is passed in two argument positions; the CSD clave and the emitidos flag are
        // passed through unchanged.
        String id = satManager.openSession(
                rfcEmisor,
                cerFile,
                keyFile,
                csdVigente.getClave(),
                rfcEmisor,
                emitidos);
        PortalSatDtoSupport ret = new PortalSatDtoSupport(id);
        // Password mode stops at the captcha, and the caller finishes with submitCaptcha using the
        // returned id. FIEL mode logs in right away with the stored base64 cer and key, decoded.
        if ("Con Contraseña".equals(tipoAuth)) {
            ret.setCaptcha(satManager.getConnection(id).getSession().fetchCaptcha());
        } else {
            satManager.getConnection(id).getSession().loginWithFiel(Base64.getDecoder().decode(cerBase64),
                    Base64.getDecoder().decode(keyBase64), passwordKey);
        }
        return ret;
    }

    @Override
    public byte[] submitCaptcha(String id,
                                String captcha) {
        Assert.hasText(captcha, "El captcha o palabra de seguridad es requerida");
        String tipoAuth = empresaContext.configuracionDao().getString("__045__");
        String password = null;
        // Only password mode can finish a login; in any other mode Assert.isTrue(false) throws
        // IllegalArgumentException before the session is touched.
        if ("Con Contraseña".equals(tipoAuth)) {
            password = StringUtils.trimToNull(
                    empresaContext.configuracionDao().getString("__040__"));
        } else {
            Assert.isTrue(false, "La confirmación de conexión solo es posible conectando con contraseña");
        }
        SatConnectionManager satManager = globalContext.satManager();
        // The password is read from configuration at this point, so a change made after connect is
        // the one used.
        return satManager.getConnection(id).getSession().login(
                password,
                captcha);
    }

    @Override
    public StampContext getConnection(String token) {
        // hasText rejects null, empty and whitespace-only ids before the manager is asked.
        Assert.hasText(token, "El id de la conexión es inválido");
        SatConnectionManager satManager = globalContext.satManager();
        return satManager.getConnection(token);
    }

    @Override
    public void disconnect(String token) {
        Assert.hasText(token, "El id de la conexión es inválido");
        SatConnectionManager satManager = globalContext.satManager();
        satManager.closeSession(token);
    }
}
