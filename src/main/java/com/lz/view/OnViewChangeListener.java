/*
 * Package-private callback interface with one method that takes an int argument.
 */
package com.lz.view;

interface OnViewChangeListener {    
   public void OnViewChange(int view);
}
