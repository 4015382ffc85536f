/*
 * Plots series of three-component samples over time: paint clears the panel, draws axes, then
 * draws each series in data as red, green and blue polylines for x, y and z, and each series in
 * fildata as dots in those colors. Element 0 of each series is a name; later elements are samples
 * spread evenly across the width. d is recomputed at the start of every paint and the drawing
 * helpers read it.
 */
package util;

import display.BodyTraj;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JPanel;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

class GraphPanel extends JPanel {
    Point origin = new Point(30, 30);
    Dimension d = null;
    BodyTraj bodyTraj = null;
    Vector data = null;
    Vector fildata = null;
    LorvovikChart kc = null;
    
    /**
     * Vertical pixels per data unit, also scaling d.height and the axis tick spacing.
     */
    double yscale = 1.0;
    int frameno = 0;

    GraphPanel(LorvovikChart kc){
	this.kc = kc;
    }
    
    public void paint(Graphics g) {

	d = getSize();
	// All vertical positions are d.height minus origin.y minus value*yscale; with height 400 and
	// yscale 1 the zero line is at y=370 and a value of 20 lands at 350.
	d.height *= yscale;

	g.setColor(Color.WHITE);
	g.fillRect(0, 0, getSize().width, getSize().height);

	//draw axis
	drawAxis(g);
	Color colors[] = {Color.RED,Color.GREEN,Color.BLUE};
	
	if(data != null) {
	    for(Enumeration e = data.elements(); e.hasMoreElements();) {
		Vector v = (Vector)e.nextElement();
		String name = (String)v.get(0);
		Vector3f last = null;
		int lastind = 0;
		// The divisor also counts the name slot; width 630 and 61 elements give about 9.84 px per
		// step, sample i sitting at (i-1)*xunit.
		float xunit = (float)(d.width - 30) / (v.size());
     
		for(int i=1;i<v.size();i++) {
		    Vector3f nd = (Vector3f)v.elementAt(i);
		    int ind = (int)((i-1) * xunit);
		    // The first sample has no predecessor, so it only draws the legend swatches and seeds
		    // last and lastind.
		    if(i != 1) {
			//draw it
			drawLine(g,last,nd,lastind,ind,false,colors);
		    } else {
			// legend, drawn at the first sample
			g.setColor(colors[0]);
			g.drawString("",40,10);
			g.drawLine(50,10,60,10);
			g.setColor(colors[1]);
			g.drawString("",40,25);
			g.drawLine(50,25,60,25);
			g.setColor(colors[2]);
			g.drawString("",40,40);
			g.drawLine(50,40,60,40);
		    }
				    
		    last = nd;
		    lastind = ind;
		}
	    }
	}

	if(fildata == null) return;

	for(Enumeration e = fildata.elements(); e.hasMoreElements();) {
	    Vector v = (Vector)e.nextElement();
	    String name = (String)v.get(0);
	    int lastind = 0;
	    float xunit = (float)(d.width - 30) / (v.size());
	    
	    for(int i=1;i<v.size();i++) {
		Vector3d nd = (Vector3d)v.elementAt(i);
		int ind = (int)((i-1) * xunit);
		drawPoint(g,ind,(float)nd.x,colors[0]);
		drawPoint(g,ind,(float)nd.y,colors[1]);
		drawPoint(g,ind,(float)nd.z,colors[2]);
	    }
	}

    }

    void drawPoint(Graphics g, float x, float y, Color c) {
	g.setColor(c);
	g.drawOval((int)(origin.x+x-1), (int)(d.height-origin.y-y*yscale), 2, 2);
    }
    
    void drawAxis(Graphics g) {
	g.setColor(Color.BLACK);
	g.drawLine(origin.x, d.height-10, origin.x, 10);
	g.drawLine(origin.x-10, d.height-origin.y, d.width-10, d.height - origin.y);

	for(int pos = d.height-origin.y-(int)(5*yscale); pos > 0; pos -=  (5*yscale)) {
	    g.drawLine(origin.x-2, pos, origin.x+2, pos);	    
	}
	for(int pos = d.height-origin.y + (int)(5*yscale); pos < d.height; pos += (5*yscale)) {
	    g.drawLine(origin.x-2, pos, origin.x+2, pos);	    
	}
	
	int t = frameno;
	if(t==0) return;

	// Ticks fall every 30 frames: width 630 and frameno 300 give a step of 60 px; a step of 0
	// would never advance the loop, hence the return.
	int step = (int)((float)(30 * (d.width - 30)) / frameno);
	if(step <= 0) return;
	int pos = origin.x + step;
	
	g.setColor(Color.BLACK);
	while(pos < d.width) {
	    g.drawLine(pos,d.height-origin.y+2,pos,d.height-origin.y-2);
	    pos += step;
	}
    }

    void drawLine(Graphics g,Vector3f v1, Vector3f v2, int x1, int x2, boolean dotted, Color colors[]) {
	Graphics2D g2d = (Graphics2D)g;

	// The stroke is reset at the end so later drawing on the same Graphics is solid.
	if(dotted) {
	    float dash[] = {10.0f, 10.0f, 10.0f, 10.0f};
	    g2d.setStroke(new BasicStroke(1.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f, dash, 0.0f));
	}
	
	g2d.setColor(colors[0]);
	g2d.drawLine(origin.x+x1,d.height - origin.y - (int)(v1.x*yscale),
		   origin.x+x2,d.height - origin.y - (int)(v2.x*yscale));
	g2d.setColor(colors[1]);
	g2d.drawLine(origin.x+x1,d.height - origin.y - (int)(v1.y*yscale),
		   origin.x+x2,d.height - origin.y - (int)(v2.y*yscale));
	g2d.setColor(colors[2]);
	g2d.drawLine(origin.x+x1,d.height - origin.y - (int)(v1.z*yscale),
		   origin.x+x2,d.height - origin.y - (int)(v2.z*yscale));

	//reset it
	g2d.setStroke(new BasicStroke());
    }
					
}
