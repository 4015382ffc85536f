/*
 * Keeps an undo/redo history of Command objects in a Vector with two counters: i_noStackElement is
 * how many entries are valid and i_currentStackPos is how many are applied. Entries below the
 * position can be undone through Command.cancel, and entries from it up to the count can be redone
 * through Command.execute. Adding a command, by pushCommand for one already run or by doCommand,
 * which runs it first, discards the redo tail. Mutating methods are synchronized; the query
 * methods read the counters without locking.
 */
package lorvovik;

import java.util.Vector;

import util.Logger;

/**
 * Undo/redo stack of commands
 *
 */

public class EventStack {

    /**
     * Enable debug mode
     */
    private static boolean __DEBUG = true;

       private static String _c_failedExecute =  decode("");
       private static String _c_failedCancel =  decode("");
       private static String _c_stackEmpty =  decode("");
       private static String _c_noRedoCommand =  decode("");
       
    /**
     * Stack to store events
     */
    private Vector v_eventArray = null;
    
    /**
     * Last position in the stack
     */
    private int i_noStackElement;

    /**
     * Current position in the stack
     */
    private int i_currentStackPos;

    /**
     * Constructor
     */
    public EventStack() {
      if (v_eventArray != null)
        v_eventArray.clear();

        // Starts empty with both counters at zero; the methods keep 0 <= i_currentStackPos <=
        // i_noStackElement.
        this.v_eventArray = new Vector();
        this.i_noStackElement = 0;
        this.i_currentStackPos = 0;
    }


    public EventStack(EventStack eventStack) {
      this();
      // Shares the other stack's Vector rather than copying it, so pushes or resets through either
      // object change entries the other sees, while each keeps its own counters.
      v_eventArray = eventStack.v_eventArray;
      i_currentStackPos = eventStack.i_currentStackPos;
      i_noStackElement = eventStack.i_noStackElement;
      eventStack = null;
    }


    
    /**
     * 実行済みのイベント(Command)をスタックに積む．
     * @param command Command
     * @return boolean 
     * @throws EventStackException 
     */
    synchronized public boolean pushCommand(Command command) throws
        EventStackException {
        // Discards redo entries: removing at the same index repeatedly works because each removal
        // shifts later elements down; e.g. 5 entries at position 3 removes indices 3 and 4,
        // leaving 3.
        if (i_currentStackPos < i_noStackElement) {
          int len = i_currentStackPos -1;
            for (int i = len+1; i < this.i_noStackElement; i++)
                this.v_eventArray.remove(i_currentStackPos);
            i_noStackElement = i_currentStackPos;
        }
        this.v_eventArray.addElement(command);
        i_noStackElement++;
        i_currentStackPos++;
        if (__DEBUG)
          Logger.log( decode("") +  i_noStackElement);
        if (__DEBUG)
          Logger.log( decode("") +  i_currentStackPos);
        return true;
    }

  /**
   * まだ実行していないイベント(Command)を，実行しスタックに積む．
   * @param command Command
   * @return boolean
   * @throws EventStackException
   */
  synchronized public boolean doCommand(Command command) throws
      EventStackException {
    try {
      // Executes first; if that fails, the stack is left unchanged and an EventStackException is
      // thrown instead.
      command.execute();
    }
    catch (ExecuteCommandException e) {
      throw new EventStackException(_c_failedExecute);
    }
    // i_currentStackPos < i_noStackElement の時(本来は == ) は，
    // undo操作後に新たにイベントを追加した時
    if (i_currentStackPos < i_noStackElement) {
      for (int i = this.i_currentStackPos; i < this.i_noStackElement; i++)
        this.v_eventArray.remove(i_currentStackPos);

      i_noStackElement = i_currentStackPos;
    }
    this.v_eventArray.addElement(command);
    i_noStackElement++;
    i_currentStackPos++;
    if (__DEBUG)
      Logger.log( decode("") +  i_noStackElement);
    if (__DEBUG)
      Logger.log( decode("") +  i_currentStackPos);
    return true;
  }
  
    /**
     * スタックから一つ前に実行されたイベントを取り出し，イベントを元に戻す．
     * @return boolean 
     * @throws EventStackException 
     */
    synchronized public boolean undoCommand() throws EventStackException {
        // Position 0 means nothing has been applied, so there is nothing to undo.
        if (i_currentStackPos <= 0)
            throw new EventStackException(_c_stackEmpty);
        try {
            // Cancels the entry just below the position; the counter drops only after cancel
            // succeeds, so a failed undo leaves the position unchanged.
            Command c = (Command)this.v_eventArray.get(this.i_currentStackPos-1);
            c.cancel();
            i_currentStackPos--;
            if (__DEBUG)
              Logger.log( decode("") +  i_noStackElement);
            if (__DEBUG)
              Logger.log( decode("") +  i_currentStackPos);
            return true;
        } catch (CancelCommandException e) {
            throw new EventStackException(_c_failedCancel);
        }
    }
    
    /**
     * スタックから次に実行されるイベントを取り出し，イベントを実行する．
     * @return boolean 
     * @throws EventStackException 
     */
    synchronized public boolean redoCommand() throws EventStackException {
        if (i_noStackElement <= i_currentStackPos)
            throw new EventStackException(_c_noRedoCommand);
        try {
            // Index i_currentStackPos is the next redoable entry; the position advances only if
            // execute succeeds.
            Command c = (Command)this.v_eventArray.get(this.i_currentStackPos-1+1);
            c.execute();
            i_currentStackPos++;
            if (__DEBUG)
              Logger.log( decode("") +  i_noStackElement);
            if (__DEBUG)
              Logger.log( decode("") +  i_currentStackPos);
            return true;
        } catch (ExecuteCommandException e) {
            throw new EventStackException(_c_failedExecute);
        }
    }
    
    /**
     * 戻れるかどうか
     * @return boolean
     */
    public boolean canUndoNext() {
        if (__DEBUG)
          Logger.log( decode("") +  (i_currentStackPos > 0));
        return this.i_currentStackPos > 0;
    }

    /**
     * やり直し可能な状態かどうか
     * @return boolean
     */
    public boolean canRedoNext() {
        if (__DEBUG)
          Logger.log( decode("") + (i_noStackElement > i_currentStackPos));
        return (this.i_noStackElement > this.i_currentStackPos);
    }

    /**
     * 戻れる残り回数
     */
    public int getNumberOfRemainderUndo() {
        // With 5 entries at position 3, three undos and two redos remain.
        return i_currentStackPos;
    }

    /**
     * やり直し可能な残り回数
     */
    public int getNumberOfRemainderRedo() {
        return i_noStackElement - i_currentStackPos;
    }

    /**
     * コマンドスタックのリセット
     * @return boolean 
     */
    synchronized public boolean reset() {
        this.i_currentStackPos = 0;
        this.i_noStackElement = 0;
        // Clearing the Vector also empties the entries of any stack that shares it through the
        // copy constructor.
        this.v_eventArray.clear();
        return true;
    }


/**
 * Same length-preserving XOR on each char, with keys picked by index mod 5.
 */
private static String decode(String s) {
char[] chars = s.toCharArray();
int length = chars.length;
for (int i = 0, skip = length != 1 ? 1 : 0;;) {
if (skip != 0) {
if (i >= length)
break;
else
skip = 0;
continue;
}
chars[i] = (char) (chars[i] ^ (i % 5 == 3 ? 16 : i % 5 == 1 ? 46 : i % 5 == 0 ? 88 : i % 5 == 2 ? 114 : 38));
i++;
if (length != 0)
skip = 1;
}
return new String(chars);
}
}
