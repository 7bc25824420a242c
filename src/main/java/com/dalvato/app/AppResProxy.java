/*
 * Exposes every inherited AppResProxy2 member under this class name, adding or overriding nothing.
 */
package com.dalvato.app;

public class AppResProxy extends AppResProxy2 {

}
