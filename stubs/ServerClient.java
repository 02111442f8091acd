/**
 * Stand-in for the ad, billing and sign-in services, which cannot be reached from here. Every
 * request answers that the service is not reachable, registration is refused, and a purchase
 * text message answers unpaid unless a test's own call has set paid.
 */
public final class ServerClient {

    public static final String UNREACHABLE = "fail: service not reachable";

    // Only a test sets this.
    public static boolean paid = false;

    public ServerClient(UnlockCanvas canvas) {
    }

    public String requestConfig(String serviceCode, String channelCode, String productId, boolean testMode) {
        return UNREACHABLE;
    }

    public String requestBonus(String serviceCode, String channelCode, String productId, boolean testMode) {
        return UNREACHABLE;
    }

    public String checkOrder(String serviceCode, String channelCode, String productId, boolean testMode) {
        return UNREACHABLE;
    }

    public boolean register(String phoneNumber, String deviceId, boolean testMode) {
        return false;
    }

    public void reportStatus(int status, String serviceCode, String channelCode, String productId, boolean testMode) {
    }

    public static boolean sendSms(String orderInfo, String accessCode) {
        return paid;
    }

    public static String decode(String text) {
        return text;
    }
}
