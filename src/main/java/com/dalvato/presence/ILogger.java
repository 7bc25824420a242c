/*
 * Logging sink installed with AbstractIMPManager.setLogger, where each method takes a tag and a
 * message; debug and error also accept an Exception or any Throwable, while info and warn accept
 * only an Exception.
 */
package com.dalvato.presence;

public interface ILogger {
		
	public void debug(String tag,String msg);
	public void debug(String tag,String msg,Exception e);
	public void debug(String tag,String msg,Throwable e);
	
	public void info(String tag,String msg);
	public void info(String tag,String msg,Exception e);
	
	public void warn(String tag,String msg);
	public void warn(String tag,String msg,Exception e);
	
	public void error(String tag,String msg);
	public void error(String tag,String msg,Exception e);
	public void error(String tag,String msg,Throwable e);
	

}
