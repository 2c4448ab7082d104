/*
 * Shows a Java-highlighted script editor in a dialog whose logic is a ScriptEditor built on the
 * workspace's script runner. The run button hands the current editor text to that logic. The File
 * menu fills the editor from a reader or from the logic's history, or prints the editor text to an
 * output stream. Each of these actions runs inside TryWithErrorDialog, so an exception shows an
 * error dialog instead of escaping the listener.
 */
package oliver.ui.logicdialog;

import java.io.BufferedReader;
import java.io.PrintStream;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JTextArea;

import oliver.logic.impl.ScriptEditor;
import oliver.ui.components.StringExportMenu;
import oliver.ui.components.StringImportMenu;
import oliver.ui.components.TryWithErrorDialog;
import oliver.ui.workspace.HmWorkspace;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rtextarea.RTextScrollPane;

public class ScriptEditorDialogUi extends LogicDialog<ScriptEditor> {

    /**
     * The field is typed as JTextArea, so the rest of the class uses only plain text get/set on
     * it; highlighting and folding are fixed here in the initializer.
     */
    private final JTextArea jtaScript=new RSyntaxTextArea() {{
        setSyntaxEditingStyle("text/java");
        setCodeFoldingEnabled(true);
    }};

    /**
     * Characters stripped from the front of a loaded script along with whitespace; each one counts
     * on its own, so any order or repetition of them is removed.
     */
    private static final String badChars="ï»¿";

    public ScriptEditorDialogUi(final HmWorkspace parent) {
        super(new ScriptEditor(parent.getScriptRunner()), "Script Editor", parent);

        JButton jbRun=new JButton("run");
        jbRun.addActionListener(e -> TryWithErrorDialog.tryWithErrorDialog(() -> logic.run(jtaScript.getText()), this, "Error running script"));

        setJMenuBar(
            new JMenuBar() {
                {
                    add(
                        new JMenu("File") {
                            {
                                // Loading goes through loadScript, so leading junk is stripped
                                // there; history import below sets the text as returned, without
                                // stripping.
                                JMenu importMenu=new StringImportMenu("Script", br -> TryWithErrorDialog.tryWithErrorDialog(() -> loadScript(br), this, "Error loading script")).buildJMenu();
                                importMenu.add(
                                    new JMenuItem("From History") {
                                        {
                                            addActionListener(e -> TryWithErrorDialog.tryWithErrorDialog(() -> jtaScript.setText(logic.importHistory()), this, "Error importing history"));
                                        }
                                    }
                                );
                                add(importMenu);
                                add(new StringExportMenu("Script", os -> TryWithErrorDialog.tryWithErrorDialog(() -> new PrintStream(os).print(jtaScript.getText()), this, "Error exporting script")).buildJMenu());
                            }
                        }
                    );
                }
            }
        );

        final JPanel jp=new JPanel();
            jp.setLayout(new BoxLayout(jp, BoxLayout.Y_AXIS));
        jp.add(new RTextScrollPane(jtaScript));
        jp.add(jbRun);
        setContentPane(jp);
        setSize(500, 500);
    }

    public void loadScript(BufferedReader br) throws Exception {
        // The text is read by the logic object, cleaned at its start only, and then replaces the
        // whole editor content.
        setScript(removeBadLeadingChars(logic.read(br)));
    }

    public void setScript(String script) {
        jtaScript.setText(script);
    }

    public String getText() {
        return jtaScript.getText();
    }

    /**
     * Drops one character per pass until the first one is neither whitespace nor in badChars; for
     * example " \t x" becomes "x", and a string made only of such characters ends as "".
     */
    private String removeBadLeadingChars(String string) {
        while (isBadFirstChar(string)) {
            string=string.substring(1);
        }
        return string;
    }

    private boolean isBadFirstChar(String string) {
        // An empty string stops the loop in removeBadLeadingChars.
        if (string.isEmpty()) {
            return false;
        }
        String first=string.substring(0, 1);
        // trim() on a one-character string empties it when that character is at or below U+0020,
        // so spaces, tabs, newlines and other control characters all count as bad.
        if (first.trim().isEmpty()) {
            return true;
        }
        if (badChars.indexOf(first)>-1) {
            return true;
        }
        return false;
    }

}
