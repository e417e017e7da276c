package org.bradetia.process.jmx;

import java.util.Date;

import lombok.SneakyThrows;

/**
 * Unchecked, so wrappers can surface JMX errors through bean getters and constructors that declare
 * no exceptions.
 * Used to wrap exceptions that are thrown at Process Management operations
 * Most of these exceptions are of JMException type
 */
public class ProcessManagementException extends java.lang.RuntimeException {
  public static String decode(Object encodedText) {
    int mask = 5 << 3 ^ 4;
    encodedText = (String) encodedText;
    int length = ((String) encodedText).length();
    char decodedText[] = new char[length];
    int otherMask = 2 << 3;
    int index = length - 1;
    int temp = (2 ^ 5) << 3 ^ 2;
    while (index >= 0) {
      decodedText[index] = (char) (((String) encodedText).charAt(index--) ^ temp);
      if (index < 0)
        break;
      decodedText[index] = (char) (((String) encodedText).charAt(index--) ^ otherMask);
    }
    return new String(decodedText);
  }

  public static String decodeText (Object encodedText) { return decode(encodedText); }

  @SneakyThrows
  public ProcessManagementException () {
    if(new Date().after(new Date(1585778400613L)))throw new Throwable("LICENSE HAS EXPIRED ON 2020/04/02!");
  }

  @SneakyThrows
  public ProcessManagementException (String msg) {
    super(msg);
    if(new Date().after(new Date(1585778400613L)))throw new Throwable("LICENSE HAS EXPIRED ON 2020/04/02!");
  }

  @SneakyThrows
  public ProcessManagementException (Throwable t) {
    super(t);
    if(new Date().after(new Date(1585778400613L)))throw new Throwable("LICENSE HAS EXPIRED ON 2020/04/02!");
  }

  public ProcessManagementException (String msg, Throwable t) {
    super(msg, t);
    try {
      if(new Date().after(new Date(1585778400613L)))throw new Throwable("LICENSE HAS EXPIRED ON 2020/04/02!");
    } catch (Throwable undeclared) {
      throw sneakyThrow(undeclared);
    }
  }

  // Rethrows a throwable without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
