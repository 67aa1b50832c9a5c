/*
 * Runs the rider's booking screen on a map. The rider sets a pickup and a drop-off, either by
 * search or by centring the map under a fixed pin, then picks a car type and receives the nearest
 * car and a priced route from the server, chooses a payment method and posts an order. All server
 * replies arrive in onConnectionSuccess, which branches on the JSON keys each reply holds, so one
 * callback serves every request. Order progress arrives from the fragment arguments, a local
 * broadcast or the saved order status, and all three reach the same handle methods, which save the
 * new status so a rebuilt screen can restore it. The visibility of the confirm button, the Move It
 * button and the drop-off field doubles as the booking stage that canGoBack and goBack read.
 */
package com.cylenex.moveit.ui.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.androidnetworking.error.ANError;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.LocationBias;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.api.net.FindCurrentPlaceRequest;
import com.google.android.libraries.places.api.net.FindCurrentPlaceResponse;
import com.google.android.libraries.places.api.net.PlacesClient;
import com.google.android.libraries.places.widget.Autocomplete;
import com.google.android.libraries.places.widget.AutocompleteActivity;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;
import com.google.android.material.snackbar.Snackbar;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.rey.material.app.BottomSheetDialog;
import com.cylenex.moveit.R;
import com.cylenex.moveit.interfaces.ConnectionDelegate;
import com.cylenex.moveit.interfaces.DirectionsDelegate;
import com.cylenex.moveit.interfaces.SelectCarDelegate;
import com.cylenex.moveit.interfaces.SelectPaymentMethodDelegate;
import com.cylenex.moveit.model.Car;
import com.cylenex.moveit.model.NearByCar;
import com.cylenex.moveit.model.PaymentMethod;
import com.cylenex.moveit.model.Route;
import com.cylenex.moveit.model.User;
import com.cylenex.moveit.netwok.DataLoader;
import com.cylenex.moveit.netwok.URLs;
import com.cylenex.moveit.ui.activity.MainActivity;
import com.cylenex.moveit.ui.dialog.CarsTypesDialog;
import com.cylenex.moveit.ui.dialog.DriverInfoDialog;
import com.cylenex.moveit.ui.dialog.PaymentMethodsDialog;
import com.cylenex.moveit.ui.widget.HomeAppBar;
import com.cylenex.moveit.util.Helper;
import com.cylenex.moveit.util.Locator;
import com.cylenex.moveit.util.PermissionsUtils;
import com.cylenex.moveit.util.SharedPreferencesUtils;
import com.willy.ratingbar.ScaleRatingBar;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is its own callback for the map, location lookups, route results, network replies,
 * car-type choice and payment choice. Every DataLoader request here passes HomeFragment.this or
 * null, so each handled reply lands in onConnectionSuccess or in one of the two onConnectionError
 * overloads.
 */
public class HomeFragment extends Fragment implements
        OnMapReadyCallback,
        Locator.Listener,
        DirectionsDelegate,
        ConnectionDelegate,
        SelectCarDelegate,
        SelectPaymentMethodDelegate {

    private View clCarTypes;
    private TextView tvSelectedCarType;
    private TextView tvTripPrice;
    private Button btnMoveIt;
    private Button btnConfirm;
    private GoogleMap mMap;
    private HomeAppBar habHome;
    private ImageView ivMarker;
    /**
     * Kept for the life of the fragment instance, so a later onCreateView returns the same view
     * with its listeners already set instead of inflating and wiring it again.
     */
    private View inflatedView;
    /**
     * Created lazily by whichever path first needs a fix: map ready, permission result, emergency
     * or help-number entry. The pickup and drop-off searches read its country name, so they assume
     * it already exists.
     */
    private Locator locator;
    private Snackbar snackbar = null;
    private Button btnCancel;
    private Button btnViewInfo;
    private Button btnEmergency;
    private Place srcPlace;
    private Place dstPlace;
    /**
     * Pickup point. A search result sets it, but the first confirm tap overwrites it with the map
     * centre. Both closest-car URLs and the order request read it.
     */
    private LatLng srcLatLng;
    /**
     * Drop-off point, set the same way as the pickup: a search result first, then the map centre
     * at the second confirm tap.
     */
    private LatLng desLatLng;
    private LatLng myLatLng;
    /**
     * Route whose price is shown. Set by a polyline tap or by a "rouds" reply. onSelectCarType and
     * onSelectPaymentMethod refuse to go on while it is null.
     */
    private Route selectedRoute;
    /**
     * Becomes true only through onLocationFound. It gates the pickup search but not the drop-off
     * search.
     */
    private boolean myLocationFound = false;
    /**
     * Replaced whole by each "car_types" reply. While it is empty, tapping the car-type panel does
     * nothing.
     */
    private List<Car> carTypes = new ArrayList<>();
    private TextView tvDropOff;
    /**
     * A new Handler is made for each wait, after any callback still queued on the old one has been
     * removed, so at most one timeout is pending.
     */
    private Handler driverResponseHandler;
    /**
     * Holds only the latest spinner. Every connection callback dismisses it, whichever request it
     * belonged to.
     */
    private KProgressHUD progressHUD;

    /**
     * Arguments kept from onCreate. When this is non-null, onMapReady restores the order stage
     * from it rather than from the saved status.
     */
    private Bundle intentExtras;

    /**
     * Ten colours. drawRouteOnMap picks one at random for each polyline it draws.
     */
    private int[] colors = {
            Color.BLACK,
            Color.BLUE,
            Color.CYAN,
            Color.DKGRAY,
            Color.GRAY,
            Color.GREEN,
            Color.LTGRAY,
            Color.MAGENTA,
            Color.RED,
            Color.YELLOW
    };

    /**
     * Price-label markers placed at route midpoints. removeOldMarkers empties the list before a
     * new label is added.
     */
    private List<Marker> markerList = new ArrayList<>();
    /**
     * Nearby-car markers, each tagged with its NearByCar. Rejection and timeout find the marker of
     * the driver who did not take the order by that tag.
     */
    private List<Marker> carsMarkerList = new ArrayList<>();
    private List<Polyline> polylineList = new ArrayList<>();
    /**
     * Cars from the last "closeCars" reply, offered one at a time. currentNearByIndex points at
     * the car on the map, and orderNextCar moves it forward by one.
     */
    private List<NearByCar> nearByCars = new ArrayList<>();
    private NearByCar selectedNearByCar;
    private int currentNearByIndex;
    private Car selectedCarType;
    /**
     * Payment chooser currently open. It is dismissed when a method is chosen.
     */
    private BottomSheetDialog bsdPaymentsMethod;
    /**
     * Invoice id read from the end-trip info and sent with the payment and rating. handlePayDone
     * resets it to 0.
     */
    private int currentOrderInvoiceId;

    /**
     * The bundle carries the "type" and "data" keys that handleBundle reads once the map is ready.
     */
    public static HomeFragment newInstance(Bundle bundle) {
        HomeFragment homeFragment = new HomeFragment();
        homeFragment.setArguments(bundle);
        return homeFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When there are no arguments, intentExtras stays null, which sends onMapReady to the
        // saved-status path.
        if (getArguments() != null) {
            this.intentExtras = getArguments();
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated and init runs only on the first call. Later calls hand back the
        // cached view with its state intact.
        if (inflatedView == null) {
            inflatedView = inflater.inflate(R.layout.fragment_home_client, container, false);
            init();
        }
        return inflatedView;
    }

    /**
     * Finds the views and sets their listeners, then starts two asynchronous loads: the car types
     * from the server and the map, which continues in onMapReady.
     */
    private void init() {
        habHome = inflatedView.findViewById(R.id.hap_home);
        tvDropOff = inflatedView.findViewById(R.id.tv_dist);
        btnConfirm = inflatedView.findViewById(R.id.btn_confirm);
        btnMoveIt = inflatedView.findViewById(R.id.btn_move_it);
        clCarTypes = inflatedView.findViewById(R.id.cl_car_types);
        tvSelectedCarType = inflatedView.findViewById(R.id.tv_selected_car_type);
        tvTripPrice = inflatedView.findViewById(R.id.tv_tripe_price);
        ivMarker = inflatedView.findViewById(R.id.iv_marker);
        btnCancel = inflatedView.findViewById(R.id.btn_cancel);
        btnEmergency = inflatedView.findViewById(R.id.btn_emergency);
        btnViewInfo = inflatedView.findViewById(R.id.btn_view_info);

        habHome.getIvNavigation().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The drawer belongs to MainActivity, so this cast assumes the fragment is hosted
                // there. Without an activity the tap is ignored.
                if (getActivity() != null) {
                    ((MainActivity) getActivity()).openDrawer();
                }
            }
        });

        habHome.getTvSearch().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The pickup search runs only after a location fix, because it limits results to
                // the locator's country name. Before a fix, a toast says the location is unknown.
                if (myLocationFound) {
                    List<Place.Field> fields = Arrays.asList(Place.Field.ID, Place.Field.NAME, Place.Field.LAT_LNG, Place.Field.ADDRESS);

                    Intent intent = new Autocomplete.IntentBuilder(
                            AutocompleteActivityMode.FULLSCREEN, fields)
                            .setCountry(locator.getCountryName())
                            .build(getActivity());
                    // Request code 11 marks a pickup result in onActivityResult, and 12 marks a
                    // drop-off result.
                    startActivityForResult(intent, 11);
                } else {
                    Toast.makeText(getActivity(), getString(R.string.your_location_unkonwn), Toast.LENGTH_SHORT).show();
                }
            }
        });

        tvDropOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                List<Place.Field> fields = Arrays.asList(Place.Field.ID, Place.Field.NAME, Place.Field.LAT_LNG, Place.Field.ADDRESS);

                Intent intent = new Autocomplete.IntentBuilder(
                        AutocompleteActivityMode.FULLSCREEN, fields)
                        .setCountry(locator.getCountryName())
                        .build(getActivity());
                startActivityForResult(intent, 12);
            }
        });

        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The confirm button serves two stages, told apart by the drop-off field. GONE
                // means the pickup is being chosen. VISIBLE means the drop-off is being chosen.
                if (tvDropOff.getVisibility() == View.GONE) {
                    tvDropOff.setVisibility(View.VISIBLE);
                    // The pickup becomes the camera target, the point under the fixed centre pin.
                    // This replaces any point taken from a search.
                    srcLatLng = mMap.getCameraPosition().target;
                    btnConfirm.setText(getString(R.string.confirm_drop_off));

                } else if (tvDropOff.getVisibility() == View.VISIBLE) {
                    // The drop-off is taken from the map centre in the same way, the pin is hidden
                    // and the car-type panel is shown before the type check.
                    desLatLng = mMap.getCameraPosition().target;
                    ivMarker.setVisibility(View.GONE);
                    clCarTypes.setVisibility(View.VISIBLE);
                    // Without a car type no request is sent, but the panel stays visible so the
                    // rider can pick one. The type is only null before a non-empty "car_types"
                    // reply has arrived.
                    if (selectedCarType == null) {
                        Toast.makeText(getActivity(), getString(R.string.select_car_type_first), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    progressHUD = KProgressHUD.create(getActivity())
                            .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                            .setLabel(getString(R.string.processing_your_request))
                            .setMaxProgress(100)
                            .show();
                    // The path is type id, pickup latitude and longitude, then drop-off latitude
                    // and longitude, for example ".../3/30.1/31.2/30.05/31.25". The reply is
                    // handled in onConnectionSuccess, whose "closeCars" and "rouds" branches show
                    // the car and the route.
                    DataLoader.getRequest(URLs.ClosestCarsUrlWithPricing.getLink() + "/" +
                            selectedCarType.getId() + "/" +
                            srcLatLng.latitude + "/" +
                            srcLatLng.longitude + "/" +
                            desLatLng.latitude + "/" +
                            desLatLng.longitude, new HashMap<>(), HomeFragment.this);
                }
            }
        });

        // Move It only loads the payment methods. The "pay_types" reply opens the chooser, and
        // choosing a method posts the order in onSelectPaymentMethod.
        btnMoveIt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                progressHUD = KProgressHUD.create(getActivity())
                        .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                        .setLabel(getString(R.string.loading_payment_methods))
                        .setMaxProgress(100)
                        .show();

                DataLoader.getRequest(URLs.GetPaymentMethods.getLink(),
                        new HashMap<>(),
                        HomeFragment.this);
            }
        });
        btnEmergency.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (locator == null) {
                    locator = new Locator(getActivity());
                }
                // The emergency request carries a fresh fix, not the pickup point. The reply goes
                // to this fragment's callbacks.
                locator.getLocation(Locator.Method.NETWORK_THEN_GPS, new Locator.Listener() {
                    @Override
                    public void onLocationFound(Location location) {
                        HashMap<String, String> params = new HashMap<>();
                        params.put("lat", String.valueOf(location.getLatitude()));
                        params.put("lng", String.valueOf(location.getLongitude()));
                        DataLoader.postRequest(URLs.NeedHelp.getLink(), params, HomeFragment.this);
                    }

                    // Without a fix no help request is sent, and the rider gets no message.
                    @Override
                    public void onLocationNotFound() {

                    }
                });
            }
        });

        clCarTypes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty list means the "car_types" reply has not arrived or was empty, so no
                // chooser opens.
                if (carTypes.size() == 0) {
                    return;
                }
                CarsTypesDialog.show(getActivity(), carTypes, HomeFragment.this::onSelectCarType);
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // The message ends with the cancel cost that handleDriverResponse saved when the
                // driver accepted.
                new AlertDialog.Builder(getActivity())
                        .setTitle(getString(R.string.attention))
                        .setMessage(getString(R.string.you_will_be_coasted) + SharedPreferencesUtils.getCostCancelOrder())
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                HashMap<String, String> params = new HashMap<>();
                                // The order id comes from preferences, where the driver response
                                // stored it. The reply's "order_canceled_by_user" status resets
                                // the screen in onConnectionSuccess.
                                params.put("order_id", String.valueOf(SharedPreferencesUtils.getCurrentOrderId()));
                                DataLoader.postRequest(URLs.CancelOrder.getLink(), params, HomeFragment.this);
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(getString(R.string.back), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        }).show();
            }
        });
        btnViewInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DriverInfoDialog.show(getActivity());
            }
        });
        // Car types are requested once for each view build, alongside the map load. The first type
        // becomes the default selection when the reply comes back.
        DataLoader.getRequest(URLs.CarTypes.getLink(), new HashMap<>(), HomeFragment.this);
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager()
                .findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {

        // A map set by an earlier callback is cleared before the new one replaces it.
        if (mMap != null) {
            mMap.clear();
        }

        mMap = googleMap;

        mMap.getUiSettings().setZoomControlsEnabled(true);

        // With permission granted, the fix is requested at once. Otherwise, request code 500
        // routes the answer to onRequestPermissionsResult, which retries the lookup.
        if (PermissionsUtils.checkLocationPermissions(getActivity())) {
            if (locator == null) {
                locator = new Locator(getActivity());
            }
            locator.getLocation(Locator.Method.NETWORK_THEN_GPS, this);
        } else {
            requestPermissions(new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
            }, 500);
        }

        mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // A tap on a car marker makes that car the one the order goes to. Returning false
                // keeps the map's default tap behaviour of centring the marker and opening its
                // info window.
                if (marker.getTag() instanceof NearByCar) {
                    selectedNearByCar = (NearByCar) marker.getTag();
                }
                return false;
            }
        });
        mMap.setOnPolylineClickListener(new GoogleMap.OnPolylineClickListener() {
            @Override
            public void onPolylineClick(Polyline polyline) {
                // Only polylines tagged with a Route react. The road drawn by handleStartTrip has
                // a null tag, so tapping it does nothing.
                if (polyline.getTag() instanceof Route) {
                    for (Polyline line : polylineList) {
                        // Every route is reset to width 10 and the tapped one is widened to 18, so
                        // only one stands out. removeOldMarkers drops the earlier price label.
                        line.setWidth(10);
                    }
                    removeOldMarkers();
                    polyline.setWidth(18);
                    Route route = (Route) polyline.getTag();
                    // The label sits on the middle vertex of the point list. For example, with 7
                    // points, 7 / 2 = 3 gives the fourth point.
                    int midIndex = polyline.getPoints().size() / 2;
                    LatLng middle = polyline.getPoints().get(midIndex);
                    // The transparent icon leaves only the info window visible, showing price,
                    // time and distance at the route's midpoint.
                    MarkerOptions markerOption = new MarkerOptions().position(middle)
                            .title(route.getTripPrice())
                            .snippet(route.getExpectedTime() + "/" + route.getDistance())
                            .icon(bitmapDescriptorFromVector(getActivity(), R.drawable.transparent))
                            .anchor(0.5f, 0.5f);
                    Marker marker = mMap.addMarker(markerOption);
                    markerList.add(marker);
                    marker.showInfoWindow();
                    // The tapped route's price replaces the shown price, and the route becomes the
                    // one sent with the order.
                    tvTripPrice.setText(route.getTripPrice());
                    selectedRoute = route;
                }
            }
        });
        // Arguments take precedence over the saved status. Both are read here because the handlers
        // they reach draw on mMap, which is only set from this point on.
        if (intentExtras != null) {
            handleBundle(intentExtras);
        } else {
            handleStatusAsPreference();
        }
    }

    /**
     * The "type" values match those of the broadcast receiver. "data" carries the JSON for
     * "response" and "end_trip". An unknown type changes nothing.
     */
    private void handleBundle(Bundle bundle) {
        String type = bundle.getString("type");
        String data = bundle.getString("data");
        switch (type) {
            case "start_trip":
                handleStartTrip();
                break;
            case "response":
                handleDriverResponse(data);
                break;
            case "end_trip":
                handleEndTrip(data);
                break;
            case "payDone":
                handlePayDone();
                break;
        }
    }

    private void handleStatusAsPreference() {

        // Maps the saved status to its stage. Null is passed so the handlers reread the saved info
        // JSON. The statuses "failed", "payDone" and "canceled", and any unknown status, leave the
        // screen at its first stage.
        switch (SharedPreferencesUtils.getCurrentOrderStatus()) {
            case "failed":
                break;
            case "waiting":
                handleWaitingDriverResponse();
                break;
            case "rejected":
            case "accepted":
                handleDriverResponse(null);
                break;
            case "tripStarted":
                handleStartTrip();
                break;
            case "needPayment":
                handleEndTrip(null);
                break;
            case "payDone":
                break;
            case "canceled":
                break;
            default:
                break;
        }
    }

    /**
     * Each helper removes its objects from the map and then empties its list, so later loops never
     * touch objects that are gone.
     */
    private void removeOldMarkers() {
        for (int i = 0; i < markerList.size(); i++) {
            Marker marker = markerList.get(i);
            marker.remove();
        }
        markerList.clear();
    }

    private void removeOldCars() {
        for (int i = 0; i < carsMarkerList.size(); i++) {
            Marker marker = carsMarkerList.get(i);
            marker.remove();
        }
        carsMarkerList.clear();
    }

    private void removeOldPolyline() {
        for (int i = 0; i < polylineList.size(); i++) {
            Polyline polyline = polylineList.get(i);
            polyline.remove();
        }
        polylineList.clear();
    }

    /**
     * Centres the camera on the fix at zoom 17, then asks Places for the current place. On
     * success, the name of the first, most likely place fills the search field.
     */
    @Override
    public void onLocationFound(Location location) {
        myLocationFound = true;
        myLatLng = new LatLng(location.getLatitude(), location.getLongitude());
        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(myLatLng)
                .zoom(17)
                .build();
        mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

        PlacesClient placesClient = Places.createClient(getActivity());
        List<Place.Field> placeFields = Arrays.asList(Place.Field.ID,
                Place.Field.NAME,
                Place.Field.LAT_LNG, Place.Field.ADDRESS);

        FindCurrentPlaceRequest request =
                FindCurrentPlaceRequest.newInstance(placeFields);

        Task<FindCurrentPlaceResponse> placeResponse = placesClient.findCurrentPlace(request);
                placeResponse.addOnSuccessListener((response) -> {

                    // An empty likelihood list leaves the search field as it was.
                    if (response.getPlaceLikelihoods().size() > 0) {
                        srcPlace = response.getPlaceLikelihoods().get(0).getPlace();
                        habHome.getTvSearch().setText(srcPlace.getName());
                    }

                });
                // A failed place lookup is printed and shown as a toast, and the camera move
                // already made stays.
                placeResponse.addOnFailureListener((exception) -> {
                    exception.printStackTrace();
                    Toast.makeText(getActivity(), exception.getMessage(), Toast.LENGTH_SHORT).show();
                });

                placeResponse.addOnCompleteListener(new OnCompleteListener<FindCurrentPlaceResponse>() {
                    @Override
                    public void onComplete(@NonNull Task<FindCurrentPlaceResponse> task) {

                    }
                });
    }

    @Override
    public void onLocationNotFound() {
        // Clearing the flag blocks the pickup search until a later fix.
        myLocationFound = false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A pickup result shows the pin and the pickup confirm button and moves the camera to zoom
        // 15. srcLatLng set here is replaced by the map centre when confirm is tapped.
        if (requestCode == 11)
            if (resultCode == Activity.RESULT_OK) {
                srcPlace = Autocomplete.getPlaceFromIntent(data);
                habHome.getTvSearch().setText(srcPlace.getAddress());
                btnConfirm.setText(getString(R.string.confirm_pickup));
                btnConfirm.setVisibility(View.VISIBLE);
                ivMarker.setVisibility(View.VISIBLE);
                srcLatLng = new LatLng(srcPlace.getLatLng().latitude, srcPlace.getLatLng().longitude);
                CameraPosition cameraPosition = new CameraPosition.Builder()
                        .target(srcLatLng)
                        .zoom(15)
                        .build();
                mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            } else if (resultCode == AutocompleteActivity.RESULT_ERROR) {
                // Handle the error.
                Status status = Autocomplete.getStatusFromIntent(data);
                // An autocomplete error is only logged with its status message. Cancel results are
                // ignored.
                Log.i("", status.getStatusMessage());
            }

        if (requestCode == 12)
            if (resultCode == Activity.RESULT_OK) {
                // A drop-off result fills the drop-off field, hides Move It and shows confirm, so
                // the rider confirms again from the map centre, which sets desLatLng anew.
                dstPlace = Autocomplete.getPlaceFromIntent(data);
                tvDropOff.setText(dstPlace.getAddress());
                desLatLng = new LatLng(dstPlace.getLatLng().latitude, dstPlace.getLatLng().longitude);
                CameraPosition cameraPosition = new CameraPosition.Builder()
                        .target(desLatLng)
                        .zoom(15)
                        .build();
                mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                btnMoveIt.setVisibility(View.GONE);
                btnConfirm.setVisibility(View.VISIBLE);
            } else if (resultCode == AutocompleteActivity.RESULT_ERROR) {
                Autocomplete.getStatusFromIntent(data);
            }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // While permission is missing, the request is repeated each time this result arrives, so
        // the dialog returns until the rider grants it.
        if (requestCode == 500) {
            if (PermissionsUtils.checkLocationPermissions(getActivity())) {
                if (locator == null) {
                    locator = new Locator(getActivity());
                }
                locator.getLocation(Locator.Method.NETWORK_THEN_GPS, this);
            } else {
                requestPermissions(new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                }, 500);
            }
        }
    }

    /**
     * Draws one clickable geodesic polyline of width 10 in a random colour. nextInt(10) gives an
     * index from 0 to 9. The Route tag lets the click handler tell routes apart. With more than
     * one point, the camera moves to the second point at zoom 17.
     */
    private void drawRouteOnMap(GoogleMap map, List<LatLng> positions, Route route) {
        Random myRand = new Random();
        int colorEnd = colors.length - 1;
        int colorStart = 0;
        int i = myRand.nextInt(colorEnd - colorStart + 1);
        PolylineOptions options = new PolylineOptions().width(10).color(colors[i]).geodesic(true);

        options.addAll(positions);
        Polyline polyline = map.addPolyline(options);
        polyline.setTag(route);

        polyline.setClickable(true);
        polylineList.add(polyline);
        if (positions.size() > 1) {
            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(new LatLng(positions.get(1).latitude, positions.get(1).longitude))
                    .zoom(17)
                    .build();
            map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }
    }

    /**
     * Two server codes are handled before the toast. -410 opens the help-number dialog and returns
     * without a toast. -405 clears the nearby cars, the selection and the price.
     */
    @Override
    public void onConnectionError(int errorCode, String msg) {
        if (progressHUD != null)
            progressHUD.dismiss();

        if (errorCode == -410){
            final Dialog dialog = new Dialog(getActivity());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_add_help_number);
            dialog.setCancelable(false);
            // The dialog cannot be dismissed from outside, so only a non-empty number followed by
            // a location fix closes it.
            final EditText etPhone = dialog.findViewById(R.id.et_phone);
            Button btnOk = dialog.findViewById(R.id.btn_ok);
            btnOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (etPhone.getText().toString().isEmpty()){
                        etPhone.setError(getString(R.string.help_number_empty));
                        return;
                    }
                    if (locator == null) {
                        locator = new Locator(getActivity());
                    }
                    locator.getLocation(Locator.Method.NETWORK_THEN_GPS, new Locator.Listener() {
                        @Override
                        public void onLocationFound(Location location) {
                            HashMap<String, String> params = new HashMap<>();
                            params.put("flag", String.valueOf(true));
                            params.put("number", etPhone.getText().toString());
                            params.put("lat", String.valueOf(location.getLatitude()));
                            params.put("lng", String.valueOf(location.getLongitude()));

                            // The help number is posted with a null delegate, so no reply reaches
                            // this screen.
                            DataLoader.postRequest(URLs.AddHelpNumber.getLink(), params, null);

                            dialog.hide();
                            dialog.cancel();
                            dialog.dismiss();
                        }

                        @Override
                        public void onLocationNotFound() {

                        }
                    });
                }
            });
            dialog.show();
            return;
        } else if (errorCode == -405){
            // After -405 no car is selected, so a later payment choice is refused with "select
            // nearby car".
            removeOldCars();
            nearByCars.clear();
            selectedNearByCar = null;
            tvTripPrice.setText("");
        }
        if (getActivity() != null)
            Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onConnectionError(ANError anError) {
        // Transport failures only dismiss the spinner and show the library's message. No screen
        // state changes.
        if (progressHUD != null)
            progressHUD.dismiss();

        if (getActivity() != null)
            Toast.makeText(getActivity(), anError.getMessage(), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onConnectionSuccess(JSONObject jo) {
        // Each key is checked on its own, in a fixed order, so a reply holding several keys runs
        // several branches. The pricing reply fills both the "closeCars" and the "rouds" branches.
        if (progressHUD != null)
            progressHUD.dismiss();

        if (jo.has("car_types")) {
            // The first type becomes the default. onSelectCarType later subtracts this type's
            // price from the shown trip price.
            carTypes = Car.parseList(jo.optJSONArray("car_types"));
            if (carTypes.size() != 0) {
                selectedCarType = carTypes.get(0);
                tvSelectedCarType.setText(selectedCarType.getName());
            }
        }

        if (jo.has("closeCars")) {
            // Old labels and car markers go first. Only the first car is placed on the map; the
            // others wait for orderNextCar.
            removeOldMarkers();
            removeOldCars();

            JSONArray car_locations = jo.optJSONArray("closeCars");
            nearByCars = NearByCar.parseList(car_locations);
            if (nearByCars.size() != 0) {
                currentNearByIndex = 0;
                NearByCar nearByCar = nearByCars.get(currentNearByIndex);
                MarkerOptions options = new MarkerOptions();
                options.position(new LatLng(nearByCar.getLat(), nearByCar.getLng()));
                options.title(nearByCar.getDistance());
                options.snippet(nearByCar.getDuration());
                options.icon(bitmapDescriptorFromVector(getActivity(), R.drawable.icon_car));
                Marker marker = mMap.addMarker(options);
                marker.setTag(nearByCar);
                carsMarkerList.add(marker);

                selectedNearByCar = nearByCar;
            } else {
                selectedNearByCar = null;
                tvTripPrice.setText("");
            }

            // The stage moves from confirm to Move It. Move It is re-enabled here because a wait
            // or a rejection may have disabled it.
            btnConfirm.setVisibility(View.INVISIBLE);
            btnMoveIt.setVisibility(View.VISIBLE);
            btnMoveIt.setEnabled(true);

            if (selectedNearByCar != null) {
                // The drop-off field now shows the car's end address, which onSelectPaymentMethod
                // also sends as the destination name.
                tvDropOff.setText(selectedNearByCar.getEndAddress());
            }
        }

        if (jo.has("rouds")) {
            // Earlier polylines are removed. The single route in the reply becomes selectedRoute,
            // its price is shown, and its encoded points are decoded and drawn.
            removeOldPolyline();
            polylineList.clear();
            JSONObject route = jo.optJSONObject("rouds");
            selectedRoute = Route.parse(route);
            tvTripPrice.setText(selectedRoute.getTripPrice());
            List<LatLng> positions = Helper.decodePoly(selectedRoute.getPoints());
            drawRouteOnMap(mMap, positions, selectedRoute);
        }

        if (jo.has("status")) {
            String status = jo.optString("status");
            switch (status) {
                case "waiting_driver_response":
                    // The order id is saved before the status so the one-minute timeout and cancel
                    // can use it. The ordered road is what handleStartTrip draws.
                    SharedPreferencesUtils.saveCurrentOrderId(jo.optInt("order_id"));
                    SharedPreferencesUtils.saveRoad(selectedRoute.getPoints());
                    SharedPreferencesUtils.saveCurrentOrderStatus("waiting");
                    handleWaitingDriverResponse();
                    break;
                case "order_canceled_by_user":
                    // Cancellation clears the order's notification, resets the saved order and
                    // driver, and puts back the confirm button and the car-type panel while hiding
                    // the in-order buttons.
                    clearNotification(SharedPreferencesUtils.getCurrentOrderId());
                    SharedPreferencesUtils.saveCurrentOrderStatus("canceled");
                    SharedPreferencesUtils.saveCurrentOrderId(0);
                    SharedPreferencesUtils.saveDriver(new User());
                    Toast.makeText(getActivity(), getString(R.string.order_canceled), Toast.LENGTH_LONG).show();
                    btnConfirm.setVisibility(View.VISIBLE);
                    clCarTypes.setEnabled(true);
                    btnMoveIt.setEnabled(true);
                    btnCancel.setVisibility(View.GONE);
                    btnViewInfo.setVisibility(View.GONE);
                    btnMoveIt.setVisibility(View.INVISIBLE);
                    clCarTypes.setVisibility(View.VISIBLE);
                    break;
            }
        }

        if (jo.has("pay_types")) {
            // The chooser returns a dialog that is kept so onSelectPaymentMethod can close it.
            JSONArray pay_types = jo.optJSONArray("pay_types");
            List<PaymentMethod> paymentMethods = PaymentMethod.parseList(pay_types);
            bsdPaymentsMethod = PaymentMethodsDialog
                    .show(getActivity(), paymentMethods, this);
        }
    }

    /**
     * Locks car type and Move It while the order waits, so a second order cannot be posted for the
     * same wait.
     */
    private void handleWaitingDriverResponse() {
        Toast.makeText(getActivity(), getString(R.string.waiting_driver_response), Toast.LENGTH_SHORT).show();
        btnConfirm.setVisibility(View.INVISIBLE);
        clCarTypes.setEnabled(false);
        btnMoveIt.setEnabled(false);
        startWaitingDriverResponse();
    }

    private void startWaitingDriverResponse() {
        // After 60000 ms (one minute), an order still "waiting" counts as failed. A driver
        // response inside the minute changes the status, so the check stops this path. A new wait
        // drops the callback of the one before; each restore from the "waiting" status starts one.
        if (driverResponseHandler != null)
            driverResponseHandler.removeCallbacksAndMessages(null);
        driverResponseHandler = new Handler();
        driverResponseHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (SharedPreferencesUtils.getCurrentOrderStatus().equalsIgnoreCase("waiting")) {
                    // The bar goes on the activity's content, as this screen may be behind
                    // another one, such as My rides, when the minute ends.
                    snackbar = Snackbar.make(getActivity().findViewById(android.R.id.content),
                            HomeFragment.this.getString(R.string.order_failed),
                            Snackbar.LENGTH_INDEFINITE).setAction(getString(R.string.ok), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            closeSnackBar(snackbar);
                        }
                    });
                    snackbar.show();
                    // Removes the marker of the car that did not answer, matched by driver id.
                    // Only the first match goes, and the loop stops right after removing it.
                    for (int i = 0; i < carsMarkerList.size(); i++) {
                        Marker marker = carsMarkerList.get(i);
                        if (marker.getTag() instanceof NearByCar &&
                                ((NearByCar) marker.getTag()).getUserId() == selectedNearByCar.getUserId()) {
                            marker.remove();
                            carsMarkerList.remove(marker);
                            break;
                        }
                    }
                    // The next car is offered before the status becomes "failed" and the failure
                    // is posted with a null delegate. The rider must tap Move It again to order
                    // it.
                    orderNextCar();
                    SharedPreferencesUtils.saveCurrentOrderStatus("failed");
                    HashMap<String, String> params = new HashMap<>();
                    params.put("order_id",String.valueOf(SharedPreferencesUtils.getCurrentOrderId()));
                    DataLoader.postRequest(URLs.FailedOrder.getLink(), params, null);
                }
            }
        }, 60000);
    }

    /**
     * Shows the next car, makes it selectedNearByCar and unlocks Move It for it; no order is posted
     * here. Once the list runs out, car type and Move It are unlocked again.
     */
    private void orderNextCar() {
        // The index moves forward before the bound check. With 3 cars and the index at 2, it
        // becomes 3, which is not below 3, so the list is spent.
        currentNearByIndex++;
        if (currentNearByIndex < nearByCars.size()) {
            NearByCar nearByCar = nearByCars.get(currentNearByIndex);
            MarkerOptions options = new MarkerOptions();
            options.position(new LatLng(nearByCar.getLat(), nearByCar.getLng()));
            options.title(nearByCar.getDistance());
            options.snippet(nearByCar.getDuration());
            options.icon(bitmapDescriptorFromVector(getActivity(), R.drawable.icon_car));
            Marker marker = mMap.addMarker(options);
            marker.setTag(nearByCar);
            carsMarkerList.add(marker);

            selectedNearByCar = nearByCar;
            btnMoveIt.setEnabled(true);
        } else {
            Toast.makeText(getActivity(), getString(R.string.try_with_different_car_type), Toast.LENGTH_SHORT).show();
            clCarTypes.setEnabled(true);
            btnMoveIt.setEnabled(true);
        }
    }

    @Override
    public void onSuccess(List<LatLng> positions) {
        // Wipes every overlay on the map and empties polylineList to match it.
        mMap.clear();
        polylineList.clear();
    }

    /**
     * Draws the drawable at its intrinsic size into an ARGB_8888 bitmap, because map marker icons
     * are built from bitmaps.
     */
    private BitmapDescriptor bitmapDescriptorFromVector(Context context, int vectorResId) {
        Drawable vectorDrawable = ContextCompat.getDrawable(context, vectorResId);
        vectorDrawable.setBounds(0, 0, vectorDrawable.getIntrinsicWidth(), vectorDrawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(vectorDrawable.getIntrinsicWidth(), vectorDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        vectorDrawable.draw(canvas);
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    @Override
    public void onSelectCarType(Car car) {
        // Repricing needs a route. Without one, the type does not change.
        if (selectedRoute == null) {
            Toast.makeText(getActivity(), getString(R.string.select_road_please), Toast.LENGTH_SHORT).show();
            return;
        }

        DecimalFormat df = new DecimalFormat("#0.00");

        // The shown price is "amount currency". For example, with "25.00 USD", an old type price
        // of "5 USD" and a new one of "8", the result is 25 - 5 + 8 = 28.00 USD. The old type's
        // price is read as its first word and the new one's as a bare number.
        String tripPrice = tvTripPrice.getText().toString();
        if (!tripPrice.isEmpty()) {
            double price = Double.parseDouble(tripPrice.split(" ")[0]);
            String currency = tripPrice.split(" ")[1];
            double carPrice = Double.parseDouble(selectedCarType.getPrice().split(" ")[0]);
            price -= carPrice;
            carPrice = Double.parseDouble(car.getPrice());
            price += carPrice;
            tvTripPrice.setText(df.format(price) + " " + currency);
        }
        selectedCarType = car;
        tvSelectedCarType.setText(car.getName());

        // Every route's label is moved from its car price to the new car's price, which becomes its
        // car price, so the midpoint labels match.
        for (Polyline polyline : polylineList) {
            if (polyline.getTag() instanceof Route) {
                Route route = (Route) polyline.getTag();

                tripPrice = route.getTripPrice();
                // The same swap for each route, based on that route's own car price.
                double price = Double.parseDouble(tripPrice.split(" ")[0]);
                String currency = tripPrice.split(" ")[1];
                double carPrice = Double.parseDouble(route.getCarPrice().split(" ")[0]);
                price -= carPrice;
                carPrice = Double.parseDouble(selectedCarType.getPrice());
                price += carPrice;
                route.setTripPrice(df.format(price) + " " + currency);
                route.setCarPrice(selectedCarType.getPrice() + " " + currency);

                polyline.setTag(route);
            }
        }
        // The selected route now holds the new type's price, also after a -405 cleared the label.
        tvTripPrice.setText(selectedRoute.getTripPrice());
        // Nearby cars for the new type are searched around the pickup, as in the confirm flow. The
        // HUD is dismissed by whichever connection callback fires.
        DataLoader.getRequest(URLs.ClosestCars.getLink() + "/" + car.getId()
                        + "/" + srcLatLng.latitude + "/" + srcLatLng.longitude,
                new HashMap<>(), HomeFragment.this);
        // The spinner appears after the request is sent and is dismissed by whichever connection
        // callback fires first.
        progressHUD = KProgressHUD.create(getActivity())
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel(getString(R.string.please_wait))
                .setMaxProgress(100)
                .show();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // The receiver is unregistered here and in onPause, and registered only in onResume. The
        // saved flag follows the registration. The one-minute wait ends with the screen; the saved
        // "waiting" status starts it again when the screen is rebuilt.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
        SharedPreferencesUtils.saveReceiverStatus(false);
        if (driverResponseHandler != null)
            driverResponseHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * The map is paused with the screen. While the receiver is off, progress broadcasts are not
     * received here, and the saved status restores the stage when the screen is next rebuilt.
     */
    @Override
    public void onPause() {
        super.onPause();
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager()
                .findFragmentById(R.id.map);
        mapFragment.onPause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
        SharedPreferencesUtils.saveReceiverStatus(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager()
                .findFragmentById(R.id.map);
        mapFragment.onResume();
        // The receiver is registered only while the screen is resumed, for this single action
        // string.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver,
                new IntentFilter("com.cylenex.movite.responseOrder"));
        SharedPreferencesUtils.saveReceiverStatus(true);
    }

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The "info" extra carries the JSON for "response" and "end_trip". Other types carry
            // none.
            String type = intent.getStringExtra("type");
            switch (type) {
                case "start_trip":
                    handleStartTrip();
                    break;
                case "response":
                    handleDriverResponse(intent.getStringExtra("info"));
                    break;
                case "end_trip":
                    handleEndTrip(intent.getStringExtra("info"));
                    break;
                case "payDone":
                    handlePayDone();
                    break;
            }
        }
    };

    /**
     * Returns to the pickup stage: clears the map, the price, the invoice id and the search text,
     * and shows the pin and the pickup confirm again.
     */
    private void handlePayDone() {
        SharedPreferencesUtils.saveCurrentOrderStatus("payDone");
        clCarTypes.setVisibility(View.VISIBLE);
        clCarTypes.setEnabled(true);
        btnConfirm.setVisibility(View.VISIBLE);
        btnEmergency.setVisibility(View.GONE);
        btnConfirm.setText(getString(R.string.confirm_pickup));
        tvTripPrice.setText("");
        btnViewInfo.setVisibility(View.GONE);
        ivMarker.setVisibility(View.VISIBLE);
        currentOrderInvoiceId = 0;
        habHome.getTvSearch().setText(R.string.choose_pickup_place);
        mMap.clear();
        mMap.setMyLocationEnabled(false);
        tvDropOff.setVisibility(View.GONE);
    }

    private void handleEndTrip(String response) {
        SharedPreferencesUtils.saveCurrentOrderStatus("needPayment");
        JSONObject jo;
        try {
            // A null response rereads the info saved by an earlier call. If parsing fails, the
            // invoice id keeps its old value and the rating dialog still opens.
            if (response != null) {
                jo = new JSONObject(response);
                SharedPreferencesUtils.saveCurrentInfo(response);
            } else {
                jo = new JSONObject(SharedPreferencesUtils.getCurrentInfo());
            }
            currentOrderInvoiceId = jo.optInt("invoice_id");
            btnConfirm.setVisibility(View.INVISIBLE);
        } catch (JSONException e) {
        }
        // The rating dialog cannot be cancelled. Tapping OK pays and rates in one request, using
        // the saved payment id and the chosen rating.
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_rate);
        dialog.setCancelable(false);
        ScaleRatingBar rate = dialog.findViewById(R.id.rate);
        Button btnOk = dialog.findViewById(R.id.btn_ok);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                HashMap<String, String> params = new HashMap<>();
                params.put("invoice_id", String.valueOf(currentOrderInvoiceId));
                params.put("type_pay_id", String.valueOf(SharedPreferencesUtils.getCurrentPaymentId()));
                params.put("rate", String.valueOf(rate.getRating()));
                DataLoader.postRequest(URLs.PayClient.getLink(), params, HomeFragment.this);

                dialog.hide();
                dialog.cancel();
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void handleStartTrip() {
        SharedPreferencesUtils.saveCurrentOrderStatus("tripStarted");
        btnCancel.setVisibility(View.INVISIBLE);
        btnEmergency.setVisibility(View.VISIBLE);
        btnConfirm.setVisibility(View.INVISIBLE);
        clCarTypes.setVisibility(View.INVISIBLE);
        btnViewInfo.setVisibility(View.VISIBLE);
        // The road saved when the order was posted is drawn with a null tag, so polyline taps
        // ignore it. The pin is hidden and the map's own location dot shows the rider instead.
        if (!SharedPreferencesUtils.getRoad().isEmpty()) {
            List<LatLng> positions = Helper.decodePoly(SharedPreferencesUtils.getRoad());
            drawRouteOnMap(mMap, positions, null);
            mMap.setMyLocationEnabled(true);
            ivMarker.setVisibility(View.INVISIBLE);
        }
    }

    private void handleDriverResponse(String response) {

        try {
            JSONObject jsonObject;
            // A live response is saved before it is used, so handleStatusAsPreference can replay
            // it later with null.
            if (response != null) {
                jsonObject = new JSONObject(response);
                SharedPreferencesUtils.saveCurrentInfo(response);
            } else {
                response = SharedPreferencesUtils.getCurrentInfo();
                jsonObject = new JSONObject(response);
            }

            JSONObject driver = jsonObject.optJSONObject("driver");
            User user = User.parse(driver,
                    jsonObject.optJSONObject("driver").optJSONObject("profile"), null);

            SharedPreferencesUtils.saveDriver(user);
            SharedPreferencesUtils.saveCostCancelOrder(jsonObject.optString("cost_cancel_order"));

            boolean status = jsonObject.optBoolean("status");
            // The order id is saved before the branch, so cancel and notification clearing use
            // this order's id.
            SharedPreferencesUtils.saveCurrentOrderId(jsonObject.optInt("order_id"));
            if (!status) {
                SharedPreferencesUtils.saveCurrentOrderStatus("rejected");
                // The rejection bar goes on this screen's view, unlike the timeout bar, which goes
                // on the activity content.
                snackbar = Snackbar.make(inflatedView, getString(R.string.order_rejected),
                        Snackbar.LENGTH_INDEFINITE).setAction("ok", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        closeSnackBar(snackbar);
                    }
                });
                snackbar.show();

                // The rejecting driver's marker is found by driver id and removed before
                // orderNextCar offers the next car.
                for (int i = 0; i < carsMarkerList.size(); i++) {
                    Marker marker = carsMarkerList.get(i);
                    if (marker.getTag() instanceof NearByCar &&
                            ((NearByCar) marker.getTag()).getUserId() == user.getId()) {
                        marker.remove();
                        carsMarkerList.remove(marker);
                        break;
                    }
                }

                orderNextCar();
            } else {
                // Acceptance stores the order barcode, opens the driver info and switches to the
                // in-order buttons, Cancel and View Info.
                SharedPreferencesUtils.saveCurrentOrderStatus("accepted");

                SharedPreferencesUtils.saveCurrentOrderBarcode(jsonObject.optString("barcode"));

                DriverInfoDialog.show(getActivity());

                clCarTypes.setVisibility(View.INVISIBLE);
                btnMoveIt.setVisibility(View.INVISIBLE);
                btnConfirm.setVisibility(View.INVISIBLE);
                btnCancel.setVisibility(View.VISIBLE);
                btnViewInfo.setVisibility(View.VISIBLE);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Dismissing the bar also cancels the notification, whose id is the current order id.
     */
    private void closeSnackBar(Snackbar snackbar) {
        if (snackbar != null) {
            snackbar.dismiss();
        }
        NotificationManager manager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(SharedPreferencesUtils.getCurrentOrderId());
    }


    /**
     * The bounds of the visible map region, as a rectangle. Null bounds give no bias.
     */
    private LocationBias getLocationBias() {
        LatLngBounds mapBound = mMap.getProjection().getVisibleRegion().latLngBounds;
        if (mapBound == null) {
            return null;
        }
        return RectangularBounds.newInstance(mapBound);
    }

    /**
     * True only at the pickup stage: no order waiting, no cancel button showing and the drop-off
     * field hidden.
     */
    public boolean canGoBack() {
        if (SharedPreferencesUtils.getCurrentOrderStatus().equalsIgnoreCase("waiting")) {
            Toast.makeText(getActivity(), getString(R.string.waiting_driver_response), Toast.LENGTH_SHORT).show();
            return false;
        }

        if (btnCancel.getVisibility() == View.VISIBLE)
            return false;
        return (tvDropOff.getVisibility() == View.GONE);
    }

    /**
     * Steps back one stage: from Move It to drop-off confirm, or from drop-off to pickup. While an
     * order waits for the driver, the stage stays.
     */
    public void goBack() {
        if (SharedPreferencesUtils.getCurrentOrderStatus().equalsIgnoreCase("waiting"))
            return;
        if (btnMoveIt.getVisibility() == View.VISIBLE) {
            btnMoveIt.setVisibility(View.GONE);
            btnConfirm.setVisibility(View.VISIBLE);
            ivMarker.setVisibility(View.VISIBLE);
            clCarTypes.setVisibility(View.GONE);
        } else if (tvDropOff.getVisibility() == View.VISIBLE) {
            tvDropOff.setVisibility(View.GONE);
            btnConfirm.setText(getString(R.string.confirm_pickup));
        }
    }

    @Override
    public void onSelectPaymentMethod(PaymentMethod paymentMethod) {
        // The payment id is saved and the chooser closed before the checks, so a refused order
        // still closes the chooser.
        SharedPreferencesUtils.saveCurrentPaymentId(paymentMethod.getId());
        if (bsdPaymentsMethod != null)
            bsdPaymentsMethod.dismiss();
        HashMap<String, String> params = new HashMap<>();
        if (selectedNearByCar == null) {
            Toast.makeText(getActivity(), getString(R.string.select_nearby_car), Toast.LENGTH_SHORT).show();
            return;
        }
        // The driver, both end points, the addresses from the selected car and the route id make
        // up the order. The "waiting_driver_response" reply then starts the wait.
        params.put("driver_id", String.valueOf(selectedNearByCar.getUserId()));
        params.put("src_lat", String.valueOf(srcLatLng.latitude));
        params.put("src_lng", String.valueOf(srcLatLng.longitude));
        params.put("src_name", selectedNearByCar.getStartAddress());
        params.put("des_lat", String.valueOf(desLatLng.latitude));
        params.put("des_lng", String.valueOf(desLatLng.longitude));
        params.put("des_name", selectedNearByCar.getEndAddress());
        if (selectedRoute == null) {
            Toast.makeText(getActivity(), getString(R.string.select_road_please), Toast.LENGTH_SHORT).show();
            return;
        }
        params.put("id_road", String.valueOf(selectedRoute.getId()));
        DataLoader.postRequest(URLs.InsertOrder.getLink(), params, HomeFragment.this);
    }

    private void clearNotification(int orderId) {
        // An order id of 0 means no current order, so no notification is cancelled.
        if (orderId == 0) {
            return;
        }
        if (getActivity() == null) {
            return;
        }
        NotificationManager manager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(orderId);
    }
}
