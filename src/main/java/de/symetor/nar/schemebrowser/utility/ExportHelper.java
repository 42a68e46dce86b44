package de.symetor.nar.schemebrowser.utility;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * Export helper.
 */
public class ExportHelper {
	
	/**
	 * Exports the document to xml data structur
	 * @param f the file to create
	 * @param doc the data
	 * @throws IOException the io exception
	 * @throws Exception e the Exception
	 */
	public static void exportXml(File f, Document doc) throws IOException, Exception {
		final FileOutputStream fos = new FileOutputStream(f);
		try {
			final Transformer transformer = TransformerFactory.newInstance().newTransformer();						
			// indent the output
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");					
			final StreamResult result = new StreamResult(fos);
			final DOMSource source = new DOMSource(doc);
			transformer.transform(source, result);
		} finally {
			fos.close();
		}
	}
	
	/**
	 * Exports the document to CSV data structur
	 * @param f the file to create
	 * @param doc the data
	 * @param language the language of the additional columns
	 * @throws IOException the io exception
	 * @throws Exception e the Exception
	 */
	public static void exportCsv(File f, Document doc, String language) throws IOException, Exception {
		FileOutputStream fos = null;
		CsvExport csvExport = null;
		OutputStreamWriter w = null;
		BufferedWriter bw = null;
		
		try {
			fos = new FileOutputStream(f);
			csvExport = new CsvExport(doc, language);
			
			// write with encoding		
			w = new OutputStreamWriter(fos, Charset.forName("ISO-8859-1"));
			bw = new BufferedWriter(w);
			bw.write(csvExport.toString());
			bw.flush();
			bw.close();
			w.close();
			fos.close();
		} catch(Exception e) {
			// Errors while building or writing the export are printed and passed on to the caller.
			e.printStackTrace();
			throw e;
		} finally {
			if (bw != null) {
				bw.close();
			}
			if (w != null) {
				w.close();
			}
			if (fos != null) {
				fos.close();
			}
		}
	}
}
