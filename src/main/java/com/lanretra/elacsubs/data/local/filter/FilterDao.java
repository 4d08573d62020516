/*
 * Declares batch insert and update plus a per-device lookup of stored Filter rows.
 */
package com.lanretra.elacsubs.data.local.filter;

import java.util.List;

public interface FilterDao {
    void insert(List<Filter> filters);

    void update(List<Filter> filters);

    List<Filter> getByDeviceId(String deviceId);
}
