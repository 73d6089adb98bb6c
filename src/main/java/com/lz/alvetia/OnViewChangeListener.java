/*
 * Callback interface with one method that receives an int view value.
 */
package com.lz.alvetia;

interface OnViewChangeListener {
     void OnViewChange(int view);
}
