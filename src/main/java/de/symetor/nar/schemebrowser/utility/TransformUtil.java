package de.symetor.nar.schemebrowser.utility;

import java.io.OutputStream;

import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;

/**
 * Util class for xml transformation.
 *
 */
public class TransformUtil {

	/**
	 * Transform XML with XSLT, writing to the OutputStream given.
	 * @param xmlSource the XML Source
	 * @param xsltSource the XSLT Source
	 * @param out the outputStream to write
	 * @throws TransformerConfigurationException
	 * @throws TransformerException
	 */
    public static void transformUsingXslt(
    		 	Source xmlSource, Source xsltSource, OutputStream out)
            throws TransformerConfigurationException, TransformerException {
        // A new factory and compiled Templates are created on every call; nothing is cached
        // between transformations.
        TransformerFactory factory = TransformerFactory.newInstance();
        Templates template = factory.newTemplates(xsltSource);
        Transformer transformer = template.newTransformer();

        // The stream is passed in by the caller and is neither flushed nor closed here.
        transformer.transform(xmlSource, new StreamResult(out));
    }

    /**
     * Returns the output method declared by the given XSLT.
     * @param xsltSource the XSLT Source
     * @return the value of the "method" output property
     * @throws TransformerConfigurationException
     */
    public static String getOutputMethodFormat(Source xsltSource)
            throws TransformerConfigurationException{
        TransformerFactory factory = TransformerFactory.newInstance();
        // The stylesheet is compiled only to read its output settings; no transformation runs.
        Templates template = factory.newTemplates(xsltSource);
        Transformer transformer = template.newTransformer();
        // Returns the xsl:output method, or the processor's default when the stylesheet declares
        // none.
        return transformer.getOutputProperty("method");
    }
}
