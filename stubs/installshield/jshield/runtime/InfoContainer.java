// Stand-in for the installer runtime's window, which can't be had: it shows the product strings
// and the default install folder that the builder (stubs/Builder.java) packed, and installs on a
// button.
package installshield.jshield.runtime;

import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.DataInputStream;
import java.io.InputStream;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class InfoContainer implements ActionListener {

    private String folder;
    private Object installer;
    private JTextField field;
    private JLabel status;

    /**
     * The installer calls equals(new Object[]{info, installer}) and closes the file right after,
     * so the info is read now. False when it can't be read.
     */
    public boolean equals(Object setup) {
        try {
            Object args[] = (Object[]) setup;
            folder = new DataInputStream((InputStream) args[0]).readUTF();
            installer = args[1];
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Opens the window; null when there is no display.
     */
    public String toString() {
        if (GraphicsEnvironment.isHeadless()) {
            return null;
        }
        JFrame frame = new JFrame((String) call("appName"));
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        field = new JTextField(folder, 30);
        JButton install = new JButton("Install");
        install.addActionListener(this);
        status = new JLabel(" ");
        JPanel panel = new JPanel(new GridLayout(0, 1));
        panel.add(new JLabel(call("compName") + "  " + call("compURL") + "  " + call("copyright")));
        panel.add(field);
        panel.add(install);
        panel.add(status);
        frame.add(panel);
        frame.pack();
        frame.setVisible(true);
        return folder;
    }

    /**
     * Install: the field's folder becomes install.dir, and the installer carries out the actions.
     */
    public void actionPerformed(ActionEvent e) {
        System.setProperty("install.dir", field.getText());
        if (Boolean.TRUE.equals(call("executeActions"))) {
            status.setText("Installation is complete.");
        } else {
            status.setText("Installation failed: see the console.");
        }
    }

    // The installer's class is in the unnamed package, so its public methods are reached by name.
    private Object call(String method) {
        try {
            return installer.getClass().getMethod(method).invoke(installer);
        } catch (Exception ex) {
            return null;
        }
    }
}
