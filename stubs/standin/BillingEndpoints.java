package standin;

/**
 * Stand-in endpoints (see StandInServer).
 */
final class BillingEndpoints {

    static void register() {
    }
}
