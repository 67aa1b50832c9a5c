/*
 * Names the app's screens; AuthenticationActivity.replaceFragment switches on these values, and a
 * value it has no case for commits no transaction.
 */
package com.cylenex.moveit.enums;

public enum FragmentTags {
    HomeFragment,
    NotificationsFragment,
    SettingsFragment,
    ChangePasswordFragment,
    MyRidesFragment,
    RideDetailsFragment,
    ProfileFragment,
    ProfileEditFragment,
    PaymentsFragment,
    LoginFragment,
    RegisterFragment,
    RequestVerifyFragment,
    RequestResetPasswordFragment,
    ActivateFragment,
    VerifyFragment,
    ResetPasswordFragment
}
