package standin;

/**
 * Stand-in endpoints (see StandInServer).
 */
final class TrackerEndpoints {

    static void register() {
    }
}
