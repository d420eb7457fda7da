/*
 * Removes a JVM system property and returns an empty string whether or not removal succeeded;
 * errors such as a null key are swallowed.
 */
package app.prefs;

/**
 * 清除系统属性，总是返回空字符串。
 */
 public final class SystemProps {			
  public static String clearProperty(String key) {
    String value="";
    try{
    System.clearProperty(key);
    }catch(Throwable t){
    }
    return value;
  }
  
}
