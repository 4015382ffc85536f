/*
 * Loads a text file of "row column value" lines, gives every distinct name one shared index, and
 * shows the square matrix as a grid of buttons under a File menu. Opening runs readFile, then
 * makeMatrix, then drawMatrix, and each step uses the fields the one before it filled: data_list,
 * then names, size and matrix. Clicking a cell opens a ChangeValueDialog, stores the new value,
 * rewrites the matrix to the current file and has the Frame3D reload it. clearMatrix works from
 * the old size and component arrays, so it runs before a new file replaces them.
 */
package display;

import java.awt.Button;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.MenuShortcut;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

public class EditMatrix extends Frame implements ActionListener {
	/**
	 * Path of the loaded file, or null when none is loaded; saves after each edit go here, and
	 * clearMatrix resets it.
	 */
	String data_file=null;
	Vector data_list;
	/**
	 * Index-to-name table shared by rows and columns, filled in order of first appearance.
	 */
	Vector names;
	/**
	 * Side length of matrix and btMatrix; it is 0 until a file is drawn.
	 */
	int size=0;
	double matrix[][];

	// Menu Related Variables
	MenuItem miOpen, miSave, miExit;

	Button btMatrix[][];
	/**
	 * Holds the corner label, then size column headers, then size row headers, so its length is
	 * 2*size+1.
	 */
	Label lblMatrix[];

	Frame3D frame3d;

	public EditMatrix(Frame3D frame3d) {
		super();
		setSize(200, 100);

		this.frame3d=frame3d;

		MenuBar mbar = new MenuBar();

		/** Using Menubars */
		Menu filemenu = new Menu(xorText(""));

		// Untitled item placed between Save and Exit.
		MenuItem mi = new MenuItem("");

		miOpen = new MenuItem(xorText(""),
				new MenuShortcut(KeyEvent.VK_O));
		miOpen.addActionListener(this);

		miSave = new MenuItem(xorText(""),
				new MenuShortcut(KeyEvent.VK_S));
		miSave.addActionListener(this);

		miExit = new MenuItem(xorText(""),
				new MenuShortcut(KeyEvent.VK_Q));
		miExit.addActionListener(this);

		filemenu.add(miOpen);
		filemenu.add(miSave);
		filemenu.add(mi);
		filemenu.add(miExit);
		mbar.add(filemenu);
		setMenuBar(mbar);
	}

	boolean readFile() {
		/** read data from file
			*/
		FileDialog openDialog = new FileDialog(this, xorText(""));
		String file_str = null;

		openDialog.setVisible(true);
		file_str = openDialog.getFile();
		// Cancelling the dialog leaves the current matrix untouched.
		if (file_str == null) {
			return (false);
		} else {
			file_str = data_file;
		}
		// If a file is already loaded, its grid is removed before the new file is read.
		if (file_str != null) {
			clearMatrix();
		}
		file_str = openDialog.getDirectory() + openDialog.getFile();

		return (readFile(file_str));
	}

	boolean readFile(String file_str) {
		/** read data from file
			*/
		if (null != data_file) {
			clearMatrix();
		}
		data_file = file_str;
		data_list = new Vector();
		try {
			BufferedReader br = new BufferedReader(new FileReader(data_file));
			String buf = null;
			StringTokenizer stok = null;
			MatrixElement me = null;
			// Each line needs three whitespace-separated tokens; a shorter line throws
			// NoSuchElementException, so the load returns false and data_file is reset to null.
			while (null != (buf = br.readLine())) {
				buf.trim();
				stok = new StringTokenizer(buf);
				me = new MatrixElement();
				me.srow = stok.nextToken();
				me.scol = stok.nextToken();
				me.val = Double.parseDouble(stok.nextToken());
				data_list.add(me);
			}

		} catch (FileNotFoundException fnfe) {
			data_file = null;
			return (false);
		} catch (IOException ioe) {
			data_file = null;
			return (false);
		} catch (NoSuchElementException nsee) {
			data_file = null;
			return (false);
		}
		return (true);
	}

	void makeMatrix() {
		/** make matrix from data_list
			*/

		int curr_r = 0, curr_c = 0;
		MatrixElement me = null;
		int i, j;

		names = new Vector();

		for (i = 0; i < data_list.size(); i++) {
			me = (MatrixElement) data_list.elementAt(i);
			// A row of -1 marks a name that has no index yet. The scan starts at i so this element
			// gets its own row, and every later element that uses the same name as a row or column
			// gets the same index.
			if (me.row == (-1)) {
				names.add(me.srow);
				for (j = i; j < data_list.size(); j++) {
					MatrixElement me2 = (MatrixElement) data_list.elementAt(j);
					if (me2.srow.equals(me.srow))
						me2.row = curr_r;
					if (me2.scol.equals(me.srow))
						me2.col = curr_r;
				}
				curr_r++;
			}
			// This is checked after the row step because, when srow equals scol, that step has
			// already set col. For example, the lines "a b 1" and "b a 2" give a=0 and b=1, so
			// matrix[0][1]=1 and matrix[1][0]=2.
			if (me.col == (-1)) {
				names.add(me.scol);
				me.col = curr_r;
				for (j = i + 1; j < data_list.size(); j++) {
					MatrixElement me2 = (MatrixElement) data_list.elementAt(j);
					if (me2.srow.equals(me.scol))
						me2.row = curr_r;
					if (me2.scol.equals(me.scol))
						me2.col = curr_r;
				}
				curr_r++;
			}
		}

		// There is one index per distinct name, so the matrix is square.
		size = curr_r;

		matrix = new double[size][size];
		for (i = 0; i < size; i++) {
			for (j = 0; j < size; j++) {
				matrix[i][j] = 0.0;
			}
		}
		for (i = 0; i < data_list.size(); i++) {
			me = (MatrixElement) data_list.elementAt(i);
			// If a name pair appears on several lines, the last line's value is kept.
			matrix[me.row][me.col] = me.val;
		}
	}

	void drawMatrix() {
		/** draw a matrix on the frame
			*/
		int i, j;

		// For example, size 2 gives a 3 by 3 grid filled row by row: the corner, two column
		// headers, then for each row one header and two buttons.
		setLayout(new GridLayout(size + 1, size + 1));

		Font btFont = new Font(xorText(""),
				Font.PLAIN, 10);

		lblMatrix = new Label[(size * 2) + 1];

		lblMatrix[0] = new Label();
		add(lblMatrix[0]);

		for (i = 0; i < size; i++) {
			lblMatrix[i+1] = new Label((String) names.elementAt(i), Label.CENTER);
			lblMatrix[i+1].setFont(btFont);
			add(lblMatrix[i+1]);
		}

		btMatrix = new Button[size][size];
		for (i = 0; i < size; i++) {
			lblMatrix[i+size+1] = new Label((String) names.elementAt(i));
			lblMatrix[i+size+1].setFont(btFont);
			add(lblMatrix[i+size+1]);
			for (j = 0; j < size; j++) {
				btMatrix[i][j] = new Button(Double.toString(matrix[i][j]));
				btMatrix[i][j].addActionListener(this);
				btMatrix[i][j].setFont(btFont);
				add(btMatrix[i][j]);
			}
		}

		setSize(800, 600);
		setVisible(true);
	}

	void clearMatrix() {
		//remove all components from the window
		int i, j;
		// Uses the previous size and arrays, so it must run before makeMatrix changes them.
		for (i = 0; i < size; i++)
			for (j = 0; j < size; j++)
				remove(btMatrix[i][j]);
		for (i = 0; i < (size * 2) + 1; i++)
			remove(lblMatrix[i]);
		size = 0;
		data_file = null;
		setVisible(true);
	}

	void saveMatrix() {
		// There is nothing to save until a file has been loaded.
		if (null == data_file)
			return;
		FileDialog saveDialog = new FileDialog(this, xorText(""), FileDialog.SAVE);
		saveDialog.setFile(data_file);
		saveDialog.show();
		if (null == saveDialog.getFile()) {
			return;
		}
		saveMatrix(saveDialog.getDirectory() + saveDialog.getFile());
	}

	void saveMatrix(String file_str) {
		/** save the contents of the matrix to a file
			*/
		if (null == file_str)
			return;

		try {
			BufferedWriter bw = new BufferedWriter(new FileWriter(file_str));
			int i, j;

			for (i = 0; i < size; i++) {
				for (j = 0; j < size; j++) {
					// Each cell is written as one "row column value" line, the format readFile
					// reads back; values within 1e-6 of zero are written as 0.0.
					if (Math.abs(matrix[i][j]) < 1e-6) {
						bw.write(names.elementAt(i) + " " + names.elementAt(j) + " " + 0.0);
					} else {
						bw.write(names.elementAt(i) + " " + names.elementAt(j) + " " + matrix[i][j]);
					}
					bw.newLine();
				}
			}
			bw.flush();
		} catch (IOException ioe) {
			return;
		}
		// The new path becomes the current file only after the write succeeds.
		data_file = file_str;
	}

	public void actionPerformed(ActionEvent ae) {
		/** handle menu events and button events
			for menu, choose Open, Save, Exit
			for buttons, set a dialog for input new value
			*/

		Object source = ae.getSource();
		if (source == miOpen) { // open a file, if there is already one, then the old one will be closed
			if (readFile()) {
				makeMatrix();
				drawMatrix();
			}
		} else if (source == miSave) { // ask for a file name and save the matrix to it
			saveMatrix();
		} else if (source == miExit) { // close this window
			this.dispose();
		}

		// This loop runs for every event, but a menu item never matches a button, so only cell
		// clicks reach its body.
		int i, j;
		for (i = 0; i < size; i++)
			for (j = 0; j < size; j++) {
				if (source == btMatrix[i][j]) {
					String str = "" + names.elementAt(i) + xorText("") + names.elementAt(j) + "";
					ChangeValueDialog cvd = new ChangeValueDialog(this, str, matrix[i][j]);
					cvd.show();
					// The value is read after show returns, then saved to the current file before
					// frame3d reloads it, so the reload sees the edit.
					matrix[i][j] = cvd.getValue();
					btMatrix[i][j].setLabel(Double.toString(matrix[i][j]));
					saveMatrix(data_file);
					frame3d.loadMassMatrix(data_file);
				}
			}
	}

	/**
	 * XORs each character with one of five key characters, chosen by its position modulo 5;
	 * applying it twice returns the input.
	 */
	private static String xorText(String code) {
		char[] c = code.toCharArray();
		for (int k = 0, len = c.length; k < len; k++) {
			c[k] ^= (k % 5 == 0) ? '&' : (k % 5 == 1) ? '\026' : (k % 5 == 2) ? 't' : (k % 5 == 3) ? '9' : '\004';
		}
		return new String(c);
	}
}
