/*
 * Loads a trj project: a four-line header naming the movie, body, polygon and keys files, an
 * optional offset, then trajectory data read by traj.load. read shows a modal dialog with no
 * buttons and does the loading on a separate thread. That thread waits for the dialog to appear
 * and tries each header path first as written, then inside the trj file's directory. It then
 * pushes the first key frame into the 2D and 3D panels. getLineNumber counts the lines after a
 * marker token, and read hands that count to traj before the thread starts.
 */
package lorvovik;

import display.Body;
import display.Body2D;
import display.Body3D;
import display.BodyTraj;
import display.BodyTrajManipulatePanel;
import display.PolygonBody;

import java.awt.Cursor;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.StreamTokenizer;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import util.Logger;
import util.Resources;

/** <code>BodyTrajFileReader</code> 
    trjファイル読み込み用クラス
*/
public class BodyTrajFileReader
{
	/**trjファイル読み込み*/
	public static void read(
		final MainFrame frame, final BodyTraj traj, final File file)
	{
		//行数の取得
		final int lines = getLineNumber(file.getAbsolutePath());
		// The message and title are resource texts whose keys are decoded at run time by decrypt.
		String msg="";
		msg+=Resources.textBundle.getString(
			decrypt(""));
		msg+=decrypt("");
		// The empty options array gives the pane no buttons, so it closes only from code or
		// through the window listener below.
		final JOptionPane optionPane = new JOptionPane( msg,
				JOptionPane.INFORMATION_MESSAGE,
				JOptionPane.YES_NO_OPTION, null, 
				new Object[]{});
		// traj gets the pane and the line count before the loader thread calls traj.load with the
		// same count.
		traj.setOptionPane(optionPane);
		traj.setMaximum(lines);
		final JDialog dialog = optionPane.createDialog(null,
			Resources.textBundle.getString(
				decrypt("")));
		// The close box does not dispose the dialog; the listener sets a pane value and hides it
		// instead, which lets show() return while loading goes on.
		dialog.setDefaultCloseOperation(
			JDialog.DO_NOTHING_ON_CLOSE);
		//ダイアログを閉じる際のリスナ
		dialog.addWindowListener(new WindowAdapter() 
		{
			public void windowClosing(WindowEvent we)
			{
				optionPane.setValue(
					decryptClose(""));
				dialog.setVisible(false);
			}
		});
		//ローダスレッド生成
		Thread loader =	new Thread()
		{ 
			public void run() 
			{ 
				Body body = null;
				BodyTrajManipulatePanel bodyTrajManipulatePanel = 
					frame.getMainPanel().getBodyTrajManipulatePanel();
				try
				{
					//カーソルの形を待機表示にする
					Cursor cur = new Cursor(Cursor.WAIT_CURSOR);
					frame.setCursor(cur);
					//ダイアログが表示されるのを待つ
					while(!dialog.isShowing())
					{
						sleep(50);
					}
					//パスの取得
					String path = file.getAbsolutePath().substring(0,
						file.getAbsolutePath().lastIndexOf(File.separator) + 1);
					File modelFile;
					//プロジェクトパネルの2D座標(Body2DCoordinateManager)を取得
					Body2DCoordinateManager
						body2DCoordinateManager=
							bodyTrajManipulatePanel.
								getBody2DCoordinateManager();
					body2DCoordinateManager.getBodyClickPanel().
						setIsLoading(true);
					
					Vector keyFrameData = new Vector();
					Body2D body2D;
					Float key;
					String tmpName;
					File polyFile = null;
					int offsetX=0,offsetY=0;
					//新たなproject
					frame.getMainPanel().newTrj();
					//サブ画面がすでに作成されている場合
					if(frame.isMovieFileOpenFrame())
					{
						//サブ画面を削除する
						frame.deleteMovieFileOpenFrame();
					}
					BufferedReader br;
					FileReader fIn;
					//ファイル読み込み準備
					fIn = new FileReader(file.getAbsoluteFile());
					br = new BufferedReader(fIn);
					//映像ファイル読み込み
					tmpName=br.readLine();
					modelFile = new File(tmpName);
					String movieFileName=modelFile.getName();
					if(!modelFile.exists())
					{
						modelFile = new File(
							path + movieFileName);
						if(modelFile.exists())
						{
							Logger.log(
								decryptLoad("")+
								modelFile.getAbsolutePath());
							frame.createMovieFileOpenFrame
								(modelFile);
						}
					} else {
						Logger.log(
							decryptLoad("")+
							modelFile.getAbsolutePath());
						frame.createMovieFileOpenFrame
							(modelFile);
					}
					//3D bodyファイル読み込み
					tmpName = br.readLine();
					modelFile = new File(tmpName);
					if(modelFile.exists())
					{
						Logger.log(
							decryptLoad("")+
							modelFile.getAbsolutePath());
						Environment.setLastAccessDir(modelFile);
						body = frame.updateBody(
							modelFile.getAbsolutePath());
					} else {
						modelFile = new File(path + tmpName);
						if(modelFile.exists())
						{
							Logger.log(
								decryptLoad("")+
								modelFile.getAbsolutePath());
							Environment.setLastAccessDir(modelFile);
							body = frame.updateBody(
								modelFile.getAbsolutePath());
						}
					}
					//ポリゴンファイル読み込み（存在する場合のみ設定）
					tmpName = br.readLine();
					File pFile = new File(tmpName);
					if(pFile.exists())
					{
						polyFile = pFile;
						Logger.log(
							decryptLoad("")+
							polyFile.getAbsolutePath());
					}
					else {
						pFile = new File(path + tmpName);
						if(pFile.exists())
						{
							polyFile = pFile;
							Logger.log(
							decryptLoad("")+
							polyFile.getAbsolutePath());
						}
					}
					//2D頂点座標ファイル察知
					tmpName = br.readLine();
					File kFile = new File(tmpName);
					if(!kFile.exists())
						kFile = new File(path + tmpName);
					
					//Locationの取得
					StreamTokenizer parser =  
						new StreamTokenizer(br);
					parser.nextToken();
					if(parser.ttype == StreamTokenizer.TT_WORD)
					{
						if(parser.sval.equals(
							decryptLoad("")))
						{
							parser.nextToken();
							offsetX = (int)parser.nval;
							parser.nextToken();
							offsetY = (int)parser.nval;
						}
						//体のヘッダーファイルの読み込み完了
						fIn.close();
						Logger.log(
							decryptLoad("")+
							traj.getNumOfFrame());
					}
					else //LOCATIONがない場合
					{
						//体のヘッダーファイルの読み込み完了
						
						fIn.close();
						Logger.log(
							decryptLoad("")+
							traj.getNumOfFrame());
					}
					// Old key frames are removed before traj.load fills new ones.
					traj.deleteAllKeyFrame();
					
					
					
					if(polyFile != null)
					{
						//ポリゴン情報を読み込み
						Logger.log(
							decryptLoad("")+
							polyFile.getAbsolutePath());
						bodyTrajManipulatePanel.getPolygonBody().updatePolygonBody(
							body, polyFile.getAbsolutePath());
						//3D設定ダイアログのポリゴンリストを更新
						bodyTrajManipulatePanel.updatePolygonBody(body);
					}
					Thread.yield();
					// traj.load reopens the trj file by its path, so closing fIn above does not
					// affect it.
					traj.load(file.getAbsolutePath(), 
						frame, lines);
					
					if(kFile.exists())
						body.readKeysFile(
							kFile.getAbsolutePath());
					else
						System.err.println(
							decryptLoad(""));
					
					Body3D body3D = bodyTrajManipulatePanel.getBody3D();
					PolygonBody polygonBody = 
						bodyTrajManipulatePanel.getPolygonBody();
					bodyTrajManipulatePanel.getFrame3D().setCharMenu(
						polygonBody.polygonSet);
					// This puts the first key frame into body3D. Its time is then used below as
					// the lookup key for the matching 2D pose.
					traj.getKeyFrame(0, body3D);
					//分割数（最小20）
					int divisions = 
						(int)(((double)traj.tf() - traj.t0()) / 0.1);
					if(divisions < 20)
						divisions = 20;
					Logger.log(
						decryptLoad("")+divisions+
						decryptLoad("")+(1.0 / (divisions - 1)));
					key = new Float(body3D.getTime());
					Logger.log(
						decryptLoad("")+key);
					// Float keys must match exactly. If no pose is stored under that time, body2D
					// is null and the next call throws into the catch block.
					body2D = (Body2D)traj.getBody2Ds().get(key);
					Logger.log(
						decryptLoad("")+body2D);
					Logger.log(
						decryptLoad("")+
						body2D.getBody2DPartPositions().toString());
					// The 2D pose is shown, the 3D pose is recomputed, the polygons are refreshed,
					// and the image is shifted by the header offsets and rescaled.
					body2DCoordinateManager.setBody2D(body2D);
					body2DCoordinateManager.getBodyClickPanel().Calc3D(body2D);
					body2DCoordinateManager.getBodyClickPanel().updatePolygonBody();
					body2DCoordinateManager.getBodyClickPanel().moveImage(
						offsetX, offsetY);
					body2DCoordinateManager.getBodyClickPanel().repaint();
					body2DCoordinateManager.getBodyClickPanel().setCurrentScale(
						body2D.getScale());
					if(body3D == null)
						Logger.log(
							decryptLoad(""));
					fIn.close();
					Logger.log(
						decryptLoad(""));
					body2DCoordinateManager.getBodyClickPanel().
						setIsLoading(false);
					// The file becomes the current project only when every step above succeeded.
					Environment.setCurrentProj(file, frame);
					
					dialog.dispose();
					Cursor defaultCursor =
						new Cursor(Cursor.DEFAULT_CURSOR);
					frame.setCursor(defaultCursor);
				} catch (Exception e)
				{
					Logger.logException(e);
					Cursor defaultCursor =new Cursor(
						Cursor.DEFAULT_CURSOR);
					frame.setCursor(defaultCursor);
					dialog.dispose();
				}
			}
		};
		// The loader starts first. show() then blocks because the dialog from createDialog is
		// modal.
		loader.start();
		try
		{
			dialog.show();
		}
		catch (Exception e)
		{
			;
		}
	}
	
	//行数を返す
	static int getLineNumber(String fileName)
	{
		int curline=0,endline=0;
            try
            {
                InputStreamReader is = new FileReader(fileName);
				StreamTokenizer st = new StreamTokenizer(is);
			 
				st.commentChar('#');// #以降はコメントとして扱う
			 
				//目印の文字列が見つかるかファイル末尾までループ
				while(st.nextToken() != StreamTokenizer.TT_EOF) 
				{
					if(st.sval == null || !st.sval.equals(
						decrypt("")))
						continue;
					break;
				}
				curline = st.lineno();
				//ファイル末尾まで読み飛ばす
				while(st.nextToken() != 
					StreamTokenizer.TT_EOF);
				endline = st.lineno();
				is.close();
            } catch(Exception e) 
            {
                Logger.log(
                    decrypt("")+e);
                e.printStackTrace();
            }
            return endline - curline;	
	}
	
	
	
	
	//文字列の復号
	private static String decrypt(String str){
	// Each char is XORed with a five-entry key repeating by index modulo 5. The output has the
	// input's length, and applying the method twice returns the input.
	char []chars = str.toCharArray();
	for(int i=0;i<chars.length;i++)chars[i]=
		(char)(chars[i]^
		(new int[]{126,16,23,21,
		104})[i%5]);
	return new String(chars);}
	
	
	
	
	
	//文字列の復号（ローダスレッド用）
	private static String decryptLoad(String str){
	// Same scheme as decrypt with its own key.
	char []chars = str.toCharArray();
	for(int i=0;i<chars.length;i++)chars[i]=(char)(chars[i]^(new int[
	]{89,78,71,111,
	114})[i%5]);
	
	
	return new String(chars);}
	
	
	
	
	
	//文字列の復号（ダイアログを閉じる際のリスナ用）
	private static String decryptClose(String str){
	// Same scheme as decrypt with its own key.
	char []chars = str.toCharArray();
	for(int i=0;i<chars.length;i++)chars[i]=(char)(chars[i]^(new int[
	]{40,40,57,90,
	83})[i%5]);
	return new String(chars);}
}
