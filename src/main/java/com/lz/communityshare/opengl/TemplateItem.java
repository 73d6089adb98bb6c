/*
 * Pairs a drawable resource id with its label for one tile.
 */
package com.lz.communityshare.opengl;

class TemplateItem
{
	int sourceId;
	String text;
}
