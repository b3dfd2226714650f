/*
 * An empty interface with no methods.
 */
package com.cysanor.freebook.mvpbase.view;

public interface MvpView {

}
