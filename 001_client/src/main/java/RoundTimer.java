/**
 * The clock between two rounds. expired is set once endTime (System.currentTimeMillis() time)
 * has been fixed for the next round; both are cleared when the round starts.
 */
final class RoundTimer {
    boolean expired;
    long endTime;
}
