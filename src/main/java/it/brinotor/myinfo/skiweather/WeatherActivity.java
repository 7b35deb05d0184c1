/*
 * Activity that, on creation, parses the bundled asset File.xml with WeatherSaxParser and prints
 * to standard output whether parsing succeeded. The parsed results stay in the local handler
 * inside onCreate.
 */
package it.brinotor.myinfo.skiweather;

import android.os.Bundle;
import android.view.Menu;

import it.brinotor.NavActivity;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

/*
 * Esempio di chiamata al parser di un file XML 
*/

public class WeatherActivity extends NavActivity {
	
			
			@Override
			public void onCreate(Bundle savedInstanceState) {
				super.onCreate(savedInstanceState);
				/*
				 * Utilizzo direttamente un file scaricato precedentemente
				 */
			
				WeatherSaxParser handler = new WeatherSaxParser();
				InputStream is;
				
				
				try {
				
					is = getAssets().open("File.xml");
					
					// parse drives the handler's callbacks synchronously, so once it returns the
					// handler holds the results for the whole document.
					SAXParserFactory.newInstance().newSAXParser().parse(is, handler);
					is.close();
					//i risultati si possono reperire dall'handler: handler.getResults()
					System.out.println("File Parsato");
				} 
				catch (SAXException e) {
					e.printStackTrace();
					System.out.println("Error with Sax");
				} 
				catch (IOException e) {
					e.printStackTrace();
					System.out.println("Error opening file");
				} 
				catch (ParserConfigurationException e) {
					e.printStackTrace();
					System.out.println("Error parsing");
				}
			}

			@Override
			public boolean onCreateOptionsMenu(Menu menu) {
				// Returning true lets the options menu be shown, although no items are added to it
				// here.
				return true;
			}

	
}
