/*
 * Looks up a key as a system property. When that lookup throws or gives a blank value, it reads
 * the value instead from a file whose path ends in the key name, and returns the file reader's
 * result unchanged.
 */
package app.prefs;

import app.codec.StringDecoder;
import app.support.util.StringUtils2;

import java.io.File;

 /*
  * 读取 key 对应的值：系统属性方式取不到值时，从文件读取。
  */
 public final class ValueResolver {
	 
	 public static String resolve(String key) {
		 String value="";
		 try{
			 value=System.getProperty(key);
		 }catch (Throwable t) {
		 }
		 if (StringUtils2.isBlank(value)) {
			 value=FileContentReader.read(StringDecoder.decode("")+File.separator+key);
	  }
	 
	  return value;
	 }
 
}
