/*
 * Wraps one shared java.util.logging logger named after this class, so handlers added to that
 * logger receive its messages.
 */
package de.ixnovo.Basics;

import java.util.logging.Logger;

/**
 * The project's log, written to java.util.logging.
 */
public class B2Protocol {

    private static final B2Protocol INSTANCE = new B2Protocol();

    private final Logger logger = Logger.getLogger(B2Protocol.class.getName());

    public static B2Protocol getInstance() {
        return INSTANCE;
    }

    public void severe(String message) {
        logger.severe(message);
    }
}
