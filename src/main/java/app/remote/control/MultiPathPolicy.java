package app.remote.control;

import app.log2.Logger;

/**
 * Holds one shared logger for the package; it has no other members.
 */
public class MultiPathPolicy {
    public static final Logger logger = Logger.getInstance();
}
