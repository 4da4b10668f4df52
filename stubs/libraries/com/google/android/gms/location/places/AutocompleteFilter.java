// Stand-in for Google Play services Places (not served here): an autocomplete filter; this stand-in has no options, and null means no filter.
package com.google.android.gms.location.places;

public final class AutocompleteFilter {

    private AutocompleteFilter() {
    }
}
