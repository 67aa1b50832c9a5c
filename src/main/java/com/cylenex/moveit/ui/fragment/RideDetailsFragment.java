/*
 * Fills five text views from an Order, taken either directly from the arguments or, when only an
 * id is given, from the server reply to a GET request. init picks the path the first time the view
 * is inflated, and onConnectionSuccess completes the fetched path by parsing the reply and calling
 * showOrder.
 */
package com.cylenex.moveit.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.androidnetworking.error.ANError;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.cylenex.moveit.R;
import com.cylenex.moveit.interfaces.ConnectionDelegate;
import com.cylenex.moveit.model.Order;
import com.cylenex.moveit.netwok.DataLoader;
import com.cylenex.moveit.netwok.URLs;
import com.cylenex.moveit.ui.widget.GeneralAppBar;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Shows one ride. MyRidesFragment passes the whole order under "order"; PaymentsFragment passes
 * only its id under "orderId", and the order is then fetched from OrderById.
 */
public class RideDetailsFragment extends Fragment implements ConnectionDelegate {

    private View inflatedView;
    private GeneralAppBar gabRideDetails;
    private TextView tvFrom;
    private TextView tvTo;
    private TextView tvStatus;
    private TextView tvPrice;
    private TextView tvDate;
    /**
     * Set from arguments in onCreate, or from the reply in onConnectionSuccess; showOrder reads
     * only this field.
     */
    private Order order;
    /**
     * Boxed so that a missing "orderId" argument stays null and can be told apart from an id.
     */
    private Integer orderId;
    private KProgressHUD progressHUD;

    public RideDetailsFragment() {
    }

    public static RideDetailsFragment newInstance(Bundle bundle) {
        RideDetailsFragment fragment = new RideDetailsFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Both keys are read; when both are present init uses the order and ignores the id.
            order = (Order) getArguments().getSerializable("order");
            orderId = (Integer) getArguments().getSerializable("orderId");
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // init runs only on the first inflation, so returning to this screen through the back
        // stack neither rebinds views nor fetches the order again.
        if (inflatedView == null) {
            inflatedView = inflater.inflate(R.layout.fragment_ride_details, container, false);
            init();
        }
        return inflatedView;
    }

    private void init() {
        gabRideDetails = inflatedView.findViewById(R.id.gab_ride_details);
        tvFrom = inflatedView.findViewById(R.id.tv_from);
        tvTo = inflatedView.findViewById(R.id.tv_to);
        tvStatus = inflatedView.findViewById(R.id.tv_status);
        tvPrice = inflatedView.findViewById(R.id.tv_price);
        tvDate = inflatedView.findViewById(R.id.tv_date);

        gabRideDetails.getTvTitle().setText(getString(R.string.ride_details));
        gabRideDetails.getLeftImage().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        });

        // A passed order wins over an id; with neither, the views keep their layout text and no
        // request is made.
        if (order != null) {
            showOrder();
        } else if (orderId != null) {
            progressHUD = KProgressHUD.create(getActivity())
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setLabel(getString(R.string.processing_your_request))
                    .setMaxProgress(100)
                    .show();
            // The id is appended as a path segment: id 42 requests the OrderById link followed by
            // "/42", with no query parameters.
            DataLoader.getRequest(URLs.OrderById.getLink() + "/" + orderId, new HashMap<>(), this);
        }
    }

    private void showOrder() {
        tvFrom.setText(order.getSrcName());
        tvTo.setText(order.getDesName());
        tvStatus.setText(order.getStatus());
        tvPrice.setText(order.getPrice());
        // Values are shown as the server sent them; no formatting of price or date happens here.
        tvDate.setText(order.getCreatedAt());
    }

    @Override
    public void onConnectionError(int responseCode, String message) {
        // Both error paths only close the dialog and show the message; the views keep what they
        // had.
        if (progressHUD != null) progressHUD.dismiss();
        if (getActivity() != null)
            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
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
        // A reply without an "order" object leaves the screen unchanged after the dialog closes.
        JSONObject orderObject = response.optJSONObject("order");
        if (orderObject != null) {
            order = Order.parse(orderObject);
            showOrder();
        }
    }
}
