/*
 * Extends the Swing file chooser so it remembers the last location through Environment. Each
 * non-null getSelectedFile result is passed to Environment.setLastAccessDir, and showOpenDialog
 * then opens in Environment.lastAccessDir. setSelectedFile ignores directories while the chooser
 * is in files-only mode.
 */
package util;

import java.awt.Component;
import java.io.File;

import javax.swing.JFileChooser;

import lorvovik.Environment;

public class CustomFileChooser extends JFileChooser
{
    public CustomFileChooser() {
    }
    
    public CustomFileChooser(final String s) {
        super(s);
    }
    
    public CustomFileChooser(final File file) {
        super(file);
    }
    
    public void setSelectedFile(final File selectedFile) {
        final boolean a = Resources.flag;
        if (!a) {
            // In files-only mode a directory is never taken as the selection
            if (this.getFileSelectionMode() == FILES_ONLY && selectedFile != null && selectedFile.isDirectory()) {
                return;
            }
        }
        super.setSelectedFile(selectedFile);
    }
    
    public File getSelectedFile() {
        final File selectedFile = super.getSelectedFile();
        if (!Resources.flag) {
            if (selectedFile != null) {
                // Runs on every call with a non-null selection, not only when a dialog closes.
                Environment.setLastAccessDir(selectedFile);
            }
        }
        return selectedFile;
    }
    
    public int showOpenDialog(final Component component) {
        // Only the open dialog is redirected; save and custom dialogs keep whatever current
        // directory is already set.
        this.setCurrentDirectory(new File(Environment.lastAccessDir));
        return super.showOpenDialog(component);
    }
}
