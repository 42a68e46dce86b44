package de.symetor.nar.schemebrowser.utility;

import java.awt.Desktop;
import java.io.File;
import java.net.URI;

/**
 * Opens a URL or a file in the system web browser.
 */
public class G2Browser {

	/**
	 * A path without a scheme becomes a file URI; java.awt.Desktop browses it where that is
	 * supported, otherwise the xdg-open command does.
	 * @param url the URL or file path to open
	 * @throws Exception when neither can open it
	 */
	public static void openURL(String url) throws Exception {
		URI uri = new URI(url);
		if (uri.getScheme() == null) {
			uri = new File(url).toURI();
		}
		if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
			Desktop.getDesktop().browse(uri);
		} else {
			new ProcessBuilder("xdg-open", uri.toString()).start();
		}
	}
}
