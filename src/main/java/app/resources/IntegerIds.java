package app.resources;

/**
 * Resource identifiers.
 */
public final class IntegerIds {
  /**
   * These two ids are 21 apart, so neither can be derived from the other.
   */
  public static final int integerIdA = 2131099873;
  public static final int integerIdB = 2131099894;
}
