/*
 * Lists payments fetched from the server in pages and opens a ride's details when one is tapped.
 * Setup runs once per view. init builds the adapter with method references to onClickRide and
 * loadMore, shows a progress HUD and requests page 0. The adapter asks for later pages through
 * loadMore. Every reply comes back through the ConnectionDelegate callbacks, which dismiss the HUD
 * and either fill the adapter or toast the error. A tap hands the order id to MainActivity, which
 * swaps in the ride-details screen.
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
import com.cylenex.moveit.interfaces.ClickPaymentDelegate;
import com.cylenex.moveit.interfaces.ConnectionDelegate;
import com.cylenex.moveit.interfaces.LoadMoreDelegate;
import com.cylenex.moveit.model.Payment;
import com.cylenex.moveit.netwok.DataLoader;
import com.cylenex.moveit.netwok.URLs;
import com.cylenex.moveit.ui.activity.MainActivity;
import com.cylenex.moveit.ui.adapter.PaymentsRecyclerAdapter;
import com.cylenex.moveit.ui.widget.GeneralAppBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class PaymentsFragment extends Fragment implements ClickPaymentDelegate, ConnectionDelegate, LoadMoreDelegate {

    private View inflatedView;
    private GeneralAppBar gabPayments;
    private RecyclerView rvPayments;
    private PaymentsRecyclerAdapter paymentsRecyclerAdapter;
    private KProgressHUD progressHUD;

    public PaymentsFragment() {
    }

    public static PaymentsFragment newInstance(Bundle bundle) {
        PaymentsFragment fragment = new PaymentsFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The view and its setup are kept for the fragment's life. Re-creating the view after a
        // back-stack return neither rebuilds the adapter nor refetches page 0.
        if (inflatedView == null) {
            inflatedView = inflater.inflate(R.layout.fragment_payments, container, false);
            init();
        }
        return inflatedView;
    }

    private void init() {
        gabPayments = inflatedView.findViewById(R.id.gab_payments);
        rvPayments = inflatedView.findViewById(R.id.rv_payments);

        gabPayments.getTvTitle().setText(getString(R.string.payments));
        gabPayments.getLeftImage().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        });

        // The method references route row taps and paging requests back to this fragment. The list
        // stays empty until the first reply arrives.
        paymentsRecyclerAdapter = new PaymentsRecyclerAdapter(getActivity(), new ArrayList<>(),
                this::onClickRide, this::loadMore);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        rvPayments.setLayoutManager(layoutManager);
        rvPayments.setAdapter(paymentsRecyclerAdapter);

        // The HUD is created and shown before the request goes out, so whichever callback answers
        // it has a HUD to dismiss.
        progressHUD = KProgressHUD.create(getActivity())
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel(getString(R.string.processing_your_request))
                .setMaxProgress(100)
                .show();

        // Page 0 is sent as the last path segment of the payments link.
        DataLoader.getRequest(URLs.Payments.getLink() + "/" + "0",
                new HashMap<>(), this);
    }

    /**
     * The int id is boxed to an Integer and stored under "orderId". The cast requires the host
     * activity to be MainActivity. A detached fragment ignores the tap.
     */
    @Override
    public void onClickRide(int orderId) {
        if (getActivity() != null) {
            Bundle bundle = new Bundle();
            bundle.putSerializable("orderId", orderId);
            ((MainActivity) getActivity()).replaceFragment(FragmentTags.RideDetailsFragment, bundle);
        }
    }

    @Override
    public void onConnectionError(int responseCode, String message) {
        if (progressHUD != null) progressHUD.dismiss();
        // A server message is shown for the long duration, while a network-library error below
        // uses the short one.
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
        // The payments array is read from the "myPayments" key. optJSONArray yields null when that
        // key is missing.
        List<Payment> list = Payment.parseList(response.optJSONArray("myPayments"));
        paymentsRecyclerAdapter.setList(list);
    }

    @Override
    public void loadMore(int page) {
        // Later pages reuse this fragment as the delegate, so their replies also go through
        // onConnectionSuccess and setList, without a HUD.
        DataLoader.getRequest(URLs.Payments.getLink() + "/" + page,
                new HashMap<>(), this);
    }
}
