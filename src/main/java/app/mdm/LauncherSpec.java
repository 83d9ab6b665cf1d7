/*
 * Declares an empty abstract class with no fields or methods.
 */
package app.mdm;

public abstract class LauncherSpec {}
