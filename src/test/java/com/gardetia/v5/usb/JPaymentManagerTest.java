/*
 * Checks that JPaymentManager's request and reply broadcasts carry all eight order fields to a
 * listener, in send order. It also checks that nothing arrives after the receiver stops. Sending
 * only queues the broadcasts, and the listener sees them once the main looper is idled.
 */
package com.gardetia.v5.usb;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class JPaymentManagerTest {

    /**
     * Flattens an order into a list headed by the callback kind, so a single equality check covers
     * the kind, the field order and every value.
     */
    private static List<String> fields(String kind, JPaymentManager.JPaymentOrder o) {
        return Arrays.asList(kind, o.m_OrderId, o.m_UserId, o.m_ItemName, o.m_ItemDescribe, o.m_HttpCallback, o.m_Price, o.m_GoodsId, o.m_Status);
    }

    @Test
    public void requestsAndRepliesReachTheListenerUntilItStops() {
        JPaymentManager manager = new JPaymentManager(RuntimeEnvironment.getApplication());
        List<List<String>> received = new ArrayList<>();
        JPaymentManager.JPaymentReceiver receiver = manager.GetPaymentReceiver(new JPaymentManager.JPaymentListener() {
            @Override
            public void onRequestPayment(JPaymentManager.JPaymentOrder data) {
                received.add(fields("request", data));
            }

            @Override
            public void onReplyPayment(JPaymentManager.JPaymentOrder data) {
                received.add(fields("reply", data));
            }
        });
        receiver.StartServer();
        manager.SendRequestPayBroadCast("o1", "u1", "coins", "100 coins", "http://cb", "9.99", "G42", "new");
        manager.SendReplyPayBroadCast("o2", "u2", "gems", "5 gems", "http://cb2", "1.99", "G7", "paid");
        shadowOf(Looper.getMainLooper()).idle();
        // The request callback must run before the reply callback, matching the order in which
        // they were sent.
        assertEquals(Arrays.asList(
                Arrays.asList("request", "o1", "u1", "coins", "100 coins", "http://cb", "9.99", "G42", "new"),
                Arrays.asList("reply", "o2", "u2", "gems", "5 gems", "http://cb2", "1.99", "G7", "paid")), received);

        // After StopServer the third request must not reach the listener, so the count stays at
        // two.
        receiver.StopServer();
        manager.SendRequestPayBroadCast("o3", "u3", "coins", "", "", "1", "G1", "new");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, received.size());
    }
}
