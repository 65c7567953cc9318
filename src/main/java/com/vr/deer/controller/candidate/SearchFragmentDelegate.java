/*
 * Callbacks through which the adapter's rows reach the hosting screen, including the Context used
 * for resources.
 */
package com.vr.deer.controller.candidate;

import android.content.Context;

public interface SearchFragmentDelegate {

    void randomSingleCandidate(int index);

    Context getContext();

    void flagCandidate(Integer id, int index);

    void ignoreCandidate(Integer id, int index);

}
