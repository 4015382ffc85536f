/*
 * Saves a project as a trj file plus three side files: body header, polygon data and keys. In
 * trial mode, trajectories of more than 10 frames are refused. With no file given, a save chooser
 * supplies one. The side-file names come from a base path chosen by the file's extension. Once the
 * user confirms overwriting the trj file, the header, polygon and keys files are written, and
 * traj.save writes the trj last.
 */
package lorvovik;

import display.BodyTraj;

import java.io.File;
import java.io.FileWriter;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import util.CustomFileChooser;
import util.Logger;
import util.Resources;
import util.Utils;

/**
 *  <code>BodyTrajFileWriter</code> 
 *  trjファイル作成用クラス
*/
public class BodyTrajFileWriter {
	/**
	 *trjファイル書き出し
	 */
	public static void write(MainFrame frame, 
		BodyTraj traj, File file) {
		// The trial build stops here with an error dialog and writes nothing.
		if (Environment.trial) {
			if (traj.getNumOfFrame() > 10) {
				JOptionPane.showMessageDialog(null,
					Resources.textBundle.getString(
						decrypt("")),
					Resources.textBundle.getString(
						decrypt("")),
					JOptionPane.ERROR_MESSAGE);
				return;
			}
		}
		// This remembers whether the caller supplied a file, which decides at the end whether the
		// current project changes.
		File originalFile = file;
		if (file == null) {
			CustomFileChooser fc = 
				new CustomFileChooser(
					Environment.getLastAccessDir());
			fc.setDialogType(JFileChooser.SAVE_DIALOG);
			javax.swing.filechooser.FileFilter trjFilter = 
				MiscFileFilter.createTrjFilter();
			fc.setFileFilter(trjFilter);
			int rtnVal = fc.showSaveDialog(frame);
			if (rtnVal != JFileChooser.APPROVE_OPTION) {
				Logger.log(
					decrypt(""));
				return;
			}
			file = fc.getSelectedFile();
		}
		// If the extension equals the tested one, the path before the last period is the base and
		// the chosen file itself is the trj. Otherwise the full path is the base and the trj name
		// gets a suffix, so walk.old gives walk.old plus that suffix.
		String extention = Utils.getExtension(file);
		String filename;
		if (extention != null) {
			if (extention.equals(
				decrypt(""))) {
				String filePath = file.getAbsolutePath();
				int periodIndex = 
					filePath.lastIndexOf('.');
				filePath = filePath.substring(0, 
					periodIndex);
				//  ヘッダーファイル
				Environment.setBodyHeaderFilename(
					filePath+"."+
					decrypt(""));
				// ポリゴンファイル 
				Environment.setPolygonFilename(
					filePath+"."+
					decrypt(""));
				//  keysファイル 
				Environment.setKeysFilename(
					filePath+"."+
					decrypt(""));
				filename = file.getAbsolutePath();
			}
			else {
				Environment.setBodyHeaderFilename(
					file.getAbsolutePath()+"."+
					decrypt(""));
				Environment.setPolygonFilename(
					file.getAbsolutePath()+"."+
					decrypt(""));
				Environment.setKeysFilename(
				file.getAbsolutePath()+"."+
				decrypt(""));
				filename = 
					file.getAbsolutePath()+
				"."+decrypt("");
			}
		} else {
			Environment.setBodyHeaderFilename(
				file.getAbsolutePath()+"."+
				decrypt(""));
			Environment.setPolygonFilename(
				file.getAbsolutePath()+"."+
				decrypt(""));
			Environment.setKeysFilename(
			file.getAbsolutePath()+"."+
			decrypt(""));
			//  trjファイル 
			filename = 
				file.getAbsolutePath() +
				"."+decrypt("");
		}
		try {
			File outputFile = new File(filename);
			// Only the trj file is checked. Existing side files are overwritten without asking.
			if (outputFile.exists()) {
				  int retVal = JOptionPane.showConfirmDialog(frame,
					  outputFile.getName()
					  + Resources.textBundle.getString(
						  decrypt("")),
					  Resources.textBundle.getString(
						  decrypt("")), 
					  JOptionPane.YES_NO_OPTION);
				  if (retVal != JOptionPane.YES_OPTION) {
					  Logger.log(
						  decrypt(""));
					  return;
				}
			}
			// BVHファイルヘッダの出力
			FileWriter headerFileWriter = 
				new FileWriter(Environment.getBodyHeaderFilename());
			frame.getMainPanel().
				getBody2DManipulationPanel().
				getBody2DManager().getBody().saveBVHHeader(
					headerFileWriter);
			headerFileWriter.write(
				decrypt(""));
			headerFileWriter.write(
				decrypt(""));
			headerFileWriter.write(
				decrypt(""));
			headerFileWriter.close();
			// ポリゴン情報を保存
			frame.getMainPanel().
			getBodyTrajManipulatePanel().
			getPolygonBody().savePolygonData(
			Environment.getPolygonFilename());
			// keysファイルの保存
			frame.getMainPanel().
				body2DManager.getBody().
				writeKeysFile(Environment.getKeysFilename());
			//  3Dデータファイル保存先名出力
			Logger.log(
				decrypt("")+
				filename);
			// By this point the side files have been written.
			traj.save(filename, frame);
			Environment.setLastAccessDir(
				new File(filename));
			// 保存先を選択した場合のみプロジェクトを更新
			if (originalFile == null) {
				Environment.setCurrentProj(outputFile, frame);
			}
		} catch (Exception e) {
			// Failures are only logged. Files written before the failure are left as they are.
			Logger.logException(e);
		}
	}
	//文字列の復号
	private static String decrypt(String str){
	// Same XOR scheme as the reader's decoders, with this class's own five-entry key.
	char []chars = str.toCharArray();
	for(int i=0;i<chars.length;i++)chars[i]=
		(char)(chars[i]^
		(new int[]{48,1,50,87,
		98})[i%5]);
	return new String(chars);}
}
