/*
 * Keeps a number as a decimal string and edits it digit by digit or by a step. Edits respect a
 * character limit and a maximum value. drawField paints the label and a value box beside it.
 */
package tortatro;

import javax.microedition.lcdui.Graphics;

/**
 * Поле ввода числа с подписью.
 * NumberField: digit entry limited by length and an upper value.
 */
public final class NumberField {
  public String value = "0";
  private int maxLength;
  
  public NumberField(int maxLen){
    this.maxLength = maxLen;
  }
  
  public final void drawField(Graphics g, String label, int x, int y, boolean selected){
    // The label's width is estimated as its character count times GameUtil.stateFlag, and the box
    // is shifted right by that much.
    int labelX = label.length() * GameUtil.stateFlag;
    g.setColor(0);
    g.fillRect(x + 9 + labelX, y - 1, 72, 22);
    if (!selected)
      g.setColor(7373166);
    else
      g.setColor(0xFFFFFF);
    g.fillRect(x + 10 + labelX, y, 70, 20);
    g.setColor(0);
    g.drawString(value, x + 15 + labelX, y, 20);
    GameUtil.drawOutlinedString(g, 0xFFFF, 0, label, x, y, 20);
  }
  
  public final void appendDigit(int digit, int maxValue){
    // Once the value has maxLength characters, further digits are ignored. Example: "20" with max
    // 150 and digit 0 would give 200, so the value becomes "150" and a notice is queued.
    if (value.length() < maxLength){
      if (!value.equals("0")){
        int val = Integer.parseInt(new StringBuffer(value).append(digit).toString());
        if (val > maxValue){
          value = "" + maxValue;
          ScriptParser.queueNotice("Введи число,выше верхнего предела");
        } else
          value = new StringBuffer(value).append(digit).toString();
      } else {
        // A lone "0" is replaced, not extended, so digit 7 gives "7"; clamping here queues no
        // notice.
        int val = Integer.parseInt(new StringBuffer(value).append(digit).toString());
        if (val > maxValue)
          value = "" + maxValue;
        else
          value = "" + digit;
      }
    }
  }
  
  public final void addClamped(int delta, int max, int min){
    int current = Integer.parseInt(value) + delta;
    if (current > max)
      current = max;
    // Results at or below zero become 1, so "3" with delta -5 gives 1.
    if (current <= 0)
      current = 1;
    value = String.valueOf(current);
  }
  
  public final int getIntValue(){
    return Integer.parseInt(value);
  }
  
  public final void onNumberInput(int val){
    value = String.valueOf(val);
  }
}
