package jZip;

import java.awt.BorderLayout;
import java.awt.Choice;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.MenuShortcut;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

class jZip_2 extends Frame implements ActionListener, ItemListener, WindowListener, Runnable {

    String archiveFile;
    String extractDirectory;
    String zipDirectory;
    String addFile;
    String UIQDirectory;
    ZipInputStream zis;
    ZipOutputStream zos;

    ListManager lm;
    TextManager tm;
    FooterPanel fp;
    Label label;
    Label timedLabel;
    Dimension screenSize;
    Properties props;
    Menu file;
    MenuItem miOpenUIQ3;
    MenuItem miAddFileUIQ3;
    MenuItem miAddDirectoryUIQ3;
    Vector vString;
    Vector vSize;
    Vector vIsDir;
    Thread messageThread;
    File archive;
    File tempArchive;
    File source;
    int iSelected;
    int fontSize;
    int includeDirectory;
    int extractTo;
    int deviceType;
    int showRatio;
    int showCompressed;
    int showOriginal;
    boolean newFileFlag;

    public static void main(String[] args) {
        new jZip_2();
    }

    jZip_2() {
        super("jZip");
        addWindowListener(this);
        loadProperties();

        MenuBar menuBar = new MenuBar();
        setMenuBar(menuBar);
        file = new Menu("File");
        MenuItem miNewZip = new MenuItem("New Zip", new MenuShortcut(KeyEvent.VK_N));
        miNewZip.addActionListener(this);
        file.add(miNewZip);
        MenuItem miOpenZip = new MenuItem("Open Zip", new MenuShortcut(KeyEvent.VK_O));
        miOpenZip.addActionListener(this);
        file.add(miOpenZip);
        if (deviceType == 2) {
            miOpenUIQ3 = new MenuItem("Open Zip (UIQ3)");
            miOpenUIQ3.addActionListener(this);
            file.add(miOpenUIQ3);
        }
        MenuItem miAddFile = new MenuItem("Add File", new MenuShortcut(KeyEvent.VK_A));
        miAddFile.addActionListener(this);
        file.add(miAddFile);
        if (deviceType == 2) {
            miAddFileUIQ3 = new MenuItem("Add File (UIQ3)");
            miAddFileUIQ3.addActionListener(this);
            file.add(miAddFileUIQ3);
        }
        MenuItem miAddDirectory = new MenuItem("Add Directory", new MenuShortcut(KeyEvent.VK_G));
        miAddDirectory.addActionListener(this);
        file.add(miAddDirectory);
        if (deviceType == 2) {
            miAddDirectoryUIQ3 = new MenuItem("Add Directory (UIQ3)");
            miAddDirectoryUIQ3.addActionListener(this);
            file.add(miAddDirectoryUIQ3);
        }
        MenuItem miExtractAll = new MenuItem("Extract All", new MenuShortcut(KeyEvent.VK_X));
        miExtractAll.addActionListener(this);
        file.add(miExtractAll);
        MenuItem miExtractSelected = new MenuItem("Extract Selected", new MenuShortcut(KeyEvent.VK_Y));
        miExtractSelected.addActionListener(this);
        file.add(miExtractSelected);
        MenuItem miDeleteSelected = new MenuItem("Delete Selected", new MenuShortcut(KeyEvent.VK_D));
        miDeleteSelected.addActionListener(this);
        file.add(miDeleteSelected);
        MenuItem miClose = new MenuItem("Close", new MenuShortcut(KeyEvent.VK_E));
        miClose.addActionListener(this);
        file.add(miClose);
        menuBar.add(file);
        Menu tools = new Menu("Tools");
        MenuItem miPreferences = new MenuItem("Preferences", new MenuShortcut(KeyEvent.VK_P));
        miPreferences.addActionListener(this);
        tools.add(miPreferences);
        MenuItem miHelp = new MenuItem("Help", new MenuShortcut(KeyEvent.VK_H));
        miHelp.addActionListener(this);
        tools.add(miHelp);
        MenuItem miAbout = new MenuItem("About", new MenuShortcut(KeyEvent.VK_T));
        miAbout.addActionListener(this);
        tools.add(miAbout);
        menuBar.add(tools);

        // Maximum size is 640 x 480
        screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        if (screenSize.width > 640) {
            screenSize.width = 640;
        }
        if (screenSize.height > 480) {
            screenSize.height = 480;
        }
        setSize(screenSize);
        show();

        lm = new ListManager();
        setListManager();
        lm.setFont(new Font("Dialog", Font.PLAIN, fontSize));
        lm.setMultipleMode(true);
        lm.addActionListener(this);
        lm.addItemListener(this);
        newFileFlag = false;

        if (deviceType == -1) {
            getDeviceType();
        }

        initialScreen();
    }

    void initialScreen() {
        String s = "jZip by Demo Developer";
        if (screenSize.height == 200) {
            s = "jZip";
        }
        DialogManager dm = new DialogManager(this, s);
        dm.addText("");
        dm.addText("");
        dm.addButton("Menu");
        dm.addButton("Open Zip");
        dm.centerShow();
        if (dm.checkButtonText().equals("Menu")) {
            dm.dispose();
            return;
        }
        dm.dispose();
        // The second argument selects the built-in UIQ3 file list.
        if (deviceType < 2) {
            getArchive(false, false);
        } else {
            getArchive(false, true);
        }
        openArchive();
    }

    void setListManager() {
        setLayout(new BorderLayout());
        add(lm, BorderLayout.CENTER);
        pack();
        show();
        lm.requestFocus();
    }

    void getArchive(boolean newZip, boolean UIQ3) {
        if (UIQ3 == true && newZip == false) {
            String fullPath = getUIQFile();
            if (fullPath.length() > 0) {
                archiveFile = fullPath;
                newFileFlag = false;
            }
            return;
        }
        FileDialog fd;
        if (newZip) {
            fd = new FileDialog(this, "New zip", FileDialog.SAVE);
        } else {
            fd = new FileDialog(this, "Open zip", FileDialog.LOAD);
        }
        fd.show();
        if (fd.getFile() == null) {
            return; // User pressed cancel
        }
        archiveFile = fd.getDirectory() + fd.getFile();
        newFileFlag = false;
        fd.dispose();
        if (newZip == true) {
            if (!archiveFile.endsWith(".zip") && !archiveFile.endsWith(".jar")) {
                archiveFile += ".zip";
            }
            newFileFlag = true;
            lm.removeAll();
            lm.add("No entries in zip");
            timedMessage("Created new zip");
        }
    }

    String getUIQFile() {
        String[] allFiles;
        while (true) {
            DialogManager dm = new DialogManager(this, "Get File");
            TextField tf = dm.addTextField("Dir", UIQDirectory);
            File f = new File(UIQDirectory);
            allFiles = f.list();
            Choice ch = dm.addChoice("Files");
            if (f.list() == null) {
                timedMessage("Empty directory");
            } else {
                for (int i = 0; i < allFiles.length; i++) {
                    dm.addChoiceItem(ch, allFiles[i]);
                }
            }
            dm.addButton("Refresh");
            dm.addOKCancelButtons();
            dm.centerShow();
            if (dm.checkButtons()) {
                UIQDirectory = dm.getUserText(tf);
                if (dm.checkButtonText().equals("Refresh") || f.list() == null) {
                    dm.dispose();
                    continue;
                }
                if (!UIQDirectory.endsWith("/")) {
                    UIQDirectory = UIQDirectory + "/";
                }
                String fullPath = UIQDirectory + dm.getSelectedChoiceString(ch);
                dm.dispose();
                return fullPath;
            }
            dm.dispose();
            return "";
        }
    }

    String getUIQDirectory() {
        while (true) {
            DialogManager dm = new DialogManager(this, "Get Directory");
            TextField tf = dm.addTextField("Dir", UIQDirectory);
            File f = new File(UIQDirectory);
            String[] allFiles = f.list();
            Choice ch = dm.addChoice("Files");
            if (f.list() == null) {
                timedMessage("Empty directory");
            } else {
                for (int i = 0; i < allFiles.length; i++) {
                    dm.addChoiceItem(ch, allFiles[i]);
                }
            }
            dm.addButton("Refresh");
            dm.addOKCancelButtons();
            dm.centerShow();
            if (dm.checkButtons()) {
                UIQDirectory = dm.getUserText(tf);
                if (dm.checkButtonText().equals("Refresh") || new File(UIQDirectory).list() == null) {
                    dm.dispose();
                    continue;
                }
                if (!UIQDirectory.endsWith("/")) {
                    UIQDirectory = UIQDirectory + "/";
                }
                String fullPath = UIQDirectory;
                dm.dispose();
                return fullPath;
            }
            dm.dispose();
            return "";
        }
    }

    void openArchive() {
        if (archiveFile == null) {
            return;
        }
        lm.removeAll();
        vString = new Vector();
        vSize = new Vector();
        vIsDir = new Vector();
        archive = new File(archiveFile);
        untimedMessage("Opening...");
        setZipDirectory();
        try {
            ZipFile zipFile = new ZipFile(archive);
            Enumeration en = zipFile.entries();
            while (en.hasMoreElements()) {
                ZipEntry zipEntry = (ZipEntry) en.nextElement();
                vString.addElement(zipEntry.getName());
                String tempString = "";
                long cSize = zipEntry.getCompressedSize();
                long oSize = zipEntry.getSize();
                long outPercent = 0;
                if (showRatio == 1 || showCompressed == 1 || showOriginal == 1) {
                    tempString += "(";
                }
                if (oSize > 0) {
                    if (showRatio == 1) {
                        outPercent = (oSize - cSize) * 100 / oSize;
                        tempString += " " + String.valueOf(outPercent) + "%";
                    }
                    if (showCompressed == 1) {
                        tempString += " " + String.valueOf(cSize);
                    }
                    if (showOriginal == 1) {
                        tempString += " " + String.valueOf(oSize);
                    }
                }
                if (showRatio == 1 || showCompressed == 1 || showOriginal == 1) {
                    tempString += " )";
                }
                vSize.addElement(tempString);
                vIsDir.addElement(new Boolean(zipEntry.isDirectory()));
            }
            zipFile.close();
        } catch (IOException ex) {
            removeMessage();
            System.out.println(ex);
            timedMessage(ex.getMessage());
            return;
        }
        // also sorts vSize & vIsDir vectors
        sortString(vString, vSize, vIsDir, 0, vString.size() - 1, false);
        for (int n = 0; n < vString.size(); n++) {
            boolean isDirEntry = ((Boolean) vIsDir.elementAt(n)).booleanValue();
            if (isDirEntry) {
                lm.add("> Dir: " + vString.elementAt(n));
            } else {
                lm.add(vString.elementAt(n) + " " + vSize.elementAt(n));
            }
        }
        removeMessage();
        lm.requestFocus();
    }

    void setZipDirectory() {
        if (archive == null) {
            return;
        }
        zipDirectory = extractDirectory.replace('\\', '/');
        if (extractTo == 0) {
            // extract next to the archive
            zipDirectory = archive.getParent();
        }
        if (!zipDirectory.endsWith("/")) {
            zipDirectory += "/";
        }
    }

    String parseName(String s) {
        String s2 = s;
        if (includeDirectory == 0) {
            s2 = s.substring(s.lastIndexOf("/") + 1);
        }
        if (includeDirectory == 2) {
            String parentPath = dropRoot(archive.getParent().replace('\\', '/'));
            if (parentPath.length() > 0 && s.indexOf(parentPath) > -1) {
                s2 = s.substring(parentPath.length() + 1);
            }
        }
        return s2;
    }

    // drop the root of a path: "c:\" or "c:/" on Windows and UIQ, "/" here
    String dropRoot(String s) {
        return s.substring(s.startsWith("/") ? 1 : 3);
    }

    void extractAllFiles() {
        if (archiveFile == null) {
            timedMessage("Please open a zip file");
            return;
        }
        for (int n = 0; n < lm.getItemCount(); n++) {
            lm.select(n);
        }
        extractSelectedFiles();
    }

    void extractSelectedFiles() {
        if (archiveFile == null) {
            timedMessage("Please open a zip file");
            return;
        }
        archive = new File(archiveFile);
        if (!archive.exists()) {
            return;
        }
        if (lm.getItemCount() == 0) {
            timedMessage("No items selected");
            return;
        }
        untimedMessage("Extracting...");
        boolean[] selectedFiles = new boolean[lm.getItemCount()];
        byte[] buffer = new byte[4096];
        for (int n = 0; n < lm.getItemCount(); n++) {
            selectedFiles[n] = lm.isIndexSelected(n);
        }
        try {
            zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(archive), 8192));
            String basePath = new File(zipDirectory).getCanonicalPath();
            if (!basePath.endsWith(File.separator)) {
                basePath += File.separator;
            }
            ZipEntry zipEntry;
            int n = 0;
            while ((zipEntry = zis.getNextEntry()) != null) {
                // get corresponding index
                for (n = 0; n < vString.size(); n++) {
                    if (vString.elementAt(n).equals(zipEntry.getName())) {
                        break;
                    }
                }
                if (!selectedFiles[n]) {
                    continue;
                }
                // Create local directory if needed and write out the file.
                String parsedName = parseName(zipEntry.getName());
                String tempfile = zipDirectory + parsedName;
                tempfile = tempfile.replace('/', File.separatorChar);
                File newFile = new File(tempfile);
                if (!newFile.getCanonicalPath().startsWith(basePath)) {
                    lm.deselect(n);
                    continue;
                }
                if (!zipEntry.isDirectory()) {
                    File temp = new File(newFile.getParent());
                    temp.mkdirs();
                    BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(newFile), 8192);
                    int len;
                    while ((len = zis.read(buffer)) != -1) {
                        bos.write(buffer, 0, len);
                    }
                    bos.close();
                    lm.replaceItem(" > " + parsedName + "  Done", n);
                } else {
                    lm.deselect(n);
                }
            }
            zis.close();
        } catch (IOException ex) {
            System.out.println(ex);
            timedMessage(ex.getMessage());
        }
        removeMessage();
        lm.requestFocus();
    }

    void addFileToZip(boolean UIQ3) {
        if (archiveFile == null) {
            timedMessage("Please open a zip file");
            return;
        }
        if (UIQ3 == true) {
            String fullPath = getUIQFile();
            if (fullPath.length() == 0) {
                return; // User pressed cancel
            }
            addFile = fullPath;
        } else {
            FileDialog fd = new FileDialog(this, "Add File", FileDialog.LOAD);
            if (addFile != null) {
                fd.setFile(addFile);
            }
            fd.show();
            if (fd.getFile() == null) {
                return; // User pressed cancel
            }
            addFile = fd.getDirectory() + fd.getFile();
            fd.dispose();
        }
        processFile(addFile);
        // The zip has now been written, so it is no longer new.
        newFileFlag = false;
        openArchive();
    }

    void processFile(String fileToAdd) {
        archive = new File(archiveFile);
        tempArchive = new File(archive.getParent() + "/" + "jZiptemp.zip");
        source = new File(fileToAdd);
        String compPath = dropRoot(source.getParent()).replace('\\','/') + "/";
        String entryName = parseName(dropRoot(fileToAdd).replace('\\','/'));
        boolean match = false;
        byte[] buffer = new byte[4096];
        try {
            zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(tempArchive), 8192));
            if (newFileFlag == false) {
                ZipEntry zipEntry;
                untimedMessage("Reading zip");
                zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(archive), 8192));
                while ((zipEntry = zis.getNextEntry()) != null) {
                    if (zipEntry.getName().equals(entryName)) {
                        continue;
                    }
                    ZipEntry temp = new ZipEntry(zipEntry.getName());
                    if (zipEntry.isDirectory() == true) {
                         // Create directory entry
                        if (zipEntry.getName().equals(parseName(compPath))) {
                            match = true;
                        }
                        temp.setTime(zipEntry.getTime());
                        zos.putNextEntry(temp);
                        zos.flush();
                        zos.closeEntry();
                    } else {
                        // Create file entry
                        temp.setTime(zipEntry.getTime());
                        zos.putNextEntry(temp);
                        int len;
                        while ((len = zis.read(buffer)) != -1) {
                            zos.write(buffer, 0, len);
                        }
                        zos.flush();
                        zos.closeEntry();
                    }
                    zis.closeEntry();
                }
                zis.close();
            }
            removeMessage();
            untimedMessage("Adding file...");

            // add directory entry for newly added file
            if (match == false && includeDirectory > 0) {
                if (compPath.length() > 1 && parseName(compPath).length() > 0) {
                    ZipEntry dirEntry = new ZipEntry(parseName(compPath));
                    zos.putNextEntry(dirEntry);
                    zos.flush();
                    zos.closeEntry();
                }
            }

            // add file entry for newly added file
            if (entryName.indexOf("jZiptemp.zip") == -1 && fileToAdd.equals(archiveFile) == false) {
                ZipEntry zipEntry = new ZipEntry(entryName);
                zipEntry.setTime(source.lastModified());
                zos.putNextEntry(zipEntry);
                BufferedInputStream bis = new BufferedInputStream(new FileInputStream(source), 8192);
                int len;
                while ((len = bis.read(buffer)) != -1) {
                    zos.write(buffer, 0, len);
                }
                bis.close();
                zos.flush();
                zos.closeEntry();
            }
            zos.finish();
            zos.close();
        } catch (IOException ex) {
            System.out.println(ex);
            removeMessage();
            timedMessage(ex.getMessage());
            // keep the archive as it was and drop the unfinished temp zip
            tempArchive.delete();
            return;
        }
        archive.delete();
        tempArchive.renameTo(archive);
        removeMessage();
    }

    void addDirectoryToZip(boolean UIQ3) {
        String fileToAdd;
        if (archiveFile == null) {
            timedMessage("Please open a zip file");
            return;
        }
        if (UIQ3 == true) {
            fileToAdd = getUIQDirectory();
            if (fileToAdd.length() == 0) {
                return; // User pressed cancel
            }
        } else {
            // Select a file and take the directory
            FileDialog fd = new FileDialog(this, "Add Directory", FileDialog.LOAD);
            if (addFile != null) {
                fd.setFile(addFile);
            }
            fd.show();
            if (fd.getFile() == null) {
                return; // User pressed cancel
            }
            // Take value of directory
            fileToAdd = fd.getDirectory();
            fd.dispose();
        }
        processDirectory(fileToAdd);
        // The zip has now been written, so it is no longer new.
        newFileFlag = false;
        openArchive();
    }

    void processDirectory(String directoryToAdd) {
        archive = new File(archiveFile);
        tempArchive = new File(archive.getParent() + "/" + "jZiptemp.zip");
        source = new File(directoryToAdd);
        String[] list = source.list();
        int count = list.length;
        String compPath = dropRoot(directoryToAdd).replace('\\','/');
        boolean match = false;
        byte[] buffer = new byte[4096];
        try {
            zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(tempArchive), 8192));
            if (newFileFlag == false) {
                ZipEntry zipEntry;
                untimedMessage("Reading zip");
                zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(archive), 8192));
                while ((zipEntry = zis.getNextEntry()) != null) {
                    // Ignore matching files in the source folder
                    boolean ignore = false;
                    for (int n = 0; n < count; n++) {
                        String temp = parseName(dropRoot(directoryToAdd + list[n]).replace('\\','/'));
                        if (zipEntry.getName().equals(temp)) {
                            ignore = true;
                        }
                    }
                    if (ignore == true || zipEntry.getName().indexOf("jZiptemp.zip") > -1) {
                        continue;
                    }
                    ZipEntry temp = new ZipEntry(zipEntry.getName());
                    if (zipEntry.isDirectory() == true) {
                        if (zipEntry.getName().equals(parseName(compPath))) {
                            match = true;
                        }
                        // Create directory entry
                        temp.setTime(zipEntry.getTime());
                        zos.putNextEntry(temp);
                        zos.flush();
                        zos.closeEntry();
                    } else {
                        // Create file entry
                        temp.setTime(zipEntry.getTime());
                        zos.putNextEntry(temp);
                        int len;
                        while ((len = zis.read(buffer)) != -1) {
                            zos.write(buffer, 0, len);
                        }
                        zos.flush();
                        zos.closeEntry();
                    }
                    zis.closeEntry();
                }
                zis.close();
            }
            removeMessage();
            untimedMessage("Adding directory...");

            // add directory entry for newly added file
            if (match == false && includeDirectory > 0) {
                if (compPath.length() > 1 && parseName(compPath).length() > 0) {
                    ZipEntry dirEntry = new ZipEntry(parseName(compPath));
                    zos.putNextEntry(dirEntry);
                    zos.flush();
                    zos.closeEntry();
                }
            }

            // add file entries
            String name = archiveFile.replace('\\','/');
            name = name.substring(name.lastIndexOf("/") + 1);
            for (int n = 0; n < count; n++) {
                File temp = new File(directoryToAdd + list[n]);
                // Skip sub-directories
                if (temp.isDirectory() == false) {
                    String entryName = parseName(dropRoot(directoryToAdd + list[n]).replace('\\','/'));
                    // Don't add current archive!
                    if (entryName.indexOf("jZiptemp.zip") == -1 && entryName.indexOf(name) == -1) {
                        ZipEntry fileEntry = new ZipEntry(entryName);
                        fileEntry.setTime(temp.lastModified());
                        zos.putNextEntry(fileEntry);
                        // copy bytes from input to output
                        BufferedInputStream bis =
                            new BufferedInputStream(new FileInputStream(temp), 8192);
                        int len;
                        while ((len = bis.read(buffer)) != -1) {
                            zos.write(buffer, 0, len);
                        }
                        bis.close();
                        zos.flush();
                        zos.closeEntry();
                    }
                }
            }
            zos.finish();
            zos.close();
        } catch (IOException ex) {
            System.out.println(ex);
            removeMessage();
            timedMessage(ex.getMessage());
            // keep the archive as it was and drop the unfinished temp zip
            tempArchive.delete();
            return;
        }
        archive.delete();
        tempArchive.renameTo(archive);
        removeMessage();
    }

    void deleteSelectedFromZip() {
        if (archiveFile == null) {
            timedMessage("Please open a zip file");
            return;
        }
        archive = new File(archiveFile);
        if (!archive.exists()) {
            return;
        }
        untimedMessage("Deleting...");
        File temp = new File(archive.getParent() + "/" + "jZiptemp.zip");
        boolean failed = false;
        boolean[] selectedFiles = new boolean[lm.getItemCount()];
        byte[] buffer = new byte[4096];
        for (int n = 0; n < lm.getItemCount(); n++) {
            // gives the index 0,1,2,etc for selected
            selectedFiles[n] = lm.isIndexSelected(n);
        }
        try {
            zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(archive), 8192));
            zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(temp), 8192));
            ZipEntry zipEntry;
            int n;
            newFileFlag = true;
            while ((zipEntry = zis.getNextEntry()) != null) {
                for (n = 0; n < vString.size(); n++) {
                    if (vString.elementAt(n).equals(zipEntry.getName())) {
                        break;
                    }
                }
                if (selectedFiles[n]) {
                    continue;
                }
                // at least one entry is kept, so the zip is not empty
                newFileFlag = false;
                ZipEntry newEntry = new ZipEntry(zipEntry.getName());
                newEntry.setTime(zipEntry.getTime());
                zos.putNextEntry(newEntry);
                if (zipEntry.isDirectory() == true ) {
                    // Create directory entry
                    zis.closeEntry();
                    zos.flush();
                    zos.closeEntry();
                } else {
                    // Create file entry
                    int len;
                    while ((len = zis.read(buffer)) != -1) {
                        zos.write(buffer, 0, len);
                    }
                    zis.closeEntry();
                    zos.flush();
                    zos.closeEntry();
                }
            }
            if (newFileFlag == true) {
                // every entry is deleted: the catch and finally blocks leave a root entry
                throw new IOException("Zip is empty");
            }
            zis.close();
            zos.finish();
            zos.close();
            removeMessage();
        } catch (IOException ex) {
            removeMessage();
            if (!"Zip is empty".equals(ex.getMessage())) {
                // reading or writing failed: keep the archive as it was
                System.out.println(ex);
                timedMessage(ex.getMessage());
                failed = true;
                newFileFlag = false;
                return;
            }
            timedMessage("Zip is empty");
            newFileFlag = true;
            lm.removeAll();
            lm.add("No entries in zip");
            return;
        } finally {
            if (newFileFlag == true) {
                try {
                    zis.close();
                    // write a single root entry so the zip is not empty
                    ZipEntry zipEntry = new ZipEntry("/");
                    zos.putNextEntry(zipEntry);
                    zos.close();
                } catch (IOException ex1) {
                }
            }
            if (failed == true) {
                temp.delete();
            } else {
                archive.delete();
                temp.renameTo(archive);
            }
            if (newFileFlag == false) {
                openArchive();
            }
        }
    }

    void loadProperties() {
        deviceType = -1;
        props = new Properties();
        File file = new File("jZip.ini");
        if (file.exists() == true) {
            try {
                BufferedInputStream inStream =
                    new BufferedInputStream(new FileInputStream(file), 8192);
                props.load(inStream);
                inStream.close();
                extractTo = getInt("extractTo");
                extractDirectory = props.getProperty("extractDirectory");
                deviceType = getInt("deviceType");
                UIQDirectory = props.getProperty("UIQDirectory");
                includeDirectory = getInt("includeDirectory");
                fontSize = getInt("fontSize");
                showRatio = getInt("showRatio");
                showCompressed = getInt("showCompressed");
                showOriginal = getInt("showOriginal");
            } catch (IOException ex) {
            }
        }
        // Setup defaults if needed
        if (extractTo == -1) {
            extractTo = 0; // Put into current directory
        }
        if (extractDirectory == null) {
            extractDirectory = "c:\\jZip\\";
        }
        if (UIQDirectory == null) {
            UIQDirectory = "c:/media files/document/";
        }
        if (includeDirectory == -1) {
            includeDirectory = 0; // no sub-directories
        }
        if (fontSize <= 0) {
            fontSize = 10; // default is font size 10
        }
        if (showRatio == -1) {
            showRatio = 0; // don't show
        }
        if (showCompressed == -1) {
            showCompressed = 0; // don't show
        }
        if (showOriginal == -1) {
            showOriginal = 0; // don't show
        }
    }

    void saveProperties() {
        untimedMessage("Saving preferences...");
        props = new Properties();
        File file = new File("jZip.ini");
        putInt("extractTo", extractTo);
        props.put("extractDirectory", extractDirectory);
        putInt("deviceType", deviceType);
        props.put("UIQDirectory", UIQDirectory);
        putInt("includeDirectory", includeDirectory);
        putInt("fontSize", fontSize);
        putInt("showRatio", showRatio);
        putInt("showCompressed", showCompressed);
        putInt("showOriginal", showOriginal);
        try {
            FilterOutputStream outStream =
                new BufferedOutputStream(new FileOutputStream(file), 8192);
            props.save(outStream, "jZip properties file - do not edit");
            outStream.close();
        } catch (IOException ex) {
            System.out.println(ex);
            untimedMessage(ex + " in saveProperties");
        }
        removeMessage();
    }

    void getDeviceType() {
        int oldDeviceType = deviceType;
        DialogManager dm = new DialogManager(this, "Device Type");
        Choice ch = dm.addChoice("Choose");
        dm.addChoiceItem(ch, "PC");
        dm.addChoiceItem(ch, "UIQ2");
        dm.addChoiceItem(ch, "UIQ3");
        dm.addButton("OK");
        dm.centerShow();
        deviceType = dm.getSelectedChoiceItem(ch);
        if (deviceType == 2 && deviceType != oldDeviceType) {
            updateFileMenu();
        }
        dm.dispose();
    }

    void updateFileMenu() {
        // Add UIQ3 menu items
        miOpenUIQ3 = new MenuItem("Open Zip (UIQ3)");
        miOpenUIQ3.addActionListener(this);
        file.insert(miOpenUIQ3, 2);
        miAddFileUIQ3 = new MenuItem("Add File (UIQ3)");
        miAddFileUIQ3.addActionListener(this);
        file.insert(miAddFileUIQ3, 4);
        miAddDirectoryUIQ3 = new MenuItem("Add Directory (UIQ3)");
        miAddDirectoryUIQ3.addActionListener(this);
        file.insert(miAddDirectoryUIQ3, 6);
    }

    void showPreferences() {
        int oldDeviceType = deviceType;
        DialogManager dm = new DialogManager(this, "Preferences");
        Choice ch1 = dm.addChoice("Extract to directory");
        dm.addChoiceItem(ch1, "Current");
        dm.addChoiceItem(ch1, "Default");
        dm.setSelectedChoice(ch1, extractTo);
        TextField tf1 = dm.addTextField("Default directory", extractDirectory);
        Choice ch2 = dm.addChoice("Include sub-directories");
        dm.addChoiceItem(ch2, "None");
        dm.addChoiceItem(ch2, "Absolute");
        dm.addChoiceItem(ch2, "Relative");
        dm.setSelectedChoice(ch2, includeDirectory);
        Choice ch3 = dm.addChoice("Font size");
        dm.addChoiceItem(ch3, "10");
        dm.addChoiceItem(ch3, "12");
        dm.addChoiceItem(ch3, "14");
        if (fontSize == 10) {
            dm.setSelectedChoice(ch3, 0);
        }
        if (fontSize == 12) {
            dm.setSelectedChoice(ch3, 1);
        }
        if (fontSize == 14) {
            dm.setSelectedChoice(ch3, 2);
        }
        Choice ch4 = dm.addChoice("Show ratio");
        dm.addChoiceItem(ch4, "No");
        dm.addChoiceItem(ch4, "Yes");
        dm.setSelectedChoice(ch4, showRatio);
        Choice ch5 = dm.addChoice("Show compressed size");
        dm.addChoiceItem(ch5, "No");
        dm.addChoiceItem(ch5, "Yes");
        dm.setSelectedChoice(ch5, showCompressed);
        Choice ch6 = dm.addChoice("Show original size");
        dm.addChoiceItem(ch6, "No");
        dm.addChoiceItem(ch6, "Yes");
        dm.setSelectedChoice(ch6, showOriginal);
        Choice ch7 = dm.addChoice("Device");
        dm.addChoiceItem(ch7, "PC");
        dm.addChoiceItem(ch7, "UIQ2");
        dm.addChoiceItem(ch7, "UIQ3");
        dm.setSelectedChoice(ch7, deviceType);
        dm.addOKCancelButtons();
        dm.centerShow();
        if (dm.checkButtonText().equals("Cancel")) {
            dm.dispose();
            return;
        }
        extractTo = dm.getSelectedChoiceItem(ch1);
        extractDirectory = dm.getUserText(tf1);
        setZipDirectory();
        includeDirectory = dm.getSelectedChoiceItem(ch2);
        int fontChoice = dm.getSelectedChoiceItem(ch3);
        if (fontChoice == 0) {
            fontSize = 10;
        }
        if (fontChoice == 1) {
            fontSize = 12;
        }
        if (fontChoice == 2) {
            fontSize = 14;
        }
        lm.setFont(new Font("Dialog", Font.PLAIN, fontSize));
        showRatio = dm.getSelectedChoiceItem(ch4);
        showCompressed = dm.getSelectedChoiceItem(ch5);
        showOriginal = dm.getSelectedChoiceItem(ch6);
        deviceType = dm.getSelectedChoiceItem(ch7);
        if (deviceType == 2 && deviceType != oldDeviceType && miOpenUIQ3 == null) {
            updateFileMenu();
        }
        dm.dispose();
        openArchive(); // refresh list
    }

    void showHelp() {
        File source = new File("jZip.jar");
        if (source.exists() == false) {
            timedMessage("Could not find help file");
            return;
        }
        untimedMessage("Loading help");
        tm = new TextManager("", 0, 0, TextManager.SCROLLBARS_VERTICAL_ONLY);
        tm.setFont(new Font("Dialog", Font.PLAIN, fontSize));
        tm.setEditable(false);
        byte[] buffer = new byte[4096];
        long textSize = 0;
        try {
            ZipFile zipFile = new ZipFile(source);
            Enumeration en = zipFile.entries();
            while (en.hasMoreElements()) {
                ZipEntry zipEntry = (ZipEntry) en.nextElement();
                textSize = zipEntry.getSize();
                if (zipEntry.getName().indexOf("jZipHelp") > -1) {
                    break;
                }
            }
            zipFile.close();
            StringBuffer sb = new StringBuffer( (int)textSize);
            zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(source), 8192));
            ZipEntry zipEntry;
            while ((zipEntry = zis.getNextEntry()) != null) {
                if (zipEntry.getName().indexOf("jZipHelp") == -1) {
                    continue;
                }
                int len;
                while ((len = zis.read(buffer)) != -1) {
                    sb.append(new String(buffer, 0, len));
                }
                zis.closeEntry();
            }
            zis.close();
            tm.append(sb.toString());
        } catch (IOException ex) {
            System.out.println(ex);
            removeMessage();
            timedMessage(ex.getMessage());
            return;
        }
        add(tm, BorderLayout.CENTER, 0);
        fp = new FooterPanel();
        add(fp, BorderLayout.SOUTH, 0);
        fp.b1.addActionListener(this);
        pack();
        show();
        tm.requestFocus();
        removeMessage();
    }

    void showAbout() {
        DialogManager dm = new DialogManager(this, "About jZip");
        dm.addText2("jZip version 2.01");
        dm.addText2("(c) Demo Developer 2003-2006");
        dm.addText2("http://www.demo-developer.example");
        dm.addText2("email contact@demo-developer.example");
        dm.addButton("OK");
        dm.centerShow();
        dm.dispose();
    }

    // quicksort of v1 by lower-case name, keeping v2 and v3 in step
    void sortString(Vector v1, Vector v2, Vector v3,
                    int left, int right, boolean descending) {
        if (v1 == null || v1.size() < 2) {
            return;
        }
        int i = left;
        int j = right;
        String pivot = (String) v1.elementAt( (left + right) / 2);
        pivot = lowerCase(pivot);
        do {
            if (descending == true) {
                while ((i < right) && (pivot.compareTo(lowerCase( (String) v1.elementAt(i))) < 0)) {
                    i++;
                }
                while ((j > left) && (pivot.compareTo(lowerCase( (String) v1.elementAt(j))) > 0)) {
                    j--;
                }
            } else {
                while ((i < right) && (pivot.compareTo(lowerCase( (String) v1.elementAt(i))) > 0)) {
                    i++;
                }
                while ((j > left) && (pivot.compareTo(lowerCase( (String) v1.elementAt(j))) < 0)) {
                    j--;
                }
            }
            if (i < j) {
                String temp = (String) v1.elementAt(i);
                v1.setElementAt(v1.elementAt(j), i);
                v1.setElementAt(temp, j);
                temp = (String) v2.elementAt(i);
                v2.setElementAt(v2.elementAt(j), i);
                v2.setElementAt(temp, j);
                Boolean b = (Boolean) v3.elementAt(i);
                v3.setElementAt(v3.elementAt(j), i);
                v3.setElementAt(b, j);
            }
            if (i <= j) {
                i++;
                j--;
            }
        }
        while (i <= j);
        if (left < j) {
            sortString(v1, v2, v3, left, j, descending);
        }
        if (i < right) {
            sortString(v1, v2, v3, i, right, descending);
        }
    }

    String lowerCase(String s) {
        return s.toLowerCase();
    }

    void timedMessage(String s) {
        if (messageThread != null) {
            // this message takes the place of the one still shown
            remove(timedLabel);
        }
        untimedMessage(s);
        timedLabel = label;
        if (messageThread == null) {
            messageThread = new Thread(this, "Message");
            messageThread.start();
        }
    }

    void untimedMessage(String s) {
        label = new Label(s, Label.CENTER);
        Font f = new Font("sansserif", Font.PLAIN, 12);
        label.setFont(f);
        // use default platform caption colors
        label.setBackground(SystemColor.activeCaption);
        label.setForeground(SystemColor.activeCaptionText);
        FontMetrics fm = label.getFontMetrics(f);
        setLayout(null);
        add(label, 0);
        Rectangle r = getBounds();
        Rectangle r1 = label.getBounds();
        // place the label near the top right corner
        r1.x = r.width - fm.stringWidth(s) - 5 - 20;
        r1.y = getInsets().top + 5;
        r1.width = fm.stringWidth(s) + 15;
        r1.height = 17;
        label.setBounds(r1);
        show();
        // restore the border layout
        setLayout(new BorderLayout());
    }

    void removeMessage() {
        remove(label);
    }

    void putInt(String key, int value) {
        props.put(key, String.valueOf(value));
    }

    int getInt(String key) {
        Integer i = new Integer( -1);
        if (props.getProperty(key) != null) {
            i = new Integer(props.getProperty(key));
        }
        return i.intValue();
    }

    public Dimension getPreferredSize() {
        return screenSize;
    }

    public Dimension getMinimumSize() {
        return screenSize;
    }


    // ItemListener Methods

    public void itemStateChanged(ItemEvent ie) {
        iSelected = ( (Integer) ie.getItem()).intValue();
    }


    // WindowListener Methods

    public void windowActivated(WindowEvent we) {}

    public void windowClosed(WindowEvent we) {}

    public void windowClosing(WindowEvent we) {
        saveProperties();
        System.exit(0);
    }

    public void windowDeactivated(WindowEvent we) {}

    public void windowDeiconified(WindowEvent we) {}

    public void windowIconified(WindowEvent we) {}

    public void windowOpened(WindowEvent we) {}

    // ActionListener methods

    public void actionPerformed(ActionEvent ae) {
        if (ae.toString().indexOf("menuitem") > 0) {
            MenuItem mi = (MenuItem) ae.getSource();
            if (mi.getLabel().equals("Preferences")) {
                showPreferences();
            }
            if (mi.getLabel().equals("Help")) {
                showHelp();
            }
            if (mi.getLabel().equals("About")) {
                showAbout();
            }
            if (mi.getLabel().equals("Open Zip")) {
                // The second argument selects the built-in UIQ3 file list.
                getArchive(false, false);
                openArchive();
            }
            if (mi.getLabel().equals("Open Zip (UIQ3)")) {
                getArchive(false, true);
                openArchive();
            }
            if (mi.getLabel().equals("New Zip")) {
                getArchive(true, false);
            }
            if (mi.getLabel().equals("Add File")) {
                addFileToZip(false);
            }
            if (mi.getLabel().equals("Add File (UIQ3)")) {
                addFileToZip(true);
            }
            if (mi.getLabel().equals("Add Directory")) {
                addDirectoryToZip(false);
            }
            if (mi.getLabel().equals("Add Directory (UIQ3)")) {
                addDirectoryToZip(true);
            }
            if (mi.getLabel().equals("Extract All")) {
                extractAllFiles();
            }
            if (mi.getLabel().equals("Extract Selected")) {
                extractSelectedFiles();
            }
            if (mi.getLabel().equals("Delete Selected")) {
                deleteSelectedFromZip();
            }
            if (mi.getLabel().equals("Close")) {
                saveProperties();
                System.exit(0);
            }
        }
        if (ae.getActionCommand().equals("OK")) {
            remove(tm);
            remove(fp);
            lm.requestFocus();
        }
    }

    // Runnable methods

    public void run() {
        try {
            Thread.sleep(2000);
        } catch (InterruptedException iex) {
        }
        remove(timedLabel);
        messageThread = null;
    }
}
