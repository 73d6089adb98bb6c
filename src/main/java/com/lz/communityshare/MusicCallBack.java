/*
 * Callback interface that hands a single result string to its implementer.
 */
package com.lz.communityshare;

interface MusicCallBack {

	public void callBack(String resultStr);
}
