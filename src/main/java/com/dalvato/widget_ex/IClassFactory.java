package com.dalvato.widget_ex;

/**
 * Interface to be implemented by classes that provide a class name
 */
public interface IClassFactory
{
  /**
   * Name of the class this implementation provides.
   */
  String getClassName();
}
