/*
 * Builds the controls for a raw-data import (username, password, project and protocol numbers),
 * prefilled from the logic object returned by getInstance, with a button that runs tryDoImport.
 */
package oliver.ui.logicdialog;

import javax.swing.JButton;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import oliver.logic.impl.ImportRawDataFromPhotosynq;
import oliver.ui.components.TryWithErrorDialog;
import oliver.ui.workspace.HmWorkspace;

public class ImportRawDataFromPhotosynqDialog extends LogicDialog<ImportRawDataFromPhotosynq>
{
    private final JTextField jtfUsername;
    private final JTextField jtfProjectNum;
    private final JTextField jtfProtocolNum;
    private final JPasswordField jpfPass;
    private final JButton jbImport;

    public ImportRawDataFromPhotosynqDialog( HmWorkspace workspaceParent )
    {
        // The fields are prefilled from whatever this logic object currently holds.
        super(ImportRawDataFromPhotosynq.getInstance(),"Import Raw Data from Photosynq",workspaceParent);

        String initUsername=logic.getUsername();
        // A null username or password shows as an empty field.
        jtfUsername=new JTextField(initUsername==null ? "" : initUsername);

        String initPass=logic.getPassword();
        jpfPass=new JPasswordField(initPass==null ? "" : initPass);

        int initProjectNum=logic.getProjectNum();
        // -1 marks an unset number and shows as empty; the ternary yields either "" or the boxed
        // int, and String.valueOf turns both into text.
        jtfProjectNum=new JTextField(String.valueOf(initProjectNum==-1 ? "" : initProjectNum));

        int initProtocolNum=logic.getProtocolNum();
        jtfProtocolNum=new JTextField(String.valueOf(initProtocolNum==-1 ? "" : initProtocolNum));

        jbImport=new JButton("Import Raw Data");
        jbImport.addActionListener(e->tryDoImport());
    }

    private void tryDoImport()
    {
        // The entered values go into the logic first; an empty number field stands for -1 (unset).
        // Errors from a number or from the import are shown in a dialog over the workspace and are
        // not rethrown.
        TryWithErrorDialog.tryWithErrorDialog(()->{
            logic.setUsername(jtfUsername.getText());
            // getPassword returns a char array, copied here into a String for the logic.
            logic.setPassword(new String(jpfPass.getPassword()));
            String projectNum=jtfProjectNum.getText().trim();
            // Whitespace-only text counts as empty after the trim; any other text that is not an
            // integer makes parseInt throw out of the lambda before doImport runs.
            logic.setProjectNum(projectNum.isEmpty() ? -1 : Integer.parseInt(projectNum));
            String protocolNum=jtfProtocolNum.getText().trim();
            logic.setProtocolNum(protocolNum.isEmpty() ? -1 : Integer.parseInt(protocolNum));
            logic.doImport();
        },workspaceParent.getContentPane(),"Error importing raw data from photosynq");
    }
}
