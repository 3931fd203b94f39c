package app.util2;

public class JavaVersion {

  // Only the listed older specification versions count as older; any other value is treated as newer.
  public static boolean isJava7OrNewer() {
    String vmSpec = System.getProperty("java.specification.version");
    if (vmSpec.equals("1.6") ||
        vmSpec.equals("1.5") ||
        vmSpec.equals("1.4") ||
        vmSpec.equals("1.3"))
    return false;
    return true;
  } 

  /**
   * Same exact-match rule as above, with 1.7 also counted as older; values such as "1.8", "9" or
   * "17" return true.
   */
  public static boolean isJava8OrNewer() {
    String vmSpec = System.getProperty("java.specification.version");
    if (vmSpec.equals("1.7") ||                   
        vmSpec.equals("1.6") ||
        vmSpec.equals("1.5") ||
        vmSpec.equals("1.4") ||
        vmSpec.equals("1.3"))
    return false;
    return true;
  } 

}
