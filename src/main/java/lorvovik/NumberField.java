/*
 * Text field whose document drops every character except ASCII digits and '.' from each insertion,
 * so typed or pasted text is filtered before it reaches the model.
 */
package lorvovik;

import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

class NumberField extends JTextField
{
  public NumberField()
  {
  }

  public NumberField(int columns)
  {
    super(columns); } 
  /**
   * JTextField calls this to build its default document, so both constructors end up with the
   * filtering document.
   */
  protected Document createDefaultModel() { return new NumberDocument(); }


  static class NumberDocument extends PlainDocument
  {
    public void insertString(int offset, String text, AttributeSet attributes)
      throws BadLocationException
    {
      if (text == null) {
        return;
      }
      // Checks run per character, not on the whole text: pasting "-1.5e3" inserts "1.53", and a
      // second '.' is still let through.
      String filtered = "";

      // keep only digits and decimal points
      for (int i = 0; i < text.length(); i++)
        if ((text.charAt(i) >= '0') && (text.charAt(i) <= '9'))
          filtered = filtered + text.charAt(i);
        else if (text.charAt(i) == '.')
          filtered = filtered + text.charAt(i);
      super.insertString(offset, filtered, attributes);
    }
  }
}
