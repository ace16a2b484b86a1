// Stands for MNImageBrowser's OnPageChangeListener (com.maning.imagebrowserlibrary), which no
// registry serves.
package com.maning.imagebrowserlibrary.listeners;

public interface OnPageChangeListener {
    void onPageSelected(int position);
}
