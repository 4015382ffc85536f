/*
 * Tracks 21 named points from one video frame to the next by matching colours between the previous
 * and current frame. track unpacks each frame into per-pixel RGB triples. From the second frame
 * on, refine loads the points from the main panel's click panel and anchors point 3 with a window
 * search. It then places the other points in m_order with a wide and then a narrow grid search,
 * scoring each candidate along segments to already placed neighbours, and writes the results back.
 * updateImage then swaps the buffers so the current frame becomes the reference for the next call.
 */
package lorvovik;

import java.awt.Image;
import java.awt.Point;
import java.awt.image.PixelGrabber;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.vecmath.Point2f;

import util.Logger;

class Tracking {
    /**
     * Set to 21 in the constructor, matching the lengths of m_names and m_order.
     */
    private int m_nop;
    /**
     * Index-aligned with m_points; loadPoints and savePoints match hashtable keys against these
     * with equals.
     */
    private final String[] m_names = new String[] {
            decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""),
            decode(""), decode(""),
            decode(""), decode(""),
            decode(""), decode(""),
            decode(""), decode(""), decode("")};
    /**
     * Read as m_connections[i]: the indices linked to point i, which give both the segments
     * evaluate2 compares and the neighbours shifted along with a moved point.
     */
    private final int[][] m_connections = new int[][] {};
    /**
     * Point 3 comes first because initRefine anchors it, then 4, 2, 1, 0 and the rest in index
     * order, so later points are scored against earlier finished ones.
     */
    private final int[] m_order = new int[] {3, 4, 2, 1, 0, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20};
    /**
     * One RGB triple per pixel, row-major: pixel (x, y) is at y * m_width + x.
     */
    private int[][] m_image;
    private int m_width;
    private int m_height;
    private int[][] m_oldImage;
    private int m_oldWidth;
    private int m_oldHeight;
    /**
     * Marks points placed during the current refine; evaluate scores only against finished
     * neighbours and refineSub shifts only unfinished ones.
     */
    private boolean[] m_finish;
    /**
     * Previous-frame positions in image pixels; every displacement is measured from these.
     */
    private Point[] m_oldPoints;
    private Point[] m_points;
    private MainPanel m_mainPanel;

    /**
     * Candidate offsets run from minus to plus this value in steps of 2.
     */
    private int m_searchLength;

    /**
     * Half-size of the initRefine comparison window, and how far evaluate2's strips extend before
     * a segment's start.
     */
    private int m_evalMargin;
    private int m_evalWidth;
    /**
     * Scratch arrays reused by every evaluate2 call; index 0 holds the previous frame, index 1 the
     * current one.
     */
    private int[] x1 = new int[2];
    private int[] y1 = new int[2];
    private int[] x2 = new int[2];
    private int[] y2 = new int[2];
    private float[] length = new float[2];
    private float[] dx = new float[2];
    private float[] dy = new float[2];
    private float[] beginx = new float[2];
    private float[] beginy = new float[2];
    private int[] x = new int[2];
    private int[] y = new int[2];

    public Tracking(MainPanel mp) {
        m_nop = 21;
        m_mainPanel = mp;
        m_finish = new boolean[m_nop];
        m_oldPoints = new Point[m_nop];
        m_points = new Point[m_nop];
        for (int i = 0; i < m_nop; i ++) {
            m_oldPoints[i] = new Point();
            m_points[i] = new Point();
        }
    }

    /**
     * Returns -1 if the pixels cannot be grabbed, leaving the stored previous frame untouched;
     * otherwise 0.
     */
    public int track(Image image) {
        if(initImage(image) != 0) 
            return -1;
        // The first frame has no reference yet, so it is only stored.
        if(m_oldImage != null) {
            refine();
        }
        // Must follow refine, which reads both buffers.
        updateImage();
        System.gc();
        return 0;
    }

    public int initImage(Image image) {
        m_width = image.getWidth(m_mainPanel);
        m_height = image.getHeight(m_mainPanel);
        int[] rgb;
        // Allocated on the first call only and reused afterwards.
        if(m_image == null)
            m_image = new int[m_width * m_height][3];
        rgb = new int[m_width * m_height];
        PixelGrabber pixelgrabber = new PixelGrabber(image, 0, 0, m_width, m_height, rgb, 0, m_width);
        int i;
        try {
            pixelgrabber.grabPixels();
        } catch (InterruptedException e) {
            Logger.log(Tracking.decode(""));
            return -1;
        }
        for(i = 0; i < m_height; i ++) {
            for(int j = 0; j < m_width; j ++)
            {
                int k = i * m_width + j;
                // PixelGrabber yields packed ARGB ints; red, green and blue are bits 16-23, 8-15
                // and 0-7, and alpha is dropped.
                m_image[k][0] = rgb[k] >> 16 & 0xff;
                m_image[k][1] = rgb[k] >> 8 & 0xff;
                m_image[k][2] = rgb[k] & 0xff;
            }       
        }
        return 0;
    }

    /**
     * Same unpacking as initImage, but into the previous-frame buffer and dimensions.
     */
    public int initPrevImage(Image image) {
        m_oldWidth = image.getWidth(m_mainPanel);
        m_oldHeight = image.getHeight(m_mainPanel);
        int[] rgb;
        if(m_oldImage == null)
            m_oldImage = new int[m_oldWidth * m_oldHeight][3];
        rgb = new int[m_oldWidth * m_oldHeight];
        PixelGrabber pixelgrabber = new PixelGrabber(image, 0, 0, m_oldWidth, m_oldHeight, rgb, 0, m_oldWidth);
        int i;
        try {
            pixelgrabber.grabPixels();
        } catch (InterruptedException e) {
            Logger.log(Tracking.decode(""));
            return -1;
        }
        for(i = 0; i < m_oldHeight; i ++) {
            for(int j = 0; j < m_oldWidth; j ++)
            {
                int k = i * m_oldWidth + j;
                m_oldImage[k][0] = rgb[k] >> 16 & 0xff;
                m_oldImage[k][1] = rgb[k] >> 8 & 0xff;
                m_oldImage[k][2] = rgb[k] & 0xff;
            }       
        }
        return 0;
    }

    public void updateImage() {
        m_oldWidth = m_width;
        m_oldHeight = m_height;
        // Swapping instead of copying lets the next initImage overwrite the old frame's array in
        // place.
        int[][] tmp = m_oldImage;
        m_oldImage = m_image;
        m_image = tmp;
    }

    private void refine() {
        Hashtable oldPoints = m_mainPanel.getBody2DManipulationPanel().getBodyClickPanel().getPoints();
        float zoom = m_mainPanel.getBody2DManipulationPanel().getBodyClickPanel().getZoom();
        loadPoints(oldPoints, zoom);
        // initRefine reads m_searchLength and m_evalMargin before they are set below, so it uses
        // the values left by the previous refine (6 and 10), or 0 on the first call, where only
        // the zero offset is tried.
        initRefine();
        m_searchLength = 14;
        m_evalMargin = 10;
        m_evalWidth = 14;
        // The coarse pass starts at j = 1, skipping point 3, which initRefine already placed.
        for(int j = 1; j < m_nop; j ++) 
            refineSub(m_order[j]);
        // Every m_finish flag is set by now, so this pass scores each point against all its linked
        // points and shifts no neighbours.
        m_searchLength = 6;
        m_evalMargin = 10;
        m_evalWidth = 14;
        for(int j = 0; j < m_nop; j ++)
            refineSub(m_order[j]);
        savePoints(oldPoints, zoom);
    }

    // Locates point 3 by block matching the surrounding pixels between the two frames,
    // then shifts its connected points by the same amount.
    private void initRefine() {
        for(int i = 0; i < m_nop; i ++)
            m_finish[i] = false;
        int i = 3;
        int j;
        int k;
        // -1 means no cost recorded yet; real costs are never negative.
        int ll = -1;
        for(k = -m_searchLength; k <= m_searchLength; k += 2)
        {
            for(j = -m_searchLength; j <= m_searchLength; j += 2)
            {
                int l = 0;
                int i1 = 0;
                // Compares the window around the old position with the same window shifted by (j,
                // k), skipping pixels outside either frame.
                for(int j1 = -m_evalMargin; j1 <= m_evalMargin; j1 ++)
                {
                    for(int k1 = -m_evalMargin; k1 <= m_evalMargin; k1 ++)
                    {
                        int l1 = m_oldPoints[i].x + k1;
                        int i2 = m_oldPoints[i].y + j1;
                        int j2 = m_oldPoints[i].x + j + k1;
                        int k2 = m_oldPoints[i].y + k + j1;
                        if((l1 < 0) || (l1 >= m_oldWidth) || (i2 < 0) || (i2 >= m_oldHeight) || (j2 < 0) || (j2 >= m_width) || (k2 < 0) || (k2 >= m_height))
                            continue;
                        l += distance(m_oldImage[i2 * m_oldWidth + l1], m_image[k2 * m_width + j2]);
                        i1++;
                    }

                }

                // Offsets whose window lies wholly outside the frames are ignored.
                if(i1 != 0)
                {
                    l /= i1;
                    // The squared offset makes nearer candidates win close calls; offset (4, 2)
                    // adds 20 to the mean colour distance.
                    l += k * k + j * j;
                    if(ll == -1)
                    {
                        ll = l;
                        m_points[i].x = m_oldPoints[i].x + j;
                        m_points[i].y = m_oldPoints[i].y + k;
                    } else
                    if(l < ll)
                    {
                        ll = l;
                        m_points[i].x = m_oldPoints[i].x + j;
                        m_points[i].y = m_oldPoints[i].y + k;
                    }
                }
            }

        }

        // Each linked point is moved by point 3's displacement as its starting estimate.
        m_finish[i] = true;
        for(j = 0; j < m_connections[i].length; j ++)
        {
            int l2 = m_connections[i][j];
            m_points[l2].x += m_points[i].x - m_oldPoints[i].x;
            m_points[l2].y += m_points[i].y - m_oldPoints[i].y;
        }

    }

    private void refineSub(int i) {
        // The search is centred on the current estimate, which may already include shifts from
        // neighbours placed earlier.
        Point point = new Point(m_points[i].x, m_points[i].y);
        Point point1 = new Point();
        int k1 = -1;
        // With m_searchLength 6 this tries offsets -6, -4, ..., 6 per axis, 49 candidates; with 14
        // it tries 225.
        for(int k = -m_searchLength; k <= m_searchLength; k += 2) {
            for(int j = -m_searchLength; j <= m_searchLength; j += 2)
            {
                int l = -1;
                m_points[i].x = point.x + j;
                m_points[i].y = point.y + k;
                // evaluate reads m_points[i], so the candidate is written there before scoring.
                l = evaluate(i);
                if(k1 == -1)
                {
                    point1.x = m_points[i].x;
                    point1.y = m_points[i].y;
                    k1 = l;
                    continue;
                }
                if(l < k1)
                {
                    point1.x = m_points[i].x;
                    point1.y = m_points[i].y;
                    k1 = l;
                }
            }

        }

        // On a tie the first candidate in scan order is kept.
        m_points[i].x = point1.x;
        m_points[i].y = point1.y;
        m_finish[i] = true;
        // Unfinished neighbours get point i's total displacement from its old position; points
        // already placed are left alone.
        for(int i1 = 0; i1 < m_connections[i].length; i1 ++)
        {
            int j1 = m_connections[i][i1];
            if(!m_finish[j1])
            {
                m_points[j1].x += m_points[i].x - m_oldPoints[i].x;
                m_points[j1].y += m_points[i].y - m_oldPoints[i].y;
            }
        }

    }

    private int evaluate(int i) {
        int j = 0;
        int k = 0;
        // Averages evaluate2 over linked points already finished in this refine.
        for(int l = 0; l < m_connections[i].length; l ++) {
            if(!m_finish[m_connections[i][l]])
                continue;
            j += evaluate2(i, m_connections[i][l]);
            k ++;
        }

        return j / k;
    }

    // Compares the pixel strip along the segment from point i to point j in the old and
    // the new frame; a change in segment length is penalized.
    private int evaluate2(int i, int j) {
        x1[0] = m_oldPoints[i].x;
        x1[1] = m_points[i].x;
        y1[0] = m_oldPoints[i].y;
        y1[1] = m_points[i].y;
        x2[0] = m_oldPoints[j].x;
        x2[1] = m_points[j].x;
        y2[0] = m_oldPoints[j].y;
        y2[1] = m_points[j].y;
        for(int ab = 0; ab < 2; ab ++)
            length[ab] = (float)Math.sqrt((x1[ab] - x2[ab]) * (x1[ab] - x2[ab]) + (y1[ab] - y2[ab]) * (y1[ab] - y2[ab]));

        // Defaults for a zero-length segment: the strip runs along the x axis.
        dx[0] = 1.0F;
        dx[1] = 1.0F;
        dy[0] = 0.0F;
        dy[1] = 0.0F;
        // dx[0], dy[0] form the unit direction from i to j in the old frame; the new-frame step
        // keeps that direction scaled by length[1] / length[0], so both strips take equally many
        // samples at matching fractions of their segments.
        if(length[0] != 0.0F)
        {
            dx[0] = (float)(x2[0] - x1[0]) / length[0];
            dy[0] = (float)(y2[0] - y1[0]) / length[0];
            if(length[1] != 0.0F)
            {
                float f1 = length[1] / length[0];
                dx[1] = dx[0] * f1;
                dy[1] = dy[0] * f1;
            }
        }
        for(int a = 0; a < 2; a ++)
        {
            // Strips start m_evalMargin steps before point i, on the side away from j.
            beginx[a] = (float)x1[a] - (float)m_evalMargin * dx[a];
            beginy[a] = (float)y1[a] - (float)m_evalMargin * dy[a];
        }

        // An old segment of length 30 with margin 10 gives sl = 50, so l takes 25 values.
        int sl = (int)(length[0] + 2 * m_evalMargin);
        int s = 0;
        int sum = 0;
        for(int l = 0; l < sl; l += 2)
        {
            // (-dy, dx) is perpendicular to the segment, so o crosses the strip; width 14 gives 15
            // offsets.
            for(int o = -m_evalWidth; o <= m_evalWidth; o += 2)
            {
                for(int i2 = 0; i2 < 2; i2 ++)
                {
                    x[i2] = (int)(beginx[i2] - dy[i2] * (float)o);
                    y[i2] = (int)(beginy[i2] + dx[i2] * (float)o);
                }

                // A sample counts only when it falls inside both frames.
                if((x[0] >= 0) && (x[0] < m_oldWidth) && (y[0] >= 0) && (y[0] < m_oldHeight) && (x[1] >= 0) && (x[1] < m_width) && (y[1] >= 0) && (y[1] < m_height))
                {
                    int j3 = y[0] * m_oldWidth + x[0];
                    int j4 = y[1] * m_width + x[1];
                    sum += (int)Math.sqrt((m_oldImage[j3][0] - m_image[j4][0]) * (m_oldImage[j3][0] - m_image[j4][0]) + (m_oldImage[j3][1] - m_image[j4][1]) * (m_oldImage[j3][1] - m_image[j4][1]) + (m_oldImage[j3][2] - m_image[j4][2]) * (m_oldImage[j3][2] - m_image[j4][2]));
                    s++;
                }
            }

            for(int i3 = 0; i3 < 2; i3 ++)
            {
                beginx[i3] += dx[i3];
                beginy[i3] += dy[i3];
            }

        }

        // Lengths below 2 are clamped to 2, so f3 >= 1 is the stretch ratio; lengths 20 and 30
        // give f3 = 1.5 and a penalty of (int)(10 * 2.25) = 22, while equal lengths add 10.
        float f = Math.max(2.0F, length[0]);
        float f2 = Math.max(2.0F, length[1]);
        float f3 = Math.max(f, f2) / Math.min(f, f2);
        int j2 = m_oldPoints[i].x - m_points[i].x;
        int k2 = m_oldPoints[i].y - m_points[i].y;
        // 5000 is returned when no sample lay inside both frames.
        return s != 0 ? sum / s + (int)(10F * f3 * f3) : 5000;
    }

    /**
     * Truncated Euclidean RGB distance, from 0 to 441 for 8-bit channels.
     */
    private int distance(int[] i, int[] j) {
        return (int)Math.sqrt((i[0] - j[0]) * (i[0] - j[0]) + (i[1] - j[1]) * (i[1] - j[1]) + (i[2] - j[2]) * (i[2] - j[2]));
    }

    private void loadPoints(Hashtable pointhash, float scale) {
        Enumeration enumeration = pointhash.keys();
        while (enumeration.hasMoreElements()) {
            String s = (String)enumeration.nextElement();
            Point2f point2f = (Point2f)pointhash.get(s);
            // Panel coordinates are divided by the zoom and truncated; (200, 100) at zoom 2 gives
            // (100, 50).
            Point point = new Point((int)(point2f.x / scale), (int)(point2f.y / scale));
            // Keys matching no name are ignored; a match sets both the old and the working
            // position.
            for(int i = 0; i < m_nop; i ++) {
                if(!m_names[i].equals(s))
                    continue;
                m_oldPoints[i].x = point.x;
                m_points[i].x = point.x;
                m_oldPoints[i].y = point.y;
                m_points[i].y = point.y;
                break;
            }
        }
    }

    private void savePoints(Hashtable pointhash, float scale) {
        Enumeration enumeration = pointhash.keys();
        while (enumeration.hasMoreElements()) {
            String s = (String)enumeration.nextElement();
            Point2f point2f = (Point2f)pointhash.get(s);
            for(int k = 0; k < m_nop; k ++) {
                // The Point2f stored in the hashtable is changed in place, scaled back to panel
                // coordinates; fractions truncated in loadPoints are not restored.
                if(m_names[k].equals(s))
                {
                    point2f.x = (float)m_points[k].x * scale;
                    point2f.y = (float)m_points[k].y * scale;
                }
            }
        }
    }

    // Decodes an embedded string with a five-byte repeating XOR key.
    private static String decode(String s) {
        char ac[] = s.toCharArray();
        int i = ac.length;
        int j = 0;
        while (j < i) {
            // j % 5 picks which of the five key values is applied; XOR with the same key restores
            // the input.
            switch (j % 5) {
                case 0:
                    ac[j] ^= 3;
                    break;
                case 1:
                    ac[j] ^= 0x48;
                    break;
                case 2:
                    ac[j] ^= 0x63;
                    break;
                case 3:
                    ac[j] ^= 0x1c;
                    break;
                default:
                    ac[j] ^= 0x12;
                    break;
            }
            j++;
        }
        return new String(ac);
    }
}
