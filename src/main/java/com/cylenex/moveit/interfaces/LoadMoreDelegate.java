/*
 * Asks the listener to fetch the given page of further results.
 */
package com.cylenex.moveit.interfaces;

public interface LoadMoreDelegate {

    void loadMore(int page);
}
