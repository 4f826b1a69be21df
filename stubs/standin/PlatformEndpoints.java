package standin;

/**
 * Stand-in endpoints (see StandInServer).
 */
final class PlatformEndpoints {

    static void register() {
    }
}
