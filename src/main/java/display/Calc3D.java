/*
 * Converts a skeletal pose between a 2D layout (a table of screen points, each with a near flag)
 * and a 3D layout (a table of 3D positions keyed by segment or end-site name), in either
 * direction. calc3d lifts the 2D points into 3D: one anchor is placed from its 2D point, each
 * neighbour is set at its bone length from the one before, and the near flag decides whether it
 * sits in front of or behind that one. calc2d projects 3D positions back to 2D points and resets
 * each near flag by comparing depths. Both directions start at a chosen segment or end site, walk
 * up the parent chain and go down every side branch. The anchor pair _org3d/_org2d and tmpscale
 * are shared between the passes.
 */
package display;

import java.util.Hashtable;

import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import util.LorvovikPoint;

//
//  3Dªc
//
//       2D()ã3D®ğ_BodyTrajManipulatePanelEª®és½ßÌNX
//        Ní¯·éc
//

public class Calc3D {
    
    Body _body;
    /**
     * Every 2D update is guarded by this flag; when false, calc2d leaves all 2D points untouched,
     * and the shown code never changes it.
     */
    boolean _ortho_view = true;
    
    Body2D _2ddata;
    Body3D _3ddata;
    
    /**
     * Together with _org2d this anchors the projection: a 2D point is (3D - _org3d) / scale +
     * _org2d.
     */
    Vector3d _org3d = new Vector3d();		//@3D
    Vector2d _org2d = new Vector2d();		//@2D
    
	/**
	 * Scales the anchor's 2D coordinates into 3D; calc2d overwrites it with the 3D scale, so its
	 * start value only matters until calc2d runs.
	 */
	double tmpscale = 0.5;
	
    public Calc3D(Body body) {
        _body = body;
    }
    
    private void set2d(Body2D data2d) {
        _2ddata = data2d;
    }
    
    private void set3d(Body3D data3d) {
        _3ddata = data3d;
    }
    
    /**
     * Places a child at bone length r1 from the parent's 3D point (x2,y2,z2), following the scaled
     * 2D offset of (x,y) from the parent's screen point (x1,y1), on the side of larger z.
     */
    private void nearPoint2(double x, double y, double x1, double y1, double x2, double y2, double z2, double r1, Vector3d result) {
       	
		/*** 2D»êÏWnÌÊuÌÄÚ ***/
		double x3 = (x-x1)*_2ddata._scale;
		double y3 = (y-y1)*_2ddata._scale;
		
		double i=0.0, j=0.0, k=0.0;
		
		// A bone of near-zero length puts the child on top of the parent.
		if(r1*r1 < 1e-6) {			// úÊu  
			result.set(x2,y2,z2);
			return;
		}
		else if(r1*r1-x3*x3-y3*y3 > 0.0) {
			// The projected offset is shorter than the bone, so the rest of the length goes into
			// depth: with r1=5 and offset (3,0), the child ends at z2+4, and its 3D distance is
			// exactly 5.
			double tmp_z3 = Math.sqrt(r1*r1-x3*x3-y3*y3);	
			i = x3+x2;
			j = y3+y2;
			k = z2 + tmp_z3;
		}
		else {
			// The offset reaches or exceeds the bone, so it is rescaled to length r1 and depth
			// stays flat: offset (6,8) with r1=5 becomes (3,4). Here the offset length is at least
			// r1, which is above zero, so the division is defined.
			double t = r1 / Math.sqrt(x3*x3+y3*y3);
			double x3after = x3 * t;
			double y3after = y3 * t;
			
			i = x3after+x2;
			j = y3after+y2;
			k = z2;
		}
		result.x = i;
		result.y = j;
		result.z = k;
	}
	
	/**
	 * 3DðÏ·éBi³ÓûË¿§¼Eú_oÁj
	 * @param x			3DÉï·éÇÝ_ÊuÌxÀ W
	 * @param y			...................yÀ W
	 * @param x1		eÌÊuÌxÀ W
	 * @param y1		...................yÀ W
	 * @param x2		eÌÊuÌÏ·¸DÊuÌxÀ W
	 * @param y2		...................yÀ W
	 * @param z2		...................zÀ W
	 * @param r1		2Dªc»êÔÌ£
	 * @param result
	 */
	
	private void farPoint2(double x, double y, double x1, double y1, double x2, double y2, double z2, double r1, Vector3d result) {
		
		/*** 2D»êÏWnÌÊuÌÄÚ ***/
		double x3 = (x-x1)*_2ddata._scale;
		// Same construction as nearPoint2, except that depth is taken on the smaller-z side.
		double y3 = (y-y1)*_2ddata._scale;
		
		double i=0.0, j=0.0, k=0.0;
		
		if(r1*r1 < 1e-6) {			// úÊu  
			result.set(x2,y2,z2);
			return;
		}
		else if(r1*r1-x3*x3-y3*y3 > 0) {
			// With r1=5 and offset (3,0), the child lands at z2-4.
			double tmp_z3 = Math.sqrt(r1*r1-x3*x3-y3*y3);	
			i = x3+x2;
			j = y3+y2;
			k = z2 - tmp_z3;
		}
		else {
			double t = r1 / Math.sqrt(x3*x3+y3*y3);
			double x3after = x3 * t;
			double y3after = y3 * t;
			
			i = x3after+x2;
			j = y3after+y2;
			k = z2;
		}
		result.x = i;
		result.y = j;
		result.z = k;
		
	}
    
    // c¦½»ÉfoÌ¢éqG´ÌÊuðÝèi¼Ü¹ñjD
	// Rbg³ê½èEªqÅêñÉ¶ÝÈ¢½ßDÜ¸ñÜ§H
	// 2DÌîìÝvZÉibJEhbÛquterÌîÜÜ
	private void calc3DDownward2(BodySegment seg, Hashtable table) {
        
		// Fills the 3D table below seg, depth first. seg's own 3D position must already be in the
		// table, and its name, each end site and each child need a 2D point.
		String parent_name = seg.name();
		Vector3d parent_pos = (Vector3d) table.get(parent_name);
		LorvovikPoint parent_pt = ((LorvovikPoint) _2ddata._table.get(parent_name));
	
		for (int i = 0; i < seg._endsitev.size(); i++) {                    // Endsite ÉÂ¢Ä
            Vector3d p = (Vector3d)seg._endsitev.get(i);
			String end_name = seg.endsite_name(i);
            // The bone length comes from the end-site offset, so the 2D drawing only picks the
            // direction.
            double r1 = p.length();
		
			LorvovikPoint end_pt = ((LorvovikPoint) _2ddata._table.get(end_name));
			Vector3d child_pos3d = new Vector3d();
			// Points not flagged near go to the smaller-z side, near ones to the larger.
			if(!end_pt.near) {	
				farPoint2(end_pt.x, end_pt.y, parent_pt.x, parent_pt.y, parent_pos.x, parent_pos.y, parent_pos.z, r1, child_pos3d);
			}
			else {
				nearPoint2(end_pt.x, end_pt.y, parent_pt.x, parent_pt.y, parent_pos.x, parent_pos.y, parent_pos.z, r1, child_pos3d);
			}
			table.put(end_name, child_pos3d);
		}
		for (int i = 0; i < seg._children.size(); i++) {                    // qyÉÂ¢Ä
			BodySegment child = (BodySegment) seg._children.get(i);
            // A child's bone length is the length of its position relative to seg.
            Vector3d v = new Vector3d(); child.getRelPos(v); double r = v.length();
			
			LorvovikPoint child_pt = ((LorvovikPoint) _2ddata._table.get(child.name()));
			Vector3d child_pos3d = new Vector3d();
			if(!child_pt.near) {	
				farPoint2(child_pt.x, child_pt.y, parent_pt.x, parent_pt.y, parent_pos.x, parent_pos.y, parent_pos.z, r, child_pos3d);
			}
			else {
				nearPoint2(child_pt.x, child_pt.y, parent_pt.x, parent_pt.y, parent_pos.x, parent_pos.y, parent_pos.z, r, child_pos3d);
			}
			table.put(child.name(), child_pos3d);	
			// The child's entry is put before recursing, because the recursive call reads it back
			// as its parent position.
			calc3DDownward2(child, table);
		}
	}
	
	/**
	 * Fills the 3D table from seg outward: seg's parent, seg's end sites, every child subtree
	 * except skip, then the same for the parent with seg as skip. It climbs until the root, so
	 * each segment is reached once.
	 */
	private void calc3DRecursive2(BodySegment seg, BodySegment skip, Hashtable table) {
		if(seg == null) return;

		String seg_name = seg.name();
		Vector3d seg_pos = (Vector3d) table.get(seg_name);
		LorvovikPoint seg_pt = ((LorvovikPoint) _2ddata._table.get(seg_name));
		
		BodySegment parent = seg._parent;
	
		// ·`vðÅ_É§
		if(skip == null) {
			LorvovikPoint ext_pt = (LorvovikPoint) _2ddata._table.get(seg.name());
			
			// Only the first call, with skip null, may place an anchor, and only if no position
			// exists yet. Its z is the 2D depth and _org3d/_org2d record it.
			if (!table.containsKey(seg.name())) {
				seg_pos = new Vector3d(ext_pt.x*tmpscale, ext_pt.y*tmpscale, _2ddata._depth);
				table.put(seg.name(), seg_pos);
				_org3d.set(seg_pos);
				_org2d.set(new Vector2d(ext_pt.x, ext_pt.y));
			}
		}
		
		// »êÏÉÂ¢Äê¦êd¬
		if(parent != null) {
			LorvovikPoint parent_pt = ((LorvovikPoint) _2ddata._table.get(parent.name()));
			Vector3d v = new Vector3d(); seg.getRelPos(v); double r = v.length();
			
			LorvovikPoint target_pt = seg_pt;
			Vector3d target_pos = new Vector3d();
			// Climbing uses the reverse choice from going down: a segment not flagged near places
			// its parent with nearPoint2, so the parent goes to the larger-z side.
			if (!target_pt.near) {
				nearPoint2(parent_pt.x, parent_pt.y, seg_pt.x, seg_pt.y, seg_pos.x, seg_pos.y, seg_pos.z, r, target_pos);
			}
			else {
				farPoint2(parent_pt.x, parent_pt.y, seg_pt.x, seg_pt.y, seg_pos.x, seg_pos.y, seg_pos.z, r, target_pos);
			}
			// The parent's entry must exist before the recursive call at the end, which reads it
			// as seg_pos.
			table.put(seg._parent.name(), target_pos);
		}
		
		for (int i = 0; i < seg._endsitev.size(); i++) {                    // Endsite ÉÂ¢Ä
            Vector3d p = (Vector3d)seg._endsitev.get(i);
			String end_name = seg.endsite_name(i);
            double r1 = p.length();
		
			LorvovikPoint end_pt = ((LorvovikPoint) _2ddata._table.get(end_name));
			Vector3d child_pos3d = new Vector3d();
			if(!end_pt.near) {	
				farPoint2(end_pt.x, end_pt.y, seg_pt.x, seg_pt.y, seg_pos.x, seg_pos.y, seg_pos.z, r1, child_pos3d);
			}
			else {
				nearPoint2(end_pt.x, end_pt.y, seg_pt.x, seg_pt.y, seg_pos.x, seg_pos.y, seg_pos.z, r1, child_pos3d);
			}
			table.put(end_name, child_pos3d);
		}
		for (int i = 0; i < seg._children.size(); i++) {                    // qyÉÂ¢Ä
			BodySegment child = (BodySegment) seg._children.get(i);
    		// The branch we came up from is skipped, because it is already filled.
    		if (child == skip) continue;
            Vector3d v = new Vector3d(); child.getRelPos(v); double r = v.length();
			
			LorvovikPoint child_pt = ((LorvovikPoint) _2ddata._table.get(child.name()));
			Vector3d child_pos3d = new Vector3d();
			if(!child_pt.near) {	
				farPoint2(child_pt.x, child_pt.y, seg_pt.x, seg_pt.y, seg_pos.x, seg_pos.y, seg_pos.z, r, child_pos3d);
			}
			else {
				nearPoint2(child_pt.x, child_pt.y, seg_pt.x, seg_pt.y, seg_pos.x, seg_pos.y, seg_pos.z, r, child_pos3d);
			}
			table.put(child.name(), child_pos3d);
			calc3DDownward2(child, table);
		}
		
		// When seg is the root, the parent is null and the next call returns at once.
		calc3DRecursive2(seg._parent, seg, table);
        return;
	}
	
	/**
	 * Starts the 3D pass at an end site by matching its name against every segment's end sites.
	 * The first match anchors the pass. With no match, the pass starts from the root.
	 */
	private void calcRecursiveFromEndsite(String name, Hashtable table) {
        for (int i = 0; i < _body.numofBodySegment(); i++) {                // tÔÌquýêôÐANameÉcðÚíçñ ¯i
    		BodySegment seg = _body.segment(i);
			for (int j = 0; j < seg._endsitev.size(); j++) {                    // Endsite ÉÂ¢Ä
				String tmp_endsite = seg.endsite_name(j);

				//Á³±±Ìäæ»»GÌÍitGªç½ç CU
				if ( tmp_endsite.equals(name) ) {
					LorvovikPoint root_pt = (LorvovikPoint) _2ddata._table.get(name);
					// The end site's anchor uses tmpscale for x,y and the 2D depth for z.
					Vector3d ext_pt = new Vector3d(root_pt.x*tmpscale, root_pt.y*tmpscale, _2ddata._depth);
					
					// »êÏÉÂ¢Äê¦êd¬
					double r1 = ((Vector3d) seg._endsitev.get(j)).length();
					LorvovikPoint parent_pos = ((LorvovikPoint) _2ddata._table.get(seg.name()));
					Vector3d target_pos = new Vector3d();
					// The owning segment is placed from the end site with the reversed near
					// choice, as in the climb in calc3DRecursive2.
					if(root_pt.near) {
						farPoint2(parent_pos.x, parent_pos.y, root_pt.x, root_pt.y, ext_pt.x, ext_pt.y, ext_pt.z, r1, target_pos);
					}
					else {
						nearPoint2(parent_pos.x, parent_pos.y, root_pt.x, root_pt.y, ext_pt.x, ext_pt.y, ext_pt.z, r1, target_pos);
					}
					table.clear();

					// Clearing first removes old positions. Only the owning segment is stored, so
					// calc3DRecursive2 skips its own anchor placement and the end site is
					// re-derived from the segment.
					table.put(seg.name(), target_pos);
					_org3d.set(ext_pt);
					_org2d.set(new Vector2d(root_pt.x, root_pt.y));
					
					// »êÏÉÂ¢Äê¦êd¬IC
					calc3DRecursive2(seg, null, table);
					
					return;
				}
			}
		}
		
		// ítEmchðnÉfBtHgÆµÄuÍèP´GÍÈ¢¾
		calc3DRecursive2(_body._root, null, table);		
     }
    
  
	// _3ddataÌxlWÌlðXVT·
	private void calc2DRecursiveFromEndsite(String name) {
		// Starts the 2D pass at an end site. Its 3D z becomes the 2D depth, which a later 3D pass
		// uses again as the anchor's z.
		Vector3d depth_pos = ((Vector3d) _3ddata._table.get(name));
		if (depth_pos == null ) { System.out.println(unscramble("") + name + unscramble("")); }
		_2ddata._depth = depth_pos.z;
		
		// 3Dª2Dª½f
		
		for (int i = 0; i < _body.numofBodySegment(); i++) {              	// tÔÌquðT·
    		BodySegment seg = _body.segment(i);
			for (int j = 0; j < seg._endsitev.size(); j++) {                // Endsite ÉÂ¢Ä
				String tmp_endsite = seg.endsite_name(j);					// ÎÛEndsiteÌ¼OÆêv·é

				if (tmp_endsite.equals(name)) {
					Vector3d parent_ext_pos = ((Vector3d) _3ddata._table.get(seg.name()));
					boolean nearnear = false;
					if(_ortho_view) {
						// In orthographic view the end site is near when its owning segment's z is
						// no larger than its own.
						nearnear = (parent_ext_pos.z <= depth_pos.z) ? true : false;

						// The end site's new 2D point is its 3D x,y doubled, while _org2d divides
						// by tmpscale. The two agree only while tmpscale is 0.5.
						Vector2d ext_pt = new Vector2d(depth_pos.x*2, depth_pos.y*2);
						_org2d.set(new Vector2d(depth_pos.x / tmpscale, depth_pos.y / tmpscale));
						_org3d.set(depth_pos);
						_2ddata._table.put(tmp_endsite, new LorvovikPoint(ext_pt.x, ext_pt.y, nearnear));
					}
					// Projection continues from the owning segment with no branch skipped.
					calc2DRecursive(seg, null);	
					return;
				}
			}
		}		
		// If no end site has this name, the root is used and the origins keep whatever values were
		// set earlier.
		calc2DRecursive(_body._root, null);		// ítEmchðnÉfBtHgÆµÄvZ
    }	

	/**
	 * Projects seg and everything below it into 2D, changing the existing 2D points in place. Each
	 * name must already have a 2D point and a 3D position.
	 */
	private void calc2DDownward(BodySegment seg) {
		if (seg == null) return;

		// Depth¸ÌÀWblogMXVi»æ¹łÜħłÍàèDÔ·D
		String name = seg.name();
		Vector3d parent_pos = ((Vector3d) _3ddata._table.get(name));
		LorvovikPoint parent_pt = ((LorvovikPoint) _2ddata._table.get(name));
		
		BodySegment parent = seg._parent;
		// Nothing changes for a parentless segment here.
		if (parent == null) { 								// ¸±ÌÆ«Clogª©éDª©çÈ¯êÎ°Ìiªè

		}else{
			Vector3d child_pos = ((Vector3d) _3ddata._table.get(seg._parent.name()));
			boolean nearnear = false;
			if(_ortho_view) {
				// A segment is near when its z is larger than its parent's. Both branches project
				// x,y the same way.
				if (parent_pos.z <= child_pos.z) {
					nearnear = false;
					parent_pt.near = nearnear;
					// Example: _org3d.x=1, _org2d.x=2, scale 0.5 and 3D x=2 give (2-1)/0.5+2 = 4.
					parent_pt.x = (parent_pos.x-_org3d.x)/_2ddata._scale + _org2d.x;
					parent_pt.y = (parent_pos.y-_org3d.y)/_2ddata._scale + _org2d.y;
				}else {
					nearnear = true;
					parent_pt.near = nearnear;
					parent_pt.x = (parent_pos.x-_org3d.x)/_2ddata._scale + _org2d.x;
					parent_pt.y = (parent_pos.y-_org3d.y)/_2ddata._scale + _org2d.y;
				}
			}
		}
		
		// »êÏÉÂ¢Ä
		
		for (int i = 0; i < seg._endsitev.size(); i++) {		// Endsite ÉÂ¢Ä
            Vector3d p = (Vector3d)seg._endsitev.get(i);			
			String end_name = seg.endsite_name(i);
            double r1 = p.length();			
		
			Vector3d end_pos = ((Vector3d) _3ddata._table.get(end_name));
			LorvovikPoint end_pt = ((LorvovikPoint) _2ddata._table.get(end_name));
			
			boolean nearnear = false;
			if(_ortho_view) {
				// End sites are compared with their segment's z in the same way.
				if (end_pos.z <= parent_pos.z) {
					nearnear = false;
					end_pt.near = nearnear;
					end_pt.x = (end_pos.x-_org3d.x)/_2ddata._scale + _org2d.x;
					end_pt.y = (end_pos.y-_org3d.y)/_2ddata._scale + _org2d.y;
				}else {
					nearnear = true;
					end_pt.near = nearnear;
					end_pt.x = (end_pos.x-_org3d.x)/_2ddata._scale + _org2d.x;
					end_pt.y = (end_pos.y-_org3d.y)/_2ddata._scale + _org2d.y;
				}
			}
		}
			
		for (int i = 0; i < seg._children.size(); i++) {			// qyÉÂ¢Ä
			BodySegment child = (BodySegment) seg._children.get(i);

			calc2DDownward(child);
		}
	}
    
    
    //
    // pubulic {bh
    //
    
    ///
    /// 2Dªc phÉ3DªcÁ½¾¯¾¯ÉCB
    ///
    
	public void calc3d(Body2D data2d,Body3D data3d) {
		// Starts from the 2D layout's _root_fit name, which may be null.
		this.calc3d(data2d, data3d, data2d._root_fit);
	}
 
	/**
	 * Rebuilds data3d's table from data2d, starting at name. name can be a segment, an end site,
	 * or null for the root.
	 */
	public void calc3d(Body2D data2d, Body3D data3d, String name) {
		set2d(data2d);
		set3d(data3d);

		// Time and scale are copied before the table is rebuilt.
		data3d._time = data2d._time;
		data3d._scale = data2d._scale;
        // The table is emptied, so calc3DRecursive2 always places a fresh anchor.
        data3d._table.clear();
    
		if(name != null) {
			// »êÏÉÂ¢Äê¦êd¬
			if (_body._segmentTable.containsKey(name)) {
				calc3DRecursive2((BodySegment)_body._segmentTable.get((name)), null, data3d._table);	
			}
			else {
				calcRecursiveFromEndsite(name, data3d._table);
			}
		}
		else {
			calc3DRecursive2(_body._root, null, data3d._table);		
		}
	}

    
    
    ///
    /// 3Dªc phÉ2DªcÁ½¾¯¾¯ÉCB
    ///
    
	// Rbg³ê½èEªqÅêñÉ¶ÝÈ¢½ßD
	// 3Dbgéóµêè³¹ÄÈ¢Ì©HiNiFbhjü½
	//Ü¸ÅéÌ©
	
	private void calc2DRecursive(BodySegment seg, BodySegment skip) {
		// Projects seg, then every branch except skip, then climbs to the parent with seg as skip.
		// It mirrors calc3DRecursive2 for the 2D direction.
		if (seg == null) return;

		// Depth¸ÌÀWblogMXVi»æ¹łÜħłÍàèDÔ·D
		String name = seg.name();
		Vector3d parent_pos = ((Vector3d) _3ddata._table.get(name));
		LorvovikPoint parent_pt = ((LorvovikPoint) _2ddata._table.get(name));
		
		BodySegment parent = seg._parent;
		if (parent == null) { 								// ¸±ÌÆ«Clogª©éDª©çÈ¯êÎ°Ìiªè
			if(_ortho_view) {
				// The root is always flagged near.
				parent_pt.near = true;
				parent_pt.x = (parent_pos.x-_org3d.x)/_2ddata._scale + _org2d.x;
				parent_pt.y = (parent_pos.y-_org3d.y)/_2ddata._scale + _org2d.y;
			}
		}else{
			Vector3d child_pos = ((Vector3d) _3ddata._table.get(seg._parent.name()));	
			boolean nearnear = false;
			if(_ortho_view) {
				if (parent_pos.z <= child_pos.z) {
					nearnear = false;
					parent_pt.near = nearnear;
					parent_pt.x = (parent_pos.x-_org3d.x)/_2ddata._scale + _org2d.x;
					parent_pt.y = (parent_pos.y-_org3d.y)/_2ddata._scale + _org2d.y;
				}else {
					nearnear = true;
					parent_pt.near = nearnear;
					parent_pt.x = (parent_pos.x-_org3d.x)/_2ddata._scale + _org2d.x;
					parent_pt.y = (parent_pos.y-_org3d.y)/_2ddata._scale + _org2d.y;
				}
			}
		}
		
		// »êÏÉÂ¢Ä
		
		for (int i = 0; i < seg._endsitev.size(); i++) {		// Endsite ÉÂ¢Ä
            Vector3d p = (Vector3d)seg._endsitev.get(i);			
			String end_name = seg.endsite_name(i);
            double r1 = p.length();			
		
			Vector3d end_pos = ((Vector3d) _3ddata._table.get(end_name));
			LorvovikPoint end_pt = ((LorvovikPoint) _2ddata._table.get(end_name));
			
			boolean nearnear = false;
			if(_ortho_view) {
				if (end_pos.z <= parent_pos.z) {
					nearnear = false;
					end_pt.near = nearnear;
					end_pt.x = (end_pos.x-_org3d.x)/_2ddata._scale + _org2d.x;
					end_pt.y = (end_pos.y-_org3d.y)/_2ddata._scale + _org2d.y;
				}else {
					nearnear = true;
					end_pt.near = nearnear;
					end_pt.x = (end_pos.x-_org3d.x)/_2ddata._scale + _org2d.x;
					end_pt.y = (end_pos.y-_org3d.y)/_2ddata._scale + _org2d.y;
				}
			}
		}
			
		for (int i = 0; i < seg._children.size(); i++) {			// qyÉÂ¢Ä
			BodySegment child = (BodySegment) seg._children.get(i);

    		// The branch we came up from is skipped, because it is already projected.
    		if (child == skip) continue;
			calc2DDownward(child);
		}
		
		calc2DRecursive(seg._parent, seg);		
	}
    
	
    /**
     * Uses no explicit start name, so the 2D layout's _root_fit decides where projection starts.
     */
    public void calc2d(Body3D data3d,Body2D data2d) {
		this.calc2d(data3d, data2d, null);
	}
 
    /**
     * Rebuilds data2d's points from data3d. Existing 2D entries are updated in place, so data2d
     * must already hold a point for every name.
     */
    public void calc2d(Body3D data3d, Body2D data2d, String name) {
        set2d(data2d);
        set3d(data3d);
        // tmpscale follows the 3D scale, so a later calc3d converts the anchor with the same
        // factor.
        tmpscale = data3d._scale;

        data2d._time = data3d._time;
		data2d._scale = data3d._scale;
  
		// A segment named by _root_fit anchors the pass directly. Any other non-null name is
		// treated as an end site.
		if(data2d._root_fit != null) {
			
			if (_body._segmentTable.containsKey(data2d._root_fit)) { 
				Vector3d p = (Vector3d) data3d._table.get(data2d._root_fit);

				_org3d.set(p);
				// The 2D origin is the anchor's 3D x,y divided by the scale: x=1 with tmpscale 0.5
				// gives 2.
				_org2d.set(p.x / tmpscale, p.y / tmpscale);
                    
				data2d._depth = p.z;
				calc2DRecursive(((BodySegment)_body._segmentTable.get((data2d._root_fit))), null);
			}
			else {
				calc2DRecursiveFromEndsite(data2d._root_fit);
			}
		}
		else { 
			// The root's name is not an end-site name, so the search falls through to the root
			// projection and keeps the existing origins.
			calc2DRecursiveFromEndsite(_body._root.name());
		}			
	}
    
	// Restores a scrambled string literal by XOR with a repeating five-value key
	private static String unscramble(String s) {
		// The XOR works on a copy from toCharArray. Applying the same key twice restores a
		// character, so the method is its own inverse.
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			// The key cycles with i % 5, so characters 0, 5, 10 and so on share one key.
			switch (i % 5) {
				case 0:
					key = 117;
					break;
				case 1:
					key = 32;
					break;
				case 2:
					key = 26;
					break;
				case 3:
					key = 96;
					break;
				default:
					key = 9;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars);
	}
    
}
