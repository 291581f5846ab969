/*
 * Builds configured JFileChooser dialogs for opening folders, files or molecule files and for
 * saving files or molecule collections, and starts each one in a directory remembered for the
 * calling class. The factories fix the title, approve text, start directory, selection mode and
 * filters, and each show method creates a fresh chooser from them. An approved chooser reports its
 * current directory to the global LastWorkingDirectoryManager under the class name, and later
 * choosers read it back when no existing start directory is given. The default manager remembers
 * nothing, so until another is installed the fallback is USER_HOME.
 */
package com.beldetia.markush.gui.util;

import beldetia.common.swing.io.output.ArrayStorageHandler;
import beldetia.common.swing.io.output.FileSaver;
import beldetia.common.swing.io.output.StorageHandler;
import beldetia.common.swing.io.ui.filefilter.MoleculeFilterUtil;
import beldetia.marvin.view.MDocStorage;
import beldetia.struc.Molecule;

import com.beldetia.markush.util.ListUtils;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;

/**
 * {@link JFileChooser} dialog for selecting a file and remembering the last working directory. The class
 * stores the last directory with separate key for each class that use any method of the class.
 */
public final class FileSelector {

    public static final String USER_HOME;

    private static final File USER_HOME_FILE;

    /**
     * Volatile, so a manager installed through setGlobalManager is seen on all threads; the
     * initial no-op manager sends every lookup to the USER_HOME_FILE fallback.
     */
    private static volatile LastWorkingDirectoryManager lastWorkingDirectoryManager
            = new NopLastWorkingDirectoryManager();

    static {
        final File docDir = new File(SystemUtils.USER_HOME, "Documents");
        // On Windows the Documents folder inside the home directory is used when it exists; on
        // other systems, or when that folder is missing, the plain home directory is used.
        USER_HOME = SystemUtils.IS_OS_WINDOWS && docDir.exists()
                    ? docDir.getAbsolutePath()
                    : SystemUtils.USER_HOME;
        USER_HOME_FILE = new File(USER_HOME);
    }

    /**
     * The class whose fully qualified name is the key for the remembered directory.
     */
    private final Class<?> cls;
    private final String title;
    private final String approveText;
    private final File startDir;
    private final int fileSelectionMode;
    private final List<FileFilter> fileFilters;

    private FileSelector(final Class<?> cls, final String title,
                         final String approveText, final File startDir,
                         int fileSelectionMode, final Collection<FileFilter> fileFilters) {

        this.cls = cls;
        this.title = title;
        this.approveText = approveText;
        this.startDir = startDir;
        this.fileSelectionMode = fileSelectionMode;
        this.fileFilters = ListUtils.copyOf(fileFilters);
    }

    public static FileSelector newFolderSelector(Class<?> cls, final String title,
                                                 final String approveText, final File startDir) {
        // The single Folders filter accepts everything, so only the DIRECTORIES_ONLY mode limits
        // what can be picked.
        return new FileSelector(cls, title, approveText, startDir, JFileChooser.DIRECTORIES_ONLY,
                ListUtils.of(new AllFilesFilter("Folders")));
    }

    public static FileSelector newFileSelector(final Class<?> cls, final String title, final String approveText,
                                               final File startDir, final Collection<FileFilter> filters) {
        return newFileSelector(cls, title, approveText, startDir, filters, true);
    }

    public static FileSelector newFileSelector(final Class<?> cls, final String title, final String approveText,
                                               final File startDir, final Collection<FileFilter> filters,
                                               boolean addAllFilesFilter) {
        Collection<FileFilter> fileFilters = filters;
        if (addAllFilesFilter) {
            // The catch-all filter goes after the caller's filters because Swing's built-in
            // accept-all filter is switched off in createFileChooser.
            fileFilters = Stream.concat(fileFilters.stream(), Stream.of(new AllFilesFilter("All files")))
                    .collect(Collectors.toList());
        }
        return new FileSelector(cls, title, approveText, startDir, JFileChooser.FILES_ONLY, fileFilters);
    }

    public static FileSelector newOpenMolFileSelector(final Class<?> cls, final String title, final String approveText,
                                                      final File startDir) {
        return newFileSelector(cls, title, approveText, startDir, MoleculeFilterUtil.generateImportMoleculeFileFilters());
    }

    public static FileSelector newSaveMolFileSelector(final Class<?> cls, final String title, final String approveText,
                                                      final File startDir, final Molecule mol) {
        // No catch-all filter is added here, so every selectable filter is an export filter for
        // the given molecule.
        return newFileSelector(cls, title, approveText, startDir, MoleculeFilterUtil.generateExportFileFilters(mol),
                false);
    }

    /**
     * Saves a collection of molecules into a file with the specified format, and remembers the chosen file location.
     *
     * @param cls             the class whose key stores the previous save destination directory
     * @param molecules       the molecules to be saved into a single file
     * @param defaultFileName the file name without the extension
     * @param defaultFormat   the extension of the file and a format identifier of the supported formats
     * @param startDir        the starting directory to show in the file chooser
     * @param dialogParent    the file chooser dialog is displayed relative to this component
     * @throws IllegalArgumentException if the molecule collection is empty
     * @throws IOException if saving to file fails
     */
    public static void saveMolecules(Class<?> cls, Collection<Molecule> molecules, String defaultFileName,
                                     String defaultFormat, File startDir, Component dialogParent)
            throws IOException {
        // An empty collection is rejected before any dialog is shown.
        if (molecules.isEmpty()) {
            throw new IllegalArgumentException();
        }
        final FileSaver fileSaver = new FileSaver(true, FileSaver.WriteBOM.OFF);
        fileSaver.setFormat(defaultFormat);
        final StorageHandler exportStorageHandler = new ArrayStorageHandler(molecules.toArray(new Molecule[0]));
        // Example: default name structures and format sdf propose structures.sdf inside the
        // directory resolved by getWorkingDirectory.
        final File destination = new File(getWorkingDirectory(cls, startDir), defaultFileName + "." + defaultFormat);
        try {
            fileSaver.saveStorage(exportStorageHandler, destination, dialogParent, null);
            final File selectedFile = fileSaver.getFile();
            // Only a non-null file from the saver updates the directory remembered under cls, and
            // the stored value is that file's parent.
            if (selectedFile != null) {
                saveWorkingDirectory(cls, selectedFile.getParentFile());
            }
        } catch (MDocStorage.RecordUnavailableException e) {
            // The storage failure is rethrown as IOException so callers handle a single checked
            // exception type.
            throw new IOException(e);
        }
    }

    public File showOpenDialog(final Component dialogParent) {
        final JFileChooser fc = createFileChooser();
        int result = fc.showOpenDialog(dialogParent);
        // Null means the dialog was cancelled or closed.
        return result == JFileChooser.APPROVE_OPTION ? fc.getSelectedFile() : null;
    }

    public File[] showMultipleOpenDialog(final Component dialogParent) {
        final JFileChooser fc = createFileChooser();
        fc.setMultiSelectionEnabled(true);
        int result = fc.showOpenDialog(dialogParent);
        if (result == JFileChooser.APPROVE_OPTION) {
            File[] files = fc.getSelectedFiles();
            // An approved dialog yields an array, empty if no files came back, while null is kept
            // to mean cancellation.
            return files == null ? new File[0] : files;
        }
        else {
            return null;
        }
    }

    public File showSaveDialog(final Component dialogParent) {
        return showSaveDialog(dialogParent, null);
    }

    public File showSaveDialog(final Component dialogParent, final String defaultFileName) {
        final JFileChooser fc = createFileChooser();
        if (defaultFileName != null) {
            fc.setSelectedFile(new File(defaultFileName));
        }
        int result = fc.showSaveDialog(dialogParent);
        return result == JFileChooser.APPROVE_OPTION ? getSelectedFileWithExtension(fc) : null;
    }

    private static File getSelectedFileWithExtension(final JFileChooser fc) {
        File file = fc.getSelectedFile();
        // An extension is appended only when the typed name has none and the active filter is a
        // FileNameExtensionFilter; for example result under a filter whose first extension is mol
        // becomes result.mol, while result.sdf, or any name under an AllFilesFilter, is kept as
        // typed.
        if (StringUtils.isEmpty(FilenameUtils.getExtension(file.getAbsolutePath()))) {
            if (fc.getFileFilter() instanceof FileNameExtensionFilter) {
                file = new File(String.format("%s.%s", file.getAbsolutePath(),
                        ((FileNameExtensionFilter) fc.getFileFilter()).getExtensions()[0]));
            }
        }
        return file;
    }

    public JFileChooser createFileChooser() {
        // A new chooser is built on each call, and its subclass records the directory on approval.
        final JFileChooser chooser = new SaveDirFileChooser(cls);
        chooser.setCurrentDirectory(getWorkingDirectory(cls, startDir));
        chooser.setDialogTitle(title);
        chooser.setApproveButtonText(approveText);
        chooser.setFileHidingEnabled(true);
        // Swing's own accept-all filter is turned off so only the configured filters, including
        // any AllFilesFilter, are offered.
        chooser.setAcceptAllFileFilterUsed(false);
        chooser.setFileSelectionMode(fileSelectionMode);
        fileFilters.forEach(chooser::addChoosableFileFilter);

        return chooser;
    }

    private static File getWorkingDirectory(Class<?> cls, File startDir) {
        // Resolution order: an existing startDir first, then the directory remembered under the
        // class name, then USER_HOME_FILE; a startDir that does not exist on disk is ignored.
        return startDir != null && startDir.exists() ? startDir :
                lastWorkingDirectoryManager.loadLastWorkingDirectory(cls.getName())
                        .orElse(USER_HOME_FILE);
    }

    private static void saveWorkingDirectory(final Class<?> cls, final File directory) {
        lastWorkingDirectoryManager.saveLastWorkingDirectory(cls.getName(), directory);
    }

    private static class SaveDirFileChooser extends JFileChooser {

        private final Class<?> cls;

        SaveDirFileChooser(final Class<?> cls) {
            this.cls = cls;
        }

        @Override
        public int showDialog(Component parent, String approveButtonText) {
            // showOpenDialog and showSaveDialog both go through showDialog, so this single
            // override records the directory for both.
            final int result = super.showDialog(parent, approveButtonText);
            if (result == JFileChooser.APPROVE_OPTION) {
                // Stores the directory the chooser was showing at approval, not the parent of the
                // selected file.
                saveWorkingDirectory(cls, getCurrentDirectory());
            }
            return result;
        }
    }

    public static abstract class LastWorkingDirectoryManager {

        protected abstract Optional<File> loadLastWorkingDirectory(String key);

        protected abstract void saveLastWorkingDirectory(String key, File directory);

        /**
         * Replaces the manager used by every FileSelector; being protected, it is reachable only
         * from subclasses and from the package.
         */
        protected static void setGlobalManager(LastWorkingDirectoryManager manager) {
            lastWorkingDirectoryManager = manager;
        }

    }

    private static class NopLastWorkingDirectoryManager extends LastWorkingDirectoryManager {

        @Override
        public Optional<File> loadLastWorkingDirectory(String key) {
            // Empty means nothing is remembered, which sends getWorkingDirectory to its
            // USER_HOME_FILE fallback.
            return Optional.empty();
        }

        @Override
        public void saveLastWorkingDirectory(String key, File directory) {
            // NOP
        }

    }

    private static class AllFilesFilter extends FileFilter {

        String description;

        public AllFilesFilter(String description) {
            this.description = description;
        }

        /**
         * Accepts every file and directory; only its description tells the Folders filter from the
         * All files filter.
         */
        @Override
        public boolean accept(File f) { return true; /* accept all files of all kinds */ }

        @Override
        public String getDescription() { return description; }

    }

}
