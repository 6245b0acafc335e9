/*
 * Stand-in for Android-PickerView's WheelView (com.contrarywind), which is not served here: the adapter a WheelView
 * shows, with the members the view reads.
 */
package com.contrarywind.adapter;

/**
 * Unlike the library's interface, this stub declares no indexOf(T).
 */
public interface WheelAdapter<T> {
    /** Number of items on the wheel. */
    int getItemsCount();

    /** The item at index; the wheel shows its toString(). */
    T getItem(int index);
}
