/*
 * Pairs an integer index with a text label, both stored as given, and is serializable for Java
 * object streams.
 */
package com.cyvevia.unity;

import java.io.Serializable;

public class PFLabel implements Serializable {
    int pfIndex;
    String pfLabel;

    public PFLabel(int index, String label) {
        pfIndex = index;
        pfLabel = label;
    }
}
