package com.belnovio.cofac.config.settings;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

/**
 * Enabled only with edit permission and exactly one selected certificate. It is re-checked on
 * table selection changes and on owner notifications.
 */
final class DeleteCertificateAction extends DefaultAction implements Observer
{
   final CertificadosPanel owner;

   DeleteCertificateAction( CertificadosPanel owner )
   {
      super();
      this.owner = owner;
   }

   /**
    * Call once after construction. It registers with the owner and needs certificatesTable to
    * exist already.
    */
   public void init()
   {
      this.setEnabled( this.checkEnabled() );
      this.owner.registerObserver( this );
      this.putValue( Action.NAME, "Borrar" );
      this.putValue( Action.SHORT_DESCRIPTION, "Eliminar el Certificado" );
      this.putValue( Action.SMALL_ICON, ResourceUtils.getImage( "com/famfamfam/silk/award_star_delete.png" ) );

      this.owner.certificatesTable.getSelectionModel().addListSelectionListener( new CertificateSelectionListener( this ) );
   }

   protected void doAction( ActionEvent e ) {this.owner.deleteCertificate();}

   @Override
   protected boolean checkEnabled()
   {
      // Zero or several selected rows disable the action.
      return this.owner.getPermissions().canEdit() && this.owner.certificatesTable.getSelectedRowCount() == 1;
   }

   /**
    * This method is called whenever the observed object is changed. An application calls an <tt>Observable</tt> object's
    * <code>notifyObservers</code> method to have all the object's observers notified of the change.
    *
    * @param source the observable object.
    * @param arg    an argument passed to the <code>notifyObservers</code> method.
    */
   @Override
   public void update( Observable source , Object arg )
   {this.setEnabled( this.checkEnabled() );}
}
