package de.symetor.nar.schemebrowser;

import de.symetor.nar.schemebrowser.utility.ProgramIO;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jdesktop.application.Application;
import org.jdesktop.application.SingleFrameApplication;

/**
 * The main class of the application.
 */
public class SBApp extends SingleFrameApplication {

    /**
     * At startup prepare the cache folders and create and show the main frame of the application.
     */
    @Override
    protected void startup() {
        ProgramIO.init();
        show(new SBView(this));
    }

    /**
     * Stores the program properties, so the connection settings survive a restart.
     */
    @Override
    protected void shutdown() {
        try {
            ProgramIO.saveProgramProperties();
        } catch (IOException ex) {
            Logger.getLogger(SBApp.class.getName()).log(Level.SEVERE, null, ex);
        }
        super.shutdown();
    }

    /**
     * A convenient static getter for the application instance.
     * @return the instance of SBApp
     */
    public static SBApp getApplication() {
        return Application.getInstance(SBApp.class);
    }

    /**
     * Main method launching the application.
     */
    public static void main(String[] args) {
        launch(SBApp.class, args);
    }
}
