package app.remote.control;

import common.util.Logger;

/**
 * Holds one shared logger for the package; it has no other members.
 */
public class ServiceLocator {
    public static final Logger logger = Logger.create();
}
