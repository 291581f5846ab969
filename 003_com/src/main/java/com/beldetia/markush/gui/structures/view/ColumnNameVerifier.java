/*
 * Checks a proposed column name against a table model and returns an enum whose toString gives the
 * message to show, which is an empty string for VALID.
 */
package com.beldetia.markush.gui.structures.view;

import javax.swing.table.TableModel;

import org.apache.commons.lang3.StringUtils;

/**
 * Verifier class for checking validity of user input of column name.
 */
class ColumnNameVerifier {

  enum VerificationResult {
    VALID(""),
    NAME_IS_ALREADY_USE("Column name is already in use"),
    EMPTY_NAME("Empty column name is not allowed");

    final String text;

    VerificationResult(String text) {
      this.text = text;
    }

    @Override
    public String toString() {
      return text;
    }
  }

  /**
   * The empty check comes first, so a null or empty name gives EMPTY_NAME. The duplicate check is
   * an exact, case-sensitive match, so "Name" does not clash with "name".
   */
  static VerificationResult verify(String columnName, TableModel model) {
    if (StringUtils.isEmpty(columnName)) {
      return VerificationResult.EMPTY_NAME;
    }

    for (int i = 0; i < model.getColumnCount(); i++) {
      if (columnName.equals(model.getColumnName(i))) {
        return VerificationResult.NAME_IS_ALREADY_USE;
      }
    }

    return VerificationResult.VALID;
  }
}
