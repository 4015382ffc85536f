/*
 * Lets a joint drag its attached points in the XY plane. tmpStartMove records the press position
 * and a copy of each target point's 2D position, and tmpMoving must follow it, because it offsets
 * from those saved copies rather than from the current positions. The targets come from
 * getTargetPoints, which merges children and childp and drops the one matched by name. Each
 * point's name decides whether its X moves mirrored, moves directly or stays fixed, while Y always
 * follows the drag. setRelpos later writes pos2D back into each SegmentPoint, and makeDrawShape
 * unions the per-point shapes built by the parent class.
 */
package gui2d.bodymanager;

import core.SegmentJoint;
import core.SegmentPoint;

import java.awt.Point;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Point2D;

import javax.vecmath.Vector3d;

/**
XY平移関節のbodyManager、
*/
public class SegmentJointBodyManagerXY extends SegmentJointBodyManager 
{
	
	/**
	 * Mouse position at the press; every drag delta in tmpMoving is measured from here.
	 */
	private Point2D.Double startMovePos = new Point2D.Double();
	/**
	 * Positions at the press, index-aligned with the array getTargetPoints returns; tmpMoving
	 * needs this set first.
	 */
	private Point2D.Double[] arrayPrevPos = null;
	
	/**
	 * An axis that would flip sign or fall below this magnitude is clamped to MIN with the pressed
	 * sign, e.g. prev x=8 and candidate -3 gives 5*8/8 = 5.
	 */
	double MIN = 5; //移動後の座標の絶対値の最小値
	
	protected SegmentJointBodyManagerXY(SegmentJoint jointA, SegmentJointBodyManager parentA, SegmentJointBodyManagerTop topA)
	{
		//親クラスのコンストラクタが呼ばれる
		super(jointA, parentA, topA);
	}
	
	/** マウスドラッグ時に動作させる*/
	public void tmpStartMove(Point point)
	{
	    //親子関係の移動対象となるSegmentPointBodyManagerセット
		SegmentPointBodyManager[] targetPoints = getTargetPoints();
		//マウスをクリックした位置の保存
		startMovePos = new Point2D.Double(point.x, point.y);
		//現在のuserObjectの位置を保存
		arrayPrevPos = new Point2D.Double[targetPoints.length];
		// Copies are stored, not references, because tmpMoving overwrites pos2D while the drag
		// continues.
		for (int i=0; i<targetPoints.length; i++)
			arrayPrevPos[i] = new Point2D.Double(targetPoints[i].pos2D.x, targetPoints[i].pos2D.y);
 
	}

	/** マウスドラッグ時に動作させる*/
	public void tmpMoving(Point point)
	{
		// Recomputed on each call, so it must match the length and order seen in tmpStartMove for
		// arrayPrevPos indices to line up.
		SegmentPointBodyManager[] targetPoints = getTargetPoints();
		
		///以下の関数は目に見えるGUIの位置変換のみ
		// 変換後のuserObjectの位置を保存する
		boolean bSetNewX = true;
		// These flags are shared by all points: if any point clamps an axis, no point gets that
		// axis this step, so the points keep their relative layout on it.
		boolean bSetNewY = true;
		double[] newX = new double[targetPoints.length];
		double[] newY = new double[targetPoints.length];
		for (int i=0; i<targetPoints.length; i++)
		{
			
			// The delta is the same for every point; e.g. press at (100,50) and drag to (110,53)
			// gives x=10, y=3.
			double x = point.x - startMovePos.x;
  			double y = point.y - startMovePos.y;
 			//符号が反転するかMIN未満になる軸はMINに制限し、その軸は更新しない
 			if(targetPoints[i].getName().indexOf(decodeString(""))!=-1)
			{
			     //X値は反転方向、Y値はそのまま移動
			   newX[i] = arrayPrevPos[i].x-x;
			   // With x=10 and a pressed x of 20, the mirrored branch gives newX=10, so X moves
			   // against the mouse.
			   newY[i] = arrayPrevPos[i].y+y;
			   if(arrayPrevPos[i].x*newX[i]<0 || Math.abs(newX[i])<MIN){
			   	newX[i] = MIN*arrayPrevPos[i].x/Math.abs(arrayPrevPos[i].x);
			   	bSetNewX = false;
			   }
			   if(arrayPrevPos[i].y*newY[i]<0 || Math.abs(newY[i])<MIN){
			   	newY[i] = MIN*arrayPrevPos[i].y/Math.abs(arrayPrevPos[i].y);
			   	bSetNewY = false;
			   }
			} else if(targetPoints[i].getName().indexOf(decodeString(""))!=-1){
			   //X値とY値をそのまま移動
			   newX[i] = arrayPrevPos[i].x+x;
			   newY[i] = arrayPrevPos[i].y+y;
			   if(arrayPrevPos[i].x*newX[i]<0 || Math.abs(newX[i])<MIN){
				    newX[i] = MIN*arrayPrevPos[i].x/Math.abs(arrayPrevPos[i].x);
				  	bSetNewX = false;
			   }
			   if(arrayPrevPos[i].y*newY[i]<0 || Math.abs(newY[i])<MIN){
			  		newY[i] = MIN*arrayPrevPos[i].y/Math.abs(arrayPrevPos[i].y);
			  		bSetNewY = false;
			   }
			}else {
			  //Y軸値のみ移動
			  newX[i] = arrayPrevPos[i].x;
			  newY[i] = arrayPrevPos[i].y+y;
			  if(arrayPrevPos[i].y*newY[i]<0 || Math.abs(newY[i])<MIN){
			  	newY[i] = MIN*arrayPrevPos[i].y/Math.abs(arrayPrevPos[i].y);
			  	bSetNewY = false;		
			  }
			  }
				
		}
		// New values are written only after every point has been checked, so a clamp on a later
		// point still blocks earlier ones.
		if(bSetNewX) {
		for (int i=0; i<targetPoints.length; i++)
		{
			targetPoints[i].pos2D.x = newX[i];
		}
		}
		if(bSetNewY) {
		for (int i=0; i<targetPoints.length; i++)
		{
			targetPoints[i].pos2D.y = newY[i];
		}
		}
	}


	//Vector3dでRelPosを計算 今回は Z値は使わない 
	private Vector3d calcRelPosFromPos2D(SegmentPoint thisPoint, Point2D.Double pos2D)
	{
		// The copy keeps edits off the vector returned by getRelposUnit; X and Y are replaced and
		// Z is kept from it.
		Vector3d relposUnit = new Vector3d(thisPoint.getRelposUnit());
		relposUnit.x = pos2D.x;
		relposUnit.y = pos2D.y;
		
		return relposUnit;
	}


	/** 保存用のRelPosをpos2Dから再設定 */
	protected void setRelpos()
	{
		SegmentPointBodyManager[] targetPoints = getTargetPoints();
		for (int i=0; i<targetPoints.length; i++)
		{
			// pos2D is taken as the new relative position directly, so this must run after the
			// drag has settled pos2D.
			Vector3d newRelPos = calcRelPosFromPos2D(targetPoints[i].thisPoint, targetPoints[i].pos2D);
			targetPoints[i].thisPoint.setRelPos(newRelPos);
		}
	}
	
	
	protected Shape makeDrawShape(AffineTransform parentAffin, SegmentPointBodyManager[] tmpChildp)
	{
		Area[] pointArea;
		pointArea = new Area[tmpChildp.length];

		for (int i=0; i<tmpChildp.length; i++)
		{
			SegmentPointBodyManager[] tmp = new SegmentPointBodyManager[1];
			tmp[0] = tmpChildp[i];
			// The parent builds the shape from a one-element array, so each point gets its own
			// shape; a null result is left out of the union.
			Shape tmpShape = super.makeDrawShape(parentAffin, tmp);
			if (tmpShape != null) pointArea[i] = new Area(tmpShape);
		}

		Area tmpShape = new Area();
		for (int i=0; i<pointArea.length; i++)
		{
			if (pointArea[i] == null) continue;
			tmpShape.add(pointArea[i]);
		}
		// Stored in the drawingShape field as well as returned; an empty Area results when no
		// point produced a shape.
		drawingShape = tmpShape;

		return drawingShape;
	}
	

	

	// 繋がるポイントのうち excludeのNameを持つものを抜いた結果を返す
	protected SegmentPointBodyManager[] getTargetPoints()
	{
		// Indices run over children first and then childp, as if the two arrays were joined; each
		// name match lowers the result size by one.
		int numTarget = children.length + childp.length;
		int exceptIndex = -1;
		for (int i=0; i<numTarget; i++)
		{
			if (i < children.length)
			{
				if (children[i].getName().equals(decodeString("")))
				{
					exceptIndex = i;
					numTarget--;
				}
			}
			else
			{
				if (childp[i-children.length].getName().equals(decodeString("")))
				{
					exceptIndex = i;
					numTarget--;
				}
			}
		}

		SegmentPointBodyManager[] tmpTargets = new SegmentPointBodyManager[numTarget];

		int j=0;
		// Second pass over the full joined range, copying every index except the one recorded as
		// excepted.
		for (int i=0; i<children.length + childp.length; i++)
		{
			if (i < children.length)
			{
				if (exceptIndex != i)
				{
						tmpTargets[j] = children[i];
						j++;
				}
			}
			else
			{
				if (exceptIndex != i)
				{
						tmpTargets[j] = childp[i-children.length];
						j++;
				}
			}

		}
		return tmpTargets;

	}

/**
 * XORs each character with a five-character key that cycles by position; strings shorter than two
 * characters are returned as given.
 */
private static String decodeString(String str0) {
				/* 暗号化された文字列 */
				char[] strCodeArray = str0.toCharArray();
				/* XORキー */
				char[] toadCodes = { 'M', 'R', '^', 'm', '\\' };
				/* 2文字以上の場合のみ各文字を復号 */
				for (int dwPosition = 0, dwLength = strCodeArray.length; dwLength > 1 ? dwPosition < dwLength : false; dwPosition++) {
								/* 現在の文字を読み出して */
								char chCurrent = strCodeArray[dwPosition];
								/* 位置に応じたキーとXOR */
								int dwCi = dwPosition % toadCodes.length;
								// A position of 7 uses key index 7 % 5 = 2.
								strCodeArray[dwPosition] = (char) (chCurrent ^ toadCodes[dwCi]);
				}
				/* 文字列が戻った */
				return new String(strCodeArray);
}


}
