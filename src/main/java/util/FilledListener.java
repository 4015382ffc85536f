/*
 * Implementers receive both changes, each with the FilledEvent describing it.
 */
package util;

/**
 * 入力欄が必要な文字数まで埋まった・埋まらなくなったことを受け取る。
 */
public interface FilledListener {

    void filled(FilledEvent e);

    void unfilled(FilledEvent e);
}
