/*
 * Sends a display body's segment tree over TCP as text lines, written through a WriteThread on the
 * connection's output stream. The constructor hands this proxy to the connection with SetData, so
 * incoming text can reach recvMessage. updateBody sends the body it is given. A matching incoming
 * message makes updateBody_SetData fetch the body from the MainPanel and send that. Both senders
 * build their lines with the recursive updateBody_GetData.
 */
package max;

import core.SegmentPoint;

import display.Body;
import display.BodySegment;

import java.util.Hashtable;
import java.util.Vector;

import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

import lorvovik.MainPanel;

public class MaxProxyBody {
	
	private BodySegment _root;
	private BodySegment[] _segment;
	private Hashtable _segmentTable;

	public Body _body = null;
	private MainPanel mainPanel = null;
	
	// for TCP connection
	MaxTCPConnection tcp;
	WriteThread wt;

	/**
	 * A null connection is rejected before any registration, and a successful construction stores
	 * the body without sending it.
	 */
	public MaxProxyBody(Body rmBody, MaxTCPConnection tcp) throws MaxException, MaxConnectionException {
		_body = rmBody;
		if(tcp != null) {
			this.tcp = tcp;
			tcp.SetData(this);
		}
		else throw new MaxConnectionException( decodeText("") );
	}
	
	public void updateBody(Body rmBody) throws MaxUpdateException, MaxConnectionException{
		_body = rmBody;
		
	    if(tcp==null) throw new MaxConnectionException(decodeText(""));
	    
		Vector data = new Vector();
		// Starting at the root with parent -1 marks the first line as having no parent.
		updateBody_GetData(_body._root, data, -1);
		
		String datas=new String("");
		datas+= decodeText("");
		// Lines are joined in insertion order between two decoded framing strings.
		for(int i = 0; i < data.size(); i++) datas+= (String)data.get(i);
		datas+= decodeText("");
		if(tcp.outstr != null && SegmentPoint.flag) {
			MaxException.flag=!MaxException.flag;
		}
		// With no output stream nothing is sent and no error is raised, unlike the null-connection
		// case above.
		if(tcp.outstr != null) {
			byte[] bytes = datas.getBytes();
			wt=new WriteThread(tcp.outstr, bytes, bytes.length);
		}
	} 

	public void setMainPanel(MainPanel mainPanel ) {
		this.mainPanel = mainPanel;
	}

	public void recvMessage(String datas) throws MaxUpdateException, MaxConnectionException{
	    int match_texture = 0;
	    // Only the first marker triggers a reply, and the other two branches match but do nothing.
	    if ((match_texture = datas.indexOf(decodeText(""))) >= 0) {
	    	updateBody_SetData();
	    } else {
	    	if ((match_texture = datas.indexOf(decodeText(""))) >= 0) {
	    		
		    } else if ((match_texture = datas.indexOf(decodeText(""))) >= 0) {
		    	
		    }		    
	    }
	}
	
	private void updateBody_SetData() throws MaxConnectionException {
		// Needs setMainPanel to have been called first, since mainPanel starts as null.
		_body = mainPanel.getBody();
		
		Vector data = new Vector();
		updateBody_GetData(_body._root, data,-1);		
		
		String datas=new String("");

			datas+= decodeText("");
			for(int i = 0; i < data.size(); i++) datas+= (String)data.get(i);
			datas+= decodeText("");
		
		if(tcp.outstr == null)	 throw new MaxConnectionException(decodeText(""));

		byte[] bytetosend = new byte[datas.length()];
		byte[] bytes = datas.getBytes();
		try {
			wt=new WriteThread(tcp.outstr, bytes, bytes.length);
		} catch(Exception exess) {
			throw new MaxConnectionException(decodeText(""));
		}
	}
	
	
	private int updateBody_GetData(BodySegment newseg, Vector motions, int parentid) {
		Vector3d pos = new Vector3d();
		
		newseg.getRelPos(pos);
		
		// pos: relPos 
		String st = new String( ""
						+ newseg.getName()				+ " "
						+ pos.x				+ " "
						+ pos.y				+ " "
						+ pos.z				+ " "
						+ parentid			+ "\n");
		
		motions.add(st);
		
		// indexOf returns the first equal string, so this is the line's own position unless an
		// identical line was added earlier.
		parentid = motions.indexOf(st);		
		for(int i = 0; i < newseg._endsitev.size(); i++ ) {
			Tuple3d endsitepos = (Vector3d)newseg._endsitev.get(i);			
			String endsite = new String(""
						+ newseg.getName()	+ decodeText("")	+ " "
						+ endsitepos.x 		+ " "
						+ endsitepos.y		+ " "
						+ endsitepos.z		+ " "
						+ parentid			+ "\n");
			motions.add(endsite);
		}
		
		// Recursively add all the children of this segment
		BodySegment child;

		for (int pass = 0; pass < newseg._children.size() ; pass++) {
			child = (BodySegment) newseg._children.get(pass);

			updateBody_GetData(child, motions, parentid);
		}		

		return parentid;
	}

	private static String decodeText(String encSource) {
		char[] srcBytes = encSource.toCharArray();
		for(int i=0, encLen = srcBytes.length; i < encLen; i++) {
			int key;
			switch (i % 5) {
				case 0: key = 98; break;
				case 1: key = 126; break;
				case 2: key = 69; break;
				case 3: key = 22; break;
				default: key = 90; break;
			}
			srcBytes[i] ^= key;
		}

		return new String(srcBytes);
	}
}
