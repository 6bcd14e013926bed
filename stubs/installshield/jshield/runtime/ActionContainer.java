// Stand-in for the installer runtime's action container, which can't be had: it installs the
// folders and files that the builder (stubs/Builder.java) packed.
package installshield.jshield.runtime;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.nio.file.Files;

public class ActionContainer {

    // The action list: a path relative to the install folder, and its size, -1 for a folder.
    private String names[];
    private int sizes[];
    private DataInputStream archive;

    /**
     * The installer calls equals(new Object[]{actions, archive, installer}). The actions are read
     * now; the archive holds the packed files' bytes in the same order. False when the actions
     * can't be read.
     */
    public boolean equals(Object setup) {
        try {
            Object args[] = (Object[]) setup;
            DataInputStream actions = new DataInputStream((InputStream) args[0]);
            names = new String[actions.readInt()];
            sizes = new int[names.length];
            for (int i = 0; i < names.length; i++) {
                names[i] = actions.readUTF();
                sizes[i] = actions.readInt();
            }
            actions.close();
            archive = new DataInputStream((InputStream) args[1]);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Installs into install.dir and lists what it created in install.idb, in order. Null on
     * failure.
     */
    public String toString() {
        File dir = new File(System.getProperty("install.dir"));
        dir.mkdirs();
        try (PrintWriter idb = new PrintWriter(new File(dir, "install.idb"))) {
            for (int i = 0; i < names.length; i++) {
                File f = new File(dir, names[i]);
                if (sizes[i] < 0) {
                    // A folder that is already there was not created by the install.
                    if (!f.mkdir()) {
                        continue;
                    }
                } else {
                    byte data[] = new byte[sizes[i]];
                    archive.readFully(data);
                    Files.write(f.toPath(), data);
                }
                idb.println(names[i]);
            }
            archive.close();
        } catch (IOException ex) {
            System.err.println("Failed to install: " + ex);
            return null;
        }
        return dir.getPath();
    }
}
