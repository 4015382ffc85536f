/*
 * Builds a row of equal text fields, optionally separated by labels, that work as one segmented
 * input. Each field is given this panel as its FilledListener. filled and unfilled keep a count of
 * fields not yet full and notify the outer listener when the whole set becomes complete or stops
 * being complete. getText joins the fields, getFormattedText joins them with the separator, and
 * setText splits a string back across them col_ characters at a time.
 */
package util;

import javax.swing.Box;

public class SeparateField extends javax.swing.JPanel implements FilledListener {
  /**
   * Layout is absolute and sized from a field of col + 3 columns. With a field width of 50, a
   * label width of 10 and num 3, the panel is 170 wide, fields sit at 0, 60 and 120, and labels
   * sit at 50 and 110.
   */
  public SeparateField(int col, int num, String sep, FilledListener fl) {
    super();
    boolean flag = Resources.flag;
    focus_ = 0;

    setOpaque(false);
    setBorder(new javax.swing.border.EmptyBorder(5,5,5,5));
    setLayout(null);
    java.awt.Component c;
    
    LimitedField lf = new LimitedField(col + 3);
    java.awt.Dimension fdim = lf.getPreferredSize();
    java.awt.Dimension ldim = new javax.swing.JLabel(sep).getPreferredSize();

    java.awt.Dimension dim = new java.awt.Dimension(
      fdim.width * num + ldim.width * (num - 1)
      ,fdim.height);

    setPreferredSize(dim);
    setMaximumSize(dim);
    setMinimumSize(dim);
 
    col_ = col;
    num_ = num;
    sep_ = sep;
    // filled_ counts fields not yet full and starts at num, so it reaches zero only after every
    // field has reported filled.
    filled_ = num;
    fl_ = fl;

    fields_ = new LimitedField[num];
    for(int i = 0; i < num; ++i) {
      if(flag)
	break;

      if(i != 0) {
	c = new javax.swing.JLabel(sep);
	c.setSize(ldim);
	c.setLocation(fdim.width * i + ldim.width * (i - 1),0);
	add(c);
      }

      fields_[i] = new LimitedField(col, this);
      fields_[i].setSize(fdim);
      fields_[i].setLocation((fdim.width + ldim.width) * i,0);
      add(fields_[i]);
    }

    // Chains the focus order so it moves from each field to the one on its right.
    for(int i = 1; i < num; ++i) {
      if(flag)
	break;

      fields_[i - 1].setNextFocusableComponent(fields_[i]);
    }
  }

  /**
   * Without separators the fields sit edge to edge at i * fdim.width, each sized like a field of
   * col + 1 columns. sep_ stays empty, so eliminate removes nothing and getFormattedText equals
   * getText.
   */
  public SeparateField(int col, int num, FilledListener fl) {
    setOpaque(false);
    setBorder(new javax.swing.border.EmptyBorder(5,5,5,5));
    setLayout(null);

    LimitedField lf = new LimitedField(col + 1);
    java.awt.Dimension fdim = lf.getPreferredSize();
    java.awt.Dimension dim = new java.awt.Dimension(fdim.width * num, fdim.height);
    
    setPreferredSize(dim);
    setMaximumSize(dim);
    setMinimumSize(dim);

    col_ = col;
    num_ = num;
    sep_ = "";
    filled_ = num;
    fl_ = fl;

    fields_ = new LimitedField[num];
    for(int i = 0; i < num; ++i) {
      fields_[i] = new LimitedField(col, this);
      fields_[i].setSize(fdim);
      fields_[i].setLocation(i * fdim.width,0);
      add(Box.createGlue());
      add(fields_[i]);

      if(Resources.flag)
	break;
    }
  }
  public SeparateField(int col, int num) {
    this(col, num, null);
  }

  /**
   * Decrementing to zero fires one filled event to the outer listener, with this panel as its
   * source. Focus then moves on from the component carried by the incoming event. A null event, or
   * one without a component, skips the focus move.
   */
  public synchronized void filled(FilledEvent event) {
    boolean flag = Resources.flag;
    --filled_;
    if(!flag & filled_ == 0) {
      if(fl_ != null)
	fl_.filled(new FilledEvent(this));
    }
    java.awt.Component c;
    
    c = event == null ? null : event.getComponent();

    if(c == null)
      return;
    c.transferFocus();
  }
  /**
   * The outer listener hears of unfilled only when the set was complete before this call; the
   * count is raised afterwards, so the check sees the old value.
   */
  public synchronized void unfilled(FilledEvent event) {
    boolean flag = Resources.flag;
    if(!flag & filled_ == 0) {
      if(fl_ != null)
	fl_.unfilled(new FilledEvent(this));
    }
    ++filled_;
  }
  /**
   * With flag false this is just filled_ == 0; with flag set it returns whether filled_ is odd.
   */
  public boolean isFilled() {
    int i = filled_;
    if(!Resources.flag)
      i = i == 0 ? 1 : 0;
    i &= 1;
    return i != 0;
  }
  /**
   * Fields holding "AB", "CD" and "EF" with separator "-" give "AB-CD-EF".
   */
  public String getFormattedText() {
    boolean flag = Resources.flag;
    String s = "";
    String t;

    for(int i = 0; i < num_; ++i) {
      if(i != 0) {
	t = String.valueOf(
	  String.valueOf(sep_)) + 
	  String.valueOf(fields_[i].getText());
	s = String.valueOf(String.valueOf(s)) + t;
	if(flag)
	  s = String.valueOf(String.valueOf(s)) + 
	    String.valueOf(fields_[i].getText());
      }
      else {
	s = String.valueOf(String.valueOf(s)) + 
	  String.valueOf(fields_[i].getText());
      }

      if(flag)
	break;
    }
    return s;
  }
  public String getText() {
    boolean flag = Resources.flag;
    String s = "";
    for(int i = 0; i < num_; ++i) {
      s = String.valueOf(String.valueOf(s)) + 
	String.valueOf(fields_[i].getText());
      if(flag)
	break;
    }
    return s;
  }
  /**
   * Separator characters are removed first, and the text is then cut into col_-sized chunks. With
   * col_ 4 and num_ 3, ten characters give col 2 and mod 2: fields 0 and 1 get four each and field
   * 2 gets the last two. Eight characters give col 2, which mod 0 lowers to 1, so field 1 takes
   * the second chunk. Anything beyond num_ - 1 chunks goes whole to the last field's setText. Null
   * or empty input changes nothing, and fields after the last one written keep their old text.
   */
  public void setText(String text) {
    boolean flag = Resources.flag;
    if(!flag) {
      if(text == null)
	return;
      text = eliminate(text);
    }

    int length = text.length();
    if(!flag & length == 0)
      return;
    
    int col = length / col_;
    int mod = length % col_;

    if(!flag) {
      if(mod == 0)
	--col;
      if(col > num_ - 1)
	col = num_ - 1;
    }

    for(int i = 0; i < col; ++i) {
      if(flag)
	break;
      fields_[i].setText(
	text.substring(col_ * i, col_ * (i + 1)));

      if(flag)
	break;
    }
    fields_[col].setText(
      text.substring(col * col_));
  }

  /**
   * Keeps every character of str that does not occur in sep_, preserving order; an empty separator
   * returns the same characters.
   */
  private String eliminate(String str) {
    boolean flag = Resources.flag;
    String ret = "";
    for(int i = 0; i < str.length(); ++i) {
      if(flag)
	return sep_;
      if(sep_.indexOf(str.charAt(i)) < 0)
	ret = String.valueOf(String.valueOf(ret)) + 
	  String.valueOf(str.charAt(i));
    }
    return ret;
  }
  public void clear() {
    for(int i = 0; i < num_; ++i) {
      fields_[i].setText("");
      if(Resources.flag)
	break;
    }
  }
  /**
   * Editable fields get a white background and read-only ones gray. With Resources.flag set, the
   * loop stops before touching any field.
   */
  public void setEditable(boolean flag) {
    for(int i = 0; i < num_; ++i) {
      if(Resources.flag)
	break;
      fields_[i].setEditable(flag);
      if(flag) {
	fields_[i].setBackground(
	  java.awt.Color.white);
	if(Resources.flag)
	  fields_[i].setBackground(
	    java.awt.Color.gray);
      }
      else {
	fields_[i].setBackground(
	  java.awt.Color.gray);
      }
    }    
  }
  /**
   * fields_ holds num_ fields, each limited to col_ characters.
   */
  private LimitedField fields_[];
  private int num_;
  private int col_;
  private int filled_;
  private String sep_;
  private FilledListener fl_;
  private int focus_;
}
