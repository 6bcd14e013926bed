// Stand-in for the installer builder, which can't be had: it packs a folder into a self-extracting
// espresschart.class, with the runtime stand-ins in stubs/ as its install code.
// Usage: java -cp target/classes Builder FOLDER OUT Product Company URL Copyright DEFAULTDIR

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.DeflaterOutputStream;

public class Builder {

    static final String RUNTIME = "installshield.jshield.runtime.";

    public static void main(String args[]) throws IOException {
        // decompressor: stored raw
        ByteArrayOutputStream decomp = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(decomp);
        out.writeInt(1);
        writeClass(out, RUNTIME + "CompressedInputStream", classBytes(RUNTIME + "CompressedInputStream"));

        // install code: the runtime classes and the uninstaller, then the product strings
        ByteArrayOutputStream code = new ByteArrayOutputStream();
        out = new DataOutputStream(code);
        String runtime[] = {RUNTIME + "ActionContainer", RUNTIME + "InfoContainer"};
        out.writeInt(runtime.length + 1);
        for (String name : runtime) {
            writeClass(out, name, classBytes(name));
        }
        // An empty trailing attribute: the installer writes the uninstaller's sections into it.
        writeClass(out, "uninstall", attach(classBytes("uninstall"), new byte[0], new String[0], null));
        for (int i = 2; i < 6; i++) {
            out.writeUTF(args[i]);
        }

        // info: the default install folder
        ByteArrayOutputStream info = new ByteArrayOutputStream();
        new DataOutputStream(info).writeUTF(args[6]);

        // actions: each folder and file under FOLDER, a folder before its contents, with its size
        // (-1 for a folder); archive: the files' bytes in the same order
        Path top = Path.of(args[0]);
        List<Path> paths = Files.walk(top).skip(1).collect(Collectors.toList());
        ByteArrayOutputStream actions = new ByteArrayOutputStream();
        ByteArrayOutputStream archive = new ByteArrayOutputStream();
        out = new DataOutputStream(actions);
        out.writeInt(paths.size());
        for (Path p : paths) {
            out.writeUTF(top.relativize(p).toString().replace(File.separatorChar, '/'));
            if (Files.isDirectory(p)) {
                out.writeInt(-1);
            } else {
                byte data[] = Files.readAllBytes(p);
                out.writeInt(data.length);
                archive.write(data);
            }
        }

        byte sections[][] = {section(decomp.toByteArray()), section(deflate(code)),
            section(deflate(info)), section(deflate(actions)), section(deflate(archive))};
        String from[] = {espresschart.decompressorOffset, espresschart.installCodeOffset,
            espresschart.infoDataOffset, espresschart.actionDataOffset, espresschart.archiveDataOffset};
        byte stub[] = classBytes("espresschart");
        // The sections follow the new attribute's u2 name index and u4 length.
        long offset = stub.length + 6;
        String to[] = new String[5];
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (int i = 0; i < 5; i++) {
            to[i] = String.format("%010d", offset);
            offset += sections[i].length;
            all.write(sections[i]);
        }
        File dest = new File(args[1], "espresschart.class");
        dest.getParentFile().mkdirs();
        Files.write(dest.toPath(), attach(stub, all.toByteArray(), from, to));
        System.out.println("Wrote " + dest);
    }

    static byte[] classBytes(String name) throws IOException {
        try (InputStream in = Builder.class.getResourceAsStream("/" + name.replace('.', '/') + ".class")) {
            return in.readAllBytes();
        }
    }

    static void writeClass(DataOutputStream out, String name, byte cls[]) throws IOException {
        out.writeUTF(name);
        out.writeInt(cls.length);
        out.write(cls);
    }

    /** An int length, then the bytes. */
    static byte[] section(byte body[]) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(body.length);
        out.write(body);
        return bytes.toByteArray();
    }

    static byte[] deflate(ByteArrayOutputStream data) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DeflaterOutputStream out = new DeflaterOutputStream(bytes)) {
            data.writeTo(out);
        }
        return bytes.toByteArray();
    }

    /**
     * Returns the class file cls with each string constant in from written over by the one in to
     * (same length, so no other byte moves), and one more class attribute at the end, named after
     * the class, that holds data. The JVM skips class attributes it does not know.
     */
    static byte[] attach(byte cls[], byte data[], String from[], String to[]) throws IOException {
        ByteBuffer b = ByteBuffer.wrap(cls.clone());
        int count = b.getShort(8) & 0xffff;
        int at[] = new int[count];
        b.position(10);
        // constant pool
        for (int i = 1; i < count; i++) {
            int tag = b.get();
            at[i] = b.position();
            if (tag == 1) {
                byte utf[] = new byte[b.getShort() & 0xffff];
                b.get(utf);
                int k = List.of(from).indexOf(new String(utf, "UTF-8"));
                if (k >= 0) {
                    b.put(at[i] + 2, to[k].getBytes("UTF-8"));
                }
            } else if (tag == 5 || tag == 6) {
                b.position(b.position() + 8);
                i++;
            } else {
                b.position(b.position() + (tag == 15 ? 3 : tag == 7 || tag == 8 || tag == 16 || tag >= 19 ? 2 : 4));
            }
        }
        int nameIndex = b.getShort(at[b.getShort(b.position() + 2) & 0xffff]);
        // access flags, this class, super class, then the interfaces
        b.position(b.position() + 6);
        b.position(b.position() + 2 + 2 * (b.getShort(b.position()) & 0xffff));
        // fields, then methods
        for (int part = 0; part < 2; part++) {
            for (int n = b.getShort() & 0xffff; n > 0; n--) {
                b.position(b.position() + 6);
                for (int a = b.getShort() & 0xffff; a > 0; a--) {
                    b.position(b.position() + 6 + b.getInt(b.position() + 2));
                }
            }
        }
        b.putShort(b.position(), (short) (b.getShort(b.position()) + 1));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(b.array());
        out.writeShort(nameIndex);
        out.writeInt(data.length);
        out.write(data);
        return bytes.toByteArray();
    }
}
