/*
 * The global phase applies the retentions template. For each company, it adds integer xml_id and
 * cancelacion_id columns to retencionpagoemitido and retencionpagorecibido, then links all four
 * columns to that schema's archivo(id) through named foreign keys. Every per-company step checks
 * first, so a repeat run on an upgraded schema adds nothing.
 */
package com.belnovio.cofac.upgrade;

import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.update.spi.CompanyUpdater;
import com.belnovio.common.util.NumericUtils;

import org.springframework.context.ApplicationContext;

public class RetencionPagoConstraintsUpgrade extends CompanyUpdater {


    public RetencionPagoConstraintsUpgrade(ApplicationContext ac) {
        super(NumericUtils.newBg(4.02d), ac);
    }

    @Override
    protected void applyGlobalUpdate() {
        this.applyRetentionsTemplate();
    }

    @Override
    protected void applyToSchema(EmpresaDto empresa, String schemaName) {
        this.addColumnIfMissing(schemaName, "retencionpagoemitido", "xml_id", "integer");
        this.addColumnIfMissing(schemaName, "retencionpagoemitido", "cancelacion_id", "integer");
        this.addColumnIfMissing(schemaName, "retencionpagorecibido", "xml_id", "integer");
        this.addColumnIfMissing(schemaName, "retencionpagorecibido", "cancelacion_id", "integer");
        
        // The columns are added above before any constraint, since a foreign key needs its column
        // to exist. Each constraint is created only when constraintExists reports that name as
        // absent on that table.
        if(!this.constraintExists(schemaName, "retencionpagoemitido", "retencionpagoemitido_xml_id_fk")){
            execute("alter table " + schemaName + ".retencionpagoemitido add constraint retencionpagoemitido_xml_id_fk foreign key (xml_id) references " + schemaName + ".archivo (id)");
        }
        
        if(!this.constraintExists(schemaName, "retencionpagoemitido", "retencionpagoemitido_cancelacion_id_fk")){
            execute("alter table " + schemaName + ".retencionpagoemitido add constraint retencionpagoemitido_cancelacion_id_fk foreign key (cancelacion_id) references " + schemaName + ".archivo (id)");
        }

        if(!this.constraintExists(schemaName, "retencionpagorecibido", "retencionpagorecibido_xml_id_fk")){
            execute("alter table " + schemaName + ".retencionpagorecibido add constraint retencionpagorecibido_xml_id_fk foreign key (xml_id) references " + schemaName + ".archivo (id)");
        }

        if(!this.constraintExists(schemaName, "retencionpagorecibido", "retencionpagorecibido_cancelacion_id_fk")){
            execute("alter table " + schemaName + ".retencionpagorecibido add constraint retencionpagorecibido_cancelacion_id_fk foreign key (cancelacion_id) references " + schemaName + ".archivo (id)");
        }
    }
}
