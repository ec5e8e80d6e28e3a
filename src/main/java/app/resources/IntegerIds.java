/*
 * Two int constants, copied into callers' code when those callers compile.
 */
package app.resources;

/**
 * Resource identifiers.
 */
public final class IntegerIds {
  public static final int integerIdA = 2131099873;
  public static final int integerIdB = 2131099894;
}
