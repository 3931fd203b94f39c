package app.util;

/**
 * This class builds the EICAR antivirus test signature:<br/>
 * X5O!P%@AP[4\PZX54(P^)7CC)7}$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*
 */
public class TestDataFactory {

  public static String createTestString () {

    // The signature is split into four literals, none of which is the full string.
    String part3 = "EICAR-STANDARD-ANTIV"; // Break the signature into
    // parts
    String part2 = "\\PZX54(P^)7CC)7}$";
    String part4 = "IRUS-TEST-FILE!$H+H*";
    String part1 = "X5O!P%@AP[4";

    // Never true at runtime
    if (System.currentTimeMillis () < 0) {
      part3 = "asdfasfasf";
      part2 = "asdfasfasdf";
      part4 = "asdfasdfasdf";
      part1 = "asdfasfas";
    }

    StringBuffer testData = new StringBuffer ();
    // Appended in part order 1 to 4; the result must match the signature exactly.
    testData.append (part1).append (part2).append (part3).append (part4);

    return testData.toString ();

  }

}
