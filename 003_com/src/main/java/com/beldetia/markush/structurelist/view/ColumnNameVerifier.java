package com.beldetia.markush.structurelist.view;

import javax.swing.table.TableModel;

import org.apache.commons.lang3.StringUtils;

class ColumnNameVerifier {

    /** Enum for validating column names. */
    enum VerificationResult {
        /** Valid column name */
        VALID(""),
        /** The name is already used */
        NAME_IS_ALREADY_USE("Column name is already in use"),
        /** The name is empty */
        EMPTY_NAME("Empty column name is not allowed");
        
        /**
         * VALID carries an empty text, and callers show the text only for the other results.
         */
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
     * Verifies if the given column name is allowable and is not already existing in the model.
     */
    static VerificationResult verify(String columnName, TableModel model) {
        // Null counts as empty here. A name made only of spaces is not empty and passes this
        // check.
        if (StringUtils.isEmpty(columnName)) {
            return VerificationResult.EMPTY_NAME;
        } else {
            // Duplicates are found by an exact, case-sensitive match against every current column
            // name.
            for (int i = 0; i < model.getColumnCount(); ++i) {
                if (columnName.equals(model.getColumnName(i))){
                    return VerificationResult.NAME_IS_ALREADY_USE;
                }
            }
        }
        return VerificationResult.VALID;
    }

    
}
