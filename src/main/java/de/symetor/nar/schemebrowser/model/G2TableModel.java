/*
 * Table model whose cells all refuse editing, leaving tables read-only.
 */
package de.symetor.nar.schemebrowser.model;

import javax.swing.table.DefaultTableModel;

public class G2TableModel extends DefaultTableModel {
    @Override
	public boolean isCellEditable(int row, int column) {
        return false;
    }
}
