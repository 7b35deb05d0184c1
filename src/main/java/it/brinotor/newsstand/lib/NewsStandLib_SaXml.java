package it.brinotor.newsstand.lib;

import it.brinotor.ApplicationCommonPaths;

import java.io.File;
import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that collects text items and images for one article and hands the result to the
 * owning NewsStandLib when the document ends.
 */
public class NewsStandLib_SaXml extends DefaultHandler{
	//=========================================================== 

	// Fields 
	//
	private StringBuffer buff = null;
	private boolean buffering = false;
	private String title;
	private String author;
	private String link;
	private NewsStandLib context;
	private Vector<NDFFormattedText> ndfTexts;
	private String titleMag;
	private String previewLink;

	private String pdfPath;

	private String rw;

	private int tipo;

	private boolean nuovaLinea;

	private int indice;

	private boolean principale;

	private String linkImg;

	private int id_image;

	private String didascalia;

	private Vector<NDFImage> ndfImgs;
	private String mArticleID;
	
	//=========================================================== 

	// Ctor 
	//
	
	public NewsStandLib_SaXml(NewsStandLib cont, String articleID) {
		super();
		context = cont;
		ndfTexts = new Vector<NDFFormattedText>();
		this.ndfImgs = new Vector<NDFImage>();
		this.mArticleID = articleID;
	}

	//=========================================================== 

	// els handling 
	//
	@Override 

	public void startDocument() throws SAXException 
	{ 


	} 

	@Override 
	public void endDocument() throws SAXException 
	{ 
		// The -1L is passed as the last constructor argument; each field holds the value from the
		// last element that set it.
		context.ndfObject = new NDFObject(title, pdfPath, author,link,titleMag,previewLink, ndfTexts, ndfImgs, -1L);
		
	} 

	@Override 
	public void startElement(String namespaceURI, String localName, 
			String qName, Attributes atts) throws SAXException 
	{ 

		// Every element starts a fresh buffer, so the content seen in endElement is only the text
		// after the most recent start tag.
		buff = new StringBuffer("");
		buffering = true;
		/* Document header attributes */
		if(localName.equals("DOCUMENT")){
			title = atts.getValue(atts.getIndex("TITLE"));
			if(title != null) title.replace("&", "%$AND$%");
			author = atts.getValue(atts.getIndex("AUTHOR"));
			if(author != null) author.replace("&", "%$AND$%");
			link = atts.getValue(atts.getIndex("LINK"));
			if(link != null) link.replace("&", "%$AND$%");
			titleMag = atts.getValue(atts.getIndex("MAGAZINE_TITLE"));
			if(titleMag != null) titleMag.replace("&", "%$AND$%");
			previewLink =  atts.getValue(atts.getIndex("PREVIEW"));
			if(previewLink != null) previewLink.replace("&", "%$AND$%");
		}
		/* Image element with path and index attributes */
		if(localName.equals("IMAGE")){
			linkImg = atts.getValue(atts.getIndex("path"));
			if(linkImg != null) linkImg.replace("&", "%$AND$%");
			// A missing or non-numeric index attribute throws here and aborts the parse, unlike
			// the ITEM attributes, which are read inside try blocks.
			id_image = new Integer(atts.getValue(atts.getIndex("index")));
		}
		
		if(localName.equals("ITEM")){
			/* Text item attributes; missing or invalid values are ignored */
			try{
				// When TYPE or LINK_IMG is missing or invalid, the value from the previous ITEM is
				// kept.
				tipo = new Integer(atts.getValue(atts.getIndex("TYPE")));
			}catch (Exception e) {
			}
			
			int n = 0;
			try{
			  n = new Integer(atts.getValue(atts.getIndex("NEW_LINE")));
			}catch(Exception e){
				
			}
			if(n>0){
				nuovaLinea = true;
			}else{
				nuovaLinea = false;
			}
			
			try{
				indice = new Integer(atts.getValue(atts.getIndex("LINK_IMG")));
			}catch (Exception e) {
			}
			
			
			
			String p = atts.getValue(atts.getIndex("ISMAIN"));
			if(p != null) p.replace("&", "%$AND$%");
			if(p == null){
				principale = false;
			}else{
			   // Only the exact value "SI" marks the item as main.
			   if(p.equals("SI")){
				   
				    principale = true;
				    
				}else{
					principale = false;
				}
			}

		}
	} 

	@Override
	public void characters(char ch[], int start, int length) 
	{ 
		if(buffering)
			buff.append(ch, start, length);

	} 

	@Override 
	public void endElement(String namespaceURI, String localName, 
			String qName) 
	throws SAXException 
	{ 

		String content = buff.toString();
		if(content!=null) content.replace("&", "%$AND$%");
		buffering = false;
		
		if(localName.equals("PDF")){
			pdfPath = content;

			
		}
		
		if(localName.equals("ITEM")){

			rw = content;
			
			
		}
		
		if(localName.equals("IMAGE")){
			/* Only keep images whose thumbnail was generated */
			String thumbName = linkImg.substring(0, linkImg.length()-4) + "_thumb.png";
			String thumbPath = ApplicationCommonPaths.articlesPath + "/" + mArticleID + "/toExp/" + thumbName;
			File thumbFile = new File(thumbPath);
			if(thumbFile.exists()){
				
				didascalia = content;
				NDFImage tmpImg = new NDFImage(linkImg, id_image, didascalia);
				ndfImgs.add(tmpImg);

			}
				
		}
		
		// rw was set from this element's content just above, so the item records its own text.
		if(localName.equals("ITEM")){

			NDFFormattedText tmpText = new NDFFormattedText(rw, tipo, nuovaLinea, indice, principale);
			ndfTexts.add(tmpText);
			
		} 



	} 

}
