/*
 * Reads a class file that carries its own payload: after the class code, at fixed byte positions,
 * it stores the decompressor's classes, compressed installer classes with product strings, an info
 * section, an action section and archive data. The constructor turns the arguments into system
 * properties and finds its own file on the class path. It loads the raw decompressor classes into
 * classCode, then uses the decompressor to unpack the installer classes into the same table, and
 * loadClass defines them on demand. Info and action containers receive decompressing streams and
 * this loader through equals calls. With install.dir set, the actions run, an uninstaller is
 * written and an INF file is passed to rundll; otherwise only the UI path runs.
 */
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;

public class espresschart extends java.lang.ClassLoader {

    // Offsets of the archive sections
public final static String decompressorOffset = "0000010276";
public final static String installCodeOffset = "0000035043";
public final static String infoDataOffset = "0000098311";
public final static String actionDataOffset = "0000108418";
public final static String archiveDataOffset = "0000108687";


    /* Classloader related globals */
    private Hashtable  classCode = new Hashtable(20);
    /**
     * Classes already returned by loadClass, so each name is looked up or defined once; both
     * system and locally defined classes go here.
     */
    private Hashtable  cache     = new Hashtable();
    private String actualPath;
    /**
     * Section starts and lengths are kept so executeActions can copy the decompressor, installer
     * and info sections back out of installMe into the uninstaller.
     */
    private long          decompOffset;
    private long          installOffset;
    private long          infoOffset;
    private int           decompLen;
    private int           installLen;
    private int           infoLen;

    /**
     * Random-access handle on this class file, used for the uncompressed reads and the later
     * copies; executeActions closes it.
     */
    RandomAccessFile  installMe;

    Class decompressorClass;

    /**
     * Instances of loaded container classes, driven only through equals (initialization with an
     * argument array, returning success) and toString (null means not ready).
     */
    private Object actionContainer;
    private Object infoContainer;

    private String _appName;
    private String _compName;
    private String _compURL;
    private String _copyright;

    /**
     * Kept so loadClass sends this class to the system loader instead of defining it from
     * classCode.
     */
    private String _myClassName = getClass().getName();
    
    /**
     * Returns a cached class first. This class, java.util.zip.Inflater and any name missing from
     * classCode go to findSystemClass; every other name is defined from its stored bytes. A failed
     * system lookup returns null instead of throwing, except for Inflater, which then falls back
     * to bytes stored under that name.
     */
    public synchronized Class loadClass (String name, boolean resolve) throws ClassNotFoundException {
        Class result;
        if ((result = (Class)cache.get(name)) != null) {
            return result;
        }
        
        boolean is_infl = name.equals("java.util.zip.Inflater");

        byte code[];
         
        // Make sure that we don't use the VM's classloader to get 
        // extract code for our own classloader.
        if (name.equals(_myClassName) || is_infl  || 
            (code = (byte[]) classCode.get(name)) == null) {
            
            try {
                Class c = findSystemClass(name);
                cache.put(name, c);
                if (resolve) {
                    resolveClass(c);
                }
                return c;
            } catch (Throwable ex) {
                if (!is_infl) {
                    return null;
                }
                
                // At this point, is_infl == true.
                code = (byte[]) classCode.get(name);
            }
        }
        
        // Classes defined from classCode are always resolved, whatever resolve says, before being
        // cached.
        Class c = defineClass(code, 0, code.length);
        resolveClass(c);
        cache.put(name, c);
        return c;
    }

    /**
     * Creates a new decompressor with its no-argument constructor and initializes it by passing
     * {fis, null} to equals; a false result is reported as InstantiationException. The stream
     * decompresses from wherever fis is positioned, so callers first skip past the section's
     * four-byte header.
     */
    private InputStream decompressStream (FileInputStream fis) 
    throws InstantiationException, IllegalAccessException {
        InputStream retStream = (InputStream) decompressorClass.newInstance();
        if (!retStream.equals(new Object[]{fis, null})) {
            throw new InstantiationException("Failed to initialize decompressor");
        }

        return retStream;
    }

    private void debug (String msg) {
        System.out.println(msg);
    }
    /**
     * Parses the command-line options, extracts the installation
     * code and runs the installation.
     */

    public espresschart(String args[]) {

        message("InstallShield Java (TM) Edition\n");

        boolean bad_args = false;

        // Options are written straight into the system properties, so later System.getProperty
        // calls, notably for install.dir, see them.
        Properties properties = System.getProperties();

        /* first parse the options to main, of the form
         * key=value */

        for (int i = 0; i < args.length; i++) {
            // -o consumes the next argument and stores its absolute path as install.dir; e.g. -o
            // out run from /tmp gives /tmp/out.
            if ("-o".equals(args[i])) {
                i++;
                if (i < args.length) {
                    properties.put
                        ("install.dir",
                         new File(args[i]).getAbsolutePath());
                } else {
                    err("-o requires a path as its argument");
                    bad_args = true;
                }
            } else {
                int eq_index = args[i].indexOf('=');
                // An '=' at index 0 or as the last character is rejected, so key and value are
                // both nonempty; a=b gives key a and value b, while =b and a= are unknown options.
                // A repeated key overwrites the earlier value.
                if (eq_index <= 0 || eq_index >= args[i].length() - 1) {
                    err("Unknown option "+args[i]);
                    bad_args = true;
                    continue;
                }

                String key,value;

                key = args[i].substring(0,eq_index);
                value = args[i].substring(1+eq_index,args[i].length());

                properties.put(key,value);
            }
        }

        // Every argument is checked before exiting, so each bad one is reported.
        if (bad_args) {
            err("Options: [-o <path to target installation>] [key1=val1] [key2=val2] ..."); 
            bail();
        }

        FileInputStream fis1, fis2, fis3;

        try {
            // Separate streams are opened because the info, action and archive sections are each
            // read through their own decompressor from their own offset.
            actualPath = whereIs(getClass().getName());
                
            installMe =  new RandomAccessFile(actualPath,"r");

            fis1 = new FileInputStream(actualPath);
            fis2 = new FileInputStream(actualPath);
            fis3 = new FileInputStream(actualPath);
        } catch (FileNotFoundException ex) {
            err("Failed to find " +getClass().getName()+" either in the");
            err("current directory ("+
                System.getProperty("user.dir", "*unknown*")+
                ")");
            err("or in the class path (" + 
                System.getProperty("java.class.path","*unknown*") +
                ")");
        
            bail();
            return;
        } catch (Exception ex) {
            err("Unable to open myself??"+ex.getMessage());
            bail();
            return;
        }

        try {
            decompOffset = Long.parseLong(decompressorOffset);
            installMe.seek(decompOffset);
            
            // read size of decompressor
            decompLen = installMe.readInt();
            
            int numDecompCls = installMe.readInt();
            for (int i=0; i<numDecompCls; i++) {
                String name = installMe.readUTF();
                int len = installMe.readInt();
                byte cls[] = new byte[len];
                installMe.readFully(cls);
                classCode.put(name,cls);
            }
            
            // Bootstrap decompressor
            decompressorClass = 
                loadClass("installshield.jshield.runtime.CompressedInputStream", true);
            
            installOffset = Long.parseLong(installCodeOffset);
            installMe.seek(installOffset);
            installLen = installMe.readInt();
            
            // Skipping the four-byte length header leaves the stream at the compressed installer
            // payload.
            FileInputStream tmpStream = new FileInputStream(actualPath); 
            tmpStream.skip(installOffset + 4);
            DataInputStream dataInput = new DataInputStream(decompressStream(tmpStream));

            // Decompressed installer layout: a class count, then name, length and bytes for each
            // class, then four UTF strings for _appName, _compName, _compURL and _copyright in
            // that order.
            int numClasses = dataInput.readInt();
            message("Extracting installation code");
            for (int i=0; i<numClasses; i++) {

                String name = dataInput.readUTF();

                int size = dataInput.readInt();
                byte cls[] = new byte[size];
                dataInput.readFully(cls);

                classCode.put(name,cls);
                message(".");
            }

            // read the product and copyright information.
            _appName = dataInput.readUTF();
            _compName = dataInput.readUTF();
            _compURL = dataInput.readUTF();
            _copyright = dataInput.readUTF();
            message("done\n");

            dataInput.close();
            
            // Decompress and load InfoContainer
            infoOffset = Long.parseLong(infoDataOffset);
            // fis1 moves to the info section; readInt consumes its four-byte length and leaves the
            // stream at the compressed info data.
            fis1.skip(infoOffset);

            infoLen = readInt(fis1);
            // if -o not specified on command-line, and not enough info
            // to initialize infoContainer end installation
            if (System.getProperty("install.dir", null) == null) {
                if (!initiateGUI(fis1)) {
                    bail();
                }
            }
            fis1.close();

            // Decompress and load ActionContainer
            if (!primeActions(fis2,fis3)) {
                bail();
            }

            if (System.getProperty("install.dir", null) != null) {
                if (executeActions()) {
                    message("Installation is complete.\n");
                } else {
                    bail();
                }
                // no GUI to display.
            } else {
                showGUI();
            }

        } catch (Throwable ex) {
            err("Sorry, could not extract this archive");
            ex.printStackTrace();
            bail();
        }
    }

    /**
     * Only checks that the info container reports ready through a non-null toString, and calls
     * bail otherwise.
     */
    private void showGUI() {
        // check if infocontainer is ready to execute
        if (infoContainer.toString() == null) {
            err("Sorry, could not display UI. Try installing in console mode");
            err(getClass().getName()+" -o <path to installation directory>");
            bail();
        }
    }

    /**
     * Loads and instantiates the info container, then initializes it through equals with a
     * decompressing stream over fis and this loader, returning its success flag; fis must already
     * be past the info length header.
     */
    private boolean initiateGUI(FileInputStream fis) 
    throws IllegalAccessException, InstantiationException, ClassNotFoundException, IOException {
        Class infoContainerClass = 
                loadClass("installshield.jshield.runtime.InfoContainer", true);
        infoContainer = infoContainerClass.newInstance();

        return infoContainer.equals( new Object[]{decompressStream(fis), this});
    }

    /**
     * Each stream is new, so skipping offset plus four lands just after that section's length
     * header; the container gets the action stream, the archive stream and this loader.
     */
    private boolean primeActions(FileInputStream fis2, FileInputStream fis3) 
    throws IOException, ClassNotFoundException, InstantiationException, IllegalAccessException {
        Class actionContainerClass = loadClass("installshield.jshield.runtime.ActionContainer", true);
        actionContainer = actionContainerClass.newInstance();

        Object args[] = new Object[3];

        fis2.skip(Long.parseLong(actionDataOffset)+4);
        args[0] = decompressStream(fis2);

        fis3.skip(Long.parseLong(archiveDataOffset)+4);
        args[1] = decompressStream(fis3);
        args[2] = this;
        
        return actionContainer.equals(args);
    }

    /**
     * Proceeds only when the action container's toString is non-null. It then requires install.idb
     * in install.dir, writes uninstall.class there and registers the INF file if one exists.
     * Returns false on any failure.
     */
    public boolean executeActions() {
        
        if (actionContainer.toString() != null) {

            // Properly execute Actions
            String destination = System.getProperty("install.dir") + File.separator;

            if (destination == null) {
                err("Internal error: Installation directory not found"); 
                err("Uninstall files not created");
                return false;
            }

            if (!new File(destination+"install.idb").exists()) {
                err("Failed to find installation database");
                err("Uninstall files not created");
                return false;
            }

            try {
                // create uninstaller
                RandomAccessFile uninstaller = new RandomAccessFile(destination + "uninstall.class","rw");

                byte uninstBytes[] = (byte[])classCode.get("uninstall");
                // The stored uninstall bytes are written without their last four bytes, and a new
                // four-byte trailer holds the payload length; e.g. decompLen 100, installLen 200
                // and infoLen 50 give 354.
                uninstaller.write(uninstBytes, 0, uninstBytes.length - 4);
                uninstaller.writeInt(decompLen + 4+ installLen + infoLen);

                // Now write the uninstaller bits.
                installMe.seek(decompOffset);
                // The decompressor copy includes its four-byte header (decompLen + 4), while the
                // installer and info copies start after theirs, which matches the trailer total.
                copyBytes(installMe,uninstaller,decompLen + 4);

                installMe.seek(installOffset + 4);
                copyBytes(installMe,uninstaller,installLen);

                // info
                installMe.seek(infoOffset + 4);
                copyBytes(installMe,uninstaller,infoLen);

                // installMe is closed here, so the sections can be copied only once per run.
                installMe.close();
                uninstaller.close();

            } catch (IOException ex) {
                err("Failed to create uninstaller "+ex);
                return false;
            }

            // create the winreg information
            String instdir = System.getProperty("install.dir");
            if (!instdir.endsWith(File.separator)) {
                instdir = instdir + File.separator;
            }
            String infName = instdir + "jinst__.inf";
            File infFile = new File(infName);
            // The INF file is deleted after addWinReg, whether or not registration succeeded.
            if (infFile.exists()) {
                addWinReg(infName);
                // delete the inf file
                infFile.delete();

            }
            return true;
        }

        return false;
    }
    
    /**
     * Runs InstallHinfSection on the INF file's Install section, through RunDll and setupx.dll
     * when os.name starts with "Windows 95" and through RunDll32 and setupapi.dll otherwise.
     * Success means exit status 0; any other outcome, including an exception, prints a hint to run
     * the uninstaller by hand.
     */
    private void addWinReg(String infName) {
        boolean success = false; // to tell if we were able to add the entry
        
        try {
            String cmdArray[] = new String[5];
            cmdArray[2] = "Install";
            cmdArray[3] = "132";
            cmdArray[4] = infName; 

            // find what kind of a machine we are on
            if (System.getProperty("os.name").startsWith("Windows 95")) {
                cmdArray[0] = "RunDll";
                cmdArray[1] = "setupx.dll,InstallHinfSection";
            } else {
                cmdArray[0] = "RunDll32";
                cmdArray[1] = "setupapi.dll,InstallHinfSection";
            }
            
            Process p = Runtime.getRuntime().exec(cmdArray);
            if (p.waitFor() == 0) {
                // we ran fine
                success = true;
            }
        } catch (Exception ex) {
            err("Failed to add Control panel entry: "+ex); 
        }
        
        if (!success) {
            err("Please run ``java uninstall'' to uninstall");
        }
    }
    
    /**
     * Scratch buffer shared by all copyBytes calls, sized to its 1024-byte chunk.
     */
    private static byte cbuf[] = new byte[1024];
    private static final void copyBytes(DataInput is, DataOutput os, 
                                        int len) throws IOException {
        int size;
        // Copies in 1024-byte chunks plus a shorter last one; e.g. len 2500 moves 1024, 1024, then
        // 452. A len of zero or less copies nothing, and short input makes readFully throw
        // EOFException.
        for (size = len; size > 0; size -= 1024) {
            int amt; 
            amt = (size > 1024 ? 1024 : size);
            is.readFully(cbuf, 0, amt);
            os.write(cbuf, 0, amt);
        }
    }
    
    static void message(String msg) {
        System.out.print(msg);
        System.out.flush();
    }
    
    public void err(String msg) {
        System.err.println(msg);
    }

    /**
     * Prints a failure line and exits with status 1, so it does not return normally.
     */
    static void bail() {
        System.err.println("**ERROR failed to install");
        System.exit(1);
    }
    
    public static void main(String args[]) {
        new espresschart(args);
    }

    /**
     * Looks for clsName.class in each class-path directory, then in the working directory, then
     * falls back to the class.location property. Only directory entries are tested, so jar entries
     * never match; e.g. class path /a:/b/ with the file in /b returns /b/espresschart.class.
     */
    private String whereIs(String clsName) throws FileNotFoundException {
         
        String cp = System.getProperty("java.class.path");
        StringTokenizer tk = new StringTokenizer(cp, 
                                                 File.pathSeparator);

        clsName = clsName + ".class";

        // check path
        while (tk.hasMoreElements()) {
            String el = tk.nextToken();
            // A trailing separator is stripped so the join below does not double it.
            if (el.endsWith(File.separator)) {
                el = el.substring(0, el.length() - 1);
            }

            File elf = new File(el);
            
            if (elf.isDirectory() && (new File(elf, clsName)).exists()) {
                return el + File.separator + clsName;
            }
        }

        // local dir of execution
        if ((new File(clsName)).exists()) {
            return clsName;
        }

        // fall back to the "class.location" property
        String clLoc = System.getProperty("class.location", null);
        if (clLoc != null) {
            return clLoc;
        } else {
            throw new FileNotFoundException("Did not find " + clsName);
        }
    }
    
    // -----------------------------------------------------------------
    // Context and product information for the containers
    // -----------------------------------------------------------------
    
    private Object opaque;
    /**
     * Opaque value stored and returned unchanged for the containers, which receive this loader
     * when they are initialized.
     */
    public Object getContext() {
        return opaque;
    }
    public void setContext(Object newcontext) {
        opaque = newcontext;
    }
    
    /**
     * Product strings read from the end of the decompressed installer section; they stay null
     * until the constructor reaches them.
     */
    public String appName() {
        return _appName;
    }

    public String compName() {
        return _compName;
    }

    public String compURL() {
        return _compURL;
    }

    public String copyright(){
        return _copyright;
    }

    // ---------- Useful methods --------------------------------
       private static final int readInt(InputStream in) throws IOException {
	int ch1 = in.read();
	int ch2 = in.read();
	int ch3 = in.read();
	int ch4 = in.read();
	if ((ch1 | ch2 | ch3 | ch4) < 0)
	    throw new EOFException();
	return ((ch1 << 24) + (ch2 << 16) + (ch3 << 8) + (ch4 << 0));
    }

}
