package com.gardetor.ipaddrcalc;

/**
 * An interface to allow fragments to communicate with parent activity.
 */
interface IPFragmentListener {

    /**
     * Called when the user has entered a valid address in the fragment
     * @param s address in string format
     */
    void onValidAddressSet(String s);
    /**
     * Called for an invalid address; i is a positive index into ip_four_subnet_err.
     */
    void onInvalidAddressSet(int i);
}
