/*
 * Opens the rides, notifications and payments lists from the main drawer and checks their paging,
 * row contents, row clicks and a refused reply. Each list first asks for offset 0, then for an
 * offset equal to the rows already loaded. The stubs give a three-row first page and a shorter or
 * empty later page, and clicking a row opens a details screen read through shown.
 */
package com.cylenex.moveit;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cylenex.moveit.ui.activity.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A 2000dp tall screen lets every row be laid out, so rows() can read them all through getChildAt.
 */
@Config(qualifiers = "h2000dp")
public class ListsTest extends AppTest {

    private MainActivity main;

    /**
     * One order row whose id also sets the price, so order 2 costs 2.00 USD.
     */
    private static String order(int id, String from) {
        return "{\"id\":" + id + ",\"src_name\":\"" + from + "\",\"des_name\":\"Mall\",\"status\":\"paid\","
                + "\"price\":\"" + id + ".00 USD\",\"created_at\":\"2026-12-17 10:00\"}";
    }

    /**
     * One payment whose id and order id match, so the payment row at index 1 belongs to order 8.
     */
    private static String payment(int orderId) {
        return "{\"id\":" + orderId + ",\"order_id\":" + orderId + ",\"pay_value\":\"" + orderId
                + ".00 USD\",\"pay_method\":\"Cash\",\"created_at\":\"2026-12-17\"}";
    }

    private static String notice(String title) {
        return "{\"id\":1,\"title\":\"" + title + "\",\"body\":\"b\",\"seen\":false}";
    }

    /**
     * Stubs an empty car type list for the home screen, clicks drawer item 0 (rides), 1
     * (notifications) or 2 (payments), and idles so the list fragment is shown.
     */
    private RecyclerView open(int item, int list) {
        answer("getCarTypes", "{\"car_types\":[]}");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ListView) main.findViewById(R.id.lv_navigation)).getChildAt(item).performClick();
        shadowOf(getMainLooper()).idle();
        return main.findViewById(list);
    }

    /**
     * Reads the given text view from each laid-out row, in order.
     */
    private static List<String> rows(RecyclerView list, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        }
        return texts;
    }

    /**
     * Reads a field of the fragment now in the main container, which is the details screen after a
     * row click.
     */
    private String shown(int id) {
        View details = main.getSupportFragmentManager().findFragmentById(R.id.frame_container_main).getView();
        return ((TextView) details.findViewById(id)).getText().toString();
    }

    @Test
    public void ridesListPagesAndOpensRide() throws Exception {
        answer("getMyOrders/0", "{\"orders\":[" + order(1, "Home") + "," + order(2, "Work") + "," + order(3, "Gym") + "]}");
        answer("getMyOrders", "{\"orders\":[]}");
        RecyclerView list = open(0, R.id.rv_my_rides);
        request("getMyOrders/0");
        // After three rows, the next page is asked for from offset 3.
        request("getMyOrders/3");
        assertEquals(Arrays.asList("Home", "Work", "Gym"), rows(list, R.id.tv_from));
        list.getChildAt(1).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals("Work", shown(R.id.tv_from));
        assertEquals("2.00 USD", shown(R.id.tv_price));
    }

    @Test
    public void paymentsListPagesAndOpensItsOrder() throws Exception {
        answer("getMyPayments/0", "{\"myPayments\":[" + payment(7) + "," + payment(8) + "," + payment(9) + "]}");
        answer("getMyPayments", "{\"myPayments\":[]}");
        // The payment row carries only an order id, so the details screen fetches order 8 before
        // showing it.
        answer("getOrderbyId/8", "{\"order\":" + order(8, "Station") + "}");
        RecyclerView list = open(2, R.id.rv_payments);
        request("getMyPayments/0");
        request("getMyPayments/3");
        assertEquals(Arrays.asList("7.00 USD", "8.00 USD", "9.00 USD"), rows(list, R.id.tv_value));
        list.getChildAt(1).performClick();
        request("getOrderbyId/8");
        await(() -> "Station".equals(shown(R.id.tv_from)));
    }

    @Test
    public void notificationsAppendNextPage() throws Exception {
        answer("getMyNotification/0", "{\"notifications_list\":[" + notice("a") + "," + notice("b") + "," + notice("c") + "]}");
        // The second page has two rows, so the list ends with five.
        answer("getMyNotification/3", "{\"notifications_list\":[" + notice("d") + "," + notice("e") + "]}");
        answer("getMyNotification", "{\"notifications_list\":[]}");
        RecyclerView list = open(1, R.id.rv_notifications);
        request("getMyNotification/0");
        request("getMyNotification/3");
        await(() -> list.getChildCount() == 5);
        assertEquals(Arrays.asList("a", "b", "c", "d", "e"), rows(list, R.id.tv_notification_title));
    }

    @Test
    public void refusedListShowsServerMessage() throws Exception {
        // A refusal with code 0; its message is expected as a toast.
        refuse("getMyOrders", 0, "Session expired");
        open(0, R.id.rv_my_rides);
        request("getMyOrders/0");
        await(() -> "Session expired".equals(ShadowToast.getTextOfLatestToast()));
    }
}
