/*
 * Modal form for choosing a sale comment for a product from a given list of strings, plus an
 * optional additional amount. The caller builds it with the known comments, calls loadComment to
 * preset both fields and show it, then reads getComment and getAmount. The strings are wrapped in
 * StringDtoSupport objects so the autocomplete table can list them in a single column.
 */
package com.belnovio.cofac.Con.Catalogos;

import com.belnovio.cofac.dto.common.support.StringDtoSupport;
import com.belnovio.cofac.dto.empresa.ventas.support.ComentarioSupport;
import com.belnovio.common.swing.components.BigDecimalTextField;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.GuiUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.DefaultPojoColumn;
import com.belnovio.swing.table.model.PojoColumn;

import java.awt.Window;
import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import com.belnovio.cofac.Con.base.FormDialog;
import com.belnovio.cofac.ui.AutoCompletePanel;

public class CommentDialog extends FormDialog {
  List<String> comments;
  AutoCompletePanel<StringDtoSupport> commentTable;
  BigDecimalTextField amountField;

  public CommentDialog(Window owner, List<String> comments) {
    super(owner);
    this.comments = comments;
    setTitle("Comentario");
    setFormDescription("Comentario aplicable al producto cuando se venden");
  }

  @Override
  protected JComponent createContent() {

    // Each string becomes a StringDtoSupport, the element type the AutoCompletePanel below is
    // declared for.
    List<StringDtoSupport> objectWrappers = comments.stream()
        .map(s -> new StringDtoSupport(s)).collect(Collectors.toList());

    this.commentTable = new AutoCompletePanel<>(StringDtoSupport.class, objectWrappers, new PojoColumn[]{
        new DefaultPojoColumn("valor", "Comentario").setSize("500"),
    }, new StringDtoFormatter(this), true);
    this.amountField = GuiUtils.createBigDecimal(10, 6, FormatUtils.MillionFormatSixDigits);

    JPanel mainPanel = new JPanel(new MigLayout("insets 10", "[]5[600!]", "[]2[]15[]"));

    mainPanel.add(GuiUtils.createBoldLabel("Comentario (*)"), "r");
    mainPanel.add(commentTable, "span, growx, wrap 5");
    mainPanel.add(GuiUtils.createSimpleLabel("Monto Adicional ($)"), "r");
    mainPanel.add(this.amountField, "w 120!, wrap 15");
    mainPanel.add(createAcceptCancelPanel(), "span, growx 0, al c");

    // Enter moves focus from the comment search field to the amount, then to the accept button.
    bindEnterNavigation(commentTable.getSearchField(), amountField);
    bindEnterNavigation(amountField, getAcceptButton());

    addCloseListener(commentTable.getSearchField());

    return mainPanel;
  }


  public boolean loadComment(ComentarioSupport data) {
    // commentTable and amountField are only assigned in createContent, so the layout is built
    // before select and setValue touch them.
    buildLayout(); // ensure layout is built
    if (data != null) {
      commentTable.select(new StringDtoSupport(data.getComentario()));
      amountField.setValue(data.getAdicional());
    } else {
      // With no data the selection is cleared and the amount starts at zero.
      commentTable.select((StringDtoSupport) null);
      amountField.setValue(NumericUtils.ZERO);
    }
    return showDialog();
  }

  public String getComment() {
    return commentTable.getText();
  }

  public BigDecimal getAmount() {
    BigDecimal result = amountField.getValue();
    // An empty or zero amount is reported as null, so callers see "no additional amount"; for
    // example 0.00 gives null and 12.50 gives 12.50.
    return result == null || NumericUtils.eqZero(result) ? null : result;
  }

  @Override
  public void onConfirm() {
    // An empty comment is rejected by throwing with the message shown to the user.
    if (getComment().length() == 0) {
      throw new RuntimeException("El comentario es requerido");
    }
  }
}
