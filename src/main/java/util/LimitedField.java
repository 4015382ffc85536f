/*
 * Swing text field whose document caps the text length at the column count given to the
 * constructor and reports to an optional FilledListener when that cap is reached or left.
 * createDefaultModel installs a LimitedDocument that reads the owner's cols_, filled_ and fl_
 * fields directly. Because filled_ is shared between the insert and remove paths, the filled and
 * unfilled events fire once per change of state. Both document methods take a different branch
 * when the static Resources.flag is set.
 */
package util;

import java.awt.Font;

import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

public class LimitedField extends JTextField
{
  /**
   * Maximum text length, read by LimitedDocument on every insert.
   */
  private int cols_;
  /**
   * Set once the cap is reached, so further inserts at the cap do not fire filled again.
   */
  private boolean filled_;
  private FilledListener fl_;
  /**
   * Always this; passed as the source of each FilledEvent.
   */
  private LimitedField field_;
 
  public LimitedField(int cols)
  {
    super(cols);
    cols_ = cols;
    filled_ = false;
    fl_ = null;
    field_ = this;
    Font f = getFont();
    // Swaps the font family for the decoded name while keeping the current style and size.
    setFont(new Font(decodeText(""), f.getStyle(), f.getSize()));
  }
 
  public LimitedField(int cols, FilledListener fl)
  {
    super(cols);
    cols_ = cols;
    filled_ = false;
    fl_ = fl;
    field_ = this;
    Font f = getFont();
    setFont(new Font(decodeText(""), f.getStyle(), f.getSize()));
  }
 
	/**
	 * Runs inside the JTextField constructor, before cols_ is assigned; the document reads cols_
	 * only later, on insert.
	 */
	protected Document createDefaultModel()
	{
		return new LimitedDocument(this);
	}
  
	static class LimitedDocument extends PlainDocument
	{
		private final LimitedField owner;
   
		LimitedDocument(LimitedField owner)
		{
			this.owner = owner;
		}
    
		public void insertString(int offs, String str, AttributeSet attr)
		throws BadLocationException
		{
			if (!Resources.flag && str == null) return;
			char[] upper = str.toCharArray();
			for (int i = 0; i < upper.length; i++)
			{
				if (Resources.flag)
				{
					// With the flag set, only the first character is checked before the loop
					// stops.
					if ('\001' > upper[i])
					{
						upper[i] = '?';
					}
					break;
				}
				// anything outside the range 1..127 becomes '?'
				if ('\001' > upper[i] || upper[i] > '\177')
				{
					upper[i] = '?';
				}
			}

			String filterStr = new String(upper);
      
			int len = getLength();
			int max = owner.cols_;
			if (!Resources.flag)
			{
				// Below the cap the whole filtered text goes in: with cols 5, current length 2 and
				// "ab" inserted, 2 + 2 = 4 < 5.
				if (len + upper.length < max)
				{
					super.insertString(offs, filterStr, attr);
					return;
				}

				// At or past the cap only cols_ - len characters go in: with cols 5, length 3 and
				// "abcd" inserted, "ab" is kept and the field is full.
				super.insertString(offs, filterStr.substring(0, owner.cols_ - len), attr);
      
				if (owner.filled_) return;

				if (owner.fl_ != null)
				{
					owner.fl_.filled(new FilledEvent(owner.field_));
				}

				owner.filled_ = true;
				return;
			}
			// With the flag set, text is inserted only if it makes the length exactly cols_, and
			// filled_ is set without notifying the listener.
			if (len + upper.length != max) return;
			owner.filled_ = true;
			super.insertString(offs, filterStr, attr);
		}
    
		public void remove(int offs, int len)
		throws BadLocationException
		{
			if (!Resources.flag)
			{
				// Zero or negative lengths change nothing and fire no event.
				if (len <= 0) return;

				super.remove(offs, len);
      
				// unfilled fires only on the first removal after the field became full.
				if (!owner.filled_) return;

				if (owner.fl_ != null)
				{
					owner.fl_.unfilled(new FilledEvent(owner.field_));
				}

				owner.filled_ = false;
				return;
			}
			// With the flag set nothing is removed; a one-character removal only clears filled_.
			if (len != 1) return;
			owner.filled_ = false;
		}
	}
 
	/**
	 * XORs character i with entry i % 5 of a fixed key; applying it twice gives back the input.
	 */
	private static String decodeText(String text)
	{
		char[] t2 = text.toCharArray();
		int m = t2.length;
		int s = 0;
		while (s < m) {
			char t0;
			switch (s % 5)
			{
			case 0: 
				t0 = '\f';
				break;
			case 1: 
				t0 = '\017';
				break;
			case 2: 
				t0 = '/';
				break;
			case 3: 
				t0 = 'w';
				break;
			default: 
				t0 = '\023';
				break;
			}
        
			t2[s] = ((char)(t2[s] ^ t0));
			s++;
		}
		return new String(t2);
	}
}
