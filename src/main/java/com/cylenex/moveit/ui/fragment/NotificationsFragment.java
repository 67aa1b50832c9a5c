/*
 * Shows a scrolling list of notifications fetched from the server in pages. The view is inflated
 * and set up once. At that point init shows a progress HUD and requests page 0, and it gives the
 * adapter this fragment as its load-more delegate. The adapter then calls loadMore with later page
 * numbers, which sends the same kind of request. Every reply comes back through the
 * ConnectionDelegate callbacks, whether it is the first page or a later one. Those callbacks
 * dismiss the HUD, then either hand the parsed list to the adapter or toast the error.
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
import com.cylenex.moveit.interfaces.ConnectionDelegate;
import com.cylenex.moveit.interfaces.LoadMoreDelegate;
import com.cylenex.moveit.model.Notification;
import com.cylenex.moveit.netwok.DataLoader;
import com.cylenex.moveit.netwok.URLs;
import com.cylenex.moveit.ui.adapter.NotificationsRecyclerAdapter;
import com.cylenex.moveit.ui.widget.GeneralAppBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class NotificationsFragment extends Fragment implements ConnectionDelegate, LoadMoreDelegate {

    private View inflatedView;
    private GeneralAppBar gabNotifications;
    private RecyclerView rvNotifications;
    private NotificationsRecyclerAdapter notificationsRecyclerAdapter;
    private KProgressHUD progressHUD;

    public NotificationsFragment() {
    }


    public static NotificationsFragment newInstance(Bundle bundle) {
        NotificationsFragment fragment = new NotificationsFragment();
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
        // init runs only on the first inflation. Later calls, such as after returning from the
        // back stack, reuse the kept view, so page 0 is not requested again.
        if (inflatedView == null) {
            inflatedView = inflater.inflate(R.layout.fragment_notifications, container, false);
            init();
        }
        return inflatedView;
    }

    private void init() {
        gabNotifications = inflatedView.findViewById(R.id.gab_notifications);
        rvNotifications = inflatedView.findViewById(R.id.rv_notifications);

        gabNotifications.getTvTitle().setText(getString(R.string.notifications));
        gabNotifications.getLeftImage().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        });

        // Starts empty, and rows appear only after onConnectionSuccess calls setList. Passing this
        // makes the adapter call loadMore below.
        notificationsRecyclerAdapter = new NotificationsRecyclerAdapter(getActivity(), new ArrayList<>(), this);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        rvNotifications.setLayoutManager(layoutManager);
        rvNotifications.setAdapter(notificationsRecyclerAdapter);

        // Shown before the request. Each connection callback dismisses it, so it closes however
        // the request ends.
        progressHUD = KProgressHUD.create(getActivity())
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel(getString(R.string.processing_your_request))
                .setMaxProgress(100)
                .show();

        // The page number goes on the URL path, so the first page is the link followed by /0.
        DataLoader.getRequest(URLs.Notifications.getLink() + "/" + "0",
                new HashMap<>(), this);
    }

    @Override
    public void onConnectionError(int responseCode, String message) {
        if (progressHUD != null) progressHUD.dismiss();
        // A reply may arrive after the fragment is detached. getActivity is then null and no toast
        // can be built.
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
        // optJSONArray gives null rather than throwing when the key is absent or not an array. The
        // parsed list goes to the adapter in one setList call.
        List<Notification> list = Notification.parseList(response.optJSONArray("notifications_list"));
        notificationsRecyclerAdapter.setList(list);

    }

    @Override
    public void loadMore(int page) {
        // No HUD here, so a later page loads without one. Its reply goes through the same
        // onConnectionSuccess as page 0; for example, page 2 requests the link followed by /2.
        DataLoader.getRequest(URLs.Notifications.getLink() + "/" + page,
                new HashMap<>(), this);
    }
}
