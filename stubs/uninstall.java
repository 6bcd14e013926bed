// Stand-in for the installer runtime's uninstaller, which can't be had. The builder
// (stubs/Builder.java) packs it; the installer writes it into the install folder as
// uninstall.class. Run there as "java uninstall".

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;

public class uninstall {

    /**
     * Deletes what install.idb lists, last first so that folders go after their files, then
     * install.idb and this class. An entry that is already gone is no error.
     */
    public static void main(String args[]) throws IOException {
        List<String> names = Files.readAllLines(Paths.get("install.idb"));
        Collections.reverse(names);
        names.add("install.idb");
        names.add("uninstall.class");
        for (String name : names) {
            if (new File(name).delete()) {
                System.out.println("Removed " + name);
            }
        }
    }
}
