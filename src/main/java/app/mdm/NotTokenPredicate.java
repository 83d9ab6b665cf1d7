package app.mdm;

import java.util.function.Predicate;

// Matches ABI names that are not plain tokens.
public final class NotTokenPredicate implements Predicate<String> {
  /**
   * True when the name is not 1 to 30 letters, digits, underscores or hyphens.
   */
  @Override
  public final boolean test(String abi) {
    return !abi.matches("^[A-Za-z0-9_-]{1,30}$");
  }
}
