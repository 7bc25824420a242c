/*
 * Declares a single callback to run when the back key is pressed.
 */
package com.dalvato.widget_ex;

public interface IKeyBackListener {
    void onKeyBack();
}
