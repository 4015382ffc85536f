package display;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

import lorvovik.Environment;

/**
 * データをLightwave用データに書き出すクラス
 */
public class LightwaveExport
{
	//############## メソッド ###############
	
	/**
	 * LightWave用データ書き出し
	 * @param filePath 出力先ファイル
	 * @param traj
	 * @param sampleRate サンプリングレート
	 * @return 書き出せた場合true
	 */
	public static boolean saveLWS3(String filePath, BodyTraj traj, int sampleRate){
		//書き込み用ファイルのフレーム数
		int TOTAL_FRAME = (int)Math.round((traj.tf() - traj.t0())*sampleRate);
		int l = 15;
		//celのBuffer
		String swp = zkmToString("");
		String strBuffer = zkmToString("");
		String strEnd = zkmToString("");
		//平行移動回転のx,y,z
		String[][] tblXYZ = {
				{ "", "", "" },
				{ zkmToString(""), zkmToString(""), "" },
				{ "", zkmToString(""), "" },
				{ zkmToString(""), zkmToString(""), "" },
				{ "", zkmToString(""), "" },
				{ "", zkmToString(""), "" },
				{ "", zkmToString(""), "" },
				{ "", zkmToString(""), "" },
				{ zkmToString(""), zkmToString(""), "" },
				{ zkmToString(""), zkmToString(""), "" },
				{ "", zkmToString(""), "" },
				{ "", zkmToString(""), "" },
				{ "", zkmToString(""), "" },
				{ "", zkmToString(""), "" }
		};
		//平行移動, 回転の値
		String[] cel = new String[TOTAL_FRAME];
		
		//顔が設定されているかどうかのチェック用にファイル 
		File faceCheck = new File(Environment.LORVOVIK_HOME + zkmToString(""));
		boolean b_face = faceCheck.exists();
		
		if(b_face){
			try{
				String fileDir = Environment.LORVOVIK_HOME + Environment.LORVOVIK_CHAR + zkmToString("");
				fileDir.replace('\\', '/');
				
				//読み込み用ファイル
				BufferedReader fileIn = new BufferedReader(new FileReader(faceCheck));
				
				//出力ファイル
				PrintWriter fileOut = new PrintWriter(new BufferedWriter(new FileWriter(filePath)));
				
				//LWSテンプレートファイル読み込み
				BufferedReader fileLWS3 = new BufferedReader(new FileReader(fileDir + zkmToString("")));
				
				String faceLine;
				String[] faceStr;
				
				//lwsファイルのprint
				fileOut.println(zkmToString(""));
				fileOut.println(zkmToString(""));
				fileOut.println(zkmToString(""));
				fileOut.println(zkmToString("") + TOTAL_FRAME);
				fileOut.println(zkmToString(""));
				fileOut.println(zkmToString(""));
				fileOut.println(zkmToString("") + TOTAL_FRAME);
				fileOut.println(zkmToString(""));
				fileOut.println(zkmToString(""));
				fileOut.println(zkmToString("") + sampleRate + "\n");
				
				int j, k;
				//サンプリング分の配列を作成
				for(j=0; j<TOTAL_FRAME; j++){
					cel[j] = " " + chop(j*(1.0/sampleRate));
				}
				
				//tblXYZの行番号(オブジェクトごとに進める)
				int obj = -1;
				
				l1:
				while((faceLine=fileLWS3.readLine()) != null){
					//対象外の行はそのまま書き込む
					if(!faceLine.startsWith(zkmToString(""))){
						fileOut.println(faceLine);
						continue l1;
					}
					
					//オブジェクト名を取り出してパスと連結
					faceStr = faceLine.split(" ");
					String objName = faceStr[2];
					fileOut.println(zkmToString("") + fileDir + objName);
					
					//チャンネルの開始行まで書き写す
					l2:
					while(true){
						faceLine = fileLWS3.readLine();
						if(faceLine.startsWith(zkmToString("")))
							break l2; 
						fileOut.println(faceLine);
					}
					fileOut.println(faceLine);
					
					for(j=0; j<9; j++){
						fileOut.println(fileLWS3.readLine());
						fileOut.println(fileLWS3.readLine());
						fileOut.println(zkmToString("") + TOTAL_FRAME);
						
						switch(j){
						case 0:
							if(objName.startsWith(zkmToString(""))){
								for(k=0; k<TOTAL_FRAME; k++){
									fileOut.println(swp + fileIn.readLine() + cel[k] + strEnd);
								}
							}
							else{
								for(k=0; k<TOTAL_FRAME; k++){
									fileOut.println(swp + tblXYZ[obj][0] + cel[k] + strEnd);
								}
							}
							break;
						case 1:
							if(objName.startsWith(zkmToString(""))){
								for(k=0; k<TOTAL_FRAME; k++){
									fileOut.println(swp + fileIn.readLine() + cel[k] + strEnd);
								}
							}
							else{
								for(k=0; k<TOTAL_FRAME; k++){
									fileOut.println(swp + tblXYZ[obj][1] + cel[k] + strEnd);
								}
							}
							break;
						case 2:
							if(objName.startsWith(zkmToString(""))){
								for(k=0; k<TOTAL_FRAME; k++){
									fileOut.println(swp + fileIn.readLine() + cel[k] + strEnd);
								}
							}
							else{
								for(k=0; k<TOTAL_FRAME; k++){
									fileOut.println(swp + tblXYZ[obj][2] + cel[k] + strEnd);
								}
							}
							break;
						case 3:
						case 4:
						case 5:
							//回転は顔ファイルの値を書き込む
							for(k=0; k<TOTAL_FRAME; k++){
								fileOut.println(swp + fileIn.readLine() + cel[k] + strEnd);
							}
							break;
						default:
							for(k=0; k<TOTAL_FRAME; k++){
								fileOut.println(strBuffer + cel[k] + strEnd);
							}
							break;
						}
						
						fileOut.println(fileLWS3.readLine());
						fileOut.println(fileLWS3.readLine());
					}
					obj++;
				}
				
				fileLWS3.close();
				fileOut.close();
				fileIn.close();
			}
			catch(IOException e){
				e.printStackTrace();
				faceCheck.delete();
				return false;
			}
			faceCheck.delete();
			return true;
		}
		return b_face;
	}
	
	/**
	 * Maya用ファイル書き出し
	 * @param filePath 出力先ファイル
	 * @param traj
	 */
	public static boolean saveMAYA(String filePath, BodyTraj traj) {

		boolean err = false;
		PrintWriter fileOut = null;
		
		try {
			fileOut = new PrintWriter(new BufferedWriter(new FileWriter(filePath)));
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
				
		// 読み込み元ファイルを作成
		String swp = Environment.LORVOVIK_HOME + Environment.LORVOVIK_CHAR + zkmToString("");
		swp.replace('\\', '/');
		BufferedReader fileIn = null;
		
		try {
			fileIn = new BufferedReader(new FileReader(swp + zkmToString("")));
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		
		String fileLine = new String();
		String result;
		
		try {
			while((fileLine = fileIn.readLine()) != null){
				
				if(!fileLine.startsWith(zkmToString(""))) {
					fileOut.println(fileLine);
				}
				else {
					result = fileLine.split(" ")[1];
					
					System.out.println(zkmToString("") + result);
					
					if(result.equals(zkmToString(""))){
						//全てのフレームのBody3Dオブジェクトを生成
						Body3D[] bd3D = new Body3D[traj.getNumOfFrame()];
						for(int i=0; i<traj.getNumOfFrame(); i++){
							bd3D[i] = new Body3D();
							//取得したいフレームを読み込み
							traj.getKeyFrame(i, bd3D[i]);
							IK.set3D(bd3D[i]);
						}
						traj.body._root.printMAYAFormatHierarchy(bd3D, fileOut, 0);
					}
					else if(result.equals(zkmToString(""))) {
						traj.body._root.printMAYAFormatConnection(fileOut, 0);
					}
					else if(!result.equals(zkmToString(""))) {
						System.err.println(zkmToString("") + result);
					}
				}
				
				fileOut.checkError();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		
		return err;
	}

	/**
	 * 探索文字列の位置から8文字を超える部分を切り捨てる。
	 * @param numIn
	 * @return 
	 */
	static String chop(double numIn){
		//インプットを文字列型に変換
		String strLwoIn = String.valueOf(numIn);
		
		int idxChop = strLwoIn.indexOf("");
		
		//見つからない場合は そのまま返す。
		if(idxChop <= 0){
			return (strLwoIn);
		}
		
		//文字列のの文字数を取得
		int len = strLwoIn.length();
		//位置から8文字を超える部分を切り取る
		if(len >idxChop+8){
			strLwoIn = strLwoIn.substring(0, idxChop+8);
		}
		
		return strLwoIn;
	}
	
	/**
	 * 文字列復号
	 * @param str String 復号化したい文字列
	 * @return 復号後の文字列
	 */
	private static String zkmToString(final String str){
	    char dec[] = str.toCharArray();
	    int i = 0;
	    do {
	      dec[i] = (char)(dec[i] ^ ((i%5==0) ? 69 : ((i%5==1) ? 101 : ((i%5==2) ? 44 : ((i%5==3) ? 46 : 114)))));
	      i++;
	    } while(i<dec.length);
	    return String.copyValueOf(dec);
	  }
}
