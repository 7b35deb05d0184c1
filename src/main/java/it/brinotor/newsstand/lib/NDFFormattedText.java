/*
 * Holds one text row with its style type, whether it starts a new line, a linked image number and
 * a main flag; all are fixed at construction and only row and type have getters.
 */
package it.brinotor.newsstand.lib;

/**
 * One text row of an article (an ITEM of document.xml). type is one of the NDFUtils FONT_TYPE_*
 * values; htmlTransform only reads it.
 */
public class NDFFormattedText {
	String row;
	int type;
	boolean newLine;
	int linkImg;
	boolean isMain;

	public NDFFormattedText(String row, int type, boolean newLine, int linkImg, boolean isMain) {
		this.row = row;
		this.type = type;
		this.newLine = newLine;
		this.linkImg = linkImg;
		this.isMain = isMain;
	}

	public String getRow() {
		return row;
	}

	public int getType() {
		return type;
	}
}
