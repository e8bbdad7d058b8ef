/*
 * Orders SleepMusic ascending by id, so it can sort music lists; equal ids compare as 0.
 */
package com.drarono.eonreston.utils;

import com.drarono.eonreston.bean.SleepMusic;

import java.util.Comparator;

public class MusicComparator implements Comparator<SleepMusic> {
    @Override
    public int compare(SleepMusic lhs, SleepMusic rhs) {
        if(lhs.id > rhs.id) {
            return 1;
        }else if(lhs.id < rhs.id) {
            return -1;
        }
        return 0;
    }

}
