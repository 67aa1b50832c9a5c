/*
 * Lists the user's rides (orders) from the Orders endpoint, page by page. When the views are first
 * built, init requests page 0. Later pages are requested through loadMore, which the adapter calls
 * through the delegate it was given. Every page's reply goes to the same onConnectionSuccess,
 * which parses the orders and passes them to the adapter's setList. Tapping a ride hands the Order
 * to MainActivity, which opens the ride details screen.
 */
package com.cylenex.moveit.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.androidnetworking.error.ANError;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.cylenex.moveit.R;
import com.cylenex.moveit.enums.FragmentTags;
import com.cylenex.moveit.interfaces.ClickRideDelegate;
import com.cylenex.moveit.interfaces.ConnectionDelegate;
import com.cylenex.moveit.interfaces.LoadMoreDelegate;
import com.cylenex.moveit.model.Order;
import com.cylenex.moveit.netwok.DataLoader;
import com.cylenex.moveit.netwok.URLs;
import com.cylenex.moveit.ui.activity.MainActivity;
import com.cylenex.moveit.ui.adapter.MyRidesRecyclerAdapter;
import com.cylenex.moveit.ui.widget.GeneralAppBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyRidesFragment extends Fragment implements ClickRideDelegate, ConnectionDelegate, LoadMoreDelegate {

    /**
     * The root view is cached, so init, and with it the first-page request, runs only on the first
     * onCreateView.
     */
    private View inflatedView;

    private GeneralAppBar gabMyRides;

    private RecyclerView rvMyRides;
    private MyRidesRecyclerAdapter myRidesRecyclerAdapter;

    /**
     * Only the first-page request shows this dialog. Replies to later pages call dismiss on the
     * same, already dismissed dialog.
     */
    private KProgressHUD progressHUD;


    public static MyRidesFragment newInstance(Bundle data) {
        MyRidesFragment fragment = new MyRidesFragment();
        fragment.setArguments(data);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (inflatedView == null) {
            inflatedView = inflater.inflate(R.layout.fragment_my_rides, container, false);
            init();
        }
        return inflatedView;
    }

    private void init() {
        gabMyRides = inflatedView.findViewById(R.id.gab_my_rides);
        rvMyRides = inflatedView.findViewById(R.id.rv_my_rides);

        gabMyRides.getTvTitle().setText(getString(R.string.my_rides));
        gabMyRides.getLeftImage().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        // The adapter starts empty. The method references let it report taps through onClickRide
        // and ask for more rows through loadMore.
        myRidesRecyclerAdapter = new MyRidesRecyclerAdapter(getActivity(), new ArrayList<>(),
                this::onClickRide, this::loadMore);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        rvMyRides.setLayoutManager(linearLayoutManager);
        rvMyRides.setAdapter(myRidesRecyclerAdapter);

        progressHUD = KProgressHUD.create(getActivity())
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel(getString(R.string.processing_your_request))
                .setMaxProgress(100)
                .show();
        // The page number is added as the last path segment, so the first request goes to the
        // Orders link followed by "/0".
        DataLoader.getRequest(URLs.Orders.getLink() + "/" + 0, new HashMap<>(), this);
    }

    @Override
    public void onClickRide(Order order) {
        // The order travels as a Serializable under the key "order". The cast requires the host to
        // be a MainActivity.
        if (getActivity() != null) {
            Bundle rideDetailsData = new Bundle();
            rideDetailsData.putSerializable("order", order);
            ((MainActivity) getActivity()).replaceFragment(FragmentTags.RideDetailsFragment, rideDetailsData);
        }
    }

    @Override
    public void onConnectionError(int responseCode, String errorMessage) {
        if (progressHUD != null) progressHUD.dismiss();
        if (getActivity() != null)
            Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onConnectionError(ANError error) {
        if (progressHUD != null) progressHUD.dismiss();
        if (getActivity() != null)
            Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onConnectionSuccess(JSONObject response) {
        if (progressHUD != null) progressHUD.dismiss();
        // requireNonNull throws when the reply has no "orders" array, so a reply of any other
        // shape stops here instead of clearing the list.
        JSONArray ordersArray = Objects.requireNonNull(response.optJSONArray("orders"));
        List<Order> orderList = Order.parseRideList(ordersArray);
        // Each page's parsed orders are handed to the adapter as they arrive, whether they came
        // from the first request or from a loadMore call.
        myRidesRecyclerAdapter.setList(orderList);
    }

    @Override
    public void loadMore(int page) {
        // For example, page 2 requests the Orders link followed by "/2". No dialog is shown, and
        // the reply goes to onConnectionSuccess like the first page.
        DataLoader.getRequest(URLs.Orders.getLink() + "/" + page, new HashMap<>(), this);
    }
}
