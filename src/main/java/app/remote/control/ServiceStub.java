/*
 * Declares ServiceStub, an empty public class with no members.
 */
package app.remote.control;

public class ServiceStub {

}
