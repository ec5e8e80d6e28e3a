/*
 * Three int constants; callers inline them, so edits need callers recompiled.
 */
package app.resources;

/**
 * Resource identifiers.
 */
public final class LayoutIds {
  public static final int layoutIdA = 2131492864;
  public static final int layoutIdB = 2131492865;
  public static final int layoutIdC = 2131492866;
}
