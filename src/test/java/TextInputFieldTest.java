/*
 * Drives a multi-tap text field with a fake clock: press() presses and releases each key,
 * update(ms) moves time on, and holdKey reports a key still down. Key 2 cycles A, B, C, 2 and then
 * wraps. A pause or another key commits the letter, a long enough hold swaps it for the digit, and
 * -7 takes the last char off.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class TextInputFieldTest {
  TextInputField field = new TextInputField(120, 160, 120, 2, 0, -1, 3, false);

  void press(int... keys) {
    for (int key : keys) {
      field.press(key);
      field.release();
    }
  }

  @Test
  public void repeatedPressesStepThroughTheKeysLettersAndWrap() {
    press('2', '2', '2', '2');
    assertEquals("2", field.getText());
    press('2');
    assertEquals("A", field.getText());
    press('7', '7', '7', '7');
    assertEquals("AS", field.getText());
  }

  @Test
  public void aPauseOrAnotherKeyKeepsTheLetter() {
    press('2');
    field.update(1000);
    press('2', '3', '0');
    assertEquals("AAD ", field.getText());
    // The -6 key counts as another key: it commits the space, so the next 0 adds a second space
    // instead of cycling the first.
    press(-6, '0');
    assertEquals("AAD  ", field.getText());
  }

  @Test
  public void aLongPressGivesTheDigitAndOnlyWhileHeld() {
    field.press('5');
    field.update(500);
    field.holdKey('5');
    assertEquals("J", field.getText());
    field.update(300);
    field.holdKey('5');
    assertEquals("5", field.getText());
    press('6');
    field.update(900);
    field.holdKey('6');
    assertEquals("5M", field.getText());
  }

  @Test
  public void theRightSoftKeyTakesTheLastCharOff() {
    press('4', '4', '8', -7);
    assertEquals("H", field.getText());
    press(-7, -7);
    assertEquals("", field.getText());
    press('8');
    assertEquals("T", field.getText());
  }
}
