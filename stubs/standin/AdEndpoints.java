package standin;

/**
 * Stand-in endpoints (see StandInServer).
 */
final class AdEndpoints {

    static void register() {
    }
}
