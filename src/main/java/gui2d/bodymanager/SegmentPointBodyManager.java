/*
 * Holds the 2D screen state of one SegmentPoint: its position relative to the parent joint
 * (pos2D), the starting position that reset restores, and a link to a mirror-pair body. The
 * constructor projects the 3D relative position into the plane, and makeRelation finds the pair
 * through top by a transformed name and mirrors X onto it. getAbsPos sums offsets up the parent
 * chain, and paint, drawName and drawPoint place their output with that sum. drawPoint stores the
 * ellipse it draws in pointShape, and getContains hit-tests against that stored shape, so a click
 * is tested against the most recent paint.
 */
package gui2d.bodymanager;

import core.SegmentPoint;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.TextAttribute;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.text.AttributedString;
import java.util.Vector;

import javax.vecmath.Vector3d;

/**
   SegmentPointのBodyManager
 */
public class SegmentPointBodyManager
{

	protected SegmentPoint thisPoint;	//関連するSegmentPoint(ModelManagerで指定されたもの)

	protected SegmentJointBodyManagerTop top = null;	//このBodyを保持するTopみたいなもの
	protected SegmentJointBodyManager parent = null;	//親になるJointのBody
	protected SegmentPointBodyManager pairSegPoint = null; //対になるSegmentPointBodyManagerのPointerを持っておく

	protected Shape pointShape = new Ellipse2D.Double();
	protected Point2D.Double pos2DInit;			//すべての動作がない時の位置
	protected Point2D.Double pos2D;			//このBodyの位置

	protected double pointRadius = 2;	//2d平面上のSegmentPointの半径

	protected double THRESHOLD = 0.0001; //点とみなすクリアラインの距離[m](=10^-4 [m]は0.1[mm])

	int FONTSIZE=6;

        public static int flag=0;
        public static int a;


	protected SegmentPointBodyManager(SegmentPoint thisPointA, SegmentJointBodyManager parentA, SegmentJointBodyManagerTop topA)
	{
		thisPoint = thisPointA;
		top = topA;
		parent = parentA;

		//2D座標の設定
		Vector3d relpos = thisPoint.getRelpos();
		// theta uses only X and Y, but r is the full 3D length, so Z is folded into the planar
		// distance: relpos (3,0,4) gives theta 0, r 5, pos2D (5,0).
		double theta = Math.atan2 (relpos.y , relpos.x);
		double r = relpos.length();
		pos2D = new Point2D.Double(r * Math.cos(theta), r * Math.sin(theta));
		//pos2DInitの設定
		pos2DInit = new Point2D.Double(r * Math.cos(theta), r * Math.sin(theta));
	}

	/**
	 * Clears the links to top, parent and pair; the SegmentPoint itself stays referenced.
	 */
	protected void destroy()
	{
		top = null;
		parent = null;
		pairSegPoint = null;
	}

	/**
	 * Checks two name markers in turn and swaps the first occurrence for its counterpart; returns
	 * null when neither is present, which makeRelation treats as having no pair.
	 */
	protected static String getPairString(String str)
	{
		//対になる名前に置き換える

			if (str.indexOf(decodeString("")) != -1) return str.replaceFirst(decodeString(""), decodeString(""));

			if (str.indexOf(decodeString("")) != -1) return str.replaceFirst(decodeString(""), decodeString(""));

		return null;
	}


	protected void reset()
	{
		pos2D.setLocation(pos2DInit);
	}

	/** このBodyのペアになるBodyManagerを検索して設定（重複チェックしないので注意）*/
	protected void makeRelation()
	{
		// The link is set in both directions, then this point's position is mirrored onto the
		// pair, overwriting the pair's own.
		String pairStr = SegmentPointBodyManager.getPairString(this.getName());

		if (pairStr != null)
		{
			SegmentPointBodyManager pairBody = top.findSegment(pairStr);
			if (pairBody != null)
			{
				pairSegPoint = pairBody;
				pairBody.pairSegPoint = this;
			}
			updatePair();
		}
		else
		{
			updatePair();
		}
		// The starting position becomes the paired position, so reset returns here rather than to
		// the value set in the constructor.
		pos2DInit.setLocation(pos2D);
	}

	/** pair設定時などに動作させる。segpointのpairが常に見合うように動作*/
	protected void updatePair()
	{
		if (pairSegPoint == null) return;
		// Mirrors across the Y axis: pos2D (3,2) puts the pair at (-3,2).
		pairSegPoint.pos2D.setLocation(-pos2D.x, pos2D.y);
	}

	/** 関連するものを赤く描画 */
	protected void paint(Graphics2D g)
	{
		Point2D.Double activePos = getAbsPos();
		Point2D prevPos = null;

		if (parent == null)
			drawPoint(g, Color.RED, activePos.x, activePos.y);
		else
		{
			// A point lying within THRESHOLD of its parent's position is skipped so it does not
			// cover the joint.
			prevPos = parent.getAbsPos();
			//親とほぼ重なる点は描画しない
			if (!(prevPos.distance(activePos) < THRESHOLD))
				drawPoint(g, Color.RED, activePos.x, activePos.y);
		}


	}

	/**
	 * Recursive: each level adds its offset to the parent's absolute position, and a body without
	 * a parent starts at the origin. Parent at (10,5) with pos2D (3,-2) gives (13,3).
	 */
	protected Point2D.Double getAbsPos()
	{

		Point2D prevPos;
		if (parent == null)
			prevPos = new Point2D.Double(0, 0);
		else
			prevPos = parent.getAbsPos();

		return new Point2D.Double(prevPos.getX() + pos2D.x, prevPos.getY() + pos2D.y);
	}


	/** 指定色で点を表示 */
	public void drawPoint(Graphics2D g, Color mainColor, double x, double y)
	{
		Color origColor = g.getColor();
		Stroke origStroke = g.getStroke();
		g.setStroke(new BasicStroke((float)0.4));

		// Rebuilt on every draw around (x,y) with a diameter of 2*pointRadius = 4.
		pointShape = new Ellipse2D.Double(x - pointRadius, y - pointRadius, pointRadius * 2, pointRadius * 2);

		float alpha = (float)(1.0/1.0);
		// alpha 1 gives (int)256 - 1 = 255, fully opaque for the outline; the fill uses
		// (int)(256/6) - 1 = 41, mostly transparent.
		Color mainColor0 = new Color(mainColor.getRed(), mainColor.getGreen(), mainColor.getBlue(), (int)(alpha*256)-1);
		Color mainColor1 = new Color(mainColor.getRed(), mainColor.getGreen(), mainColor.getBlue(), (int)(alpha/6*256)-1);

		Shape lineX0 = new Line2D.Double(x-pointRadius, y, x+pointRadius, y);
		Shape lineY0 = new Line2D.Double(x, y-pointRadius, x, y+pointRadius);

		g.setColor(mainColor1);
		g.fill(pointShape);
		g.setColor(mainColor0);
		g.draw(lineX0);
		g.draw(lineY0);
		g.draw(pointShape);

		// The caller's colour and stroke are restored so later drawing is unaffected.
		g.setColor(origColor);
		g.setStroke(origStroke);

		if(SegmentPoint.a) SegmentPointBodyManager.flag++;
	}






	protected String getName()
	{
		return thisPoint.getName();
	}

	protected void drawName(Graphics2D g)
	{
		Color origColor = g.getColor();
		g.setColor(Color.BLACK);
		// The transform is saved because af2 is appended to it below.
		AffineTransform origTransform = g.getTransform();

		String str = getName(); //Name
		java.awt.Font f2 = new java.awt.Font(decodeString(""), java.awt.Font.BOLD, FONTSIZE);	//Font
		AttributedString attrStr = new AttributedString(str);
		attrStr.addAttribute(TextAttribute.FONT, f2, 0, str.length());

		java.awt.FontMetrics fm=g.getFontMetrics(f2);
		int w=fm.stringWidth(str);	//FontWidth
		int h=fm.getHeight();	//FontHeight

		Point2D.Double pos = getAbsPos();
		AffineTransform af2 = new AffineTransform();
		// Centres the text horizontally on the point and shifts it by a quarter of the font
		// height; scale(1,-1) inverts Y about that origin, so under a view whose Y axis points up
		// the text appears upright.
		af2.translate((double)-w/2 + pos.x, (double)-h/4 + pos.y); //位置の調整
		af2.scale(1, -1);
		g.transform(af2);
		g.drawString(attrStr.getIterator(), 0, 0);

		g.setTransform(origTransform);
		g.setColor(origColor);

	}


	/**
	 * Returns true only when the point was hit, sendTargets is given and a parent exists; the
	 * parent joint, not this point, is added as the target.
	 */
	protected boolean getContains(Point mousePressedPoint, Vector sendTargets)
	{
		if (pointShape == null) return false;
		boolean isClicked = pointShape.contains(mousePressedPoint);
		if (isClicked && sendTargets != null && parent != null)
		{
			sendTargets.add(parent);
			return true;
		}
		else
		{
			return false;
		}
	}


	/**
	 * Same XOR scheme with a different five-character key; the switch picks the key character for
	 * position mod 5, so position 6 uses index 1.
	 */
	private static String decodeString(String str0) {
		/* 暗号化された文字列 */
		char[] strCodeArray = str0.toCharArray();
		/* XORキー */
		char[] spellCodes = { '.', 'Y', '*', '1', '=' };
		/* 2文字以上の場合のみ各文字を復号 */
		for (int dwPosition = 0, dwLength = strCodeArray.length; dwLength > 1 ? dwPosition < dwLength : false; dwPosition++) {
			/* 現在の文字を読み出して */
			char chCurrent = strCodeArray[dwPosition];
			/* 位置に応じたキーとXOR */
			switch (dwPosition % spellCodes.length) {
				case 0:
					chCurrent ^= spellCodes[0];
				break;
				case 1:
					chCurrent ^= spellCodes[1];
				break;
				case 2:
					chCurrent ^= spellCodes[2];
				break;
				case 3:
					chCurrent ^= spellCodes[3];
				break;
				default:
					chCurrent ^= spellCodes[4];
			}
			strCodeArray[dwPosition] = chCurrent;
		}
		/* 文字列が戻った */
		return new String(strCodeArray);
	}


}
