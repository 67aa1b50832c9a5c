/*
 * Lists each server endpoint as an enum constant whose full address is built by string
 * concatenation from the constants above it. Schema and Host are fixed once, when the enum first
 * loads, so later changes to the properties have no effect. Each API endpoint is API's link plus
 * its own path.
 */
package com.cylenex.moveit.netwok;

public enum URLs {

    /**
     * The system properties "moveit.scheme" and "moveit.host" point the app at another server,
     * such as the stand-in backend on this machine.
     */
    Schema(System.getProperty("moveit.scheme", "https://")),
    /**
     * Constants initialise in declaration order, so the base constants must stay above the
     * endpoints that read them; a forward reference would not compile.
     */
    Host(Schema.getLink() + System.getProperty("moveit.host", "www.ride-service.example/")),
    API(Host.getLink() + "api/"),

    Login(API.getLink() + "login"),
    Register(API.getLink() + "register"),
    ForgetPassword(API.getLink() + "forgetPassword"),
    ResetPassword(API.getLink() + "resetPassword"),
    VerifyAccount(API.getLink() + "verifyAccount"),
    RequestVerifyAccount(API.getLink() + "requestVerifyAccount"),
    SetFcmToken(API.getLink() + "insertFCMToken"),
    ChangePassword(API.getLink() + "UpdatePassword"),

    ClosestCarsUrlWithPricing(API.getLink() + "getClosestCarWithPricing"),
    ClosestCars(API.getLink() + "getClosestCar"),

    CarTypes(API.getLink() + "getCarTypes"),
    InsertOrder(API.getLink() + "insertOrder"),
    FailedOrder(API.getLink() + "failedOrder"),
    CancelOrder(API.getLink() + "cancelOrder"),

    GetPaymentMethods(API.getLink() + "getPayMethod"),
    PayClient(API.getLink() + "payClient"),

    AddHelpNumber(API.getLink() + "addHelpNumber"),
    NeedHelp(API.getLink() + "needHelp"),

    Notifications(API.getLink() + "getMyNotification"),
    Orders(API.getLink() + "getMyOrders"),
    Payments(API.getLink() + "getMyPayments"),
    OrderById(API.getLink() + "getOrderbyId"),

    Profile(API.getLink() + "getMyProfile"),
    UpdateProfile(API.getLink() + "updateProfile"),

    /**
     * Built on Host rather than API, so it sits at the site root instead of under api/.
     */
    TermsAndConditions(Host.getLink() + "terms"),
    /**
     * Not affected by the system properties; it ends in origin= so callers append the origin and
     * any further query parameters.
     */
    DirectionsBaseUrl("https://maps.googleapis.com/maps/api/directions/json?origin=");

    private String link;

    URLs(String link) {
        this.link = link;
    }

    public String getLink() {
        return link;
    }
}
